/*
 * Three small holders each wrap one payload: a long, a String or a JPush Message. Each kind of
 * value travels as its own object type. Every value is set once in the constructor and is only
 * read back through its getter.
 */
package com.dratatec.topics.entity;

import cn.jpush.im.android.api.model.Message;

public class Event {
    /**
     * 发送长整型的事件
     */
    public static class LongEvent{
        private long mGroupID;

        public LongEvent(long id) {
            mGroupID = id;
        }

        public long getGroupID() {
            return mGroupID;
        }
    }

    /**
     * 发送字符串类型的事件
     */
    public static class StringEvent{
        private String mTargetID;

        public StringEvent(String id) {
            mTargetID = id;
        }

        public String getTargetID() {
            return mTargetID;
        }
    }

    /**
     * 发送消息对象类型的事件
     */
    public static class MessageEvent{
        private Message mMessage;

        public MessageEvent(Message message) {
            mMessage = message;
        }

        public Message getMessage() {
            return mMessage;
        }
    }
}
