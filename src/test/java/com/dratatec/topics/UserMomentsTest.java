/*
 * Tests the per-user moments screen, the collected-moments screen, the friend-info screen and how
 * screens pass results up, each against the local host with freshly signed-up users. momentIds
 * writes moments and reads their ids back. Screens are built under Robolectric before the task
 * service starts, so a test can check state both before and after the first answer. Some tests
 * call refresh(code, json) directly to feed hand-built answers. pullUp imitates the scroll and
 * drag that asks for more moments.
 */
package com.dratatec.topics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;

import com.dratatec.topics.host.AppHost;
import com.dratatec.topics.tools.NativeImageLoader;
import com.dratatec.topics.ui.CheeseDetailActivity;
import com.dratatec.topics.ui.CollectMomentActivity;
import com.dratatec.topics.ui.ContactActivity;
import com.dratatec.topics.ui.FriendInfoActivity;
import com.dratatec.topics.ui.PrivateMomentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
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
public class UserMomentsTest {
    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopTaskService();
    }

    private static String id(UserInfo user) {
        // Converts the id to a string because AppHost.post takes strings only.
        return "" + user.getUserID();
    }

    /** Ids of the author's moments, newest first, as the server lists them. */
    private static int[] momentIds(UserInfo author, int count) {
        // Writes moments m0 to m(count−1); m(count−1) is the newest.
        for (int i = 0; i < count; i++) {
            AppHost.post("writeMoment", "user_id", id(author), "m_txt", "m" + i);
        }
        // The newest moment's id comes from the first page.
        String top = JsonParser.parseString(AppHost.post("getCircleInitalMomentById", "user_id", id(author)))
                .getAsJsonArray().get(0).getAsJsonObject().get("m_id").getAsString();
        // Asks for count moments starting from the newest. The code reads exactly count rows from
        // the answer, so with count 7 the ids hold m6 down to m0.
        JsonArray rows = JsonParser.parseString(AppHost.post("getCirclePullLoadMoreMomentById",
                "user_id", id(author), "m_id1", top, "num", "" + count)).getAsJsonArray();
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = rows.get(i).getAsJsonObject().get("m_id").getAsInt();
        }
        return ids;
    }

    /** A 60×60 PNG file, an avatar for the IM stand-in. */
    static File avatar() throws Exception {
        File avatar = File.createTempFile("avatar", ".png");
        // An all-black 60×60 RGB image; the friend-info test checks the width of 60.
        ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "png", avatar);
        return avatar;
    }

    private static Bitmap shownBitmap(Activity activity, int id) {
        // Assumes the view is an ImageView that holds a BitmapDrawable; anything else throws
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    private static PrivateMomentActivity openMoments(UserInfo user) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateMomentActivity.class)
                .putExtra("user_id", (int) user.getUserID())
                .putExtra("user_name", user.getUserName())
                .putExtra("user_nick_name", user.getNickname());
        // The screen reads its user id as an int extra, plus the user name and nickname.
        return Robolectric.buildActivity(PrivateMomentActivity.class, intent).setup().get();
    }

    private static ExpandableListView list(Activity activity) {
        return activity.findViewById(R.id.expandlist);
    }

    private static String childText(ExpandableListView list, int group, int child, int id) {
        // Builds the child row afresh with a null convertView, so it shows only the adapter's
        // data.
        View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Scrolls the list to its end, then pulls up on the refresh layout: down, then up well above. */
    private static void pullUp(Activity activity, AbsListView list) {
        // The list must be at its last item, with the layout applied by idling, before the drag
        // begins.
        list.setSelection(list.getCount() - 1);
        ShadowLooper.idleMainLooper();
        View layout = activity.findViewById(R.id.myrefreshlayout);
        long t = SystemClock.uptimeMillis();
        // Down at y 300 and up at y 100, 50 ms apart: a 200-pixel upward drag on the refresh
        // layout.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 100, 0));
    }

    @Test
    public void firstPageGroupsTheUsersMomentsByDate() throws Exception {
        UserInfo bob = AppHost.signUp("bob" + System.nanoTime(), "鲍勃", avatar());
        AppHost.post("writeMoment", "user_id", id(bob), "m_txt", "plain");
        AppHost.post("writeMomentWithPics", "user_id", id(bob), "m_txt", "with pics",
                "m_pics_str", "[{\"p_name\":\"a.png\"},{\"p_name\":\"b.png\"}]");
        // A second account signs up after the author, as in every test here, before any screen
        // opens.
        AppHost.signUp("me" + System.nanoTime(), "我", null);
        PrivateMomentActivity activity = openMoments(bob);
        // A progress dialog shows from the start and closes once the first answer has set the
        // adapter.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AppHost.startTaskService();
        ExpandableListView list = list(activity);
        assertTrue(AppHost.waitFor(() -> list.getExpandableListAdapter() != null, 10000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Both moments were written today, so they form one group named with today's date.
        assertEquals(1, adapter.getGroupCount());
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        View group = adapter.getGroupView(0, true, null, list);
        assertEquals(today, ((TextView) group.findViewById(R.id.status_group_name)).getText().toString());
        assertEquals(2, adapter.getChildrenCount(0));
        // Children run newest first.
        assertEquals("with pics", childText(list, 0, 0, R.id.status_child_txt));
        assertEquals("plain", childText(list, 0, 1, R.id.status_child_txt));
        // A child's time label is the time of day only, as HH:mm:ss.
        assertTrue(childText(list, 0, 0, R.id.status_child_time).matches("\\d\\d:\\d\\d:\\d\\d"));
        View row = adapter.getChildView(0, 0, false, null, list);
        assertEquals(2, ((GridView) row.findViewById(R.id.status_child_gridview)).getAdapter().getCount());
        // A moment with pictures shows its grid (two items here); one without pictures hides it.
        assertEquals(View.GONE, adapter.getChildView(0, 1, true, null, list).findViewById(R.id.status_child_gridview).getVisibility());
        assertTrue(list.isGroupExpanded(0));
        // Clicking the group header leaves the group expanded.
        list.performItemClick(null, 0, 0);
        assertTrue(list.isGroupExpanded(0));
        TextView title = activity.getSupportActionBar().getCustomView().findViewById(R.id.writeLog_actionbar_title);
        assertEquals("鲍勃", title.getText().toString());
        // The avatar shown is the very bitmap cached under the user name.
        assertSame(NativeImageLoader.getInstance().getBitmapFromMemCache(bob.getUserName()),
                shownBitmap(activity, R.id.activity_privatemoment_img));
    }

    @Test
    public void pullingUpLoadsMoreMoments() throws Exception {
        UserInfo bob = AppHost.signUp("bob" + System.nanoTime(), "鲍勃", null);
        momentIds(bob, 7);
        AppHost.signUp("me" + System.nanoTime(), "我", null);
        PrivateMomentActivity activity = openMoments(bob);
        AppHost.startTaskService();
        ExpandableListView list = list(activity);
        assertTrue(AppHost.waitFor(() -> list.getExpandableListAdapter() != null, 10000));
        // The first page shows 5 of the 7 moments.
        assertEquals(5, list.getExpandableListAdapter().getChildrenCount(0));
        pullUp(activity, list);
        assertEquals("加载中...", ShadowToast.getTextOfLatestToast());
        // The pull loads the other two; m0, the oldest, ends up last, at child 6.
        assertTrue(AppHost.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 7, 10000));
        assertEquals("m0", childText(list, 0, 6, R.id.status_child_txt));
        assertTrue(list.isGroupExpanded(0));

        // an answer without moments keeps those shown, and pulling up asks again
        activity.refresh(5031, "{}");
        // After an empty load-more answer, the 5031 call above, another pull still shows the same
        // toast as the first pull.
        pullUp(activity, list);
        assertEquals("加载中...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aUserWithoutMomentsGetsAMessage() throws Exception {
        UserInfo carol = AppHost.signUp("carol" + System.nanoTime(), "卡罗尔", null);
        AppHost.signUp("me" + System.nanoTime(), "我", null);
        openMoments(carol);
        AppHost.startTaskService();
        // The toast names the user by nickname, and the progress dialog closes.
        assertTrue(AppHost.waitFor(() -> "卡罗尔暂时还没有写过什么".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tappingTheAvatarOpensFriendInfo() throws Exception {
        UserInfo bob = AppHost.signUp("bob" + System.nanoTime(), "鲍勃", null);
        AppHost.signUp("me" + System.nanoTime(), "我", null);
        PrivateMomentActivity activity = openMoments(bob);
        // No conversation exists until the avatar is tapped; the tap creates one for the user
        // name.
        assertNull(Conversation.getSingleConversation(bob.getUserName()));
        activity.findViewById(R.id.activity_privatemoment_img).performClick();
        assertNotNull(Conversation.getSingleConversation(bob.getUserName()));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FriendInfoActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(bob.getUserName(), started.intent.getStringExtra("targetID"));
        // Friend info is started for a result with request code 10011 and the user name as
        // targetID. A second tap does the same again.
        assertEquals(10011, started.requestCode);
        activity.findViewById(R.id.activity_privatemoment_img).performClick();
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(bob.getUserName(), started.intent.getStringExtra("targetID"));
    }

    @Test
    public void anUnknownUsersAvatarShowsTheIMServiceMessage() throws Exception {
        AppHost.signUp("me" + System.nanoTime(), "我", null);
        // This user is built locally and never signed up.
        UserInfo ghost = new UserInfo("ghost" + System.nanoTime(), 1, "幽灵", "", null);
        PrivateMomentActivity activity = openMoments(ghost);
        activity.findViewById(R.id.activity_privatemoment_img).performClick();
        // The tap shows the toast and starts no activity.
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void collectedMomentsListAndLoadMore() throws Exception {
        UserInfo bob = AppHost.signUp("bob" + System.nanoTime(), "鲍勃", null);
        int[] ids = momentIds(bob, 7);
        UserInfo me = AppHost.signUp("me" + System.nanoTime(), "我", null);
        // ids run newest first, so m6 is collected first and m0 last.
        for (int i = 0; i < ids.length; i++) {
            AppHost.post("collectMoment", "user_id", id(me), "m_id1", "" + ids[i]);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollectMomentActivity.class)
                .putExtra("user_id", (int) me.getUserID());
        CollectMomentActivity activity = Robolectric.buildActivity(CollectMomentActivity.class, intent).setup().get();
        AppHost.startTaskService();
        ListView list = activity.findViewById(R.id.collect_listview);
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null, 10000));
        // The first page shows 5 of the 7.
        assertEquals(5, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row at index 0 is m0, the moment collected last.
        assertEquals("m0", ((TextView) row.findViewById(R.id.moment_content_txt)).getText().toString());
        // A row shows both the moment's age and the time since it was collected, in seconds here.
        assertTrue(((TextView) row.findViewById(R.id.moment_item_date)).getText().toString().matches("发表于\\d+秒前"));
        assertTrue(((TextView) row.findViewById(R.id.collect_item_date)).getText().toString().matches("\\d+秒前"));
        pullUp(activity, list);
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 7, 10000));
        row = list.getAdapter().getView(6, null, list);
        // After loading more, the last row is m6, the moment collected first.
        assertEquals("m6", ((TextView) row.findViewById(R.id.moment_content_txt)).getText().toString());
    }

    /** Bob writes a moment, and the signed-in user, returned, collects it. */
    private static UserInfo meCollectingAMomentOf(UserInfo bob) {
        int[] ids = momentIds(bob, 1);
        UserInfo me = AppHost.signUp("me" + System.nanoTime(), "我", null);
        AppHost.post("collectMoment", "user_id", id(me), "m_id1", "" + ids[0]);
        return me;
    }

    @Test
    public void pullingUpAfterUncollectingEverythingAsksAgain() throws Exception {
        UserInfo me = meCollectingAMomentOf(AppHost.signUp("bob" + System.nanoTime(), "鲍勃", null));
        // Built without a user_id extra, yet the test still expects the collected moment to load.
        CollectMomentActivity activity = Robolectric.buildActivity(CollectMomentActivity.class).setup().get();
        AppHost.startTaskService();
        ListView list = activity.findViewById(R.id.collect_listview);
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null, 10000));
        // Uncollecting through the row button; the test waits until the server's list is empty.
        list.getAdapter().getView(0, null, list).findViewById(R.id.moment_collect).performClick();
        assertTrue(AppHost.waitFor(() -> "{}".equals(AppHost.post("initalCollectMoment", "user_id", id(me))), 10000));
        pullUp(activity, list);
        // A pull with nothing left shows the toast text "true"; a second pull shows the same toast
        // as any new load.
        assertTrue(AppHost.waitFor(() -> "true".equals(ShadowToast.getTextOfLatestToast()), 10000));
        pullUp(activity, list);
        assertEquals("加载中...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aClosedScreenGetsNoAnswer() throws Exception {
        UserInfo bob = AppHost.signUp("bob" + System.nanoTime(), "鲍勃", null);
        meCollectingAMomentOf(bob);
        ActivityController<CollectMomentActivity> closed = Robolectric.buildActivity(CollectMomentActivity.class).setup();
        ListView collected = closed.get().findViewById(R.id.collect_listview);
        // The screen is destroyed before the task service starts, so its pending answer is due
        // only after it has closed.
        closed.pause().stop().destroy();
        ExpandableListView moments = list(openMoments(bob));
        AppHost.startTaskService();
        assertTrue(AppHost.waitFor(() -> moments.getExpandableListAdapter() != null, 10000));
        // The open moments screen receives its answer, while the destroyed screen's list never
        // gets an adapter.
        assertNull(collected.getAdapter());
    }

    @Test
    public void friendInfoShowsTheUserAndSendMessageAnswers20() throws Exception {
        UserInfo bob = AppHost.signUp("bob" + System.nanoTime(), "鲍勃", avatar());
        AppHost.signUp("me" + System.nanoTime(), "我", null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendInfoActivity.class)
                .putExtra("targetID", bob.getUserName());
        FriendInfoActivity activity = Robolectric.buildActivity(FriendInfoActivity.class, intent).setup().get();
        assertEquals("鲍勃", ((TextView) activity.findViewById(R.id.friend_info_nickname)).getText().toString());
        assertEquals(bob.getUserName(), ((TextView) activity.findViewById(R.id.friend_info_username)).getText().toString());
        // The avatar shown is the 60-pixel image made by avatar().
        assertEquals(60, shownBitmap(activity, R.id.friend_info_avatar).getWidth());
        activity.findViewById(R.id.friend_info_send_msg).performClick();
        assertTrue(activity.isFinishing());
        // Send message finishes the screen with result code 20 and the target's user name as
        // FriendTargetID.
        assertEquals(20, shadowOf(activity).getResultCode());
        assertEquals(bob.getUserName(), shadowOf(activity).getResultIntent().getStringExtra("FriendTargetID"));
    }

    private static JsonObject moment(int id, String time) {
        JsonObject o = new JsonObject();
        o.addProperty("m_id", id);
        o.addProperty("m_create_time", time);
        o.addProperty("m_txt", "t" + id);
        // Each hand-built moment has an empty pics array and text t followed by its id.
        o.add("pics", new JsonArray());
        return o;
    }

    @Test
    public void groupingFollowsRunsOfTheSameDate() throws Exception {
        UserInfo bob = AppHost.signUp("bob" + System.nanoTime(), "鲍勃", null);
        PrivateMomentActivity activity = openMoments(bob);
        JsonArray page = new JsonArray();
        // The first two moments share a date, the third is a day earlier, and the fourth returns
        // to the first date. Groups follow consecutive runs of one date, so there are three groups
        // of sizes 2, 1 and 1, not two groups.
        page.add(moment(6, "2024-05-02 09:00:00"));
        page.add(moment(5, "2024-05-02 08:00:00"));
        page.add(moment(4, "2024-05-01 23:00:00"));
        page.add(moment(3, "2024-05-02 07:00:00"));
        activity.refresh(5011, page.toString());
        ExpandableListView list = list(activity);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(3, adapter.getGroupCount());
        String[] names = {"2024-05-02", "2024-05-01", "2024-05-02"};
        int[] sizes = {2, 1, 1};
        for (int g = 0; g < 3; g++) {
            // The group view itself is the TextView here.
            assertEquals(names[g], ((TextView) adapter.getGroupView(g, true, null, list)).getText().toString());
            assertEquals(sizes[g], adapter.getChildrenCount(g));
            assertTrue(list.isGroupExpanded(g));
        }
        assertEquals("t4", childText(list, 1, 0, R.id.status_child_txt));
        assertEquals("23:00:00", childText(list, 1, 0, R.id.status_child_time));
        assertEquals("t3", childText(list, 2, 0, R.id.status_child_txt));
        JsonArray more = new JsonArray();
        for (JsonElement e : page) {
            more.add(e);
        }
        more.add(moment(2, "2024-05-02 06:00:00"));
        more.add(moment(1, "2024-04-30 06:00:00"));
        // This load-more answer repeats the first four moments. The fifth shares the last run's
        // date, so group 2 grows to 2; the sixth is an older date and opens group 3.
        activity.refresh(5031, more.toString());
        adapter = list.getExpandableListAdapter();
        assertEquals(4, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(2));
        assertEquals("t1", childText(list, 3, 0, R.id.status_child_txt));
        for (int g = 0; g < 4; g++) {
            assertTrue(list.isGroupExpanded(g));
        }
        // No group 4 exists, so it does not count as expanded.
        assertFalse(list.isGroupExpanded(4));
    }

    @Test
    public void everyScreenPassesResult20UpAndCloses() throws Exception {
        UserInfo me = AppHost.signUp("me" + System.nanoTime(), "我", null);
        // A contact is added before ContactActivity opens.
        AppHost.addContact("Ann", "5550001");
        Intent data = new Intent().putExtra("FriendTargetID", "friend1");
        Intent moments = new Intent(RuntimeEnvironment.getApplication(), PrivateMomentActivity.class)
                .putExtra("user_id", (int) me.getUserID()).putExtra("user_name", me.getUserName());
        Activity[] screens = {
            Robolectric.buildActivity(PrivateMomentActivity.class, moments).setup().get(),
            Robolectric.buildActivity(ContactActivity.class).setup().get(),
            Robolectric.buildActivity(CollectMomentActivity.class).setup().get(),
            Robolectric.buildActivity(CheeseDetailActivity.class).setup().get(),
        };
        for (Activity screen : screens) {
            // A cancelled result leaves each screen open.
            shadowOf(screen).callOnActivityResult(10011, Activity.RESULT_CANCELED, null);
            assertFalse(screen.isFinishing());
            // Request 10011 with result 20 must close every screen, passing the same code and the
            // FriendTargetID extra on up.
            shadowOf(screen).callOnActivityResult(10011, 20, data);
            assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
            assertEquals(20, shadowOf(screen).getResultCode());
            assertEquals("friend1", shadowOf(screen).getResultIntent().getStringExtra("FriendTargetID"));
        }
    }
}
