package com.sollezo.widget.floatingbutton.library;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * A round button with an icon in its middle, in a normal (56dp) or mini (40dp) size. The circle
 * is drawn in colorNormal and in colorPressed while pressed. The title is not drawn by the button:
 * a FloatingActionsMenu shows it as a label beside the button.
 */
public class FloatingActionButton extends ImageButton {

    public static final int SIZE_MINI = 0;
    public static final int SIZE_NORMAL = 1;

    private static final int ICON_SIZE_DP = 24;
    private static final int ELEVATION_DP = 6;

    private int colorNormal;
    private int colorPressed;
    private int size;
    private Drawable iconDrawable;
    private String title;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        colorNormal = Color.WHITE;
        colorPressed = Color.LTGRAY;
        size = SIZE_NORMAL;

        setScaleType(ImageView.ScaleType.FIT_CENTER);
        setElevation(dpToPx(ELEVATION_DP));
        // The shadow follows the circle rather than the square view.
        setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        setClickable(true);
        setFocusable(true);

        updateBackground();
        updateIconPadding();
    }

    public int getColorNormal() {
        return colorNormal;
    }

    public void setColorNormal(int color) {
        if (colorNormal != color) {
            colorNormal = color;
            updateBackground();
        }
    }

    public int getColorPressed() {
        return colorPressed;
    }

    public void setColorPressed(int color) {
        if (colorPressed != color) {
            colorPressed = color;
            updateBackground();
        }
    }

    public int getSize() {
        return size;
    }

    /**
     * SIZE_MINI or SIZE_NORMAL; any other value counts as SIZE_NORMAL.
     */
    public void setSize(int size) {
        int newSize = size == SIZE_MINI ? SIZE_MINI : SIZE_NORMAL;
        if (this.size != newSize) {
            this.size = newSize;
            updateIconPadding();
            requestLayout();
        }
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    /**
     * The icon is fitted into a 24dp square in the middle of the circle.
     */
    public void setIconDrawable(Drawable iconDrawable) {
        this.iconDrawable = iconDrawable;
        setImageDrawable(iconDrawable);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Also the button's content description. A menu that already holds the button updates the
     * label.
     */
    public void setTitle(String title) {
        this.title = title;
        setContentDescription(title);
        if (getParent() instanceof FloatingActionsMenu) {
            ((FloatingActionsMenu) getParent()).onButtonTitleChanged(this);
        }
    }

    /**
     * Called when the content under the button scrolls down: the button gets out of the way.
     */
    public void onFloatingMenuHide() {
        setVisibility(View.INVISIBLE);
    }

    /**
     * Called when the content scrolls back up, and with animateMenu true when a screen attaches
     * the button to its list.
     */
    public void onFloatingMenuShow(boolean animateMenu) {
        setVisibility(View.VISIBLE);
    }

    /**
     * Always a circle of the size's diameter, whatever the layout asks for.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int diameter = getDiameter();
        setMeasuredDimension(diameter, diameter);
    }

    int getDiameter() {
        return dpToPx(size == SIZE_MINI ? 40 : 56);
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{-android.R.attr.state_enabled}, createCircle(colorNormal & 0x80FFFFFF));
        background.addState(new int[]{android.R.attr.state_pressed}, createCircle(colorPressed));
        background.addState(new int[]{}, createCircle(colorNormal));
        setBackground(background);
    }

    private static Drawable createCircle(int color) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        return circle;
    }

    private void updateIconPadding() {
        int padding = (getDiameter() - dpToPx(ICON_SIZE_DP)) / 2;
        setPadding(padding, padding, padding, padding);
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}
