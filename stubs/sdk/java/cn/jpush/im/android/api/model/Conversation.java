// Stand-in for the JMessage IM SDK: single conversations, kept in memory per signed-in user.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.JMessageClient;

import java.util.HashMap;
import java.util.Map;

public class Conversation {

    /**
     * Held only in memory for the JVM's life, unlike the JMessage SDK, which keeps conversations
     * in its local database.
     */
    private static final Map<String, Map<String, Conversation>> CONVERSATIONS = new HashMap<>();

    private final String targetId;

    private Conversation(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetId() {
        return targetId;
    }

    /** The signed-in user's conversation with userName, created when there is none; null when signed out. */
    public static synchronized Conversation createSingleConversation(String userName) {
        Map<String, Conversation> mine = mine();
        if (mine == null) {
            return null;
        }
        Conversation conv = mine.get(userName);
        if (conv == null) {
            conv = new Conversation(userName);
            mine.put(userName, conv);
        }
        return conv;
    }

    /** The signed-in user's conversation with userName, or null. */
    public static synchronized Conversation getSingleConversation(String userName) {
        Map<String, Conversation> mine = mine();
        return mine == null ? null : mine.get(userName);
    }

    private static Map<String, Conversation> mine() {
        UserInfo me = JMessageClient.getMyInfo();
        if (me == null) {
            return null;
        }
        Map<String, Conversation> mine = CONVERSATIONS.get(me.getUserName());
        if (mine == null) {
            mine = new HashMap<>();
            CONVERSATIONS.put(me.getUserName(), mine);
        }
        return mine;
    }
}
