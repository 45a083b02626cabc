// Stand-in for the QQ share SDK: QQ is another app that is not on this device, so a share is
// written to the log and answered with the "not installed" error.
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class QQShare {

    public static final String SHARE_TO_QQ_TITLE = "title";
    public static final String SHARE_TO_QQ_SUMMARY = "summary";
    public static final String SHARE_TO_QQ_KEY_TYPE = "type";
    public static final String SHARE_TO_QQ_APP_NAME = "app_name";
    public static final String SHARE_TO_QQ_TARGET_URL = "target_url";
    public static final String SHARE_TO_QQ_IMAGE_URL = "image_url";
    public static final String SHARE_TO_QQ_EXT_INT = "ext_int";
    public static final int SHARE_TO_QQ_TYPE_DEFAULT = 1;

    private static final String TAG = "QQShare";
    private static final int ERROR_NOT_INSTALLED = -6;

    private final QQToken token;

    public QQShare(Context context, QQToken token) {
        this.token = token;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        StringBuilder text = new StringBuilder("shareToQQ appId=" + token.getAppId());
        for (String key : params.keySet()) {
            text.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i(TAG, text + ": QQ is not installed");
        // Always reports this error and never opens QQ or calls onComplete, where the SDK hands
        // the share to the QQ app.
        listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ is not installed",
                "No QQ app on this device to share to"));
    }
}
