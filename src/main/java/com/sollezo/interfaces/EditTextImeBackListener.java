package com.sollezo.interfaces;

import com.sollezo.widget.MegEditText;

/**
 * Told when back is pressed while the soft keyboard of a MegEditText is open.
 */
public interface EditTextImeBackListener {

    void onImeBack(MegEditText ctrl, String text);
}
