package com.dratatec.topics.view;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.dratatec.topics.R;

/**
 * The loading dialog: a turning shape above a line of text.
 */
public class ShapeLoadingDialog extends Dialog {
    public ShapeLoadingDialog(Context context) {
        super(context);
        setContentView(R.layout.layout_loading_dialog);
    }

    public void setLoadingText(CharSequence text) {
        ((TextView) findViewById(R.id.loading_text)).setText(text);
    }

    @Override
    public void show() {
        super.show();
        findViewById(R.id.loading_shape).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.camera_rotate));
    }
}
