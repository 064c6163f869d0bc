package com.sollezo.widget.scrollview;

import android.view.View;
import android.widget.AbsListView;

import com.sollezo.interfaces.FloatingMenuScrollListener;

/**
 * The scroll listener of a list or grid that tells a floating button or menu which way the
 * content moves: scrolling down the list hides it, scrolling back up shows it again. A screen's
 * own scroll listener can be set as well and still gets every call.
 */
public class ListViewScrollDetectorImpl implements AbsListView.OnScrollListener {

    /**
     * Moves of the top row smaller than this (in dp) are ignored, so a slow drag does not make the
     * button flicker.
     */
    private static final int SCROLL_THRESHOLD_DP = 4;

    private AbsListView.OnScrollListener onScrollListener;
    private FloatingMenuScrollListener onFloatingMenuScrollListener;

    private AbsListView listView;
    private int lastScrollY;
    private int previousFirstVisibleItem;

    /**
     * The screen's own listener, called after the detector has looked at each scroll.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    public FloatingMenuScrollListener getOnFloatingMenuScrollListener() {
        return onFloatingMenuScrollListener;
    }

    /**
     * One listener at a time: a button or menu attached later replaces the one before.
     */
    public void setOnFloatingMenuScrollListener(FloatingMenuScrollListener onFloatingMenuScrollListener) {
        this.onFloatingMenuScrollListener = onFloatingMenuScrollListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        detectScrollDirection(view, firstVisibleItem, totalItemCount);

        if (onScrollListener != null) {
            onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * Within the same top row the direction comes from how far that row moved; when another row
     * becomes the top one, from which way the index changed.
     */
    private void detectScrollDirection(AbsListView view, int firstVisibleItem, int totalItemCount) {
        if (totalItemCount == 0 || view == null) {
            return;
        }

        if (view != listView) {
            // A new list (or the first call): start measuring from here.
            listView = view;
            previousFirstVisibleItem = firstVisibleItem;
            lastScrollY = getTopItemScrollY(view);
            return;
        }

        if (firstVisibleItem == previousFirstVisibleItem) {
            int newScrollY = getTopItemScrollY(view);
            float threshold = SCROLL_THRESHOLD_DP * view.getResources().getDisplayMetrics().density;
            if (Math.abs(lastScrollY - newScrollY) > threshold) {
                if (lastScrollY > newScrollY) {
                    onScrollDown();
                } else {
                    onScrollUp();
                }
                lastScrollY = newScrollY;
            }
        } else {
            if (firstVisibleItem > previousFirstVisibleItem) {
                onScrollDown();
            } else {
                onScrollUp();
            }
            lastScrollY = getTopItemScrollY(view);
            previousFirstVisibleItem = firstVisibleItem;
        }
    }

    /**
     * The top of the first visible row; it gets smaller while the list scrolls down.
     */
    private int getTopItemScrollY(AbsListView view) {
        View topChild = view.getChildAt(0);
        return topChild == null ? 0 : topChild.getTop();
    }

    private void onScrollDown() {
        if (onFloatingMenuScrollListener != null) {
            onFloatingMenuScrollListener.onFloatingMenuHide();
        }
    }

    private void onScrollUp() {
        if (onFloatingMenuScrollListener != null) {
            onFloatingMenuScrollListener.onFloatingMenuShow(false);
        }
    }
}
