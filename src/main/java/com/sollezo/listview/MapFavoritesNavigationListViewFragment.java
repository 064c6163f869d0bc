/*
 * A dialog-style list of favourite booth locations that the user picks a route end point from.
 * Picking a row shows a blocking progress dialog and runs executeTSPTask on the application's map
 * navigation executor. The result comes back on the main thread, where the progress dialog is
 * closed and either an updated list with the tour button is shown or a "route not found" toast
 * appears. This dialog closes itself in both cases. The routeProgressDialog field is shared
 * between the code that opens the progress dialog and the code that closes it.
 */
package com.sollezo.listview;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.arasthel.asyncjob.AsyncJob;
import com.sollezo.LocalizationManager;
import com.sollezo.MultiEventsApplication;
import com.sollezo.R;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.map.navigation.favorites.FavoritesNavigationUtils;
import com.sollezo.map.navigation.favorites.MapFavoritesNavigationManager;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.Utils;

public class MapFavoritesNavigationListViewFragment extends ListViewFragmentWithFakeActionBar {

    ProgressDialog routeProgressDialog;

    /**
     * isSetPoint controls whether the top text asking the user to choose a start point is shown.
     */
    public static MapFavoritesNavigationListViewFragment newInstance(Meglink meglink, boolean isSetPoint){
        MapFavoritesNavigationListViewFragment fragment = new MapFavoritesNavigationListViewFragment();
        fragment.title = LocalizationManager.getString("favorites_navigation_screen_title");
        fragment.setMeglink(meglink);
        fragment.setCancelable(true);
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        fragment.setShowSearchBox(false);
        // The prompt text is passed even when isSetPoint is false, and the flag alone decides
        // whether it appears.
        fragment.setShowTopListViewText(isSetPoint, LocalizationManager.getString("favorites_navigation_select_start_point"));

        return fragment;
    }

    /**
     * The list in tour order shows the button that starts the tour on the map.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View favoritesNavigationLayout = view.findViewById(R.id.favorites_navigation_layout);
        if (isShowMapFavoritesNavigationButton() && favoritesNavigationLayout != null) {
            favoritesNavigationLayout.setVisibility(View.VISIBLE);
            favoritesNavigationLayout.setOnClickListener(this);
        }
        return view;
    }

    /**
     * As the favourites list's button: the booth locations in tour order go after the '|' of the
     * navigation meglink.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.favorites_navigation_layout) {
            dismiss();
            FragmentLauncher.handleMeglink(getActivity(), new Meglink("meglink://favorites_navigation|" + Utils.getCommaSeparatedListFromString(
                    MapFavoritesNavigationManager.getInstance(getActivity()).getFavoritesBoothLocationUuidList())));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor itemCursor = (Cursor) parent.getItemAtPosition(position);
        String uuid;

        if (itemCursor != null) {
            final ContentValues values = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(itemCursor, values);

            // The booth location UUID column of the tapped row becomes the route end point. Rows
            // without one are ignored.
            uuid = itemCursor.getString(itemCursor.getColumnIndex(FavoritesNavigationUtils.BOOTH_LOCATION_UUID_COLUMN));

            if (!TextUtils.isEmpty(uuid)) {
                updateBottomAdView();
                startRouteCalculation(uuid);
            }
        }
    }

    private void updateBottomAdView() {
        // The progress dialog cannot be cancelled by the user, so it stays until onRouteCalculated
        // closes it.
        routeProgressDialog = new ProgressDialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog));
        routeProgressDialog.setCanceledOnTouchOutside(false);
        routeProgressDialog.setCancelable(false);
        routeProgressDialog.setIndeterminate(true);
        routeProgressDialog.setMessage(LocalizationManager.getString("favorites_navigation_loading"));
        routeProgressDialog.show();
    }

    private void showErrorToast() {
        // The isShowing guard makes it harmless to call this when no progress dialog was opened or
        // it was already closed.
        if (routeProgressDialog != null && routeProgressDialog.isShowing()) {
            routeProgressDialog.dismiss();
        }
    }

    private void startRouteCalculation(final String endPoint) {
        // The route is computed on the map navigation executor so the UI thread is not blocked
        // while executeTSPTask runs.
        AsyncJob.doInBackground(() -> calculateRoute(endPoint), MultiEventsApplication.getInstance().getMapNavigationExecutorService());
    }

    private void calculateRoute(String endPoint) {
        boolean isRouteFound = MapFavoritesNavigationManager.getInstance(getActivity()).executeTSPTask(endPoint);

        // The result is handed back to the main thread, because the dialogs and toast in
        // onRouteCalculated must run there.
        AsyncJob.doOnMainThread(() -> onRouteCalculated(isRouteFound));
    }

    private void onRouteCalculated(boolean isRouteFound) {
        showErrorToast();

        // getActivity can be null if the fragment was detached during the background work. In that
        // case no list or toast is shown, but the dialog is still dismissed.
        if (isRouteFound && getActivity() != null) {
            // On success, a fresh list in tour order is shown with the navigation button enabled,
            // replacing this picker.
            ListViewFragment listViewFragment = FavoritesNavigationUtils.getMapNavigationFavoritesListFragment(getActivity(), true, false, true);
            listViewFragment.setShowMapFavoritesNavigationButton(true);
            listViewFragment.show(getActivity().getFragmentManager(), "mapFavoriteBoothSelectUpdated");
        } else {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), LocalizationManager.getString("favorites_navigation_route_not_found"), Toast.LENGTH_SHORT).show();
            }
        }

        // This picker closes whether or not a route was found.
        dismiss();
    }

}
