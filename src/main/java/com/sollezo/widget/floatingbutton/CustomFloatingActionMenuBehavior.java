package com.sollezo.widget.floatingbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

/**
 * Lifts the menu above a Snackbar in the same CoordinatorLayout.
 */
public class CustomFloatingActionMenuBehavior extends CoordinatorLayout.Behavior<CustomFloatingActionsMenu> {

    public CustomFloatingActionMenuBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Checks whether the given view is a SnackbarLayout, the only view
     * this behavior depends on.
     *
     * @param parent     The CoordinatorLayout instance
     * @param menu       The CustomFloatingActionsMenu associated with this CoordinatorLayout
     * @param dependency The view to check
     * @return True if the view is a SnackbarLayout, False otherwise
     */
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, CustomFloatingActionsMenu menu, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    /**
     * Moves the CustomFloatingActionsMenu up if a SnackbarLayout is open,
     * so the SnackbarLayout doesn't overlap it.
     *
     * @param parent     The CoordinatorLayout instance
     * @param menu       The CustomFloatingActionsMenu associated with this CoordinatorLayout
     * @param dependency The SnackbarLayout instance
     * @return always True, as the menu's position changed
     */
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, CustomFloatingActionsMenu menu, View dependency) {
        // The Snackbar's translationY runs from its height (off-screen) to 0 (fully shown). With
        // height 48 and translationY 20 this gives -28, so the menu rises 28. min caps it at 0, so
        // the menu never moves down.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        menu.setTranslationY(translationY);
        return true;
    }


}
