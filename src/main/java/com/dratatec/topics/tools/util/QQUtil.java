package com.dratatec.topics.tools.util;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows the QQ share listener's answers, which come on a worker thread, on the UI thread.
 */
public class QQUtil {
    public static void toastMessage(Activity activity, String message) {
        toastMessage(activity, message, null);
    }

    /**
     * type "e" marks an error, shown longer.
     */
    public static void toastMessage(final Activity activity, final String message, final String type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, "e".equals(type) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }
}
