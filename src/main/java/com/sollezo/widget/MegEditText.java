package com.sollezo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.sollezo.interfaces.EditTextImeBackListener;

/**
 * An EditText in the app's font (see MegTextView) that reports the back key pressed while the
 * soft keyboard is open. That key closes the keyboard and never reaches the activity, so a screen
 * that changes its layout for typing learns here that typing has ended.
 */
public class MegEditText extends AppCompatEditText {

    private EditTextImeBackListener onImeBackListener;

    public MegEditText(Context context) {
        super(context);
        MegTextView.applyAppFont(this);
    }

    public MegEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        MegTextView.applyAppFont(this);
    }

    public MegEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        MegTextView.applyAppFont(this);
    }

    /**
     * Called before the input method sees the key. The listener gets the release of the back key
     * with the current text; the key still goes on to the keyboard, which closes.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (onImeBackListener != null) {
                onImeBackListener.onImeBack(this, getText() != null ? getText().toString() : "");
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        this.onImeBackListener = listener;
    }
}
