/*
 * Displays one map floor at a time and layers booth, marker, route and favorite overlays on it,
 * driven by the floor spinners. A floor choice goes through switchToFloor to showMapPdf. That
 * method places the viewer in mapViewContainer, reattaches every overlay to the viewer's adapter
 * and restarts cursor loaders whose results fill the overlays and hotspots. Overlays stay hidden
 * until the PDF reports itself loaded, and onPdfReady then applies any pending focus and the
 * current route edge. Navigation state lives in the parameters bundle under "navigationEnabled"
 * and the node keys, so it survives recreation. Picking ends, calculating the route and stepping
 * through it all end in refreshNavigationUi.
 */
package com.sollezo.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.artifex.mupdf.MuPDFActivity;
import com.artifex.mupdf.OnClickHotspots;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.AdapterFactory;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.MultiAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.database.generated.EntityColumns.LOCATION;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.listview.ListViewFragment;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.map.logos.MapBoothLogosLayer;
import com.sollezo.map.navigation.CalculateNavigationTask;
import com.sollezo.map.navigation.MapNavigationManager;
import com.sollezo.map.navigation.MapNavigationRouteView;
import com.sollezo.map.navigation.NavigationStep;
import com.sollezo.map.navigation.NavigationUtils;
import com.sollezo.map.navigation.favorites.FavoriteNavigationPath;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.ShortcutsManager;
import com.sollezo.utils.StorageUtils;
import com.sollezo.widget.MegButton;
import com.sollezo.widget.MegTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Shows a PDF map with annotation hotspots, booth layers, search and indoor navigation.
 */
public class MapViewFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, View.OnTouchListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, OnClickHotspots, OnBottomBarListener {
    /**
     * Created by showMapPdf when first needed and reused for later floors; onDestroyView releases
     * and nulls it, so code outside showMapPdf checks it for null before use.
     */
    MuPDFActivity pdfViewer;
    /**
     * Pending focusing (highlighting) of an annotation or location
     */
    AnnotationWrapper focusedAnnotation;
    /**
     * Location row paired with focusedAnnotation. With no annotation its MAPFLOOR value alone
     * picks the floor in selectFloorForAnnotation. focusAnnotation clears both once the focus has
     * been applied.
     */
    ContentValues focusedLocationValues;
    /**
     * The last posted search; kept so the next keystroke can remove it before posting its own,
     * which is what gives the 100 ms debounce.
     */
    private Runnable searchRunnable;
    /**
     * Loader ids. onCreateLoader and onLoadFinished branch on these values, so each id must stay
     * distinct from the others.
     */
    private int logosLoaderId = 7;
    private int titlesLoaderId = 6;
    private int annotationLoaderId = 2;
    private int searchLoaderId = 3;
    private int favoritesLoaderId = 4;
    private int venueLoaderId = 10;
    /* UI elements */
    private MapMarkerLayer markerLayer;
    /**
     * Holds the chosen start and end vertices, the calculated edges and the current step. Once a
     * vertex is set here it wins over the node UUIDs stored in parameters (see getStartNodeUuid).
     */
    private MapNavigationRouteView navigationRouteView;
    /**
     * Built in initMapLayers only when exhibitor info is enabled for the event; otherwise null.
     */
    private MapBoothTitlesLayer boothTitlesLayer;
    /**
     * Built in initMapLayers only when exhibitor logos are enabled for the event; otherwise null.
     */
    private MapBoothLogosLayer boothLogosLayer;
    /**
     * Exists only when map favorites are enabled; filled from the favorites loader.
     */
    private MapFavoriteView favoriteView;
    /**
     * Never assigned in this class, so the venue steps below skip it while it stays null.
     */
    private MapVenueView venueView;
    /**
     * True between beginNavigation and exitNavigation. It picks the active floor spinner, sends
     * bottom bar clicks to step handling, blocks hotspot markers and turns back and home into
     * leaving navigation. The "navigationEnabled" parameter is its persisted counterpart and is
     * written before this flag changes.
     */
    private boolean navigationActive;
    /**
     * The floor spinner inside the navigation panel, used in place of bottomBarSpinner while
     * navigating.
     */
    private Spinner floorSpinner;
    /**
     * Found in the supplied bottom bar by findBottomBarSpinner; stays null when no bottom bar was
     * set before onCreateView.
     */
    private Spinner bottomBarSpinner;
    /**
     * Supplied from outside through setBottomActionBar. While it is null, the bottom bar setup and
     * configuration methods return without doing anything.
     */
    View bottomActionBar;
    /**
     * Booth adapter for search results. It is created once in onCreate and takes each new search
     * cursor in onLoadFinished.
     */
    private CustomSimpleCursorAdapter searchAdapter;
    /**
     * Floor rows shared by both spinners. Several methods treat a count of 0 as floors not loaded
     * yet and wait or return.
     */
    private MultiAdapter floorAdapter;
    /**
     * Read only by configureBottomActionBar to decide whether the map list icon shows.
     */
    private boolean rightButtonVisibility = false;
    /**
     * Already passed through getTitleForEntity in setTitle; onResume and exitNavigation pass it
     * through again before setting the activity title.
     */
    private String title;
    /**
     * Edge of the route step being shown; null outside navigation. onPdfReady shows it again once
     * a newly selected floor has loaded, and showNavigationEdge reads it to choose the step
     * buttons' state.
     */
    private Edge currentEdge;
    /**
     * Handler to post in main UI tasks delayed
     */
    private Handler handler;
    /**
     * Broadcast receiver that captures the "pdf_loaded" event
     */
    BroadcastReceiver pdfLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives after the view is gone is ignored and leaves the receiver
            // registered; onDestroyView unregisters it then.
            if (getView() != null) {
                // Posted to the view so onPdfReady runs in a later pass of the UI message queue,
                // after this receiver returns.
                getView().post(() -> refreshPdfReady());
                // Recording the loaded state lets showMapPdf call onPdfReady directly next time
                // instead of waiting for another broadcast.
                if (pdfViewer != null) {
                    pdfViewer.setPDFLoaded(true);
                }
                if (getActivity() != null) {
                    // Unregisters itself after one use, because showMapPdf registers it again each
                    // time a floor's PDF is still loading. A second registration without this step
                    // would pair one receiver with two registrations.
                    getActivity().unregisterReceiver(this);
                }
            }
        }

        private void refreshPdfReady() {
            onPdfReady();
        }
    };

    /**
     * Passes the icon's view id on, so the same handler can either step the route or start
     * navigation.
     */
    private void handleBottomBarClick(View v) {
        onBottomBarItemClick(v.getId());
    }

    final View.OnClickListener bottomBarClickListener = (v) -> handleBottomBarClick(v);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here and nulled in onDestroyView. The search debounce checks for null, so
        // keystrokes arriving after the view is destroyed are dropped.
        handler = new Handler();
        // Layers are built before any view exists so showMapPdf can attach them to the viewer
        // later. The favorites navigation list is also read from parameters at this point.
        initMapLayers();

        initSearchAdapter();

        // Parameters may carry a pending focus: an annotation parcel, or a location UUID whose
        // first location row is loaded now. onPdfReady applies the focus once the PDF is ready.
        if (getParameters() != null) {
            focusedAnnotation = (AnnotationWrapper) getParameters().getParcelable(MapUtils.KEY_FOCUSING_ANNOTATION);

            String focusingLocation = getParameters().getString(MapUtils.KEY_FOCUSING_LOCATION);
            if (focusingLocation != null) {
                focusedLocationValues = DBQueriesProvider.getLocationFirstRowQuery(getActivity(), focusingLocation, EntityColumns.UUID, true).toContentValues(getActivity());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View layout = View.inflate(getActivity(), R.layout.map_view_fragment, null);

        // enables the options menu to redraw the action bar items
        setHasOptionsMenu(true);
        // Origin, destination and swap buttons all report to onClick.
        setupNavigationControls(layout);
        // The round navigate button over the map: onClick starts navigation, onTouch darkens it.
        layout.findViewById(R.id.navigation_button).setOnClickListener(this);
        layout.findViewById(R.id.navigation_button).setOnTouchListener(this);
        // The result list starts hidden. onLoadFinished shows it only when the search cursor has
        // rows.
        ListView searchResultList = layout.findViewById(R.id.searchResultList);
        searchResultList.setAdapter(searchAdapter);
        searchResultList.setVisibility(View.GONE);
        // A tapped result is handled by onItemClick, which focuses that booth's annotation on its
        // floor.
        searchResultList.setOnItemClickListener(this);

        // Both steps need setBottomActionBar to have been called first; otherwise bottomBarSpinner
        // stays null.
        setupBottomActionBar();
        findBottomBarSpinner();
        setupStepButtons(layout);
        // The panel spinner starts disabled and gets the floor adapter set at this moment, so the
        // adapter should be supplied before onCreateView.
        setupFloorSpinner(layout);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the map title, which exitNavigation and the navigation menu change.
        getActivity().setTitle(MeglinkUtils.getTitleForEntity(DatabaseEntityHelper.DatabaseEntityAliases.MAP, title));
        // When the fragment comes back in navigation mode, the origin and destination labels are
        // refreshed from the route view.
        if (getParameters().getBoolean("navigationEnabled")) {
            refreshNavigationUi();
        }
        // configureBottomActionBar hides the bar and may reselect the current floor, which reloads
        // its PDF; the bar is then forced visible whatever that method decided.
        configureBottomActionBar();
        if (getBottomActionBar() != null) {
            getBottomActionBar().setVisibility(View.VISIBLE);
        }
        // Rebuilding the menu picks between the search item and the navigation title according to
        // navigationActive.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onDestroyView() {
        if (navigationRouteView != null) {
            navigationRouteView = null;
        }
        if (pdfViewer != null) {
            // Lets the viewer tear itself down before the reference is dropped.
            pdfViewer.onDestroyPdfViewer();
            pdfViewer = null;
        }
        handler = null;
        // The receiver is registered only while a PDF is loading and unregisters itself when the
        // load finishes, so it may not be registered here. The IllegalArgumentException that
        // unregisterReceiver throws in that case is swallowed.
        try {
            getActivity().unregisterReceiver(pdfLoadedReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
        pdfViewer = null;
        navigationRouteView = null;
        // Dropping the layer references lets them go together with the old view hierarchy.
        markerLayer = null;
        favoriteView = null;
        venueView = null;
        boothTitlesLayer = null;
        boothLogosLayer = null;
        super.onDestroyView();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Acts on key release only. In navigation, back leaves navigation and consumes the event;
        // otherwise the base class handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && getView() != null) {
            if (navigationActive) {
                exitNavigation();
                return true;
            }
        }
        return super.onKey(view, keyCode, event);
    }

    @Override
    public boolean shouldDisplayActionBar() {
        // The action bar stays hidden while the stored navigation flag is set, including right
        // after recreation.
        return !getParameters().getBoolean("navigationEnabled");
    }

    @Override
    public void setTitle(String title) {
        // Kept already passed through getTitleForEntity; the title only reaches the activity in
        // onResume and exitNavigation.
        this.title = MeglinkUtils.getTitleForEntity(DatabaseEntityHelper.DatabaseEntityAliases.MAP, title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Below 2 lines needed to enable the custom view for action bar
        ActionBar actionBar = getActionBar(getActivity());
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // In navigation no search item is added; the drawer indicator is hidden and the title
        // becomes the navigation title.
        if (navigationActive) {
            configureDrawerIndicatorVisibility(false);
            getActivity().setTitle(LocalizationManager.getString("map_navigation_title"));
        } else {
            if (menu == null) {
                return;
            }

            // The map's own item stays: the menu is built twice, by the parent map fragment and
            // by the child fragments' dispatch.
            if (menu.findItem(R.id.search_icon) != null && menu.findItem(R.id.search_icon) != searchMenuItem) {
                // Hides any search item from another pass that is not this fragment's own
                // searchMenuItem, so only one search icon shows.
                menu.findItem(R.id.search_icon).setVisible(false);
            }

            // A menu holding just the map's own item was built in an earlier pass, so the item is
            // not added a second time.
            if (searchMenuItem != null && menu.size() == 1) {
                return;
            }

            // Without a search view no search item is added at all.
            final SearchView searchView = getCustomizedSearchView(LocalizationManager.getString("search_hint_maps"));

            if (searchView == null) {
                return;
            }

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    if (getView() != null) {
                        hideKeyBoard(getView().getWindowToken());
                    }
                    // Clearing the query right after submitting sets the text to empty, which
                    // reaches onQueryTextChange and schedules a search with an empty query. The
                    // keyboard is hidden first.
                    searchView.setQuery("", true);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(final String queryString) {
                    // After onDestroyView the handler is null and typing no longer triggers
                    // searches.
                    if (handler == null) {
                        return false;
                    }
                    // Each change cancels the pending search and posts a new one 100 ms later.
                    // Typing "abc" quickly therefore runs a single query for "abc" rather than
                    // three.
                    handler.removeCallbacks(searchRunnable);
                    searchRunnable = () -> runSearchQuery(queryString);
                    handler.postDelayed(searchRunnable, 100);
                    return true;
                }

                private void runSearchQuery(String queryString) {
                    Bundle b = new Bundle();
                    // The key has to match what onCreateLoader reads for the search loader.
                    b.putString("searchQuery", queryString);
                    restartLoaders(b, true);
                }
            });
            // Uses the same R.id.search_icon id that the hiding step above compares against, so
            // later passes recognise this item as the fragment's own.
            searchMenuItem = menu.add(0, R.id.search_icon, 0, LocalizationManager.getString("search"));

            // Add the search view to the search item as a replacement for the search button drawable
            searchMenuItem.setIcon(R.drawable.action_search).setTitle(LocalizationManager.getString("search")).setActionView(searchView);
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // The action bar icon turns transparent while the search view is expanded.
                    getActionBar(getActivity()).setIcon(android.R.color.transparent);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (getView() != null) {
                        getView().findViewById(R.id.searchResultList).setVisibility(View.GONE);
                    }
                    // Collapsing brings the compass back, since a non-empty result list hid it.
                    showCompass(getView());
                    // Restart the search loader without a query when closing the search view
                    Bundle b = new Bundle();
                    // The bundle holds no "searchQuery", so the search loader restarts with a null
                    // query.
                    restartLoaders(b, true);
                    return true;
                }
            });
            // The item collapses to an icon and expands into the search view when tapped.
            searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home in navigation leaves navigation. The search item counts as handled here because its
        // action view does the work. Home outside navigation also returns true without any action.
        // Every other item goes to the base class.
        boolean handled = true;

        if (item.getItemId() == android.R.id.home) {
            if (navigationActive) {
                exitNavigation();
                return true;
            }
        } else if (item.getItemId() != R.id.search_icon) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // One listener serves the navigation controls, the step buttons and annotation markers.
        // Any id not matched below is treated as a marker view coming from markerLayer.
        if (id == R.id.open_map_halls_layout) {
            MapUtils.openMapShortcut(getActivity());
        } else if (id == R.id.swapNavigationButton) {
            swapNavigationNodes();
        } else if (id == R.id.originButton) {
            showBoothSelectDialog(R.id.origin_selection);
        } else if (id == R.id.destinationButton) {
            showBoothSelectDialog(R.id.destination_selection);
        } else if (id == R.id.navigation_button) {
            onNavigateClicked();
        } else if (id == R.id.navigatePreviousLayout || id == R.id.navigateNextLayout) {
            // Before a route exists, the next button acts as the start button; setNextButtonStart
            // sets the tag checked here. In that state it calculates the route instead of
            // stepping. In favorites navigation refreshNavigation has already calculated the
            // route, so the button steps.
            if (id == R.id.navigateNextLayout) {
                if (v.getTag(R.id.isStartButton) != null && (boolean) v.getTag(R.id.isStartButton)) {
                    if (!isFavoritesNavigation()) {
                        calculateNavigationRoute(false);
                        return;
                    }
                }
            }
            handleStepButton(id);
        } else {
            //User clicked on annotation
            String boothQuery = (String) v.getTag(MapMarkerLayer.MAP_ANNOTATION_MULTIPLE_BOOTHS_QUERY);

            // The floor index stored in parameters (0 if none) supplies the location values kept
            // with the focus.
            focusedLocationValues = getFloorValues(getParameters().getInt(MapUtils.KEY_SELECTED_FLOOR_INDEX, 0));
            // A marker without an annotation tag stops here, leaving focusedLocationValues set to
            // that floor.
            focusedAnnotation = (AnnotationWrapper) v.getTag(MapMarkerLayer.MAP_ANNOTATION);
            if (focusedAnnotation == null) {
                return;
            }

            if (getParameters() != null) {
                // Stored in parameters so onCreate finds the focus again if the fragment is
                // recreated.
                getParameters().putParcelable(MapUtils.KEY_FOCUSING_ANNOTATION, focusedAnnotation);
            }

            String uuid = focusedAnnotation.getUuid();

            // An annotation that belongs to a location opens that location's detail page.
            // Otherwise the booths matched by the marker's query are looked up and opened.
            ContentValues locationValues = DBQueriesProvider.getLocationFirstRowQuery(getActivity(), uuid, LOCATION.ANNOTATION, true).toContentValues(getActivity());
            if (locationValues != null) {
                String link = MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION, locationValues.getAsString(LOCATION.UUID));
                FragmentLauncher.handleMeglink(getActivity(), new Meglink(link));
            } else {
                //Open the Booth(s)
                Cursor cursor = DBQueriesProvider.getBoothQuery(getActivity(), null, boothQuery).toCursor(getActivity());

                //If there's only one closest booth to Annotation, open its page directly.
                //Otherwise, show popup with multiple booths
                if (cursor != null) {
                    // Exactly one booth opens directly. Zero or several rows go into a chooser
                    // dialog whose adapter takes over the cursor, so the cursor is closed only in
                    // the single-booth branch.
                    if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                        String uuidBooth = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
                        String link = MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, uuidBooth);
                        FragmentLauncher.handleMeglink(getActivity(), new Meglink(link));
                        cursor.close();
                    } else {
                        final CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
                        adapter.changeCursor(cursor);
                        Dialog dialog = new AlertDialog.Builder(getActivity()).setAdapter(adapter, (l, index) -> onBoothDialogItemClick(adapter, l, index)).setCancelable(true).create();
                        dialog.setCanceledOnTouchOutside(true);
                        // The dialog is not shown while the activity is finishing, which would
                        // fail to attach a window.
                        if (!dialog.isShowing() && !getActivity().isFinishing()) {
                            dialog.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the booth UUID from the adapter's item at the clicked position, used as a cursor, and
     * opens that booth's detail page.
     */
    private void onBoothDialogItemClick(final CustomSimpleCursorAdapter adapter, DialogInterface __, int position) {
        Cursor boothCursor = (Cursor) adapter.getItem(position);
        String uuidBooth = boothCursor.getString(boothCursor.getColumnIndex(EntityColumns.UUID));
        String link = MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, uuidBooth);
        FragmentLauncher.handleMeglink(getActivity(), new Meglink(link));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores navigation mode and its nodes. Otherwise it reselects the stored floor, but
        // only if that index is below the floor count. The nodes come first: set again after
        // navigation began, they would clear the route being calculated.
        if (getParameters().getBoolean("navigationEnabled")) {
            restoreNavigationNodes();
            onNavigateClicked();
        } else if (getMapFloorAdapter() != null) {
            int index = getParameters().getInt(MapUtils.KEY_SELECTED_FLOOR_INDEX, 0);
            if (index < getMapFloorAdapter().getCount()) {
                onBottomBarSpinnerItemSelected(index);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Stays null for an unknown id and for the venue loader.
        Loader<Cursor> loader = null;

        if (id == annotationLoaderId) {
            // Filters by the where fragment that showMapPdf stores under MAP_LOCATION: the column
            // name followed by ='<floor UUID>'.
            loader = DBQueriesProvider.getAnnotationQuery(null, bundle.getString(EntityColumns.MAP_LOCATION), true).toCursorLoader(getActivity());
        } else if (id == searchLoaderId) {
            String query = bundle.getString("searchQuery");
            // The query comes from "searchQuery" and is null when the search view collapses.
            loader = DBQueriesProvider.getSearchInMapQuery(getActivity(), query).toCursorLoader(getActivity());
        } else if (id == favoritesLoaderId) {
            loader = DBQueriesProvider.getFavoriteBoothsInMapQuery(getActivity(), bundle.getString(EntityColumns.MAP_LOCATION)).toCursorLoader(getActivity());
        } else if (id == titlesLoaderId) {
            // The titles loader instead takes the bare floor UUID stored under LOCATION_UUID and
            // matches it against the MAP_LOCATION column.
            loader = DBQueriesProvider.getAnnotationQuery(bundle.getString(EntityColumns.LOCATION_UUID), EntityColumns.MAP_LOCATION, true).toCursorLoader(getActivity());
        } else if (id == logosLoaderId) {
            loader = DBQueriesProvider.getBoothsWithLogosInMapQuery(bundle.getString(EntityColumns.MAP_LOCATION)).toCursorLoader(getActivity());
        } else if (id == venueLoaderId) {
            // no query is created for the venue loader
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == annotationLoaderId) {
            if (pdfViewer != null) {
                // Each floor load replaces every hotspot with one hotspot per annotation row. An
                // empty or null cursor leaves the viewer with no hotspots.
                pdfViewer.clearAllHotSpots();

                if ((cursor != null) && (cursor.getCount() > 0)) {
                    // The do-while relies on the count check above so that moveToFirst is sure to
                    // land on a row.
                    cursor.moveToFirst();
                    do {
                        ContentValues values = new ContentValues();
                        DatabaseUtils.copyCursorToContentValues(cursor, values);
                        AnnotationWrapper annotation = new AnnotationWrapper(values);
                        HotSpot hotSpot = new HotSpot(annotation);
                        pdfViewer.addHotSpot(hotSpot);
                    }
                    while (cursor.moveToNext());
                }
            }
        } else if (loader.getId() == searchLoaderId) {
            // A search with rows swaps the map controls for the result list and hides the bottom
            // bar. An empty result restores the compass, navigation button and floor spinner, and
            // shows the bottom bar only when there is more than one floor.
            if (getView() != null && getView().findViewById(R.id.searchResultList) != null) {
                ListView searchResultList = getView().findViewById(R.id.searchResultList);

                if (cursor != null && cursor.getCount() > 0) {
                    searchResultList.setVisibility(View.VISIBLE);
                    hideCompass(getView());
                    hideFloorControls(getView());
                    hideNavigationButton(getView());
                    hideFloorSpinner(getView());
                    if (getBottomActionBar() != null) {
                        getBottomActionBar().setVisibility(View.GONE);
                    }
                } else {
                    searchResultList.setVisibility(View.GONE);
                    showCompass(getView());
                    showNavigationButton(getView());
                    showFloorSpinner(getView());
                    hideFloorControls(getView());
                    if (getMapFloorAdapter().getCount() > 1 && getBottomActionBar() != null) {
                        getBottomActionBar().setVisibility(View.VISIBLE);
                    }
                }
            }

            // The adapter takes over each new search cursor; notifyAdapters then makes the list
            // redraw.
            if ((cursor != null) && (searchAdapter != null)) {
                searchAdapter.changeCursor(cursor);
                MainUtils.notifyAdapters(getActivity(), Arrays.asList(searchAdapter));
            }
        } else if (loader.getId() == venueLoaderId) {
            if (venueView != null) {
                venueView.setupVenueToursInMapFromCursor(cursor);
            }
        } else if (loader.getId() == favoritesLoaderId) {
            if (favoriteView != null) {
                // The favorites view builds its markers from the favorite booths on the current
                // floor.
                favoriteView.setupFavoritesInMapFromCursor(cursor);
            }
        } else if (loader.getId() == titlesLoaderId) {
            if (boothTitlesLayer != null) {
                // Titles and logos are cleared before refilling, so a floor switch does not keep
                // the previous floor's views.
                boothTitlesLayer.removeAllViews();
                boothTitlesLayer.setupFromCursor(cursor);
            }
        } else if (loader.getId() == logosLoaderId) {
            if (boothLogosLayer != null) {
                boothLogosLayer.removeAllViews();
                boothLogosLayer.setupBoothLogosFromCursor(cursor);
            }
        } else if (loader.getId() == venueLoaderId) {
            if (venueView != null) {
                venueView.setupVenueToursInMapFromCursor(cursor);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Handles User clicking on a booth from search results.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Resolves the booth, then its booth location, then that location's annotation, then the
        // annotation's map location, and focuses the annotation on that floor. Any missing link
        // along the way just skips the focus.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        if (cursor != null) {
            String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
            if (!TextUtils.isEmpty(uuid)) {
                Cursor boothLocationCursor = DBQueriesProvider.getBoothLocationQuery(getActivity(), uuid, EntityColumns.BOOTH, null).toCursor(getActivity());
                if (boothLocationCursor != null) {
                    // Only the first booth location row is used.
                    if (boothLocationCursor.moveToFirst() && boothLocationCursor.getCount() > 0) {
                        ContentValues values = new ContentValues();
                        DatabaseUtils.copyCursorToContentValues(boothLocationCursor, values);
                        Cursor boothLocationAnnotationCursor = DBQueriesProvider.getAnnotationQuery(values.getAsString(EntityColumns.BOOTH_LOCATION.ANNOTATION), EntityColumns.UUID, true).toCursor(getActivity());
                        if (boothLocationAnnotationCursor != null) {
                            if (boothLocationAnnotationCursor.moveToFirst()) {
                                ContentValues annotationValues = new ContentValues();
                                DatabaseUtils.copyCursorToContentValues(boothLocationAnnotationCursor, annotationValues);
                                AnnotationWrapper annotation = new AnnotationWrapper(annotationValues);
                                // getMapLocation supplies the location UUID whose first location
                                // row is passed along with the focus.
                                String uuidAnnotation = annotation.getMapLocation();
                                setFocusedAnnotation(annotation, DBQueriesProvider.getLocationFirstRowQuery(getActivity(), uuidAnnotation, EntityColumns.UUID, true).toContentValues(getActivity()));
                            }
                            boothLocationAnnotationCursor.close();
                        }
                    }
                    boothLocationCursor.close();
                }
            }
        }
        // The search view collapses whether or not a booth was found. The collapse listener then
        // hides the result list and reloads an empty search.
        searchMenuItem.collapseActionView();
    }

    @Override
    public void onClickHotSpots(Vector<HotSpot> hotspots) {
        // Outside navigation, a tap on hotspots replaces the markers with ones built from those
        // hotspots. In navigation the marker layer shows route annotations and is left untouched.
        if (navigationActive == false) {
            markerLayer.removeAllViews();
            markerLayer.addAnnotationFromHotSpots(getActivity(), hotspots, false);
        }
    }

    @Override
    public void onLongPressHotSpots(Vector<HotSpot> hotspots) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (getView() != null) {
            // Any scroll of the result list hides the keyboard.
            hideKeyBoard(getView().getWindowToken());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The panel spinner switches floors only for positions inside the adapter.
        if ((getMapFloorAdapter() != null) && (getMapFloorAdapter().getCount() > position)) {
            switchToFloor(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getView() == null) {
            return false;
        }

        ImageButton navigationButtonBackground = getView().findViewById(R.id.btnNavigationBackgroundOverlay);

        // Pressing darkens the event's primary color to 90% of its HSV value, e.g. a value of 0.80
        // becomes 0.72. Any other event, including release, restores the plain color. Returning
        // false lets the click listener still fire.
        if (event.getAction() == MotionEvent.ACTION_DOWN && v.getId() == R.id.navigation_button) {
            float[] hsv = new float[3];
            int color = CurrentEventConfigurationProvider.getEventPrimaryColor();
            Color.colorToHSV(color, hsv);
            // darken the pressed button
            hsv[2] *= 0.9;
            color = Color.HSVToColor(hsv);
            navigationButtonBackground.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
            navigationButtonBackground.getBackground().setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
        }
        return false;
    }

    public String getStartBoothLocationUuid() {
        // Booth location of the start, kept in parameters by navigateFavoriteStep and by
        // navigation links.
        return getParameters() != null ? getParameters().getString(MapUtils.KEY_START_BOOTH_LOCATION_UUID) : null;
    }

    /**
     * The parameter value is only a fallback; a start vertex already set in the route view
     * overrides it.
     */
    public String getStartNodeUuid() {
        String startNodeUuid = null;

        if (getParameters() != null) {
            startNodeUuid = getParameters().getString(MapUtils.KEY_START_NODE_UUID);
        }

        if (navigationRouteView != null && navigationRouteView.getStartVertex() != null) {
            startNodeUuid = navigationRouteView.getStartVertex().getUuid();
        }

        // The string "none", compared ignoring case, is returned as null, so callers treat it as
        // no node.
        return ((startNodeUuid != null && startNodeUuid.equalsIgnoreCase("none")) ? null : startNodeUuid);
    }

    public String getEndBoothLocationUuid() {
        // Booth location of the end, stored in parameters alongside the end node.
        return getParameters() != null ? getParameters().getString(MapUtils.KEY_END_BOOTH_LOCATION_UUID) : null;
    }

    /**
     * Same lookup order as getStartNodeUuid: the route view's end vertex first, then the
     * parameters.
     */
    public String getEndNodeUuid() {
        String endNodeUuid = null;

        if (getParameters() != null) {
            endNodeUuid = getParameters().getString(MapUtils.KEY_END_NODE_UUID);
        }

        if (navigationRouteView != null && navigationRouteView.getEndVertex() != null) {
            endNodeUuid = navigationRouteView.getEndVertex().getUuid();
        }

        // As for the start node, "none" in any case becomes null.
        return ((endNodeUuid != null && endNodeUuid.equalsIgnoreCase("none")) ? null : endNodeUuid);
    }

    private void initMapLayers() {
        // Cleared so showMapPdf creates a new viewer for this fragment instance.
        pdfViewer = null;

        markerLayer = new MapMarkerLayer(getActivity());
        // Marker clicks come back to onClick, which opens the booth or location.
        markerLayer.setOnAnnotationClickListener(this);

        navigationRouteView = new MapNavigationRouteView(getActivity());

        // Favorites navigation takes its ordered booth location list from parameters;
        // navigateFavoriteStep later walks it by position.
        if (CurrentEventConfigurationProvider.isFavoritesNavigationEnabled() && getParameters() != null) {
            ArrayList<String> boothLocationsUuids = getParameters().getStringArrayList("favoritesNavigationList");
            navigationRouteView.setFavoritesNavigationBoothLocations(boothLocationsUuids);
        }

        // Optional layers exist only when their event feature is on. Code that uses them checks
        // for null first.
        if (FavoritesManager.getInstance(getActivity()).isMapFavoritesEnabled()) {
            favoriteView = new MapFavoriteView(getActivity());
        }

        if (CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled()) {
            // The null check keeps an existing layer if this runs again.
            if (boothTitlesLayer == null) {
                boothTitlesLayer = new MapBoothTitlesLayer(getActivity());
            }
        }

        if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled()) {
            if (boothLogosLayer == null) {
                boothLogosLayer = new MapBoothLogosLayer(getActivity());
            }
        }
    }

    public MultiAdapter getMapFloorAdapter() {
        // Set from outside through setMapFloorAdapter. Its count of 0 signals floors not loaded
        // yet.
        return floorAdapter;
    }

    public void setMapFloorAdapter(MultiAdapter floorAdapter) {
        this.floorAdapter = floorAdapter;
    }

    private void setupFloorSpinner(View view) {
        Spinner floorSpinner = view.findViewById(R.id.mapNavigationFloorSpinner);
        if (floorSpinner != null) {
            // The panel spinner shares the floor adapter with the bottom bar spinner.
            floorSpinner.setAdapter(getMapFloorAdapter());
            floorSpinner.setOnItemSelectedListener(this);
            floorSpinner.setEnabled(false);
            this.floorSpinner = floorSpinner;
        }
    }

    private Spinner getActiveFloorSpinner() {
        // While navigating, floors are read from and set on the panel spinner. Otherwise the
        // bottom bar spinner is used, which is null when no bottom bar was given.
        return navigationActive ? floorSpinner : bottomBarSpinner;
    }

    private int getSelectedFloorIndex() {
        Spinner spinner = getActiveFloorSpinner();
        // A spinner with no selection reports -1. In that case the first floor is selected, which
        // may fire the spinner's item listener and load that floor.
        int index = spinner.getSelectedItemPosition();
        // fall back to the first floor when nothing is selected
        if (index == -1) {
            index = 0;
            spinner.setSelection(index);
        }
        return index;
    }

    private void switchToFloor(int index) {
        // Logs the floor's ROW_TOP text as the subtitle, then loads the floor's PDF. In navigation
        // the origin and destination labels are also refreshed.
        ContentValues mapFloorValues = getFloorValues(index);
        String subtitle = mapFloorValues.getAsString(EntityColumns.ROW_TOP);
        String megLink = getMegLink() != null ? getMegLink().getLink() : null;
        LoggingUtils.logEvent(getActivity(), megLink, "maps", "switch_to_floor", subtitle);

        showMapPdf(mapFloorValues, isShowSubFragment());
        if (getParameters().getBoolean("navigationEnabled")) {
            refreshNavigationUi();
        }
    }

    private void setFloorSelection(int floorIndex) {
        Spinner spinner = getActiveFloorSpinner();
        // Selecting the floor already shown calls no listener on a device, but does under
        // Robolectric, where the floor would load again and focus again, without end.
        if (spinner != null && spinner.getSelectedItemPosition() != floorIndex) {
            spinner.setSelection(floorIndex);
        }
    }

    /**
     * Picks the floor from the MAPFLOOR column of the annotation's location row when an annotation
     * UUID is given, otherwise from the passed location values. Falls back to floor 0, so an
     * annotation without a map location selects the first floor. A missing location row or cursor
     * returns without selecting anything.
     */
    private void selectFloorForAnnotation(ContentValues deprecatedLocationValues, String annotationUuid) {
        int floorIndex = 0;
        if (annotationUuid != null) {
            ContentValues annotationValues = DBQueriesProvider.getAnnotationQuery(annotationUuid, EntityColumns.UUID, false).toContentValues(getActivity());
            String locationUuid = annotationValues != null ? annotationValues.getAsString(EntityColumns.MAP_LOCATION) : null;

            if (locationUuid != null) {
                try {
                    String[] columns = new String[]{EntityColumns._ID, EntityColumns.MAPFLOOR};
                    // The UUID is escaped with sqlEscapeString before it goes into the where
                    // clause.
                    String where = EntityColumns.UUID + "=" + android.database.DatabaseUtils.sqlEscapeString(locationUuid);
                    Cursor cursor = DBQueriesProvider.getLocationQuery(getActivity(), columns, where, null).toCursor(getActivity());
                    if (cursor == null) {
                        return;
                    }
                    if (!cursor.moveToFirst() || cursor.getCount() == 0) {
                        cursor.close();
                        return;
                    }
                    // The MAPFLOOR value is used directly as a spinner position.
                    floorIndex = cursor.getInt(cursor.getColumnIndex(EntityColumns.MAPFLOOR));
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (deprecatedLocationValues != null) {
            // getAsInteger gives null for an absent value, which keeps floor 0.
            if (deprecatedLocationValues.getAsInteger(EntityColumns.MAPFLOOR) != null) {
                floorIndex = deprecatedLocationValues.getAsInteger(EntityColumns.MAPFLOOR);
            }
        }

        // setFloorSelection does nothing when this floor is already selected.
        setFloorSelection(floorIndex);
    }

    public void setRightButtonVisibility(boolean isVisible) {
        // Only takes effect the next time configureBottomActionBar runs.
        rightButtonVisibility = isVisible;
    }

    private void showFloorSpinner(View layout) {
        // Like the other show and hide helpers below, returns without any change when the view is
        // gone or map navigation is off for the event.
        if (layout == null) {
            return;
        }

        if (!CurrentEventConfigurationProvider.isMapNavigationEnabled()) {
            return;
        }
        layout.findViewById(R.id.mapFloorSpinnerLayout).setVisibility(View.VISIBLE);
    }

    private void hideFloorSpinner(View layout) {
        if (layout == null) {
            return;
        }

        if (!CurrentEventConfigurationProvider.isMapNavigationEnabled()) {
            return;
        }
        layout.findViewById(R.id.mapFloorSpinnerLayout).setVisibility(View.GONE);
    }

    private void hideCompass(View layout) {
        if (layout == null) {
            return;
        }

        if (!CurrentEventConfigurationProvider.isMapNavigationEnabled()) {
            return;
        }
        layout.findViewById(R.id.imgCompass).setVisibility(View.GONE);
    }

    private void showCompass(View layout) {
        if (layout == null) {
            return;
        }

        if (!CurrentEventConfigurationProvider.isMapNavigationEnabled()) {
            return;
        }
        layout.findViewById(R.id.imgCompass).setVisibility(View.VISIBLE);
    }

    private void hideFloorControls(View layout) {
        if (layout == null) {
            return;
        }

        if (!CurrentEventConfigurationProvider.isMapNavigationEnabled()) {
            return;
        }

        // Hides both the panel floor spinner and its surrounding layout.
        layout.findViewById(R.id.mapNavigationFloorSpinner).setVisibility(View.GONE);
        layout.findViewById(R.id.mapNavigationFloorSpinnerLayout).setVisibility(View.GONE);
    }

    private void hideNavigationButton(View layout) {
        if (layout == null) {
            return;
        }

        if (!CurrentEventConfigurationProvider.isMapNavigationEnabled()) {
            return;
        }

        layout.findViewById(R.id.navigation_button).setVisibility(View.GONE);
    }

    private void showNavigationButton(View layout) {
        if (layout == null) {
            return;
        }

        if (!CurrentEventConfigurationProvider.isMapNavigationEnabled()) {
            return;
        }
        layout.findViewById(R.id.navigation_button).setVisibility(View.VISIBLE);
    }

    private void initSearchAdapter() {
        // Built once. Each search row shows the booth number from the cursor's "boothNumber"
        // column in its rowBottom text.
        if (searchAdapter == null) {
            searchAdapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
            searchAdapter.setOnViewListener((position, v) -> {
                bindSearchRow(position, v);
            });
        }
    }

    private void bindSearchRow(final int position, View v) {
        // The adapter's item at this position is read as a cursor.
        Cursor cursor = (Cursor) searchAdapter.getItem(position);
        TextView nrTextView = v.findViewById(R.id.rowBottom);
        if (nrTextView != null) {
            nrTextView.setVisibility(View.VISIBLE);
            nrTextView.setText(cursor.getString(cursor.getColumnIndex("boothNumber")));
        }
    }

    private void restartLoaders(Bundle bundle, boolean searchRestart) {
        // searchRestart chooses between the floor loaders and the search loader. The favorites,
        // titles and logos loaders run only when their feature is on, the same checks
        // initMapLayers uses to create those layers.
        if (searchRestart == false) {
            getLoaderManager().restartLoader(annotationLoaderId, bundle, this);
            if (FavoritesManager.getInstance(getActivity()).isMapFavoritesEnabled()) {
                getLoaderManager().restartLoader(favoritesLoaderId, bundle, this);
            }
            if (CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled()) {
                getLoaderManager().restartLoader(titlesLoaderId, bundle, this);
            }
            if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled()) {
                getLoaderManager().restartLoader(logosLoaderId, bundle, this);
            }
        } else {
            getLoaderManager().restartLoader(searchLoaderId, bundle, this);
        }
    }

    /**
     * Hiding a layer also empties it, so showing it again shows nothing until its loader delivers
     * for the next floor.
     */
    private void hideBoothLogos() {
        if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled()) {
            if (boothLogosLayer != null) {
                boothLogosLayer.setVisibility(View.INVISIBLE);
                boothLogosLayer.removeAllViews();
            }
        }
    }

    private void showBoothLogos() {
        if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled()) {
            if (boothLogosLayer != null) {
                boothLogosLayer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Detaching from the old parent lets attachLayersToPdfAdapter add the layer to the new
     * adapter, since a view that still has a parent cannot be added again.
     */
    private void removeBoothLogos() {
        if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled()) {
            if (boothLogosLayer != null && boothLogosLayer.getParent() != null) {
                ((ViewGroup) boothLogosLayer.getParent()).removeView(boothLogosLayer);
            }
        }
    }

    private void hideBoothTitles() {
        if (CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled()) {
            if (boothTitlesLayer != null) {
                boothTitlesLayer.setVisibility(View.INVISIBLE);
                boothTitlesLayer.removeAllViews();
                // Requests a new layout after the views have been removed.
                boothTitlesLayer.requestLayout();
            }
        }
    }

    private void showBoothTitles() {
        if (CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled()) {
            if (boothTitlesLayer != null) {
                boothTitlesLayer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void removeBoothTitles() {
        if (CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled()) {
            if (boothTitlesLayer != null && boothTitlesLayer.getParent() != null) {
                ((ViewGroup) boothTitlesLayer.getParent()).removeView(boothTitlesLayer);
            }
        }
    }

    /**
     * Markers are emptied as well as hidden; onClickHotSpots and the navigation code add them
     * back.
     */
    private void hideMarkers() {
        if (markerLayer != null) {
            markerLayer.removeAllViews();
            markerLayer.setVisibility(View.INVISIBLE);
        }
    }

    private void showMarkers() {
        if (markerLayer != null) {
            markerLayer.setVisibility(View.VISIBLE);
        }
    }

    private void removeMarkers() {
        if (markerLayer != null && markerLayer.getParent() != null) {
            ((ViewGroup) markerLayer.getParent()).removeView(markerLayer);
        }
    }

    private void hideRouteLayer() {
        // Only hidden, unlike the logo and title layers: the route keeps its edges.
        if (navigationRouteView != null) {
            navigationRouteView.setVisibility(View.INVISIBLE);
        }
    }

    private void showRouteLayer() {
        if (navigationRouteView != null) {
            navigationRouteView.setVisibility(View.VISIBLE);
        }
    }

    private void removeRouteLayer() {
        if (navigationRouteView != null && navigationRouteView.getParent() != null) {
            ((ViewGroup) navigationRouteView.getParent()).removeView(navigationRouteView);
        }
    }

    private void removeFavoritesLayer() {
        // Like the layer removals above, detaches the favorites view so it can join the new
        // floor's adapter.
        if (FavoritesManager.getInstance(getActivity()).isMapFavoritesEnabled()) {
            if (favoriteView != null && favoriteView.getParent() != null) {
                ((ViewGroup) favoriteView.getParent()).removeView(favoriteView);
            }
        }
    }

    private void removeVenueLayer() {
        if (venueView != null && venueView.getParent() != null) {
            ((ViewGroup) venueView.getParent()).removeView(venueView);
        }
    }

    private void removeFromParent(View v) {
        // Detaches a view from whatever parent holds it; a null view or a view without a parent is
        // ignored.
        if (v == null) {
            return;
        }

        ViewGroup parent = (ViewGroup) v.getParent();
        if (parent == null) {
            return;
        }

        parent.removeView(v);
    }

    /**
     * Downloads the floor's map file under its ROW_TOP subtitle. The callback loads the floor
     * again through showMapPdf with the same values, where the local file now decides the path.
     */
    private void downloadAndShowMap(ContentValues selectedFloorValues, boolean showOverMenu, String mapUrl) {
        String subtitle = selectedFloorValues.getAsString(EntityColumns.ROW_TOP);
        DocumentUtils.downloadMap(getActivity(), showOverMenu, subtitle, mapUrl, (outResult, outUrl, outSubtitle) -> {
            onMapDownloaded(selectedFloorValues, showOverMenu, outResult, outUrl, outSubtitle);
        });
    }

    private void onMapDownloaded(ContentValues selectedFloorValues, boolean showOverMenu, String result, String url, String newSubTitle) {
        showMapPdf(selectedFloorValues, showOverMenu);
    }

    private void showMapPdf(ContentValues mapFloor, boolean showOverMenu) {
        // Needs the view, so floor switches before onCreateView or after onDestroyView do nothing.
        if (getView() == null) {
            return;
        }

        ViewGroup container = getView().findViewById(R.id.mapViewContainer);
        if (container == null) {
            return;
        }

        // The container holds one floor at a time.
        container.removeAllViews();

        if (pdfViewer == null) {
            // The viewer receives a callback that requests a layout of the logos layer.
            pdfViewer = new MuPDFActivity(getActivity(), () -> {
                refreshBoothLogosLayer();
            });
            pdfViewer.setHotspotClickListener(this);
        }

        String mapImageUrl = MapUtils.getMapImageUrl(getActivity(), mapFloor);
        // A floor without an image URL leaves the container empty.
        if (mapImageUrl == null) {
            return;
        }
        ViewGroup pdfView = pdfViewer.getView(mapImageUrl);
        // The local copy sits under the event assets path, at the final file path derived from the
        // URL.
        File mapFile = new File(StorageUtils.getInstance().getEventAssetsStoragePath() + "/" + DocumentUtils.getFinalFilePath(mapImageUrl));

        // no valid map local file, start downloading
        if ((pdfView == null && (!mapFile.exists() || mapFile.length() == 0))) {
            downloadAndShowMap(mapFloor, showOverMenu, mapImageUrl);
            return;
        }
        // The view may still sit in another parent; it is detached first because addView rejects a
        // child that already has one.
        removeFromParent(pdfView);
        try {
            container.addView(pdfView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled()) {
                if (boothLogosLayer != null) {
                    // The logos and route layers are given the viewer's reader view.
                    boothLogosLayer.setReaderView(pdfViewer.getPdfReaderView());
                }
            }

            if (navigationRouteView != null) {
                navigationRouteView.setReaderView(pdfViewer.getPdfReaderView());
            }

            // Hotspots are cleared now and refilled when the annotation loader finishes.
            pdfViewer.clearAllHotSpots();

            // An already loaded PDF applies pending focus and route at once. Otherwise the layers
            // stay hidden until the "pdf_loaded" broadcast calls onPdfReady.
            if (pdfViewer.isPDFLoaded()) {
                onPdfReady();
            } else {

                /*
                  Hide the layers and register a broadcast receiver in order to know when the pdf has been loaded
                 */
                hideMarkers();
                hideRouteLayer();
                hideBoothTitles();
                hideBoothLogos();

                getActivity().registerReceiver(pdfLoadedReceiver, new IntentFilter("pdf_loaded"));
            }

            // Every layer is detached from the previous floor before attachLayersToPdfAdapter adds
            // them to the current adapter.
            removeMarkers();
            removeRouteLayer();
            removeFavoritesLayer();
            removeVenueLayer();
            removeBoothTitles();
            removeBoothLogos();

            attachLayersToPdfAdapter();

            Bundle b = new Bundle();
            // MAP_LOCATION carries a where fragment of the column name, =' and the floor UUID;
            // LOCATION_UUID carries the bare UUID for the titles loader.
            b.putString(EntityColumns.MAP_LOCATION, new StringBuilder(EntityColumns.MAP_LOCATION).append("='").append(mapFloor.getAsString(EntityColumns.UUID)).append("'").toString());
            b.putString(EntityColumns.LOCATION_UUID, mapFloor.getAsString(EntityColumns.UUID));
            // Restarts only the floor loaders, not the search loader.
            restartLoaders(b, false);

            // Re-entering navigation logs again. beginNavigation returns early once
            // navigationActive is set, after storing the flag.
            if (navigationActive) {
                onNavigateClicked();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshBoothLogosLayer() {
        if (boothLogosLayer != null) {
            // Called from the viewer's callback created in showMapPdf.
            boothLogosLayer.requestLayout();
        }
    }

    private void attachLayersToPdfAdapter() {
        // Attaches each existing, enabled layer to the viewer's adapter. With no viewer or no
        // adapter nothing is attached. The marker layer goes last and is added without a feature
        // check.
        if (pdfViewer == null) {
            return;
        }

        if (pdfViewer.getAdapter() == null) {
            return;
        }

        if (navigationRouteView != null && CurrentEventConfigurationProvider.isMapNavigationEnabled()) {
            pdfViewer.getAdapter().setNavigationView(navigationRouteView);
        }

        if (boothLogosLayer != null && CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled()) {
            pdfViewer.getAdapter().addBoothLogosToGroupView(boothLogosLayer);
        }

        if (boothTitlesLayer != null && CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled()) {
            pdfViewer.getAdapter().addBoothTitlesToGroupView(boothTitlesLayer);
        }

        if (favoriteView != null && FavoritesManager.getInstance(getActivity()).isMapFavoritesEnabled()) {
            pdfViewer.getAdapter().addFavoriteBoothsToGroupView(favoriteView);
        }

        if (venueView != null) {
            pdfViewer.getAdapter().addVenueBoothsToGroupView(venueView);
        }

        pdfViewer.getAdapter().addMarkerLayerToGroupView(markerLayer);
    }

    private void onPdfReady() {
        // Runs once the floor's PDF is loaded. The pending focus comes first and also selects its
        // floor, then the current route edge, and finally the layers are shown.
        if ((focusedAnnotation != null) || (focusedLocationValues != null)) {
            setFocusedAnnotation(focusedAnnotation, focusedLocationValues);
        }

        showNavigationEdge(currentEdge);
        showRouteLayer();
        showBoothLogos();
        showBoothTitles();
        showMarkers();
    }

    /**
     * Stores the focus even without a viewer or view, so onPdfReady can apply it later. With both
     * present, it selects the focus's floor at once and centres on the annotation 500 ms later. A
     * null annotation only selects the floor, which is floor 0 when no location values are given
     * either.
     */
    private void setFocusedAnnotation(AnnotationWrapper annotation, ContentValues location) {
        focusedAnnotation = annotation;
        focusedLocationValues = location;

        if (pdfViewer == null) {
            return;
        }

        if (getView() == null) {
            return;
        }

        String annotationUuid = (focusedAnnotation != null) ? focusedAnnotation.getUuid() : null;
        selectFloorForAnnotation(focusedLocationValues, annotationUuid);

        if (focusedAnnotation == null) {
            return;
        }

        final AnnotationWrapper annotation2Focus = focusedAnnotation;
        // Centring is delayed, which gives the floor selected above time to reload its PDF first.
        getView().postDelayed(() -> focusAnnotation(annotation2Focus), 500);
    }

    private void focusAnnotation(AnnotationWrapper annotation) {
        // Focusing on an annotation resets the route view and leaves navigation before centring on
        // its bounding box and adding a highlighted marker. The pending focus is cleared
        // afterwards even for a null annotation.
        if (annotation != null) {
            if (navigationRouteView != null) {
                navigationRouteView.reset();
            }

            exitNavigation();

            // center the pdfViewer on this annotation
            if (pdfViewer != null && annotation != null && annotation.getBoundingBox() != null) {
                pdfViewer.setCenterAndScale(annotation.getBoundingBox());
            }

            // add annotation highlight on this annotation
            if (markerLayer != null) {
                markerLayer.addAnnotationFromAnnotation(getActivity(), annotation, true);
            }
        }

        // Clear focused annotation
        focusedAnnotation = null;
        focusedLocationValues = null;
    }

    private void restoreNavigationNodes() {
        // The node UUID is looked up as a node row, and the stored booth location UUID is handed
        // to the route view together with it.
        String startNodeUuid = getStartNodeUuid();
        if (!TextUtils.isEmpty(startNodeUuid)) {
            setNavigationNodeForBooth(R.id.origin_selection, startNodeUuid, getStartBoothLocationUuid());
        }

        String endNodeUuid = getEndNodeUuid();
        if (!TextUtils.isEmpty(endNodeUuid)) {
            setNavigationNodeForBooth(R.id.destination_selection, endNodeUuid, getEndBoothLocationUuid());
        }
    }

    private void onNavigateClicked() {
        // Requires the event's navigation graph to be built; otherwise only a toast appears.
        if (MapNavigationManager.getInstance(getActivity()).isEventGraphCreated()) {

            // Before the ends are chosen the route view has no vertices; the link then says "none",
            // since a Hashtable takes no null value.
            Vertex start = navigationRouteView.getStartVertex();
            Vertex end = navigationRouteView.getEndVertex();
            String startNodeUuid = start == null || TextUtils.isEmpty(start.getUuid()) ? MapUtils.NAVIGATION_NODE_NOT_SET : start.getUuid();
            String endNodeUuid = end == null || TextUtils.isEmpty(end.getUuid()) ? MapUtils.NAVIGATION_NODE_NOT_SET : end.getUuid();
            Hashtable<String, String> params = new Hashtable<>();
            params.put("origin", startNodeUuid);
            params.put("destination", endNodeUuid);

            String link = MeglinkUtils.getLinkWithParameters("meglink://navigation", params);
            String megLink = getMegLink() != null ? getMegLink().getLink() : null;
            // Logs the navigation link built from the origin and destination before entering
            // navigation mode.
            LoggingUtils.logEvent(getActivity(), megLink, "maps", "navigate", link);

            beginNavigation();
        } else {
            String notReadyMessage = LocalizationManager.getString("navigation_not_ready");
            Toast.makeText(getActivity(), notReadyMessage, Toast.LENGTH_SHORT).show();
        }
    }

    private void beginNavigation() {

        String megLink = getMegLink() != null ? getMegLink().getLink() : null;
        LoggingUtils.logEvent(getActivity(), megLink, "maps", "start_navigation", null);

        // The flag is stored first so recreation restores navigation; the rest runs only once per
        // entry.
        getParameters().putBoolean("navigationEnabled", true);
        if (navigationActive) {
            return;
        }
        if (boothLogosLayer != null) {
            // Booth logos are turned off on the map while navigating; exitNavigation turns them
            // back on.
            boothLogosLayer.showMapBoothLogos(false);
        }

        ShortcutsManager.getInstance(getActivity()).hideShortcutsBar();
        hideNavigationButton(getView());
        hideCompass(getView());
        hideFloorSpinner(getView());
        // Set before updateNavigationSwitcher, which decides between map and placeholder from this
        // flag and the nodes.
        navigationActive = true;

        // Hotspot markers are cleared; the marker layer now carries route annotations only.
        markerLayer.removeAllViews();
        if (getView() != null && !hasBothNodes()) {
            // The map stays hidden until updateNavigationSwitcher sees both nodes, and shows at
            // once when a navigation link gave both: the switcher then never switches to show it.
            getView().findViewById(R.id.mapViewContainer).setVisibility(View.GONE);
        }

        if (getView() != null) {
            getView().findViewById(R.id.navigationRoutePlanSection).setVisibility(View.VISIBLE);
        }

        // The buttons show their select prompts until refreshNavigation fills in the labels.
        setNavigationButtonText(getView(), R.id.originButton, null);
        setNavigationButtonText(getView(), R.id.destinationButton, null);

        updateNavigationSwitcher();
        getActivity().invalidateOptionsMenu();
        refreshNavigation(false);
    }

    private void refreshNavigation(boolean animate) {
        // For favorites navigation the route is calculated at once from the nodes that
        // navigateFavoriteStep stored, and the map is shown. Other navigation waits for the user
        // to press start.
        restoreNavigationNodes();
        refreshNavigationUi();

        if (isFavoritesNavigation()) {
            calculateNavigationRoute(animate);
            if (getView() != null) {
                getView().findViewById(R.id.mapViewContainer).setVisibility(View.VISIBLE);
            }
        }
    }

    private void exitNavigation() {
        // Parameters are cleared even when not navigating, so no stored flag or favorites list can
        // bring navigation back.
        getParameters().putBoolean("navigationEnabled", false);
        getParameters().putBoolean("favoritesNavigation", false);
        getParameters().putStringArrayList("favoritesNavigationList", null);

        if (!navigationActive) {
            return;
        }

        if (boothLogosLayer != null) {
            boothLogosLayer.showMapBoothLogos(true);
        }

        configureDrawerIndicatorVisibility(true);

        // restore map fragment title
        getActivity().setTitle(MeglinkUtils.getTitleForEntity(DatabaseEntityHelper.DatabaseEntityAliases.MAP, title));

        // Stored nodes are removed so that, once the route view is reset, both node getters return
        // null.
        getParameters().remove(MapUtils.KEY_START_NODE_UUID);
        getParameters().remove(MapUtils.KEY_END_NODE_UUID);
        getParameters().remove(MapUtils.KEY_START_BOOTH_LOCATION_UUID);
        getParameters().remove(MapUtils.KEY_END_BOOTH_LOCATION_UUID);

        ShortcutsManager.getInstance(getActivity()).showShortcutsBar();
        showNavigationButton(getView());
        showCompass(getView());
        showFloorSpinner(getView());
        hideFloorControls(getView());
        navigationActive = false;
        markerLayer.removeAllViews();
        // Clears the route's vertices and edges.
        navigationRouteView.reset();

        // Cleared so onPdfReady no longer redraws a route edge.
        currentEdge = null;

        setStepInfoVisible(false);
        setNavigationStepsVisible(false);
        if (getView() != null) {
            getView().findViewById(R.id.navigationRoutePlanSection).setVisibility(View.GONE);
        }

        if (getView() != null) {
            getView().findViewById(R.id.mapViewContainer).setVisibility(View.VISIBLE);
        }

        // With navigationActive now false, the switcher returns to the map.
        updateNavigationSwitcher();

        refreshNavigationUi();
        getActivity().invalidateOptionsMenu();
    }

    private void showBoothSelectDialog(final int selectionId) {
        // Nothing opens when NavigationUtils gives no list fragment.
        ListViewFragment fragment = NavigationUtils.getMapNavigationExhibitorsListFragment(getActivity(), selectionId);
        if (fragment == null) {
            return;
        }
        // The chosen row is applied to the origin or destination, according to selectionId.
        fragment.setOnItemOnClickListener((activity, parent, view, position, objects, mapSearchEnabled) -> onBoothListItemSelected(fragment, selectionId, activity, parent, view, position, objects, mapSearchEnabled));
        fragment.show(getActivity().getFragmentManager(), "boothSelect");
    }

    private void onBoothListItemSelected(ListViewFragment fragment, int selectionId, Activity activity, AdapterView<?> parent, View view, int position, String[] objects, boolean mapSearchEnabled) {
        // A booth with a booth location goes through setNavigationBoothLocation, which finds the
        // navigation node of its annotation. A booth without one becomes a vertex built from its
        // own row. A booth location with an empty UUID changes nothing.
        fragment.dismiss();

        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        ContentValues boothValues = new ContentValues();
        DatabaseUtils.copyCursorToContentValues(cursor, boothValues);

        String boothUuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
        ContentValues boothLocationValues = DBQueriesProvider.getBoothLocationQuery(activity, boothUuid, EntityColumns.BOOTH, null).toContentValues(activity);
        if (boothLocationValues != null) {
            String boothLocationUuid = boothLocationValues.getAsString(EntityColumns.UUID);
            if (!TextUtils.isEmpty(boothLocationUuid)) {
                setNavigationBoothLocation(selectionId, boothLocationUuid);
            }
        } else {
            setNavigationNodeFromValues(selectionId, boothValues, null);
        }
    }

    private void setNavigationNodeForBooth(int selectionId, String boothLocationUuid, String boothLocationAnnotationUuid) {
        // Only the first node row for the UUID is used, ordered by label ascending.
        Cursor nodeCursor = DBQueriesProvider.getNodeQuery(getActivity(), EntityColumns.NODE.UUID, boothLocationUuid, EntityColumns.LABEL + " ASC").toCursor(getActivity());
        if (nodeCursor != null) {
            if (nodeCursor.getCount() > 0 && nodeCursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.copyCursorToContentValues(nodeCursor, values);
                setNavigationNodeFromValues(selectionId, values, boothLocationAnnotationUuid);
            }
            nodeCursor.close();
        }
    }

    private void setNavigationNodeFromValues(int selectionId, ContentValues values, String boothLocationAnnotationUuid) {
        Vertex node = new Vertex(values);
        if (navigationRouteView != null) {
            // Marks this as a direct choice, unlike swapNavigationNodes, which sets it to true.
            navigationRouteView.setIsSwitching(false);
            if (selectionId == R.id.origin_selection) {
                navigationRouteView.setStartNode(node, boothLocationAnnotationUuid);
            } else if (selectionId == R.id.destination_selection) {
                navigationRouteView.setEndNode(node, boothLocationAnnotationUuid);
            }
        }
        // updateNavigationRoute turns the next button into start once both ends are set.
        updateNavigationRoute();
    }

    private void setNavigationBoothLocation(int selectionId, String boothLocationUuid) {
        // The booth location's annotation leads to its node through MapNavigationManager, and the
        // booth location UUID is stored with it. A booth location without an annotation leaves the
        // nodes unchanged, but the buttons and labels are still refreshed.
        ContentValues boothLocationValues = DBQueriesProvider.getBoothLocationQuery(getActivity(), boothLocationUuid, EntityColumns.UUID, null).toContentValues(getActivity());
        if (boothLocationValues != null) {
            String annotationUuid = boothLocationValues.getAsString(EntityColumns.BOOTH_LOCATION.ANNOTATION);
            if (!TextUtils.isEmpty(annotationUuid)) { //Exhibitor has annotation on map
                ContentValues valuesAnnotation = DBQueriesProvider.getAnnotationQuery(annotationUuid, EntityColumns.UUID, true).toContentValues(getActivity());
                if (valuesAnnotation != null) {
                    AnnotationWrapper wrapper = new AnnotationWrapper(valuesAnnotation);
                    Vertex node = MapNavigationManager.getInstance(getActivity()).getNodeForAnnotation(wrapper.getUuid());
                    navigationRouteView.setIsSwitching(false);
                    if (selectionId == R.id.origin_selection) {
                        navigationRouteView.setStartNode(node, boothLocationUuid);
                    } else if (selectionId == R.id.destination_selection) {
                        navigationRouteView.setEndNode(node, boothLocationUuid);
                    }
                }
            }
        }
        updateNavigationRoute();
    }

    /**
     * Moves with showNext toward the empty layout and with showPrevious back to the map, so those
     * two children are expected in that order. Each switch posts a refresh of the labels.
     */
    private void updateNavigationSwitcher() {
        if (getView() == null) {
            return;
        }

        ViewSwitcher navigationSwitcher = getView().findViewById(R.id.mapViewSwitcher);
        int currentId = navigationSwitcher.getCurrentView().getId();
        boolean navigationHasNodes = false;
        // Outside navigation the map always shows; navigating with only an origin set, for
        // example, shows the empty layout.
        if (!(navigationActive && (getStartNodeUuid() == null || getEndNodeUuid() == null))) {
            navigationHasNodes = true;
        }

        if (!navigationHasNodes) {
            if (currentId != R.id.emptyNavigationLayout) {
                navigationSwitcher.showNext();
                new Handler().post(() -> onSwitcherNext());
            }
        } else {
            if (currentId != R.id.mapViewContainer) {
                navigationSwitcher.showPrevious();
                new Handler().post(() -> onSwitcherPrevious());
            }
        }
    }

    private void onSwitcherNext() {
        refreshNavigationUi();
    }

    private void onSwitcherPrevious() {
        refreshNavigationUi();
    }

    private void refreshNavigationUi() {
        // Returns until floors are loaded (count 0). Labels come from each vertex; an empty label
        // shows the prompt instead. The swap button turns active once either end has a label.
        if (navigationRouteView == null) {
            return;
        }

        if (getMapFloorAdapter().getCount() == 0) {
            return;
        }

        // When the switcher actually switches it posts another refreshNavigationUi; that second
        // pass finds the switcher correct and does not switch again.
        updateNavigationSwitcher();

        Vertex startNode = navigationRouteView.getStartVertex();
        Vertex endNode = navigationRouteView.getEndVertex();

        String origin = resolveVertexLabel(startNode);
        String destination = resolveVertexLabel(endNode);

        if (getView() == null) {
            return;
        }

        updateSwapButtonColor(getView(), !TextUtils.isEmpty(origin) || !TextUtils.isEmpty(destination));
        setNavigationButtonText(getView(), R.id.originButton, TextUtils.isEmpty(origin) ? null : origin);
        setNavigationButtonText(getView(), R.id.destinationButton, TextUtils.isEmpty(destination) ? null : destination);
    }

    /**
     * Uses the vertex's own label first. Otherwise it goes from the vertex's annotation to the
     * booth location, then to the booth, and returns the booth's title. Returns null when neither
     * path yields a value.
     */
    private String resolveVertexLabel(Vertex vertex) {
        String label = null;
        if (vertex != null && !TextUtils.isEmpty(vertex.getLabel())) {
            label = vertex.getLabel();
        } else if (vertex != null && !TextUtils.isEmpty(vertex.getAnnotationUuid())) {
            String annotationUuid = vertex.getAnnotationUuid();
            ContentValues boothLocationValues = DBQueriesProvider.getBoothLocationQuery(getActivity(), annotationUuid, EntityColumns.ANNOTATION, null).toContentValues(getActivity());
            if (boothLocationValues != null) {
                String boothUuid = boothLocationValues.getAsString(EntityColumns.BOOTH_LOCATION.BOOTH);
                if (!TextUtils.isEmpty(boothUuid)) {
                    ContentValues boothValues = DBQueriesProvider.getBoothQuery(getActivity(), boothUuid, EntityColumns.UUID).toContentValues(getActivity());
                    if (boothValues != null) {
                        label = boothValues.getAsString(EntityColumns.TITLE);
                    }
                }
            }
        }
        return label;
    }

    private void swapNavigationNodes() {
        // Swaps the vertices together with their booth location values. The reset in between
        // clears the calculated route, and setIsSwitching(true) marks the change as a swap.
        Vertex origin = navigationRouteView.getStartVertex();
        Vertex destination = navigationRouteView.getEndVertex();
        String originLabel = navigationRouteView.getStartBoothLocation();
        String destinationLabel = navigationRouteView.getEndBoothLocation();

        navigationRouteView.setIsSwitching(true);
        navigationRouteView.reset();
        navigationRouteView.setStartNode(destination, destinationLabel);
        navigationRouteView.setEndNode(origin, originLabel);

        // Only the buttons and labels update here; the route is calculated again when start is
        // pressed.
        updateNavigationRoute();
    }

    private void showNavigationEdge(Edge edge) {
        if (navigationRouteView == null || getView() == null) {
            return;
        }

        // The button state comes from currentEdge before it is replaced: with no earlier edge the
        // buttons keep the start state.
        updateNavigationButtons(currentEdge == null);

        if (edge == null) {
            return;
        }

        // A non-null edge moves to the floor of its destination when that floor differs; otherwise
        // it zooms to the edge. After a floor switch the zoom is skipped, and onPdfReady later
        // shows currentEdge on the new floor, where the floor matches and the zoom happens.
        currentEdge = edge;
        boolean firstTouch = true;
        int indexFloor = getSelectedFloorIndex();
        for (int i = 0; i < getMapFloorAdapter().getCount(); i++) {
            ContentValues floor = getFloorValues(i);

            // The floor is found by matching the destination vertex's location UUID against each
            // floor row's UUID.
            if (edge.getDestination().getLocationUuid().equals(floor.getAsString(EntityColumns.UUID))) {
                // go to floor with information
                if (indexFloor != i) {
                    firstTouch = false;

                    hideMarkers();
                    hideRouteLayer();
                    hideBoothTitles();
                    hideBoothLogos();

                    setFloorSelection(i);
                }
                break;
            }
        }

        if (firstTouch) {
            zoomToEdge(currentEdge);
        }

        // show current edge(s)
        String uuid = getFloorValues(getSelectedFloorIndex()).getAsString(EntityColumns.UUID);
        // Route annotations are drawn for the floor now selected in the spinner, which after a
        // switch is already the new one.
        markerLayer.setNavigationRouteAnnotations(uuid, navigationRouteView);
    }

    private ContentValues getFloorValues(int index) {
        // The adapter item at index is used as a cursor and copied, so later cursor moves leave
        // the returned values unchanged.
        Cursor floor = (Cursor) getMapFloorAdapter().getItem(index);
        ContentValues values = new ContentValues();
        DatabaseUtils.copyCursorToContentValues(floor, values);
        return values;
    }

    private void zoomToEdge(Edge edge) {
        // Normalized coordinates are parsed from strings, and Float.parseFloat throws
        // NumberFormatException on text that is not a number.
        float originX = Float.parseFloat(edge.getDestination().getXNormalized());
        float originY = Float.parseFloat(edge.getDestination().getYNormalized());
        float left, right, top, bottom;
        // A route edge zooms to the bounding box of all route edges touching the destination's
        // floor. The margins are 2% on the left, right and bottom and 3% on top: minX 0.20 and
        // maxX 0.60 give left 0.196 and right 0.612, and minY 0.30 gives top 0.291.
        if (edge.getShowRoute()) { // navigation edge (from source node to destination node)
            String locationUuid = edge.getDestination().getLocationUuid();
            float minX = 1.0f;
            float maxX = 0.0f;
            float minY = 1.0f;
            float maxY = 0.0f;
            float destinationX = 0.0f;
            float destinationY = 0.0f;
            for (Edge e : navigationRouteView.getNavigationEdges()) {
                boolean destinationFound = locationUuid.equals(e.getDestination().getLocationUuid());
                boolean sourceFound = locationUuid.equals(e.getSource().getLocationUuid());
                if (!destinationFound && !sourceFound) {
                    continue;
                }

                if (destinationFound) {
                    destinationX = Float.parseFloat(e.getDestination().getXNormalized());
                    destinationY = Float.parseFloat(e.getDestination().getYNormalized());
                }
                if (sourceFound) {
                    originX = Float.parseFloat(e.getSource().getXNormalized());
                    originY = Float.parseFloat(e.getSource().getYNormalized());
                }

                minX = Math.min(Math.min(originX, destinationX), minX);
                maxX = Math.max(Math.max(originX, destinationX), maxX);
                minY = Math.min(Math.min(originY, destinationY), minY);
                maxY = Math.max(Math.max(originY, destinationY), maxY);
            }

            left = minX - minX * 0.02f;
            top = minY - minY * 0.03f;
            right = maxX + maxX * 0.02f;
            bottom = maxY + maxY * 0.02f;
        } else if (edge.isPoint()) { // one node
            // A single node gets a square 2/60 of the normalized page wide, centred on it: x 0.50
            // gives left 0.4833 and right 0.5167.
            float pixelSize = 2.0f / 60.0f;
            float northX = originX + pixelSize;
            float northY = originY + pixelSize;
            float centerX = (northX - originX) / 2.0f;
            float centerY = (northY - originY) / 2.0f;
            left = originX - centerX;
            top = originY - centerY;
            right = northX - centerX;
            bottom = northY - centerY;
        } else { // two nodes
            // Two nodes get the box spanning source and destination, with top shrunk and bottom
            // grown by 2%: y values 0.40 and 0.60 give top 0.392 and bottom 0.612.
            float destinationX = Float.parseFloat(edge.getSource().getXNormalized());
            float destinationY = Float.parseFloat(edge.getSource().getYNormalized());

            left = Math.min(originX, destinationX);
            right = Math.max(originX, destinationX);
            top = Math.min(originY, destinationY);
            bottom = Math.max(originY, destinationY);

            top -= top * 0.02f;
            bottom += bottom * 0.02f;
        }

        if (pdfViewer != null) {
            pdfViewer.setCenterAndScale(new RectF(left, top, right, bottom));
        }
    }

    private boolean hasBothNodes() {
        // Both getters turn "none" into null, so a placeholder node counts as missing.
        return getStartNodeUuid() != null && getEndNodeUuid() != null;
    }

    private void updateNavigationRoute() {
        // With both ends chosen, the next button turns into start; the labels are refreshed either
        // way.
        if (hasBothNodes()) {
            updateNavigationButtons(true);
        }
        refreshNavigationUi();
    }

    private void calculateNavigationRoute(boolean moveToLastStep) {
        // Runs CalculateNavigationTask only with both nodes set, passing onRouteCalculated as its
        // callback. The labels refresh right away, before the task finishes.
        if (hasBothNodes()) {
            CalculateNavigationTask task = new CalculateNavigationTask(getActivity(), navigationRouteView, () -> {
                onRouteCalculated(moveToLastStep);
            });
            task.execute();
        }
        refreshNavigationUi();
    }

    private void onRouteCalculated(boolean moveToLastStep) {
        refreshNavigationUi();
        // With the view and viewer present, clearing the focus also selects floor 0 through
        // selectFloorForAnnotation. showNavigationEdge below then moves to the floor of the
        // current edge.
        setFocusedAnnotation((AnnotationWrapper) null, (ContentValues) null);
        // A route calculated before the floors loaded is shown once they are there.
        if (getMapFloorAdapter().getCount() == 0) {
            if (getView() != null) {
                getView().postDelayed(() -> onRouteCalculated(moveToLastStep), 100);
            }
            return;
        }

        ContentValues selectedFloorValues = getFloorValues(getSelectedFloorIndex());
        // Draws the route annotations on the floor currently selected, before any floor switch
        // that the edge may require.
        markerLayer.setNavigationRouteAnnotations(selectedFloorValues.getAsString(EntityColumns.UUID), navigationRouteView);
        showNavigationEdge(navigationRouteView.getCurrentStepEdge());
        setStepInfoVisible(true);
        // Set when stepping back into the previous favorites leg, so that leg opens on its last
        // step.
        if (moveToLastStep) {
            Edge edge = navigationRouteView.moveToLastStep();
            showNavigationEdge(edge);
        }
        updateStepInfo();
    }

    private void setNavigationStepsVisible(boolean visible) {
        if (getView() == null) {
            return;
        }

        // The steps row holds the previous and next buttons.
        getView().findViewById(R.id.km_maps_navigation_steps).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setStepInfoVisible(boolean visible) {
        if (getView() == null) {
            return;
        }

        // The origin and destination selector and the step info replace each other.
        getView().findViewById(R.id.km_navigation_selector).setVisibility(visible ? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.km_maps_step_info).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setupStepButtons(View layout) {
        if (layout == null) {
            return;
        }

        View previousLayout = layout.findViewById(R.id.navigatePreviousLayout);
        View nextLayout = layout.findViewById(R.id.navigateNextLayout);
        if (previousLayout != null) {
            previousLayout.setOnClickListener(this);
        }
        if (nextLayout != null) {
            nextLayout.setOnClickListener(this);
        }

        ImageView leftButton = layout.findViewById(R.id.bottomActionLeftIcon);
        ImageView rightButton = layout.findViewById(R.id.bottomActionRightIcon);

        TextView leftText = layout.findViewById(R.id.left_button_text);
        TextView nextText = layout.findViewById(R.id.right_button_text);
        if (leftText != null) {
            leftText.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
            leftText.setText(LocalizationManager.getString("map_navigate_previous_text"));
        }
        if (nextText != null) {
            nextText.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
            // The next button starts in plain next state; updateNavigationButtons switches it to
            // start.
            setNextButtonStart(layout, false);
        }

        if (leftButton != null) {
            Drawable leftDrawable = leftButton.getDrawable();
            // Both arrows are tinted with the event's primary color.
            leftDrawable.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
        }

        if (rightButton != null) {
            Drawable rightDrawable = rightButton.getDrawable();
            rightDrawable.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
        }
    }

    private void setNextButtonStart(View layout, boolean isStart) {
        if (layout == null) {
            return;
        }
        // The tag is what onClick reads to tell start from next.
        layout.findViewById(R.id.navigateNextLayout).setTag(R.id.isStartButton, isStart);
        TextView text = layout.findViewById(R.id.right_button_text);
        if (text == null) {
            return;
        }
        text.setText(LocalizationManager.getString(isStart ? "map_navigate_start_text" : "map_navigate_next_text"));
    }

    private void setupNavigationControls(View layout) {
        if (layout == null) {
            return;
        }

        // Every control looked up here is used without a null check, so the layout must contain
        // them all.
        MegButton originButton = layout.findViewById(R.id.originButton);
        MegButton destinationButton = layout.findViewById(R.id.destinationButton);
        originButton.setOnClickListener(this);
        destinationButton.setOnClickListener(this);

        MegTextView emptyText = layout.findViewById(R.id.emptyNavigationText);
        emptyText.setText(LocalizationManager.getString("map_navigation_empty_placeholder"));

        View swapButton = layout.findViewById(R.id.swapNavigationButton);
        swapButton.setOnClickListener(this);

        // The swap button starts inactive, since no end is chosen yet.
        updateSwapButtonColor(layout, false);

        ImageView originIcon = layout.findViewById(R.id.originIcon);
        originIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);

        ImageView destinationIcon = layout.findViewById(R.id.destinationIcon);
        destinationIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
    }

    private void updateSwapButtonColor(View layout, boolean activeSwap) {
        if (layout == null) {
            return;
        }

        // Primary color when at least one end has a label, otherwise the inactive color resource.
        int swapColor = activeSwap ? CurrentEventConfigurationProvider.getEventPrimaryColor() : getActivity().getResources().getColor(R.color.km_navigation_inactive_button_color);

        ImageButton swapButton = layout.findViewById(R.id.swapNavigationButton);
        swapButton.setColorFilter(swapColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Without a name the button shows its select prompt in the hint color. With a name the text
     * becomes the from or to prefix, two spaces and the name, and a span from the prefix's length
     * colors the spaces and the name. A prefix "From" (4 characters) and the name "Hall A" give
     * "From  Hall A" with the span covering 4 to 12.
     */
    private void setNavigationButtonText(View layout, int buttonId, String boothName) {
        if (layout == null) {
            return;
        }

        MegButton button = layout.findViewById(buttonId);
        // The hint color applies to the whole text; the span overrides it for the name part.
        button.setTextColor(getActivity().getResources().getColor(R.color.km_navigation_text_hint_color));
        int boothNameColor = getActivity().getResources().getColor(R.color.km_navigation_text_color);

        int spanStart = 0;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (buttonId == R.id.originButton) {
            button.setText(LocalizationManager.getString("map_navigation_prompt_select_origin"));
            if (!TextUtils.isEmpty(boothName)) {
                String fromKey = LocalizationManager.getString("map_navigation_prompt_from");
                spanStart = fromKey.length();
                builder.append(fromKey);
            }
        } else if (buttonId == R.id.destinationButton) {
            button.setText(LocalizationManager.getString("map_navigation_prompt_select_destination"));
            if (!TextUtils.isEmpty(boothName)) {
                String toKey = LocalizationManager.getString("map_navigation_prompt_to");
                spanStart = toKey.length();
                builder.append(toKey);
            }
        }

        if (!TextUtils.isEmpty(boothName)) {
            builder.append("  ").append(boothName);
            int spanEnd = builder.length();
            builder.setSpan(new ForegroundColorSpan(boothNameColor), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            button.setText(builder);
        }
    }

    private View getNextButtonView() {
        if (getView() == null) {
            return null;
        }
        return getView().findViewById(R.id.navigateNextLayout);
    }

    private View getPreviousButtonView() {
        if (getView() == null) {
            return null;
        }
        return getView().findViewById(R.id.navigatePreviousLayout);
    }

    private View getStepsDividerView() {
        if (getView() == null) {
            return null;
        }
        return getView().findViewById(R.id.navigateStepsDividerLayout);
    }

    private void updateNavigationButtons(boolean turningOn) {
        // Hides both bottom bar arrows and shows the steps row. In start state only the next
        // button shows, labelled start. Otherwise previous shows when there is a previous step and
        // next when there is a next step. The divider stays visible only when both show.
        if (!navigationActive) { // ignore update if not in navigation
            return;
        }

        if (getBottomActionBar() != null) {
            getBottomActionBar().findViewById(R.id.bottomActionLeftIcon).setVisibility(View.INVISIBLE);
        }

        if (getBottomActionBar() != null) {
            getBottomActionBar().findViewById(R.id.bottomActionRightIcon).setVisibility(View.INVISIBLE);
        }
        setNavigationStepsVisible(true);

        setNextButtonStart(getView(), turningOn);
        if (turningOn) {
            if (getNextButtonView() != null) {
                getNextButtonView().setVisibility(View.VISIBLE);
            }
            if (getPreviousButtonView() != null) {
                getPreviousButtonView().setVisibility(View.GONE);
            }
            if (getStepsDividerView() != null) {
                getStepsDividerView().setVisibility(View.GONE);
            }
        } else {
            if (!navigationRouteView.hasPreviousStep()) {
                if (getPreviousButtonView() != null) {
                    getPreviousButtonView().setVisibility(View.GONE);
                }
                if (getStepsDividerView() != null) {
                    getStepsDividerView().setVisibility(View.GONE);
                }
            } else {
                if (getPreviousButtonView() != null) {
                    getPreviousButtonView().setVisibility(View.VISIBLE);
                }
                if (getStepsDividerView() != null) {
                    getStepsDividerView().setVisibility(View.VISIBLE);
                }
            }

            if (!navigationRouteView.hasNextStep()) {
                if (getNextButtonView() != null) {
                    getNextButtonView().setVisibility(View.GONE);
                }
                if (getStepsDividerView() != null) {
                    getStepsDividerView().setVisibility(View.GONE);
                }
            } else {
                if (getNextButtonView() != null) {
                    getNextButtonView().setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void handleStepButton(int buttonId) {
        // Bottom bar arrows and panel buttons map to the same two step actions.
        if (buttonId == R.id.bottomActionLeftIcon || buttonId == R.id.navigatePreviousLayout) {
            goToPreviousStep();
        } else if (buttonId == R.id.bottomActionRightIcon || buttonId == R.id.navigateNextLayout) {
            goToNextStep();
        }
    }

    private boolean isFavoritesNavigation() {
        return (getParameters() != null) && getParameters().getBoolean("favoritesNavigation");
    }

    /**
     * On the last step of a favorites leg, next advances the favorites position and builds the
     * following leg; otherwise it moves one step. With 5 step edges, current step 4 counts as the
     * last. Exceptions are printed and swallowed, and the method returns true in every case.
     */
    private boolean goToNextStep() {
        try {
            boolean isLastStep = false;
            if (navigationRouteView.getCurrentStep() == (navigationRouteView.getStepEdges().size() - 1)) {
                isLastStep = true;
            }
            if (isFavoritesNavigation() && isLastStep) {
                navigationRouteView.setCurrentFavoriteNavigationPosition(navigationRouteView.getCurrentFavoriteNavigationPosition() + 1);
                navigateFavoriteStep(false);
            } else {
                showNavigationEdge(navigationRouteView.moveToNextStep());
                updateStepInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * At step 0 of a favorites leg, previous goes back one leg and, through
     * navigateFavoriteStep(true), opens that leg's last step. Otherwise it moves back one step.
     */
    private boolean goToPreviousStep() {
        try {
            boolean isFirstStep = false;
            if (navigationRouteView.getCurrentStep() == 0) {
                isFirstStep = true;
            }
            if (isFavoritesNavigation() && isFirstStep) {
                navigationRouteView.setCurrentFavoriteNavigationPosition(navigationRouteView.getCurrentFavoriteNavigationPosition() - 1);
                navigateFavoriteStep(true);
            } else {
                showNavigationEdge(navigationRouteView.moveToPreviousStep());
                updateStepInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Resets the route and stores the leg's start and end nodes and booth locations in parameters.
     * getStartNodeUuid and getEndNodeUuid read those parameters while the route view has no
     * vertices.
     */
    private void navigateFavoriteStep(boolean animate) {
        navigationRouteView.reset();
        FavoriteNavigationPath favoriteNavigationPath = new FavoriteNavigationPath(getActivity(), navigationRouteView.getFavoriteNavigationBoothLocations(), navigationRouteView.getCurrentFavoriteNavigationPosition());

        getParameters().putString(MapUtils.KEY_START_NODE_UUID, favoriteNavigationPath.getStartNodeUuid());
        getParameters().putString(MapUtils.KEY_END_NODE_UUID, favoriteNavigationPath.getEndNodeUuid());
        getParameters().putString(MapUtils.KEY_START_BOOTH_LOCATION_UUID, favoriteNavigationPath.getStartBoothLocationUuid());
        getParameters().putString(MapUtils.KEY_END_BOOTH_LOCATION_UUID, favoriteNavigationPath.getEndBoothLocationUuid());

        refreshNavigation(animate);
    }

    /**
     * At the first step of a favorites leg, shows the next-stop text and the exhibitor title of
     * the end booth location. Otherwise shows the position, or the destination text on the last
     * step: step index 2 of 5 edges formats 3 and 5 into map_step_progress, and index 4 shows
     * map_step_destination.
     */
    private void updateStepInfo() {
        View layout = getView();
        if (layout == null) {
            return;
        }

        TextView stepPosition = layout.findViewById(R.id.step_progress);
        TextView stepInfo = layout.findViewById(R.id.step_instruction);
        ImageView stepIcon = layout.findViewById(R.id.step_info_icon);

        if (stepPosition != null && stepInfo != null) {
            boolean isFirstStep = false;
            if (navigationRouteView.getCurrentStep() == 0) {
                isFirstStep = true;
            }

            if (isFavoritesNavigation() && isFirstStep) {
                stepPosition.setText(LocalizationManager.getString("map_step_next_stop"));

                String boothTitle = NavigationUtils.getExhibitorTitleFromBoothLocationUuid(getActivity(), navigationRouteView.getEndBoothLocation());
                // A missing title shows an empty text rather than "null".
                stepInfo.setText(boothTitle == null ? "" : boothTitle);
                stepIcon.setVisibility(View.GONE);
            } else {
                int currentPosition = navigationRouteView.getCurrentStep() + 1;
                String viewText = LocalizationManager.getString("map_step_progress");
                stepPosition.setText(currentPosition == navigationRouteView.getStepEdges().size() ? LocalizationManager.getString("map_step_destination") : String.format(viewText, currentPosition, navigationRouteView.getStepEdges().size()));

                NavigationStep step = navigationRouteView.getNavigationStep();
                stepInfo.setText(step.getStepText());
                stepIcon.setVisibility(View.VISIBLE);
                stepIcon.setImageDrawable(step.getDrawableIcon());
                stepIcon.getDrawable().setColorFilter(getActivity().getResources().getColor(R.color.km_navigation_step_info_icon_color), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public void setBottomActionBar(View actionBar) {
        // Needs to be set before onCreateView, where the bar's listeners and spinner are wired up.
        bottomActionBar = actionBar;
    }

    public View getBottomActionBar() {
        return bottomActionBar;
    }

    private void setupBottomActionBar() {
        // Both icons start disabled and blank until configureBottomActionBar enables them and sets
        // their images. The spinner switches floors directly.
        View actionBar = getBottomActionBar();

        if (actionBar == null) {
            return;
        }

        ImageButton navigateButton = actionBar.findViewById(R.id.bottomActionLeftIcon);
        if (navigateButton != null) {
            navigateButton.setOnClickListener(bottomBarClickListener);
            navigateButton.setImageResource(0);
            navigateButton.setEnabled(false);
        }

        ImageButton excList = actionBar.findViewById(R.id.bottomActionRightIcon);
        if (excList != null) {
            excList.setOnClickListener(bottomBarClickListener);
            excList.setImageResource(0);
            excList.setEnabled(false);
        }

        Spinner spinner = actionBar.findViewById(R.id.bottomActionBarSpinner);
        if (spinner == null) {
            return;
        }

        spinner.setEnabled(true);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onBottomBarSpinnerItemSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public boolean onBottomBarItemClick(int id) {
        // In navigation both icons step the route. Outside it, only the left icon does anything:
        // it starts navigation.
        if (navigationActive) {
            handleStepButton(id);
            return true;
        }
        if (id == R.id.bottomActionLeftIcon) {
            onNavigateClicked();
            return true;
        }
        return false;
    }

    @Override
    public boolean onBottomBarSpinnerItemSelected(int index) {
        // Switches only for indexes inside the floor adapter; returns false otherwise, and while
        // there is no adapter.
        if ((getMapFloorAdapter() != null) && (getMapFloorAdapter().getCount() > index)) {
            switchToFloor(index);
            return true;
        }
        return false;
    }

    /**
     * Configures the bottom action bar's navigation button, map list button and floor spinner.
     */
    public void configureBottomActionBar() {

        View actionBar = getBottomActionBar();
        if (actionBar == null) {
            return;
        }

        // The bar starts hidden and becomes visible only once a floor adapter is present.
        actionBar.setVisibility(View.GONE);
        ImageButton navigateButton = actionBar.findViewById(R.id.bottomActionLeftIcon);
        ImageButton excList = actionBar.findViewById(R.id.bottomActionRightIcon);
        if (navigateButton == null || excList == null) {
            return;
        }

        navigateButton.setEnabled(true);
        excList.setEnabled(true);

        // In navigation both icons are hidden and given arrow images, and the bottom spinner is
        // shown but disabled, since floors are then chosen in the panel spinner.
        if (getParameters() != null && getParameters().getBoolean("navigationEnabled")) {
            // hide normal buttons and show only navigation buttons
            navigateButton.setVisibility(View.GONE);
            navigateButton.setImageResource(R.drawable.arrow_left);

            excList.setVisibility(View.GONE);
            excList.setImageResource(R.drawable.arrow_right);

            bottomBarSpinner.setVisibility(View.VISIBLE);
            bottomBarSpinner.setEnabled(false);
            return;
        }

        // The navigation icon appears only when map navigation is enabled for the event, tinted
        // with the primary color.
        navigateButton.setVisibility(CurrentEventConfigurationProvider.isMapNavigationEnabled() ? View.VISIBLE : View.GONE);
        if (CurrentEventConfigurationProvider.isMapNavigationEnabled() && navigateButton.getVisibility() == View.VISIBLE) {
            Drawable drawable;
            drawable = getActivity().getResources().getDrawable(R.drawable.action_navigation);
            drawable.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
            navigateButton.setImageDrawable(drawable);
        }

        // The map list icon follows rightButtonVisibility.
        excList.setVisibility(rightButtonVisibility ? View.VISIBLE : View.GONE);
        if (excList.getVisibility() == View.VISIBLE) {
            Drawable drawable;
            drawable = getActivity().getResources().getDrawable(R.drawable.map_list);
            drawable.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
            excList.setImageDrawable(drawable);
        }
        ImageView imageView = actionBar.findViewById(R.id.spinner_arrow);
        if (imageView != null) {
            imageView.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
            imageView.setVisibility(View.VISIBLE);
        }

        if (getMapFloorAdapter() == null) {
            return;
        }

        actionBar.setVisibility(View.VISIBLE);
        Spinner spinner = getActiveFloorSpinner();
        if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
        }
        if (spinner != null) {
            spinner.setEnabled(true);
        }

        boolean showMapDetail = (getParameters() != null && getParameters().getBoolean(MapUtils.KEY_MAP_DETAIL_VIEW));
        // With zero or one floor, or in map detail view, the spinner is disabled and its arrow
        // hidden.
        if ((getMapFloorAdapter().getCount() == 1) || (getMapFloorAdapter().getCount() == 0) || showMapDetail) {
            if (spinner != null) {
                spinner.setEnabled(false);
            }

            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
        }

        // Loads the selected floor. Because getSelectedFloorIndex falls back to 0, this also loads
        // the first floor when nothing was selected yet.
        if (getMapFloorAdapter().getCount() > 0) {
            onBottomBarSpinnerItemSelected(getSelectedFloorIndex());
        }
    }

    public void configureFloorSpinner() {
        // Applies the same arrow and spinner rules as the end of configureBottomActionBar, without
        // touching the icons, the bar's visibility or the loaded floor.
        View actionBar = getBottomActionBar();
        if (actionBar == null) {
            return;
        }
        ImageView imageView = actionBar.findViewById(R.id.spinner_arrow);
        if (imageView != null) {
            imageView.setColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
            imageView.setVisibility(View.VISIBLE);
        }

        if (getMapFloorAdapter() == null) {
            return;
        }

        Spinner spinner = getActiveFloorSpinner();
        if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
        }
        if (spinner != null) {
            spinner.setEnabled(true);
        }

        boolean showMapDetail = (getParameters() != null && getParameters().getBoolean(MapUtils.KEY_MAP_DETAIL_VIEW));
        if ((getMapFloorAdapter().getCount() == 1) || (getMapFloorAdapter().getCount() == 0) || showMapDetail) {
            if (spinner != null) {
                spinner.setEnabled(false);
            }

            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    private void findBottomBarSpinner() {
        if (getBottomActionBar() == null) {
            return;
        }
        // Kept so getActiveFloorSpinner can switch between it and the panel spinner.
        bottomBarSpinner = getBottomActionBar().findViewById(R.id.bottomActionBarSpinner);
    }

    public interface CalculateNavigationTaskResponse {
        void onCalculateNavigationTaskResponseCompleted();
    }

    public interface OnReaderViewOnTouchFinished {
        void readerViewOnTouchFinished();
    }
}
