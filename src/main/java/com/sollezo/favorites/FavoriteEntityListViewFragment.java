/*
 * Shows one entity type's favorites and/or notes as a sectioned list, with a display-only entity
 * spinner, an optional sort/filter spinner, pull-to-refresh sync and floating export or navigation
 * controls. The host sets the filter adapter and list type. showErrorToast writes these, together
 * with the selected filter type, into every query provider and then restarts the loaders.
 * onLoadFinished hands each cursor to its adapter, and handleEmptyList then sets isListEmpty,
 * which decides whether sync, the spinner header and the floating controls appear. Sync broadcasts
 * and favorite changes, received on the main thread, trigger the same rebuild.
 */
package com.sollezo.favorites;

import android.content.Loader;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.MultiAdapter;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.listview.ListViewFragment;
import com.sollezo.listview.ListViewFragmentUtils;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.MainActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.map.navigation.favorites.FavoritesNavigationUtils;
import com.sollezo.map.navigation.favorites.MapFavoritesNavigationManager;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.Utils;
import com.sollezo.widget.floatingbutton.CustomFloatingActionButton;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;
import com.sollezo.widget.floatingbutton.FloatingActionMenuUtils;
import com.sollezo.widget.floatingbutton.library.FloatingActionButton;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Instrumented
public class FavoriteEntityListViewFragment extends ListViewFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    /**
     * The selected sort/filter choice. It stays null until a FavoritesFilterItem is picked, and
     * showErrorToast pushes it into every adapter and query provider.
     */
    FavoritesFilterItem.FavoritesFilterType filterType = null;

    /**
     * Items for the third spinner. When this is set, the list header is always allowed, and the
     * spinner is shown if the adapter has any item.
     */
    private MultiAdapter filterAdapter;
    /**
     * Which favorites subset to query. It is passed to FavoriteEntityUtils.getFavoriteListQuery,
     * which returns null when this is null, so the first provider's query becomes null.
     */
    private DatabaseEntityHelper.DatabaseEntityAliases listType;

    /**
     * Search box, toolbar search and top text are all turned off here. The filter adapter and list
     * type are set afterwards through their setters.
     */
    public static FavoriteEntityListViewFragment newInstance(Meglink meglink) {
        FavoriteEntityListViewFragment f = new FavoriteEntityListViewFragment();

        f.setMeglink(meglink);
        f.setShowSearchBox(false);
        f.setShowToolbarSearch(false);
        f.setShowTopListViewText(false, null);

        return f;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Query providers are rewritten and loaders restarted before the superclass's
        // activity-created handling runs, so the providers already carry the favorites query and
        // filter settings at that point.
        showErrorToast();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ArrayList<String> favoriteBoothList = MapFavoritesNavigationManager.getInstance(getActivity()).getFavoriteBoothUuidsList();
        // The navigation button is set up only for booth lists, only when favorites navigation is
        // enabled, and only when more than one booth is favorited.
        if(CurrentEventConfigurationProvider.isFavoritesNavigationEnabled() && getEntity() != null && getEntity().equals(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH)
                && favoriteBoothList != null && favoriteBoothList.size() > 1) {
            configureFavoritesNavigationButton(view);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        configureDrawerIndicatorVisibility(false);

        configureFilterSpinnerView();

        if(swipeRefreshLayout != null) {
            // Pull-to-refresh is allowed only when the last-sync layout is, which needs a swipe
            // layout and a non-empty list.
            swipeRefreshLayout.setEnabled(isLastSyncLayoutEnabled());
        }

        if (isLastSyncLayoutEnabled()) {
            configureLastSyncView(false);
            // With both flags false no sync is started here. syncFavoritesAndNotes either shows
            // the content sync dialog or refreshes the last-sync view.
            syncFavoritesAndNotes(false, false);
        }

        configureFloatingControls();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the refresh indicator and its cached drawing and animation when the fragment
        // pauses.
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.destroyDrawingCache();
            swipeRefreshLayout.clearAnimation();
        }
        // Hides whichever floating control configureFloatingControls would choose. The same test
        // is re-evaluated, so booth navigation resets and hides the menu, and every other case
        // hides the single button.
        if(isFavoritesNavigationActive()) {
            CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();
            if(floatingActionsMenu == null) {
                return;
            }
            floatingActionsMenu.reset();
            handleFloatingActionsMenuVisibility(View.GONE);
        } else {
            handleFloatingButtonVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v.getId() == R.id.favorites_navigation_layout) {
            // The dialog is closed first. The favorite booth locations are then joined into a
            // comma-separated list inside a favorites_navigation meglink, which FragmentLauncher
            // opens.
            dismiss();
            String boothsLocationsUuidListString = Utils.getCommaSeparatedListFromString(
                    MapFavoritesNavigationManager.getInstance(getActivity()).getFavoritesBoothLocationUuidList());
            String entityMeglink = "meglink://favorites_navigation|" + boothsLocationsUuidListString;
            FragmentLauncher.handleMeglink(getActivity(),new Meglink(entityMeglink));
        }
        // Floating buttons carry the string form of a resource id as their tag, the same value
        // passed when they are built, so the tag rather than the view id selects the action. The
        // share tag logs an export event and runs ExportFavoritesTask for the current entity.
        if (Integer.toString(R.id.share).equals(v.getTag())) {
            String meglink = MeglinkUtils.getCollectionMeglink(getEntity());
            LoggingUtils.logEvent(getActivity(),getMegLink() != null ? getMegLink().getLink() : null,"export", "export_favorites",meglink);
            ExportFavoritesTask exportTask = new ExportFavoritesTask(getActivity(), getEntity());
            AsyncTaskInstrumentation.execute(exportTask);
        } else if(Integer.toString(R.id.favorites_navigation).equals(v.getTag())) {
            // The navigation tag opens a booth-selection dialog fragment instead of launching
            // navigation directly.
            FavoritesNavigationUtils.getMapNavigationFavoritesListFragment(getActivity(), false, true, false).show(getActivity().getFragmentManager(), "mapFavoriteBoothSelect");
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh shows the indicator and forces the sync check. It is the only caller in
        // this class that actually starts a sync.
        syncFavoritesAndNotes(true, true);
    }

    @Override
    public boolean isLastSyncLayoutEnabled() {

        // Sync UI needs a swipe layout and at least one row. When either is missing, the
        // superclass rule is not consulted.
        if (swipeRefreshLayout == null) {
            return false;
        }

        if (isListEmpty) {
            return false;
        }

        return super.isLastSyncLayoutEnabled();
    }

    @Override
    public boolean canDisplayListHeader() {
        // A set filter adapter allows the list header regardless of what the superclass decides.
        if (filterAdapter != null)
            return true;
        return super.canDisplayListHeader();
    }

    @Override
    public boolean handleSpinnerItemSelected(String meglinkUrl, int position) {
        // A pending restore of the last selection (applyLastSelectedItem) completes only when the
        // spinner reports that same position. Any other position is still applied as a filter, but
        // it is not stored as the selection.
        if (!applyLastSelectedItem || position == getSpinnerItemSelected()) {
            applyLastSelectedItem = false;
            setSpinnerItemSelected(position);
        }
        // filterAdapter must be non-null here. This fragment registers itself as the spinner
        // listener only when the adapter is set.
        Object itemSelected = filterAdapter.getItem(position);
        // Any text filter is cleared. A FavoritesFilterItem choice rebuilds the queries and
        // restarts the loaders; any other item returns false and leaves filterType unchanged.
        filter = null;
        if (itemSelected instanceof FavoritesFilterItem) {
            FavoritesFilterItem filterItem = (FavoritesFilterItem) itemSelected;
            filterType = filterItem.getFilterType();
            showErrorToast();
            return true;
        }
        return false;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Loaders 999 and 1000 are ignored here, and the superclass handler is not called for any
        // loader.
        if (loader.getId() == 999 || loader.getId() == 1000) {
            return;
        }

        // Other loader ids index into the query-provider vector, one adapter per id. Ids past its
        // end are dropped without touching the UI.
        if (loader.getId() < getQueryProviderVector().size()) {
            CustomSimpleCursorAdapter adapter = getQueryProviderVector().get(loader.getId());
            adapter.changeCursor(data);
            // The outer adapter is notified so that it re-reads the section cursor that just
            // changed.
            MainUtils.notifyAdapters(getActivity(), Collections.singletonList(this.getAdapter()));

            if (getView() != null) {
                getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }

            // The empty state is decided after the cursor swap, and the floating controls are
            // configured after that, because both depend on isListEmpty.
            handleEmptyList();
            configureFloatingControls();
        }

    }

    @Override
    public void configureFilterSpinnerView() {

        if (getView() == null) return;
        View headerView = getFilterSpinnerView(getView());
        if (headerView == null) return;
        setSpinnerHeaderVisibility(View.VISIBLE);
        // The first spinner only shows the entity title. It is disabled and not clickable, so the
        // entity type cannot be changed from here.
        headerView.findViewById(R.id.first_spinner_layout).setVisibility(View.VISIBLE);

        MultiAdapter multiAdapter = ListViewFragmentUtils.getTextMultiAdapter(getActivity(), MeglinkUtils.getTitleForEntity(getEntity(), null));
        Spinner mSpinnerChooseEntityType = (Spinner) headerView.findViewById(R.id.first_spinner);
        mSpinnerChooseEntityType.setVisibility(View.VISIBLE);
        mSpinnerChooseEntityType.setClickable(false);
        mSpinnerChooseEntityType.setEnabled(false);
        mSpinnerChooseEntityType.setAdapter(multiAdapter);
        mSpinnerChooseEntityType.setClickable(false);

        // The sort/filter spinner appears only when the adapter has at least one item. Its
        // selections come back through onItemSelected.
        if (filterAdapter != null && filterAdapter.getCount() > 0) {

            headerView.findViewById(R.id.third_spinner_layout).setVisibility(View.VISIBLE);
            Spinner mSpinnerChooseSorting = (Spinner) headerView.findViewById(R.id.third_spinner);
            mSpinnerChooseSorting.setVisibility(View.VISIBLE);
            mSpinnerChooseSorting.setOnItemSelectedListener(this);
            mSpinnerChooseSorting.setAdapter(filterAdapter);
            ImageView sortingSpinnerArrow = (ImageView) headerView.findViewById(R.id.third_spinner_arrow);
            sortingSpinnerArrow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void handleEmptyList() {
        // isListEmpty must be set before isLastSyncLayoutEnabled is called, because that check
        // returns false for an empty list.
        isListEmpty = isCursorAdaptersEmpty();

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(isLastSyncLayoutEnabled());
        }

        setSpinnerHeaderVisibility(isListEmpty ? View.GONE : View.VISIBLE);

        if (getView() != null) {
            getView().findViewById(android.R.id.list).setVisibility(isListEmpty ? View.GONE : View.VISIBLE);
        }

        // An empty result hides the list, the header and the last-sync layout, shows the empty
        // text and hides the progress bar.
        if (isListEmpty) {
            hideLastSyncLayout();

            if (this.emptyTextView != null) {
                emptyTextView.setVisibility(View.VISIBLE);
                emptyTextView.setText(getEmptyListText());
            }

            if (getView() != null) {
                getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }

        } else {
            showLastSyncLayout();
            // A non-empty result scrolls back to the top, so a new filter or sync starts from the
            // first row.
            this.getListView().smoothScrollToPosition(0);

            if (emptyTextView != null) {
                emptyTextView.setVisibility(View.GONE);
            }
        }
    }


    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent event) {
        // The superclass still handles every event. A null event or action stops only the extra
        // handling below.
        super.handleBroadcastEvent(event);

        if (event == null)
            return;

        BroadcastEvent.BroadcastEventAction broadcastEventAction = event.getBroadcastEventAction();
        if (broadcastEventAction == null)
            return;

        // A finished sync refreshes the last-sync text and then rebuilds the queries. A favorite
        // state change only rebuilds.
        if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.SYNC_FINISHED) {
            configureLastSyncView(false);
            updateBottomAdView();

        } else if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.ITEM_FAVORITED_STATE_CHANGED) {
            updateBottomAdView();

        } else if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.SYNC_FAILED) {
            configureLastSyncView(false);
            hideSyncRefresh();
            Bundle bundle = event.getBundle();
            if (bundle == null)
                return;
            // When a flag is missing from the bundle, downloading offline data defaults to false
            // and the visible-data message defaults to true. With no bundle at all, no error
            // message is shown.
            boolean downloadOfflineData = bundle.getBoolean("BROADCAST_SECOND_PARAM", false);
            boolean needVisibleDataMessage = bundle.getBoolean("BROADCAST_PARAM", true);
            displayContentSyncErrorMessage(getActivity(), downloadOfflineData, needVisibleDataMessage);
        }
    }

    /**
     * Stops the refresh indicator, rewrites every query provider and restarts the loaders through
     * showErrorToast, then calls updateFragment.
     */
    private void updateBottomAdView() {
        hideSyncRefresh();
        showErrorToast();
        updateFragment();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner selections carry no meglink, so null is passed.
        handleSpinnerItemSelected(null, position);
    }

    /**
     * When nothing is selected, the current filter stays in place.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Set by the host after newInstance. The adapter is read when onResume builds the header.
     */
    public void setFavoritesFilterAdapter(MultiAdapter filterAdapter) {
        this.filterAdapter = filterAdapter;
    }

    /**
     * Must be set before the queries are built; otherwise the first provider's query is set to
     * null.
     */
    public void setFavoriteListType(DatabaseEntityHelper.DatabaseEntityAliases listType) {
        this.listType = listType;
    }

    private void configureFavoritesNavigationButton(View rootView) {
        if(rootView == null) {
            return;
        }
        View favoritesNavigationLayout = rootView.findViewById(R.id.favorites_navigation_layout);
        // Visibility follows isShowMapFavoritesNavigationButton. Clicks return to onClick and are
        // matched by the layout's id.
        favoritesNavigationLayout.setVisibility(isShowMapFavoritesNavigationButton() ? View.VISIBLE : View.GONE);

        favoritesNavigationLayout.setOnClickListener(this);

        TextView favoritesNavigationText = (TextView) rootView.findViewById(R.id.favorites_navigation_text);
        if(favoritesNavigationText != null) {
            // The text and icon, when present, are tinted with the event's primary colour.
            favoritesNavigationText.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }

        ImageView favoritesNavigationIcon = (ImageView) rootView.findViewById(R.id.favorites_navigation_icon);
        if(favoritesNavigationIcon != null) {
            favoritesNavigationIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }

    }

    /**
     * For each adapter, this passes on the filter type, derives the section, sort and filter
     * columns from the entity and filter type, and turns on section headers. Only the first
     * adapter gets the favorites/notes query for listType; every other adapter gets a condition
     * that the entity's UUID is null. Loaders restart even when there are no providers.
     */
    private void showErrorToast() {

        if (getQueryProviderVector() != null) {
            for (int i = 0; i < getQueryProviderVector().size(); i++) {
                CustomSimpleCursorAdapter adapter = getQueryProviderVector().get(i);

                ListQueryProvider queryProvider = adapter.getQueryProvider();
                adapter.setFavoriteFilterType(filterType);
                queryProvider.sectionColumnName = FavoritesUtils.getSectionColumnFromFavoriteFilterType(queryProvider.entity,filterType);
                queryProvider.sortOrder = FavoritesUtils.getFavoritesFilterSortOrder(queryProvider.entity, filterType);
                queryProvider.filterColumn = FavoritesUtils.getSectionColumnFromFavoriteFilterType(queryProvider.entity, filterType);
                String entityAliasesQuery = FavoriteEntityUtils.getFavoriteListQuery(getActivity(),queryProvider.entity, listType);
                if(i == 0){
                    queryProvider.query = entityAliasesQuery;
                }else {
                    queryProvider.query = getEntity()+ "." + EntityColumns.UUID + " is null";
                }
                adapter.setDisplaySection( true, FavoritesUtils.getSectionColumnFromFavoriteFilterType(queryProvider.entity, filterType));
                MainUtils.notifyAdapters(getActivity(), Collections.singletonList(adapter));

            }

        }
        restartListLoaders();
    }

    public void syncFavoritesAndNotes(final boolean isPullToRefresh, boolean forceSyncCheck) {

        // The indicator is turned on only for pull-to-refresh, and only if it is not already
        // refreshing.
        if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing() && isPullToRefresh) {
            swipeRefreshLayout.setRefreshing(true);
        }

        // When SyncManager reports that it showed its content sync dialog, nothing more happens
        // here and the last-sync view is left untouched.
        if ((SyncManager.getInstance(getActivity()).showContentSyncDialog(getActivity(), true, forceSyncCheck))) {
            return;
        }

        // Refreshes the last-sync view and starts a sync only for pull-to-refresh. SYNC_FINISHED
        // and SYNC_FAILED broadcasts are handled in handleBroadcastEvent.
        configureLastSyncView(true);

        if (isPullToRefresh) {
            SyncManager.getInstance(getActivity()).startSync(isPullToRefresh);
        }
    }

    private void hideSyncRefresh() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void setSpinnerHeaderVisibility(int visibility) {

        // Does nothing before the view exists or when the layout has no spinner header.
        if (getView() == null)
            return;

        View spinnerHeaderLayout = getView().findViewById(R.id.spinnerHeaderLayout);
        if (spinnerHeaderLayout == null)
            return;
        spinnerHeaderLayout.setVisibility(visibility);

    }

    private boolean isFavoritesNavigationActive() {
        // Requires a non-empty booth list, favorites navigation enabled and more than one
        // favorited booth. onPause and configureFloatingControls both rely on this test.
        return !isListEmpty && getEntity() != null && getEntity().equals(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH)
                && CurrentEventConfigurationProvider.isFavoritesNavigationEnabled()
                && MapFavoritesNavigationManager.getInstance(getActivity()).getFavoriteBoothUuidsList().size() > 1;
    }

    private void configureFloatingControls() {
        // Booth lists with navigation get a multi-button menu; every other list gets the single
        // export button.
        if(isFavoritesNavigationActive()) {
            configureFloatingMenu();
        } else {
            configureFloatingButton();
        }
    }

    @Override
    public void configureFloatingMenu() {
        // The activity must be a BaseActivity. When it has no menu, configuration is skipped.
        CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();
        if(floatingActionsMenu == null) {
            return;
        }
        if(floatingActionsMenu.getListOfFloatingButtons().size() > 0) {
            // Existing buttons are cleared first, so repeated calls, such as the one after each
            // load, do not add duplicates.
            floatingActionsMenu.reset();
        }
        if(getListView() != null) {
            floatingActionsMenu.attachToListView(getListViewScrollDetector());
        }
        // When this is reached through configureFloatingControls, both conditions hold and the
        // menu gets both the export and navigation buttons.
        if(!isListEmpty) {
            FloatingActionButton exportButton = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.share),
                    LocalizationManager.getString("export_text"), R.drawable.action_email, CurrentEventConfigurationProvider.getEventPrimaryColor());
            exportButton.setOnClickListener(this);
            floatingActionsMenu.addButton(exportButton);
        }
        if(isFavoritesNavigationActive()) {
            FloatingActionButton navigationButton = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.favorites_navigation),
                    LocalizationManager.getString("favorites_navigation"), R.drawable.action_navigation, CurrentEventConfigurationProvider.getEventPrimaryColor());
            navigationButton.setOnClickListener(this);
            floatingActionsMenu.addButton(navigationButton);
        }

        // A menu with no buttons is hidden.
        if(floatingActionsMenu.getListOfFloatingButtons().size() == 0) {
            handleFloatingActionsMenuVisibility(View.GONE);
        } else {
            handleFloatingActionsMenuVisibility(View.VISIBLE);
        }
    }

    @Override
    public void configureFloatingButton() {

        if(getActivity() == null) {
            return;
        }

        // Here the activity must be a MainActivity, which supplies the single button.
        CustomFloatingActionButton floatingActionButton = ((MainActivity) getActivity()).getFloatingActionButton();
        if (floatingActionButton == null) return;

        if(getListView() != null) {
            floatingActionButton.attachToListView(getListViewScrollDetector());
        }

        // The single button always acts as export and is tagged with the share id that onClick
        // checks. Its email icon is tinted with the primary colour on a white background, which
        // turns dark grey when pressed.
        if (!isListEmpty) {
            floatingActionButton.setOnClickListener(this);
            floatingActionButton.setTag(Integer.toString(R.id.share));
            floatingActionButton.setSize(0);
            Drawable drawable = getActivity().getResources().getDrawable(R.drawable.action_email);
            drawable.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
            floatingActionButton.setIconDrawable(drawable);
            floatingActionButton.setColorNormal(getResources().getColor(android.R.color.white));
            floatingActionButton.setColorPressed(getResources().getColor(android.R.color.darker_gray));
            handleFloatingButtonVisibility(View.VISIBLE);
        } else {
            handleFloatingButtonVisibility(View.GONE);
        }


    }

}
