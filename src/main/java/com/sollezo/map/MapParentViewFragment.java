/*
 * Hosts the event map screen: a child fragment in the mode container shows either the map view or,
 * in shortcut mode, hands off to MapUtils to open the map shortcut. A cursor loader queries
 * locations flagged for display as maps and feeds them into one shared floor adapter, used both by
 * the bottom bar spinner and by the map child. The current mode and selected floor index are kept
 * in the parameters bundle, so they can be read back after a reload. Menu, key, action bar and
 * bottom bar events go to the current child first.
 */
package com.sollezo.map;

import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.MultiAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.listview.ListViewFragmentUtils;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseFragment;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.MainUtils;

import java.util.Arrays;

public class MapParentViewFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, OnBottomBarListener {
    public enum MapMode {
        MAP_VIEW,
        SHORTCUT_MODE
    }

    /**
     * Set by updateShortcutAvailability and passed to each new MapViewFragment, so it must be
     * computed before showMapMode runs.
     */
    boolean rightButtonVisible = false;
    String megLink = null;
    private MapMode mapMode;
    private MultiAdapter floorAdapter;

    /**
     * Identifies the floors loader; onCreateLoader and onLoadFinished ignore any other id.
     */
    int loaderId = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // maps or shortcut mode? defaults to the map view if no mode is set in the parameters
        mapMode = resolveMapMode();

        // Built before any view exists, so its inner cursor adapter holds no cursor until the
        // first load finishes.
        floorAdapter = createFloorAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentRoot = View.inflate(getActivity(), R.layout.map_view_parent, null);
        // Needed so onCreateOptionsMenu is called at all, which is where the child's menu items
        // get added.
        setHasOptionsMenu(true);
        return fragmentRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the menu on each resume so it reflects whichever child is now in the container.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        BaseFragment currentFragmentBehavior = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
        // Reads the mode from the parameters rather than the field; setMapMode keeps both in step.
        MapMode currentMapMode = MapMode.valueOf(getParameters().getString(MapUtils.KEY_MAP_MODE));
        switch (currentMapMode) {
            case SHORTCUT_MODE:
                // Only records the mode; no child fragment is replaced here, and the key event
                // still goes to the current child below.
                setMapMode(MapMode.MAP_VIEW);
                break;
            case MAP_VIEW:
                break;
            default:
                break;
        }

        return currentFragmentBehavior.onKey(v, keyCode, event);
    }

    @Override
    public boolean shouldDisplayActionBar() {
        BaseFragment currentFragmentBehavior = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
        if (currentFragmentBehavior != null) {
            return currentFragmentBehavior.shouldDisplayActionBar();
        }
        // With no child attached yet, the base class decides.
        return super.shouldDisplayActionBar();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        BaseFragment currentFragmentBehavior = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
        if (currentFragmentBehavior != null) {
            currentFragmentBehavior.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BaseFragment currentFragmentBehavior = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
        // The child gets the first chance; the base class only sees items the child did not
        // handle.
        boolean handled = currentFragmentBehavior.onOptionsItemSelected(item);
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before showMapMode, which copies rightButtonVisible into the new map fragment.
        updateShortcutAvailability();

        showMapMode(MapMode.MAP_VIEW);

        // The replace in showMapMode is committed later, so this lookup reaches whatever fragment
        // is in the container right now, such as one restored by the framework.
        BaseFragment currentFragmentBehavior = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
        if (currentFragmentBehavior instanceof MapViewFragment) {
            ((MapViewFragment) currentFragmentBehavior).setMapFloorAdapter(floorAdapter);
        }
        // restartLoader drops any earlier loader with this id, so the floor query always runs
        // again.
        getLoaderManager().restartLoader(loaderId, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == loaderId) {
            String[] projection = new String[]{BaseColumns._ID,
                    EntityColumns.UUID,
                    EntityColumns.FLOOR_LABEL,
                    EntityColumns.MAP_ORIGINAL_FULL_URL,
                    EntityColumns.ROW_TOP};
            // Only the map image column changes between the two projections; the _ID, UUID, floor
            // label and ROW_TOP columns stay in the same places.
            if (MapUtils.showMapsImages(getActivity())) {
                projection = new String[]{BaseColumns._ID,
                        EntityColumns.UUID,
                        EntityColumns.FLOOR_LABEL,
                        EntityColumns.MEG_BB10_IMAGE_FULL_URL,
                        EntityColumns.ROW_TOP};
            }
            // Limits the rows to locations flagged as maps; each row becomes one spinner entry.
            String selection = EntityColumns.DISPLAY_AS_MAP + " = 1";
            String orderBy = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION);

            return DBQueriesProvider.getLocationQuery(getActivity(), projection, selection, orderBy).toCursorLoader(getActivity());
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor is ignored, leaving the previous floor data in place.
        if (loader.getId() == loaderId && data != null) {
            ((CustomSimpleCursorAdapter) floorAdapter.getAdapter(0)).changeCursor(data);
            // data has changed! update spinner.
            MainUtils.notifyAdapters(getActivity(), Arrays.asList((Object) floorAdapter));
            // Runs after the cursor swap and notify, so the spinner is rebound to the new rows.
            updateFloorSpinner();

            // notify map
            BaseFragment currentFragmentBehavior = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
            if (currentFragmentBehavior instanceof MapViewFragment) {
                ((MapViewFragment) currentFragmentBehavior).configureFloorSpinner();
            }
            // Re-sends the stored floor index so the child shows the floor that was selected
            // before the reload.
            if (currentFragmentBehavior instanceof OnBottomBarListener) {
                ((OnBottomBarListener) currentFragmentBehavior).onBottomBarSpinnerItemSelected(getSelectedFloorIndex());
            }

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private Spinner getBottomActionBarSpinner() {
        View bottomActionBar = getBottomActionBar();
        if (bottomActionBar == null) return null;
        return (Spinner) bottomActionBar.findViewById(R.id.bottomActionBarSpinner);
    }

    public View getBottomActionBar() {
        // Null before the view is created or after it is gone.
        return getView() == null ? null : getView().findViewById(R.id.bottomActionBar);
    }
    private void updateFloorSpinner() {
        Spinner mBottomActionSpinner = getBottomActionBarSpinner();

        if (mBottomActionSpinner == null) {
            return;
        }

        mBottomActionSpinner.setAdapter(floorAdapter);

        int selectedIndex = getSelectedFloorIndex();
        if (floorAdapter == null) return;
        // Keeps the stored index only if it still exists; for example, index 3 with 2 floors
        // leaves the spinner selection unchanged.
        if (floorAdapter.getCount() > selectedIndex) {
            mBottomActionSpinner.setSelection(selectedIndex);
        }
    }


    //-----------------------------------------------------
    // map mode handling

    private MapMode resolveMapMode() {
        // Writing the default back into the parameters means later valueOf calls on this key never
        // see an empty string; a non-empty name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        if (TextUtils.isEmpty(getParameters().getString(MapUtils.KEY_MAP_MODE))) {
            getParameters().putString(MapUtils.KEY_MAP_MODE, MapMode.MAP_VIEW.name());
        }
        return MapMode.valueOf(getParameters().getString(MapUtils.KEY_MAP_MODE));
    }

    private void setMapMode(MapMode mode) {
        // Field and parameter are updated together, since onKey reads the mode from the
        // parameters.
        mapMode = mode;
        getParameters().putString(MapUtils.KEY_MAP_MODE, mode.name());
    }

    private MultiAdapter createFloorAdapter() {
        /* bind data to spinner */
        final int spinnerLayoutId = ListViewFragmentUtils.getSpinnerLayout();
        // Binds the single FLOOR_LABEL column to the spinner text view, index for index.
        int[] nameViewResourceId = new int[]{R.id.spinner_text};
        String[] bindingColumn = new String[]{EntityColumns.FLOOR_LABEL};
        MultiAdapter adapters = new MultiAdapter(getActivity());

        CustomSimpleCursorAdapter floorAdapter = new CustomSimpleCursorAdapter(getActivity(), spinnerLayoutId, null, bindingColumn, nameViewResourceId) {
            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                View view = super.getView(i, convertView, viewGroup);
                // Every row gets the same fixed light background and primary-colour text, and the
                // optional colour marker is hidden.
                view.setBackgroundColor(Color.parseColor("#F6F6F6"));
                TextView txtFloorLabel = (TextView) view.findViewById(R.id.spinner_text);
                txtFloorLabel.setTextColor(ColorUtils.getPrimaryColor());
                View spinnerColor = view.findViewById(R.id.spinnerColor);
                if (spinnerColor != null) {
                    spinnerColor.setVisibility(View.GONE);
                }
                try {

                    Cursor c = (Cursor) getItem(i);
                    // When a floor has no label, the row shows its ROW_TOP value instead; a closed
                    // or missing cursor leaves the bound label as is.
                    if (c != null && !c.isClosed() && TextUtils.isEmpty(c.getString(c.getColumnIndex(EntityColumns.FLOOR_LABEL)))) {
                        String roomText = c.getString(c.getColumnIndex(EntityColumns.ROW_TOP));
                        txtFloorLabel.setText(roomText);
                    }
                } catch (Exception e) {
                    // Any failure while reading the cursor is printed and swallowed, so the row is
                    // still returned.
                    e.printStackTrace();
                }


                return view;
            }
        };

        adapters.addAdapter(floorAdapter);
        return adapters;
    }

    private int getSelectedFloorIndex() {
        // Defaults to the first floor when none has been stored.
        return getParameters().getInt(MapUtils.KEY_SELECTED_FLOOR_INDEX, 0);
    }

    private void setSelectedFloorIndex(int id) {
        getParameters().putInt(MapUtils.KEY_SELECTED_FLOOR_INDEX, id);
    }

    private void updateShortcutAvailability() {
        String mapshortcutMenulink = CurrentEventConfigurationProvider.getMapShortcutMeglink();
        // The right bottom bar button is shown only when the event configuration has a non-empty
        // map shortcut link.
        rightButtonVisible = !TextUtils.isEmpty(mapshortcutMenulink);
    }

    private void showMapMode(MapMode newMapMode) {
        // A null mode is treated as the map view.
        if(newMapMode == null){
            newMapMode = MapMode.MAP_VIEW;
        }
        setMapMode(newMapMode);
        String titleText = getTitle();
        // The title is used as a localization key, falling back to "menu_section_your_event_maps"
        // when none is set.
        titleText = LocalizationManager.getString(titleText==null?"menu_section_your_event_maps":titleText);

        switch (newMapMode) {
            case MAP_VIEW:
                MapViewFragment mapViewFragment = new MapViewFragment();
                mapViewFragment.setDrawerIndicatorVisible(drawerIndicatorVisible);
                mapViewFragment.setMeglink(getMegLink());
                mapViewFragment.setParameters(getParameters());
                mapViewFragment.setRightButtonVisibility(rightButtonVisible);
                mapViewFragment.setTitle(titleText);
                // Shares this fragment's floor adapter, so loader results reach the map without a
                // second query.
                mapViewFragment.setMapFloorAdapter(floorAdapter); // pass a reference to the parent-fragment's adapter to stay data-synced
                mapViewFragment.setShowSubFragment(isShowSubFragment());
                mapViewFragment.setBottomActionBar(getBottomActionBar());

                // Replaces whatever child was in the container before the bottom bar is shown.
                replaceModeFragment(mapViewFragment);

                if(getBottomActionBar() != null) {
                    getBottomActionBar().setVisibility(View.VISIBLE);
                }

                break;
            case SHORTCUT_MODE:
                // No child fragment is swapped in this mode; opening the shortcut is left to
                // MapUtils, though the mode is still recorded above.
                MapUtils.openMapShortcut(getActivity());
                break;
            default:
                break;
        }
    }

    private void openHallsList() {
        // Logs the navigation event before switching, so it is recorded even though the switch
        // leaves this screen.
        LoggingUtils.logEvent(getActivity(), "meglink://map_halls_list/", "navigation", "switch_to_screen", "meglink://map_halls_list/");

        showMapMode(MapMode.SHORTCUT_MODE);
    }

    private void replaceModeFragment(BaseFragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        transaction.replace(R.id.mapModeContainer, fragment);

        // showMapMode sets the mode before calling this, so from there the fade transition always
        // applies.
        if (mapMode != null) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }

        // Lets the replace go through even after state is saved, at the cost of possibly losing it
        // if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onBottomBarItemClick(int id) {
        BaseFragment currentFragmentBehavior = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
        if (currentFragmentBehavior instanceof OnBottomBarListener) {
            // The child may consume any bottom bar click before the right icon is handled here.
            if (((OnBottomBarListener) currentFragmentBehavior).onBottomBarItemClick(id)) {
                return true;
            }

            switch (id) {
                // The right icon toggles: from the map view it opens the halls list, and from
                // shortcut mode it returns to the map view.
                case R.id.bottomActionRightIcon:
                    if (mapMode != MapMode.SHORTCUT_MODE) {
                        openHallsList();
                    }else{
                        showMapMode(MapMode.MAP_VIEW);
                    }
                    return true;
            }
        }
        // If the child does not listen to the bottom bar, no click is handled here, the right icon
        // included.
        return false;
    }

    @Override
    public boolean onBottomBarSpinnerItemSelected(int position) {
        // Stored first so the next load finish can restore the same floor.
        setSelectedFloorIndex(position);

        BaseFragment currentFragmentBehavior = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
        if (currentFragmentBehavior instanceof OnBottomBarListener) {
            return ((OnBottomBarListener) currentFragmentBehavior).onBottomBarSpinnerItemSelected(position);
        }

        return false;
    }



}
