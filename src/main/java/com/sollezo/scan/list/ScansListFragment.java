/*
 * Shows the locally stored scans in a list fed by a cursor loader and keeps it current from the
 * network. The query is rebuilt on each loader restart from four parts: search text, an optional
 * favorites query, a category chosen in the second header spinner and a day chosen in the first. A
 * third spinner picks the sort order and whether rows are grouped into sections. Pull-to-refresh,
 * network changes and bus events start a chain of fetch, reload and sync, and each step ends in a
 * loader restart. Floating buttons and a modal action mode drive scanning, deleting, editing and
 * exporting; a favorites mode turns off network work and search.
 */
package com.sollezo.scan.list;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.AdapterFactory;
import com.sollezo.adapters.MEGArrayAdapter;
import com.sollezo.adapters.MultiAdapter;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.favorites.ExportFavoritesTask;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.interfaces.EditScanListener;
import com.sollezo.listview.DateSpinnerItem;
import com.sollezo.listview.ListViewFragmentUtils;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.MainActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.scan.ScanUtils;
import com.sollezo.scan.ScansManager;
import com.sollezo.scan.communication.FetchScansListTask;
import com.sollezo.utils.ActionBarUtils;
import com.sollezo.utils.AndroidPermissionsUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.widget.CustomSwipeRefreshLayout;
import com.sollezo.widget.floatingbutton.CustomFloatingActionButton;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;
import com.sollezo.widget.floatingbutton.FloatingActionMenuUtils;
import com.sollezo.widget.floatingbutton.library.FloatingActionButton;
import com.sollezo.widget.scrollview.ListViewScrollDetectorImpl;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Filter state is kept in the searchWhereClause, favoritesQuery, categoryClause and dateClause
 * fields and only takes effect when restartLoaders runs, because onCreateLoader reads them through
 * buildWhereClause. The sort order is kept inside sortAdapter, not in a field.
 */
@Instrumented
public class ScansListFragment extends NetworkingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener,
		SwipeRefreshLayout.OnRefreshListener, EditScanListener {

	/**
	 * Set as the tag of each header spinner; onItemSelected passes the tag to onSpinnerSelection,
	 * which uses it to tell the three spinners apart.
	 */
	public static final String LIST_HEADER_FIRST_SPINNER_TAG = "LIST_HEADER_FIRST_SPINNER_TAG";
	public static final String LIST_HEADER_SECOND_SPINNER_TAG = "LIST_HEADER_SECOND_SPINNER_TAG";
	public static final String LIST_HEADER_THIRD_SPINNER_TAG = "LIST_HEADER_THIRD_SPINNER_TAG";

	/** list views */
	ListView listView;
	/**
	 * Stays null until setupFilterSpinners finds it; while it is null, onLoadFinished stops before
	 * changing its visibility.
	 */
	View filterView; // View containing the headerSpinner

	/**
	 * Hidden whenever the list is empty, so the empty text shows in its place.
	 */
	ProgressBar emptyProgress;

	/** Adapter */
	private ScansAdapter scansAdapter;
	/**
	 * Its mode must be set before the action mode starts, as startMultiChoiceMode does, so the
	 * callbacks know which of delete, edit or export is running.
	 */
	ScanMultiChoiceModeListener multiChoiceListener;

	/** Spinners */
	ArrayList<DateSpinnerItem> dateSpinnerItems;
	/**
	 * Replaced by updateCategories with the categories found in the latest cursor.
	 */
	ArrayList<ScanCategory> scanCategories;
	/**
	 * Position 0 is always the "all days" entry and the day items follow it. The adapter is
	 * rebuilt by setupFirstFilter on every restartLoaders(true).
	 */
	MultiAdapter firstFilterAdapter;
	/**
	 * Position 0 is the "all categories" entry; category items follow it only after a load has
	 * found some.
	 */
	MultiAdapter secondFilterAdapter;
	/**
	 * The chosen sort index is stored in its first sub-adapter, where onCreateLoader reads it. It
	 * must exist before any loader is created.
	 */
	MultiAdapter sortAdapter;
	Spinner firstSpinner;
	Spinner secondSpinner;
	Spinner thirdSpinner;

	/** actionModeHandler */
	ActionMode actionMode;

	private LinearLayout notConnectedLayout;
	/**
	 * Localized in setTitle and applied to the activity on each onResume.
	 */
	private String title;
	/**
	 * When true, network refresh, sync, search and the not-connected banner are skipped, and the
	 * single floating button shares favorites instead of scanning.
	 */
	private boolean isFavoriteList = false;


	public CustomSwipeRefreshLayout swipeRefreshLayout;
	private TextView emptyListText;
	/**
	 * Null means no search is active; hasSearchQuery tests only this, so an empty array still
	 * counts as a search.
	 */
	private String[] searchQueries;
	private String searchWhereClause;
	private String favoritesQuery;
	private String categoryClause = null;
	private String dateClause = null;

	/**
	 * Recorded in onPause and onDestroyView, restored in onResume and then reset to 0. Position 0
	 * is the top of the list, so there is nothing to restore.
	 */
	private int savedFirstVisiblePosition = 0;
	/**
	 * The three positions below survive view recreation and are applied again when
	 * setupFilterSpinners and showSecondSpinner bind the spinners.
	 */
	private int firstSpinnerPosition = 0;
	private int secondSpinnerPosition = 0;
	private int thirdSpinnerPosition = 0;
	/**
	 * Set when the category list may be stale. The next onLoadFinished rebuilds the categories
	 * from the new cursor and clears it.
	 */
	boolean reloadCategories = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here so both lists exist before any view or loader callback reads them.
		dateSpinnerItems = new ArrayList<>();
		scanCategories = new ArrayList<>();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View curView = inflater.inflate(R.layout.scan_list_fragment, container, false);

		// Starts with no cursor and empty column mappings; rows come from the cursor given in
		// onLoadFinished.
		scansAdapter = new ScansAdapter(getActivity(), R.layout.list_item_common, null, new String[]{}, new int[]{});
		scansAdapter.setDisplaySection("scan_timestamp");
		scansAdapter.setShowSections(true);

		listView = (ListView) curView.findViewById(R.id.listView);

		View listFooterView = getListFooterView();
		if(listFooterView != null) {
			// The third argument marks the footer as not selectable, so taps on it are not treated
			// as item clicks.
			listView.addFooterView(listFooterView, null, false);

		}
		setListView(listView);
		setListViewScrollListener(this);
		listView.setAdapter(scansAdapter);
		// With the modal multiple choice mode, the system drives selection through
		// multiChoiceListener.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setOnItemLongClickListener(this);

		multiChoiceListener = new ScanMultiChoiceModeListener(getActivity(), this, scansAdapter);
		listView.setMultiChoiceModeListener(multiChoiceListener);
		multiChoiceListener.setEditScanListener(this);

		// pull-to-refresh view
		swipeRefreshLayout = (CustomSwipeRefreshLayout) curView.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setColorSchemeResources(R.color.swip_refresh_layout_1, R.color.swip_refresh_layout_2,
				R.color.swip_refresh_layout_3, R.color.swip_refresh_layout_4);
		swipeRefreshLayout.setOnRefreshListener(this);
		// Refresh stays off until handledNetworkStateChange below has read the current network
		// state.
		setRefreshEnabled(false);

		// not connected view
		notConnectedLayout = (LinearLayout) curView.findViewById(R.id.layout_not_connected);
		((TextView) notConnectedLayout.findViewById(R.id.txt_not_connected)).setText(LocalizationManager
				.getString("no_internet_connection"));
		handledNetworkStateChange();

		// text view
		emptyListText = ((TextView) curView.findViewById(R.id.empty_list_txt));
		emptyProgress = (ProgressBar) curView.findViewById(android.R.id.empty);
		// The adapter has no cursor yet, so the empty text shows until the first load finishes.
		updateListVisibility();

		setHasOptionsMenu(true);
		// Must run before the first loader starts, because onCreateLoader reads the selected sort
		// from sortAdapter.
		setupSortFilter();
		return curView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		// restartLoaders(true) rebuilds the day and category adapters before setupFilterSpinners
		// binds them, so the spinners show current lists. refreshScans then starts the network
		// chain whose results reload the list.
		super.onResume();
		if (isFavoriteList) {
			configureDrawerIndicatorVisibility(false);
		}
		getActivity().setTitle(title);
		// update spinners
		restartLoaders(true);
		updateFloatingControls();
		handledNetworkStateChange();
		if (isSyncAvailable()) {
			updateLastSyncView(false);

		}
		// restore the list position
		if (savedFirstVisiblePosition > 0) {
			// Scrolls the saved first row to the top edge.
			listView.setSelectionFromTop(savedFirstVisiblePosition, 0);
			savedFirstVisiblePosition = 0;
		}
		setupFilterSpinners();
		refreshScans();
	}

	@Override
	public void onPause() {
		// Collapsing the search calls onMenuItemActionCollapse, which clears the search clause and
		// restarts the loader.
		if (searchMenuItem != null) {
			searchMenuItem.collapseActionView();
		}
		super.onPause();


		if(swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
			swipeRefreshLayout.destroyDrawingCache();
			swipeRefreshLayout.clearAnimation();
		}

		// Floating controls belong to the activity, so they are hidden when this fragment leaves
		// the screen; onResume shows them again through updateFloatingControls.
		handleFloatingActionsMenuVisibility(View.GONE);
		handleFloatingButtonVisibility(View.GONE);
		if (actionMode != null) {
			actionMode.finish();
		}
		if(getView() == null) {
			return;
		}
		// Saved so onResume can scroll back to the same row.
		savedFirstVisiblePosition = ((ListView) getView().findViewById(R.id.listView)).getFirstVisiblePosition();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setAcceptEvents();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(getView() == null) {
			return;
		}
		ListView view = ((ListView) getView().findViewById(R.id.listView));
		if(view == null) {
			return;
		}
		// Stored only when the list view can still be reached; otherwise the value saved in
		// onPause stays.
		savedFirstVisiblePosition = view.getFirstVisiblePosition();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results without data are ignored. The request code is not checked, so any RESULT_OK with
		// an intent reloads and syncs.
		if (intent == null) {
			return;
		}
		switch (resultCode) {
			case Activity.RESULT_OK:
				reloadScans();
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			// Only request code 987 is handled here; on a grant the scanner starts, the same way a
			// tap on the camera action does when permission is already given.
			case 987:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ScanUtils.startScanner(getActivity());
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int columnLoaderId, Bundle bundle) {
		// The loader id and bundle are ignored. Every input comes from fields, and restartLoader
		// calls this again on each restart, so new filters take effect.
		int sortPosition = ((MEGArrayAdapter) sortAdapter.getAdapter(0)).getSelectedPosition();
		ScanSort sort = ((ScanSort) sortAdapter.getItem(sortPosition));
		String sortOrder = sort.getSortOrder();
		scansAdapter.setShowSections(true);
		scansAdapter.setDisplaySection("scan_timestamp");
		// Alphabetical sort groups rows by first letter without section headers; every other sort
		// shows date sections on scan_timestamp.
		if (sort.sortType.name().equalsIgnoreCase(ScanSort.SortType.a_to_z.name())) {
			scansAdapter.setShowSections(false);
			scansAdapter.setDisplaySection("first_letter");
		}
		return new ScansLoader(getActivity(), buildWhereClause(), sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor scansCursor) {
		// Adapters are notified twice: once for the new cursor and again after the scan id list is
		// replaced.
		scansAdapter.changeCursor(scansCursor);
		MainUtils.notifyAdapters(getActivity(), Arrays.<Object>asList(scansAdapter));
		// While a search is active, the floating controls keep their current state.
		if (!hasSearchQuery()) {
			updateFloatingControls();
		}

		updateLastSyncView(false);
		updateListVisibility();
		// The ids are taken in cursor order, so they follow the current filter and sort.
		List<String> scanIds = ScanUtils.scanCursorToIDsList(scansCursor);
		scansAdapter.setScanIds(scanIds);
		MainUtils.notifyAdapters(getActivity(), Arrays.<Object>asList(scansAdapter));
		if (!hasSearchQuery() && (searchMenuItem == null || !searchMenuItem.isActionViewExpanded())) {
			// The menu is rebuilt because the search and update items depend on whether the list
			// is empty. An open search box, still empty, is left open.
			getActivity().invalidateOptionsMenu();
		}
		// update categories if corresponding date filter is selected
		if (reloadCategories) {
			// Categories come from the cursor just loaded, which already has the day filter
			// applied, so only categories present on that day are offered.
			updateCategories(scansCursor);
			reloadCategories = false;
		}
		if(filterView == null)
			return;
		// With a search active the filter bar is left as it is, so a search with no hits does not
		// hide it.
		if (isListEmpty() && !hasSearchQuery()) {
			filterView.setVisibility(View.GONE);
		}
		else if (!isListEmpty() && !hasSearchQuery()) {
			filterView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Does nothing; the adapter keeps its cursor until the next onLoadFinished replaces it.
		return;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if(getView() != null)
		hideKeyBoard(getView().getWindowToken());
		if (searchView != null) {
			// Clearing the text calls onQueryTextChange with an empty string, which drops the
			// search clause and reloads the full list.
			searchView.setQuery("", true);
		}
		// Returning false leaves the SearchView's own submit handling in place.
		return false;
	}


	@Override
	public boolean onQueryTextChange(String newText) {
		// Rebuilt from scratch on every change. Empty text leaves it as "", which buildWhereClause
		// skips, so the list is unfiltered.
		searchWhereClause = "";
		if (!TextUtils.isEmpty(newText)) {
			searchMenuItem.expandActionView();
			searchQueries = ListViewFragmentUtils.getSearchQueriesArray(newText);
		} else {
			searchQueries = null;
		}

		// Each query part is appended right after a column name, so the parts from
		// getSearchQueriesArray must carry their own operator and operand.
		if ((searchQueries != null) && (searchQueries.length > 0)) {
			String[] searchSpots = getSearchFieldNames();
			if(searchSpots.length > 0) {
				// Example with columns f1 and f2 and query parts q1 and q2: f1 gives "f1q1 or f1q2
				// or ", trimmed to "f1q1 or f1q2". Then f2 adds " or f2q1 or f2q2", and the result
				// is "(f1q1 or f1q2 or f2q1 or f2q2)".
				for (int i = 0; i < searchSpots.length; i++) {
					String fieldName = searchSpots[i];
					if (i > 0) {
						searchWhereClause = searchWhereClause + " or ";
					}
					for (String searchQuery : searchQueries) {
						searchWhereClause = searchWhereClause + fieldName + searchQuery  + " or ";
					}
					if (searchWhereClause != null && searchWhereClause.length() > 3) {
						// Removes the trailing " or " (four characters) left by the inner loop.
						searchWhereClause = searchWhereClause.substring(0, searchWhereClause.length() - 4);
					}
				}
				searchWhereClause = "(".concat(searchWhereClause).concat(")");
			}
		}
		setSearchWhereClause(searchWhereClause);
		// false keeps the day and category filters and their spinner positions, so the search runs
		// inside them.
		restartLoaders(false);
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		super.onMenuItemActionExpand(item);
		// Hides the app icon while the search field is expanded.
		getActionBar(getActivity()).setIcon(android.R.color.transparent);
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		if(getView() != null)
		hideKeyBoard(getView().getWindowToken());
		searchQueries = null;
		// buildWhereClause treats null the same as empty, so only the other filters remain.
		setSearchWhereClause((String) null);
		restartLoaders(false);
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Search is offered only for a non-empty, non-favorites list and when the inherited
		// showToolbarSearch flag allows it. onLoadFinished rebuilds the menu, so the item appears
		// once rows arrive.
		if (!isListEmpty() && !isFavoriteList && showToolbarSearch) {
			addSearchView(menu);
		}

		if (!isFavoriteList) {
			MenuItem cameraMenu = menu.add(1, R.id.camera, 1, LocalizationManager.getString("action_title_scan"));
			cameraMenu.setIcon(ActionBarUtils.getMenuIconWithFilter(getActivity(), getResources(),
					R.drawable.action_scan, getResources().getColor(android.R.color.white)))
					.setTitle(LocalizationManager.getString("action_title_scan")).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);

			// An empty list gets a manual update action, since the swipe gesture needs list
			// content to pull.
			if (isListEmpty()) {
				MenuItem updateMenu = menu.add(1, R.id.update_only_wifi_id, 1, LocalizationManager.getString("update"));
				updateMenu
						.setIcon(
								ActionBarUtils.getMenuIconWithFilter(getActivity(), getResources(),
										R.drawable.menu_icons_update_normal,
										getResources().getColor(android.R.color.white)))
						.setTitle(LocalizationManager.getString("update"))
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		if (item.getItemId() == R.id.camera) {
			// With no camera permission the item still counts as handled, but nothing starts here.
			if(!AndroidPermissionsUtils.isCameraPermissionGranted(getActivity(), null)) {
				return consumed;
			}
			ScanUtils.startScanner(getActivity());
		} else if (item.getItemId() == R.id.update_only_wifi_id) {
			// Same path as pull-to-refresh.
			refreshScans();
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		if(v == null)
			return;

		// After clearing the search, the method goes on to the tag checks; the close button has no
		// tag there and returns.
		if (v.getId() == R.id.search_close_btn) {
			if (searchView != null) {
				searchView.setQuery("", true);
			}
		}

		if(v.getTag() == null) {
			return;
		}

		// Floating buttons carry their resource id as a string tag, set in configureFloatingMenu
		// and configureFloatingButton; each tag picks the matching action here.
		if (v.getTag().equals(Integer.toString(R.id.delete))) {
			startMultiChoiceMode(ScanMultiChoiceModeListener.ScanMultiChoiceMode.DELETE_MODE);
		} else if (v.getTag().equals(Integer.toString(R.id.edit))) {
			startMultiChoiceMode(ScanMultiChoiceModeListener.ScanMultiChoiceMode.EDIT_MODE);
		} else if (v.getTag().equals(Integer.toString(R.id.camera))) {
			if(!AndroidPermissionsUtils.isCameraPermissionGranted(getActivity(), null)) {
				return;
			}
			ScanUtils.startScanner(getActivity());
		} else if (v.getTag().equals(Integer.toString(R.id.export))) {
			startMultiChoiceMode(ScanMultiChoiceModeListener.ScanMultiChoiceMode.EXPORT_MODE);
		} else if (v.getTag().equals(Integer.toString(R.id.share))) {
			String link = MeglinkUtils.MEGLINK_SCAN_COLLECTION;
			// The event is logged with this fragment's meglink when one is set, otherwise with
			// null, and then the favorites export task runs.
			LoggingUtils.logEvent(getActivity(), getMegLink() == null ? null : getMegLink().getLink(),
					"export", "export_favorites",
					link);
			new ExportFavoritesTask(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SCAN).execute();
		}
	}

	// swiperefresh
	@Override
	public void onRefresh() {
		// Same as the update menu action.
		refreshScans();
	}

	// ************************************************************/
	// interface implementation
	// ************************************************************/

	@Override
	public void setTitle(String title) {
		// The value is used as a localization key; a null or empty title falls back to the default
		// scans key.
		this.title = LocalizationManager.getString(TextUtils.isEmpty(title) ? "menu_section_networking_scans" : title);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// In edit state a tap toggles the row instead of opening it.
		if (scansAdapter.isEditStateEnabled()) {
			selectItem(position);
		}
		else {
			Cursor cursor = (Cursor) scansAdapter.getItem(position);
			if(cursor == null)
				return;
			String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
			if(uuid == null)
				return;
			// The row's uuid becomes a scans meglink, and the detail screen opens from that link
			// inline, not full screen.
			final String megLinkUrl = "meglink://scans/" + uuid;
			Meglink scanMegLink = new Meglink(megLinkUrl);
			scanMegLink.setShowAsFullScreen(false);
			NetworkingFragmentUtils.openScanDetailViewScreen(getActivity(), scanMegLink);
		}
	}

	// ************************************************************/
	// filter method implementations
	// ************************************************************/

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, final int position, long id) {
		// The tag set in setupFilterSpinners or showSecondSpinner tells which spinner changed.
		onSpinnerSelection((String) adapter.getTag(), position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapter) {
		// Do nothing
	}

	@Override
	public void onScanDeleted() {
		// The action mode has ended, so the reference is dropped. Filters are rebuilt with true
		// because deleting can remove the last scan of a day or category.
		actionMode = null;
		restartLoaders(true);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
		selectItem(position);
		// Returning true consumes the long press, so onItemClick is not also called for it.
		return true;
	}

	@Override
	public void handleNetworkStateChange(boolean wasConnected, boolean isConnected) {
		super.handleNetworkStateChange(wasConnected, isConnected);
		// Only a real change between connected and disconnected starts a refresh; repeated reports
		// of the same state do nothing.
		if (isConnected != wasConnected) {
			refreshScans();
		}
	}

	/**
	 * Runs on the main thread, so views can be updated directly. The cases form a chain: a
	 * successful NEW_SCANS_FINISHED starts the list fetch, a successful LIST_SCANS_FINISHED
	 * reloads and syncs, and the sync's finish or failure ends the refresh indicator.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	@Override
	public void handleBroadcastEvent(BroadcastEvent event) {
		if(event == null) {
			return;
		}
		final BroadcastEvent.BroadcastEventAction action = event.getBroadcastEventAction();
		// A null event, action or bundle returns before the superclass handler, so it does not see
		// those events.
		if(action == null) {
			return;

		} else if(action == BroadcastEvent.BroadcastEventAction.SYNC_FINISHED) {
			updateLastSyncView(false);
			stopRefreshing();
			// false keeps the user's filters while the synced rows are loaded.
			restartLoaders(false);
		} else if(action == BroadcastEvent.BroadcastEventAction.NEW_SCANS_FINISHED) {
			Bundle bundle = event.getBundle();
			if (bundle == null) {
				return;
			}
			// handle the result
			final NetworkingConstants.NetworkResult broadcastParam = (NetworkingConstants.NetworkResult) bundle.getSerializable("BROADCAST_PARAM");
			switch (broadcastParam) {
				case Succeeded:
					fetchScansList();
					break;
			}
		} else if(action == BroadcastEvent.BroadcastEventAction.LIST_SCANS_FINISHED) {
			Bundle bundle = event.getBundle();
			if (bundle == null) {
			return;
			}
			// handle the result
			final NetworkingConstants.NetworkResult broadcastParam = (NetworkingConstants.NetworkResult) bundle.getSerializable("BROADCAST_PARAM");
			switch (broadcastParam) {
				case Succeeded:
					// reloadScans resets the filters and starts a sync when sync is available.
					reloadScans();
					break;
			}
		} else if (action == BroadcastEvent.BroadcastEventAction.SYNC_FAILED) {
			updateLastSyncView(false);
			stopRefreshing();
		}

		super.handleBroadcastEvent(event);
	}

	/**
	 * Returns false before onCreateView has made the adapter.
	 */
	public boolean isInEditMode() {
		if (scansAdapter == null) {
			return false;
		}
		return scansAdapter.isEditStateEnabled();
	}

	// ************************************************************/
	// interface and helper method implementation
	// ************************************************************/

	/**
	 * Starts the multi choice mode instead of the normal one, as we have to do differently selection this makes it a
	 * lot easier to work with
	 * 
	 * @param mode
	 */
	private void startMultiChoiceMode(ScanMultiChoiceModeListener.ScanMultiChoiceMode mode) {

		// stop any refreshing
		stopRefreshing();

		// Floating controls are hidden for the whole action mode; onLoadFinished and onResume
		// bring them back through updateFloatingControls.
		handleFloatingActionsMenuVisibility(View.GONE);
		handleFloatingButtonVisibility(View.GONE);

		multiChoiceListener.setMode(mode);
		// start the actionMode
		actionMode = getActivity().startActionMode(multiChoiceListener);

	}

	/**
	 * The actionModeHandler callback which takes care of starting the edit mode, when a item is selected it after the
	 * item was selected, since at this state the adapter wont be in the edit mode
	 * 
	 * @param ind
	 *            of the selected or deselected item
	 */
	private void selectItem(int ind) {
		// Long-press or a tap outside edit state always opens delete mode. It is started before the
		// item is toggled, since starting it clears any selection and would drop the pressed row.
		if (actionMode == null || !scansAdapter.isEditStateEnabled()) {
			startMultiChoiceMode(ScanMultiChoiceModeListener.ScanMultiChoiceMode.DELETE_MODE);
		}
		scansAdapter.toggleItemChecked(ind);

		// The title counts the item just toggled.
		if (actionMode != null) {
			multiChoiceListener.setTitle(actionMode);
		}
	}

	@Override
	public void handledNetworkStateChange() {
		// In favorites mode the banner and the refresh state are left untouched.
		super.handledNetworkStateChange();
		if (isFavoriteList) {
			return;
		}
		// Turning refresh on still needs sync to be available and the device to be connected, as
		// checked in setRefreshEnabled. A state other than Online or Offline leaves the banner as
		// it was.
		setRefreshEnabled(true);
		final NetworkStateManager.NetworkState connectivityState = NetworkStateManager.getInstance().getCurrentNetworkState();
		if (connectivityState == NetworkStateManager.NetworkState.Online) {
			notConnectedLayout.setVisibility(View.GONE);
			setRefreshEnabled(true);
		} else if (connectivityState == NetworkStateManager.NetworkState.Offline) {
			notConnectedLayout.setVisibility(View.VISIBLE);
			setRefreshEnabled(false);
		}
	}

	private boolean isListEmpty() {
		// Counts adapter rows only, so the list footer never makes the list look non-empty. It is
		// also empty before the adapter exists.
		return scansAdapter == null || scansAdapter.getCount() <= 0;
	}

	private void updateListVisibility() {
		setRefreshEnabled(true);
		if (isListEmpty()) {
			hideLastSyncLayout();
			if (listView != null) {
				listView.setVisibility(View.GONE);
				// The list's own empty view is removed so it cannot toggle the progress bar;
				// visibility is managed here by hand.
				listView.setEmptyView(null);
			}
			if (emptyProgress != null) {
				emptyProgress.setVisibility(View.GONE);
			}
			if (emptyListText != null) {
				emptyListText.setVisibility(View.VISIBLE);
				// A search with no hits gets a different message from a table with no scans.
				if (hasSearchQuery()) {
					emptyListText.setText(LocalizationManager.getString("empty_search_text"));
				} else {
					emptyListText.setText(LocalizationManager.getString("empty_table_view_text_scans"));
				}
			}
		} else {
			if (!isFavoriteList) {
				showLastSyncLayout();
			}
			if (listView != null) {
				listView.setVisibility(View.VISIBLE);
			}
			if (emptyListText != null) {
				emptyListText.setVisibility(View.GONE);
			}
		}
	}

	private void setRefreshEnabled(boolean enabled) {
		if(swipeRefreshLayout == null)
			return;
		// Disabling always applies. Enabling only takes effect for a non-favorites list with a
		// created swipe layout and a network connection; otherwise the gesture stays off.
		if (!enabled) {
			swipeRefreshLayout.setEnabled(enabled);
		} else {
			boolean syncAvailable = isSyncAvailable() && NetworkStateManager.getInstance().isConnectedToNetwork(getActivity());
			swipeRefreshLayout.setEnabled(syncAvailable);
		}
	}

	/**
	 * Joins the non-empty parts with " and ", in the order search, favorites, category, day.
	 * Example: search "(a)", favorites "f", no category and day "d" give "(a) and  (f)  and  (d)
	 * ". With every part empty it returns "".
	 */
	private String buildWhereClause() {
		StringBuilder whereClause = new StringBuilder();
		if (!TextUtils.isEmpty(searchWhereClause)) {
			whereClause.append(searchWhereClause);
		}
		if (whereClause.length() > 1 && !TextUtils.isEmpty(favoritesQuery)) {
			whereClause.append(" and ");
		}
		if (!TextUtils.isEmpty(favoritesQuery)) {
			whereClause.append(" (").append(favoritesQuery).append(") ");
		}
		if (whereClause.length() > 1 && !TextUtils.isEmpty(categoryClause)) {
			whereClause.append(" and ");
		}
		if (!TextUtils.isEmpty(categoryClause)) {
			whereClause.append(" (").append(categoryClause).append(") ");
		}
		if (whereClause.length() > 1 && !TextUtils.isEmpty(dateClause)) {
			whereClause.append(" and ");
		}
		if (!TextUtils.isEmpty(dateClause)) {
			whereClause.append(" (").append(dateClause).append(") ");
		}
		return whereClause.toString();
	}

	/**
	 * 
	 * Restarts the loader to force it to reload
	 * 
	 * @param resetPositions
	 *            rebuilds the date and category filters if true
	 */
	public void restartLoaders(boolean resetPositions) {
		// Resetting rebuilds the day list but keeps firstSpinnerPosition and dateClause. It clears
		// the category filter and its position, and sets reloadCategories so the next load offers
		// the categories again.
		if (resetPositions) {
			setupFirstFilter();
			categoryClause = null;
			secondSpinnerPosition = 0;
			reloadCategories = true;
			setupCategoryFilter(null);
		}
		// Id 0 is the only loader; restarting it discards the running query and calls
		// onCreateLoader with the current fields.
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Setup the filter spinners
	 */
	private void setupFilterSpinners() {
		if(getView() == null) {
			return;
		}
		// The filter bar comes from the inherited helper and may be absent, in which case no
		// spinner is bound.
		filterView = getFilterSpinnerView(getView());
		if(filterView == null) {
			return;
		}
		filterView.setVisibility(View.VISIBLE);

		firstSpinner = (Spinner) filterView.findViewById(R.id.first_spinner);
		filterView.findViewById(R.id.first_spinner_layout).setVisibility(View.VISIBLE);
		firstSpinner.setVisibility(View.VISIBLE);
		firstSpinner.setOnItemSelectedListener(this);
		firstSpinner.setAdapter(firstFilterAdapter);
		firstSpinner.setTag(LIST_HEADER_FIRST_SPINNER_TAG);
		// Applies the stored position so a recreated view shows the earlier choice.
		firstSpinner.setSelection(firstSpinnerPosition);
		filterView.findViewById(R.id.first_spinner_arrow).setVisibility(View.VISIBLE);

		secondSpinner = (Spinner) filterView.findViewById(R.id.second_spinner);
		showSecondSpinner();

		thirdSpinner = (Spinner) filterView.findViewById(R.id.third_spinner);
		// The sort spinner is shown only when sortAdapter has at least one entry.
		if (sortAdapter != null && sortAdapter.getCount() > 0) {
			filterView.findViewById(R.id.third_spinner_layout).setVisibility(View.VISIBLE);
			thirdSpinner.setVisibility(View.VISIBLE);
			thirdSpinner.setOnItemSelectedListener(this);
			thirdSpinner.setAdapter(sortAdapter);
			thirdSpinner.setTag(LIST_HEADER_THIRD_SPINNER_TAG);
			thirdSpinner.setSelection(thirdSpinnerPosition);
			filterView.findViewById(R.id.third_spinner_arrow).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * handles the event when a user selects a item from a spinner
	 * 
	 * @param tag
	 *            of the spinner where the tag was selected
	 * @param position
	 *            of the selected item
	 */
	private void onSpinnerSelection(String tag, int position) {
		// A day change also marks categories for reload, so the category spinner lists only the
		// categories of the chosen day.
		if (tag != null && tag.equalsIgnoreCase(LIST_HEADER_FIRST_SPINNER_TAG)) {
			onFirstSpinnerChanged(position);
			reloadCategories = true;
			if ((firstFilterAdapter != null) && firstFilterAdapter.getAdapters().size() > 0) {
				Object item = firstFilterAdapter.getItem(position);
				if(item instanceof DateSpinnerItem) {
					DateSpinnerItem dateItem = (DateSpinnerItem) item;
					// Example: an item for a day starting at X with end-of-day E gives
					// "scan_timestamp>=X and scan_timestamp<E". The "all days" title at position 0
					// is not a DateSpinnerItem, so it clears the day filter.
					long dayMillis = dateItem.getMillis();
					long dayEndMillis = DateTimeUtils.getEndOfDay(dayMillis);
					dateClause = "scan_timestamp>=" + dayMillis + " and "
							+ "scan_timestamp<" + dayEndMillis;
				} else {
					dateClause = null;
				}
			}
		}
		if (tag != null && tag.equalsIgnoreCase(LIST_HEADER_SECOND_SPINNER_TAG)) {
			selectSecondSpinner(position);
			// Only when categories have been added beside the title adapter. Otherwise the
			// category clause stays as it was.
			if ((secondFilterAdapter != null) && secondFilterAdapter.getAdapters().size() > 1 && secondFilterAdapter.getCount() > 1) {
				final Object item = secondFilterAdapter.getItem(position);
				if(item instanceof ScanCategory) {
					ScanCategory scanCategory = (ScanCategory) item;
					// The category value is quoted with sqlEscapeString before it goes into the
					// query text.
					categoryClause = "category =" + DatabaseUtils.sqlEscapeString(String.valueOf(scanCategory.getCategoryType()));
				} else {
					categoryClause = null;
				}

			}
		}
		if (tag != null && tag.equalsIgnoreCase(LIST_HEADER_THIRD_SPINNER_TAG)) {
			selectThirdSpinner(position);
		}
		// Every selection, including the restored selections when spinners are bound, reloads with
		// the current clauses and keeps the filter adapters.
		restartLoaders(false);
	}

	private void updateCategories(Cursor cursor) {
		// Hidden first and shown again only when the cursor yields at least one category, so a day
		// without categories has no category spinner.
		hideSecondSpinner();
		if(cursor == null) {
			return;
		}
		scanCategories = ScanUtils.retrieveAvailableCategoriesFromCursor(getActivity(), cursor);
		if(scanCategories == null) {
			return;
		}
		if(scanCategories.size() == 0) {
			return;
		}
		if (scanCategories.size() > 0) {
			setupCategoryFilter(scanCategories);
			showSecondSpinner();
		}
	}

	private void hideSecondSpinner() {
		if(getView() == null) {
			return;
		}
		// Expects the header layout in the fragment view; the spinner views are looked up inside
		// it.
		View headerView = getView().findViewById(R.id.spinnerHeaderLayout);
		headerView.findViewById(R.id.second_spinner_layout).setVisibility(View.GONE);
		if (secondSpinner != null) {
			secondSpinner.setVisibility(View.GONE);
		}
		headerView.findViewById(R.id.second_spinner_arrow).setVisibility(View.GONE);
	}


	private void showSecondSpinner() {
		if(getView() == null) {
			return;
		}
		View headerView = getView().findViewById(R.id.spinnerHeaderLayout);
		headerView.findViewById(R.id.second_spinner_layout).setVisibility(View.VISIBLE);
		// Looked up here when setupFilterSpinners has not run yet.
		if (secondSpinner == null) {
			secondSpinner = (Spinner) headerView.findViewById(R.id.second_spinner);
		}
		secondSpinner.setVisibility(View.VISIBLE);
		secondSpinner.setOnItemSelectedListener(this);
		// Always binds the current secondFilterAdapter, which updateCategories or restartLoaders
		// may have just replaced.
		secondSpinner.setAdapter(secondFilterAdapter);
		secondSpinner.setTag(LIST_HEADER_SECOND_SPINNER_TAG);
		secondSpinner.setSelection(secondSpinnerPosition);
		headerView.findViewById(R.id.second_spinner_arrow).setVisibility(View.VISIBLE);

	}

	private void refreshScans() {

		// A favorites list never contacts the server.
		if(isFavoriteList) {
			return;
		}
		// When no new-scan call is started, the list is fetched at once; otherwise a successful
		// NEW_SCANS_FINISHED event fetches it later.
		if(!ScansManager.getInstance(getActivity()).startNewScanCallTask()) {
			fetchScansList();
		}
	}

	private void fetchScansList() {
		if(isFavoriteList) {
			return;
		}
		// Passes the stored list etag with the request.
		FetchScansListTask task = new FetchScansListTask(getActivity(), ScansManager.getInstance(getActivity()).getScansListEtag());
		// Runs on the thread pool rather than the default serial executor, so it does not wait
		// behind other AsyncTasks.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	private void onFirstSpinnerChanged(int position) {
		// Picking another day resets the stored category and sort positions and drops the category
		// filter, since the categories of the old day may not exist on the new one.
		if (firstSpinnerPosition != position) {
			secondSpinnerPosition = 0;
			categoryClause = null;
			thirdSpinnerPosition = 0;
		}
		firstSpinnerPosition = position;
		// Only a spinner not yet at the position is moved: its onItemSelected calls this method
		// again, and a spinner that reports every setSelection would do so without end.
		if (firstSpinner != null && firstSpinner.getSelectedItemPosition() != firstSpinnerPosition) {
			firstSpinner.setSelection(firstSpinnerPosition);
		}
	}

	private void selectSecondSpinner(int position) {
		secondSpinnerPosition = position;
		// As for the first spinner.
		if (secondSpinner != null && secondSpinner.getSelectedItemPosition() != secondSpinnerPosition) {
			secondSpinner.setSelection(secondSpinnerPosition);
		}
	}

	private void selectThirdSpinner(int position) {
		thirdSpinnerPosition = position;
		// As for the first spinner.
		if (thirdSpinner != null && thirdSpinner.getSelectedItemPosition() != thirdSpinnerPosition) {
			thirdSpinner.setSelection(thirdSpinnerPosition);
		}
		((MEGArrayAdapter) sortAdapter.getAdapter(0)).setSelectedPosition(position);

	}

	private void setupFirstFilter() {
		firstFilterAdapter = new MultiAdapter(getActivity());
		// A fresh adapter every call, with "all days" at position 0, so a day item at spinner
		// position n is day n-1 of the list.
		firstFilterAdapter.addAdapter(AdapterFactory.getArrayAdapterForFilterTitle(getActivity(), ListViewFragmentUtils.getSpinnerLayout(), new String[]{LocalizationManager
				.getString("all_days")}));

		dateSpinnerItems = ScanUtils.getDateSpinnerList(getActivity());
		if(dateSpinnerItems == null) {
			return;
		}
		// With no days only the title remains, and the method returns before re-binding
		// firstSpinner; setupFilterSpinners binds the field later.
		if(dateSpinnerItems.size() == 0) {
			return;
		}

		MEGArrayAdapter<DateSpinnerItem> dateArrayAdapter = new MEGArrayAdapter<DateSpinnerItem>(
				getActivity(), ListViewFragmentUtils.getSpinnerLayout(), R.id.spinner_text, dateSpinnerItems) {
			@NonNull
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View curView = super.getView(position, convertView, parent);
				curView.setBackgroundColor(Color.parseColor("#F6F6F6"));
				((TextView) curView.findViewById(R.id.spinner_text)).setTextColor(ColorUtils.getPrimaryColor());
				// The colour marker of the spinner layout is hidden for day rows when the layout
				// has one.
				View view = curView.findViewById(R.id.spinnerColor);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				return curView;
			}
		};
		firstFilterAdapter.addAdapter(dateArrayAdapter);
		if (firstSpinner != null) {
			firstSpinner.setAdapter(firstFilterAdapter);
			firstSpinner.invalidate();
		}
	}

	private void setupCategoryFilter(ArrayList<ScanCategory> scanCategories) {
		secondFilterAdapter = new MultiAdapter(getActivity());
		secondFilterAdapter.addAdapter(AdapterFactory.getArrayAdapterForFilterTitle(getActivity(), ListViewFragmentUtils.getSpinnerLayout(), new String[]{LocalizationManager
				.getString("all_categories")}));
		// null, as passed by restartLoaders, leaves only the "all categories" entry.
		if (scanCategories != null) {
			secondFilterAdapter.addAdapter(ScanUtils.getScanCategoriesArrayAdapter(getActivity(), scanCategories));
		}
		if (secondSpinner != null) {
			secondSpinner.setAdapter(secondFilterAdapter);
		}
		// Applies the stored position to the new adapter; it is 0 after a reset.
		selectSecondSpinner(secondSpinnerPosition);
	}

	private void setupSortFilter() {
		// Created once per view, then given the stored sort position so a recreated view keeps the
		// sort.
		sortAdapter = ScanUtils.getScanSortArrayAdapter(getActivity());
		selectThirdSpinner(thirdSpinnerPosition);
	}

	private boolean hasSearchQuery() {
		return searchQueries != null;
	}

	private String[] getSearchFieldNames() {
		// The same search query parts are tried against every column, in this order, joined with
		// "or".
		List<String> spots = new ArrayList<>();
		spots.add("first_name");
		spots.add("last_name");
		spots.add("full_name");
		spots.add("company_1");
		spots.add("company_2");
		spots.add("company_3");
		spots.add("academic_degree");
		spots.add("category");
		spots.add("city");
		spots.add("country");
		spots.add("street");
		spots.add("zip");
		spots.add("email");
		spots.add("website");
		spots.add("scan_id");
		String[] searchSpot = new String[spots.size()];
		spots.toArray(searchSpot);
		return searchSpot;
	}


	private void setSearchWhereClause(String searchWhereClause) {
		this.searchWhereClause = searchWhereClause;
	}

	private void updateFloatingControls() {
		// Both controls are hidden first so only one is ever shown; nothing is shown while the
		// adapter is in edit state.
		handleFloatingActionsMenuVisibility(View.GONE);
		handleFloatingButtonVisibility(View.GONE);
		if(scansAdapter.isEditStateEnabled()) {
			return;
		}
		// A non-empty regular list gets the menu with export, edit, delete and scan; an empty or
		// favorites list gets the single button.
		if (!isListEmpty() && !isFavoriteList) {
			configureFloatingMenu();
		} else {
			configureFloatingButton();
		}
	}

	public void setIsFavoriteList(boolean favoriteList) {
		// Read from onCreateView on, by handledNetworkStateChange, and later by menus, refresh and
		// floating controls.
		isFavoriteList = favoriteList;
	}

	@Override
	public void configureFloatingMenu() {
		// Assumes the host activity is a BaseActivity.
		CustomFloatingActionsMenu floatingActionsMenu =  ((BaseActivity) getActivity()).getFloatingActionsMenu();
		if(floatingActionsMenu == null) {
			return;
		}
		// Cleanup
		if(floatingActionsMenu.getListOfFloatingButtons().size() > 0) {
			// Existing buttons are removed so repeated calls do not add duplicates.
			floatingActionsMenu.reset();
		}

		if (listView != null) {
			// Lets list scrolling show and hide the menu.
			floatingActionsMenu.attachToListView(getListViewScrollDetector());
		}

			FloatingActionButton exportButton = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(),
					Integer.toString(R.id.export), LocalizationManager.getString("action_title_export"), R.drawable.action_share,
					CurrentEventConfigurationProvider.getEventPrimaryColor());
			// Each button's tag is its resource id as a string, which onClick compares.
			exportButton.setOnClickListener(this);
			floatingActionsMenu.addButton(exportButton);

			FloatingActionButton editButton = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(),
					Integer.toString(R.id.edit), LocalizationManager.getString("action_title_edit"), R.drawable.action_edit_list,
					CurrentEventConfigurationProvider.getEventPrimaryColor());
			editButton.setOnClickListener(this);
			floatingActionsMenu.addButton(editButton);

			FloatingActionButton deleteButton = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(),
					Integer.toString(R.id.delete), LocalizationManager.getString("action_title_delete"), R.drawable.action_delete,
					CurrentEventConfigurationProvider.getEventPrimaryColor());
			deleteButton.setOnClickListener(this);
			floatingActionsMenu.addButton(deleteButton);

			FloatingActionButton scanButton = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(),
					Integer.toString(R.id.camera), LocalizationManager.getString("action_title_scan"), R.drawable.action_scan,
					CurrentEventConfigurationProvider.getEventPrimaryColor());
			scanButton.setOnClickListener(this);
			floatingActionsMenu.addButton(scanButton);
		// done setup check for empty
		if(floatingActionsMenu.getListOfFloatingButtons().size() == 0) {
			handleFloatingActionsMenuVisibility(View.GONE);
		} else {
			handleFloatingActionsMenuVisibility(View.VISIBLE);
		}
	}

	/**
	 * Method to configure the floating button
	 */
	@Override
	public void configureFloatingButton() {
		if (getActivity() == null) {
			return;
		}

		// Assumes the host activity is a MainActivity.
		CustomFloatingActionButton floatingActionButton = ((MainActivity) getActivity()).getFloatingActionButton();
		if(floatingActionButton == null) {
			return;
		}
		if (listView != null) {
			final ListViewScrollDetectorImpl listViewScrollDetector = getListViewScrollDetector();
			floatingActionButton.attachToListView(listViewScrollDetector);
			if (listViewScrollDetector != null) {
				// Forces the button into view even if earlier scrolling had hidden it.
				listViewScrollDetector.getOnFloatingMenuScrollListener().onFloatingMenuShow(true);
			}
		}
		Drawable drawable;

		floatingActionButton.setOnClickListener(this);
		if (isFavoriteList) {
			// In favorites mode the button exports favorites by email; otherwise it opens the
			// scanner, and onClick picks the action from this tag.
			floatingActionButton.setTag(Integer.toString(R.id.share));
			drawable = getActivity().getResources().getDrawable(R.drawable.action_email);
		} else {
			floatingActionButton.setTag(Integer.toString(R.id.camera));
			drawable = getActivity().getResources().getDrawable(R.drawable.action_scan);
		}

		floatingActionButton.setSize(0);
		// SRC_IN tints the icon with the event's primary colour while keeping its shape.
		drawable.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
		floatingActionButton.setIconDrawable(drawable);
		floatingActionButton.setColorNormal(getResources().getColor(android.R.color.white));
		floatingActionButton.setColorPressed(getResources().getColor(android.R.color.darker_gray));
		handleFloatingButtonVisibility(View.VISIBLE);
	}

	private boolean isSyncAvailable() {
		// False before onCreateView has made the swipe layout, and always false for favorites.
		return swipeRefreshLayout != null && !isFavoriteList;
	}

	private void updateLastSyncView(boolean animate) {
		long lastSyncTimestamp = SyncManager.getInstance(getActivity()).getLastSyncTimestamp();
		// The inherited helper draws the last-sync view from this timestamp and whether sync is
		// available.
		configureLastSyncView(animate, isSyncAvailable(), lastSyncTimestamp);
	}

	private void startSync() {
		if (swipeRefreshLayout != null) {
			// The indicator is only switched on when it is not already running; a SYNC_FINISHED or
			// SYNC_FAILED event turns it off.
			if (!swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(true);
			}
		}

		updateLastSyncView(true);
		ScansManager.getInstance(getActivity()).performSync(true);
	}

	private void stopRefreshing() {
		if(swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	private void reloadScans() {
		// Reloads local rows at once with the filters reset, then syncs so the server's changes
		// come in through SYNC_FINISHED.
		restartLoaders(true);
		if(isSyncAvailable()) {
			startSync();
		}
	}

	public void setFavoritesQuery(String favoritesQuery) {
		// Wrapped in parentheses by buildWhereClause and used from the next loader restart on.
		this.favoritesQuery = favoritesQuery;
	}

}
