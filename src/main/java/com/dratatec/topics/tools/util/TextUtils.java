package com.dratatec.topics.tools.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.TextView;

import com.dratatec.topics.tools.LinkMovementClickMethod;

public class TextUtils {
    /**
     * Shows the text with its web addresses as links; clickable lets a tap open them.
     */
    public static void textViewSpan(Context context, TextView textView, String text, boolean clickable) {
        SpannableString spannable = new SpannableString(text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        textView.setText(spannable);
        if (clickable) {
            textView.setMovementMethod(LinkMovementClickMethod.getInstance());
        }
    }
}
