package com.sollezo.main;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkParameter;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.communication.VolleyNetworkQueue;
import com.sollezo.utils.ActionBarUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.utils.ShortcutsManager;
import com.sollezo.utils.StylesAndThemesUtils;
import com.sollezo.utils.Utils;
import com.sollezo.widget.floatingbutton.CustomFloatingActionButton;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;
import com.sollezo.widget.scrollview.ListViewScrollDetectorImpl;

import java.util.ArrayList;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of every screen. A screen is pushed into the activity's fragment_container or, in two-pane
 * mode, its sub_fragment_container, is nested in another screen, or is shown as a dialog. It keeps
 * what the launcher gives it (meglink, parameters, title, entity), drives the activity's shared
 * controls (action bar, drawer indicator, floating button and menu, shortcuts bar, search view),
 * and receives EventBus broadcasts between onStart and onStop.
 *
 * The Volley listener is implemented raw, so a screen can pass itself as the listener of any
 * request and receive the response in onResponse(Object).
 */
@SuppressWarnings("rawtypes")
public class BaseFragment extends DialogFragment implements View.OnKeyListener, View.OnClickListener,
        MenuItem.OnActionExpandListener, SearchView.OnQueryTextListener,
        Response.Listener, Response.ErrorListener {

    private static final String TAG = "BaseFragment";

    public static final String BUNDLE_MEGLINK = "meglink";
    public static final String BUNDLE_TITLE = "title";
    public static final String BUNDLE_UUID = "uuid";
    public static final String BUNDLE_ALIAS = "alias";
    public static final String BUNDLE_FILE_PATH = "filePath";
    public static final String BUNDLE_URL = "url";

    /**
     * Height of the default list footer: a floating button (56dp) with its margins, so the last
     * row can be scrolled out from under it.
     */
    private static final int LIST_FOOTER_HEIGHT_DP = 88;

    /**
     * Toolbar search, created by addSearchView.
     */
    public SearchView searchView;
    public MenuItem searchMenuItem;
    public boolean showToolbarSearch = true;

    /**
     * True when the screen is meant for the sub container in two-pane mode. FragmentUtils sets it
     * again when pushing.
     */
    public boolean showSubFragment = false;
    public boolean drawerIndicatorVisible = true;

    private Meglink meglink;
    private Meglink redirectMeglink;
    private ArrayList<MeglinkParameter> megLinkParameters;
    private Bundle parameters;
    private DatabaseEntityHelper.DatabaseEntityAliases entity;
    private ContentValues contentValues;

    private String title;
    private String emptyListText;
    private String searchBoxHint;

    private boolean clearSubContainer = false;
    private boolean nestedFragment = false;
    /**
     * -1 leaves the orientation to the activity.
     */
    private int orientation = -1;

    private ListViewScrollDetectorImpl listViewScrollDetector;

    /**
     * Last value given to configureLastSyncView, so showLastSyncLayout never shows a bar for a
     * screen without sync.
     */
    private boolean lastSyncAvailable = false;

    /* LIFECYCLE */

    @Override
    public void onStart() {
        super.onStart();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() == null) {
            return;
        }

        if (orientation != -1) {
            OrientationUtils.INSTANCE.configureApplicationOrientation(getActivity(), orientation);
        }

        // Nested screens and dialogs leave the activity's bars to the screen they sit on.
        if (isNestedFragment() || getShowsDialog()) {
            return;
        }

        // A screen resumed under another (the home screen under a link's screen) leaves the
        // title to the one on top.
        if (FragmentUtils.getLastFragmentFromStack(getActivity()) == this) {
            updateTitle();
        }
        configureDrawerIndicatorVisibility(isDrawerIndicatorVisible());
        // Screens without the shortcuts bar call setMarginsToFragmentContainer(false) after this.
        setMarginsToFragmentContainer(true);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Portrait has no second pane, so the screen shown in the sub container drops itself.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && getId() == R.id.sub_fragment_container) {
            FragmentUtils.removeSubContainerAndUpdateViews(getActivity());
        }
    }

    /**
     * Rebuilds the view by detaching and attaching the fragment. Screens shown as a dialog are
     * left as they are.
     */
    public void updateFragment() {
        if (!isAdded() || getShowsDialog() || getFragmentManager() == null) {
            return;
        }

        try {
            getFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /* EVENTS */

    /**
     * NETWORK_STATE_CHANGED is turned into handleNetworkStateChange and then
     * handledNetworkStateChange. Subclasses call super first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent event) {
        if (event == null || event.getBroadcastEventAction() == null) {
            return;
        }

        if (event.getBroadcastEventAction() == BroadcastEvent.BroadcastEventAction.NETWORK_STATE_CHANGED) {
            NetworkStateManager.NetworkState previousState = NetworkStateManager.getInstance().getPreviousNetworkState();
            NetworkStateManager.NetworkState currentState = NetworkStateManager.getInstance().getCurrentNetworkState();

            Bundle bundle = event.getBundle();
            if (bundle != null) {
                if (bundle.getSerializable("BROADCAST_PARAM_PREVIOUS_NETWORK_STATE") != null) {
                    previousState = (NetworkStateManager.NetworkState) bundle.getSerializable("BROADCAST_PARAM_PREVIOUS_NETWORK_STATE");
                }
                if (bundle.getSerializable("BROADCAST_PARAM_CURRENT_NETWORK_STATE") != null) {
                    currentState = (NetworkStateManager.NetworkState) bundle.getSerializable("BROADCAST_PARAM_CURRENT_NETWORK_STATE");
                }
            }

            handleNetworkStateChange(previousState == NetworkStateManager.NetworkState.Online,
                    currentState == NetworkStateManager.NetworkState.Online);
            handledNetworkStateChange();
        }
    }

    /**
     * Called on every change between online and offline, with the state before and after.
     */
    public void handleNetworkStateChange(boolean wasOnline, boolean isOnline) {
    }

    /**
     * Called after handleNetworkStateChange. The new state is in NetworkStateManager.
     */
    public void handledNetworkStateChange() {
    }

    /* NETWORK */

    /**
     * The app's Volley queue. Null only before any screen had an activity.
     */
    public VolleyNetworkQueue getVolleyNetworkQueue() {
        return VolleyNetworkQueue.getInstance(getActivity());
    }

    @Override
    public void onResponse(Object response) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (error == null) {
            return;
        }

        if (error.networkResponse != null) {
            Log.w(TAG, "Request failed with status " + error.networkResponse.statusCode + ": " + error.getMessage());
        } else {
            Log.w(TAG, "Request failed: " + error);
        }
    }

    /* INPUT */

    /**
     * Back reaches the screen through this. False lets the activity handle it.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * addSearchView routes the search view's close button here: the first tap clears the query,
     * a tap on an empty query closes the search.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        if (v.getId() == R.id.search_close_btn && searchView != null) {
            if (TextUtils.isEmpty(searchView.getQuery())) {
                if (searchMenuItem != null) {
                    searchMenuItem.collapseActionView();
                }
            } else {
                searchView.setQuery("", false);
            }
        }
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        if (getView() != null) {
            hideKeyBoard(getView().getWindowToken());
        }
        return true;
    }

    /**
     * False leaves the submit to the search view.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    public void hideKeyBoard(IBinder windowToken) {
        if (windowToken == null || getActivity() == null) {
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public void showKeyBoard(View view) {
        if (view == null || getActivity() == null) {
            return;
        }

        view.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /* SEARCH */

    /**
     * Adds the toolbar search item: a search view that reports to this screen's
     * OnQueryTextListener and OnActionExpandListener, hinted with setSearchBoxHint's text.
     */
    public void addSearchView(Menu menu) {
        if (menu == null || getActivity() == null) {
            return;
        }

        // A menu built again keeps one search item.
        if (menu.findItem(R.id.search_icon) != null) {
            menu.removeItem(R.id.search_icon);
        }

        String hint = TextUtils.isEmpty(searchBoxHint) ? LocalizationManager.getString("search") : searchBoxHint;
        searchView = getCustomizedSearchView(hint);
        if (searchView == null) {
            return;
        }
        searchView.setOnQueryTextListener(this);

        View closeButton = searchView.findViewById(R.id.search_close_btn);
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }

        searchMenuItem = menu.add(Menu.NONE, R.id.search_icon, Menu.NONE, LocalizationManager.getString("search"));
        searchMenuItem.setIcon(ActionBarUtils.getMenuIconWithFilter(getActivity(), getResources(), R.drawable.action_search, getActionBarForegroundColor()));
        searchMenuItem.setActionView(searchView);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchMenuItem.setOnActionExpandListener(this);
    }

    /**
     * A search view in the action bar's colours, with the given hint. No listener is set.
     */
    public SearchView getCustomizedSearchView(String hint) {
        if (getActivity() == null) {
            return null;
        }

        ActionBar actionBar = getActionBar(getActivity());
        Context context = actionBar != null ? actionBar.getThemedContext() : getActivity();
        int fontColor = getActionBarForegroundColor();

        SearchView customizedSearchView = new SearchView(context);
        customizedSearchView.setQueryHint(hint);
        customizedSearchView.setMaxWidth(Integer.MAX_VALUE);

        View searchText = customizedSearchView.findViewById(R.id.search_src_text);
        if (searchText instanceof EditText) {
            ((EditText) searchText).setTextColor(fontColor);
            ((EditText) searchText).setHintTextColor(ColorUtils.getColorWithAlpha(fontColor, 0.6f));
        }

        View closeButton = customizedSearchView.findViewById(R.id.search_close_btn);
        if (closeButton instanceof ImageView) {
            ((ImageView) closeButton).setColorFilter(fontColor);
        }

        return customizedSearchView;
    }

    /**
     * Hint of the search view that addSearchView creates next.
     */
    public void setSearchBoxHint(String hint) {
        this.searchBoxHint = hint;
    }

    public void setShowToolbarSearch(boolean showToolbarSearch) {
        this.showToolbarSearch = showToolbarSearch;
    }

    /* LINK AND PARAMETERS */

    public void setMeglink(Meglink meglink) {
        this.meglink = meglink;
    }

    public Meglink getMegLink() {
        return meglink;
    }

    public void setRedirectMeglink(Meglink redirectMeglink) {
        this.redirectMeglink = redirectMeglink;
    }

    /**
     * The link to open once the screen's task (a login, say) is done. May be null.
     */
    public Meglink getRedirectMeglink() {
        return redirectMeglink;
    }

    public void setMegLinkParameters(ArrayList<MeglinkParameter> megLinkParameters) {
        this.megLinkParameters = megLinkParameters;
    }

    public ArrayList<MeglinkParameter> getMegLinkParameters() {
        return megLinkParameters;
    }

    /**
     * The first bundle is kept as it is, so a screen and the child it hands its parameters to share
     * them. Later bundles are merged into it: MapUtils sets the navigation keys before
     * FragmentLauncher sets the link's bundle, and both are kept.
     */
    public void setParameters(Bundle parameters) {
        if (parameters == null) {
            return;
        }

        if (this.parameters == null) {
            this.parameters = parameters;
        } else if (this.parameters != parameters) {
            this.parameters.putAll(parameters);
        }
    }

    /**
     * Never null; an empty bundle is created on first use.
     */
    public Bundle getParameters() {
        if (parameters == null) {
            parameters = new Bundle();
        }
        return parameters;
    }

    public void setEntity(DatabaseEntityHelper.DatabaseEntityAliases entity) {
        this.entity = entity;
    }

    public DatabaseEntityHelper.DatabaseEntityAliases getEntity() {
        return entity;
    }

    public void setContentValues(ContentValues contentValues) {
        this.contentValues = contentValues;
    }

    /**
     * The row the screen shows, when the opener had it at hand. May be null.
     */
    public ContentValues getContentValues() {
        return contentValues;
    }

    /* TITLE AND TEXTS */

    /**
     * The screen on top shows its new title at once (the home screen sets its title as it
     * resumes); a screen under another keeps it for when it is on top again.
     */
    public void setTitle(String title) {
        this.title = title;

        if (isResumed() && !isNestedFragment() && !getShowsDialog()
                && FragmentUtils.getLastFragmentFromStack(getActivity()) == this) {
            updateTitle();
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * Shows the title in the activity. Without a title the activity's title stays.
     */
    public void updateTitle() {
        if (getActivity() == null || title == null) {
            return;
        }

        getActivity().setTitle(title);
    }

    public void setEmptyListText(String emptyListText) {
        this.emptyListText = emptyListText;
    }

    /**
     * The text shown when the list is empty, the generic one unless set.
     */
    public String getEmptyListText() {
        if (emptyListText == null) {
            return LocalizationManager.getString("empty_table_view_text");
        }
        return emptyListText;
    }

    /* CONTAINERS AND BARS */

    public void setShowSubFragment(boolean showSubFragment) {
        this.showSubFragment = showSubFragment;
    }

    public boolean isShowSubFragment() {
        return showSubFragment;
    }

    /**
     * Shows the sub container beside this screen when it asks for one, and hides it otherwise.
     */
    public void showSubFragmentContainer(Context context) {
        FragmentUtils.showSubFragmentContainer(context, this, showSubFragment ? View.VISIBLE : View.GONE);
    }

    /**
     * When true, the sub container's back stack is cleared before this screen is pushed.
     */
    public void setClearSubContainer(boolean clearSubContainer) {
        this.clearSubContainer = clearSubContainer;
    }

    public boolean isClearSubContainer() {
        return clearSubContainer;
    }

    /**
     * A nested screen sits inside another screen (the home screen's content) and has no title bar.
     */
    public void setNestedFragment(boolean nestedFragment) {
        this.nestedFragment = nestedFragment;
    }

    public boolean isNestedFragment() {
        return nestedFragment;
    }

    /**
     * Orientation (an ActivityInfo.SCREEN_ORIENTATION_* value) applied while this screen is
     * resumed.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setDrawerIndicatorVisible(boolean drawerIndicatorVisible) {
        this.drawerIndicatorVisible = drawerIndicatorVisible;
    }

    public boolean isDrawerIndicatorVisible() {
        return drawerIndicatorVisible;
    }

    /**
     * True shows the drawer indicator in the action bar, or no home button where the activity has
     * no drawer (the events list). False shows the up arrow. The value is kept as the screen's
     * drawerIndicatorVisible, which the activity reads when the screens change, and is shown only
     * for a screen in a container (not a dialog or a nested screen).
     */
    public void configureDrawerIndicatorVisibility(boolean visible) {
        drawerIndicatorVisible = visible;

        // Dialogs and nested screens leave the action bar to the screen under them.
        if (getShowsDialog() || isNestedFragment()) {
            return;
        }

        Activity activity = getActivity();
        ActionBar actionBar = getActionBar(activity);
        if (actionBar == null) {
            return;
        }

        if (!visible) {
            StylesAndThemesUtils.configureHomeAsUpIconInActionBar(activity);
            actionBar.setDisplayHomeAsUpEnabled(true);
            return;
        }

        DrawerLayout drawerLayout = activity.findViewById(R.id.drawerLayout);
        if (drawerLayout == null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            return;
        }

        DrawerArrowDrawable drawerIndicator = new DrawerArrowDrawable(actionBar.getThemedContext());
        drawerIndicator.setColor(getActionBarForegroundColor());
        actionBar.setHomeAsUpIndicator(drawerIndicator);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The colour of texts and icons in the action bar: the event's font colour, or the app's title
     * bar colour where no event is open (the events list).
     */
    private static int getActionBarForegroundColor() {
        if (EventsManager.getInstance().getCurrentEvent() == null) {
            return AppConfigurationProvider.getTitlebarForegroundColor();
        }
        return CurrentEventConfigurationProvider.getEventFontColor();
    }

    /**
     * Called by the activity when its drawer has opened over this screen.
     */
    public void onDrawerOpened(View drawerView) {
    }

    /**
     * The support action bar of an AppCompat activity, else null.
     */
    public static ActionBar getActionBar(Activity activity) {
        if (!(activity instanceof AppCompatActivity)) {
            return null;
        }
        return ((AppCompatActivity) activity).getSupportActionBar();
    }

    /**
     * Whether the activity shows its action bar while this screen is on top.
     */
    public boolean shouldDisplayActionBar() {
        return true;
    }

    /**
     * True gives the fragment containers a bottom margin as high as the shortcuts bar, where the
     * bar lies over them (a FrameLayout or CoordinatorLayout parent) and is shown. False removes
     * the margin.
     */
    public void setMarginsToFragmentContainer(boolean withMargins) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        View shortcutsBar = activity.findViewById(R.id.shortcutsBar);
        setBottomMargin(activity.findViewById(R.id.fragment_container), shortcutsBar, withMargins);
        setBottomMargin(activity.findViewById(R.id.sub_fragment_container), shortcutsBar, withMargins);
    }

    private void setBottomMargin(View container, View shortcutsBar, boolean withMargins) {
        if (container == null || !(container.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }

        int bottomMargin = 0;
        if (withMargins && shortcutsBar != null && shortcutsBar.getVisibility() == View.VISIBLE
                && shortcutsBar.getParent() == container.getParent()
                && (container.getParent() instanceof FrameLayout || container.getParent() instanceof CoordinatorLayout)) {
            bottomMargin = shortcutsBar.getHeight();
            if (bottomMargin == 0) {
                // Not laid out yet: measured at the screen's width.
                int width = shortcutsBar.getResources().getDisplayMetrics().widthPixels;
                shortcutsBar.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                bottomMargin = shortcutsBar.getMeasuredHeight();
            }
        }

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        if (layoutParams.bottomMargin != bottomMargin) {
            layoutParams.bottomMargin = bottomMargin;
            container.setLayoutParams(layoutParams);
        }
    }

    /**
     * Hides the shortcuts bar, as while a list is in edit mode.
     */
    public void hideNavigationUI() {
        if (getActivity() == null) {
            return;
        }

        ShortcutsManager.getInstance(getActivity()).hideShortcutsBar();
    }

    /**
     * Shows the shortcuts bar again, sliding it in from the bottom when animate is true.
     */
    public void showNavigationUI(boolean animate) {
        if (getActivity() == null) {
            return;
        }

        ShortcutsManager.getInstance(getActivity()).showShortcutsBar();

        View shortcutsBar = getActivity().findViewById(R.id.shortcutsBar);
        if (animate && shortcutsBar != null && shortcutsBar.getHeight() > 0) {
            shortcutsBar.setTranslationY(shortcutsBar.getHeight());
            shortcutsBar.animate().translationY(0).setDuration(200).start();
        }
    }

    /**
     * A row that looks like the action bar, with an up arrow and the title, for screens shown as a
     * dialog over the action bar. A tap closes the screen.
     */
    public View getLayoutLikeActionBarWithUpIcon(String title) {
        Activity activity = getActivity();
        int fontColor = getActionBarForegroundColor();

        int height = Utils.dpToPx(56, activity);
        TypedValue typedValue = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            height = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }

        LinearLayout actionBarLayout = new LinearLayout(activity);
        actionBarLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionBarLayout.setGravity(Gravity.CENTER_VERTICAL);
        actionBarLayout.setBackgroundColor(EventsManager.getInstance().getCurrentEvent() == null
                ? AppConfigurationProvider.getTitlebarColor() : ColorUtils.getPrimaryColor());
        actionBarLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        int padding = Utils.dpToPx(16, activity);
        ImageView upIcon = new ImageView(activity);
        upIcon.setImageDrawable(ActionBarUtils.getMenuIconWithFilter(activity, getResources(), R.drawable.abc_ic_ab_back_mtrl_am_alpha, fontColor));
        upIcon.setPadding(padding, 0, padding, 0);
        actionBarLayout.addView(upIcon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(fontColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        actionBarLayout.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        actionBarLayout.setOnClickListener(v -> closeFromFakeActionBar());

        return actionBarLayout;
    }

    private void closeFromFakeActionBar() {
        if (getShowsDialog()) {
            dismiss();
        } else if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /* FLOATING BUTTON AND MENU */

    /**
     * Builds the activity's floating menu for this screen. A screen without menu actions hides it.
     */
    public void configureFloatingMenu() {
        handleFloatingActionsMenuVisibility(View.GONE);
    }

    /**
     * Sets the activity's floating button up for this screen. A screen without one hides it.
     */
    public void configureFloatingButton() {
        handleFloatingButtonVisibility(View.GONE);
    }

    /**
     * The floating button exists in MainActivity only.
     */
    public void handleFloatingButtonVisibility(int visibility) {
        if (!(getActivity() instanceof MainActivity)) {
            return;
        }

        CustomFloatingActionButton floatingActionButton = ((MainActivity) getActivity()).getFloatingActionButton();
        if (floatingActionButton == null) {
            return;
        }

        floatingActionButton.setVisibility(visibility);
    }

    /**
     * A menu that is hidden is collapsed first, so it comes back closed.
     */
    public void handleFloatingActionsMenuVisibility(int visibility) {
        CustomFloatingActionsMenu floatingActionsMenu = getFloatingActionsMenu();
        if (floatingActionsMenu == null) {
            return;
        }

        if (visibility != View.VISIBLE) {
            floatingActionsMenu.collapse();
        }
        floatingActionsMenu.setVisibility(visibility);
    }

    public void collapseFloatingActionsMenu() {
        CustomFloatingActionsMenu floatingActionsMenu = getFloatingActionsMenu();
        if (floatingActionsMenu == null) {
            return;
        }

        floatingActionsMenu.collapse();
    }

    private CustomFloatingActionsMenu getFloatingActionsMenu() {
        if (!(getActivity() instanceof BaseActivity)) {
            return null;
        }
        return ((BaseActivity) getActivity()).getFloatingActionsMenu();
    }

    /* LISTS */

    /**
     * A transparent footer as high as the floating button, so the last row is not hidden under it.
     */
    public View getListFooterView() {
        if (getActivity() == null) {
            return null;
        }

        View footerView = new View(getActivity());
        footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(LIST_FOOTER_HEIGHT_DP, getActivity())));
        return footerView;
    }

    /**
     * The list whose scrolling hides and shows the floating controls. It gets a new scroll
     * detector as its scroll listener.
     */
    public void setListView(ListView listView) {
        attachListViewScrollDetector(listView);
    }

    public void setGridView(GridView gridView) {
        attachListViewScrollDetector(gridView);
    }

    private void attachListViewScrollDetector(AbsListView absListView) {
        if (absListView == null) {
            listViewScrollDetector = null;
            return;
        }

        listViewScrollDetector = new ListViewScrollDetectorImpl();
        absListView.setOnScrollListener(listViewScrollDetector);
    }

    /**
     * The screen's own scroll listener; the scroll detector passes every call on to it.
     * setListView or setGridView must come first.
     */
    public void setListViewScrollListener(AbsListView.OnScrollListener onScrollListener) {
        if (listViewScrollDetector == null) {
            return;
        }

        listViewScrollDetector.setOnScrollListener(onScrollListener);
    }

    /**
     * Null until setListView or setGridView was called.
     */
    public ListViewScrollDetectorImpl getListViewScrollDetector() {
        return listViewScrollDetector;
    }

    /**
     * The filter spinners row above a list, or null when the layout has none.
     */
    public View getFilterSpinnerView(View view) {
        if (view == null) {
            return null;
        }
        return view.findViewById(R.id.spinnerHeaderLayout);
    }

    /* LAST SYNC */

    /**
     * Favourites and notes sync needs attendee management and sync switched on.
     */
    public boolean isLastSyncLayoutEnabled() {
        if (getActivity() == null) {
            return false;
        }

        return AppConfigurationProvider.isNetworkingAttendeeManagementEnabled()
                && SyncManager.getInstance(getActivity()).isSyncEnabled();
    }

    /**
     * The favourites and notes sync state. animate is true while a sync runs.
     */
    public void configureLastSyncView(boolean animate) {
        long lastSyncTimestamp = getActivity() != null ? SyncManager.getInstance(getActivity()).getLastSyncTimestamp() : 0;
        configureLastSyncView(animate, isLastSyncLayoutEnabled(), lastSyncTimestamp);
    }

    /**
     * Fills the last sync bar (layout last_sync_layout in the screen's view): while a sync runs
     * (animate) a progress wheel and "synchronising", otherwise the time of the last sync. Without
     * sync the bar is hidden.
     */
    public void configureLastSyncView(boolean animate, boolean isSyncAvailable, long lastSyncTimestamp) {
        lastSyncAvailable = isSyncAvailable;

        View lastSyncLayout = getLastSyncLayout();
        if (lastSyncLayout == null) {
            return;
        }

        if (!isSyncAvailable) {
            lastSyncLayout.setVisibility(View.GONE);
            return;
        }

        View progress = lastSyncLayout.findViewById(R.id.last_sync_progress);
        if (progress != null) {
            progress.setVisibility(animate ? View.VISIBLE : View.GONE);
        }

        TextView lastSyncText = (TextView) lastSyncLayout.findViewById(R.id.last_sync_text);
        if (lastSyncText != null) {
            if (animate) {
                lastSyncText.setText(LocalizationManager.getString("sync_in_progress"));
            } else {
                String lastSync = lastSyncTimestamp > 0
                        ? DateTimeUtils.fromMillisToDate(getActivity(), lastSyncTimestamp, TimeZone.getDefault()).trim()
                        : LocalizationManager.getString("last_sync_never");
                lastSyncText.setText(LocalizationManager.getString("last_sync_title") + ": " + lastSync);
            }
        }

        lastSyncLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the bar again, if the last configureLastSyncView found sync available.
     */
    public void showLastSyncLayout() {
        View lastSyncLayout = getLastSyncLayout();
        if (lastSyncLayout == null || !lastSyncAvailable) {
            return;
        }

        lastSyncLayout.setVisibility(View.VISIBLE);
    }

    public void hideLastSyncLayout() {
        View lastSyncLayout = getLastSyncLayout();
        if (lastSyncLayout == null) {
            return;
        }

        lastSyncLayout.setVisibility(View.GONE);
    }

    private View getLastSyncLayout() {
        if (getView() == null) {
            return null;
        }
        return getView().findViewById(R.id.last_sync_layout);
    }

    /**
     * Tells the user why a sync failed, for a sync started with its message shown (showMessage,
     * BROADCAST_SECOND_PARAM of SYNC_FAILED). syncUnavailable (BROADCAST_PARAM) means the sync
     * could not start: not logged in or offline.
     */
    public void displayContentSyncErrorMessage(Activity activity, boolean showMessage, boolean syncUnavailable) {
        if (activity == null || activity.isFinishing() || !showMessage) {
            return;
        }

        String message;
        if (!syncUnavailable) {
            message = LocalizationManager.getString("error_message_request_failed");
        } else if (!AppConfigurationProvider.isNetworkingAttendeeManagementEnabled()) {
            return;
        } else if (!NetworkingManager.getInstance(activity).isAttendeeLogged()) {
            message = LocalizationManager.getString("content_sync_login_reminder_message");
        } else {
            message = LocalizationManager.getString("content_sync_offline_reminder_message");
        }

        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
