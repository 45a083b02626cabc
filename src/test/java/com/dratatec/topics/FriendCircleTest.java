package com.dratatec.topics;

import android.widget.ListView;
import android.widget.TextView;

import com.dratatec.topics.host.AppHost;
import com.dratatec.topics.ui.CheeseDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FriendCircleTest {
    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopTaskService();
    }

    @Test
    public void firstPageShowsHeaderAndNewestMoments() throws Exception {
        AppHost.signUp("alice" + System.nanoTime(), "爱丽丝", null);
        String aliceId = "" + cn.jpush.im.android.api.JMessageClient.getMyInfo().getUserID();
        AppHost.post("writeMoment", "user_id", aliceId, "m_txt", "hello circle");
        ActivityController<CheeseDetailActivity> controller = Robolectric.buildActivity(CheeseDetailActivity.class).setup();
        AppHost.startTaskService();
        final ListView list = controller.get().findViewById(R.id.list);
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() > 1, 10000));
        TextView text = list.getAdapter().getView(1, null, list).findViewById(R.id.moment_content_txt);
        assertEquals("hello circle", text.getText().toString());
    }
}
