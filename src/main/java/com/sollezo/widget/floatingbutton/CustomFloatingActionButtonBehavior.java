package com.sollezo.widget.floatingbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

/**
 * Lifts the button above a Snackbar in the same CoordinatorLayout.
 */
public class CustomFloatingActionButtonBehavior extends CoordinatorLayout.Behavior<CustomFloatingActionButton> {

    public CustomFloatingActionButtonBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Checks whether the given view is a SnackbarLayout, the only view
     * this behavior depends on.
     *
     * @param parent The CoordinatorLayout instance
     * @param fab The FloatingActionButton associated with this CoordinatorLayout
     * @param dependency The view to check
     * @return True if the view is a SnackbarLayout, False otherwise
     */
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, CustomFloatingActionButton fab, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    /**
     * Moves the FloatingActionButton up if a SnackbarLayout is open,
     * so the SnackbarLayout doesn't overlap it.
     *
     * @param parent The CoordinatorLayout instance
     * @param fab The FloatingActionButton associated with this CoordinatorLayout
     * @param dependency The SnackbarLayout instance
     * @return always True, as the button's position changed
     */
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, CustomFloatingActionButton fab, View dependency) {
        // The Snackbar's translationY runs from its height (off-screen) to 0 (fully shown). With
        // height 48 and translationY 20 this gives -28, so the button rises 28. min caps it at 0,
        // so the button never moves down.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        fab.setTranslationY(translationY);
        return true;
    }

}
