/*
 * Provides static helpers linking the local database, event shared preferences and the navigation
 * graph. Each lookup runs a query, reads only the first row and closes the cursor, returning null
 * when there is no cursor or no row. Graph setup goes through the MapNavigationManager and
 * MapFavoritesNavigationManager singletons. A list builder assembles a searchable picker for
 * choosing an origin or destination among entrances and booths.
 */
package com.sollezo.map.navigation;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.AdapterFactory;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.listview.ListViewFragment;
import com.sollezo.listview.ListViewFragmentWithFakeActionBar;
import com.sollezo.map.Edge;
import com.sollezo.map.Vertex;
import com.sollezo.map.navigation.favorites.MapFavoritesNavigationManager;

public class NavigationUtils {

    /**
     * Preference key recording whether the event's navigation graph has been built; it lives in
     * the event's own shared preferences.
     */
    private static String eventNavigationGraphInitializedKey = "EVENT_NAVIGATION_GRAPH_INITIALIZED";

    /**
     * Resolves a booth location to a graph node in two steps: the first column of the first
     * annotation row, then a MapNavigationManager lookup of that annotation.
     */
    public static Vertex getVertexFromBoothLocationUuid(Context context, String boothLocationUuid) {
        Cursor cursorAnnotation = DBQueriesProvider.getAnnotationForBoothLocation(boothLocationUuid).toCursor(context);
        Vertex vertex = null;
        if (cursorAnnotation != null) {
            if (cursorAnnotation.moveToFirst()) {
                String annotationUuid = cursorAnnotation.getString(0);
                vertex = MapNavigationManager.getInstance(context).getNodeForAnnotation(annotationUuid);
            }
            cursorAnnotation.close();
        }
        return vertex;
    }

    /**
     * Builds a Vertex from the whole first matching node row; when several rows match, the first
     * by label wins.
     */
    public static Vertex getVertexFromNodeUuid(Context context, String nodeUuid) {
        Cursor cursorVertex = DBQueriesProvider.getNodeQuery(context, EntityColumns.NODE.UUID, nodeUuid, EntityColumns.LABEL + " ASC").toCursor(context);
        Vertex vertex = null;
        if (cursorVertex != null) {
            if (cursorVertex.moveToFirst()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.copyCursorToContentValues(cursorVertex, values);
                vertex = new Vertex(values);
            }
            cursorVertex.close();
        }
        return vertex;
    }

    /**
     * Builds an Edge from every column of the first matching row.
     */
    public static Edge getEdgeFromUuid(Context context, String edgeUuid) {
        Cursor cursorEdge = DBQueriesProvider.getEdgeQuery(context, edgeUuid).toCursor(context);
        Edge edge = null;
        if (cursorEdge != null) {
            if (cursorEdge.moveToFirst()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.copyCursorToContentValues(cursorEdge, values);
                edge = new Edge(context, values);
            }
            cursorEdge.close();
        }
        return edge;
    }

    /**
     * Returns the title column of the first row or null; getNavigationStep falls back to a generic
     * destination string on null.
     */
    public static String getExhibitorTitleFromBoothLocationUuid(Context context, String endBoothLocation) {
        Cursor cursorBooth = DBQueriesProvider.getBoothTitleFromBoothLocationUuid(endBoothLocation).toCursor(context);
        String boothTitle = null;
        if (cursorBooth != null) {
            if (cursorBooth.moveToFirst()) {
                boothTitle = cursorBooth.getString(0);
            }
            cursorBooth.close();
        }
        return boothTitle;
    }

    /**
     * apply writes asynchronously, and the application context is used so that no activity is
     * held.
     */
    public static void saveGraphInitializedInSharedPreferences(Context context, boolean graphInitialized) {
        EventsManager.getEventSharedPreferences(context.getApplicationContext())
                .edit()
                .putBoolean(eventNavigationGraphInitializedKey, graphInitialized)
                .apply();
    }

    /**
     * Returns false when the flag was never saved.
     */
    public static boolean isEventNavigationGraphInitialized(Context context) {
        return EventsManager.getEventSharedPreferences(context.getApplicationContext()).getBoolean(eventNavigationGraphInitializedKey, false);
    }

    /**
     * idSelection picks the prompt title; any id other than the two selection ids leaves the title
     * null. The fragment gets an entrance adapter followed by a booth adapter.
     */
    public static ListViewFragment getMapNavigationExhibitorsListFragment(Activity activity, int idSelection) {
        String navigationTitle = null;
        if (idSelection == R.id.origin_selection) {
            navigationTitle = LocalizationManager.getString("map_navigation_prompt_select_origin");
        } else if (idSelection == R.id.destination_selection) {
            navigationTitle = LocalizationManager.getString("map_navigation_prompt_select_destination");
        }

        ListViewFragment listViewFragment = ListViewFragmentWithFakeActionBar.newInstance(navigationTitle, "meglink://maps/collection", idSelection);
        listViewFragment.setCancelable(true);
        // No title, default theme
        listViewFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        listViewFragment.setShowSearchBox(true);
        listViewFragment.setSearchBoxHint(LocalizationManager.getString("search"));

        // Create adapter for entrances
        CustomSimpleCursorAdapter adapterForNodes = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.NODE);
        ListQueryProvider queryProviderForNodes = new ListQueryProvider();
        queryProviderForNodes.entity = DatabaseEntityHelper.DatabaseEntityAliases.NODE;
        // Lists only nodes whose node type is 'entrance', sorted and filtered by label.
        queryProviderForNodes.query = EntityColumns.NODE.NODE_TYPE + "='entrance'";
        queryProviderForNodes.sortOrder = EntityColumns.LABEL + " ASC";
        queryProviderForNodes.filterColumn = EntityColumns.LABEL;
        adapterForNodes.setQueryProvider(queryProviderForNodes);

        // Create adapter for booths
        CustomSimpleCursorAdapter adapterForBooths = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        ListQueryProvider queryProviderForBooths = new ListQueryProvider();
        queryProviderForBooths.entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        // Inner joins link each booth to its booth location, that location's annotation (aliased
        // annot) and the annotation's map location. Booths missing any of these rows are left out.
        String boothJoinClause = "  JOIN " + (DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION) + " ON " + (DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION) + "." + EntityColumns.BOOTH + "=" + (DatabaseEntityHelper.DatabaseEntityAliases.BOOTH) + "." + EntityColumns.UUID + "  JOIN " + (DatabaseEntityHelper.DatabaseEntityAliases.LOCATION) + " ON " + ("annot") + "." + EntityColumns.MAP_LOCATION + "=" + EntityColumns.LOCATION + "." + EntityColumns.UUID + "  JOIN " + (DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION) + " annot ON " + ("annot") + "." + EntityColumns.UUID + "=" + (DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION) + "." + EntityColumns.ANNOTATION;
        queryProviderForBooths.join = boothJoinClause;
        queryProviderForBooths.sortOrder = EntityColumns.TITLE + " ASC";
        adapterForBooths.setQueryProvider(queryProviderForBooths);
        // Groups booths into sections by their first letter.
        adapterForBooths.setDisplaySection(true, EntityColumns.FIRST_LETTER);

        listViewFragment.addAdapter(adapterForNodes);
        listViewFragment.addAdapter(adapterForBooths);

        return listViewFragment;
    }

    /**
     * Builds the graph when map navigation is enabled and either no graph exists yet or
     * resetManagers is true, resetting the manager first in the latter case. Favorites shortest
     * paths are recomputed only on a reset, and only if a graph exists afterwards.
     */
    public static void initializeMapNavigation(Context context, boolean resetManagers) {
        if (CurrentEventConfigurationProvider.isMapNavigationEnabled()
                && (!MapNavigationManager.getInstance(context).isEventGraphCreated() || resetManagers)) {
            if (resetManagers)
                MapNavigationManager.getInstance(context).resetManager();

            MapNavigationManager.getInstance(context).createNavigationGraph();
        }

        if (MapNavigationManager.getInstance(context).isEventGraphCreated() && CurrentEventConfigurationProvider.isFavoritesNavigationEnabled()
                && resetManagers) {
            MapFavoritesNavigationManager.getInstance(context).resetManager();
            MapFavoritesNavigationManager.getInstance(context).preCalculateMapFavoritesNavigationShortestPathsTask();
        }
    }
}
