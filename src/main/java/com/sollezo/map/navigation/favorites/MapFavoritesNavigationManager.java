/*
 * Keeps the location UUIDs of the user's favorite booths, fills a map of shortest paths between
 * every ordered pair of them, and reorders the list into a greedy visiting tour. A full rebuild or
 * a one-booth add or remove runs on the map navigation executor and writes into the shared list
 * and path map. executeTSPTask then reads that map into a square matrix, hands it to TSPCalculator
 * and rewrites the list in the tour order it returns. A tour needs paths for both directions of
 * every pair in the current list, so one of the two calculation tasks must have finished first.
 */
package com.sollezo.map.navigation.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.arasthel.asyncjob.AsyncJob;
import com.sollezo.MultiEventsApplication;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.map.Vertex;
import com.sollezo.map.navigation.MapNavigationManager;
import com.sollezo.map.navigation.NavigationUtils;
import com.sollezo.map.navigation.ShortestPath;
import com.sollezo.utils.TimeWatch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MapFavoritesNavigationManager {

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built manager.
     */
    private static volatile MapFavoritesNavigationManager instance;
    /**
     * Square matrix built from pathsByKey, where row and column i both stand for
     * favoritesBoothLocationUuids.get(i).
     */
    private ShortestPath[][] pathMatrix;
    /**
     * Favorite locations without duplicates; after a tour, index 0 is the starting location and
     * the rest follow the visit order.
     */
    private ArrayList<String> favoritesBoothLocationUuids = new ArrayList<>();
    /**
     * Keyed by the origin UUID followed directly by the destination UUID; a location paired with
     * itself holds a path of weight -1.0.
     */
    private HashMap<String, ShortestPath> pathsByKey = new HashMap<>();

    /**
     * Held weakly so the singleton does not keep the Context alive.
     */
    private final WeakReference<Context> context;

    public MapFavoritesNavigationManager(Context context) {
        this.context = new WeakReference<>(context);
        clearState();
    }

    /**
     * The context is used only when the first instance is created; later calls return that
     * instance whatever context they pass.
     */
    public static MapFavoritesNavigationManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MapFavoritesNavigationManager.class) {
                if (instance == null) {
                    instance = new MapFavoritesNavigationManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Resets the singleton and clears the calculated paths.
     */
    public void resetManager() {
        // The next getInstance builds a new manager, while callers holding this one still see its
        // favorites list.
        instance = null;
        pathsByKey.clear();
    }

    public void preCalculateMapFavoritesNavigationShortestPathsTask() {
        AsyncJob.doInBackground(() -> preCalculateShortestPaths(), MultiEventsApplication.getInstance().getMapNavigationExecutorService());
    }

    /**
     * Rebuilds the list from the favorite booths and recomputes every pair, replacing any map
     * entries with the same keys.
     */
    private void preCalculateShortestPaths() {
        TimeWatch timeWatch = TimeWatch.start();

        buildFavoritesFromBooths();
        computePairwisePaths();

        timeWatch.printMillis("=======> Finish Pre Calculation of Shortest Paths");

        AsyncJob.doOnMainThread(MapFavoritesNavigationManager::logPreCalculationFinished);
    }

    private static void logPreCalculationFinished() {
        System.out.print("Finish Pre Calculate Map Favorites Navigation Shortest Paths Task");
    }

    /**
     * Incremental update for one booth, run on the same executor as the full pre-calculation.
     */
    public void calculateMapFavoritesNavigationShortestPathsTask(boolean isRemoveOperation, String boothUuid) {
        AsyncJob.doInBackground(() -> calculateShortestPaths(isRemoveOperation, boothUuid), MultiEventsApplication.getInstance().getMapNavigationExecutorService());
    }

    private void calculateShortestPaths(boolean isRemoveOperation, String boothUuid) {
        TimeWatch timeWatch = TimeWatch.start();

        // Gets the booth's locations after adding them to or removing them from the list, so the
        // pairs computed next include the new ones.
        ArrayList<String> boothLocationUuids = toggleUuids(isRemoveOperation, boothUuid);
        // A removal computes nothing; its entries stay in pathsByKey but are not read while the
        // location is out of the list.
        if (!isRemoveOperation)
            computePathsFrom(boothLocationUuids);

        timeWatch.printMillis("=======> Finish Calculation of Shortest Paths");

        AsyncJob.doOnMainThread(MapFavoritesNavigationManager::logCalculationFinished);
    }

    private static void logCalculationFinished() {
        System.out.print("Finish Calculate Map Favorites Navigation Shortest Paths Task");
    }

    //Returns true if path is found
    public boolean executeTSPTask(String initialVertex) {
        // calculateTsp starts at index 0 and never picks column 0 as a next stop, so the chosen
        // start must sit at index 0. An unknown or null vertex leaves the list as it is.
        moveToIndex(initialVertex, 0);
        boolean isPathFound = buildPathMatrix();
        if (isPathFound) {
            printPathMatrix();
            runTsp();
        }
        return isPathFound;
    }

    public ArrayList<String> getFavoritesBoothLocationUuidList() {
        return favoritesBoothLocationUuids;
    }

    public boolean canCalculateShortestPaths(DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        // True only when favorites navigation is enabled, the event graph exists and the alias
        // name matches BOOTH ignoring case.
        return CurrentEventConfigurationProvider.isFavoritesNavigationEnabled() && MapNavigationManager.getInstance(context.get()).isEventGraphCreated() && entityAlias.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH.name());
    }

    public ArrayList<String> getFavoriteBoothUuidsList() {
        return FavoritesManager.getInstance(context.get()).getFavoriteUuidsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
    }

    /**
     * Works from a copy because each moveToIndex shifts the live list. Example: list [A,B,C] with
     * indexes [0,2,1] moves A to 0, then C to 1, giving [A,C,B], and B already ends at 2.
     */
    private void reorderFavorites(ArrayList<Integer> shortestPathIndexes) {
        // indexes refer to the order before reordering
        ArrayList<String> boothUuidsCopy = new ArrayList<>(favoritesBoothLocationUuids);
        for (int i = 0; i < shortestPathIndexes.size(); i++) {
            String boothUuid = boothUuidsCopy.get(shortestPathIndexes.get(i));
            moveToIndex(boothUuid, i);
        }
    }

    /**
     * No-op for a null or absent UUID; otherwise removes it and inserts it at index, which must be
     * less than the list size.
     */
    private void moveToIndex(String boothUuid, int index) {
        if (boothUuid == null || !favoritesBoothLocationUuids.contains(boothUuid)) return;

        favoritesBoothLocationUuids.remove(boothUuid);
        favoritesBoothLocationUuids.add(index, boothUuid);
    }

    /**
     * Keeps the first occurrence of each location, so a location shared by two favorite booths
     * appears once.
     */
    private void buildFavoritesFromBooths() {
        clearState();

        ArrayList<String> boothUuids = getFavoriteBoothUuidsList();
        for (String boothUuid : boothUuids) {
            if (boothUuid != null) {
                ArrayList<String> locationBoothUuids = loadLocationUuids(boothUuid);
                for (String locationBoothUuid : locationBoothUuids) {
                    if (!favoritesBoothLocationUuids.contains(locationBoothUuid))
                        favoritesBoothLocationUuids.add(locationBoothUuid);
                }
            }
        }
    }

    /**
     * On add, locations already in the list are not appended again.
     */
    private ArrayList<String> toggleUuids(boolean isRemoveOperation, String boothUuid) {
        // A booth with no location rows gives an empty list and changes nothing.
        ArrayList<String> locations = loadLocationUuids(boothUuid);
        for (String location : locations) {
            if (isRemoveOperation)
                favoritesBoothLocationUuids.remove(location);
            else if (!favoritesBoothLocationUuids.contains(location))
                favoritesBoothLocationUuids.add(location);
        }
        return locations;
    }

    private ArrayList<String> loadLocationUuids(String boothUuid) {
        ArrayList<String> locations = new ArrayList<>();
        String[] boothColumns = new String[]{EntityColumns._ID, EntityColumns.UUID, EntityColumns.BOOTH_NUMBER, EntityColumns.LOCATION};

        // Reads only the UUID column of each returned row; a null cursor or no rows gives an empty
        // list, and the cursor is closed in every case.
        Cursor cursor = DBQueriesProvider.getBoothLocationQuery(context.get(), boothUuid, EntityColumns.BOOTH, boothColumns).toCursor(context.get());
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        ContentValues tempValues = new ContentValues();
                        DatabaseUtils.copyCursorToContentValues(cursor, tempValues);

                        String locationUuid = tempValues.getAsString(EntityColumns.UUID);
                        if (locationUuid != null)
                            locations.add(locationUuid);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return locations;
    }

    private void computePairwisePaths() {
        int uuidsListSize = favoritesBoothLocationUuids.size();
        for (int outerIndex = 0; outerIndex < uuidsListSize; outerIndex++) {
            // The inner loop starts at outerIndex so each unordered pair is handled once, and
            // computePathPair stores both directions. For 3 locations that is 6 calls: 3 self
            // paths and 3 pairs.
            for (int innerIndex = outerIndex; innerIndex < uuidsListSize; innerIndex++) {
                String originUuid = favoritesBoothLocationUuids.get(outerIndex);
                String destinationUuid = favoritesBoothLocationUuids.get(innerIndex);
                if (originUuid.equalsIgnoreCase(destinationUuid))
                    computeSelfPath(originUuid);
                else
                    computePathPair(originUuid, destinationUuid);
            }
        }
    }

    private void computePathsFrom(ArrayList<String> boothUuids) {
        for (String boothUuid : boothUuids) {
            // The list already holds the new locations, so each one gets its self path plus both
            // directions to every other listed location.
            for (String favoriteUuid : favoritesBoothLocationUuids) {
                if (boothUuid.equalsIgnoreCase(favoriteUuid))
                    computeSelfPath(boothUuid);
                else
                    computePathPair(boothUuid, favoriteUuid);
            }
        }
    }

    private void computeSelfPath(String boothUuid) {
        Vertex boothVertex = NavigationUtils.getVertexFromBoothLocationUuid(context.get(), boothUuid);
        // Weight -1.0 marks the diagonal; buildPathMatrix ignores it there and TSPCalculator never
        // picks it as a step.
        ShortestPath selfShortestPath = new ShortestPath(boothVertex, boothVertex, -1.0, new ArrayList<>());
        pathsByKey.put(boothUuid.concat(boothUuid), selfShortestPath);
    }

    /**
     * Asks the graph for each direction on its own rather than reversing one path.
     */
    private void computePathPair(String originUuid, String destinationUuid) {
        Vertex origin = NavigationUtils.getVertexFromBoothLocationUuid(context.get(), originUuid);
        Vertex destination = NavigationUtils.getVertexFromBoothLocationUuid(context.get(), destinationUuid);

        ShortestPath shortestPath = MapNavigationManager.getInstance(context.get()).getShortestPath(origin, destination);
        ShortestPath reverseShortestPath = MapNavigationManager.getInstance(context.get()).getShortestPath(destination, origin);
        pathsByKey.put(originUuid.concat(destinationUuid), shortestPath);
        pathsByKey.put(destinationUuid.concat(originUuid), reverseShortestPath);
    }

    private boolean buildPathMatrix() {
        int arrayLength = favoritesBoothLocationUuids.size();
        pathMatrix = new ShortestPath[arrayLength][arrayLength];
        for (int outerIndex = 0; outerIndex < arrayLength; outerIndex++) {
            for (int innerIndex = outerIndex; innerIndex < arrayLength; innerIndex++) {
                String originUuid = favoritesBoothLocationUuids.get(outerIndex);
                String destinationUuid = favoritesBoothLocationUuids.get(innerIndex);
                ShortestPath originToDestinationPath = pathsByKey.get(originUuid.concat(destinationUuid));
                ShortestPath destinationToOriginPath = pathsByKey.get(destinationUuid.concat(originUuid));
                // Any off-diagonal pair with weight -1.0 in either direction stops the build with
                // false, leaving pathMatrix only partly filled.
                if ((originToDestinationPath.getWeight() == -1.0 || destinationToOriginPath.getWeight() == -1.0) && outerIndex != innerIndex)
                    return false;
                pathMatrix[outerIndex][innerIndex] = originToDestinationPath;
                pathMatrix[innerIndex][outerIndex] = destinationToOriginPath;
            }
        }

        return true;
    }

    /**
     * Writes the matrix to standard output row by row, with weights cut to ints and null cells
     * skipped.
     */
    private void printPathMatrix() {
        for (int outerIndex = 0; outerIndex < pathMatrix.length; outerIndex++) {
            System.out.println("\n");
            for (int innerIndex = 0; innerIndex < pathMatrix.length; innerIndex++) {
                if (pathMatrix[outerIndex][innerIndex] == null) continue;
                System.out.print((int) pathMatrix[outerIndex][innerIndex].getWeight() + "\t");
            }
        }
    }

    private void runTsp() {
        TSPCalculator calculator = new TSPCalculator();
        // The returned indexes refer to the list order in use when the matrix was built, which is
        // what reorderFavorites expects.
        ArrayList<Integer> shortestPathIndexes = calculator.calculateTsp(pathMatrix, 0);
        System.out.println("\n" + shortestPathIndexes);
        reorderFavorites(shortestPathIndexes);
    }

    /**
     * pathsByKey is left intact, so previously computed paths survive a rebuild of the list.
     */
    private void clearState() {
        pathMatrix = null;
        favoritesBoothLocationUuids.clear();
    }
}
