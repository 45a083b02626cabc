package com.dratatec.topics.service;

public class GetServerUrl {

	static String url = "http://203.0.113.10:8080/LemontreeUploadImage";

	public static String getUrl() {
		return url;
	}
}
