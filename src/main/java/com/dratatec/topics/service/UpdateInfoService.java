/*
 * Downloads a text file from the server and turns its '&'-separated fields into an UpdateInfo.
 */
package com.dratatec.topics.service;

import android.content.Context;

import com.dratatec.topics.update.UpdateInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateInfoService {
	public UpdateInfoService(Context context){
		
	}
	public UpdateInfo getUpDateInfo() throws Exception{
		String path = GetServerUrl.getUrl()+"/updateInfo/update.txt";
		
		StringBuffer sBuffer = new StringBuffer();
		BufferedReader reader = null;
		
		try{
			URL url =new URL(path);
			
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			reader = 
				new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			
			String inputLine = null;
			
			// Lines are joined with no separator, so the file's line breaks vanish before
			// splitting.
			while ((inputLine = reader.readLine()) != null) {
                sBuffer.append(inputLine);
            }
		}catch (Exception e) {
			// Rethrown so the caller sees the failure; the finally block still closes the reader.
			throw e;
		} finally {
			if(null != reader)
				try {
					reader.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
		}

		/*creates the UpdateInfo */
		
		String updateInfo = sBuffer.toString();
		
		UpdateInfo info = new UpdateInfo();
		// Field 0 is skipped and fields 1–3 become version, description and URL. For example,
		// "x&2&New&link" gives 2, New and link. Fewer than four fields throws
		// ArrayIndexOutOfBoundsException.
		info.setVersion(updateInfo.split("&")[1]);
		info.setDescription(updateInfo.split("&")[2]);
		info.setUrl(updateInfo.split("&")[3]);
		return info;
	}
}
