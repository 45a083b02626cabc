package com.dratatec.topics.ui;

import cn.jpush.im.android.api.model.Conversation;

/**
 * Holds the conversation check the screens use before opening a friend's info.
 */
public class CheeseListFragment {
    /**
     * Whether a single conversation with that user exists.
     */
    public static boolean isExistConv(String userName) {
        return Conversation.getSingleConversation(userName) != null;
    }
}
