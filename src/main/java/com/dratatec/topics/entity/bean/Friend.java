package com.dratatec.topics.entity.bean;

/**
 * Friend对应的 javabean: a user found or befriended (user_id, user_name, user_nick_name).
 */
public class Friend extends User {
}
