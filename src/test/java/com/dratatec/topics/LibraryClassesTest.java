/*
 * Exercises public app classes that no screen of the app drives: the search result adapter, the
 * weather list adapter, the update and daily topic services, the BQB XML parser and the IM command
 * classes. setUp starts AppHost and a bare Activity before each test. That Activity serves as the
 * Context for adapters and services and records any activity they start. Data comes from the
 * server through AppHost.post or from test resources, and tearDown stops the task service.
 */
package com.dratatec.topics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.proto.common.imcommands.g;
import cn.jpush.proto.common.imcommands.i;

import com.dratatec.topics.adapters.SearchResultAdapter;
import com.dratatec.topics.adapters.WeatherListAdapter;
import com.dratatec.topics.entity.bean.BQB;
import com.dratatec.topics.entity.bean.BQBParserImpl;
import com.dratatec.topics.entity.bean.Friend;
import com.dratatec.topics.host.AppHost;
import com.dratatec.topics.service.EverydatTopicsService;
import com.dratatec.topics.service.UpdateInfoService;
import com.dratatec.topics.tools.NativeImageLoader;
import com.dratatec.topics.tools.json.JsonFactory;
import com.dratatec.topics.tools.json.entity.Weather_data;
import com.dratatec.topics.ui.FriendInfoActivity;
import com.dratatec.topics.update.TopicInfo;
import com.dratatec.topics.update.UpdateInfo;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The public classes whose callers are not in the app. */
@RunWith(RobolectricTestRunner.class)
public class LibraryClassesTest {
    /**
     * A plain Activity hosts the list views, and its shadow records startActivityForResult calls
     * made from adapter rows.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopTaskService();
    }

    @Test
    public void searchResultsShowUsersMarkFriendsAndOpenFriendInfo() throws Exception {
        // The tag makes user names and phone numbers unique per run, so repeated runs do not match
        // older users on the server.
        String tag = "" + System.nanoTime();
        File avatar = File.createTempFile("avatar", ".png");
        // Only the friend gets an avatar file, so a friend row shows a cached bitmap while a
        // stranger row must fall back to the default.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(avatar));
        UserInfo friend = AppHost.signUp("friend" + tag, "老友", avatar);
        UserInfo stranger = AppHost.signUp("stranger" + tag, "路人", null);
        AppHost.post("setTelephone", "user_id", "" + friend.getUserID(), "user_telephone", "1" + tag);
        AppHost.post("setTelephone", "user_id", "" + stranger.getUserID(), "user_telephone", "2" + tag);
        UserInfo me = AppHost.signUp("me" + tag, "我", null);
        // Syncing both numbers returns both users, which become rows 0 and 1 of the adapter.
        String found = AppHost.post("syncPhone", "user_id", "" + me.getUserID(), "user_telephone", "1" + tag + ",2" + tag);
        // The signed-in user's cached friends, as the friends screen caches them.
        activity.getSharedPreferences("topics_cache", Context.MODE_PRIVATE).edit()
                .putString("friends_me" + tag, AppHost.post("syncPhone", "user_id", "" + me.getUserID(), "user_telephone", "1" + tag)).commit();
        List<Friend> friends = JsonFactory.getContactsHasID(found);
        ListView list = new ListView(activity);
        list.setAdapter(new SearchResultAdapter(activity, friends));

        View friendRow = list.getAdapter().getView(0, null, list);
        View strangerRow = list.getAdapter().getView(1, null, list);
        assertEquals("friend" + tag, ((TextView) friendRow.findViewById(R.id.search_result_name)).getText().toString());
        assertEquals("老友", ((TextView) friendRow.findViewById(R.id.search_result_nick_name)).getText().toString());
        assertEquals(View.VISIBLE, friendRow.findViewById(R.id.search_result_friend).getVisibility());
        assertEquals(View.INVISIBLE, strangerRow.findViewById(R.id.search_result_friend).getVisibility());
        Bitmap shown = ((BitmapDrawable) ((ImageView) friendRow.findViewById(R.id.head)).getDrawable()).getBitmap();
        // The row must show the avatar bitmap held in the memory cache under the friend's user
        // name.
        assertEquals(NativeImageLoader.getInstance().getBitmapFromMemCache("friend" + tag), shown);

        friendRow.findViewById(R.id.chat_friend_layout).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FriendInfoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("friend" + tag, opened.getStringExtra("targetID"));
        // Opening a friend also creates a single conversation with that user name.
        assertNotNull(Conversation.getSingleConversation("friend" + tag));
        // the friend's row recycled for the stranger, who has no avatar, shows the default one
        View recycled = list.getAdapter().getView(1, friendRow, list);
        assertEquals(R.drawable.default_avatar, shadowOf(((ImageView) recycled.findViewById(R.id.head)).getDrawable()).getCreatedFromResId());

        // A user the IM service doesn't know opens nothing and says so.
        List<Friend> ghost = JsonFactory.getContactsHasID("[{\"user_id\":1,\"user_name\":\"ghost" + tag + "\",\"user_nick_name\":\"鬼\"}]");
        list.setAdapter(new SearchResultAdapter(activity, ghost));
        list.getAdapter().getView(0, null, list).findViewById(R.id.chat_friend_layout).performClick();
        // null means no activity was started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weatherListShowsADayPerRow() {
        Bitmap day = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Bitmap night = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ListView list = new ListView(activity);
        // A single Weather_data item gives a single row filled from its date, type, temperature
        // and day and night bitmaps.
        list.setAdapter(new WeatherListAdapter(activity, Arrays.asList(new Weather_data("12月15日", "晴", "3~10℃", day, night))));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("12月15日", ((TextView) row.findViewById(R.id.weather_item_date)).getText().toString());
        assertEquals("晴", ((TextView) row.findViewById(R.id.weather_item_type)).getText().toString());
        assertEquals("3~10℃", ((TextView) row.findViewById(R.id.weather_item_temp)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.weather_list_item_day)).getDrawable());
        assertNotNull(((ImageView) row.findViewById(R.id.weather_list_item_night)).getDrawable());
        // The photo view must also get a drawable, although no third bitmap is passed in.
        assertNotNull(((ImageView) row.findViewById(R.id.weather_list_item_photo)).getDrawable());
    }

    @Test
    public void updateAndDailyTopicComeFromTheServersFiles() throws Exception {
        // Both services read their info from files on the server; the URLs come back as paths
        // relative to it.
        UpdateInfo update = new UpdateInfoService(activity).getUpDateInfo();
        assertEquals("1.1", update.getVersion());
        assertTrue(update.getDescription().length() > 0);
        assertEquals("updateInfo/new.apk", update.getUrl());
        TopicInfo topic = new EverydatTopicsService(activity).getTopicInfo();
        assertTrue(topic.getDescription().startsWith("今日话题"));
        assertEquals("everydayTopic/topic.txt", topic.getUrl());
    }

    @Test
    public void bqbXmlParsesToListAndMap() throws Exception {
        // Each parse needs its own stream from the test resource, since a stream is consumed once.
        List<BQB> bqbs = new BQBParserImpl().parse(getClass().getClassLoader().getResourceAsStream("bqb.xml"));
        assertEquals(10, bqbs.size());
        // The list keeps document order, so entry 0 is the first of the ten entries in bqb.xml.
        assertEquals("[微笑]", bqbs.get(0).getName());
        assertEquals("bq01.png", bqbs.get(0).getUrl());
        // parseMap keys each file name by its bracketed name.
        Map<String, String> map = new BQBParserImpl().parseMap(getClass().getClassLoader().getResourceAsStream("bqb.xml"));
        assertEquals(10, map.size());
        assertEquals("bq10.png", map.get("[晚安]"));
    }

    @Test
    public void imCommandsDecodeMarkedFieldsAndWriteThemBack() throws Exception {
        // The input carries two named fields and two suffixed keys. The round trip through e()
        // must keep f_2 with its value 7 and drop h_2, and kind 99 must give null.
        i command = i.a("{\"group_name\":\"读书会\",\"group_desc\":\"每周一本\",\"f_2\":7,\"h_2\":5}", 4);
        assertTrue(command instanceof g);
        assertEquals("读书会", ((g) command).group_name);
        assertEquals(0, command.f());
        JSONObject json = new JSONObject(command.e());
        assertEquals("每周一本", json.getString("group_desc"));
        assertEquals(7, json.getLong("f_2"));
        assertTrue(!json.has("h_2"));
        assertNull(i.a("{}", 99));
    }
}
