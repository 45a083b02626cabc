/*
 * Downloads a text file from the configured server and splits it into the description and url of a
 * TopicInfo.
 */
package com.dratatec.topics.service;

import android.content.Context;

import com.dratatec.topics.update.TopicInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class EverydatTopicsService {

	public EverydatTopicsService(Context context) {
	}
	
	public TopicInfo getTopicInfo() throws Exception {
		// The base address comes from GetServerUrl, so a system property can redirect this
		// request.
		String path = GetServerUrl.getUrl()+"/everydayTopic/topic.txt";
		StringBuffer sb = new StringBuffer();
		BufferedReader reader = null;
        try {
            URL url = new URL(path);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line = "";
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, so multi-line content is joined into one string.
                sb.append(line);
            }
        } catch (Exception e) {
            throw e;
        } finally {
			// reader stays null if opening the connection fails, so only an opened reader is
			// closed.
			if(reader!=null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
        // 返回内容以&分隔：第2段为描述，第3段为地址
        String info=sb.toString();
        TopicInfo topicInfo = new TopicInfo();
		// Content with fewer than three &-separated segments throws ArrayIndexOutOfBoundsException
		// here.
		topicInfo.setDescription(info.split("&")[1]);
		topicInfo.setUrl(info.split("&")[2]);
        return topicInfo;
	}
}
