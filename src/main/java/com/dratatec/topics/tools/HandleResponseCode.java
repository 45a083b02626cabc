/*
 * Picks a fixed message for a status code with a switch and shows it as a short toast. Any code
 * not listed falls to the default message, which includes the number itself, so an unlisted code
 * still tells the user something specific.
 */
package com.dratatec.topics.tools;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Tells the user what an error code of the IM service means.
 */
public class HandleResponseCode {
    /**
     * Shows the message of the code as a toast, in the middle of the screen when isCenter is set.
     */
    public static void onHandle(Context context, int status, boolean isCenter) {
        String message;
        switch (status) {
            // These two codes share one message.
            case 801003:
            case 898002:
                message = "用户不存在";
                break;
            case 801004:
                message = "密码错误";
                break;
            case 898001:
                message = "用户名已存在";
                break;
            case 871300:
                message = "尚未登录";
                break;
            default:
                message = "操作失败，错误码：" + status;
        }
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        // Without isCenter the toast keeps the platform's default position.
        if (isCenter) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }
}
