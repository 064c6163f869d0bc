package com.sollezo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

/**
 * A TextInputLayout whose field, floating hint, error and counter texts use the app's font (see
 * MegTextView).
 */
public class MegTextInputLayout extends TextInputLayout {

    public MegTextInputLayout(Context context) {
        super(context);
    }

    public MegTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MegTextInputLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * TextInputLayout takes the field out of the children it is given and keeps it in its own
     * frame. The font is put on the field first, then the layout copies the field's typeface to
     * its hint and helper texts.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof EditText) {
            MegTextView.applyAppFont((EditText) child);
        }

        super.addView(child, index, params);

        if (child instanceof EditText && ((EditText) child).getTypeface() != null) {
            setTypeface(((EditText) child).getTypeface());
        }
    }
}
