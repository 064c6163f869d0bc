/*
 * Shows a list assembled from several cursor adapters inside one MultiAdapter. Each adapter is
 * loaded through a LoaderManager loader whose ID is its index in queryProviders, and two fixed
 * loader IDs fill the track and booth-location filter spinners. Spinner choices build the filter
 * clause, and search input builds searchQueriesArray; both feed the next restartListLoaders call,
 * and load results drive the empty-list text and the options menu. For document entities the list
 * switches to modal multi-choice. Selected documents go through BulkDocumentDownloadAsyncTask, and
 * on completion they are shared, resolved for download, or deleted locally. onResume starts the
 * list loaders and onPause destroys them, so each visible period begins with fresh queries.
 */
package com.sollezo.listview;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.MultiAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.documents.BulkDocumentDownloadAsyncTask;
import com.sollezo.documents.DocumentsMultiChoiceModeListener;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.fragments.GetFinalRedirectLinkAsyncTask;
import com.sollezo.interfaces.AsyncResponse;
import com.sollezo.interfaces.DocumentsDownloadListener;
import com.sollezo.interfaces.EditDocumentsListener;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.logging.inapp.OnScreenLogging;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.utils.ShareUtils;
import com.sollezo.utils.StorageUtils;
import com.sollezo.widget.CustomSwipeRefreshLayout;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One object serves as loader callback, text watcher, click, scroll, item-click and spinner
 * listener, refresh listener, async-response target and document listener. Each role is wired to
 * its view in onCreateView, onViewCreated or configureFilterSpinnerView.
 */
@Instrumented
public class ListViewFragment
        extends BaseFragment
        implements
        LoaderManager.LoaderCallbacks<Cursor>,
        TextWatcher,
        View.OnClickListener,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener,
        SwipeRefreshLayout.OnRefreshListener,
        AsyncResponse,
        DocumentsDownloadListener,
        EditDocumentsListener {
    /**
     * Loader ID for the track-spinner query. List loaders use IDs 0 to n-1, their queryProviders
     * index, so this fixed ID stays distinct only while fewer than 999 adapters have been added.
     */
    public static final int TRACK_FILTER_QUERY_ID = 999;
    /**
     * Loader ID for the booth-location spinner query. onCreateLoader and onLoadFinished test it
     * and TRACK_FILTER_QUERY_ID before falling through to the list-index branch.
     */
    public static final int LOCATION_FILTER_QUERY_ID = 1000;
    /**
     * Tags set on the header spinners and compared case-insensitively in
     * handleSpinnerItemSelected. The second tag updates the booth-location position, and the third
     * tag, or no tag, updates the track position.
     */
    public static final String LIST_HEADER_SECOND_SPINNER_TAG = "LIST_HEADER_SECOND_SPINNER_TAG";
    public static final String LIST_HEADER_THIRD_SPINNER_TAG = "LIST_HEADER_THIRD_SPINNER_TAG";
    public static final String LIST_HEADER_FIRST_SPINNER_TAG = "LIST_HEADER_FIRST_SPINNER_TAG";
    /**
     * Argument keys read back in onCreateView. newInstance writes all three, so values from the
     * arguments replace whatever the setters stored earlier.
     */
    public static String BUNDLE_SHOW_SEARCH_BOX = "showSearchBox";
    public static String BUNDLE_SHOW_TOP_LIST_VIEW_TEXT = "showTopListViewText";
    public static String BUNDLE_MEGLINK = "meglink";
    /**
     * Track spinner adapter, built in onCreate only when the track filter is enabled.
     * onLoadFinished places the loaded track cursor in its sub-adapter at index 1.
     */
    public MultiAdapter filterAdapter;
    /**
     * Booth-location spinner adapter. Its cursor sub-adapter sits at index 1, or at index 2 when
     * the entity has empty locations.
     */
    public MultiAdapter boothLocationsFilterAdapter;
    public CustomSwipeRefreshLayout swipeRefreshLayout;
    public TextView emptyTextView;
    /**
     * Written by handleEmptyList after each list load. While it is true, onCreateOptionsMenu
     * leaves out the toolbar search view.
     */
    public boolean isListEmpty;
    /**
     * Where-clause built from the spinner selections and passed to every list query in
     * onCreateLoader. Null means that no spinner restricts the rows.
     */
    public String filter;
    /**
     * Search terms taken from the toolbar or the in-list search box. Null means no search is
     * active, and it is reset to null on pause, on collapse and when the search text becomes
     * empty.
     */
    public String[] searchQueriesArray;
    public int listItemFirstVisiblePosition;
    public boolean applyLastSelectedItem;
    public ListView listView;
    /**
     * Shown while a bulk document task runs. It is dismissed by the finished and canceled
     * callbacks, or by its own Cancel button.
     */
    ProgressDialog progressDialog;
    BulkDocumentDownloadAsyncTask documentDownloadTask;
    /**
     * Selection captured in onDocumentAction and read again in onDocumentsDownloadFinished, so the
     * post-processing works on the same UUIDs that started the task.
     */
    ArrayList<String> selectedUuids;
    private String title;
    private String searchBoxHint;
    private boolean showSearchBox = true;
    private boolean showTopListViewText = false;
    private String topListViewText = null;
    private boolean flexibleList;
    /**
     * Combined adapter that the ListView shows. Every adapter passed to addAdapter is added here
     * as well, and onCreateView sets its context and list view again once an activity exists.
     */
    private MultiAdapter mainAdapter = new MultiAdapter(getActivity());
    /**
     * Layout inflated in onCreateView, so setListLayout only has an effect when it is called
     * before the view is created.
     */
    private int listLayout = R.layout.list_view_fragment;
    /**
     * Cursor adapters in the order they were added. An adapter's index is also its loader ID in
     * onCreateLoader, onLoadFinished and onLoaderReset, so entries must keep their positions while
     * loaders run.
     */
    private Vector<CustomSimpleCursorAdapter> queryProviders = new Vector<CustomSimpleCursorAdapter>();
    /**
     * Handles taps outside edit mode. It can be replaced through setOnItemOnClickListener.
     */
    private ListViewItemClickListener itemClickListener = new ListViewItemClickListenerImpl();
    private boolean mapFavoritesNavigationEnabled = false;
    /**
     * Selected spinner positions. handleEmptyList treats position 0 as "no filter chosen" when it
     * picks the empty-list text.
     */
    private int spinnerItemSelected = 0;
    private int boothLocationsSpinnerItemSelected = 0;
    private Meglink meglink;

    /**
     * Runs on the main thread for bus events. NEWS_UPDATED only redraws the adapters, failures are
     * only logged on screen, and an installed package update triggers a full updateFragment for
     * the listed packages.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        super.handleBroadcastEvent(broadcastEvent);

        if (broadcastEvent == null) {
            return;
        }

        BroadcastEvent.BroadcastEventAction broadcastEventAction = broadcastEvent.getBroadcastEventAction();
        if (broadcastEventAction == null) {
            return;
        }

        if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.NEWS_UPDATED) {
            OnScreenLogging.logOnScreen(getActivity(), "NEWS_UPDATED");
            updateAdapters();
        } else if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.NEWS_UPDATE_FAILED) {
            OnScreenLogging.logOnScreen(getActivity(), "NEWS_UPDATE_FAILED");
        } else if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.EVENT_PACKAGE_UPDATE_INSTALLED) {
            Bundle broadcastEventBundle = broadcastEvent.getBundle();

            if (broadcastEventBundle == null) {
                return;
            }

            String packageName = broadcastEventBundle.getString("BROADCAST_PARAM_PACKAGE_NAME");
            if (packageName == null) {
                return;
            }

            // Only these four package names refresh the fragment; updates to any other package are
            // ignored.
            if (packageName.equals("android_i18n") ||
                    packageName.equals("android_table_banner_ads") ||
                    packageName.equals("android_bottom_banner_ads") ||
                    packageName.equals("android_data")) {
                updateFragment();
            }
        }
    }

    /**
     * The meglink is kept both in the field and in the arguments, because onCreateView reloads it
     * from the arguments. The search box and top text are switched off for fragments built here.
     */
    public static ListViewFragment newInstance(Meglink megLink) {
        ListViewFragment f = new ListViewFragment();

        f.setMeglink(megLink);

        Bundle args = f.getArguments();

        if (args == null) {
            args = new Bundle();
        }

        args.putBoolean(BUNDLE_SHOW_SEARCH_BOX, false);
        args.putBoolean(BUNDLE_SHOW_TOP_LIST_VIEW_TEXT, false);
        args.putParcelable(BUNDLE_MEGLINK, megLink);
        f.setArguments(args);

        return f;
    }

    /**
     * Setters called before the view existed only stored their values; this reapplies them now
     * that the views can be found.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Falls back to the localized "search" hint when no hint was set.
        if (TextUtils.isEmpty(searchBoxHint)) {
            searchBoxHint = LocalizationManager.getString("search");
        }

        setShowSearchBox(showSearchBox);
        setSearchBoxHint(searchBoxHint);
        setShowTopListViewText(showTopListViewText, topListViewText);
        setTitle(title);

        // The empty text stays visible until the first list load result reaches handleEmptyList,
        // which then decides whether it shows.
        if (emptyTextView != null) {
            emptyTextView.setVisibility(View.VISIBLE);
        }

        restartFilterLoaders();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root attributes do not depend on the
        // container.
        View fragmentView = View.inflate(getActivity(), listLayout, null);

        // Bundle.getBoolean yields false for a missing key, so arguments that lack the search-box
        // key hide the search box.
        if (getArguments() != null) {
            meglink = getArguments().getParcelable(BUNDLE_MEGLINK);
            showSearchBox = getArguments().getBoolean(BUNDLE_SHOW_SEARCH_BOX);
            showTopListViewText = getArguments().getBoolean(BUNDLE_SHOW_TOP_LIST_VIEW_TEXT);
        }

        setHasOptionsMenu(true);
        // The text watcher is attached only here. Turning the search box on later through
        // setShowSearchBox shows the box, but typing in it does not reload the list.
        if (showSearchBox) {
            EditText edit = (EditText) fragmentView.findViewById(R.id.searchEditBox);
            edit.addTextChangedListener(this);
        }

        listView = (ListView) fragmentView.findViewById(android.R.id.list);
        // A zero cache hint and a transparent selector keep the list from drawing its own press or
        // scroll background over the cells.
        listView.setCacheColorHint(0);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        mainAdapter.setContext(getActivity());
        mainAdapter.setListView(listView);

        // The footer is added as not selectable, and before setAdapter, which older Android
        // releases require for footers.
        View listViewElementView = getListFooterView();
        if (listViewElementView != null) {
            listView.addFooterView(listViewElementView, null, false);
        }
        listView.setAdapter(getAdapter());
        setListView(listView);
        setListViewScrollListener(this);

        swipeRefreshLayout = (CustomSwipeRefreshLayout) fragmentView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorScheme(R.color.swip_refresh_layout_1,
                R.color.swip_refresh_layout_2,
                R.color.swip_refresh_layout_3,
                R.color.swip_refresh_layout_4);
        // The refresh listener is registered, but the layout is disabled just below and onRefresh
        // does nothing, so pull-to-refresh has no effect.
        swipeRefreshLayout.setOnRefreshListener(this);

        swipeRefreshLayout.setEnabled(false);

        // bottom ad view
        View adViewBottom = fragmentView.findViewById(R.id.adViewBottom);
        // The click listener is attached only when the bottom banner is enabled at creation.
        // updateBottomAdView recomputes visibility later without touching the listener.
        if (adViewBottom != null &&
                isBottomAdViewEnabled()) {
            adViewBottom.setVisibility(View.VISIBLE);
            adViewBottom.setOnClickListener(this);
        }

        mainAdapter.setAdViewEnabled(isTableAdViewEnabled());

        // Both search icons take the event's primary color, and the cancel button routes through
        // onClick.
        ImageView searchIcon = (ImageView) fragmentView.findViewById(R.id.searchIcon);
        searchIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
        ImageView closeSearchButton = (ImageView) fragmentView.findViewById(R.id.searchCancelButton);
        closeSearchButton.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
        closeSearchButton.setOnClickListener(this);

        emptyTextView = (TextView) fragmentView.findViewById(R.id.emptyText);
        emptyTextView.setText(getEmptyListText());

        return fragmentView;
    }

    /**
     * Only document entities get modal multi-choice. The documents listener receives the combined
     * adapter and reports chosen actions back to onDocumentAction through the edit-documents
     * listener registered here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DatabaseEntityHelper.DatabaseEntityAliases databaseEntityAliases = getEntity();
        if (databaseEntityAliases == null) {
            return;
        }

        if (!DatabaseUtils.isDocumentEntity(getEntity())) {
            return;
        }

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        DocumentsMultiChoiceModeListener documentsMultiChoiceModeListener = new DocumentsMultiChoiceModeListener(this.getActivity(), this, getAdapter());
        documentsMultiChoiceModeListener.setEditDocumentsListener(this);

        listView.setMultiChoiceModeListener(documentsMultiChoiceModeListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The header is configured only when a filter adapter exists and a filter is enabled.
        // Session entities skip the filter reload here.
        if (canDisplayListHeader()) {
            configureFilterSpinnerView();

            if (getEntity() != null && !DatabaseUtils.isSessionEntity(getEntity())) {
                restartFilterLoaders();
            }
        }

        // Every class except SessionsListViewFragment reloads its list here, which pairs with
        // destroyListLoaders in onPause.
        if (!(this instanceof SessionsListViewFragment)) {
            restartListLoaders();
        }

        updateBottomAdView();
    }

    /**
     * Collapses the toolbar search and drops the search terms, so the list comes back unfiltered
     * by search when the fragment resumes; destroyListLoaders then closes all list cursors.
     */
    @Override
    public void onPause() {
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
        }

        searchQueriesArray = null;

        super.onPause();

        destroyListLoaders();
    }

    /**
     * Clears the adapter registry and swaps in an empty combined adapter. A later view creation
     * therefore starts with no adapters until addAdapter is called again.
     */
    @Override
    public void onDestroy() {
        if (queryProviders != null) {
            queryProviders.clear();
        }

        if (mainAdapter != null) {
            mainAdapter = null;
            mainAdapter = new MultiAdapter(getActivity());
        }

        super.onDestroy();

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setAcceptEvents();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The filter adapters are built only when the entity enables them. isTrackFilterEnabled reads
     * the query of the adapters already added, so its answer depends on addAdapter having been
     * called before this runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (isTrackFilterEnabled()) {
            // tracks adapter
            String allTracksText = LocalizationManager.getString("all_tracks");

            // Booth lists label the "all" choice with the booth-specific string instead of the
            // generic one.
            if (DatabaseUtils.isBoothEntity(getEntity())) {
                allTracksText = LocalizationManager.getString("all_booth_tracks");
            }

            filterAdapter = ListViewFragmentUtils.getTracksAdapter(getActivity(), allTracksText);
        }

        if (isBoothLocationFilterEnabled()) {
            // booth exhibitor location
            boothLocationsFilterAdapter = ListViewFragmentUtils.getBoothLocationsAdapter(getActivity(), getEntity());
        }
    }

    /**
     * The search view is added only when toolbar search is on and the last load was not empty.
     * onLoadFinished invalidates the menu when a non-search load comes back empty, which rebuilds
     * it without search.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        setTitle(title);
        if (showToolbarSearch) {
            if (!isListEmpty) {
                addSearchView(menu);
            }
        }
    }

    /**
     * Re-reads the ad settings, drops the highlighted selection unless edit mode is on, and
     * redraws all adapters without requerying.
     */
    @Override
    public void updateFragment() {
        mainAdapter.setAdViewEnabled(isTableAdViewEnabled());

        updateBottomAdView();

        if (getAdapter() != null) {
            if (!getAdapter().isEditStateEnabled()) {
                getAdapter().removeSelectedItems();
            }
        }

        updateAdapters();
    }

    /**
     * The bottom banner opens the configured link as a meglink and logs it, but only when a link
     * is set. The map halls row opens the maps collection with the map entity title.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view.getId() == R.id.adViewBottom) {
            if (TextUtils.isEmpty(CurrentEventConfigurationProvider.getBottomBannerAdsLink())) {
                return;
            }

            LoggingUtils.logEvent(getActivity(), null, "ads", "open_bottom_banner_link", CurrentEventConfigurationProvider.getBottomBannerAdsLink());
            FragmentLauncher.handleMeglink(getActivity(), new Meglink(CurrentEventConfigurationProvider.getBottomBannerAdsLink()));
        } else if (view.getId() == R.id.open_map_halls_layout) {
            Bundle bundle = new Bundle();
            bundle.putString("TITLE_BUNDLE", MeglinkUtils.getTitleForEntity(DatabaseEntityHelper.DatabaseEntityAliases.MAP, null));
            bundle.putParcelable("MEGLINK_BUNDLE", new Meglink("meglink://maps/collection"));

            FragmentLauncher.handleMeglink(getActivity(), bundle);
        }
    }

    /**
     * The hint is stored first so that onActivityCreated can apply it if the view is not created
     * yet.
     */
    @Override
    public void setSearchBoxHint(String message) {
        searchBoxHint = message;
        if (getView() == null) {
            return;
        }

        EditText editText = (EditText) getView().findViewById(R.id.searchEditBox);
        if (editText == null) {
            return;
        }

        editText.setHint(searchBoxHint);
    }

    /**
     * Clearing the query fires onQueryTextChange with empty text, which resets the search and
     * reloads the full list. Returning false leaves the SearchView's default submit handling in
     * place.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (getView() != null) {
            hideKeyBoard(getView().getWindowToken());
        }

        if (searchView != null) {
            searchView.setQuery("", true);
        }

        return false;
    }

    /**
     * Each change reloads every list loader. Non-empty text keeps the action view expanded and is
     * split by ListViewFragmentUtils into the terms used by the list query.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (!TextUtils.isEmpty(newText)) {
            if (searchMenuItem != null) {
                searchMenuItem.expandActionView();
            }

            searchQueriesArray = ListViewFragmentUtils.getSearchQueriesArray(newText);
        } else {
            searchQueriesArray = null;
        }

        restartListLoaders();

        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        super.onMenuItemActionExpand(item);

        return true;
    }

    /**
     * Collapsing the search hides the keyboard and reloads the list without search terms.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        if (getView() != null) {
            hideKeyBoard(getView().getWindowToken());
        }

        searchQueriesArray = null;

        restartListLoaders();

        return true;
    }

    /**
     * Chooses a query by loader ID, and forceLoad starts each loader immediately instead of
     * waiting for its start cycle.
     */
    @SuppressWarnings("deprecation")
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == TRACK_FILTER_QUERY_ID) {
            if (getEntity() == null) {
                return null;
            }

            // This local filter shadows the field of the same name. It restricts the track list to
            // tracks used by the list's own query, unless the complete tracks list is enabled.
            String filter = null;

            if (!CurrentEventConfigurationProvider.isCompleteTracksFilterListEnabled()) {
                filter = getListQueryProviderQuery();
            }

            CursorLoader loader = DBQueriesProvider.getTracksQueryForEntity(getActivity(), getEntity(), filter).toCursorLoader(getActivity());
            loader.forceLoad();

            return loader;
        } else if (id == LOCATION_FILTER_QUERY_ID) {
            if (getEntity() == null) {
                return null;
            }

            CursorLoader loader = DBQueriesProvider.getBoothLocationFilterQuery(getActivity(), getListQueryProviderQuery()).toCursorLoader(getActivity());
            loader.forceLoad();

            return loader;
        } else {
            // Any other ID is an index into queryProviders. That adapter's query is combined with
            // the current search terms and the spinner filter field.
            ListQueryProvider listQueryProvider = queryProviders.get(id).getQueryProvider();
            CursorLoader loader = DBQueriesProvider.getQueryForListQueryProvider(getActivity(), listQueryProvider, searchQueriesArray, filter).toCursorLoader(getActivity());
            loader.forceLoad();

            return loader;
        }
    }

    /**
     * Routes each cursor to its adapter by loader ID and then notifies the adapter that owns it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        CustomSimpleCursorAdapter adapter;
        int listIndex;

        if (loader.getId() == TRACK_FILTER_QUERY_ID) {
            if (filterAdapter == null) {
                return;
            }

            if (filterAdapter.getAdapter(1) == null) {
                return;
            }

            if (!(filterAdapter.getAdapter(1) instanceof CustomSimpleCursorAdapter)) {
                return;
            }

            adapter = (CustomSimpleCursorAdapter) filterAdapter.getAdapter(1);
            adapter.changeCursor(data);

            MainUtils.notifyAdapters(getActivity(), Arrays.asList(filterAdapter));
        } else if (loader.getId() == LOCATION_FILTER_QUERY_ID) {
            // Index 2 is used when the entity has empty locations, because the cursor sub-adapter
            // then sits one slot later.
            listIndex = 1;
            if (DatabaseUtils.hasEmptyLocations(getActivity(), getEntity())) {
                listIndex = 2;
            }

            if (boothLocationsFilterAdapter == null) {
                return;
            }

            if (boothLocationsFilterAdapter.getAdapter(listIndex) == null) {
                return;
            }

            if (!(boothLocationsFilterAdapter.getAdapter(listIndex) instanceof CustomSimpleCursorAdapter)) {
                return;
            }

            adapter = (CustomSimpleCursorAdapter) boothLocationsFilterAdapter.getAdapter(listIndex);
            adapter.changeCursor(data);

            MainUtils.notifyAdapters(getActivity(), Arrays.asList(boothLocationsFilterAdapter));
        } else {
            // List results replace that adapter's cursor. The progress bar is hidden even when
            // data is null, but empty-list handling runs only for a real cursor.
            queryProviders.get(loader.getId()).changeCursor(data);

            MainUtils.notifyAdapters(getActivity(), Arrays.asList(mainAdapter));

            if (getView() != null) {
                getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }

            if (data == null) {
                return;
            }

            handleEmptyList();

            // The menu is rebuilt when the list is empty outside a search, which hides the toolbar
            // search view.
            if (isListEmpty &&
                    searchQueriesArray == null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * The UUID comes from the R.id.uuid tag on the cell layout and stays null for rows without
     * one, such as the footer.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String uuid = null;

        if (view != null) {
            View cellLayout = view.findViewById(R.id.cell_layout);

            if (cellLayout != null) {
                uuid = (String) cellLayout.getTag(R.id.uuid);
            }
        }

        if (!getAdapter().isEditStateEnabled()) {
            if (getView() != null) {
                hideKeyBoard(getView().getWindowToken());
            }

            if (itemClickListener != null) {
                // The first visible position is saved before the listener runs, so the scroll
                // position can be restored when the user returns to the list.
                setListItemFirstVisiblePosition(listView.getFirstVisiblePosition());

                // Header rows are subtracted so that the listener receives a data position. With
                // one header, tapping list position 3 reports item 2.
                int itemClickPosition = position - listView.getHeaderViewsCount();
                itemClickListener.onItemClick(getActivity(), parent, view, itemClickPosition, searchQueriesArray, isNestedFragment());
            }

            // In multi-pane layouts only the tapped item stays highlighted: the selection is
            // cleared and then just this UUID is toggled.
            if (FragmentUtils.isMultiPaneEnabled(getActivity())) {
                getAdapter().removeSelectedItems();
                getAdapter().toggleSelectedItem(uuid);
            }
        } else {
            // In edit mode the tap toggles selection, and the raw list position is used because
            // setItemChecked counts header rows.
            toggleSelectionAt(position, uuid);
        }
    }

    /**
     * Drops the highlight unless edit mode is on, and re-checks the bottom banner, whose
     * visibility depends on orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getAdapter() != null) {
            if (!getAdapter().isEditStateEnabled()) {
                getAdapter().removeSelectedItems();
            }
        }

        updateBottomAdView();
    }

    /**
     * Any scroll state change hides the keyboard. The banner is re-checked only when scrolling
     * starts, not when it comes to rest.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (getView() != null) {
            View searchEditBox = getView().findViewById(R.id.searchEditBox);

            if (searchEditBox != null) {
                hideKeyBoard(searchEditBox.getWindowToken());
            }
        }

        if (scrollState == SCROLL_STATE_IDLE) {
            return;
        }

        updateBottomAdView();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Reads the whole text of the search box rather than the changed span, so every keystroke
     * rebuilds the full term array and reloads the list.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (getView() != null) {
            EditText edit = (EditText) getView().findViewById(R.id.searchEditBox);
            String query = edit.getText().toString();

            if (!TextUtils.isEmpty(query)) {
                searchQueriesArray = ListViewFragmentUtils.getSearchQueriesArray(query);
            } else {
                searchQueriesArray = null;
            }
        } else {
            searchQueriesArray = null;
        }

        restartListLoaders();
    }

    /**
     * Stores the link locally as well as in the base class. onCreateView later replaces it with
     * the one in the arguments.
     */
    @Override
    public void setMeglink(Meglink meglink) {
        super.setMeglink(meglink);

        this.meglink = meglink;
    }

    /**
     * Snapshots the adapter's selected UUIDs and starts the matching bulk action.
     */
    @Override
    public void onDocumentAction(DocumentsAction documentsAction) {
        if (getAdapter() == null) {
            return;
        }

        selectedUuids = getAdapter().getSelectedUuidItems();
        runDocumentsAction(selectedUuids, documentsAction);
    }

    /**
     * Nothing happens for a null or empty selection or a null action. The task starts before the
     * dialog is shown, and the dialog can be dismissed only through its Cancel button.
     */
    private void runDocumentsAction(ArrayList<String> uuids, DocumentsAction documentsAction) {
        if (uuids == null) {
            return;
        }

        if (uuids.size() == 0) {
            return;
        }

        if (documentsAction == null) {
            return;
        }

        documentDownloadTask = new BulkDocumentDownloadAsyncTask(getActivity(), this, uuids, documentsAction);
        documentDownloadTask.execute();

        String message;

        // DOWNLOAD and SHARE both show the downloading text, DELETE shows the deleting text, and
        // anything else falls back to the plain download string.
        switch (documentsAction) {
            case DOWNLOAD:
            case SHARE:
                message = LocalizationManager.getString("documents_downloading");
                break;

            case DELETE:
                message = LocalizationManager.getString("documents_deleting");
                break;

            default:
                message = LocalizationManager.getString("download");
                break;
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialog, which) -> cancelBulkDownload(dialog, which));
        progressDialog.show();
    }

    /**
     * cancel(true) allows the task's thread to be interrupted. The task is expected to report back
     * through onDocumentsDownloadCanceled.
     */
    private void cancelBulkDownload(DialogInterface dialog, int which) {
        if (documentDownloadTask != null) {
            documentDownloadTask.cancel(true);
        }

        dialog.dismiss();
    }

    @Override
    public void onDocumentsDownloadCanceled() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * percent false means the bulk task failed: only an error toast is shown and no action is
     * applied. Otherwise the list is redrawn and each shareable UUID is turned into a URL, a local
     * file and a content URI.
     */
    @Override
    public void onDocumentsDownloadFinished(boolean percent, DocumentsAction documentsAction) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (!percent) {
            showErrorToast();
            return;
        }

        if (documentsAction == null) {
            return;
        }

        if (selectedUuids == null) {
            return;
        }

        if (selectedUuids.size() == 0) {
            return;
        }

        // update adapters
        MainUtils.notifyAdapters(getActivity(), Arrays.asList(getAdapter()));

        // generate document uris
        ArrayList<Uri> documentUris = new ArrayList<Uri>();
        ArrayList<File> documentFiles = new ArrayList<File>();
        ArrayList<String> documentFullUrls = new ArrayList<String>();

        // UUIDs that fail the share check or have no document row are skipped entirely, so DELETE
        // also removes only files of documents that pass canShareDocument.
        for (String uuid : selectedUuids) {
            // make sure the document can be shared
            if (!DocumentUtils.canShareDocument(getActivity(), uuid)) {
                continue;
            }

            ContentValues documentContentValues = DBQueriesProvider.getDocumentFirstRowQuery(getActivity(), uuid).toContentValues(getActivity());

            if (documentContentValues == null) {
                continue;
            }

            // get document full url to be processed as file name
            String documentFullUrl = documentContentValues.getAsString(EntityColumns.DOCUMENT.FILE_FULL_URL);
            documentFullUrls.add(documentFullUrl);

            // process document full urls to retrieve original file path
            String documentFilePath = DocumentUtils.getFinalFilePath(documentFullUrl);
            // The local file is the event assets storage path plus "/" plus the path derived from
            // the full URL, so it points to where downloaded documents are stored.
            File documentFile = new File(StorageUtils.getInstance().getEventAssetsStoragePath() + "/" + documentFilePath);
            documentFiles.add(documentFile);

            // generate the uri
            Uri documentUri = FileUtils.getUriFromFile(getActivity(), documentFile);

            // add document uri
            if (documentUri != null) {
                documentUris.add(documentUri);
            }
        }

        // SHARE sends all the collected URIs in one email intent. DOWNLOAD starts one
        // redirect-resolving task per URL, and their results arrive in processAsyncResponseFinish.
        // DELETE removes only files that exist.
        switch (documentsAction) {
            case SHARE:
                ShareUtils.sendEmail(getActivity(), null, null, null, documentUris);

                break;
            case DOWNLOAD:
                for (String documentUrl : documentFullUrls) {
                    GetFinalRedirectLinkAsyncTask getFinalRedirectLinkAsyncTask = new GetFinalRedirectLinkAsyncTask(getActivity(), documentUrl, this);
                    getFinalRedirectLinkAsyncTask.execute();
                }

                break;
            case DELETE:
                for (File documentFile : documentFiles) {
                    if (documentFile == null) {
                        continue;
                    }

                    if (!documentFile.exists()) {
                        continue;
                    }

                    documentFile.delete();
                }

                break;
        }
    }

    /**
     * Forwards to the hosting BaseActivity when the fragment is attached; the cast assumes the
     * host extends BaseActivity.
     */
    @Override
    public void onAsyncResponseProcessFinish() {
        if (getActivity() == null) {
            return;
        }

        ((BaseActivity) getActivity()).onAsyncResponseProcessFinish();
    }

    @Override
    public void processAsyncResponseFinish(String output, String fileName) {
        if (getActivity() == null) {
            return;
        }

        ((BaseActivity) getActivity()).processAsyncResponseFinish(output, fileName);
    }

    /**
     * False when no combined adapter exists; otherwise the adapter's edit-state flag.
     */
    public boolean isInEditMode() {
        if (getAdapter() == null) {
            return false;
        }

        return getAdapter().isEditStateEnabled();
    }

    /**
     * The title is always stored, but it is pushed to the activity only when it is non-null and an
     * activity is attached.
     */
    @Override
    public void setTitle(String title) {
        this.title = title;
        super.setTitle(title);
        if (this.title == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        getActivity().setTitle("" + this.title);
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Redraws the list and both filter spinners from their current cursors without starting a new
     * query.
     */
    public void updateAdapters() {
        MainUtils.notifyAdapters(getActivity(), Arrays.asList(mainAdapter, filterAdapter, boothLocationsFilterAdapter));
    }

    /**
     * True only for booth or product entities with the exhibitor location filter enabled. An
     * entity with empty locations always returns false, whatever the configuration says.
     */
    public boolean isBoothLocationFilterEnabled() {
        DatabaseEntityHelper.DatabaseEntityAliases databaseEntityAliases = getEntity();
        if (databaseEntityAliases == null) {
            return false;
        }

        if (DatabaseUtils.hasEmptyLocations(getActivity(), getEntity())) {
            return false;
        }

        if (DatabaseUtils.isBoothEntity(getEntity())) {
            if (CurrentEventConfigurationProvider.isExhibitorLocationFilterEnabled()) {
                return true;
            }
        } else if (getEntity().name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT.name())) {
            if (CurrentEventConfigurationProvider.isExhibitorLocationFilterEnabled()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both conditions are needed: at least one filter adapter must have been built, and at least
     * one filter must be enabled for the current entity.
     */
    public boolean canDisplayListHeader() {
        if (filterAdapter == null &&
                boothLocationsFilterAdapter == null) {
            return false;
        }

        return isTrackFilterEnabled() || isBoothLocationFilterEnabled();
    }

    /**
     * Restarts only the filter loaders whose filters are enabled, so their spinners reflect the
     * current list query.
     */
    public void restartFilterLoaders() {
        if (isTrackFilterEnabled() && getLoaderManager() != null) {
            getLoaderManager().restartLoader(TRACK_FILTER_QUERY_ID, null, this);
        }

        if (isBoothLocationFilterEnabled() && getLoaderManager() != null) {
            getLoaderManager().restartLoader(LOCATION_FILTER_QUERY_ID, null, this);
        }
    }

    /**
     * Sums the row counts of all list adapters. Counts of 0 and 3 give 3, which is not empty; an
     * empty registry counts as empty.
     */
    public boolean isCursorAdaptersEmpty() {
        int itemsCount = 0;

        if (queryProviders != null) {
            for (CustomSimpleCursorAdapter adapter : queryProviders) {
                itemsCount += adapter.getCount();
            }
        }

        return itemsCount == 0;
    }

    public void setListItemFirstVisiblePosition(int listItemFirstVisiblePosition) {
        this.listItemFirstVisiblePosition = listItemFirstVisiblePosition;
    }

    public void setListLayout(int listLayout) {
        this.listLayout = listLayout;
    }

    /**
     * Only BOOTH lists can have a track filter, and only when the database reports tracks for the
     * list's query.
     */
    public boolean isTrackFilterEnabled() {
        if (getEntity() != null) {
            switch (getEntity()) {
                case BOOTH:
                    return DatabaseUtils.isTracksForEntityEnabled(getActivity(),
                            getListQueryProviderQuery(),
                            DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);

                default:
                    break;
            }
        }

        return false;
    }

    public void setIsFlexibleList(boolean isFlexibleList) {
        this.flexibleList = isFlexibleList;
    }

    public boolean isFlexibleList() {
        return flexibleList;
    }

    /**
     * A single adapter supplies its own query; with two or more, the adapter at index 1 is used.
     * Three adapters give the second one's query, and an empty registry gives null.
     */
    public String getListQueryProviderQuery() {
        ListQueryProvider listQueryProvider = null;

        if (queryProviders != null &&
                queryProviders.size() > 0) {
            if (queryProviders.size() <= 1) {
                listQueryProvider = queryProviders.get(0).getQueryProvider();
            } else {
                listQueryProvider = queryProviders.get(1).getQueryProvider();
            }
        }

        String query = null;
        if (listQueryProvider != null) {
            query = listQueryProvider.query;
        }

        return query;
    }

    public MultiAdapter getAdapter() {
        return mainAdapter;
    }

    /**
     * The new adapter's loader ID is its index in the registry. If the fragment is not yet added,
     * the loader is started later by restartListLoaders in onResume.
     */
    public void addAdapter(CustomSimpleCursorAdapter adapter) {
        queryProviders.add(adapter);
        mainAdapter.addAdapter(adapter);

        int loaderID = queryProviders.indexOf(adapter);

        if (isAdded()) {
            getLoaderManager().restartLoader(loaderID, null, this);
        }
    }

    public Vector<CustomSimpleCursorAdapter> getQueryProviderVector() {
        return queryProviders;
    }

    public int getBoothLocationsSpinnerItemSelected() {
        return boothLocationsSpinnerItemSelected;
    }

    public void setBoothLocationsSpinnerItemSelected(int boothLocationsSpinnerItemSelected) {
        this.boothLocationsSpinnerItemSelected = boothLocationsSpinnerItemSelected;
    }

    public int getSpinnerItemSelected() {
        return spinnerItemSelected;
    }

    public void setSpinnerItemSelected(int spinnerItemSelected) {
        this.spinnerItemSelected = spinnerItemSelected;
    }

    /**
     * The spinner's tag tells which selection index the chosen position updates.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int itemPosition, long id) {
        String spinnerTag = (String) parent.getTag();
        handleSpinnerItemSelected(spinnerTag, itemPosition);
    }

    /**
     * Rebuilds filter from scratch on every selection, so both spinners' current positions are
     * combined each time. For example, track T and location L give "<table>.<track column>='T' and
     * <table>.<location column> like '%L%'". The method always returns true.
     */
    public boolean handleSpinnerItemSelected(String spinnerTag, int itemPosition) {
        if (!applyLastSelectedItem) {
            applyLastSelectedItem = false;
        }

        // an untagged spinner is treated as the track spinner
        if (spinnerTag == null || spinnerTag.equalsIgnoreCase(LIST_HEADER_THIRD_SPINNER_TAG)) {
            setSpinnerItemSelected(itemPosition);

            if (itemPosition == getSpinnerItemSelected()) {
                applyLastSelectedItem = false;
            }
        } else if (spinnerTag.equalsIgnoreCase(LIST_HEADER_SECOND_SPINNER_TAG)) {
            setBoothLocationsSpinnerItemSelected(itemPosition);

            if (itemPosition == getBoothLocationsSpinnerItemSelected()) {
                applyLastSelectedItem = false;
            }
        }

        filter = null;

        // The track spinner item at the stored position must be a cursor row to add a clause;
        // other items, such as a plain label, leave the track part unset.
        if (isTrackFilterEnabled() && filterAdapter != null) {
            Object trackFilterObject = filterAdapter.getItem(getSpinnerItemSelected());
            if (trackFilterObject instanceof Cursor) {
                Cursor trackFilterCursor = (Cursor) trackFilterObject;
                String trackUuid = trackFilterCursor.getString(trackFilterCursor.getColumnIndex(EntityColumns.TRACK.UUID));
                filter = DatabaseEntityHelper.getTableName(getEntity()) + "." + EntityColumns.TRACK_UUID + "='" + trackUuid + "'";
            }
        }

        if (isBoothLocationFilterEnabled() && boothLocationsFilterAdapter != null) {
            Object boothLocationObject = boothLocationsFilterAdapter.getItem(getBoothLocationsSpinnerItemSelected());

            // A string item "*" matches rows whose location title is literally '*', while a cursor
            // item matches rows whose location column contains that location UUID.
            if (boothLocationObject instanceof String && ((String) boothLocationObject).equalsIgnoreCase("*")) {
                String boothLocationFilter = DatabaseEntityHelper.getTableName(getEntity()) + "." + EntityColumns.LOCATION_TITLE + " = '*'";

                if (!TextUtils.isEmpty(filter)) {
                    boothLocationFilter = filter + " and " + boothLocationFilter;
                }

                filter = boothLocationFilter;
            } else if (boothLocationObject instanceof Cursor) {
                Cursor boothLocationCursor = (Cursor) boothLocationObject;
                String locationUuid = boothLocationCursor.getString(boothLocationCursor.getColumnIndex(EntityColumns.UUID));
                String boothLocationFilter = DatabaseEntityHelper.getTableName(getEntity()) + "." + EntityColumns.LOCATION + " like '%" + locationUuid + "%'";

                if (!TextUtils.isEmpty(boothLocationFilter)) {
                    if (!TextUtils.isEmpty(filter)) {
                        boothLocationFilter = filter + " and " + boothLocationFilter;
                    }

                    filter = boothLocationFilter;
                }
            }
        }

        restartListLoaders();

        return true;
    }

    /**
     * Replaces the default handler used by onItemClick outside edit mode.
     */
    public void setOnItemOnClickListener(ListViewItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * A show_table_banner meglink parameter overrides everything. Boolean.parseBoolean treats any
     * value other than "true", ignoring case, as false. Without the parameter, only booth lists
     * with ads enabled and not blocked show the banner.
     */
    public boolean isTableAdViewEnabled() {
        if (getMegLink() != null && getMegLink().hasParameter(MeglinkUtils.MeglinkParams.show_table_banner.name())) {
            return Boolean.parseBoolean(getMegLink().getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_table_banner.name()));
        }

        return DatabaseUtils.isBoothEntity(getEntity()) && CurrentEventConfigurationProvider.isTableBannerAdsEnabled() && !CurrentEventConfigurationProvider.isTableBannerAdBlocked();
    }

    /**
     * Same rule as the table banner, but using the show_bottom_banner parameter and the
     * bottom-banner configuration.
     */
    public boolean isBottomAdViewEnabled() {
        if (getMegLink() != null && getMegLink().hasParameter(MeglinkUtils.MeglinkParams.show_bottom_banner.name())) {
            return Boolean.parseBoolean(getMegLink().getMeglinkParameterValue(MeglinkUtils.MeglinkParams.show_bottom_banner.name()));
        }

        return DatabaseUtils.isBoothEntity(getEntity()) && CurrentEventConfigurationProvider.isBottomBannerAdsEnabled() && !CurrentEventConfigurationProvider.isBottomBannerAdsBlocked();
    }

    /**
     * Hides the banner first, then shows it again only when it is enabled, its image view exists
     * and the screen is not a small one in landscape.
     */
    private void updateBottomAdView() {
        if (getView() == null) {
            return;
        }

        View adViewBottom = getView().findViewById(R.id.adViewBottom);
        if (adViewBottom == null) {
            return;
        }

        adViewBottom.setVisibility(View.GONE);

        if (!isBottomAdViewEnabled()) {
            return;
        }

        ImageView adViewBottomImage = (ImageView) adViewBottom.findViewById(R.id.adViewBottomImage);
        if (adViewBottomImage == null) {
            return;
        }

        adViewBottomImage.setVisibility(View.GONE);

        if (OrientationUtils.INSTANCE.isSmallScreenInLandscapeMode(getActivity())) {
            return;
        }

        adViewBottomImage.setImageBitmap(CurrentEventConfigurationProvider.getBottomBannerAdsImage());

        adViewBottom.setVisibility(View.VISIBLE);
        adViewBottomImage.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the flag and applies it now if the layout has a search box; onActivityCreated applies
     * stored values otherwise.
     */
    public void setShowSearchBox(boolean showSearchBox) {
        this.showSearchBox = showSearchBox;

        if (getView() == null) {
            return;
        }

        if (getView().findViewById(R.id.searchBoxLayout) == null) {
            return;
        }

        getView().findViewById(R.id.searchBoxLayout).setVisibility(this.showSearchBox ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores both values. An empty or null text leaves the view's visibility and text unchanged.
     */
    public void setShowTopListViewText(boolean showTopListViewText, String topListViewText) {
        this.showTopListViewText = showTopListViewText;
        this.topListViewText = topListViewText;

        if (getView() == null) {
            return;
        }

        if (getView().findViewById(R.id.list_view_top_text) == null) {
            return;
        }

        if (topListViewText == null || TextUtils.isEmpty(topListViewText)) {
            return;
        }

        getView().findViewById(R.id.list_view_top_text).setVisibility(this.showTopListViewText ? View.VISIBLE : View.GONE);
        ((TextView) getView().findViewById(R.id.list_view_top_text)).setText(topListViewText);
    }

    /**
     * Restarts loaders 0 to n-1, one for each registered adapter, and skips them while the
     * fragment is hidden. Any exception is printed and stops the remaining restarts.
     */
    public void restartListLoaders() {
        if (getQueryProviderVector() == null) {
            return;
        }

        try {
            int providersCount = getQueryProviderVector().size();
            for (int i = 0; i < providersCount; i++) {
                if (!this.isHidden()) {
                    getLoaderManager().restartLoader(i, null, this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Destroying a loader triggers onLoaderReset, which detaches that adapter's cursor. Loaders of
     * a hidden fragment are left running.
     */
    public void destroyListLoaders(){
        if (getQueryProviderVector() == null) {
            return;
        }

        try {
            int providersCount = getQueryProviderVector().size();
            for (int i = 0; i < providersCount; i++) {
                if (!this.isHidden()) {
                    getLoaderManager().destroyLoader(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setShowMapFavoritesNavigationButton(boolean isEnabled) {
        this.mapFavoritesNavigationEnabled = isEnabled;
    }

    public boolean isShowMapFavoritesNavigationButton() {
        return this.mapFavoritesNavigationEnabled;
    }

    /**
     * Shows the filter header only for booth lists with at least one non-empty filter adapter;
     * each early return covers one mix of missing and empty adapters.
     */
    public void configureFilterSpinnerView() {
        if (getView() == null) {
            return;
        }

        View spinnerHeaderView = getFilterSpinnerView(getView());
        if (spinnerHeaderView == null) {
            return;
        }

        if (getEntity() == null) {
            return;
        }

        if (!DatabaseUtils.isBoothEntity(getEntity())) {
            return;
        }

        if (filterAdapter == null && boothLocationsFilterAdapter == null) {
            return;
        }

        if (filterAdapter != null &&
                boothLocationsFilterAdapter == null &&
                filterAdapter.getCount() <= 0) {
            return;
        }

        if (filterAdapter == null &&
                boothLocationsFilterAdapter != null &&
                boothLocationsFilterAdapter.getCount() <= 0) {
            return;
        }

        if (filterAdapter != null &&
                boothLocationsFilterAdapter != null &&
                filterAdapter.getCount() <= 0 &&
                boothLocationsFilterAdapter.getCount() <= 0) {
            return;
        }

        spinnerHeaderView.setVisibility(View.VISIBLE);
        spinnerHeaderView.findViewById(R.id.first_spinner_layout).setVisibility(View.VISIBLE);

        // When both adapters have rows, the second spinner gets locations and the third gets
        // tracks, and the tags tell handleSpinnerItemSelected which index to update.
        if (filterAdapter != null && filterAdapter.getCount() > 0 &&
                boothLocationsFilterAdapter != null &&
                boothLocationsFilterAdapter.getCount() > 0) {
            spinnerHeaderView.findViewById(R.id.second_spinner_layout).setVisibility(View.VISIBLE);

            Spinner secondLayout = (Spinner) spinnerHeaderView.findViewById(R.id.second_spinner);
            secondLayout.setVisibility(View.VISIBLE);
            secondLayout.setOnItemSelectedListener(this);

            secondLayout.setTag(LIST_HEADER_SECOND_SPINNER_TAG);
            secondLayout.setAdapter(boothLocationsFilterAdapter);

            ((ImageView) spinnerHeaderView.findViewById(R.id.second_spinner_arrow)).setVisibility(View.VISIBLE);

            spinnerHeaderView.findViewById(R.id.third_spinner_layout).setVisibility(View.VISIBLE);

            Spinner thirdLayout = (Spinner) spinnerHeaderView.findViewById(R.id.third_spinner);
            thirdLayout.setVisibility(View.VISIBLE);
            thirdLayout.setTag(LIST_HEADER_THIRD_SPINNER_TAG);
            thirdLayout.setOnItemSelectedListener(this);
            thirdLayout.setAdapter(filterAdapter);

            ((ImageView) spinnerHeaderView.findViewById(R.id.third_spinner_arrow)).setVisibility(View.VISIBLE);

            return;
        }

        // && binds tighter than ||, so this holds when either adapter has rows. The third spinner
        // then shows the location adapter if it has rows, and the track adapter otherwise.
        if (filterAdapter != null &&
                filterAdapter.getCount() > 0 ||
                boothLocationsFilterAdapter != null &&
                        boothLocationsFilterAdapter.getCount() > 0) {
            spinnerHeaderView.findViewById(R.id.third_spinner_layout).setVisibility(View.VISIBLE);

            Spinner thirdLayout = (Spinner) spinnerHeaderView.findViewById(R.id.third_spinner);
            thirdLayout.setVisibility(View.VISIBLE);
            thirdLayout.setOnItemSelectedListener(this);

            MultiAdapter selectedAdapter = filterAdapter;
            String secondSpinnerTag = LIST_HEADER_THIRD_SPINNER_TAG;

            if (boothLocationsFilterAdapter != null &&
                    boothLocationsFilterAdapter.getCount() > 0) {
                selectedAdapter = boothLocationsFilterAdapter;
                secondSpinnerTag = LIST_HEADER_SECOND_SPINNER_TAG;
            }

            thirdLayout.setTag(secondSpinnerTag);
            thirdLayout.setAdapter(selectedAdapter);

            ((ImageView) spinnerHeaderView.findViewById(R.id.third_spinner_arrow)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both the list and the empty text, then shows exactly one of them depending on whether
     * every list adapter is empty.
     */
    public void handleEmptyList() {
        if (emptyTextView == null) {
            return;
        }

        if (getView() != null) {
            getView().findViewById(android.R.id.list).setVisibility(View.GONE);
        }

        emptyTextView.setVisibility(View.GONE);

        if (isCursorAdaptersEmpty()) {
            emptyTextView.setVisibility(View.VISIBLE);

            String emptyListText = getEmptyListText();

            String emptyTextWithFilter = emptyListText;

            // Any non-zero track or location selection switches to the "filter on" text. For
            // example, track 2 with location 0 qualifies when the track filter is enabled.
            if (isBoothLocationFilterEnabled() && isTrackFilterEnabled() && getSpinnerItemSelected() != 0 && getBoothLocationsSpinnerItemSelected() != 0 ||
                    isBoothLocationFilterEnabled() && getBoothLocationsSpinnerItemSelected() != 0 ||
                    isTrackFilterEnabled() && getSpinnerItemSelected() != 0) {
                emptyTextWithFilter = LocalizationManager.getString("empty_table_view_text_filter_on");
            }

            String finalString = emptyTextWithFilter;

            // Search takes priority: with active search terms the search-specific empty text
            // replaces both the default and the filter text.
            if (searchQueriesArray != null) {
                finalString = LocalizationManager.getString("empty_search_text");
            }

            emptyTextView.setText(finalString);

            isListEmpty = true;
        } else {
            if (getView() != null) {
                getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
            }

            isListEmpty = false;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursors) {
        // The loader closes its cursor (destroyListLoaders on pause), so the list's adapter lets go
        // of it until the next load instead of reading a closed cursor when the list is shown again.
        if (cursors.getId() < queryProviders.size()) {
            // The filter loader IDs 999 and 1000 fail this bound check, so the spinner cursors are
            // not detached here.
            queryProviders.get(cursors.getId()).changeCursor(null);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onRefresh() {

    }

    /**
     * The adapter tracks selection by UUID, while the ListView's check state uses the position, so
     * both are updated together.
     */
    private void toggleSelectionAt(int position, String itemId) {
        boolean itemSelected = getAdapter().toggleSelectedItem(itemId);

        listView.setItemChecked(position, itemSelected);
    }

    /**
     * Nothing is shown when the fragment is detached.
     */
    private void showErrorToast() {
        if (getActivity() == null) {
            return;
        }

        Toast.makeText(getActivity(), LocalizationManager.getString("error_occured"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Chooses the progress message in runDocumentsAction and what onDocumentsDownloadFinished does
     * with the processed documents.
     */
    public enum DocumentsAction {
        SHARE,
        DOWNLOAD,
        DELETE
    }
}
