/*
 * Reads an XML stream with Android's pull parser and turns each bq element into a BQB that holds
 * the text of its name and url children. parse collects the BQB objects in document order, while
 * parseMap keys each url by its name. Both run the same event loop and build one BQB between a bq
 * start tag and its end tag.
 */
package com.dratatec.topics.entity.bean;

import android.util.Xml;

import com.dratatec.topics.entity.bean.i.IBQBParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class BQBParserImpl implements IBQBParser {

	@Override
	public List<BQB> parse(InputStream is) throws Exception {
		List<BQB> mList = null;
		BQB bqb = null;
		
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(is, "UTF-8");
		int eventCode = xpp.getEventType();
		while (eventCode != XmlPullParser.END_DOCUMENT) {
			switch (eventCode) {
			case XmlPullParser.START_DOCUMENT:
				// The list exists only once the START_DOCUMENT event is seen, which is the first
				// event the parser reports.
				mList = new ArrayList<BQB>();
				break;
			case XmlPullParser.START_TAG:
				if (xpp.getName().equals("bq")) {
					bqb = new BQB();
				} else if (xpp.getName().equals("name")) {
					// 标签的文本内容在下一个事件中
					xpp.next();
					String name = xpp.getText();
					// Name and url tags are expected inside a bq element, since bqb is non-null
					// only between that element's start and end tags.
					bqb.setName(name);
				} else if(xpp.getName().equals("url")) {
					xpp.next();
					String url = xpp.getText();
					bqb.setUrl(url);
				}
				break;
			case XmlPullParser.END_TAG:
				if (xpp.getName().equals("bq")) {
					mList.add(bqb);
					bqb = null;
				}
				break;
			}
			eventCode = xpp.next();
		}
		return mList;
	}

	@Override
	public String serialize(List<BQB> beauties) throws Exception {
		
		return null;
	}

	@Override
	public Map<String, String> parseMap(InputStream is) throws Exception {
		Map<String, String> map = null;
		BQB bqb = null;
		
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(is, "UTF-8");
		int eventCode = xpp.getEventType();
		while (eventCode != XmlPullParser.END_DOCUMENT) {
			switch (eventCode) {
			case XmlPullParser.START_DOCUMENT:
				map = new HashMap<String, String>();
				break;
			case XmlPullParser.START_TAG:
				if (xpp.getName().equals("bq")) {
					bqb = new BQB();
				} else if (xpp.getName().equals("name")) {
					// 标签的文本内容在下一个事件中
					xpp.next();
					String name = xpp.getText();
					bqb.setName(name);
				} else if(xpp.getName().equals("url")) {
					xpp.next();
					String url = xpp.getText();
					bqb.setUrl(url);
				}
				break;
			case XmlPullParser.END_TAG:
				if (xpp.getName().equals("bq")) {
					// A repeated name replaces the earlier entry, so the last url in the file
					// wins.
					map.put(bqb.getName(), bqb.getUrl());
					bqb = null;
				}
				break;
			}
			eventCode = xpp.next();
		}
		return map;
	}

}
