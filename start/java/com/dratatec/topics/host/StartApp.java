/*
 * Drives one run in a fixed order: AppHost.start, then data set up through signUp and post, then
 * the screen is chosen, the activity is built and TaskService is allowed to fetch, and finally the
 * window is dumped and drawn and TaskService is stopped. The last signUp leaves "me" signed in, so
 * the screen opens as that user. The screen system property both picks the activity and names the
 * PNG.
 */
package com.dratatec.topics.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.jpush.im.android.api.model.UserInfo;

import com.dratatec.topics.ui.CheeseDetailActivity;
import com.dratatec.topics.ui.CollectMomentActivity;
import com.dratatec.topics.ui.ContactActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric as its host. Makes some data through the replacement
 * server and the IM stand-in, signs a user in, opens the launcher screen (or, with
 * -Dscreen=collect / contacts, another screen of the manifest), waits for the server's answer,
 * prints what the screen shows and saves it as target/start-<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.start();
        // Any value other than collect or contacts opens CheeseDetailActivity, but it still names
        // the PNG, e.g. target/start-foo.png.
        String screen = System.getProperty("screen", "circle");
        UserInfo ming = AppHost.signUp("xiaoming", "小明", null);
        AppHost.post("setTelephone", "user_id", id(ming), "user_telephone", "13800000001");
        AppHost.post("writeMoment", "user_id", id(ming), "m_txt", "今天天气真好，去公园走走 www.example.com");
        UserInfo hong = AppHost.signUp("xiaohong", "小红", null);
        AppHost.post("writeMoment", "user_id", id(hong), "m_txt", "周末一起去爬山吧");
        AppHost.post("likeMoment", "user_id", id(hong), "m_id1", "1");
        AppHost.post("writeComment", "user_id", id(hong), "m_txt", "好羡慕", "m_id1", "1", "to_user_id", id(ming));
        AppHost.post("writeComment", "user_id", id(ming), "m_txt", "[微笑]", "m_id1", "2", "to_user_id", id(hong));
        // The avatar's source path is relative, so the run needs the project root as its working
        // directory.
        File avatar = File.createTempFile("avatar", ".png");
        Files.copy(new File("src/main/res/drawable-mdpi/default_avatar.png").toPath(), avatar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Signed up last, so this user is still the signed-in IM user when the screen opens.
        UserInfo me = AppHost.signUp("me", "我", avatar);
        AppHost.post("likeMoment", "user_id", id(me), "m_id1", "2");
        AppHost.post("collectMoment", "user_id", id(me), "m_id1", "1");
        // Phone numbers in three formats (dashes, spaces, plain digits); the contacts get ids 1, 2
        // and 3.
        AppHost.addContact("Xiao Ming", "138-0000-0001");
        AppHost.addContact("Anna", "139 0000 0002");
        AppHost.addContact("张三", "13700000003");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheeseDetailActivity.class);
        if (screen.equals("collect")) {
            intent.setClass(RuntimeEnvironment.getApplication(), CollectMomentActivity.class).putExtra("user_id", (int) me.getUserID());
        } else if (screen.equals("contacts")) {
            intent.setClass(RuntimeEnvironment.getApplication(), ContactActivity.class);
        }
        // setup() creates, starts, resumes and shows the activity, so the screen has called
        // startService before startTaskService looks for the intent.
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        AppHost.startTaskService();
        // The condition never holds, so this pumps the main looper for the full 4 s, giving
        // TaskService's server answers time to be posted and handled.
        AppHost.waitFor(() -> false, 4000);
        // Then moves the looper clock on by 2 s, so delayed posts also run before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(decor);
        // The window size follows the qualifiers: 360x1000 dp at xhdpi (2 px per dp) is 720x2000
        // px.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
        // Stopped only after the screenshot, so the screen keeps its data while it is drawn.
        AppHost.stopTaskService();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // The component was set from a Class above, so forName finds it; the cast is unchecked
        // because forName returns Class<?>.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static String id(UserInfo user) {
        return "" + user.getUserID();
    }

    /** Prints the shown texts in screen order, a line of dashes before each row of a list. */
    private static void print(View view) {
        // A view that is invisible or gone is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditTexts are TextViews too, so their text is printed; empty text is left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // One dash line comes before each child of a list, that is, before each row
                // currently laid out, not before each adapter item.
                if (group instanceof AbsListView) {
                    System.out.println("  ----");
                }
                print(group.getChildAt(i));
            }
        }
    }
}
