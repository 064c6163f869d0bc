package com.sollezo.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count bubble laid over a corner of another view. setTargetView puts it in the target's
 * FrameLayout parent, or wraps the target in a new FrameLayout when its parent is something else,
 * so a badge always has a FrameLayout parent next to its target.
 */
public class BadgeView extends TextView {

    private static final int DEFAULT_BADGE_COLOR = Color.RED;

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setIncludeFontPadding(false);

        int horizontalPadding = dipToPixels(5);
        int verticalPadding = dipToPixels(1);
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        // As wide as it is tall at least, so one digit sits in a circle and more digits in a pill.
        setMinWidth(dipToPixels(16));
        setMinHeight(dipToPixels(16));

        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));
        setBackground(DEFAULT_BADGE_COLOR);
        setBadgeCount("");
    }

    /**
     * Where the badge sits over its target, as a Gravity such as END | TOP.
     */
    public void setBadgeGravity(int gravity) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.gravity = gravity;
        setLayoutParams(params);
    }

    /**
     * Shows the text as given, "99+" included. An empty text or "0" hides the badge.
     */
    public void setBadgeCount(String count) {
        setText(count);
        boolean empty = TextUtils.isEmpty(count) || count.trim().equals("0");
        setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Fills the bubble with a solid colour. The corners are rounded by half the height, which
     * gives a circle or a pill.
     */
    public void setBackground(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dipToPixels(8));
        background.setColor(color);
        setBackground(background);
    }

    /**
     * Moves the badge onto the target. A null target only takes the badge off its current
     * parent.
     */
    public void setTargetView(View target) {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }

        if (target == null) {
            return;
        }

        if (target.getParent() instanceof FrameLayout) {
            ((FrameLayout) target.getParent()).addView(this);

        } else if (target.getParent() instanceof ViewGroup) {
            // The wrapper takes the target's place and layout params in the parent; the target
            // then fills the wrapper.
            ViewGroup parentContainer = (ViewGroup) target.getParent();
            int targetIndex = parentContainer.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            parentContainer.removeView(target);

            FrameLayout badgeContainer = new FrameLayout(getContext());
            parentContainer.addView(badgeContainer, targetIndex, targetParams);

            badgeContainer.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            badgeContainer.addView(this);
        }
    }

    private int dipToPixels(int dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                getResources().getDisplayMetrics()));
    }
}
