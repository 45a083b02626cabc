/*
 * Returns a ShapeLoadingDialog with its text set but not yet shown. The caller shows it and
 * dismisses it.
 */
package com.dratatec.topics.tools;

import android.content.Context;

import com.dratatec.topics.view.ShapeLoadingDialog;

/**
 * Builds the dialogs the screens show.
 */
public class DialogCreator {
    public static ShapeLoadingDialog createLoadingDialog(Context context, String text) {
        ShapeLoadingDialog dialog = new ShapeLoadingDialog(context);
        dialog.setLoadingText(text);
        return dialog;
    }
}
