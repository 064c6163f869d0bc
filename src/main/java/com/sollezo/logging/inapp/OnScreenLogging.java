package com.sollezo.logging.inapp;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.sollezo.main.BaseActivity;
import com.sollezo.utils.MainUtils;

/**
 * Utils class for the on screen logging feature (starting with API 23)
 */
public class OnScreenLogging {

    /**
     * Static buffers live for the whole process and only ever grow; every update passes the whole
     * accumulated text, not just the new message.
     */
    private static StringBuffer onScreenLogBuffer = new StringBuffer();
    private static StringBuffer logcatBuffer = new StringBuffer();

    /**
     * Logs the provided message both to console and in app - only if the conditions are met
     * @param ctx - calling context
     * @param message - message to be logged
     */
    public static void logOnScreen(Context ctx, String message) {
        if(TextUtils.isEmpty(message)) {
            return;
        }

        // The console print runs before the context checks, so every non-empty message reaches
        // stdout even when the context is null or on-screen logging is off.
        System.out.println(MainUtils.getAppTitle() + message);

        if (ctx == null) {
            return;
        }

        // On-screen output is gated on the overlay permission; below API 23 this is always false.
        if (!OnScreenLogging.isOnScreenLoggingEnabled(ctx)) {
            return;
        }
        if (!(ctx instanceof BaseActivity)) {
            return;
        }
        if (!TextUtils.isEmpty(message)) {
            onScreenLogBuffer.append("\n");
            onScreenLogBuffer.append(message);
        }
        ((BaseActivity)ctx).updateLogger(onScreenLogBuffer.toString(), false);
    }

    public static void logcat(Context ctx, String message) {
        if(TextUtils.isEmpty(message)) {
            return;
        }
        if (ctx == null) {
            return;
        }
        if (!OnScreenLogging.isOnScreenLoggingEnabled(ctx)) {
            return;
        }
        if (!(ctx instanceof BaseActivity)) {
            return;
        }
        // No separator is inserted here, unlike logOnScreen, so callers supply their own line
        // breaks.
        logcatBuffer.append(message);
        ((BaseActivity)ctx).updateLogger(logcatBuffer.toString(), true);
    }

    /**
     * Checks if on-screen logging is currently enabled.
     * Requires API 23 or higher
     * @param ctx app context
     * @return True if on-screen logging is enabled, false otherwise
     */
    public static boolean isOnScreenLoggingEnabled(Context ctx) {
        if (ctx == null) {
            return false;
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return false;
        }
        return Settings.canDrawOverlays(ctx);
    }
}
