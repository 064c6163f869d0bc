package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.sollezo.map.MapViewFragment;

/**
 * Shows the pages of an adapter side by side, one page fitted to the view at a time, and lets the
 * user pan, fling and pinch-zoom the current page. A page dragged or flung past its edge gives way
 * to the next one. Subclasses hear of pages being set up, moved to, settled (no gesture running,
 * so a sharp rendering is worth making), unsettled and dropped.
 * <p>
 * Areas of the page are given normalised: (0, 0) is the top left corner of the current page and
 * (1, 1) its bottom right corner.
 */
public class ReaderView extends AdapterView<Adapter> implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, Runnable {

    private static final int GAP = 20;
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 8.0f;
    /**
     * A fling faster than this (pixels per second) across a page that is not zoomed in turns the
     * page.
     */
    private static final int PAGE_TURN_VELOCITY = 1000;

    public abstract static class ViewMapper {
        abstract void applyToView(View view);
    }

    private final MapViewFragment.OnReaderViewOnTouchFinished mTouchFinished;
    private Adapter mAdapter;
    private int mCurrent;
    private final SparseArray<View> mChildViews = new SparseArray<>(3);

    private float mScale = 1.0f;
    private int mXScroll;
    private int mYScroll;
    private boolean mResetLayout;
    private boolean mUserInteracting;
    private boolean mScaling;
    private boolean mUnsettled;
    /**
     * A focus asked for; it is applied at the next layout, with the size the reader has then.
     */
    private RectF mPendingFocusRect;

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;
    private final Scroller mScroller;
    private int mScrollerLastX;
    private int mScrollerLastY;

    public ReaderView(Context context, MapViewFragment.OnReaderViewOnTouchFinished touchFinished) {
        super(context);
        mTouchFinished = touchFinished;
        mGestureDetector = new GestureDetector(context, this);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mScroller = new Scroller(context);
    }

    public int getmCurrent() {
        return mCurrent;
    }

    /**
     * The part of the current page that is on screen, normalised to the page. Parts beside a page
     * smaller than the view lie outside 0..1. Null while no page is laid out.
     */
    public RectF getCurrentFocusingRect() {
        View v = mChildViews.get(mCurrent);
        if (v == null || v.getWidth() == 0 || v.getHeight() == 0) {
            return null;
        }
        float width = v.getWidth();
        float height = v.getHeight();
        return new RectF(-v.getLeft() / width, -v.getTop() / height, (getWidth() - v.getLeft()) / width, (getHeight() - v.getTop()) / height);
    }

    /**
     * Zooms and pans the current page so the normalised rect fills the view as far as the zoom
     * range allows, centred on it.
     */
    public void setCenterAndFocusRect(RectF rect) {
        if (rect == null) {
            return;
        }
        // Applied at the next layout, with the size the reader has then.
        mPendingFocusRect = new RectF(rect);
        mScroller.forceFinished(true);
        requestLayout();
    }

    /**
     * Sets the zoom at which the rect fills the reader and returns where the page's top left
     * corner goes so the rect is centred.
     */
    private Point applyFocusRect(View v, RectF rect) {
        // The page's size at the fitting zoom.
        v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        float fit = Math.min((float) getWidth() / v.getMeasuredWidth(), (float) getHeight() / v.getMeasuredHeight());
        float fitWidth = v.getMeasuredWidth() * fit;
        float fitHeight = v.getMeasuredHeight() * fit;
        float rectWidth = Math.max(rect.width(), 0.0001f);
        float rectHeight = Math.max(rect.height(), 0.0001f);
        mScale = clamp(Math.min(getWidth() / (rectWidth * fitWidth), getHeight() / (rectHeight * fitHeight)), MIN_SCALE, MAX_SCALE);
        for (int i = 0; i < mChildViews.size(); i++) {
            measureView(mChildViews.valueAt(i));
        }
        return new Point(Math.round(getWidth() / 2f - rect.centerX() * v.getMeasuredWidth()), Math.round(getHeight() / 2f - rect.centerY() * v.getMeasuredHeight()));
    }

    public void applyToChildren(ViewMapper mapper) {
        for (int i = 0; i < mChildViews.size(); i++) {
            mapper.applyToView(mChildViews.valueAt(i));
        }
    }

    /**
     * Sets every page up again from the adapter.
     */
    public void resetupChildren() {
        for (int i = 0; i < mChildViews.size(); i++) {
            onChildSetup(mChildViews.keyAt(i), mChildViews.valueAt(i));
        }
    }

    /* Hooks for the reader's owner */

    protected void onChildSetup(int i, View v) {
    }

    protected void onMoveToChild(int i) {
    }

    protected void onSettle(View v) {
    }

    protected void onUnsettle(View v) {
    }

    protected void onNotInUse(View v) {
    }

    /* AdapterView */

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        mResetLayout = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return mChildViews.get(mCurrent);
    }

    /**
     * Shows the page with this number at the fitting zoom; a number past the last page shows the
     * last one.
     */
    @Override
    public void setSelection(int position) {
        int count = mAdapter != null ? mAdapter.getCount() : 0;
        int page = Math.max(0, Math.min(position, count - 1));
        if (page != mCurrent || mScale != MIN_SCALE) {
            mCurrent = page;
            mScale = MIN_SCALE;
            mResetLayout = true;
            onMoveToChild(mCurrent);
            requestLayout();
        }
    }

    /* Gestures */

    @Override
    public boolean onDown(MotionEvent e) {
        mScroller.forceFinished(true);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!mScaling) {
            unsettle(mChildViews.get(mCurrent));
            mXScroll -= Math.round(distanceX);
            mYScroll -= Math.round(distanceY);
            requestLayout();
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        View v = mChildViews.get(mCurrent);
        if (mScaling || v == null) {
            return true;
        }

        // Across a page that fits the view's width, a sideways fling turns the page.
        if (v.getWidth() <= getWidth() && Math.abs(velocityX) > PAGE_TURN_VELOCITY && Math.abs(velocityX) > Math.abs(velocityY)) {
            int page = velocityX < 0 ? mCurrent + 1 : mCurrent - 1;
            if (page >= 0 && page < mAdapter.getCount()) {
                setSelection(page);
                return true;
            }
        }

        Rect bounds = getScrollBounds(v);
        mScrollerLastX = mScrollerLastY = 0;
        mScroller.fling(0, 0, (int) velocityX, (int) velocityY, bounds.left, bounds.right, bounds.top, bounds.bottom);
        post(this);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mScaling = true;
        unsettle(mChildViews.get(mCurrent));
        mXScroll = mYScroll = 0;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float previousScale = mScale;
        mScale = clamp(mScale * detector.getScaleFactor(), MIN_SCALE, MAX_SCALE);
        float factor = mScale / previousScale;

        View v = mChildViews.get(mCurrent);
        if (v != null) {
            // The point under the fingers stays there while the page grows around it.
            int focusX = Math.round(detector.getFocusX()) - (v.getLeft() + mXScroll);
            int focusY = Math.round(detector.getFocusY()) - (v.getTop() + mYScroll);
            mXScroll += Math.round(focusX - focusX * factor);
            mYScroll += Math.round(focusY - focusY * factor);
            requestLayout();
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mScaling = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pageBefore = mCurrent;
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mUserInteracting = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mUserInteracting = false;
            // A fling in this event may already have turned the page.
            if (mCurrent == pageBefore) {
                turnPageIfDraggedAway();
            }
            requestLayout();
            if (mScroller.isFinished()) {
                post(this::settle);
            }
            if (mTouchFinished != null) {
                mTouchFinished.readerViewOnTouchFinished();
            }
        }
        return true;
    }

    /**
     * Steps a fling.
     */
    @Override
    public void run() {
        if (!mScroller.isFinished()) {
            mScroller.computeScrollOffset();
            int x = mScroller.getCurrX();
            int y = mScroller.getCurrY();
            mXScroll += x - mScrollerLastX;
            mYScroll += y - mScrollerLastY;
            mScrollerLastX = x;
            mScrollerLastY = y;
            requestLayout();
            post(this);
        } else if (!mUserInteracting) {
            settle();
        }
    }

    /* Layout */

    /**
     * A zoomed page keeps showing the same part of itself when the reader changes size; a page at
     * the fitting zoom is fitted again.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a page laid out at the current zoom tells what was shown.
        if (oldw > 0 && oldh > 0 && mScale > MIN_SCALE && mPendingFocusRect == null && mXScroll == 0 && mYScroll == 0) {
            View v = mChildViews.get(mCurrent);
            if (v != null && v.getWidth() > 0 && v.getHeight() > 0) {
                // The part shown before, taken with the old size.
                mPendingFocusRect = new RectF(-v.getLeft() / (float) v.getWidth(), -v.getTop() / (float) v.getHeight(),
                        (oldw - v.getLeft()) / (float) v.getWidth(), (oldh - v.getTop()) / (float) v.getHeight());
            }
        }
        post(this::settle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < mChildViews.size(); i++) {
            measureView(mChildViews.valueAt(i));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }

        if (mResetLayout) {
            mResetLayout = false;
            mXScroll = mYScroll = 0;
            for (int i = 0; i < mChildViews.size(); i++) {
                View v = mChildViews.valueAt(i);
                onNotInUse(v);
                removeViewInLayout(v);
            }
            mChildViews.clear();
            post(this::settle);
        }

        int count = mAdapter.getCount();
        if (count == 0) {
            return;
        }
        mCurrent = Math.min(mCurrent, count - 1);

        // Pages more than one away from the current one are dropped.
        for (int i = mChildViews.size() - 1; i >= 0; i--) {
            int page = mChildViews.keyAt(i);
            if (page < mCurrent - 1 || page > mCurrent + 1) {
                View v = mChildViews.valueAt(i);
                onNotInUse(v);
                removeViewInLayout(v);
                mChildViews.removeAt(i);
            }
        }

        boolean isNew = mChildViews.get(mCurrent) == null;
        View cv = getOrCreateChild(mCurrent);
        int cvLeft;
        int cvTop;
        if (mPendingFocusRect != null) {
            Point corner = applyFocusRect(cv, mPendingFocusRect);
            mPendingFocusRect = null;
            cvLeft = corner.x;
            cvTop = corner.y;
            unsettle(cv);
            post(this::settle);
        } else if (isNew) {
            // A new page starts centred.
            cvLeft = (getWidth() - cv.getMeasuredWidth()) / 2;
            cvTop = (getHeight() - cv.getMeasuredHeight()) / 2;
        } else {
            // Gestures and zooming keep the page's top left corner and move it by the scroll
            // gathered since the last layout.
            cvLeft = cv.getLeft() + mXScroll;
            cvTop = cv.getTop() + mYScroll;
        }
        mXScroll = mYScroll = 0;

        // While the user drags, the page may leave the view so the next one can come in; at rest
        // it is kept covering the view, or centred where it is smaller.
        Rect correction = getCorrection(cvLeft, cvTop, cv.getMeasuredWidth(), cv.getMeasuredHeight(), !mUserInteracting && mScroller.isFinished());
        cvLeft += correction.left;
        cvTop += correction.top;
        cv.layout(cvLeft, cvTop, cvLeft + cv.getMeasuredWidth(), cvTop + cv.getMeasuredHeight());

        if (mCurrent > 0) {
            View lv = getOrCreateChild(mCurrent - 1);
            int lvTop = (cvTop + cv.getMeasuredHeight() / 2) - lv.getMeasuredHeight() / 2;
            lv.layout(cvLeft - GAP - lv.getMeasuredWidth(), lvTop, cvLeft - GAP, lvTop + lv.getMeasuredHeight());
        }
        if (mCurrent + 1 < count) {
            View rv = getOrCreateChild(mCurrent + 1);
            int rvLeft = cvLeft + cv.getMeasuredWidth() + GAP;
            int rvTop = (cvTop + cv.getMeasuredHeight() / 2) - rv.getMeasuredHeight() / 2;
            rv.layout(rvLeft, rvTop, rvLeft + rv.getMeasuredWidth(), rvTop + rv.getMeasuredHeight());
        }

        invalidate();
    }

    private View getOrCreateChild(int page) {
        View v = mChildViews.get(page);
        if (v == null) {
            v = mAdapter.getView(page, null, this);
            LayoutParams params = v.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            addViewInLayout(v, 0, params, true);
            mChildViews.put(page, v);
            onChildSetup(page, v);
            measureView(v);
        }
        return v;
    }

    /**
     * The page is measured at its fitting size, then given that size times the zoom. The fit is
     * taken from the size the reader was just measured at, so a resized reader fits its pages
     * anew.
     */
    private void measureView(View v) {
        v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        float fit = (width == 0 || height == 0) ? 1.0f : Math.min((float) width / v.getMeasuredWidth(), (float) height / v.getMeasuredHeight());
        v.measure(MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(v.getMeasuredWidth() * fit * mScale)), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(v.getMeasuredHeight() * fit * mScale)), MeasureSpec.EXACTLY));
    }

    /**
     * How far a page at (left, top) must move to cover the view, or to be centred in a direction
     * where it is smaller than the view. Sideways, a page being dragged may move freely.
     */
    private Rect getCorrection(int left, int top, int width, int height, boolean atRest) {
        int dx = 0;
        int dy = 0;
        if (width <= getWidth()) {
            if (atRest) {
                dx = (getWidth() - width) / 2 - left;
            }
        } else if (atRest) {
            if (left > 0) {
                dx = -left;
            } else if (left + width < getWidth()) {
                dx = getWidth() - (left + width);
            }
        }
        if (height <= getHeight()) {
            dy = (getHeight() - height) / 2 - top;
        } else if (top > 0) {
            dy = -top;
        } else if (top + height < getHeight()) {
            dy = getHeight() - (top + height);
        }
        return new Rect(dx, dy, dx, dy);
    }

    /**
     * How far a fling may move the current page before it stops covering the view.
     */
    private Rect getScrollBounds(View v) {
        int xMin = Math.min(0, getWidth() - v.getRight());
        int xMax = Math.max(0, -v.getLeft());
        int yMin = Math.min(0, getHeight() - v.getBottom());
        int yMax = Math.max(0, -v.getTop());
        return new Rect(xMin, yMin, xMax, yMax);
    }

    /**
     * When the page was dragged more than half off the view, the neighbour that came in becomes
     * the current page.
     */
    private void turnPageIfDraggedAway() {
        View cv = mChildViews.get(mCurrent);
        if (cv == null || mAdapter == null) {
            return;
        }
        int left = cv.getLeft() + mXScroll;
        int right = left + cv.getWidth();
        int page = mCurrent;
        if (right + GAP / 2 < getWidth() / 2 && mCurrent + 1 < mAdapter.getCount()) {
            page = mCurrent + 1;
        } else if (left - GAP / 2 > getWidth() / 2 && mCurrent > 0) {
            page = mCurrent - 1;
        }
        if (page != mCurrent) {
            onUnsettle(cv);
            setSelection(page);
        }
    }

    private void unsettle(View v) {
        if (!mUnsettled && v != null) {
            mUnsettled = true;
            onUnsettle(v);
        }
    }

    private void settle() {
        View v = mChildViews.get(mCurrent);
        if (v != null && !mUserInteracting && !mScaling && mScroller.isFinished()) {
            mUnsettled = false;
            onSettle(v);
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
