/*
 * One shared instance, made on the first call, serves every TextView it is set on.
 * LinkMovementMethod routes the touch first. When it reports the touch as handled on a finger
 * lift, the view's queued click is cancelled. Otherwise the touch is left to the view.
 */
package com.dratatec.topics.tools;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * The movement method of the moment rows' texts with clickable name spans: a tap on a clickable
 * span runs only that span's click; a tap off the spans still runs the view's own click.
 */
public class LinkMovementClickMethod extends LinkMovementMethod {
    private static LinkMovementClickMethod sInstance;

    public static LinkMovementClickMethod getInstance() {
        if (sInstance == null) {
            sInstance = new LinkMovementClickMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // True when the touch landed on a clickable span.
        boolean handled = super.onTouchEvent(widget, buffer, event);
        if (handled && event.getAction() == MotionEvent.ACTION_UP) {
            // The span has had the tap: drop the click the view queued for itself.
            widget.cancelPendingInputEvents();
        }
        return handled;
    }
}
