/*
 * Drives the moments screen, CheeseDetailActivity, end to end under Robolectric against the host
 * that AppHost starts. Each test first seeds users and moments through AppHost.signUp and
 * AppHost.post, then builds the activity and inspects its list, header, composer dialog and
 * RefreshLayout. The moment rows arrive on background work, so every check on them goes through
 * AppHost.waitFor, which polls a condition until a timeout. TaskService is started only after an
 * activity is set up and is stopped in tearDown. Setting the "topics.server.url" system property
 * to a port nothing listens on drives the offline and upload-failure paths.
 */
package com.dratatec.topics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.im.android.api.model.UserInfo;

import com.dratatec.topics.entity.bean.MomentInfo;
import com.dratatec.topics.host.AppHost;
import com.dratatec.topics.service.GetServerUrl;
import com.dratatec.topics.service.TaskService;
import com.dratatec.topics.tools.NativeImageLoader;
import com.dratatec.topics.tools.SharePreferenceManager;
import com.dratatec.topics.tools.connect.GlobalVariate;
import com.dratatec.topics.ui.CheeseDetailActivity;
import com.dratatec.topics.ui.PrivateMomentActivity;
import com.dratatec.topics.view.RefreshLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import javax.imageio.ImageIO;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendCircleTest {
    @Before
    public void setUp() throws Exception {
        // The host must be running before any signUp or post call in a test.
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the polling service so its thread does not outlive the test;
        // aRestartedTaskServiceKeepsOnePollingThread needs zero polling threads at its start.
        AppHost.stopTaskService();
    }

    @Test
    public void firstPageShowsHeaderAndNewestMoments() throws Exception {
        // The System.nanoTime suffix keeps user names unique across runs against the same server.
        UserInfo bob = AppHost.signUp("bob" + System.nanoTime(), "鲍勃", null);
        String alice = "alice" + System.nanoTime();
        // Only the user signed up last is expected to be the signed-in one: the test reads its id
        // from getMyInfo and expects the header to show this nickname and this 40x30 avatar.
        AppHost.signUp(alice, "爱丽丝", image(File.createTempFile(alice, ".png"), "png"));
        String aliceId = "" + cn.jpush.im.android.api.JMessageClient.getMyInfo().getUserID();
        AppHost.post("writeMoment", "user_id", aliceId, "m_txt", "hello circle");
        // The id of the moment just written is taken from element 0 of the first page, which holds
        // the newest moment.
        String mid = "" + firstPage(aliceId).getJSONObject(0).getInt("m_id");
        AppHost.post("likeMoment", "user_id", "" + bob.getUserID(), "m_id1", mid);
        // An empty to_user_id still renders as a reply addressed to the moment's author, as the
        // assertion on the comment row shows.
        AppHost.post("writeComment", "user_id", "" + bob.getUserID(), "m_id1", mid, "m_txt", "nice", "to_user_id", "");
        ActivityController<CheeseDetailActivity> controller = Robolectric.buildActivity(CheeseDetailActivity.class).setup();
        // The service starts after setup, so the moment rows can only come from the service's
        // work; the wait needs more than one row because position 0 is the header.
        AppHost.startTaskService();
        final ListView list = controller.get().findViewById(R.id.list);
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() > 1, 10000));
        // Position 1 is the first moment, because the adapter counts the header view as position
        // 0.
        TextView text = list.getAdapter().getView(1, null, list).findViewById(R.id.moment_content_txt);
        assertEquals("hello circle", text.getText().toString());
        assertEquals("爱丽丝", text(controller.get(), R.id.moment_list_header_user_name));
        Bitmap avatar = NativeImageLoader.getInstance().getBitmapFromMemCache(alice);
        // assertSame, not an equality check: the header must show the very Bitmap held in the
        // memory cache under the user name.
        assertSame(avatar, ((BitmapDrawable) ((ImageView) controller.get().findViewById(R.id.fab)).getDrawable()).getBitmap());
        View row = row(list, 1);
        assertEquals("爱丽丝", text(row, R.id.moment_item_name));
        // The moment is only seconds old, so only the seconds or minutes form of the relative date
        // is accepted, for example "12秒前".
        assertTrue(text(row, R.id.moment_item_date).matches("\\d+(秒|分钟)前"));
        assertEquals("♡ 鲍勃", text(row, R.id.like_txt_area));
        assertEquals("鲍勃@爱丽丝:nice", ((TextView) ((ViewGroup) row.findViewById(R.id.moment_list_item_comment_area)).getChildAt(0)).getText().toString());
        ArrayList<MomentInfo> cached = SharePreferenceManager.getCacheMoments(controller.get());
        // After loading, the activity must have cached exactly the server's first page in shared
        // preferences.
        assertEquals(firstPage(aliceId).length(), cached.size());

        // a later start without a server: the cached rows show, then the network message
        System.setProperty("topics.server.url", closedUrl());
        ListView again = Robolectric.buildActivity(CheeseDetailActivity.class).setup().get().findViewById(R.id.list);
        // No wait is needed here: the cached rows are already in the list right after setup,
        // before any network answer.
        assertEquals("hello circle", text(row(again, 1), R.id.moment_content_txt));
        assertTrue(AppHost.waitFor(() -> "请检查网络".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The failed request leaves the list as it was: the cached moments plus one header row.
        assertEquals(cached.size() + 1, again.getAdapter().getCount());
    }

    @Test
    public void pullDownBringsNewerOnTopAndPullUpBringsOlderUnder() throws Exception {
        String me = "" + AppHost.signUp("carol" + System.nanoTime(), "卡罗尔", null).getUserID();
        for (int i = 1; i <= 6; i++) {
            AppHost.post("writeMoment", "user_id", me, "m_txt", "m" + i);
        }
        CheeseDetailActivity activity = start(new Intent());
        ListView list = activity.findViewById(R.id.list);
        RefreshLayout layout = activity.findViewById(R.id.myrefreshlayout);
        // Six moments were written but the count is 6 including the header, so the first page
        // holds five moments, m6 down to m2.
        assertEquals(6, list.getAdapter().getCount());
        AppHost.post("writeMoment", "user_id", me, "m_txt", "m7");
        // setRefreshing(true) stands in for the state a drag would set, so the wait below shows
        // the activity clearing it when the answer comes.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, "mListener").get(layout)).onRefresh();
        assertTrue(AppHost.waitFor(() -> !layout.isRefreshing(), 10000));
        // The pull-down puts m7 on top without dropping m2, so the list grows to six moments.
        assertEquals(Arrays.asList("m7", "m6", "m5", "m4", "m3", "m2"), texts(list));

        list.setSelection(list.getCount() - 1);
        // The result is not asserted; this only gives the list time to make its last row visible
        // before the gesture.
        AppHost.waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1, 2000);
        // With the list at its bottom, a drag from y 300 up to y 100 is the gesture RefreshLayout
        // takes as a pull-up, and its private isLoading flag confirms loading began.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 100, 0));
        Field loading = field(RefreshLayout.class, "isLoading");
        assertTrue((Boolean) loading.get(layout));
        // More than 7 rows means the header, the six shown moments and at least one older moment
        // appended below.
        assertTrue(AppHost.waitFor(() -> list.getCount() > 7, 10000));
        assertEquals(Arrays.asList("m7", "m6", "m5", "m4", "m3", "m2", "m1"), texts(list).subList(0, 7));
        assertFalse((Boolean) loading.get(layout));

        // answers without moments end the spinner and the loading state too
        layout.setRefreshing(true);
        // refresh is called directly with codes 5020 and 5030 and an empty JSON object, so the
        // spinner and the loading flag must each be cleared even when no moments come back.
        activity.refresh(5020, "{}");
        assertFalse(layout.isRefreshing());
        layout.setLoading(true);
        activity.refresh(5030, "{}");
        assertFalse((Boolean) loading.get(layout));
    }

    @Test
    public void publishesTextMomentAndRefusesEmptyText() throws Exception {
        String me = "" + AppHost.signUp("dave" + System.nanoTime(), "戴夫", null).getUserID();
        AppHost.post("writeMoment", "user_id", me, "m_txt", "before");
        CheeseDetailActivity activity = start(new Intent());
        ListView list = activity.findViewById(R.id.list);
        View publish = activity.findViewById(R.id.writeLog_actionbar_btn);
        publish.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Committing with an empty text field must be refused with a toast, leaving the dialog
        // open and the publish button usable.
        dialog.findViewById(R.id.commit_btn).performClick();
        assertEquals("内容请不要为空", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(publish.isClickable());

        ((EditText) dialog.findViewById(R.id.dialog_write_editxt)).setText("just text");
        dialog.findViewById(R.id.commit_btn).performClick();
        // Right after a valid commit the publish button is disabled; the wait below requires both
        // the new row on top and the button enabled again once the send finishes.
        assertFalse(publish.isClickable());
        assertTrue(AppHost.waitFor(() -> "just text".equals(texts(list).get(0)) && publish.isClickable(), 10000));
        assertEquals("before", texts(list).get(1));
    }

    @Test
    public void publishesMomentWithPicturesAndReportsUploadFailure() throws Exception {
        String name = "erin" + System.nanoTime();
        String me = "" + AppHost.signUp(name, "艾琳", null).getUserID();
        AppHost.post("writeMoment", "user_id", me, "m_txt", "before");
        // The pictures go into the public Pictures directory under the unique name prefix, so the
        // picker lists them and the check loop below can select only them.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File png = image(new File(pictures, name + "a.png"), "png");
        File jpg = image(new File(pictures, name + "b.jpg"), "jpg");
        File jpeg = image(new File(pictures, name + "c.jpeg"), "jpeg");
        CheeseDetailActivity activity = start(new Intent());
        View publish = activity.findViewById(R.id.writeLog_actionbar_btn);
        publish.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is built from the intent the activity started for a result, so its result
        // carries the request the activity expects.
        Activity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick.intent).setup().get();
        // The picker's layout is read by child position: child 0 of the content root is the path
        // list and child 2 is the confirm button.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView paths = (ListView) root.getChildAt(0);
        for (int i = 0; i < paths.getCount(); i++) {
            paths.setItemChecked(i, paths.getItemAtPosition(i).toString().startsWith(pictures + "/" + name));
        }
        ((Button) root.getChildAt(2)).performClick();
        // The picker's result code and intent are handed back to the activity as its
        // onActivityResult input.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // the grid shows the last picked first, then the add tile; deleting the jpg tile drops it everywhere
        GridView grid = dialog.findViewById(R.id.writeLog_gridView);
        ListAdapter tiles = grid.getAdapter();
        // Three picked images plus the add tile at index 3, whose delete button stays invisible.
        assertEquals(4, tiles.getCount());
        assertEquals(View.INVISIBLE, tiles.getView(3, null, grid).findViewById(R.id.writeLog_GridViewItem_deleteButton).getVisibility());
        for (int i = 0; i < 3; i++) {
            ImageView tile = tiles.getView(i, null, grid).findViewById(R.id.writeLog_GridViewItem_imageView);
            // Every image tile's drawable is a key of needToUpLoadImageFiles, whose values are the
            // staged file paths used for the upload.
            assertTrue(CheeseDetailActivity.needToUpLoadImageFiles.containsKey(tile.getDrawable()));
        }
        // Tile 1 is the middle pick, the jpg, in either order, and deleting it must remove it from
        // mSelectPath and from the staged files.
        tiles.getView(1, null, grid).findViewById(R.id.writeLog_GridViewItem_deleteButton).performClick();
        assertEquals(3, tiles.getCount());
        assertEquals(Arrays.asList(png.getAbsolutePath(), jpeg.getAbsolutePath()), CheeseDetailActivity.mSelectPath);
        HashSet<String> staged = new HashSet<>();
        for (String path : CheeseDetailActivity.needToUpLoadImageFiles.values()) {
            staged.add(new File(path).getName());
        }
        assertEquals(2, staged.size());
        for (String stagedName : staged) {
            // Staged names keep the unique prefix, so none of them may end in .jpg once the jpg
            // tile is gone.
            assertTrue(stagedName.startsWith(name) && !stagedName.endsWith(".jpg"));
        }

        ((EditText) dialog.findViewById(R.id.dialog_write_editxt)).setText("with picture");
        dialog.findViewById(R.id.commit_btn).performClick();
        ListView list = activity.findViewById(R.id.list);
        // The longer timeout covers the image upload that must finish before the moment itself is
        // written.
        assertTrue(AppHost.waitFor(() -> "with picture".equals(texts(list).get(0)), 15000));
        ListAdapter pics = ((GridView) row(list, 1).findViewById(R.id.moment_list_item_gridview)).getAdapter();
        assertEquals(2, pics.getCount());
        for (int i = 0; i < 2; i++) {
            String pic = ((MomentInfo.MomentPhotoInfo) pics.getItem(i)).getPic_name();
            // remove returning true for both pictures proves the moment holds exactly the two
            // staged names, each once.
            assertTrue(staged.remove(pic));
            HttpURLConnection thumb = (HttpURLConnection) new URL(GetServerUrl.getUrl() + "/upload/thumbnail/" + pic).openConnection();
            assertEquals(200, thumb.getResponseCode());
        }
        // After a successful publish the temporary upload file must be gone.
        assertFalse(new File(GlobalVariate.Updata_ImageFile).exists());

        publish.performClick();
        dialog = ShadowDialog.getLatestDialog();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        ArrayList<String> chosen = new ArrayList<>(Arrays.asList(jpg.getAbsolutePath()));
        // This time the picker is skipped: a RESULT_OK intent with the "select_result" list of
        // paths is fed straight to the activity.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", chosen));
        ((EditText) dialog.findViewById(R.id.dialog_write_editxt)).setText("lost");
        System.setProperty("topics.server.url", closedUrl());
        dialog.findViewById(R.id.commit_btn).performClick();
        // With the server on a closed port the upload fails; the button, the refresh layout and
        // the temporary file must all be put back as before.
        assertTrue(AppHost.waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(publish.isClickable());
        assertTrue(activity.findViewById(R.id.myrefreshlayout).isEnabled());
        assertFalse(new File(GlobalVariate.Updata_ImageFile).exists());
    }

    /**
     * Counts stack frames of TaskService.run across all live threads, which is one per polling
     * thread unless run recurses; 0 means no polling thread is alive.
     */
    private static int pollingThreads() {
        int polling = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(TaskService.class.getName()) && frame.getMethodName().equals("run")) {
                    polling++;
                }
            }
        }
        return polling;
    }

    @Test
    public void aRestartedTaskServiceKeepsOnePollingThread() throws Exception {
        // Waits for the thread of an earlier test, stopped in tearDown, to exit before counting.
        assertTrue(AppHost.waitFor(() -> pollingThreads() == 0, 5000));
        Robolectric.buildService(TaskService.class).create().destroy();
        // Android creates the service again for the intent that its onDestroy started
        Robolectric.buildService(TaskService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        // The pause lets any extra thread start, so the count of exactly 1 shows the restart did
        // not leave two pollers.
        Thread.sleep(1500);
        assertEquals(1, pollingThreads());
    }

    @Test
    public void topicStartOpensComposerWithTopic() throws Exception {
        AppHost.signUp("frank" + System.nanoTime(), "弗兰克", null);
        // With is_topic set to 1 and a topic extra, setup alone must open the composer already
        // filled with the topic; no TaskService is needed.
        Robolectric.buildActivity(CheeseDetailActivity.class, new Intent().putExtra("is_topic", 1).putExtra("topic", "#今天#")).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("#今天#", ((EditText) dialog.findViewById(R.id.dialog_write_editxt)).getText().toString());
    }

    @Test
    public void headerAvatarOpensOwnMoments() throws Exception {
        UserInfo me = AppHost.signUp("gina" + System.nanoTime(), "吉娜", null);
        CheeseDetailActivity activity = Robolectric.buildActivity(CheeseDetailActivity.class).setup().get();
        activity.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Tapping the header avatar opens PrivateMomentActivity for a result with request code
        // 10011 and the signed-in user's id; the default of 0 makes a missing extra fail.
        assertEquals(10011, started.requestCode);
        assertEquals(PrivateMomentActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals((int) me.getUserID(), started.intent.getIntExtra("user_id", 0));
    }

    /**
     * Callers must have signed up and written at least one moment first, or the wait for a row
     * beyond the header fails after 10 seconds.
     */
    private static CheeseDetailActivity start(Intent intent) throws Exception {
        CheeseDetailActivity activity = Robolectric.buildActivity(CheeseDetailActivity.class, intent).setup().get();
        AppHost.startTaskService();
        ListView list = activity.findViewById(R.id.list);
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() > 1, 10000));
        return activity;
    }

    private static File image(File file, String type) throws Exception {
        // Writes a blank 40x30 RGB image in the given ImageIO format name, such as "png", "jpg" or
        // "jpeg", and returns the same file.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), type, file);
        return file;
    }

    private static JSONArray firstPage(String userId) throws Exception {
        // The server's answer is parsed as a JSON array whose element 0 the tests treat as the
        // newest moment.
        return new JSONArray(AppHost.post("getCircleInitalDetailMoment", "user_id", userId));
    }

    private static View row(ListView list, int position) {
        // Passing null as the convert view builds a fresh row each time, and the position counts
        // the header as 0.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(Object parent, int id) {
        // Only an Activity or a View may be passed; anything else throws ClassCastException.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The texts of the moments the list shows, newest first. */
    private static ArrayList<String> texts(ListView list) {
        ArrayList<String> texts = new ArrayList<>();
        // Adapter positions are offset by the header count, so item i + headers is the i-th
        // moment, for example item 1 with one header.
        for (int i = 0; i < list.getAdapter().getCount() - list.getHeaderViewsCount(); i++) {
            texts.add(((MomentInfo) list.getAdapter().getItem(i + list.getHeaderViewsCount())).getM_txt());
        }
        return texts;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // Reflection reaches the private state of framework and app views, such as mListener and
        // isLoading.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The address of a port on this machine that nothing listens on. */
    private static String closedUrl() throws Exception {
        // Binding port 0 on loopback lets the system pick a free port; closing the socket leaves
        // nothing listening there, so connections to it are refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        // Only host and port matter for the refused connection; the path keeps the URL in the form
        // the app builds requests from.
        return "http://127.0.0.1:" + socket.getLocalPort() + "/LemontreeUploadImage";
    }
}
