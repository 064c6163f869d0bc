/*
 * Holds a server error code and message, and prefers a localized text looked up by that code. It
 * falls back to the raw message when there is no code, the lookup yields nothing, or the lookup
 * returns the code itself.
 */
package com.sollezo.nativenetworking.communication;

import android.text.TextUtils;

import com.sollezo.LocalizationManager;

public class ErrorResponseMessage {
    String code;
    String message;

    public ErrorResponseMessage(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        if (code == null) return message;

        String m = LocalizationManager.getString(code);

        if (TextUtils.isEmpty(m))
            return message;

        if (!m.equalsIgnoreCase(code))
            return m;

        return message;
    }
}
