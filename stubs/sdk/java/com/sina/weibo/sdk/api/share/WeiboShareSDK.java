// Stand-in for the old Weibo share SDK: Weibo is another app that is not on this device, so every
// call that would hand something to it is written to the log and answered as "not installed".
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class WeiboShareSDK {

    private static final String TAG = "WeiboShareAPI";

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, final String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                // Always returns false and registers nothing, where the SDK registers the key with
                // an installed Weibo app.
                Log.i(TAG, "registerApp appKey=" + appKey + ": Weibo is not installed");
                return false;
            }

            @Override
            public boolean isWeiboAppInstalled() {
                // Always false here, whatever is installed, where the SDK checks the device for
                // the Weibo app.
                return false;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
                                       String token, WeiboAuthListener listener) {
                // Unlike the SDK, which hands the request to the Weibo app, this only logs it,
                // never calls listener and returns false.
                StringBuilder text = new StringBuilder("sendRequest appKey=" + authInfo.getAppKey()
                        + " redirectUrl=" + authInfo.getRedirectUrl() + " scope=" + authInfo.getScope()
                        + " token=" + (token == null || token.isEmpty() ? "none" : "given")
                        + " transaction=" + request.transaction);
                WeiboMultiMessage msg = request.multiMessage;
                if (msg != null) {
                    if (msg.textObject != null) {
                        text.append(" text=").append(msg.textObject.text);
                    }
                    if (msg.imageObject != null) {
                        text.append(" image=").append(length(msg.imageObject.imageData)).append(" bytes");
                    }
                    WebpageObject page = msg.mediaObject;
                    if (page != null) {
                        text.append(" identify=").append(page.identify)
                                .append(" title=").append(page.title)
                                .append(" description=").append(page.description)
                                .append(" url=").append(page.actionUrl)
                                .append(" defaultText=").append(page.defaultText)
                                .append(" thumb=").append(length(page.thumbData)).append(" bytes");
                    }
                }
                Log.i(TAG, text + ": Weibo is not installed");
                return false;
            }
        };
    }

    private static int length(byte[] data) {
        return data == null ? 0 : data.length;
    }
}
