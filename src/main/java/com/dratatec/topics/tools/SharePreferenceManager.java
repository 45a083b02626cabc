/*
 * Stores and reads JSON strings in one private SharedPreferences file. Entries are keyed
 * "moments_" or "friends_" followed by the user name. Reading parses with JsonFactory and passes
 * its JSONException on to the caller. Only the moments entry has a writer in this class.
 */
package com.dratatec.topics.tools;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.im.android.api.JMessageClient;

import com.dratatec.topics.entity.bean.Friend;
import com.dratatec.topics.entity.bean.MomentInfo;
import com.dratatec.topics.tools.json.JsonFactory;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * The answers cached per user: the friend circle's last first page and the user's friends (the
 * server's JSON lists, as JsonFactory reads them).
 */
public class SharePreferenceManager {
    private static final String PREFS = "topics_cache";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setCacheMoment(Context context, String userName, String json) {
        // apply writes to disk in the background. The in-memory value changes at once, so an
        // immediate read sees the new JSON.
        prefs(context).edit().putString("moments_" + userName, json).apply();
    }

    /**
     * The moments cached for the signed-in user; none when nothing was cached.
     */
    public static ArrayList<MomentInfo> getCacheMoments(Context context) throws JSONException {
        // Reads under the signed-in user's name from JMessageClient, so a user must be signed in.
        // "{}" is parsed when nothing was stored.
        String json = prefs(context).getString("moments_" + JMessageClient.getMyInfo().getUserName(), "{}");
        return JsonFactory.getDetailMoments(json);
    }

    /**
     * The user's cached friends keyed "userName$ggsmida$userId".
     */
    public static HashMap<String, Friend> getCacheFriend(Context context, String userName) throws JSONException {
        HashMap<String, Friend> friends = new HashMap<>();
        for (Friend friend : JsonFactory.getContactsHasID(prefs(context).getString("friends_" + userName, "{}"))) {
            // Friends with the same name and id map to one key, and the later one is kept.
            friends.put(friend.getUser_name() + "$ggsmida$" + friend.getUser_id(), friend);
        }
        return friends;
    }
}
