package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the reader. The whole page is rendered once at the size that fits the reader; when
 * the reader zooms in and settles, the part on screen is rendered again at full detail (the "HQ"
 * patch) and drawn over it. Overlay views (the map layers) are children laid over the whole page,
 * so they are measured to the page's size at every zoom.
 */
public class PageView extends ViewGroup {

    protected final Context mContext;
    protected final MEGMapsCoreInterface mCore;
    private final Point mParentSize;

    protected int mPageNumber;
    private PointF mPageSize;
    /**
     * Size of the page when it fits the reader, the size of mEntire.
     */
    private final Point mFitSize = new Point();

    private Bitmap mEntire;
    private Bitmap mPatch;
    /**
     * Where the patch lies in this view, and the view size it was rendered for. A patch made for
     * another zoom is not drawn.
     */
    private final Rect mPatchArea = new Rect();
    private final Point mPatchViewSize = new Point();

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final List<View> mOverlays = new ArrayList<>();

    public PageView(Context context, MEGMapsCoreInterface core, Point parentSize) {
        super(context);
        mContext = context;
        mCore = core;
        mParentSize = parentSize;
        setWillNotDraw(false);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Shows the page with the given number and size, rendering it whole at the fitting size.
     */
    public void setPage(int page, PointF size) {
        mPageNumber = page;
        mPageSize = size;
        mPatch = null;

        float scale = Math.min(mParentSize.x / size.x, mParentSize.y / size.y);
        mFitSize.set(Math.max(1, Math.round(size.x * scale)), Math.max(1, Math.round(size.y * scale)));

        mEntire = Bitmap.createBitmap(mFitSize.x, mFitSize.y, Bitmap.Config.ARGB_8888);
        mCore.drawPage(mEntire, mPageNumber, mFitSize.x, mFitSize.y, 0, 0, mFitSize.x, mFitSize.y);

        requestLayout();
        invalidate();
    }

    public int getPage() {
        return mPageNumber;
    }

    /**
     * Renders the part of the page that is on screen at the current zoom. Without update an
     * existing patch for the same area is kept. Nothing is needed while the page is shown at its
     * fitting size.
     */
    public void addHq(boolean update) {
        if (mEntire == null || getWidth() == 0 || getHeight() == 0 || !(getParent() instanceof View)) {
            return;
        }
        View parent = (View) getParent();

        Rect area = new Rect(getLeft(), getTop(), getRight(), getBottom());
        if (!area.intersect(0, 0, parent.getWidth(), parent.getHeight())) {
            return;
        }
        area.offset(-getLeft(), -getTop());

        if (getWidth() <= mFitSize.x && getHeight() <= mFitSize.y) {
            removeHq();
            return;
        }

        if (!update && mPatch != null && area.equals(mPatchArea) && mPatchViewSize.equals(getWidth(), getHeight())) {
            return;
        }

        Bitmap patch = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
        mCore.drawPage(patch, mPageNumber, getWidth(), getHeight(), area.left, area.top, area.width(), area.height());
        mPatch = patch;
        mPatchArea.set(area);
        mPatchViewSize.set(getWidth(), getHeight());
        invalidate();
    }

    public void removeHq() {
        if (mPatch != null) {
            mPatch = null;
            invalidate();
        }
    }

    /**
     * Called when the page leaves the reader: drops the renderings and hands the overlays back.
     */
    public void releaseResources() {
        mEntire = null;
        mPatch = null;
        setOverlays(new ArrayList<View>());
    }

    /**
     * Renders the page again, whole and, when zoomed, its patch.
     */
    protected void redraw() {
        if (mPageSize != null) {
            boolean zoomed = mPatch != null;
            setPage(mPageNumber, mPageSize);
            if (zoomed) {
                addHq(true);
            }
        }
    }

    /**
     * Replaces the overlay views with these, in this order, the last on top.
     */
    void setOverlays(List<View> overlays) {
        for (View overlay : mOverlays) {
            if (overlay.getParent() == this) {
                removeView(overlay);
            }
        }
        mOverlays.clear();

        for (View overlay : overlays) {
            if (overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
            mOverlays.add(overlay);
            addView(overlay);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asked without a size, the page tells its fitting size; the reader then gives the zoomed
        // size exactly.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? mFitSize.x : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? mFitSize.y : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, width, height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mEntire != null) {
            canvas.drawBitmap(mEntire, null, new Rect(0, 0, getWidth(), getHeight()), mBitmapPaint);
        }
        if (mPatch != null && mPatchViewSize.equals(getWidth(), getHeight())) {
            canvas.drawBitmap(mPatch, null, mPatchArea, mBitmapPaint);
        }
    }
}
