/*
 * Shows the favorites list, favorites and notes by default, with its queries, section headers and
 * sort order set by the filter chosen in a spinner. Each filter change or sync event runs
 * createOverlayDialog, which rewrites the query of every cursor adapter in the inherited query
 * provider vector and restarts the list loaders. onLoadFinished then swaps in each cursor, works
 * out whether the list is empty and rebuilds the floating menu. The listEmpty field set by
 * handleEmptyList gates the last-sync layout, pull-to-refresh and the export buttons, so it has to
 * be updated before those are configured. Pull-to-refresh starts a sync, and sync broadcasts stop
 * the refresh indicator and reload the list.
 */
package com.sollezo.favorites;

import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.MultiAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.listview.ListViewFragmentUtils;
import com.sollezo.listview.SessionsListViewFragment;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.map.navigation.favorites.MapFavoritesNavigationManager;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.AndroidPermissionsUtils;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.Utils;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;
import com.sollezo.widget.floatingbutton.FloatingActionMenuUtils;
import com.sollezo.widget.floatingbutton.library.FloatingActionButton;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Instrumented
public class SessionFavoriteListViewFragment extends SessionsListViewFragment implements View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Filter chosen in the favorites spinner; it is null until a FavoritesFilterItem is selected.
     * Null or anything but BY_DATE gives every tab after the first a query of rows with a null
     * uuid.
     */
    FavoritesFilterItem.FavoritesFilterType favoritesFilterType = null;
    /**
     * Set from outside through setFavoritesFilterAdapter. When it is non-null the list header is
     * allowed, and if it has items the third spinner is shown. handleSpinnerItemSelected reads
     * items from it, so it must be set before a selection arrives.
     */
    private MultiAdapter favoritesFilterAdapter = null;
    /**
     * Passed to FavoriteEntityUtils.getFavoriteListQuery on each query rebuild.
     */
    private  DatabaseEntityHelper.DatabaseEntityAliases favoriteListType = DatabaseEntityHelper.DatabaseEntityAliases.FAVORITES_AND_NOTES;
    /**
     * Assigned only by handleEmptyList from the cursor adapters; read by isLastSyncLayoutEnabled
     * and configureFloatingMenu.
     */
    private boolean listEmpty = false;

    public static SessionFavoriteListViewFragment newInstance(Meglink meglink) {
        SessionFavoriteListViewFragment sessionFavoriteListViewFragment = new SessionFavoriteListViewFragment();
        sessionFavoriteListViewFragment.setMeglink(meglink);
        sessionFavoriteListViewFragment.setShowSearchBox(false);
        sessionFavoriteListViewFragment.setShowToolbarSearch(false);
        sessionFavoriteListViewFragment.setShowTopListViewText(false, null);
        sessionFavoriteListViewFragment.setShowRecommendation(false);
        sessionFavoriteListViewFragment.setIsFavoriteList(true);
        return sessionFavoriteListViewFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Queries are set up for the current filter before the superclass call.
        // createOverlayDialog skips the adapter loop while the query provider vector is still null
        // and then restarts the loaders.
        createOverlayDialog();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        configureDrawerIndicatorVisibility(false);
        configureFilterSpinnerView();
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(isLastSyncLayoutEnabled());
        }

        // With showLastSync false, syncFavoritesAndNotes only checks through the sync dialog
        // whether a sync can start and marks the last-sync view. It does not call startSync, so
        // resuming alone never starts a sync.
        if (isLastSyncLayoutEnabled()) {
            configureLastSyncView(false);
            syncFavoritesAndNotes(false, false);
        }
        // Runs on every resume because onPause resets and hides the activity's shared floating
        // menu.
        configureFloatingMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.destroyDrawingCache();
            swipeRefreshLayout.clearAnimation();
        }

        // The hosting activity must be a BaseActivity; the cast fails otherwise.
        CustomFloatingActionsMenu floatingActionMenu = ((BaseActivity)getActivity()).getFloatingActionsMenu();
        if (floatingActionMenu == null) {
            return;
        }

        // The menu is owned by the activity, so it is reset and hidden while this fragment is
        // paused, and configureFloatingMenu rebuilds it on resume.
        floatingActionMenu.reset();
        handleFloatingActionsMenuVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if(view == null){
            return;
        }

        if(view.getId() == R.id.favorites_navigation_layout){
            dismiss();

            // The link carries the favorites' booth location uuids joined by commas. Execution
            // then falls through to the tag checks below.
            String favoritesNavigationLink = "meglink://favorites_navigation|" + Utils.getCommaSeparatedListFromString(MapFavoritesNavigationManager.getInstance(getActivity()).getFavoritesBoothLocationUuidList());
            FragmentLauncher.handleMeglink(getActivity(), new Meglink(favoritesNavigationLink));
        }

        // Floating menu buttons are matched by their tag, which configureFloatingMenu sets to the
        // R.id value written as a decimal string, not by view id.
        if (Integer.toString(R.id.share).equals(view.getTag())) {
            // The collection meglink is built only for the log entry; the export task is given the
            // entity itself.
            String exportLink = MeglinkUtils.getCollectionMeglink(getEntity());

            LoggingUtils.logEvent(getActivity(), getMegLink() != null ? getMegLink().getLink() : null, "export", "export_favorites", exportLink);
            new ExportFavoritesTask(getActivity(), getEntity()).execute();
        } else if(Integer.toString(R.id.add_to_calendar).equals(view.getTag())) {

            String exportLink = MeglinkUtils.getCollectionMeglink(getEntity());

            LoggingUtils.logEvent(getActivity(), null, "export", "add_to_calendar", exportLink);

            // When this returns false nothing is added now. onRequestPermissionsResult calls
            // bulkAddToCalendar once a grant arrives for request code 456 or 789.
            if (!AndroidPermissionsUtils.isWriteCalendarPermissionGranted(getActivity(), this)) {
                return;
            }

            DateTimeUtils.bulkAddToCalendar(getActivity());
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh is the path that both shows the refresh indicator and calls startSync,
        // with the sync dialog allowed.
        syncFavoritesAndNotes(true, true);
    }

    /**
     * Hides the last sync layout while the list is empty.
     */
    @Override
    public boolean isLastSyncLayoutEnabled() {
        if (swipeRefreshLayout == null) {
            return false;
        }

        if (listEmpty) {
            return false;
        }

        return super.isLastSyncLayoutEnabled();
    }

    @Override
    public boolean canDisplayListHeader(){
        // Any filter adapter, even an empty one, allows the header.
        if(favoritesFilterAdapter != null){
            return true;
        }
        else {
            return super.canDisplayListHeader();
        }
    }

    @Override
    public boolean handleSpinnerItemSelected(String sectionKey, int itemIndex) {
        // While applyLastSelectedItem is set, a callback for an index other than the stored one
        // leaves both the flag and the stored selection unchanged. The filter below is still taken
        // from the new index.
        if(!applyLastSelectedItem || itemIndex == getSpinnerItemSelected()) {
            applyLastSelectedItem = false;
            setSpinnerItemSelected(itemIndex);
        }

        // Get the current selected filter type
        Object selectedObject = favoritesFilterAdapter.getItem(itemIndex);
        filter = null;

        if(selectedObject instanceof FavoritesFilterItem){
            favoritesFilterType = ((FavoritesFilterItem) selectedObject).getFilterType();
            // onLoadFinished restores listItemFirstVisiblePosition after the reload, so zero makes
            // the regrouped list open at its top.
            setListItemFirstVisiblePosition(0);
            createOverlayDialog();
            return true;
        }

        // Any other item type leaves the filter type and the queries unchanged.
        return false;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Loaders 999 and 1000 are ignored here. They return before the cursor swap, the
        // empty-list check and the floating menu setup.
        boolean isUI = loader.getId() == 999 || loader.getId() == 1000;

        if (isUI) {
            return;
        }

        // Loader ids double as indexes into the query provider vector, so loader 2 feeds adapter
        // 2. An id outside the vector skips the cursor work but still reaches
        // configureFloatingMenu.
        if (loader.getId() < getQueryProviderVector().size()) {
            getQueryProviderVector().get(loader.getId()).changeCursor(data);
            MainUtils.notifyAdapters(this.getActivity(), Arrays.<Object>asList(getAdapter()));

            if (getView() != null) {
                getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }
            // This must run before configureFloatingMenu at the end, because the menu adds its
            // export buttons only when listEmpty is false.
            handleEmptyList();
            // Restores the stored position. In the BY_DATE case updateBottomAdView changes that
            // position afterwards and applies it with a delayed post.
            listView.setSelection(listItemFirstVisiblePosition);

            // The jump to today applies only to a non-empty cursor in the BY_DATE filter. The
            // other filters still reach configureFloatingMenu.
            if ((data != null) && (data.getCount() > 0)) {
                if (favoritesFilterType != null && favoritesFilterType.equals(FavoritesFilterItem.FavoritesFilterType.BY_DATE)) {
                    updateBottomAdView();
                }
            }
        }
        configureFloatingMenu();
    }

    private void updateBottomAdView() {
        try {
            // Runs only while the last selected position equals the first visible one. Both are
            // set to the same index below, so the check passes again on the next load with this
            // filter.
            if(lastSelectedSingleListPosition == listItemFirstVisiblePosition){
                // Scroll to the start of the current day
                int timeIndex = getScrollToTimePosition(DateTimeUtils.getStartOfCurrentDayInMillis());
                lastSelectedSingleListPosition = timeIndex;
                setListItemFirstVisiblePosition(timeIndex);

                // The list was already positioned from the old value in onLoadFinished, so the new
                // index is applied 500 ms later on the main looper. Example: if today's first row
                // is at index 12, both positions become 12 and the list selects row 12 after the
                // delay.
                final int selectTimeIndex = timeIndex;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        selectTimeIndex(selectTimeIndex);
                    }
                }, 500);

            }
        }
        catch (Exception e){
            // A failure while finding today's row is printed and ignored, leaving the list at the
            // restored position.
            e.printStackTrace();
        }

    }

    private void selectTimeIndex(int indexToSelect){
        listView.setSelection(indexToSelect);
    }

    @Override
    public void handleEmptyList(){
        // listEmpty is assigned first because isLastSyncLayoutEnabled, called next, returns false
        // for an empty list.
        listEmpty = isCursorAdaptersEmpty();

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(isLastSyncLayoutEnabled());
        }

        // The spinner header, the list, the last-sync layout and the empty text all switch on the
        // same flag, so an empty list shows the empty text in place of the list and its header.
        selectDayIndex(listEmpty ? View.GONE : View.VISIBLE);

        if (getView() != null) {
            getView().findViewById(android.R.id.list).setVisibility(listEmpty ? View.GONE : View.VISIBLE);
        }

        if (listEmpty) {
            hideLastSyncLayout();

            if (emptyTextView != null) {
                emptyTextView.setVisibility(View.VISIBLE);
                emptyTextView.setText(getEmptyListText());
            }
        } else {
            showLastSyncLayout();
            if (emptyTextView != null) {
                emptyTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void configureFilterSpinnerView() {

        // Returns early until the view exists; onResume calls this each time, so a later resume
        // fills the spinners.
        if (getView() == null) {
            return;
        }

        View filterSpinnerLayout = getFilterSpinnerView(getView());
        if (filterSpinnerLayout == null) {
            return;
        }

        selectDayIndex(View.VISIBLE);

        // Set the first spinner
        View linearLayoutName = filterSpinnerLayout.findViewById(R.id.first_spinner_layout);
        linearLayoutName.setVisibility(View.VISIBLE);

        // The first spinner only displays the entity's title and is made unclickable, so it cannot
        // be opened.
        MultiAdapter nameAdapter = ListViewFragmentUtils.getTextMultiAdapter(getActivity(), MeglinkUtils.getTitleForEntity(getEntity(), null));
        Spinner nameSpinner = (Spinner) filterSpinnerLayout.findViewById(R.id.first_spinner);
        nameSpinner.setVisibility(View.VISIBLE);
        nameSpinner.setAdapter(nameAdapter);
        nameSpinner.setClickable(false);

        // Set the favorites filter spinner
        if ((favoritesFilterAdapter != null) && (favoritesFilterAdapter.getCount() > 0)) {
            View linearLayoutFavoritesFilter = filterSpinnerLayout.findViewById(R.id.third_spinner_layout);
            linearLayoutFavoritesFilter.setVisibility(View.VISIBLE);
            Spinner favoritesFilterSpinner = (Spinner) filterSpinnerLayout.findViewById(R.id.third_spinner);
            favoritesFilterSpinner.setVisibility(View.VISIBLE);
            favoritesFilterSpinner.setOnItemSelectedListener(this);
            favoritesFilterSpinner.setAdapter(favoritesFilterAdapter);
            // show the spinner arrow
            ImageView favoritesFilterSpinnerArrow = (ImageView) filterSpinnerLayout.findViewById(R.id.third_spinner_arrow);
            favoritesFilterSpinnerArrow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Both known request codes lead to the same calendar export; any other code is left to the
        // superclass.
        switch (requestCode) {
            case 456: {
                // Return if request cancelled or permission not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DateTimeUtils.bulkAddToCalendar(getActivity());
                }
                break;
            }

            case 789: {
                // Return if request cancelled or permission not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DateTimeUtils.bulkAddToCalendar(getActivity());
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @SuppressWarnings("unused")
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEventInfo) {
        // The superclass sees every event, null included, before the checks below.
        super.handleBroadcastEvent(broadcastEventInfo);
        if (broadcastEventInfo == null) {
            return;
        }

        BroadcastEvent.BroadcastEventAction broadcastEventAction = broadcastEventInfo.getBroadcastEventAction();

        if (broadcastEventAction == null) {
            return;
        }

        // Both this branch and ITEM_FAVORITED_STATE_CHANGED go through showErrorToast, which stops
        // the refresh indicator and rebuilds and reloads the queries. Only a finished sync also
        // refreshes the last-sync view.
        if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.SYNC_FINISHED) {
            configureLastSyncView(false);
            showErrorToast();
        }
        else if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.ITEM_FAVORITED_STATE_CHANGED) {
            showErrorToast();
        }
        else if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.SYNC_FAILED) {
            configureLastSyncView(false);
            // Stops the refresh indicator; unlike a finished sync, a failure does not rebuild the
            // queries.
            hasAdditionalFilterItems();

            Bundle broadcastEventExtras = broadcastEventInfo.getBundle();
            // Without extras no message is shown. With extras, a missing second flag defaults to
            // false and a missing first flag to true.
            if (broadcastEventExtras == null) {
                return;
            }

            boolean isWifiSetting = broadcastEventExtras.getBoolean("BROADCAST_SECOND_PARAM", false);
            boolean showNoContentOnlineMassage = broadcastEventExtras.getBoolean("BROADCAST_PARAM", true);
            displayContentSyncErrorMessage(getActivity(), isWifiSetting, showNoContentOnlineMassage);
        }
    }

    /**
     * Stops the refresh indicator, rebuilds every adapter query for the current filter and
     * restarts the loaders, then calls updateFragment.
     */
    private void showErrorToast() {
        hasAdditionalFilterItems();
        createOverlayDialog();
        updateFragment();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner positions map directly onto favoritesFilterAdapter items; no section key is
        // passed.
        handleSpinnerItemSelected(null, position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Call before the view is configured; configureFilterSpinnerView, run in onResume, attaches
     * this adapter to the third spinner.
     */
    public void setFavoritesFilterAdapter(MultiAdapter favoritesFilterAdapter){
        this.favoritesFilterAdapter = favoritesFilterAdapter;
    }

    /**
     * The new type is used only when createOverlayDialog next builds the queries; it does not
     * reload the list by itself.
     */
    public void setFavoriteListType(DatabaseEntityHelper.DatabaseEntityAliases newFavoriteListType){
        favoriteListType = newFavoriteListType;
    }

    private void createOverlayDialog() {
        // Get the filter type
        boolean newQuery = favoritesFilterType != null && favoritesFilterType.equals(FavoritesFilterItem.FavoritesFilterType.BY_DATE);

        // Each adapter in the vector is one tab. Its section column, sort order and filter column
        // are all derived from the entity and the filter type, so a filter change regroups every
        // tab.
        if(getQueryProviderVector() != null) {
            for (int index = 0; index < getQueryProviderVector().size(); index++) {
                CustomSimpleCursorAdapter adapter = getQueryProviderVector().get(index);
                ListQueryProvider queryProvider = adapter.getQueryProvider();

                adapter.setFavoriteFilterType(favoritesFilterType);
                queryProvider.sectionColumnName = FavoritesUtils.getSectionColumnFromFavoriteFilterType(queryProvider.entity, favoritesFilterType);
                queryProvider.sortOrder = FavoritesUtils.getFavoritesFilterSortOrder(queryProvider.entity, favoritesFilterType);
                queryProvider.filterColumn = FavoritesUtils.getSectionColumnFromFavoriteFilterType(queryProvider.entity, favoritesFilterType);

                String favoriteListQuery = FavoriteEntityUtils.getFavoriteListQuery(getActivity(), queryProvider.entity, favoriteListType);

                // BY_DATE splits the favorites across the tabs by index through toggleSelectionAt;
                // any other filter keeps every favorite in the first tab.
                if(newQuery){
                    queryProvider.query = toggleSelectionAt(index, favoriteListQuery);
                }
                else{
                    // The other tabs get a condition on a null uuid, so they match only rows whose
                    // uuid is null.
                    if(index == 0){
                        queryProvider.query = favoriteListQuery;
                    }
                    else{
                        // don't show other tabs
                        queryProvider.query = getEntity() + "." + EntityColumns.UUID + " is null";
                    }
                }
                adapter.setDisplaySection(true, FavoritesUtils.getSectionColumnFromFavoriteFilterType(queryProvider.entity, favoritesFilterType));
                // Each adapter is notified right after its settings change, and the loaders
                // restart once after the loop so the new queries are used.
                MainUtils.notifyAdapters(this.getActivity(), Arrays.<Object>asList(adapter));
            }
        }

        restartListLoaders();
    }

    private String toggleSelectionAt(int selectedIndex, String conferenceQuery) {
        String query = conferenceQuery;
        // With sessions and subsessions separated, tabs 0 and 1 get preview-session queries with
        // different flags and tabs 2 and 3 get session queries. More than four tabs leave the base
        // query unchanged.
        if(CurrentEventConfigurationProvider.isSeparateSessionsAndSubsessionsEnabled()) {
            if(getQueryProviderVector().size() > 4){
                return query;
            }
            if(selectedIndex == 0){
                query = DBQueriesProvider.getPreviewSessionsQuery(query, false, true, false);
            }
            else if(selectedIndex == 1){
                query = DBQueriesProvider.getPreviewSessionsQuery(query, false, false, true);
            }
            else if (selectedIndex == 2) {
                query = DBQueriesProvider.getSessionsQuery(query, false, true, false);
                // Session tabs wrap the base query in parentheses and join it with "and". Example:
                // for base X in tab 1 without separation, the result is "(X) and " followed by
                // getSessionsQuery(X). A null base leaves the session query alone.
                if (conferenceQuery != null) {
                    query = "(" + conferenceQuery + ") and " + query;
                }
            }
            else if (selectedIndex == 3) {
                query = DBQueriesProvider.getSessionsQuery(query, false, false, true);
                if (conferenceQuery != null) {
                    query = "(" + conferenceQuery + ") and " + query;
                }
            }
        }
        else{
            // Without the separation there are at most two tabs, tab 0 for previews and tab 1 for
            // sessions. Any index past those returns the base query unchanged.
            if(getQueryProviderVector().size() > 2){
                return query;
            }
            if(selectedIndex == 0){
                query = DBQueriesProvider.getPreviewSessionsQuery(query);
            }
            else if (selectedIndex == 1) {
                query = DBQueriesProvider.getSessionsQuery(query);
                if (conferenceQuery != null) {
                    query = "(" + conferenceQuery + ") and " + query;
                }
            }
        }

        return query;
    }

    public void syncFavoritesAndNotes(boolean showLastSync, boolean showDialog) {
        // The indicator is switched on only for a user-driven refresh, and only if it is not
        // already spinning.
        if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing() && showLastSync) {
            swipeRefreshLayout.setRefreshing(true);
        }

        SyncManager syncManagerInstance = SyncManager.getInstance(getActivity());
        // A true result means the sync cannot start, and the last-sync view is left as it was.
        boolean cannotStart = syncManagerInstance.showContentSyncDialog(getActivity(), true, showDialog);
        if (cannotStart) {
            return;
        }
        configureLastSyncView(true);
        // startSync is reached only with showLastSync true, which in this class is the onRefresh
        // path.
        if (showLastSync) {
            syncManagerInstance.startSync(showLastSync);
        }
    }

    /**
     * Only stops the refresh indicator; called whenever a sync or favorite event arrives.
     */
    private void hasAdditionalFilterItems(){
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Shows or hides the spinner header layout; does nothing before the view exists or if that
     * header is absent.
     */
    private void selectDayIndex(int visibilityState) {
        if (getView() == null) {
            return;
        }

        View headerView = getView().findViewById(R.id.spinnerHeaderLayout);

        if (headerView == null) {
            return;
        }

        headerView.setVisibility(visibilityState);
    }

    @Override
    public void configureFloatingMenu() {
        CustomFloatingActionsMenu floatingActionMenu = ((BaseActivity)getActivity()).getFloatingActionsMenu();
        if (floatingActionMenu == null) {
            return;
        }

        // This runs on every resume and every finished load, so a menu that already has buttons is
        // reset before the export buttons are added.
        if(floatingActionMenu.getListOfFloatingButtons().size()> 0){
            floatingActionMenu.reset();
        }

        if(getListView() != null) {
            floatingActionMenu.attachToListView(getListViewScrollDetector());
        }

        // The export and calendar buttons carry R.id values as string tags, which onClick compares
        // against view.getTag; they are added only for a non-empty list.
        if (!listEmpty) {
            FloatingActionButton shareButton = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.share),
                    LocalizationManager.getString("export_text"),
                    R.drawable.action_email,
                    CurrentEventConfigurationProvider.getEventPrimaryColor());
            shareButton.setOnClickListener(this);
            floatingActionMenu.addButton(shareButton);

            FloatingActionButton addToCalendarButton = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.add_to_calendar),
                    LocalizationManager.getString("add_to_calendar"),
                    R.drawable.action_add_to_calendar,
                    CurrentEventConfigurationProvider.getEventPrimaryColor());
            addToCalendarButton.setOnClickListener(this);
            floatingActionMenu.addButton(addToCalendarButton);
        }
        // Visibility follows the button count after this pass, so the menu is hidden when it ends
        // with no buttons.
        if(floatingActionMenu.getListOfFloatingButtons().size() == 0){
            handleFloatingActionsMenuVisibility(View.GONE);
        }
        else{
            handleFloatingActionsMenuVisibility(View.VISIBLE);
        }

    }
}
