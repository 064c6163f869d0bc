/*
 * Shows the favorite entities of one alias as a list, opens a detail meglink for a tapped row and
 * keeps the rows in step with sync. onCreate builds the adapter from the database, onCreateView
 * wires the list, an optional footer and the swipe layout, and onResume reloads the rows and, when
 * the last-sync layout is enabled, starts a sync without a spinner. A swipe starts a sync with a
 * spinner, and broadcast events about sync results or favorite changes reload the rows and stop
 * the spinner. The scan menu item opens a QR scanner whose result goes to
 * ImportFavoritesXmlScannerTask.
 */
package com.sollezo.favorites;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.ScannerActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.ActionBarUtils;
import com.sollezo.utils.AndroidPermissionsUtils;
import com.sollezo.widget.CustomSwipeRefreshLayout;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Instrumented
public class FavoritesListViewFragment extends BaseFragment implements
        AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Null until onCreateView, which also hands it to setListView.
     */
    ListView listView;

    /**
     * Null before onCreateView, so each use checks it, and isLastSyncLayoutEnabled reports false
     * while it is null.
     */
    CustomSwipeRefreshLayout swipeRefreshLayout;

    /**
     * setFavoriteListEntity replaces this; it must be called before onCreate for the first load to
     * use the new alias, and before onCreateOptionsMenu for the scan item to follow it.
     */
    private DatabaseEntityHelper.DatabaseEntityAliases entityAlias = DatabaseEntityHelper.DatabaseEntityAliases.FAVORITES_AND_NOTES;

    private FavoritesListViewAdapter adapter;
    private int layoutId = R.layout.favorites_list_view_fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built once here and outlives view recreation; onResume loads the rows
        // again, so a first display queries the database twice.
        adapter = new FavoritesListViewAdapter(getActivity(), loadFavoriteEntities());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(layoutId, container, false);

        // Falls back to the alias's meglink title only when no title was set.
        setTitle((getTitle() == null) ? MeglinkUtils.getTitleForEntity(entityAlias, null) : getTitle());
        setHasOptionsMenu(true);
        listView = (ListView) view.findViewById(R.id.list);

        View footer = getListFooterView();
        if (footer != null) {
            // The third argument false makes the footer non-selectable, so taps on it do not reach
            // onItemClick.
            listView.addFooterView(footer, null, false);
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setItemsCanFocus(true);
        setListView(listView);

        swipeRefreshLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(R.color.swip_refresh_layout_1, R.color.swip_refresh_layout_2,
                R.color.swip_refresh_layout_3, R.color.swip_refresh_layout_4);
        swipeRefreshLayout.setOnRefreshListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.updateItems(loadFavoriteEntities());

        if (swipeRefreshLayout != null) {
            // Swiping is allowed only while the last-sync layout is enabled.
            swipeRefreshLayout.setEnabled(isLastSyncLayoutEnabled());
        }

        if (isLastSyncLayoutEnabled()) {
            configureLastSyncView(false);

            // Both flags false: no spinner is turned on, and the sync counts as not asked for on
            // existing user data.
            syncFavoritesAndNotes(false, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (swipeRefreshLayout != null) {
            // Turns the spinner off when the fragment pauses, so it is not still spinning on
            // return.
            stopRefreshing();
            swipeRefreshLayout.destroyDrawingCache();
            swipeRefreshLayout.clearAnimation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setAcceptEvents();
        }
    }

    public void syncFavoritesAndNotes(boolean useSpinner, boolean existingUserData) {

        if (swipeRefreshLayout != null) {
            // The spinner is turned on only when asked for and not already running.
            if (!swipeRefreshLayout.isRefreshing()) {
                if (useSpinner) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            }
        }

        // When showContentSyncDialog returns true no sync starts here and the last-sync view is
        // left alone; a spinner set above is not cleared by this method.
        if (SyncManager.getInstance(getActivity()).showContentSyncDialog(getActivity(), useSpinner, existingUserData)) {
            return;
        }

        // Set to true before the sync starts; handleBroadcastEvent sets it back with false when
        // the sync finishes or fails.
        configureLastSyncView(true);
        SyncManager.getInstance(getActivity()).startSync(useSpinner);
    }

    @Override
    public boolean isLastSyncLayoutEnabled() {
        return swipeRefreshLayout != null && super.isLastSyncLayoutEnabled();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // No header is added and the footer is not selectable, so the position maps straight to an
        // adapter item.
        FavoriteEntity favorite = adapter.getItem(position);
        // The detail link combines the list's alias with the tapped entity's own alias, lowercased
        // with the default locale.
        Meglink favEntityLink = new Meglink(MeglinkUtils.getDetailViewMeglink(entityAlias, favorite.getDatabaseEntityAlias().name().toLowerCase(Locale.getDefault())));
        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", favEntityLink);
        // Passes this list's title on to the opened view.
        bundle.putString("TITLE_BUNDLE", getTitle());
        FragmentLauncher.handleMeglink(getActivity(), bundle);
    }

    /**
     * "Import favourites" scans the code of a favorites XML's address (ImportFavoritesXmlScannerTask).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The scan item is offered for every alias except NOTES_ONLY.
        if (entityAlias != DatabaseEntityHelper.DatabaseEntityAliases.NOTES_ONLY) {
            menu.add(1, R.id.camera, 1, LocalizationManager.getString("import_favorites_xml"))
                    .setIcon(ActionBarUtils.getMenuIconWithFilter(getActivity(), getResources(), R.drawable.action_scan, getResources().getColor(android.R.color.white)))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * The scanner is started from this fragment, so its result comes back to onActivityResult
     * here. Without the camera permission it is asked for, and the item is tapped again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.camera) {
            return super.onOptionsItemSelected(item);
        }
        if (AndroidPermissionsUtils.isCameraPermissionGranted(getActivity(), this)) {
            Intent scannerIntent = new Intent(getActivity(), ScannerActivity.class);
            scannerIntent.putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE", "QR_CODE_MODE");
            // The request code is not read back; onActivityResult checks only the result code.
            startActivityForResult(scannerIntent, 123);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled scan leaves the list unchanged.
        if (resultCode == Activity.RESULT_OK) {
            ImportFavoritesXmlScannerTask scannerTask = new ImportFavoritesXmlScannerTask(getActivity());
            // The scanned text is passed to the import task as the favorites file URL.
            String urlFavoritesFile = data.getStringExtra("scanner_result_key");
            if (scannerTask instanceof AsyncTask) {
                // Runs the task through AsyncTaskInstrumentation when it is an AsyncTask,
                // otherwise calls its execute directly.
                AsyncTaskInstrumentation.execute((AsyncTask) scannerTask, urlFavoritesFile);
            } else {
                scannerTask.execute(urlFavoritesFile);
            }

        }
    }


    @Override
    public void onRefresh() {
        // A swipe asks for a spinner and marks the sync as done on existing user data.
        syncFavoritesAndNotes(true, true);
    }

    /**
     * Runs on the main thread, so it may update the adapter and swipe layout directly; the base
     * class handles the event first.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {

        super.handleBroadcastEvent(broadcastEvent);

        if (broadcastEvent == null) return;

        BroadcastEvent.BroadcastEventAction broadcastEventAction = broadcastEvent.getBroadcastEventAction();
        if (broadcastEventAction == null) return;

        if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.SYNC_FINISHED ||
                broadcastEventAction == BroadcastEvent.BroadcastEventAction.ITEM_FAVORITED_STATE_CHANGED ||
                broadcastEventAction == BroadcastEvent.BroadcastEventAction.SYNC_FAILED) {

            // The rows are reloaded for all three actions, whether the sync succeeded, failed or a
            // favorite changed.
            adapter.updateItems(loadFavoriteEntities());
            configureLastSyncView(false);

            stopRefreshing();

            if (broadcastEventAction == BroadcastEvent.BroadcastEventAction.SYNC_FAILED) {

                Bundle bundle = broadcastEvent.getBundle();
                // Without a bundle a failed sync stops the spinner but shows no message.
                if (bundle == null) return;
                // Missing flags default to no existing user data and to a sync the user asked for.
                boolean isExistingUserData = bundle.getBoolean("BROADCAST_SECOND_PARAM", false);
                boolean hasSyncRequestedByUser = bundle.getBoolean("BROADCAST_PARAM", true);
                displayContentSyncErrorMessage(getActivity(), isExistingUserData, hasSyncRequestedByUser);
            }
        }
    }

    /**
     * Changes which alias later loads and menus use; the adapter is not reloaded here.
     */
    public void setFavoriteListEntity(DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        this.entityAlias = entityAlias;
    }

    private List<FavoriteEntity> loadFavoriteEntities() {
        return FavoriteEntityUtils.getFavoriteEntities(getActivity(), entityAlias);
    }

    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
