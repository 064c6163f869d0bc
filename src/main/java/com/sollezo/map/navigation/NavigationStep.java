/*
 * Carries one instruction for display: its text and its icon drawable. Both are filled by
 * MapNavigationRouteView.getNavigationStep, and the icon stays null if loading it fails.
 */
package com.sollezo.map.navigation;

import android.graphics.drawable.Drawable;

public class NavigationStep {
    String stepText;
    Drawable drawableIcon;

    public NavigationStep() {
    }

    public String getStepText() {
        return stepText;
    }

    public void setStepText(String stepText) {
        this.stepText = stepText;
    }

    public Drawable getDrawableIcon() {
        return drawableIcon;
    }

    public void setDrawableIcon(Drawable drawableIcon) {
        this.drawableIcon = drawableIcon;
    }
}
