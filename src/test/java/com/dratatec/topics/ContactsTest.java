package com.dratatec.topics;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;

import com.dratatec.topics.host.AppHost;
import com.dratatec.topics.tools.NativeImageLoader;
import com.dratatec.topics.ui.ContactActivity;
import com.dratatec.topics.ui.FriendInfoActivity;
import com.dratatec.topics.view.AssortView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopTaskService();
    }

    /** A phone number no other test of the run uses. */
    private static String phone() {
        return "13" + String.format("%09d", System.nanoTime() % 1000000000L);
    }

    /** A user of the server with that phone number; one unknown to the IM service unless inIM. */
    private static UserInfo user(String nickname, String phone, boolean inIM) throws Exception {
        String name = "u" + System.nanoTime();
        UserInfo user;
        if (inIM) {
            user = AppHost.signUp(name, nickname, UserMomentsTest.avatar());
        } else {
            user = new UserInfo(name, System.nanoTime() % 100000000L, nickname, "", null);
            AppHost.post("register", "user_id", "" + user.getUserID(), "user_name", name, "user_nick_name", nickname, "user_address", "");
        }
        AppHost.post("setTelephone", "user_id", "" + user.getUserID(), "user_telephone", phone);
        return user;
    }

    private static ExpandableListView open(boolean sync) throws Exception {
        ContactActivity activity = Robolectric.buildActivity(ContactActivity.class).setup().get();
        if (sync) {
            AppHost.startTaskService();
        }
        ExpandableListView list = activity.findViewById(R.id.elist_list);
        assertTrue(AppHost.waitFor(() -> list.getExpandableListAdapter() != null, 10000));
        return list;
    }

    /** The list's groups and contacts as "letter: name/phone, ...". */
    private static List<String> shown(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            assertTrue(list.isGroupExpanded(g));
            StringBuilder s = new StringBuilder(((TextView) adapter.getGroupView(g, true, null, list)).getText() + ":");
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                s.append(" ").append(((TextView) row.findViewById(R.id.contact_child_name)).getText())
                        .append("/").append(((TextView) row.findViewById(R.id.contact_child_phone)).getText());
            }
            groups.add(s.toString());
        }
        return groups;
    }

    private static String header(ExpandableListView list, int i, int id) {
        View header = list.getAdapter().getView(i, null, list);
        return ((TextView) header.findViewById(id)).getText().toString();
    }

    private static void tapContact(ExpandableListView list, int group, int child) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, 0);
    }

    @Test
    public void contactsAreSyncedGroupedAndInvited() throws Exception {
        String danPhone = phone();
        UserInfo dan = user("丹", danPhone, true);
        AppHost.signUp("me" + System.nanoTime(), "我", null);
        AppHost.addContact("Dan Home", danPhone.substring(0, 3) + " " + danPhone.substring(3, 7) + "-" + danPhone.substring(7));
        AppHost.addContact("alice", "555-0100");
        AppHost.addContact("Nobody", "unknown");
        ExpandableListView list = open(true);
        assertTrue(AppHost.waitFor(() -> list.getHeaderViewsCount() == 1, 10000));
        assertEquals(List.of("A: alice/5550100", "N: Nobody/unknown"), shown(list));
        assertEquals("丹", header(list, 0, R.id.nickname));
        assertEquals("Dan Home", header(list, 0, R.id.name));

        ContactActivity activity = (ContactActivity) list.getContext();
        assertNull(Conversation.getSingleConversation(dan.getUserName()));
        list.getAdapter().getView(0, null, list).performClick();
        assertNotNull(Conversation.getSingleConversation(dan.getUserName()));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FriendInfoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(dan.getUserName(), started.getStringExtra("targetID"));

        tapContact(list, 0, 0);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5550100", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("我正在使用柠萌APP"));
        tapContact(list, 1, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutContactsTheScreenCloses() throws Exception {
        AppHost.signUp("me" + System.nanoTime(), "我", null);
        ContactActivity activity = Robolectric.buildActivity(ContactActivity.class).setup().get();
        assertTrue(AppHost.waitFor(activity::isFinishing, 10000));
    }

    @Test
    public void contactsAreGroupedByInitialInNameOrder() throws Exception {
        AppHost.signUp("me" + System.nanoTime(), "我", null);
        AppHost.addContact("bob", "1");
        AppHost.addContact("Zed", "2");
        AppHost.addContact("张三", "3");
        AppHost.addContact("Alice", "4");
        AppHost.addContact("alan", "5", "50-5 5");
        AppHost.addContact("007", "6");
        AppHost.addContact("Ben", "7");
        ExpandableListView list = open(false);
        assertEquals(List.of("#: 007/6 张三/3", "A: alan/5055 Alice/4", "B: Ben/7 bob/1", "Z: Zed/2"), shown(list));
    }

    @Test
    public void headersPairEachUserWithItsContact() throws Exception {
        String xPhone = phone();
        String gPhone = phone();
        UserInfo ghost = user("幽灵", gPhone, false);
        UserInfo xena = user("齐娜", xPhone, true);
        UserInfo me = AppHost.signUp("me" + System.nanoTime(), "我", null);
        RuntimeEnvironment.getApplication().getSharedPreferences("topics_cache", Context.MODE_PRIVATE).edit()
                .putString("friends_" + me.getUserName(), "[{\"user_id\":" + xena.getUserID() + ",\"user_name\":\""
                        + xena.getUserName() + "\",\"user_nick_name\":\"齐娜\"}]").commit();
        AppHost.addContact("Xena", xPhone);
        AppHost.addContact("amy", "5550123");
        AppHost.addContact("Ghost", gPhone);
        ExpandableListView list = open(true);
        assertTrue(AppHost.waitFor(() -> list.getHeaderViewsCount() == 2, 10000));
        assertEquals(List.of("A: amy/5550123"), shown(list));
        assertEquals("齐娜 Xena", header(list, 0, R.id.nickname) + " " + header(list, 0, R.id.name));
        assertEquals("幽灵 Ghost", header(list, 1, R.id.nickname) + " " + header(list, 1, R.id.name));
        ImageView avatar = list.getAdapter().getView(0, null, list).findViewById(R.id.contact_header_item_header_id);
        assertSame(NativeImageLoader.getInstance().getBitmapFromMemCache(xena.getUserName()), ((BitmapDrawable) avatar.getDrawable()).getBitmap());

        ContactActivity activity = (ContactActivity) list.getContext();
        Conversation.createSingleConversation(xena.getUserName());
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("osFriends", false));
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void headersFollowTheAnswersRowsInAnyOrder() throws Exception {
        String aPhone = phone();
        String bPhone = phone();
        user("甲", aPhone, true);
        user("乙", bPhone, true);
        UserInfo me = AppHost.signUp("me" + System.nanoTime(), "我", null);
        AppHost.addContact("Amy", aPhone);
        AppHost.addContact("Ben", bPhone);
        ExpandableListView list = open(false);
        // a server that answers the rows in another order than the numbers were sent
        String answer = AppHost.post("syncPhone", "user_id", "" + me.getUserID(), "user_telephone", bPhone + "," + aPhone);
        ((ContactActivity) list.getContext()).refresh(10003, answer);
        assertEquals("乙 Ben", header(list, 0, R.id.nickname) + " " + header(list, 0, R.id.name));
        assertEquals("甲 Amy", header(list, 1, R.id.nickname) + " " + header(list, 1, R.id.name));
    }

    /** The text of the letter popup while it shows, else null. */
    private static String popup() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View text = windows.getRootView(name).findViewById(R.id.content);
            if (text != null) {
                return ((TextView) text).getText().toString();
            }
        }
        return null;
    }

    private static void touch(AssortView bar, int action, String letter) {
        float y = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ#".indexOf(letter) + 0.5f) * bar.getHeight() / 27;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sideBarSelectsTheLettersGroupAndShowsTheLetter() throws Exception {
        AppHost.signUp("me" + System.nanoTime(), "我", null);
        for (String name : new String[] {"Ann", "Amos", "Bea", "Carl", "Cleo", "Dora", "Eve", "Finn", "Gus", "Hal", "Ida", "Jo"}) {
            AppHost.addContact(name, "555");
        }
        ExpandableListView list = open(false);
        ContactActivity activity = (ContactActivity) list.getContext();
        AssortView bar = activity.findViewById(R.id.assort);
        touch(bar, MotionEvent.ACTION_DOWN, "C");
        assertEquals("C", popup());
        assertEquals(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2)), list.getFirstVisiblePosition());
        touch(bar, MotionEvent.ACTION_MOVE, "Q");
        assertEquals("Q", popup());
        assertEquals(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2)), list.getFirstVisiblePosition());
        touch(bar, MotionEvent.ACTION_UP, "Q");
        assertNull(popup());
    }
}
