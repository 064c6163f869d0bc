package com.sollezo.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.sollezo.ApplicationManager;
import com.sollezo.utils.FontUtils;

/**
 * A TextView in the app's font. The font comes from the app configuration's "font_style":
 * "Default" keeps the system typeface, any other style loads fonts/normal<style>.ttf from the
 * assets, as the toolbar title does.
 */
public class MegTextView extends AppCompatTextView {

    public MegTextView(Context context) {
        super(context);
        applyAppFont(this);
    }

    public MegTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAppFont(this);
    }

    public MegTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAppFont(this);
    }

    /**
     * Makes the text italic and keeps it bold if it was. With the app's own font the slant is
     * synthesized when the asset has no italic face.
     */
    public void setupItalicsTextStyle() {
        Typeface typeface = getTypeface();
        int style = typeface != null ? typeface.getStyle() : Typeface.NORMAL;
        setTypeface(typeface, style | Typeface.ITALIC);
    }

    /**
     * Shared by the Meg* views. The style set in the layout (textStyle bold, say) is kept. Does
     * nothing in the layout editor, for the "Default" style or when the configuration has no
     * font style; a missing font asset leaves the typeface as it is.
     */
    static void applyAppFont(TextView textView) {
        if (textView.isInEditMode()) {
            return;
        }

        String fontStyle = getAppFontStyle(textView.getContext());
        if (fontStyle == null || fontStyle.equals("Default")) {
            return;
        }

        Typeface typeface = textView.getTypeface();
        int style = typeface != null ? typeface.getStyle() : Typeface.NORMAL;
        FontUtils.setCustomTypeFace(textView.getContext(), textView, "fonts/normal".concat(fontStyle).concat(".ttf"), style);
    }

    private static String getAppFontStyle(Context context) {
        try {
            // The application context, so the manager singleton never holds on to an activity.
            return ApplicationManager.getInstance(context.getApplicationContext()).getFontStyle();
        } catch (Exception e) {
            return null;
        }
    }
}
