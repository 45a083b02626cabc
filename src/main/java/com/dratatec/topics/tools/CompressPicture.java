/*
 * Two fixed-size entry points onto BitmapLoader. Both keep the aspect ratio, since only a
 * power-of-two sample size changes. For example, 4000×3000 asked for 240 decodes at 1/8, giving
 * 500×375.
 */
package com.dratatec.topics.tools;

import android.graphics.Bitmap;

/**
 * The sizes a picture is staged at for upload and shown at in the composer's preview grid.
 */
public class CompressPicture {
    /**
     * The copy that is uploaded: decoded to about 1280 px.
     */
    public static Bitmap fitSizeImg2(String path) {
        return BitmapLoader.getBitmapFromFile(path, 1280, 1280);
    }

    /**
     * The preview of the composer's grid: decoded to about 240 px.
     */
    public static Bitmap getSmallBitmap(String path) {
        return BitmapLoader.getBitmapFromFile(path, 240, 240);
    }
}
