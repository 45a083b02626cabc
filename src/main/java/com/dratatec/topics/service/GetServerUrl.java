/*
 * Supplies the server base address that request paths are appended to, without a trailing slash.
 */
package com.dratatec.topics.service;

public class GetServerUrl {

	static String url = "http://203.0.113.10:8080/LemontreeUploadImage";

	// The system property "topics.server.url" points the app at another server, e.g. one on this machine.
	public static String getUrl() {
		return System.getProperty("topics.server.url", url);
	}
}
