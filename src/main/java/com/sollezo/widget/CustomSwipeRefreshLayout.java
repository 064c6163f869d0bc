package com.sollezo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout that holds back touches from its content while it refreshes, so rows of a
 * list that is being reloaded cannot be tapped or scrolled. It also finds the list when it is not
 * the direct child (a list beside its empty view in a frame, say), so pulling down only refreshes
 * once the list is at its top.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * False from setRefreshing(true) until the refresh ends or setAcceptEvents is called.
     */
    private boolean acceptEvents = true;

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lets touches through again whatever the refresh state. Screens call it when their view is
     * destroyed, so a layout left refreshing never keeps its content locked.
     */
    public void setAcceptEvents() {
        this.acceptEvents = true;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        this.acceptEvents = !refreshing;
    }

    /**
     * While touches are held back the whole gesture is intercepted here and dropped by
     * onTouchEvent, so the content sees none of it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!acceptEvents) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!acceptEvents) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * With a visible list somewhere inside, the list decides; otherwise the default check of the
     * direct child applies.
     */
    @Override
    public boolean canChildScrollUp() {
        AbsListView listView = findVisibleListView(this);
        if (listView != null) {
            return listView.canScrollVertically(-1);
        }
        return super.canChildScrollUp();
    }

    private static AbsListView findVisibleListView(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (child instanceof AbsListView) {
                return (AbsListView) child;
            }
            if (child instanceof ViewGroup) {
                AbsListView listView = findVisibleListView((ViewGroup) child);
                if (listView != null) {
                    return listView;
                }
            }
        }
        return null;
    }
}
