package com.dratatec.topics.tools.util;

import android.content.Context;

public class DisplayUtils {
    /**
     * dp to pixels, rounded, e.g. 340 dp at density 2.0 is 680 px.
     */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
