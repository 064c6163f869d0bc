package com.sollezo.widget.floatingbutton.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A round "+" button that opens a column of FloatingActionButtons above it, each with its title
 * as a label on its left. Tapping "+" expands or collapses the column; the "+" turns into an "x"
 * while it is open. The menu measures for the open column all the time, and collapsed buttons
 * sit hidden behind the "+" button, so opening moves nothing else on the screen. Touches on the
 * empty part of the menu reach the views below it.
 */
public class FloatingActionsMenu extends ViewGroup {

    private static final int ANIMATION_DURATION = 200;
    private static final float EXPANDED_PLUS_ROTATION = 135f;

    private final Interpolator interpolator = new DecelerateInterpolator();

    private FloatingActionButton addButton;
    /**
     * In the order they were added; the first one sits right above the "+" button.
     */
    private final ArrayList<FloatingActionButton> buttons = new ArrayList<>();
    private final HashMap<FloatingActionButton, TextView> labels = new HashMap<>();

    private boolean expanded;
    private int buttonSpacing;
    private int labelMargin;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        buttonSpacing = dpToPx(16);
        labelMargin = dpToPx(8);
        // The shadows of the buttons fall outside their bounds.
        setClipChildren(false);
        setClipToPadding(false);

        createAddButton(context);
    }

    private void createAddButton(Context context) {
        addButton = new FloatingActionButton(context);
        addButton.setSize(FloatingActionButton.SIZE_NORMAL);
        addButton.setColorNormal(getThemeAccentColor(context));
        addButton.setColorPressed(darken(getThemeAccentColor(context)));
        addButton.setIconDrawable(new PlusDrawable(Color.WHITE, dpToPx(2)));
        addButton.setContentDescription("+");
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        addView(addButton);
    }

    /**
     * The column is not opened by adding; a button added to an open menu appears at once.
     */
    public void addButton(FloatingActionButton button) {
        if (button == null || buttons.contains(button)) {
            return;
        }

        if (button.getParent() != null) {
            ((ViewGroup) button.getParent()).removeView(button);
        }

        buttons.add(button);
        // Before the "+" button, which stays last so it is drawn over collapsed buttons.
        addView(button, indexOfChild(addButton));

        TextView label = createLabel(button);
        labels.put(button, label);
        addView(label, indexOfChild(addButton));

        applyExpandedState(button, label, false);
        requestLayout();
    }

    public void removeButton(FloatingActionButton button) {
        if (button == null || !buttons.remove(button)) {
            return;
        }

        TextView label = labels.remove(button);
        if (label != null) {
            label.animate().cancel();
            removeView(label);
        }
        button.animate().cancel();
        button.setTranslationY(0);
        button.setAlpha(1f);
        button.setVisibility(View.VISIBLE);
        removeView(button);
        requestLayout();
    }

    public void collapse() {
        setExpanded(false);
    }

    private void toggle() {
        setExpanded(!expanded);
    }

    public void setAddButtonColorNormal(int color) {
        addButton.setColorNormal(color);
    }

    public void setAddButtonColorPressed(int color) {
        addButton.setColorPressed(color);
    }

    /**
     * Called when the content under the menu scrolls down: the column closes and the menu gets out
     * of the way.
     */
    public void onFloatingMenuHide() {
        collapse();
        setVisibility(View.INVISIBLE);
    }

    /**
     * Called when the content scrolls back up, and with animateMenu true when a screen attaches
     * the menu to its list.
     */
    public void onFloatingMenuShow(boolean animateMenu) {
        setVisibility(View.VISIBLE);
    }

    /**
     * A button's title changed while it is in the menu.
     */
    void onButtonTitleChanged(FloatingActionButton button) {
        TextView label = labels.get(button);
        if (label != null) {
            label.setText(button.getTitle());
            applyExpandedState(button, label, false);
            requestLayout();
        }
    }

    /**
     * Animated once the menu has been laid out; before that the buttons are simply put in place.
     */
    private void setExpanded(boolean expand) {
        if (expanded == expand) {
            return;
        }
        expanded = expand;

        boolean animate = getHeight() > 0;
        for (FloatingActionButton button : buttons) {
            applyExpandedState(button, labels.get(button), animate);
        }

        float rotation = expanded ? EXPANDED_PLUS_ROTATION : 0f;
        if (animate) {
            addButton.animate().rotation(rotation).setDuration(ANIMATION_DURATION).setInterpolator(interpolator);
        } else {
            addButton.setRotation(rotation);
        }
    }

    /**
     * Open: in place and visible. Closed: moved onto the "+" button, transparent and INVISIBLE,
     * so it takes no touches. Labels also stay hidden for buttons without a title.
     */
    private void applyExpandedState(final FloatingActionButton button, final TextView label, boolean animate) {
        final float collapsedOffset = getCollapsedOffset(button);
        final boolean hasTitle = !TextUtils.isEmpty(button.getTitle());

        for (final View view : new View[]{button, label}) {
            if (view == null) {
                continue;
            }
            final boolean show = expanded && (view == button || hasTitle);

            view.animate().cancel();
            if (!animate) {
                view.setTranslationY(show ? 0 : collapsedOffset);
                view.setAlpha(show ? 1f : 0f);
                view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                continue;
            }

            if (show) {
                view.setVisibility(View.VISIBLE);
            }
            view.animate()
                    .translationY(show ? 0 : collapsedOffset)
                    .alpha(show ? 1f : 0f)
                    .setDuration(ANIMATION_DURATION)
                    .setInterpolator(interpolator)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (!show) {
                                view.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
        }
    }

    /**
     * How far down a button has to move for its centre to be on the "+" button's centre; 0 before
     * the first layout.
     */
    private float getCollapsedOffset(FloatingActionButton button) {
        if (button.getHeight() == 0 || addButton.getHeight() == 0) {
            return 0;
        }
        float addButtonCenter = addButton.getTop() + addButton.getHeight() / 2f;
        float buttonCenter = button.getTop() + button.getHeight() / 2f;
        return addButtonCenter - buttonCenter;
    }

    private TextView createLabel(final FloatingActionButton button) {
        TextView label = new TextView(getContext());
        label.setText(button.getTitle());
        label.setTextColor(Color.DKGRAY);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setGravity(Gravity.CENTER_VERTICAL);

        int horizontalPadding = dpToPx(8);
        int verticalPadding = dpToPx(4);
        label.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dpToPx(3));
        label.setBackground(background);
        label.setElevation(dpToPx(2));

        // A tap on the label counts as a tap on its button.
        label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                button.performClick();
            }
        });
        return label;
    }

    /**
     * The width holds the widest label beside the button column; the height holds the "+" button
     * and every button above it, whether open or not.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int columnWidth = addButton.getMeasuredWidth();
        int height = addButton.getMeasuredHeight();
        for (FloatingActionButton button : buttons) {
            columnWidth = Math.max(columnWidth, button.getMeasuredWidth());
            height += buttonSpacing + button.getMeasuredHeight();
        }

        int maxLabelWidth = 0;
        for (FloatingActionButton button : buttons) {
            TextView label = labels.get(button);
            if (label != null && !TextUtils.isEmpty(button.getTitle())) {
                maxLabelWidth = Math.max(maxLabelWidth, label.getMeasuredWidth());
            }
        }

        int width = columnWidth + (maxLabelWidth > 0 ? maxLabelWidth + labelMargin : 0);
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * The "+" button sits in the bottom right corner. The buttons stack upwards from it, centred
     * on its vertical axis, each label right-aligned against the column and centred on its
     * button.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columnWidth = addButton.getMeasuredWidth();
        for (FloatingActionButton button : buttons) {
            columnWidth = Math.max(columnWidth, button.getMeasuredWidth());
        }

        int columnCenterX = (r - l) - getPaddingRight() - columnWidth / 2;
        int bottom = (b - t) - getPaddingBottom();

        int addButtonTop = bottom - addButton.getMeasuredHeight();
        int addButtonLeft = columnCenterX - addButton.getMeasuredWidth() / 2;
        addButton.layout(addButtonLeft, addButtonTop, addButtonLeft + addButton.getMeasuredWidth(), bottom);

        int nextBottom = addButtonTop - buttonSpacing;
        for (FloatingActionButton button : buttons) {
            int buttonTop = nextBottom - button.getMeasuredHeight();
            int buttonLeft = columnCenterX - button.getMeasuredWidth() / 2;
            button.layout(buttonLeft, buttonTop, buttonLeft + button.getMeasuredWidth(), nextBottom);

            TextView label = labels.get(button);
            if (label != null) {
                int labelRight = columnCenterX - columnWidth / 2 - labelMargin;
                int labelLeft = Math.max(getPaddingLeft(), labelRight - label.getMeasuredWidth());
                int labelTop = buttonTop + (button.getMeasuredHeight() - label.getMeasuredHeight()) / 2;
                label.layout(labelLeft, labelTop, labelRight, labelTop + label.getMeasuredHeight());
            }

            nextBottom = buttonTop - buttonSpacing;
        }

        // Positions are known now: put every button where its state wants it.
        for (FloatingActionButton button : buttons) {
            applyExpandedState(button, labels.get(button), false);
        }
    }

    private int getThemeAccentColor(Context context) {
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            return attributes.getColor(0, Color.DKGRAY);
        } finally {
            attributes.recycle();
        }
    }

    private static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /**
     * A "+" of two strokes across the middle of its bounds.
     */
    private static class PlusDrawable extends Drawable {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PlusDrawable(int color, int strokeWidth) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float inset = Math.min(bounds.width(), bounds.height()) / 6f;
            canvas.drawLine(bounds.exactCenterX(), bounds.top + inset, bounds.exactCenterX(), bounds.bottom - inset, paint);
            canvas.drawLine(bounds.left + inset, bounds.exactCenterY(), bounds.right - inset, bounds.exactCenterY(), paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
