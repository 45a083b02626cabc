/*
 * Tests the action controls on a moment row, in both the friend-circle list and the
 * collected-moments list, against the local host. Each test signs up three fresh users and has bob
 * write moments through server actions. It opens a screen under Robolectric, then clicks like,
 * comment, reply, emoji, collect or share. It checks both the row on screen and what the server
 * later returns. Server answers reach a screen only after AppHost.startTaskService, so the helpers
 * build the activity first and start the service second; tearDown stops it. row remembers the list
 * and position so that rebind can ask the adapter for a fresh view of the same row.
 */
package com.dratatec.topics;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dratatec.topics.adapters.CollectMomentListAdapter;
import com.dratatec.topics.adapters.MomentListAdapter;
import com.dratatec.topics.entity.bean.MomentInfo;
import com.dratatec.topics.host.AppHost;
import com.dratatec.topics.service.GetServerUrl;
import com.dratatec.topics.tools.LinkMovementClickMethod;
import com.dratatec.topics.tools.json.JsonFactory;
import com.dratatec.topics.tools.util.EmotionUtils;
import com.dratatec.topics.ui.CheeseDetailActivity;
import com.dratatec.topics.ui.CollectMomentActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MomentRowActionsTest {
    /**
     * Ids of the three accounts made in setUp. Bob authors every moment, carol likes and comments
     * beforehand, and me is the account whose name the row actions add, as the asserted texts
     * show.
     */
    private int bob, carol, me;
    /**
     * Set by circleRow; collectRow relies on it too, because the collect screen's intent is built
     * with it as context.
     */
    private CheeseDetailActivity circle;
    /**
     * Both fields are set by row() and read by rebind(), so rebind always refers to the last row
     * fetched.
     */
    private ListView list;
    private int position;

    @Before
    public void setUp() throws Exception {
        // The host must be running before any signUp or post call below.
        AppHost.start();
        // The nanoTime suffix gives this test's account names a value that differs from every
        // earlier test's.
        long n = System.nanoTime();
        // Ids are narrowed to int because the intents and row checks in this class use int user
        // ids.
        bob = (int) AppHost.signUp("bob" + n, "bob", null).getUserID();
        carol = (int) AppHost.signUp("carol" + n, "carol", null).getUserID();
        me = (int) AppHost.signUp("me" + n, "me", null).getUserID();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the task service that the screen helpers start; it runs even for tests that never
        // started it.
        AppHost.stopTaskService();
    }

    /**
     * Fields alternate name and value and each becomes a string through "" + value, so ints and
     * strings can be mixed. For example, post("writeMoment", "user_id", 12, "m_txt", "hi") sends
     * four strings: "user_id", "12", "m_txt", "hi".
     */
    private static String post(String action, Object... fields) {
        String[] f = new String[fields.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = "" + fields[i];
        }
        return AppHost.post(action, f);
    }

    /** Bob's newest moment as the server has it now. */
    private MomentInfo onServer() {
        // Takes index 0 of bob's first page, which every test here treats as the newest moment.
        // Any failure, including an empty page, becomes an unchecked AssertionError so the call
        // can sit inside the lambdas given to waitFor.
        try {
            return JsonFactory.getDetailMoments(post("getCircleInitalMomentById", "user_id", bob)).get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void serverShows(Predicate<MomentInfo> p) throws Exception {
        // Polls for up to 8000 ms, fetching the moment afresh on every try, because row actions
        // reach the server asynchronously through the task service.
        assertTrue(AppHost.waitFor(() -> p.test(onServer()), 8000));
    }

    /**
     * Keeps the server's order, so comparing with List.of("carol", "me") also checks that the new
     * like was appended after the existing one.
     */
    private static List<String> names(List<MomentInfo.MomentPraiseInfo> praises) {
        List<String> names = new ArrayList<>();
        for (MomentInfo.MomentPraiseInfo p : praises) {
            names.add(p.getUser_nick_name());
        }
        return names;
    }

    /** Bob writes a moment, with the given pictures; its id. */
    private int moment(String txt, String... pics) {
        // With no pictures the plain action is used. Otherwise only the first picture name is
        // sent, as a one-element JSON array such as [{"p_name":"p1.jpg"}]; any further names are
        // not sent.
        if (pics.length == 0) {
            post("writeMoment", "user_id", bob, "m_txt", txt);
        } else {
            post("writeMomentWithPics", "user_id", bob, "m_txt", txt, "m_pics_str", "[{\"p_name\":\"" + pics[0] + "\"}]");
        }
        // The id is read back from the server, since the write call's answer is not used.
        return onServer().getM_id();
    }

    /** The friend circle opens; its first row (after the header) shows the newest moment. */
    private View circleRow() throws Exception {
        // setup() runs the activity through create, start and resume before the task service
        // starts, so the screen's first request is answered only after the next line.
        circle = Robolectric.buildActivity(CheeseDetailActivity.class).setup().get();
        AppHost.startTaskService();
        return row(circle.findViewById(R.id.list), 1);
    }

    /**
     * I collect the moment; the collected-moments screen opens over the friend circle (the launcher,
     * to which TaskService hands the row actions' answers); its first row.
     */
    private View collectRow(int momentId) throws Exception {
        // The moment is collected before either screen opens, so the collect screen's first load
        // includes it.
        post("collectMoment", "user_id", me, "m_id1", momentId);
        // circleRow also starts the task service that the collect screen's first load depends on.
        circleRow();
        Intent intent = new Intent(circle, CollectMomentActivity.class).putExtra("user_id", me);
        CollectMomentActivity screen = Robolectric.buildActivity(CollectMomentActivity.class, intent).setup().get();
        // The collect list has no header, so its first moment sits at child 0.
        return row(screen.findViewById(R.id.collect_listview), 0);
    }

    private View row(ListView list, int position) throws Exception {
        this.list = list;
        this.position = position;
        // Waits up to 10000 ms until the list has laid out a child at the position and that child
        // contains the moment text view. getChildAt counts only laid-out children, so this works
        // only while the list is scrolled to its top.
        assertTrue(AppHost.waitFor(() -> list.getChildCount() > position
                && list.getChildAt(position).findViewById(R.id.moment_content_txt) != null, 10000));
        return list.getChildAt(position);
    }

    /** The row bound afresh by the list's adapter, as when it scrolls back into view. */
    private View rebind() {
        // A null convertView makes the adapter inflate a new row. The result therefore reflects
        // only the adapter's data, not any state left in the earlier view.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Dialog click(View view, int id) {
        // If the click opens no dialog, the value returned is whatever dialog was shown before.
        view.findViewById(id).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static TextView comment(View row, int i) {
        ViewGroup area = row.findViewById(R.id.moment_list_item_comment_area);
        // A negative index counts from the end: -1 picks the last comment, which is where a newly
        // written comment appears.
        return (TextView) area.getChildAt(i < 0 ? area.getChildCount() + i : i);
    }

    private static Dialog tapName(TextView comment) {
        ((Spanned) comment.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(comment);
        return ShadowDialog.getLatestDialog();
    }

    private static int dialogs() {
        return ShadowDialog.getShownDialogs().size();
    }

    private static int icon(View row) {
        // getCreatedFromResId tells which drawable resource the collect button's background was
        // built from.
        return shadowOf(row.findViewById(R.id.moment_collect).getBackground()).getCreatedFromResId();
    }

    private String collected() {
        // Returns the raw answer; the tests compare it with "{}" when nothing is collected.
        return post("initalCollectMoment", "user_id", me);
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Returns the newest message for the tag; it throws if the tag logged nothing.
        return logs.get(logs.size() - 1).msg;
    }

    // ---- like ----

    @Test
    public void likeAddsAndRemovesMyNameInFriendCircle() throws Exception {
        // Carol likes the moment before the screen opens, so the row starts with her name alone.
        post("likeMoment", "user_id", carol, "m_id1", moment("liked"));
        View row = circleRow();
        assertEquals("♡ carol", text(row, R.id.like_txt_area));
        // Each click toggles the like. The first appends me after carol; the second, further down,
        // removes it again.
        click(row, R.id.moment_praise_btn);
        assertEquals("♡ carol、me", text(row, R.id.like_txt_area));
        assertEquals("+1", text(row, R.id.moment_praise_animation));
        // Both the count and the order of likers must match on the server.
        serverShows(m -> names(m.getPraises()).equals(List.of("carol", "me")));
        click(row, R.id.moment_praise_btn);
        assertEquals("♡ carol", text(row, R.id.like_txt_area));
        assertEquals("-1", text(row, R.id.moment_praise_animation));
        serverShows(m -> names(m.getPraises()).equals(List.of("carol")));
    }

    @Test
    public void firstLikeShowsLikeAreaInCollectList() throws Exception {
        View row = collectRow(moment("no likes yet"));
        View area = row.findViewById(R.id.moment_list_item_praise_area);
        // A moment with no likes hides the whole like area. The first like must make it visible,
        // and removing the last like hides it again.
        assertEquals(View.GONE, area.getVisibility());
        click(row, R.id.moment_praise_btn);
        assertEquals(View.VISIBLE, area.getVisibility());
        assertEquals("♡ me", text(row, R.id.like_txt_area));
        assertEquals("+1", text(row, R.id.moment_praise_animation));
        serverShows(m -> names(m.getPraises()).equals(List.of("me")));
        click(row, R.id.moment_praise_btn);
        assertEquals(View.GONE, area.getVisibility());
        assertEquals("-1", text(row, R.id.moment_praise_animation));
        serverShows(m -> m.getPraises().isEmpty());
    }

    @Test
    public void collectedMomentWithoutListsTakesLikeCommentAndEmoji() throws Exception {
        collectRow(moment("bare"));
        CollectMomentActivity screen = (CollectMomentActivity) list.getContext();
        // Rewrites the empty praises and comments arrays in the real collected answer to null.
        // This yields a moment whose lists are null rather than empty.
        String bare = collected().replace("\"praises\":[]", "\"praises\":null").replace("\"comments\":[]", "\"comments\":null");
        // refresh hands the answer to the screen directly, as if it came from the task service;
        // the same call repeats below to reset the lists before the text-comment path.
        screen.refresh(7001, bare);
        View row = rebind();
        click(row, R.id.moment_praise_btn);
        assertEquals("♡ me", text(row, R.id.like_txt_area));
        // Opens the comment dialog, then clicks its emoji button; click returns the emoji pages
        // dialog.
        Dialog pages = click(click(row, R.id.moment_comment_btn).getWindow().getDecorView(), R.id.bqb);
        ViewPager pager = pages.findViewById(R.id.vp_emotion_dashboard);
        assertTrue(AppHost.waitFor(() -> pager.getChildCount() > 0, 5000));
        GridView page = (GridView) pager.getChildAt(0);
        // Picking the first emoji on the first page sends it as a comment with no further
        // confirmation.
        page.performItemClick(null, 0, 0);
        assertEquals("me@bob:" + page.getAdapter().getItem(0), comment(row, -1).getText().toString());
        screen.refresh(7001, bare);
        row = rebind();
        Dialog dialog = click(row, R.id.moment_comment_btn);
        ((EditText) dialog.findViewById(R.id.dialog_write_comment_editxt)).setText("first");
        click(dialog.getWindow().getDecorView(), R.id.commit_comment_btn);
        assertEquals("me@bob:first", comment(row, -1).getText().toString());
    }

    // ---- comment ----

    /** The dialog shows the moment; empty text is refused; text goes to the author and shows at once. */
    private void commentsOnBobsMoment(View row) throws Exception {
        Dialog dialog = click(row, R.id.moment_comment_btn);
        View view = dialog.getWindow().getDecorView();
        assertEquals("with a picture", text(view, R.id.moment_comment_txt));
        assertEquals("bob", text(view, R.id.comment_user_name));
        // The dialog shows the moment's creation time exactly as the server returns it.
        assertEquals(onServer().getM_create_time(), text(view, R.id.comment_user_date));
        // One picture name was written, so the dialog's grid holds one item.
        assertEquals(1, ((GridView) view.findViewById(R.id.moment_comment_gridview)).getAdapter().getCount());
        click(view, R.id.commit_comment_btn);
        // Committing with empty text shows a toast and leaves the dialog open.
        assertEquals("内容请不要为空", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) view.findViewById(R.id.dialog_write_comment_editxt)).setText("nice");
        click(view, R.id.commit_comment_btn);
        assertFalse(dialog.isShowing());
        // A comment renders as commenter@addressee:text; a comment on the moment itself is
        // addressed to its author.
        assertEquals("me@bob:nice", comment(row, -1).getText().toString());
        serverShows(m -> m.getComments().size() == 1 && m.getComments().get(0).getComment_txt().equals("nice")
                && m.getComments().get(0).getUser_to_id() == bob);
    }

    @Test
    public void commentGoesToAuthorInFriendCircle() throws Exception {
        moment("with a picture", "p1.jpg");
        commentsOnBobsMoment(circleRow());
    }

    @Test
    public void commentInARecycledRowShowsNoOtherMomentsComments() throws Exception {
        talk();
        moment("quiet");
        circleRow();
        // talk() is written first and quiet second, so position 1 is the quiet moment and position
        // 2 the one with two comments. Binding position 1 into the view first bound for position 2
        // imitates a recycled row; after one comment the area must hold exactly one child.
        View row = list.getAdapter().getView(1, list.getAdapter().getView(2, null, list), list);
        Dialog dialog = click(row, R.id.moment_comment_btn);
        ((EditText) dialog.findViewById(R.id.dialog_write_comment_editxt)).setText("first");
        click(dialog.getWindow().getDecorView(), R.id.commit_comment_btn);
        assertEquals(1, ((ViewGroup) row.findViewById(R.id.moment_list_item_comment_area)).getChildCount());
        assertEquals("me@bob:first", comment(row, 0).getText().toString());
    }

    @Test
    public void commentGoesToAuthorInCollectList() throws Exception {
        commentsOnBobsMoment(collectRow(moment("with a picture", "p1.jpg")));
    }

    /**
     * Carol's comment shows as text and its name answers her; my own comment and the one added now
     * (comment_id -1) open nothing.
     */
    private void repliesToOthersOnly(View row) throws Exception {
        // Comments render in server order: carol's first, then mine.
        TextView carols = comment(row, 0);
        assertEquals("carol@bob:hi", carols.getText().toString());
        // Neither clicking my own comment nor tapping its name may open a dialog, so the dialog
        // count must stay the same.
        int shown = dialogs();
        comment(row, 1).performClick();
        tapName(comment(row, 1));
        assertEquals(shown, dialogs());
        Dialog dialog = tapName(carols);
        View view = dialog.getWindow().getDecorView();
        // The reply dialog's tag quotes carol's name and comment text.
        assertEquals("回复@carol的评论：hi", text(view, R.id.moment_comment_tag));
        ((EditText) view.findViewById(R.id.dialog_write_comment_editxt)).setText("re");
        click(view, R.id.commit_comment_btn);
        assertEquals("me@carol:re", comment(row, -1).getText().toString());
        // The reply reaches the server as the third comment, addressed to carol rather than to the
        // moment's author.
        serverShows(m -> m.getComments().size() == 3 && m.getComments().get(2).getUser_to_id() == carol);
        // After rebinding from adapter data, the reply just added must still render and must still
        // open nothing when clicked.
        TextView added = comment(rebind(), -1);
        assertEquals("me@carol:re", added.getText().toString());
        shown = dialogs();
        added.performClick();
        tapName(added);
        assertEquals(shown, dialogs());
    }

    /** A finger goes down and up on the character at offset; the dialogs shown since. */
    private static int touchOpens(TextView comment, int offset) {
        int shown = dialogs();
        Layout layout = comment.getLayout();
        int line = layout.getLineForOffset(offset);
        // x is the midpoint between the character's left edge and the next character's, plus the
        // padding; y is the middle of the character's line.
        float x = comment.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(offset) + layout.getPrimaryHorizontal(offset + 1)) / 2;
        float y = comment.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up share one timestamp and position, which counts as a tap rather than a drag.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            comment.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        }
        // Runs any work posted to the main looper by the touch handling before the dialogs are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        return dialogs() - shown;
    }

    @Test
    public void touchOnNameOrTextOpensOneReplyDialog() throws Exception {
        talk();
        TextView carols = comment(circleRow(), 0);
        assertEquals("carol@bob:hi", carols.getText().toString());
        // In "carol@bob:hi", offset 2 is inside the name and offset 11 is the final "i" of the
        // text. Each tap must open exactly one dialog, not one from the name span plus one from
        // the row.
        assertEquals(1, touchOpens(carols, 2));
        assertEquals("回复@carol的评论：hi", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.moment_comment_tag));
        assertEquals(1, touchOpens(carols, 11));
    }

    private int talk() {
        // Carol comments before me, so carol's comment is index 0 and mine index 1.
        int m = moment("talk");
        post("writeComment", "user_id", carol, "m_id1", m, "m_txt", "hi");
        post("writeComment", "user_id", me, "m_id1", m, "m_txt", "mine");
        return m;
    }

    @Test
    public void replyAnswersAnotherUserInFriendCircle() throws Exception {
        talk();
        repliesToOthersOnly(circleRow());
    }

    @Test
    public void replyAnswersAnotherUserInCollectList() throws Exception {
        repliesToOthersOnly(collectRow(talk()));
    }

    // ---- emoji ----

    /** The emoji button opens the pages of EmotionUtils.bQB; a pick is sent and later shows as its image. */
    private void picksEmoji(View row) throws Exception {
        Dialog commentDialog = click(row, R.id.moment_comment_btn);
        Dialog pages = click(commentDialog.getWindow().getDecorView(), R.id.bqb);
        // Opening the emoji pages closes the comment dialog.
        assertFalse(commentDialog.isShowing());
        ViewPager pager = pages.findViewById(R.id.vp_emotion_dashboard);
        int n = EmotionUtils.bQB.size();
        assertTrue(n > 0);
        // Emoji are paged 50 at a time, rounding up: with 120 emoji, (120 + 49) / 50 = 3 pages.
        assertEquals((n + 49) / 50, pager.getAdapter().getCount());
        // Pages are created when the pager lays out, so the test waits for the first one.
        assertTrue(AppHost.waitFor(() -> pager.getChildCount() > 0, 5000));
        GridView page = (GridView) pager.getChildAt(0);
        assertEquals(Math.min(n, 50), page.getAdapter().getCount());
        String name = (String) page.getAdapter().getItem(0);
        assertTrue(EmotionUtils.bQB.containsKey(name));
        // Picking an emoji closes the pages and adds a comment whose text is the emoji's name.
        page.performItemClick(null, 0, 0);
        assertFalse(pages.isShowing());
        assertEquals("me@bob:" + name, comment(row, -1).getText().toString());
        serverShows(m -> m.getComments().size() == 1 && m.getComments().get(0).getComment_txt().equals(name));
        TextView shown = comment(rebind(), -1);
        // After rebinding, the emoji name is shown through an ImageSpan that appears
        // asynchronously, so the test polls for it for up to 8000 ms.
        assertTrue(AppHost.waitFor(() -> ((Spanned) shown.getText()).getSpans(0, shown.length(), ImageSpan.class).length == 1, 8000));
        // Under the span the plain text reads 1 where the name was.
        assertEquals("me@bob:1", shown.getText().toString());
    }

    @Test
    public void emojiIsSentAndShownInFriendCircle() throws Exception {
        moment("emoji please");
        picksEmoji(circleRow());
    }

    @Test
    public void emojiIsSentAndShownInCollectList() throws Exception {
        picksEmoji(collectRow(moment("emoji please")));
    }

    // ---- collect ----

    @Test
    public void collectInFriendCircleListsMomentOnCollectScreen() throws Exception {
        moment("worth keeping");
        View row = circleRow();
        // The collect button shows icon_collect when the moment is not collected and
        // icon_collected when it is.
        assertEquals(R.drawable.icon_collect, icon(row));
        click(row, R.id.moment_collect);
        assertEquals(R.drawable.icon_collected, icon(row));
        Intent intent = new Intent(circle, CollectMomentActivity.class).putExtra("user_id", me);
        CollectMomentActivity screen = Robolectric.buildActivity(CollectMomentActivity.class, intent).setup().get();
        // The collect screen lists the moment collected from the friend-circle row.
        View collectedRow = row(screen.findViewById(R.id.collect_listview), 0);
        assertEquals("worth keeping", text(collectedRow, R.id.moment_content_txt));
        // A second click on the friend-circle row uncollects; the server's list empties to "{}".
        click(row, R.id.moment_collect);
        assertEquals(R.drawable.icon_collect, icon(row));
        assertTrue(AppHost.waitFor(() -> collected().equals("{}"), 8000));
    }

    @Test
    public void uncollectAndCollectAgainInCollectList() throws Exception {
        View row = collectRow(moment("kept"));
        assertEquals(R.drawable.icon_collected, icon(row));
        click(row, R.id.moment_collect);
        assertEquals(R.drawable.icon_collect, icon(row));
        assertTrue(AppHost.waitFor(() -> collected().equals("{}"), 8000));
        click(row, R.id.moment_collect);
        assertEquals(R.drawable.icon_collected, icon(row));
        // Collecting again from the collect list brings the moment back on the server.
        assertTrue(AppHost.waitFor(() -> collected().contains("\"m_txt\":\"kept\""), 8000));
    }

    // ---- share, moment text, time labels ----

    @Test
    public void shareHandsTheMomentToEachApp() throws Exception {
        moment("share me", "p1.jpg");
        View row = circleRow();
        // The more button opens a popup of share targets; each target records its request in the
        // log under its own tag.
        row.findViewById(R.id.more_btn).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View view = popup.getContentView();
        view.findViewById(R.id.weixin).performClick();
        String chat = lastLog("WXAPI");
        // The first two targets differ in scene, 0 or 1, and swap title and description. The
        // thumbnail must not be zero bytes.
        assertTrue(chat, chat.contains(" scene=0 title=来自柠萌APP description=share me thumb="));
        assertFalse(chat, chat.contains("thumb=0 "));
        view.findViewById(R.id.pyq).performClick();
        assertTrue(lastLog("WXAPI").contains(" scene=1 title=share me description=来自柠萌APP thumb="));
        view.findViewById(R.id.comment).performClick();
        String weibo = lastLog("WeiboShareAPI");
        // The third target's text joins the moment text and the author's nickname, and carries a
        // non-empty image.
        assertTrue(weibo, weibo.contains("text=share me--from bob image="));
        assertFalse(weibo, weibo.contains("=0 bytes"));
        view.findViewById(R.id.like).performClick();
        // The fourth target closes the popup. Because that app is absent, a toast appears.
        assertFalse(popup.isShowing());
        assertTrue(AppHost.waitFor(() -> "出错啦!QQ is not installed".equals(ShadowToast.getTextOfLatestToast()), 5000));
        String qq = lastLog("QQShare");
        assertTrue(qq, qq.contains("summary=share me"));
        // Its image URL is GetServerUrl.getUrl() followed by /upload/thumbnail/ and the picture
        // name.
        assertTrue(qq, qq.contains("image_url=" + GetServerUrl.getUrl() + "/upload/thumbnail/p1.jpg"));
    }

    @Test
    public void linksInMomentTextAreClickable() throws Exception {
        moment("see http://example.com/a now");
        TextView text = circleRow().findViewById(R.id.moment_content_txt);
        // The URL in the moment text becomes a URLSpan, and the text view uses
        // LinkMovementClickMethod so that taps reach the span.
        assertTrue(text.getMovementMethod() instanceof LinkMovementClickMethod);
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(text);
        // Clicking the link starts an activity whose data is the URL.
        assertEquals("http://example.com/a", shadowOf(circle).getNextStartedActivity().getDataString());
    }

    @Test
    public void timeLabelsFollowTheirBuckets() {
        // The offsets are milliseconds before now.
        long s = 1000, min = 60 * s, h = 60 * min, d = 24 * h;
        // Each offset pairs with the label at the same index. An offset one second below a
        // boundary falls in the lower bucket: 45 min − 1 s gives the 44-minute label, and 45 min
        // gives the one-hour label. A future time (−1 min) gets the same label as now.
        long[] ago = {-min, 0, 59 * s, min, 45 * min - s, 45 * min, 24 * h - s, 24 * h, 48 * h - s, 48 * h,
                30 * d - s, 30 * d, 336 * d - s, 336 * d, 730 * d};
        String[] labels = {"1秒前", "1秒前", "59秒前", "1分钟前", "44分钟前", "1小时前", "23小时前", "昨天", "昨天", "2天前",
                "29天前", "1月前", "11月前", "1年前", "2年前"};
        for (int i = 0; i < ago.length; i++) {
            Date date = new Date(System.currentTimeMillis() - ago[i]);
            // Both adapters must produce identical labels for every offset.
            assertEquals(labels[i], MomentListAdapter.format(date));
            assertEquals(labels[i], CollectMomentListAdapter.format(date));
        }
    }
}
