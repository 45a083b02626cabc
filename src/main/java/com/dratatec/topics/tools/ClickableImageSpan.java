/*
 * An Android text image span built from a drawable, whose click behavior each subclass defines.
 */
package com.dratatec.topics.tools;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.view.View;

public abstract class ClickableImageSpan extends ImageSpan {
	public ClickableImageSpan(Drawable drawable) {
		super(drawable);
	}
	public abstract void onClick(View v);
}
