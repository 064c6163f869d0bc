/*
 * Builds the favorites list shown for map navigation and stores computed shortest paths. The list
 * fragment gets an adapter whose query provider selects favorited booths. Those booths are joined
 * to their booth locations, annotations and locations. The rows are ordered either by the
 * navigation manager's booth-location order or by title. Shortest paths are written through the
 * ContentResolver under the key "sourceUuid|destinationUuid", the same key ShortestPath.getUuid
 * returns.
 */
package com.sollezo.map.navigation.favorites;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.sollezo.R;
import com.sollezo.adapters.MapFavoriteNavigationAdapter;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.listview.ListViewFragment;
import com.sollezo.listview.MapFavoritesNavigationListViewFragment;
import com.sollezo.map.Vertex;
import com.sollezo.map.navigation.ShortestPath;

import java.util.ArrayList;

public class FavoritesNavigationUtils {
    // the alias for special columns in favorite navigation booth query
    public static String BOOTH_LOCATION_UUID_COLUMN = "boothLocationUuid";
    /**
     * These aliases name columns in the projection built by createFavoritesAdapter.
     * buildBoothOrderSql writes boothLocationUuid literally, so renaming
     * BOOTH_LOCATION_UUID_COLUMN would break the ordering.
     */
    public static String LOCATION_UUID_COLUMN = "locationUuid";
    public static String ANNOTATION_UUID_COLUMN = "annotationUuid";


    /**
     * The context is cast to Activity, so any other Context throws ClassCastException.
     */
    public static ListViewFragment getMapNavigationFavoritesListFragment(Context context, boolean filteredResultsSwitch, boolean enabled, boolean withPositionData) {
        // Booths without locations or Booths without Boothlocations are not in this list

        ArrayList<String> orderedBoothlocationUuids = MapFavoritesNavigationManager.getInstance(context).getFavoritesBoothLocationUuidList();
        // With the switch off, null is passed, so the adapter sorts by title instead of by the
        // favorites order.
        MapFavoriteNavigationAdapter adapter = createFavoritesAdapter((Activity) context, filteredResultsSwitch ? orderedBoothlocationUuids : null);
        adapter.setEnabled(enabled);
        adapter.showPosition(withPositionData);
        ListViewFragment listFragment = MapFavoritesNavigationListViewFragment.newInstance(null, !filteredResultsSwitch);
        listFragment.addAdapter(adapter);

        return listFragment;
    }

    /**
     * A null path is ignored and nothing is inserted.
     */
    public static void saveShortestPathInDB(Context context, ShortestPath sp) {
        if (sp != null) {
            ContentValues contentValues = buildShortestPathValues(sp);
            insertShortestPath(context, contentValues);
        }
    }

    /**
     * Source "a" and destination "b" give "a|b".
     */
    public static String getShortestPathUuidForVertexes(Vertex source, Vertex destination) {
        String sourceUuid = source.getUuid();
        String destinationUuid = destination.getUuid();
        return sourceUuid.concat("|").concat(destinationUuid);
    }

    private static MapFavoriteNavigationAdapter createFavoritesAdapter(Activity activity, ArrayList<String> orderedBoothlocationUuids) {
        FavoritesManager manager = FavoritesManager.getInstance(activity);

        // get Uuids for Favorites Booth Uuids
        String queryFavoriteUuidsInFavorites = manager.getFavoriteUuidsQueryForEntity(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);

        ListQueryProvider queryProvider = new ListQueryProvider();

        queryProvider.entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        queryProvider.query = queryFavoriteUuidsInFavorites;
        queryProvider.projection = new String[] {
                DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION + "." + EntityColumns.BOOTH_LOCATION.UUID + " as " + BOOTH_LOCATION_UUID_COLUMN,
                DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION + "." + EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER,
                DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION + "." + EntityColumns.BOOTH_LOCATION.LOCATION + " as " + LOCATION_UUID_COLUMN,
                "annot." + EntityColumns.UUID + " as " + ANNOTATION_UUID_COLUMN,
                EntityColumns.BOOTH + ".*"
        };

        // The annotation table is aliased annot; the projection's annotationUuid column and the
        // location join both refer to that alias.
        queryProvider.join = "  JOIN " + DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION + " ON "
                + DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION + "." + EntityColumns.BOOTH + "="
                + DatabaseEntityHelper.DatabaseEntityAliases.BOOTH + "." + EntityColumns.UUID
                + "  JOIN " + DatabaseEntityHelper.DatabaseEntityAliases.LOCATION + " ON annot." + EntityColumns.MAP_LOCATION + "="
                + EntityColumns.LOCATION + "." + EntityColumns.UUID
                + "  JOIN " + DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION + " annot ON annot." + EntityColumns.UUID + "="
                + DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION + "." + EntityColumns.ANNOTATION;

        // An empty order list also falls back to title order.
        if (orderedBoothlocationUuids != null && orderedBoothlocationUuids.size() > 0) {
            queryProvider.sortOrder = buildBoothOrderSql(orderedBoothlocationUuids);
        } else {
            queryProvider.sortOrder = EntityColumns.TITLE + " ASC";
        }

        MapFavoriteNavigationAdapter adapter = new MapFavoriteNavigationAdapter(activity, R.layout.map_favorite_navigation_list_item, null, new String[0], new int[0]);
        adapter.setQueryProvider(queryProvider);
        adapter.setDisplaySection(false, null);
        adapter.setHideFirstSectionTopShadow();

        return adapter;
    }

    private static ContentValues buildShortestPathValues(ShortestPath shortestPath) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(EntityColumns.SHORTEST_PATH.UUID, shortestPath.getUuid());
        contentValues.put(EntityColumns.SHORTEST_PATH.SOURCE, shortestPath.getSource().getUuid());
        contentValues.put(EntityColumns.SHORTEST_PATH.DESTINATION, shortestPath.getDestination().getUuid());
        contentValues.put(EntityColumns.SHORTEST_PATH.WEIGHT, shortestPath.getWeight());
        contentValues.put(EntityColumns.SHORTEST_PATH.EDGES, shortestPath.getCommaSeparatedListString());
        contentValues.put(EntityColumns.SHORTEST_PATH.ACCESS, 1);

        return contentValues;
    }

    private static void insertShortestPath(Context context, ContentValues contentValues) {
        ContentResolver cr = context.getContentResolver();
        cr.insert(DatabaseUtils.getContentUri(DatabaseEntityHelper.DatabaseEntityAliases.SHORTEST_PATH), contentValues);
    }


    /**
     * Builds an ORDER BY expression that maps each UUID to its list index. Example: ["x","y"]
     * becomes " CASE boothLocationUuid  when 'x' then 0 when 'y' then 1 END ". UUIDs missing from
     * the list get no index from the CASE.
     */
    private static String buildBoothOrderSql(ArrayList<String> orderedBoothUuids) {
        StringBuilder sb = new StringBuilder();
        sb.append(" CASE boothLocationUuid ");
        for (int cnt = 0; cnt < orderedBoothUuids.size(); cnt++) {
            String uuid = orderedBoothUuids.get(cnt);
            sb.append(" when '").append(uuid).append("' then ").append(cnt);
        }
        sb.append(" END ");
        return sb.toString();
    }

}
