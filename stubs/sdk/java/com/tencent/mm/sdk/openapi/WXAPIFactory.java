// Stand-in for the old WeChat SDK: WeChat is another app that is not on this device, so every
// call that would hand something to it is written to the log and answered as "not installed".
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

public class WXAPIFactory {

    private static final String TAG = "WXAPI";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        // The context and checkSignature are ignored; the SDK checks WeChat's signature when the
        // flag is set.
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                Log.i(TAG, "registerApp appId=" + id + ": WeChat is not installed");
                return false;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                // Without WeChat no intent comes from it.
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // Only logs the request and returns false, where the SDK passes it to the WeChat
                // app.
                StringBuilder text = new StringBuilder("sendReq appId=" + appId + " transaction=" + req.transaction);
                if (req instanceof SendMessageToWX.Req) {
                    SendMessageToWX.Req send = (SendMessageToWX.Req) req;
                    text.append(" scene=").append(send.scene);
                    WXMediaMessage msg = send.message;
                    if (msg != null) {
                        text.append(" title=").append(msg.title)
                                .append(" description=").append(msg.description)
                                .append(" thumb=").append(msg.thumbData == null ? 0 : msg.thumbData.length).append(" bytes");
                        if (msg.mediaObject instanceof WXWebpageObject) {
                            text.append(" url=").append(((WXWebpageObject) msg.mediaObject).webpageUrl);
                        }
                    }
                }
                Log.i(TAG, text + ": WeChat is not installed");
                return false;
            }

            @Override
            public boolean isWXAppInstalled() {
                return false;
            }
        };
    }
}
