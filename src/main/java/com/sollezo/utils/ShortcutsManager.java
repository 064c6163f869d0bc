/*
 * Drives the shortcuts bar: it reads up to five shortcut items from the current event
 * configuration, binds each to a view named shortcut0 to shortcut4 inside the layout view given to
 * setShortcutsLayoutView, and recolours those views for the default, pressed and selected states.
 * One shared instance holds weak references to the current context, the bound views keyed by
 * location, and the current and previously selected Meglinks. A click builds a Meglink from the
 * item's location and marks it selected through setShortcutSelected, which compares it with every
 * bound view's location and repaints each. The click then hands the Meglink to FragmentLauncher.
 * The layout view must be set before customizeShortcutViews or clearShortcutViews runs, since both
 * look their views up inside it.
 */
package com.sollezo.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.MainActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.menu.MenuManager;
import com.sollezo.menu.MenuSection;
import com.sollezo.menu.MenuShortcutItem;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.widget.BadgeView;
import com.sollezo.widget.readmode.ShortcutsReadModeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShortcutsManager implements View.OnClickListener, View.OnTouchListener {

    /**
     * Visual states passed to applyShortcutState: Pressed changes only the background, and
     * Selected switches icon, label and badge tint to the event primary colour and always shows
     * the label.
     */
    public enum ShortcutState {
        Default,
        Pressed,
        Selected,
    }

    /**
     * Both contexts are held weakly so the shared instance does not keep an activity alive; each
     * use reads get() at call time.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<Context> applicationContextRef;

    private View shortcutsLayoutView;
    /**
     * Maps a shortcut's location string to its bound view; a repeated location replaces the
     * earlier view, and clearShortcutViews empties the map.
     */
    private HashMap<String, View> shortcutViews;
    /**
     * Is -1 while no shortcuts are bound; applyShortcutState then loads the list again to decide
     * whether labels fit.
     */
    private int shortcutCount;
    private Meglink shortcutMeglinkSelected;
    /**
     * Holds whatever was selected just before the latest setShortcutSelected call.
     */
    private Meglink shortcutMeglinkPreSelected;
    /**
     * The bound view whose location matched the last selection, or null when none matched.
     */
    private View selectedView;

    private static volatile ShortcutsManager instance;

    public ShortcutsManager(Context context) {
        this.shortcutViews = new HashMap<>();
        this.shortcutCount = -1;
        this.selectedView = null;

        contextRef = new WeakReference<>(context);
        applicationContextRef = new WeakReference<>(context.getApplicationContext());
    }

    /**
     * Creates the instance on the first call. When an instance exists and a context is given, it
     * swaps in that context so later lookups target the current activity. A null context with an
     * existing instance keeps the old references.
     */
    public static ShortcutsManager getInstance(Context context) {
        if (instance != null && context != null) {
            // When the context changes, we should change it also in this instance.
            instance.contextRef = new WeakReference<>(context);
            instance.applicationContextRef = new WeakReference<>(context.getApplicationContext());
        } else {
            synchronized (ShortcutsManager.class) {
                if (instance == null) {
                    instance = new ShortcutsManager(context);
                }
            }
        }
        return instance;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // On UP or CANCEL the view goes back to Selected only if it is the view chosen by the last
        // selection, otherwise to Default.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Press DOWN
            applyShortcutState(view, ShortcutState.Pressed);
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Press UP
            if (getSelectedView() == view) {
                // Selected
                applyShortcutState(view, ShortcutState.Selected);
            } else {
                // Unselected
                applyShortcutState(view, ShortcutState.Default);
            }
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still runs
        // and onClick fires.
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // The tag is the MenuShortcutItem set by bindShortcutView; views without one are ignored.
        MenuShortcutItem shortcutItem = (MenuShortcutItem) view.getTag();
        if (shortcutItem == null) {
            return;
        }

        // Create the Meglink object corresponding to the selected shortcut
        Meglink shortcutMeglink = new Meglink(shortcutItem.getLocation());

        // Find and set the shortcut menu item title
        String title = findShortcutTitle(shortcutItem);

        // Set this shortcut as selected
        setShortcutSelected(shortcutMeglink);

        // Selection was already applied above, so the bar repaints even when the context is gone
        // or is not an activity and navigation is skipped.
        if (contextRef.get() == null) {
            return;
        }

        if (!(contextRef.get() instanceof Activity)) {
            return;
        }

        // Fill the new restrictedItem object with the one received when creating the menu and the
        // Meglink object was created
        if (shortcutItem.getRestrictedItem() != null) {
            shortcutMeglink.setRestrictedItem(shortcutItem.getRestrictedItem());
        }

        // The bundle carries the resolved title, the Meglink and a flag to clear the sub back
        // stack, and is passed to FragmentLauncher.handleMeglink with the activity.
        Bundle bundle = new Bundle();
        bundle.putString("TITLE_BUNDLE", title);
        bundle.putParcelable("MEGLINK_BUNDLE", shortcutMeglink);
        bundle.putBoolean("CLEAN_SUB_BACKSTACK", true);
        FragmentLauncher.handleMeglink((Activity) contextRef.get(), bundle);
    }

    /**
     * Does nothing unless the current context is a MainActivity.
     */
    public void showShortcutsBar() {
        if (contextRef.get() == null) {
            return;
        }

        if (!(contextRef.get() instanceof MainActivity)) {
            return;
        }

        MainActivity activity = (MainActivity) contextRef.get();
        activity.findViewById(R.id.shortcutsBar).setVisibility(View.VISIBLE);
    }

    public void hideShortcutsBar() {
        if (contextRef.get() == null) {
            return;
        }

        if (!(contextRef.get() instanceof MainActivity)) {
            return;
        }

        MainActivity activity = (MainActivity) contextRef.get();
        // GONE also removes the bar from layout, so the rest of the screen takes its space.
        activity.findViewById(R.id.shortcutsBar).setVisibility(View.GONE);
    }

    /**
     * Reads the bar from the activity's view tree, not from the field set by
     * setShortcutsLayoutView; null when no MainActivity is available.
     */
    public ShortcutsReadModeView getShortcutsLayoutView() {
        if (contextRef.get() == null) {
            return null;
        }

        if (!(contextRef.get() instanceof MainActivity)) {
            return null;
        }

        MainActivity activity = (MainActivity) contextRef.get();
        return (ShortcutsReadModeView) activity.findViewById(R.id.shortcutsBar);
    }

    public void setShortcutsLayoutView(View shortcutsLayoutView) {
        this.shortcutsLayoutView = shortcutsLayoutView;
    }

    private void registerShortcutView(View view, String location) {
        this.shortcutViews.put(location, view);
    }

    private View getSelectedView() {
        return this.selectedView;
    }

    private void setSelectedView(View selectedView) {
        this.selectedView = selectedView;
    }

    public Meglink getShortcutMeglinkSelected() {
        return shortcutMeglinkSelected;
    }

    public Meglink getShortcutMeglinkPreSelected() {
        return shortcutMeglinkPreSelected;
    }

    private void setShortcutMeglinkSelected(Meglink shortcutMeglinkSelected) {
        this.shortcutMeglinkSelected = shortcutMeglinkSelected;
    }

    public void setShortcutMeglinkPreSelected(Meglink shortcutMeglinkPreSelected) {
        this.shortcutMeglinkPreSelected = shortcutMeglinkPreSelected;
    }

    /**
     * False when either Meglink or its getLink() is null. Otherwise true on full equality or on
     * equal getLink(). It is also true when the entities are equal, the actions match ignoring
     * case, and the action link is a collection or preview. Last, it is true when isMyProfileLink
     * matches.
     */
    public boolean isShortcutMeglinkSelected(Meglink shortcutMeglink, Meglink actionMeglink) {
        if (shortcutMeglink == null ||
                shortcutMeglink.getLink() == null) {
            return false;
        }

        if (actionMeglink == null ||
                actionMeglink.getLink() == null) {
            return false;
        }

        if (shortcutMeglink.equals(actionMeglink)) {
            // The shortcut menu item meglink and the current view meglink are fully equal, comparing
            // all parts
            return true;
        }

        boolean isEqualEntity = shortcutMeglink.getEntity().equals(actionMeglink.getEntity());
        boolean isEqualAction = actionMeglink.getAction().equalsIgnoreCase(shortcutMeglink.getAction());
        return shortcutMeglink.getLink().equals(actionMeglink.getLink()) ||
                (isEqualEntity && isEqualAction && (actionMeglink.isCollection() || actionMeglink.isPreview())) ||
                isMyProfileLink(shortcutMeglink.getAction(), actionMeglink.getAction());
    }

    /**
     * True only for a logged-in attendee when either action contains networking/my_profile and
     * either action contains that attendee's uuid. The two conditions may be met by different
     * actions, e.g. a shortcut action holding networking/my_profile and a current action holding
     * the uuid.
     */
    private boolean isMyProfileLink(String shortcutMeglinkAction, String actionMeglinkAction) {
        if (actionMeglinkAction == null) {
            return false;
        }

        if (shortcutMeglinkAction == null) {
            return false;
        }

        if (contextRef.get() == null) {
            return false;
        }

        // If the user is not logged in it will return null
        Attendee loggedAttendee = NetworkingManager.getInstance(contextRef.get()).getLoggedAttendee();
        return loggedAttendee != null &&
                (shortcutMeglinkAction.contains("networking/my_profile") ||
                actionMeglinkAction.contains("networking/my_profile")) &&
                (shortcutMeglinkAction.contains(loggedAttendee.getUuid()) ||
                actionMeglinkAction.contains(loggedAttendee.getUuid()));
    }

    public void setShortcutSelected(String shortcutMeglinkURL) {
        setShortcutSelected(new Meglink(shortcutMeglinkURL));
    }

    /**
     * Moves the current selection into the pre-selected slot, stores the new one, then repaints
     * every bound view: Selected when its location matches per isShortcutMeglinkSelected, Default
     * otherwise. Each matching view is painted Selected, but selectedView ends as the last match
     * in HashMap iteration order. Afterwards the menu is asked to refresh and the bar is redrawn.
     */
    public void setShortcutSelected(Meglink shortcutMeglink) {
        setShortcutMeglinkPreSelected(getShortcutMeglinkSelected());
        setShortcutMeglinkSelected(shortcutMeglink);
        // Cleared first so a selection matching no shortcut leaves no view highlighted, and
        // onTouch then restores views to Default.
        setSelectedView(null);

        if (this.shortcutViews.size() > 0) {
            // Have to update shortcut views
            for (Map.Entry<String, View> entry : this.shortcutViews.entrySet()) {
                String shortcutMenuItemLocation = entry.getKey();
                View shortcutView = entry.getValue();

                boolean isSelected = isShortcutMeglinkSelected(new Meglink(shortcutMenuItemLocation), shortcutMeglink);
                if (isSelected) {
                    setSelectedView(shortcutView);
                    applyShortcutState(shortcutView, ShortcutState.Selected);
                } else {
                    applyShortcutState(shortcutView, ShortcutState.Default);
                }
            }
        }

        // Ask the menu to update itself
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_MENU);

        if (this.shortcutsLayoutView != null) {
            this.shortcutsLayoutView.invalidate();
        }
    }

    /**
     * Returns the configured home shortcuts capped at five; if loading throws, the empty list
     * created here is returned.
     */
    public ArrayList<MenuShortcutItem> getShortcuts() {
        ArrayList<MenuShortcutItem> shortcuts = new ArrayList<>();

        try {
            shortcuts = CurrentEventConfigurationProvider.getHomeJson();
            int maxShortcuts = 5;
            if (shortcuts.size() > maxShortcuts) {
                // subList is a view of the loaded list, so its items are copied into a new list;
                // e.g. 7 items become a separate list of the first 5.
                List<MenuShortcutItem> auxShortCuts = shortcuts.subList(0, maxShortcuts);
                shortcuts = new ArrayList<>(auxShortCuts.size());
                shortcuts.addAll(auxShortCuts);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return shortcuts;
    }

    /**
     * Binds each shortcut to view shortcut<i> in order and records the count used for label
     * decisions. If a view was already selected, it re-runs setShortcutSelected with the Meglink
     * from that view's current tag so the repaint covers the rebound views. Any exception is
     * logged and stops the remaining steps.
     */
    public void customizeShortcutViews() {
        try {
            ArrayList<MenuShortcutItem> shortcuts = getShortcuts();
            this.shortcutCount = shortcuts.size();
            for (int i = 0; i < this.shortcutCount; i++) {
                MenuShortcutItem shortcutItem = shortcuts.get(i);
                this.bindShortcutView(shortcutItem, i);
            }

            // If a view is already selected, apply the selection again using the Meglink
            // built from that view's tag
            View selectedView = getSelectedView();
            if (selectedView == null) return;
            MenuShortcutItem shortcutItem = (MenuShortcutItem) selectedView.getTag();
            Meglink shortcutsListMeglink = new Meglink(shortcutItem.getLocation());
            setShortcutSelected(shortcutsListMeglink);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindShortcutView(MenuShortcutItem shortcutItem, int shortcutIndex) {
        String location = shortcutItem.getLocation();

        String viewIdName = "shortcut" + shortcutIndex;
        // Resolves the id by name at runtime, e.g. index 2 resolves the id named shortcut2.
        int viewIdResId = applicationContextRef.get().getResources().getIdentifier(viewIdName, "id", applicationContextRef.get().getPackageName());

        // Search shortcut view
        View shortcutView = this.shortcutsLayoutView.findViewById(viewIdResId);

        shortcutView.setTag(shortcutItem);
        // A second tag keyed by R.id.shortcut keeps the position apart from the default tag, which
        // holds the item.
        shortcutView.setTag(R.id.shortcut, shortcutIndex);
        shortcutView.setOnTouchListener(this);
        shortcutView.setOnClickListener(this);
        shortcutView.setVisibility(View.VISIBLE);
        shortcutView.setContentDescription(location);

        // Register the shortcut menu item view
        registerShortcutView(shortcutView, location);

        // While no shortcut is selected, set the shortcut state to "Default", it means, not selected
        if (getSelectedView() == null) {
            applyShortcutState(shortcutView, ShortcutState.Default);
        }
    }

    /**
     * Derives colours and label visibility for a state, then applies them to icon, label, badge
     * and background. Default tints with the foreground that suits the default background, at 0.65
     * alpha. Pressed keeps that tint and uses the foreground at 0.08 alpha as background. Selected
     * tints with the event primary colour.
     */
    private void applyShortcutState(View view, ShortcutState state) {
        // Integer.toHexString of an opaque colour gives eight digits, and substring(2) drops the
        // alpha byte; e.g. 0xFF336699 gives ff336699, then #336699.
        String backgroundColorString = "#" + Integer.toHexString(applicationContextRef.get().getResources().getColor(R.color.default_background_color)).substring(2);
        int foregroundColor = ColorUtils.getMatchingForegroundColorForBackgroundColor(backgroundColorString);
        int textColorDisabled = ColorUtils.getColorWithAlpha(foregroundColor, 0.65f);
        int backgroundColor = applicationContextRef.get().getResources().getColor(R.color.default_background_color);
        // Labels show with at most three shortcuts, e.g. 3 shows them and 4 hides them; with the
        // count still -1 the list is loaded again to count it.
        boolean textVisible = this.shortcutCount == -1 ? (getShortcuts().size() <= 3) : (this.shortcutCount <= 3);
        boolean isMaterialDesignEnabled = CurrentEventConfigurationProvider.isShortcutsMaterialDesignEnabled();
        // When material design shortcuts are disabled, labels always show.
        textVisible = !isMaterialDesignEnabled || textVisible;

        if (state.equals(ShortcutState.Pressed)) {
            backgroundColor = ColorUtils.getColorWithAlpha(foregroundColor, 0.08f);
        } else if (state.equals(ShortcutState.Selected)) {
            textColorDisabled = CurrentEventConfigurationProvider.getEventPrimaryColor();
            textVisible = true;
        }

        // Update color
        tintShortcutIcon(view, textColorDisabled);

        // Update labels
        updateShortcutText(view, textColorDisabled, textVisible);

        // Update badges
        updateShortcutBadge(view, textColorDisabled);

        view.setBackgroundColor(backgroundColor);
        view.invalidate();
    }

    /**
     * Empties the registry and resets the count, then hides shortcut0 through shortcut4 regardless
     * of how many were bound.
     */
    public void clearShortcutViews() {
        this.shortcutViews.clear();
        this.shortcutCount = -1;

        // Hide all shortcut views
        for (int i = 0; i < 5; i++) {
            String viewIdName = "shortcut" + i;
            int viewIdResId = applicationContextRef.get().getResources().getIdentifier(viewIdName, "id", applicationContextRef.get().getPackageName());
            View shortcutView = this.shortcutsLayoutView.findViewById(viewIdResId);
            shortcutView.setVisibility(View.GONE);
        }
    }

    private void tintShortcutIcon(View view, int color) {
        MenuShortcutItem shortcutItem = (MenuShortcutItem) view.getTag();
        if (shortcutItem == null) {
            return;
        }

        Drawable shortcutNormalDrawable = shortcutItem.getShortcutNormalDrawable(applicationContextRef.get());
        if (shortcutNormalDrawable == null) {
            return;
        }

        // mutate() keeps the colour filter from spreading to other drawables sharing the same
        // state. SRC_IN then paints every opaque pixel in the colour while keeping transparency.
        shortcutNormalDrawable.mutate();
        shortcutNormalDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        ImageView shortcutImageView = (ImageView) view.findViewById(R.id.shortcut_image);
        if (shortcutImageView == null) {
            return;
        }

        shortcutImageView.setImageDrawable(shortcutNormalDrawable);
    }

    private void updateShortcutText(View view, int textColor, boolean visible) {
        MenuShortcutItem shortcutItem = (MenuShortcutItem) view.getTag();
        // The title is read through LocalizationManager.getString on every repaint.
        String title = LocalizationManager.getString(shortcutItem.getTitle());

        if (visible) {
            view.findViewById(R.id.shortcut_text).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.shortcut_text)).setText(title);
            ((TextView) view.findViewById(R.id.shortcut_text)).setTextColor(textColor);
        } else {
            view.findViewById(R.id.shortcut_text).setVisibility(View.GONE);
        }
    }

    /**
     * Clears earlier BadgeViews and hides the lock icon. Restricted items then show the lock
     * tinted with the state colour, and others show a count badge.
     */
    private void updateShortcutBadge(View view, int color) {
        if (view == null) {
            return;
        }

        MenuShortcutItem shortcutItem = (MenuShortcutItem) view.getTag();
        View badge = view.findViewById(R.id.shortcut_badge);

        removeBadgeViews(badge);
        ImageView restrictedIcon = ((ImageView) view.findViewById(R.id.restrictedIcon));

        if (restrictedIcon != null) {
            restrictedIcon.setVisibility(View.GONE);
        }

        if (shortcutItem.isRestricted()) {
            if (restrictedIcon == null) {
                return;
            }

            restrictedIcon.setVisibility(View.VISIBLE);
            restrictedIcon.setImageResource(R.drawable.action_lock);
            restrictedIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
            String location = shortcutItem.getLocation();
            String style = shortcutItem.getStyle();
            badge.setVisibility(View.VISIBLE);

            int badgeCount = 0;
            String badgeString = MenuManager.getInstance(applicationContextRef.get()).getBadgeTextForMeglink(location, style);

            // The text 99+ counts as 99 so it passes the positive check, while the badge still
            // shows the original text; any other non-empty text is parsed as an integer.
            if ("99+".equalsIgnoreCase(badgeString)) {
                badgeCount = 99;
            } else if (!TextUtils.isEmpty(badgeString)) {
                badgeCount = Integer.parseInt(badgeString);
            }

            // Only a positive count creates a BadgeView; a new one is added on each repaint, which
            // is why removeBadgeViews runs first.
            if (!TextUtils.isEmpty(badgeString) && badgeCount > 0) {
                BadgeView badgeView = new BadgeView(applicationContextRef.get());
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setBadgeGravity(Gravity.END | Gravity.TOP);
                badgeView.setBadgeCount(badgeString);
                badgeView.setBackground(ColorUtils.getPrimaryColor());
                badgeView.setTargetView(badge);
            }
        }
    }

    private void removeBadgeViews(View badge) {
        // Does nothing unless the badge's parent is a FrameLayout, where BadgeViews are looked for
        // among its children.
        if (!(badge.getParent() instanceof FrameLayout)) {
            return;
        }

        FrameLayout frameLayout = (FrameLayout) badge.getParent();

        for (int i = 0, N = frameLayout.getChildCount(); i < N; i++) {
            View child = frameLayout.getChildAt(i);
            if (child instanceof BadgeView) {
                frameLayout.removeView(child);
            }
        }
    }

    /**
     * Prefers the title of the first menu item, in any section, whose location equals the
     * shortcut's ignoring case. It falls back to the shortcut's own title when there is no section
     * list, no match or a null matching title, or when an exception occurs.
     */
    private String findShortcutTitle(MenuShortcutItem menuShortcutItem) {
        String title = menuShortcutItem.getTitle();

        try {
            List<MenuSection> menuSectionsList = CurrentEventConfigurationProvider.getMenuSectionsList();
            if (menuSectionsList == null) {
                return title;
            }

            for (MenuSection section : menuSectionsList) {
                if (section == null) {
                    continue;
                }

                ArrayList<MenuShortcutItem> menuItems = section.getMenuItems();
                if (menuItems == null) {
                    continue;
                }

                for (MenuShortcutItem menuItem : menuItems) {
                    if (menuItem == null) {
                        continue;
                    }

                    if (!menuItem.getLocation().equalsIgnoreCase(menuShortcutItem.getLocation())) {
                        continue;
                    }

                    String menuItemTitle = menuItem.getTitle();
                    return menuItemTitle == null ? title : menuItemTitle;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return title;
    }
}
