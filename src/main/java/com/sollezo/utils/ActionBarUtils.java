package com.sollezo.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class ActionBarUtils {

    /**
     * Returns the icon tinted with the color. mutate gives the icon its own state, so the filter
     * does not reach other users of the same resource (the same icon untinted in a list, say).
     * Returns null for an unknown resource id.
     */
    public static Drawable getMenuIconWithFilter(Context context, Resources resources, int drawableResId, int color) {
        if (resources == null) {
            if (context == null) {
                return null;
            }
            resources = context.getResources();
        }

        Drawable icon;
        try {
            icon = resources.getDrawable(drawableResId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            return null;
        }

        icon = icon.mutate();
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return icon;
    }

    /**
     * The height of the system status bar in pixels, read from the framework dimension
     * "status_bar_height". Returns 0 when the platform does not define it.
     */
    public static int getStatusBarHeight(Context context) {
        if (context == null) {
            return 0;
        }

        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }
}
