/*
 * A single instance holds an LruCache of avatars keyed by user name. setAvatarCache asks the IM
 * service for the user's info, decodes the avatar file with BitmapLoader, stores the bitmap, and
 * reports a status to the callback. getBitmapFromMemCache then serves it. Null names and bitmaps
 * are ignored on both read and write.
 */
package com.dratatec.topics.tools;

import android.graphics.Bitmap;
import android.util.LruCache;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.UserInfo;

import java.io.File;

/**
 * Memory cache of the users' avatars, keyed by user name.
 */
public class NativeImageLoader {
    private static final NativeImageLoader sInstance = new NativeImageLoader();
    private final LruCache<String, Bitmap> mMemoryCache;

    private NativeImageLoader() {
        // An eighth of the heap, counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        // Sizes are counted in KB on both sides. For example, a 256 MB heap gives 262144 / 8 =
        // 32768 KB, and a 200×200 ARGB_8888 avatar costs 160000 / 1024 = 156 KB, so about 210 fit
        // before the least recently used are evicted.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static NativeImageLoader getInstance() {
        return sInstance;
    }

    public Bitmap getBitmapFromMemCache(String userName) {
        // A null name answers null without reaching the cache.
        return userName == null ? null : mMemoryCache.get(userName);
    }

    public void updateBitmapFromCache(String userName, Bitmap bitmap) {
        if (userName != null && bitmap != null) {
            mMemoryCache.put(userName, bitmap);
        }
    }

    /**
     * Loads the user's avatar file through the IM service into the cache at size × size and
     * answers 0; any other status means nothing was cached.
     */
    public void setAvatarCache(final String userName, final int size, final CacheAvatarCallBack callBack) {
        JMessageClient.getUserInfo(userName, new GetUserInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage, UserInfo userInfo) {
                // A non-zero service code is passed on to the callback unchanged.
                if (responseCode != 0) {
                    callBack.onCacheAvatarCallBack(responseCode);
                    return;
                }
                File file = userInfo.getAvatarFile();
                // A missing file and a failed decode both end as -1 below.
                Bitmap bitmap = file != null && file.isFile()
                        ? BitmapLoader.getBitmapFromFile(file.getAbsolutePath(), size, size) : null;
                if (bitmap == null) {
                    callBack.onCacheAvatarCallBack(-1);
                } else {
                    updateBitmapFromCache(userName, bitmap);
                    callBack.onCacheAvatarCallBack(0);
                }
            }
        });
    }

    public interface CacheAvatarCallBack {
        /**
         * status is 0 on success, -1 when no avatar could be decoded, or otherwise the IM
         * service's own code.
         */
        void onCacheAvatarCallBack(int status);
    }
}
