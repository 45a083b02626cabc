package com.dratatec.topics.tools;

import android.text.method.LinkMovementMethod;

/**
 * The movement method that makes the clickable name spans of the moment rows answer taps.
 */
public class LinkMovementClickMethod extends LinkMovementMethod {
    private static LinkMovementClickMethod sInstance;

    public static LinkMovementClickMethod getInstance() {
        if (sInstance == null) {
            sInstance = new LinkMovementClickMethod();
        }
        return sInstance;
    }
}
