/*
 * Pairs an integer operation code with a map of named parameters and a separate numeric id; the
 * public constants are the codes a caller can pass as taskId.
 */
package com.dratatec.topics.task;

import java.util.Map;

public class Task {

	/**
	 * Codes fall in numeric bands, such as 1000 to 1003 for the login variants and 5000 to 5090
	 * for moment operations; nothing ties taskId to these values.
	 */
	public static final int USER_REGISTER = 2000;
	public static final int ACCOUNT_LOGIN = 1000;
	public static final int QQ_LOGIN = 1001;
	public static final int WEIXIN_LOGIN = 1002;
	public static final int NORMAL_LOGIN = 1003;

	public static final int USER_FRIENDS = 3000;
	public static final int USER_ADD_FRIEND = 4000;

	public static final int MOMENT_PUBLISH_WITHOUT_PICTURE = 5040;
	public static final int MOMENT_PUBLISH_WITH_PICTURE = 5050;

	public static final int GET_MOMENTS_BY_USER_ID = 5000;

	public static final int MOMENT_INITAL_FRIEND_CIRCLE = 5010;

	public static final int MOMENT_INITAL_FRIEND_CIRCLE_BY_ID = 5011;

	public static final int MOMENT_PULL_REFRESH_FRIEND_CIRCLE = 5020;

	public static final int MOMEN_PULL_LOADMORE_FRIEND_CIRCLE = 5030;

	public static final int MOMENT_PULL_LOADMORE_FRIEND_CIRCLE_BY_ID = 5031;

	public static final int MOMENT_COMMENT = 5060;

	public static final int MOMENT_LIKE = 5070;

	public static final int MOMENT_LIKE_CANCEL = 5080;
	public static final int SEARCH_USERS_BY_KEYWORDS = 5090;
	
	public static final int GET_TELEPHONE = 10001;
	
	public static final int SET_TELEPHONE = 10002;
	
	public static final int SYNC_PHONE = 10003;
	
	/**
	 * The two test codes are negative, so they cannot clash with any positive code here.
	 */
	public static final int TEST1 = -1;
	public static final int TEST2 = -2;

	public static final int COLLECT_MOMENT = 6000;
	public static final int CANCEL_COLLECT_MOMENt = 6001;
	
	public static final int INITAL_COLLECT_MOMENT = 7001;
	public static final int LOAD_MORE_COLLECT_MOMENT = 7002;
	
	public static final int MODIFY_NICK_NAME = 9001;
	public static final int MODIFY_USER_ADDRESS = 9002;

	/**
	 * Holds the caller's map itself, not a copy, so later changes the caller makes show through
	 * getTaskParams.
	 */
	private Map<String, Object> taskParams;

	private int taskId;
	
	/**
	 * Separate from taskId; the constructor never sets it, so it stays 0 until setId is called.
	 */
	private int id;

	/**
	 * Accepts any int and any map, including null, without checking either.
	 */
	public Task(int taskId, Map<String, Object> taskParams) {
		super();
		this.taskId = taskId;
		this.taskParams = taskParams;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public Map<String, Object> getTaskParams() {
		return taskParams;
	}

	public void setTaskParams(Map<String, Object> taskParams) {
		this.taskParams = taskParams;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
