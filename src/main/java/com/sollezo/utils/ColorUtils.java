/*
 * Resolves themed colors from the app configuration or, when EventsManager has a current event,
 * from that event's configuration. It also parses color strings, picks a readable foreground for a
 * background, and builds drawables, HTML and ColorStateLists from colors. Most methods are
 * stateless conversions. The themed ones read global configuration at call time, so their results
 * change when the current event changes. In several places a color of 0 stands for unset.
 */
package com.sollezo.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.sollezo.MultiEventsApplication;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;

import java.lang.reflect.Field;

public class ColorUtils {
    public static int getPrimaryColor(){
        int primaryColor = AppConfigurationProvider.getPrimaryColor();
        // Any exception while reading the event color is printed, and the app-level color is kept.
        try {
            if(EventsManager.getInstance().getCurrentEvent() != null) {
                primaryColor = CurrentEventConfigurationProvider.getEventPrimaryColor();
            }
        } catch (Exception e){e.printStackTrace();};
        return primaryColor;
    }

    public static int getMatchingForegroundColorForBackgroundColor(String backgroundColorString){
        int backgroundColor = 0;
        if(backgroundColorString != null){
            // A string without a leading # is read as a decimal ARGB int, for example "-16777216"
            // is opaque black, and a non-numeric string throws NumberFormatException. A null
            // string leaves 0, which the int overload maps to light gray.
            if(!backgroundColorString.startsWith("#")) {
                backgroundColor = Integer.parseInt(backgroundColorString);
            } else {
                backgroundColor = Color.parseColor(backgroundColorString);
            }
        }
        return getMatchingForegroundColorForBackgroundColor(backgroundColor);
    }

    public static int getMatchingForegroundColorForBackgroundColor(int backgroundColor){
        int foregroundColor;
        // Relative luminance with Rec. 709 weights, ignoring alpha. White gives 1.0, above 0.90,
        // so dark gray; pure red gives about 0.21, so white; black gives 0, so light gray. The
        // bands are checked top-down, so the first threshold exceeded wins.
        float brightness = ((float)Color.red(backgroundColor) / 255F * 0.2126F) +
                ((float)Color.green(backgroundColor) / 255F * 0.7152F) +
                ((float)Color.blue(backgroundColor) / 255F * 0.0722F);

        if (brightness > 0.90F){
            foregroundColor = Color.DKGRAY;
        } else if (brightness > 0.65F){
            foregroundColor = Color.BLACK;
        } else if (brightness > 0.10F){
            foregroundColor = Color.WHITE;
        } else {
            foregroundColor = Color.LTGRAY;
        }
        return foregroundColor;
    }

    public static int parseColor(String colorString) {
        int color = 0;
        if(colorString != null && colorString.length() > 0){
            // Formats are tried in order: anything containing #, a 0x prefix rewritten to #, a
            // bare six-character hex, then "r,g,b,a" with alpha as a fraction. Any other string
            // returns 0, and malformed hex or numbers throw from the parsers.
            if (colorString.contains("#")) {
                color = Color.parseColor(colorString);
            } else if (colorString.startsWith("0x")){
                color = Color.parseColor(colorString.replace("0x", "#"));
            } else if(colorString.length() == 6 && !colorString.contains(",")) {
                color = Color.parseColor("#" + colorString);
            } else {
                String[] split = colorString.split(",");
                if(split.length == 4) {
                    // Alpha is scaled and truncated: "255,0,0,0.5" gives alpha 127 (127.5 cut
                    // down) with full red and no green or blue.
                    int alpha = (int) (255 * Float.parseFloat(split[3]));
                    int red = Integer.parseInt(split[0]);
                    int green = Integer.parseInt(split[1]);
                    int blue = Integer.parseInt(split[2]);
                    color = Color.argb(alpha, red, green, blue);
                }
            }
        }
        return color;
    }

    public static int getGroupBackgroundAlpha(int pos, int startIndex) {
        // Alpha drops by a fifth per row and repeats every four rows counted from startIndex.
        // Offsets 0 and 4 give 255 and offset 1 gives 204; offsets 2 and 3 give about 60% and 40%
        // after truncation.
        float alpha = 1 - (0.2f * ((pos - startIndex) % 4));
        return (int) (255 * alpha);
    }

    public static LayerDrawable getGroupBackground(int alpha) {
        Drawable[] layers = new Drawable[2];

        // An opaque white base under the translucent event color makes the tint look the same
        // whatever lies behind the view.
        ShapeDrawable white = new ShapeDrawable(new RectShape());
        // Needs a live activity in MultiEventsApplication.mActivityRef for its resources.
        white.getPaint().setColor(MultiEventsApplication.mActivityRef.get().getResources().getColor(android.R.color.white));
        layers[0] = white;

        ShapeDrawable color = new ShapeDrawable(new RectShape());
        color.getPaint().setColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        color.getPaint().setAlpha(alpha);

        layers[1] = color;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        return layerDrawable;
    }

    static Spanned toColoredHtml(String str) {
        // Starts as the plain text, so str comes back unstyled when it is null or when no event
        // font color is set (0).
        Spanned html = new SpannedString(str);

        int color = CurrentEventConfigurationProvider.getEventFontColor();
        if (str != null && color != 0) {
            // For a color whose alpha is 0x10 or more, toHexString gives eight digits, and
            // dropping the first two removes alpha: 0xFF336699 becomes #336699.
            String hexColor = "#" + Integer.toHexString(color).substring(2);
            html = Html.fromHtml("<font color='" + hexColor + "'>" + str + "</font>");
        }
        return html;
    }


    public static void setCursorDrawableColor(@NonNull EditText editText, @ColorInt int color) {
        try {
            // Reaches private TextView and Editor fields by reflection. Where a platform lacks
            // them or blocks access, the catch swallows the error and the cursor keeps its color.
            Field cursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = cursorDrawableRes.getInt(editText);
            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editor = editorField.get(editText);
            Field cursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            cursorDrawable.setAccessible(true);
            // Two separate drawables are loaded so each gets its own color filter; SRC_IN keeps
            // the cursor's shape and replaces its color.
            Drawable[] drawables = new Drawable[2];
            Context context = editText.getContext();
            drawables[0] = ContextCompat.getDrawable(context, mCursorDrawableRes);
            drawables[1] = ContextCompat.getDrawable(context, mCursorDrawableRes);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            cursorDrawable.set(editor, drawables);
        } catch (Throwable ignored) { }
    }

    public static int getColorWithAlpha(int color, float alpha){
        // Scales the existing alpha rather than replacing it: an opaque color at 0.65 gets
        // round(255 × 0.65) = 166.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color),
                          Color.green(color), Color.blue(color));
    }

    public static ColorStateList getColorStateListWithAlpha(Context context, int colorId) {
        int enabledColor = context.getResources().getColor(colorId);
        int disabledColor = getColorWithAlpha(enabledColor, 0.65f);
        return getColorStateListFromColors(enabledColor, disabledColor);
    }

    public static ColorStateList getColorStateListFromColor(Context context, int enabledColorId) {
        int enabledColor = context.getResources().getColor(enabledColorId);
        int disabledColor = context.getResources().getColor(android.R.color.darker_gray);

        return getColorStateListFromColors(enabledColor, disabledColor);
    }

    public static ColorStateList getColorStateListFromColors(final int enabledColor, final int disabledColor){
        // ColorStateList uses the first row whose states match. So an enabled view gets
        // enabledColor from the first row, and a disabled one gets disabledColor from the second,
        // before any pressed or focused row is consulted.
        return new ColorStateList(
            new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{android.R.attr.state_pressed}, // pressed
                new int[]{-android.R.attr.state_pressed}, // unpressed
                new int[]{android.R.attr.state_focused, android.R.attr.state_pressed}, // focused+pressed
                new int[]{android.R.attr.state_focused}, // focused
                new int[]{android.R.attr.state_focused, android.R.attr.state_enabled}, // focused+enabled
                new int[]{-android.R.attr.state_focused}, // unfocused
                new int[]{} // everything else
            },
            new int[]{
                enabledColor,
                disabledColor,
                enabledColor,
                disabledColor,
                enabledColor,
                enabledColor,
                enabledColor,
                disabledColor,
                enabledColor
            }
        );
    }

    public static int getNotificationBackgroundColor() {
        // No fallback here: a 0 from either configuration is returned as it is.
        return EventsManager.getInstance().getCurrentEvent() == null ? AppConfigurationProvider
              .getNotificationBackgroundColor() : CurrentEventConfigurationProvider.getNotificationBackgroundColor();
    }

    public static int getNotificationActionColor() {
        int actionColor = EventsManager.getInstance().getCurrentEvent() == null ? AppConfigurationProvider
              .getNotificationActionColor() : CurrentEventConfigurationProvider.getNotificationActionColor();
        // An unset action color (0) falls back to the primary color; the text color below falls
        // back to white the same way.
        return actionColor == 0 ? ColorUtils.getPrimaryColor() : actionColor;
    }

    public static int getNotificationTextColor() {
        int textColor = EventsManager.getInstance().getCurrentEvent() == null ? AppConfigurationProvider
              .getNotificationTextColor() : CurrentEventConfigurationProvider.getNotificationTextColor();
        return textColor == 0 ? Color.WHITE : textColor;
    }
}
