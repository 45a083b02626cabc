package com.dratatec.topics.view.newroundview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The round avatar view of the contact headers; the same as view.RoundImageView.
 */
public class RoundImageView extends com.dratatec.topics.view.RoundImageView {
    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
