package com.dratatec.topics.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The composer's picture grid, as tall as all its rows.
 */
public class WriteLogGridView extends MyGridView {
    public WriteLogGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
