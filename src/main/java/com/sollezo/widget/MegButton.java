/*
 * Gives the app's configured font to a standard compat button, through the same helper as the
 * other text views, once each constructor has finished the platform setup.
 */
package com.sollezo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A Button in the app's font (see MegTextView).
 */
public class MegButton extends AppCompatButton {

    public MegButton(Context context) {
        super(context);
        // This runs after super, so the typeface and text style read from the layout are already
        // in place. applyAppFont keeps that style and does nothing in the layout editor.
        MegTextView.applyAppFont(this);
    }

    public MegButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        MegTextView.applyAppFont(this);
    }

    public MegButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        MegTextView.applyAppFont(this);
    }
}
