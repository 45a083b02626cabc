/*
 * Read-only holder of a user's id, name and nick name. Friend extends it, and MomentInfo uses it
 * for a moment's author.
 */
package com.dratatec.topics.entity.bean;

/**
 * User对应的 javabean
 */
public class User {
    private int user_id;
    private String user_name;
    private String user_nick_name;

    public int getUser_id() {
        return user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getUser_nick_name() {
        return user_nick_name;
    }
}
