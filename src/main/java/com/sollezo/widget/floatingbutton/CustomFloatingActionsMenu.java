package com.sollezo.widget.floatingbutton;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.core.view.ViewCompat;

import com.sollezo.R;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.interfaces.FloatingMenuScrollListener;
import com.sollezo.widget.floatingbutton.library.FloatingActionButton;
import com.sollezo.widget.floatingbutton.library.FloatingActionsMenu;
import com.sollezo.widget.scrollview.ListViewScrollDetectorImpl;

import java.util.ArrayList;

/**
 * Same slide show/hide as CustomFloatingActionButton. It also tracks the buttons it added, plus a
 * favorite and a note button whose icon tint follows a boolean state.
 */
public class CustomFloatingActionsMenu extends FloatingActionsMenu implements FloatingMenuScrollListener {

    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    /**
     * Only buttons added through addButton are listed, so only those are removed by reset.
     */
    private ArrayList<FloatingActionButton> floatingButtons = new ArrayList<FloatingActionButton>();

    /**
     * Kept for loading icon drawables.
     */
    private Context context;
    private FloatingActionButton favoriteFloatingMenuButton;
    private FloatingActionButton noteFloatingMenuButton;
    private boolean favoriteFloatingMenuButtonState;
    private boolean noteFloatingMenuButtonState;
    private boolean visible;

    public CustomFloatingActionsMenu(Context context) {
        super(context);
        this.context = context;
        this.visible = true;
    }

    public CustomFloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.visible = true;
    }

    public CustomFloatingActionsMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.visible = true;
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
     * The button joins the menu first, then the tracking list.
     */
    @Override
    public void addButton(final FloatingActionButton button) {
        super.addButton(button);
        floatingButtons.add(button);
    }

    public void attachToListView(ListViewScrollDetectorImpl listViewScrollDetector) {
        if (listViewScrollDetector == null) {
            return;
        }
        listViewScrollDetector.setOnFloatingMenuScrollListener(this);
        listViewScrollDetector.getOnFloatingMenuScrollListener().onFloatingMenuShow(true);
    }

    /**
     * Back to constructor state, with no buttons, no favorite or note button, and both states
     * false. visible becomes true without touching the translation, so a menu hidden before stays
     * off-screen until show is called with animateMenu true.
     */
    public void reset() {
        favoriteFloatingMenuButton = null;
        noteFloatingMenuButton = null;
        this.visible = true;
        removeAllButtons();
        // A list handed out earlier by getListOfFloatingButtons stays the old, now empty,
        // instance.
        floatingButtons = new ArrayList<FloatingActionButton>();
        noteFloatingMenuButtonState = false;
        favoriteFloatingMenuButtonState = false;
    }

    private void removeAllButtons() {
        if (floatingButtons == null) {
            return;
        }
        // Each tracked button is taken out of the menu, then the list is cleared so none is
        // removed twice.
        for (FloatingActionButton button : floatingButtons) {
            removeButton(button);
        }
        floatingButtons.clear();
    }

    /**
     * Returns the FloatingActionButtons which are currently added
     * to this menu.
     *
     * @return List - floatingButtons
     */
    public ArrayList<FloatingActionButton> getListOfFloatingButtons() {
        // Never returns null. The returned list is the live one, so changes to it change what
        // reset removes.
        if (floatingButtons == null) {
            return new ArrayList<FloatingActionButton>();
        }
        return floatingButtons;
    }

    /**
     * Sets the "favoriteFloatingMenuButton" of the class
     *
     * @param button - The button object which should be set as "favoriteFloatingMenuButton"
     */
    public void setFavoriteFloatingMenuButton(FloatingActionButton button) {
        favoriteFloatingMenuButton = button;
    }

    public void setNoteFloatingMenuButton(FloatingActionButton button) {
        noteFloatingMenuButton = button;
    }

    /**
     * Returns the "favoriteFloatingMenuButton" of the class
     *
     * @return the "favoriteFloatingMenuButton"
     */
    public FloatingActionButton getFavoriteFloatingMenuButton() {
        return favoriteFloatingMenuButton;
    }

    /**
     * Returns the "noteFloatingMenuButton" of the class
     *
     * @return the "noteFloatingMenuButton"
     */
    public FloatingActionButton getNoteFloatingMenuButton() {
        return noteFloatingMenuButton;
    }


    /**
     * Sets the button state of the "favoriteFloatingMenuButton".
     *
     * @param state - the "favoriteFloatingMenuButtonState"
     */
    public void setFavoriteFloatingMenuButtonState(boolean state) {
        favoriteFloatingMenuButtonState = state;
    }

    /**
     * Gets the button state of the "favoriteFloatingMenuButton".
     *
     * @return the "favoriteFloatingMenuButtonState"
     */
    public boolean getFavoriteFloatingMenuButtonState() {
        return favoriteFloatingMenuButtonState;
    }

    /**
     * Changes the icon of the current favoriteFloatingMenuButton.
     */
    public void updateFavoriteFloatingMenuButton() {
        // Does nothing until a favorite button is set. State true gives the on icon in the
        // favorite highlight color, and false gives the off icon in the primary color.
        FloatingActionButton favoriteButton = getFavoriteFloatingMenuButton();
        if (favoriteButton == null) {
            return;
        }
        final int resourceId;
        final int color;
        if (favoriteFloatingMenuButtonState) {
            resourceId = R.drawable.action_myplan_on;
            color = CurrentEventConfigurationProvider.getFavoriteHighlightColor();
        } else {
            resourceId = R.drawable.action_myplan_off;
            color = CurrentEventConfigurationProvider.getEventPrimaryColor();
        }
        Drawable d = context.getResources().getDrawable(resourceId);
        // SRC_IN paints the color over the icon's opaque pixels and keeps its shape.
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        favoriteButton.setIconDrawable(d);
        setFavoriteFloatingMenuButton(favoriteButton);
        // Re-measures the menu after the icon change.
        requestLayout();
    }

    /**
     * Sets the button state of the "noteFloatingMenuButton".
     *
     * @param state - the "noteFloatingMenuButtonState"
     */
    public void setNoteFloatingMenuButtonState(boolean state) {
        noteFloatingMenuButtonState = state;
    }

    /**
     * Gets the button state of the "noteFloatingMenuButton".
     *
     * @return the "noteFloatingMenuButtonState"
     */
    public boolean getNoteFloatingMenuButtonState() {
        return noteFloatingMenuButtonState;
    }

    /**
     * Changes the icon of the current noteFloatingMenuButton.
     */
    public void updateNoteFloatingMenuButton() {
        // Does nothing until a note button is set. The icon stays the same and only its tint
        // follows the state.
        FloatingActionButton noteButton = getNoteFloatingMenuButton();
        if (noteButton == null) {
            return;
        }

        final int color;
        if (noteFloatingMenuButtonState) {
            color = CurrentEventConfigurationProvider.getNoteHighlightColor();
        } else {
            color = CurrentEventConfigurationProvider.getEventPrimaryColor();
        }

        Drawable d = context.getResources().getDrawable(R.drawable.menu_icons_notes_normal);
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        noteButton.setIconDrawable(d);
        setNoteFloatingMenuButton(noteButton);
        requestLayout();
    }

    /**
     * Returns if the menu is visible.
     *
     * @see #show(boolean, boolean)
     * @see #hide(boolean)
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Display the menu if it is hidden.
     * <p/>
     * This method will do nothing if the menu is
     * already visible, unless animateMenu is true.
     *
     * @param animate     If this is true then the transition will be animated
     * @param animateMenu If this is true then the transition is applied even if already visible
     */
    public void show(boolean animate, boolean animateMenu) {
        animateVisibility(true, animate, animateMenu);
    }

    /**
     * Hide the menu if it is currently visible.
     * <p/>
     * This method will do nothing if the menu is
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
            // A height of 0 means not laid out yet. Retry at pre-draw with force, because visible
            // is already updated. If the observer is dead, carry on with height 0.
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

            // With height 120 and bottom margin 16, hidden gives 136, which moves the whole menu
            // past its margin.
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
