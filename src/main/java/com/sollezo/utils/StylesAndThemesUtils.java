/*
 * Static helpers that style the UI from the current event configuration. They tint the back arrow
 * with the event font colour, pick the light or dark app theme from that colour, and read resource
 * ids from the SollezoAppList theme attributes. Others set the toolbar title's size and typeface,
 * and make room for the status bar.
 */
package com.sollezo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;

import androidx.annotation.StyleRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sollezo.ApplicationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.widget.TypefaceSpan;
import com.google.android.material.appbar.AppBarLayout;

public class StylesAndThemesUtils {


    /**
     * The context is cast to AppCompatActivity and its support action bar is used directly, so it
     * must be such an activity with an action bar; SRC_ATOP tints only the arrow's visible pixels.
     */
    public static void configureHomeAsUpIconInActionBar(Context context) {
        Bitmap backbitmap = Utils.getDecodedBitmapFromResources(context, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        Drawable upArrow = new BitmapDrawable(context.getResources(), backbitmap);
        upArrow.setColorFilter(CurrentEventConfigurationProvider.getEventFontColor(), PorterDuff.Mode.SRC_ATOP);
        ((AppCompatActivity) context).getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }


    /**
     * Keeps R.style.Unification when the app type is null or an exception occurs. Otherwise it
     * picks DefaultLight when the foreground matching the font colour is black or dark grey, and
     * DefaultDark for any other foreground.
     */
    public static @StyleRes
    int getApplicationStyle() {
        @StyleRes int style = R.style.Unification;

        try {
            String appType = AppConfigurationProvider.getAppType();
            String hexColor = Integer.toHexString(CurrentEventConfigurationProvider.getEventFontColor());

            if (hexColor.length() <= 0 || appType == null)
                return style;

            // substring(2) drops the alpha byte of the eight-digit hex value, leaving #RRGGBB.
            int color = ColorUtils.getMatchingForegroundColorForBackgroundColor("#" + hexColor.substring(2));

            if (color == Color.BLACK || color == Color.DKGRAY) {
                style = R.style.DefaultLight;
            } else {
                style = R.style.DefaultDark;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return style;
    }

    public static int getAppListResourceId(Context context, int styleableRes) {
        return resolveResourceId(context, R.styleable.SollezoAppList, styleableRes);
    }

    /**
     * Reads one attribute index from the given styleable array on the current theme, giving 0 when
     * unset, and recycles the TypedArray as its API requires.
     */
    private static int resolveResourceId(Context context, int[] theme, int animationAttrId) {
        int resId = 0;
        Resources.Theme currentTheme = context.getTheme();
        TypedArray animationStyleAttributes = currentTheme.obtainStyledAttributes(theme);
        resId = animationStyleAttributes.getResourceId(animationAttrId, 0);
        animationStyleAttributes.recycle();
        return resId;
    }


    /**
     * Colours the title through toColoredHtml, then spans its full length with an absolute size.
     * Unless the font style is Default, it also applies a typeface from fonts/normal plus the
     * style; e.g. style Bold reads action_bar_text_height_Bold and loads fonts/normalBold.ttf.
     */
    public static SpannableString getToolBarTitle(Context context, CharSequence title) {

        CharSequence styledTitle = ColorUtils.toColoredHtml(title.toString());
        String fontStyle = ApplicationManager.getInstance(context).getFontStyle();
        int fontSize = Utils.getResourcesInteger("action_bar_text_height_".concat(fontStyle));

        SpannableString styledTitleSpannable = new SpannableString(styledTitle);

        // fontSize is a resource id, so getInteger reads the sp value before conversion; e.g. 18
        // sp at a scaled density of 2.0 gives 36 px.
        int sizeInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(fontSize), context.getResources().getDisplayMetrics());

        styledTitleSpannable.setSpan(new AbsoluteSizeSpan(sizeInPixels), 0, styledTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!fontStyle.equals("Default"))
            styledTitleSpannable.setSpan(new TypefaceSpan(context, "fonts/normal".concat(fontStyle).concat(".ttf")), 0, styledTitleSpannable.length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return styledTitleSpannable;
    }

    // Pads the toolbar by the status bar height and grows it by the same amount, so that it
    // extends to the top of the screen without being overlapped by the status bar
    public static void configureStatusBar(Activity activity, Toolbar toolbarView) {
        if (toolbarView == null) return;

        // Only above API level 19; below that the toolbar is left unchanged.
        if (Build.VERSION.SDK_INT > 19) {
            toolbarView.setPadding(0, ActionBarUtils.getStatusBarHeight(activity), 0, 0);
            AppBarLayout.LayoutParams pt = (AppBarLayout.LayoutParams) toolbarView.getLayoutParams();
            if (pt != null) {
                int statusBarHeight = ActionBarUtils.getStatusBarHeight(activity);
                // Height grows in place by the same amount as the top padding; e.g. a 56 px
                // toolbar with a 24 px status bar becomes 80 px tall.
                pt.height += statusBarHeight;
            }
        }
    }
}
