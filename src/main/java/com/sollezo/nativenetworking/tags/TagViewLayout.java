package com.sollezo.nativenetworking.tags;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.sollezo.utils.Utils;

/**
 * Lays its children (the tag chips of TagsManager) out left to right in rows, starting a new row
 * when the next tag does not fit into the width left. Tags keep their own size, a tag wider than a
 * row is cut to the row's width, and the layout is as high as its rows.
 */
public class TagViewLayout extends ViewGroup {

    /**
     * Space between two tags of a row and between two rows, in dp.
     */
    private static final int TAG_SPACING_DP = 4;

    private int horizontalSpacing;
    private int verticalSpacing;

    public TagViewLayout(Context context) {
        super(context);
        init(context);
    }

    public TagViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TagViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        horizontalSpacing = Utils.dpToPx(TAG_SPACING_DP, context);
        verticalSpacing = Utils.dpToPx(TAG_SPACING_DP, context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Without a width limit everything goes into one row.
        int maxRowWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();

        int rowWidth = 0;
        int rowHeight = 0;
        int widestRow = 0;
        int totalHeight = 0;
        boolean firstRow = true;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            LayoutParams lp = child.getLayoutParams();
            int childWidthSpec = maxRowWidth == Integer.MAX_VALUE
                    ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : getChildMeasureSpec(MeasureSpec.makeMeasureSpec(Math.max(maxRowWidth, 0), MeasureSpec.AT_MOST), 0, lp.width);
            int childHeightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.height);
            child.measure(childWidthSpec, childHeightSpec);

            int childWidth = Math.min(child.getMeasuredWidth(), maxRowWidth);
            int childHeight = child.getMeasuredHeight();

            // The first tag of a row always goes in, so a row is never empty.
            if (rowWidth > 0 && rowWidth + horizontalSpacing + childWidth > maxRowWidth) {
                widestRow = Math.max(widestRow, rowWidth);
                totalHeight += rowHeight + (firstRow ? 0 : verticalSpacing);
                firstRow = false;
                rowWidth = 0;
                rowHeight = 0;
            }

            rowWidth += (rowWidth > 0 ? horizontalSpacing : 0) + childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }

        if (rowWidth > 0) {
            widestRow = Math.max(widestRow, rowWidth);
            totalHeight += rowHeight + (firstRow ? 0 : verticalSpacing);
        }

        int measuredWidth = resolveSize(widestRow + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int measuredHeight = resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int maxRight = right - left - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            int childWidth = Math.min(child.getMeasuredWidth(), maxRight - getPaddingLeft());
            int childHeight = child.getMeasuredHeight();

            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + verticalSpacing;
                rowHeight = 0;
            }

            child.layout(x, y, x + childWidth, y + childHeight);

            x += childWidth + horizontalSpacing;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
}
