package com.dratatec.topics.tools.json;

import com.dratatec.topics.adapters.Contact;
import com.dratatec.topics.entity.bean.CollectInfo;
import com.dratatec.topics.entity.bean.Friend;
import com.dratatec.topics.entity.bean.MomentInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads the server's answers. A list is a JSON array; the server answers an empty list as "{}".
 */
public class JsonFactory {

    public static ArrayList<MomentInfo> getDetailMoments(String json) throws JSONException {
        return getList(json, new TypeToken<ArrayList<MomentInfo>>() {}.getType());
    }

    public static ArrayList<CollectInfo> getDetailCollectMoment(String json) throws JSONException {
        return getList(json, new TypeToken<ArrayList<CollectInfo>>() {}.getType());
    }

    /**
     * The users of a syncPhone answer, in the answer's order.
     */
    public static ArrayList<Friend> getContactsHasID(String json) throws JSONException {
        return getList(json, new TypeToken<ArrayList<Friend>>() {}.getType());
    }

    /**
     * The phone numbers of a syncPhone answer that belong to users.
     */
    public static ArrayList<String> getFriends3(String json) throws JSONException {
        ArrayList<String> phones = new ArrayList<String>();
        if (!json.equals("{}")) {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                phones.add(array.getJSONObject(i).getString("user_telephone"));
            }
        }
        return phones;
    }

    /**
     * The contacts keyed by their sort key, the map the contacts list reads.
     */
    public static HashMap<String, Contact> getContacts(List<Contact> contacts) {
        HashMap<String, Contact> map = new HashMap<String, Contact>();
        for (Contact contact : contacts) {
            map.put(contact.getSortKey(), contact);
        }
        return map;
    }

    /**
     * "{}" is an empty list; anything that is no JSON array throws.
     */
    private static <T> ArrayList<T> getList(String json, Type type) throws JSONException {
        if (json.equals("{}")) {
            return new ArrayList<T>();
        }
        new JSONArray(json);
        return new Gson().fromJson(json, type);
    }
}
