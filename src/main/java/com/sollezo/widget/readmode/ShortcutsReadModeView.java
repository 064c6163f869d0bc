package com.sollezo.widget.readmode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The shortcuts bar of an event (R.id.shortcutsBar): a row (LinearLayout's default orientation)
 * holding the five shortcut slots shortcut0..shortcut4, which ShortcutsManager binds, shows and
 * hides by id.
 */
public class ShortcutsReadModeView extends LinearLayout {

    public ShortcutsReadModeView(Context context) {
        super(context);
    }

    public ShortcutsReadModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortcutsReadModeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
