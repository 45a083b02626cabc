package com.dratatec.topics.tools.connect;

import android.os.Environment;

import java.io.File;

/**
 * Paths shared by the screens.
 */
public class GlobalVariate {
    /**
     * The staging folder of the compressed pictures of a new moment, ending in a separator.
     */
    public static final String Updata_ImageFile =
            Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Topics" + File.separator + "upload" + File.separator;
}
