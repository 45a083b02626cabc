/*
 * Decodes in two passes that share one Options object. The first reads only the image bounds, a
 * sample size is chosen from them, and the second decodes the pixels at that size.
 */
package com.dratatec.topics.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files at about the size they are shown.
 */
public class BitmapLoader {
    /**
     * Decodes the file with the largest power-of-two sample size that keeps both sides at least
     * width × height, e.g. 1000×600 asked for 100×100 decodes at 1/4. Null when it can't be read.
     */
    public static Bitmap getBitmapFromFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // The size doubles only while both halved sides still reach the target. The result is
        // therefore never smaller than asked, unless the file itself is.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        // This must be cleared, or the second decode would again return no pixels.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
