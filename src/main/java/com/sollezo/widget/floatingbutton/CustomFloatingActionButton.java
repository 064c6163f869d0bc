package com.sollezo.widget.floatingbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.core.view.ViewCompat;

import com.sollezo.interfaces.FloatingMenuScrollListener;
import com.sollezo.widget.floatingbutton.library.FloatingActionButton;
import com.sollezo.widget.scrollview.ListViewScrollDetectorImpl;

/**
 * Slides off below its resting spot on hide and back on show. visible holds the target state, not
 * the progress of an animation.
 */
public class CustomFloatingActionButton extends FloatingActionButton implements FloatingMenuScrollListener {

    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private boolean visible = true;

    public CustomFloatingActionButton(Context context) {
        super(context);
    }

    public CustomFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFloatingMenuHide() {
        hide(true);
    }

    @Override
    public void onFloatingMenuShow(boolean animateMenu) {
        show(true, animateMenu);
    }

    /**
     * A null detector is ignored. Otherwise this button becomes the detector's listener and is
     * shown straight away, with force, so its translation is reset even if it already counts as
     * visible.
     */
    public void attachToListView(ListViewScrollDetectorImpl listViewScrollDetector) {
        if (listViewScrollDetector == null) {
            return;
        }
        listViewScrollDetector.setOnFloatingMenuScrollListener(this);
        listViewScrollDetector.getOnFloatingMenuScrollListener().onFloatingMenuShow(true);
    }

    /**
     * Returns if the FloatingActionButton is visible.
     *
     * @see #show(boolean, boolean)
     * @see #hide(boolean)
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Display the FloatingActionButton if it is hidden.
     * <p/>
     * This method will do nothing if the FloatingActionButton is
     * already visible, unless animateMenu is true.
     *
     * @param animate     If this is true then the transition will be animated
     * @param animateMenu If this is true then the transition is applied even if already visible
     */
    public void show(boolean animate, boolean animateMenu) {
        animateVisibility(true, animate, animateMenu);
    }

    /**
     * Hide the FloatingActionButton if it is currently visible.
     * <p/>
     * This method will do nothing if the FloatingActionButton is
     * already hidden or in the process of being hidden.
     *
     * @param animate If this is true then the transition will be animated
     */
    public void hide(boolean animate) {
        animateVisibility(false, animate, false);
    }

    /**
     * force skips both the same-state check and the wait for layout. Only show can pass it, and
     * hide never does.
     */
    private void animateVisibility(final boolean visible, final boolean animate, boolean force) {
        if (this.visible != visible || force) {
            // State is stored before any animation, so further calls in the same direction do
            // nothing while it runs.
            this.visible = visible;

            int height = getHeight();
            // A height of 0 means not laid out yet, and the hidden offset would be only the
            // margin. Retry at pre-draw, with force because visible is already updated. If the
            // observer is dead, carry on with height 0.
            if (height == 0 && !force) {
                // Not laid out yet: retry once the view is about to be drawn
                ViewTreeObserver vto = getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            ViewTreeObserver currentVto = getViewTreeObserver();
                            if (currentVto.isAlive()) {
                                // Removed on its first call, so the retry runs once. Returning
                                // true lets that frame draw.
                                currentVto.removeOnPreDrawListener(this);
                            }
                            animateVisibility(visible, animate, true);
                            return true;
                        }
                    });
                    return;
                }
            }

            // With height 56 and bottom margin 16, hidden gives 72, moving the whole button past
            // its margin. Visible gives 0, the resting spot.
            final int translationY = visible ? 0 : height + getMarginBottom();
            if (animate) {
                ViewCompat.animate(this)
                        .setInterpolator(interpolator)
                        .setDuration(200)
                        .translationY(translationY);
            } else {
                setTranslationY(translationY);
            }
        }
    }


    /**
     * Returns 0 when the layout params carry no margins.
     */
    private int getMarginBottom() {
        int marginBottom = 0;
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            marginBottom = ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
        }
        return marginBottom;
    }


}
