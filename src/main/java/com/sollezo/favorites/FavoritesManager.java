package com.sollezo.favorites;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the favorites of the current event, one list of FavoriteItems per entity. An
 * item keeps its state with the time it was set, so an unstarred item stays in the list as
 * not favorited until the favorites are deleted: a newer state replaces an older one, never the
 * other way round. The favorites of each entity are stored as
 * "<user data>/<event identifier>/<ALIAS>_favorites.json", {"<uuid>": {"timestamp": ms,
 * "favorited": bool}}, and written on every change.
 *
 * Aliases that share a table share their favorites: SPEAKER and PERSON, TOP_SPONSOR and BOOTH are
 * stored and queried under the table's alias.
 */
public class FavoritesManager {

    /**
     * Keys of one favorite's JSON object, in the stored files and in the sync payload.
     */
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_FAVORITED = "favorited";

    static final String FAVORITES_FILE_SUFFIX = "_favorites.json";

    /**
     * Suffix of the copies written by copyFavoritesAndNotes. A file that cannot be read is loaded
     * from its copy instead.
     */
    static final String COPY_FILE_SUFFIX = ".copy";

    private static volatile FavoritesManager instance;

    private final WeakReference<Context> contextRef;

    private final HashMap<DatabaseEntityHelper.DatabaseEntityAliases, ArrayList<FavoriteItem>> favoritesByEntityMap = new HashMap<>();

    // Identifier of the event whose favorites are in the map; null before the first load.
    private String loadedEventIdentifier;

    private FavoritesManager(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public static FavoritesManager getInstance(Context context) {

        if (instance == null) {
            synchronized (FavoritesManager.class) {
                if (instance == null) {
                    // The application context is stored, so the singleton does not hold on to an
                    // Activity.
                    Context applicationContext = context.getApplicationContext();
                    instance = new FavoritesManager(applicationContext != null ? applicationContext : context);
                }
            }
        }

        return instance;
    }

    //region Loading and storage

    /**
     * Reads the favorites and notes of the current event from their files, replacing whatever was
     * loaded before. Without a current event both are left empty.
     */
    public void loadAllFavoritesAndNotesOfCurrentEvent() {
        synchronized (this) {
            loadFavoritesOfCurrentEvent();
        }
        if (contextRef.get() != null) {
            NotesManager.getInstance(contextRef.get()).loadNotesOfCurrentEvent();
        }
    }

    /**
     * Writes a copy of every loaded favorites and notes file beside it (suffix ".copy"). The copy
     * is what was loaded, not the file as it is, so an unreadable file never replaces a good copy.
     */
    public void copyFavoritesAndNotes() {
        synchronized (this) {
            ensureCurrentEventLoaded();
            File eventDirectory = getCurrentEventDirectory();
            if (eventDirectory != null) {
                for (DatabaseEntityHelper.DatabaseEntityAliases alias : favoritesByEntityMap.keySet()) {
                    File copy = new File(eventDirectory, alias.name() + FAVORITES_FILE_SUFFIX + COPY_FILE_SUFFIX);
                    writeJsonFile(copy, toJson(favoritesByEntityMap.get(alias)));
                }
            }
        }
        if (contextRef.get() != null) {
            NotesManager.getInstance(contextRef.get()).copyNotes();
        }
    }

    /**
     * Deletes the favorites of every event, in memory and on disk, copies included. Used on logout,
     * after the session reminders of the favorites were cancelled.
     */
    public synchronized void deleteFavorites() {
        favoritesByEntityMap.clear();
        deleteFilesOfAllEvents(FAVORITES_FILE_SUFFIX);
    }

    private void loadFavoritesOfCurrentEvent() {
        favoritesByEntityMap.clear();

        Event event = EventsManager.getInstance().getCurrentEvent();
        loadedEventIdentifier = event != null ? event.getIdentifier() : null;

        for (Map.Entry<DatabaseEntityHelper.DatabaseEntityAliases, JSONObject> entry : readFilesOfCurrentEvent(FAVORITES_FILE_SUFFIX).entrySet()) {
            ArrayList<FavoriteItem> favorites = new ArrayList<>();
            JSONObject favoritesObject = entry.getValue();
            Iterator<String> uuids = favoritesObject.keys();
            while (uuids.hasNext()) {
                String uuid = uuids.next();
                JSONObject favoriteObject = favoritesObject.optJSONObject(uuid);
                if (TextUtils.isEmpty(uuid) || favoriteObject == null) {
                    continue;
                }
                favorites.add(new FavoriteItem(uuid, favoriteObject.optLong(KEY_TIMESTAMP, 0L), favoriteObject.optBoolean(KEY_FAVORITED, true)));
            }
            favoritesByEntityMap.put(entry.getKey(), favorites);
        }
    }

    /**
     * The map belongs to one event. When another event has become current since the last load,
     * the favorites of that event are loaded first.
     */
    private void ensureCurrentEventLoaded() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        String identifier = event != null ? event.getIdentifier() : null;
        if (loadedEventIdentifier == null || !loadedEventIdentifier.equals(identifier)) {
            loadFavoritesOfCurrentEvent();
        }
    }

    private void saveFavoritesForEntity(DatabaseEntityHelper.DatabaseEntityAliases alias) {
        if (!JsonStorageUtils.createFileInEventDirectory(alias.name(), FAVORITES_FILE_SUFFIX)) {
            return;
        }
        File eventDirectory = getCurrentEventDirectory();
        if (eventDirectory != null) {
            writeJsonFile(new File(eventDirectory, alias.name() + FAVORITES_FILE_SUFFIX), toJson(favoritesByEntityMap.get(alias)));
        }
    }

    private static JSONObject toJson(List<FavoriteItem> favorites) {
        JSONObject favoritesObject = new JSONObject();
        if (favorites == null) {
            return favoritesObject;
        }
        for (FavoriteItem favorite : favorites) {
            try {
                favoritesObject.put(favorite.getUuid(), favorite.toJson(true));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return favoritesObject;
    }

    /**
     * "<user data>/<event identifier>", the folder JsonStorageUtils creates; null without a current
     * event.
     */
    static File getCurrentEventDirectory() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event == null) {
            return null;
        }
        return new File(StorageUtils.getInstance().getUserDataStoragePath(), event.getIdentifier());
    }

    /**
     * Reads every "<ALIAS><suffix>" file of the current event, keyed by its alias. A file that is
     * missing or cannot be parsed is taken from its copy when there is one; files of unknown
     * aliases are skipped.
     */
    static HashMap<DatabaseEntityHelper.DatabaseEntityAliases, JSONObject> readFilesOfCurrentEvent(String suffix) {
        HashMap<DatabaseEntityHelper.DatabaseEntityAliases, JSONObject> objectsByAlias = new HashMap<>();

        File eventDirectory = getCurrentEventDirectory();
        String[] fileNames = eventDirectory != null ? eventDirectory.list() : null;
        if (fileNames == null) {
            return objectsByAlias;
        }

        Set<String> aliasNames = new LinkedHashSet<>();
        for (String fileName : fileNames) {
            if (fileName.endsWith(suffix)) {
                aliasNames.add(fileName.substring(0, fileName.length() - suffix.length()));
            } else if (fileName.endsWith(suffix + COPY_FILE_SUFFIX)) {
                aliasNames.add(fileName.substring(0, fileName.length() - suffix.length() - COPY_FILE_SUFFIX.length()));
            }
        }

        for (String aliasName : aliasNames) {
            DatabaseEntityHelper.DatabaseEntityAliases alias = getStorageAlias(aliasName);
            if (alias == null || !alias.name().equals(aliasName)) {
                continue;
            }
            JSONObject object = readJsonFile(new File(eventDirectory, aliasName + suffix));
            if (object == null) {
                object = readJsonFile(new File(eventDirectory, aliasName + suffix + COPY_FILE_SUFFIX));
            }
            if (object != null) {
                objectsByAlias.put(alias, object);
            }
        }

        return objectsByAlias;
    }

    /**
     * Null when the file is missing or is not a JSON object. An empty file, as
     * JsonStorageUtils.createFileInEventDirectory leaves it, is an empty object.
     */
    private static JSONObject readJsonFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return FileUtils.getJSONObjectFromJSONFile(file);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes to "<file>.tmp" first and renames it over the file, so a write cut short leaves the
     * previous file intact.
     */
    static boolean writeJsonFile(File file, JSONObject object) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        File temporaryFile = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temporaryFile), StandardCharsets.UTF_8)) {
            writer.write(object.toString());
        } catch (IOException e) {
            e.printStackTrace();
            temporaryFile.delete();
            return false;
        }
        return temporaryFile.renameTo(file);
    }

    /**
     * Deletes "<ALIAS><suffix>" and its copy in the folder of every event under the user data
     * path.
     */
    static void deleteFilesOfAllEvents(String suffix) {
        File[] eventDirectories = new File(StorageUtils.getInstance().getUserDataStoragePath()).listFiles();
        if (eventDirectories == null) {
            return;
        }
        for (File eventDirectory : eventDirectories) {
            File[] files = eventDirectory.isDirectory() ? eventDirectory.listFiles() : null;
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.getName().endsWith(suffix) || file.getName().endsWith(suffix + COPY_FILE_SUFFIX)) {
                    file.delete();
                }
            }
        }
    }

    //endregion

    //region Aliases

    /**
     * The alias favorites and notes are kept under: the one named after the alias's table, so
     * SPEAKER gives PERSON and TOP_SPONSOR gives BOOTH. Null for null and for aliases without a
     * table (NONE, FAVORITES_ONLY, plurals, ...).
     */
    static DatabaseEntityHelper.DatabaseEntityAliases getStorageAlias(DatabaseEntityHelper.DatabaseEntityAliases alias) {
        String tableName = DatabaseEntityHelper.getTableName(alias);
        if (tableName == null) {
            return null;
        }
        try {
            return DatabaseEntityHelper.DatabaseEntityAliases.valueOf(tableName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static DatabaseEntityHelper.DatabaseEntityAliases getStorageAlias(String aliasName) {
        try {
            return getStorageAlias(DatabaseEntityHelper.DatabaseEntityAliases.valueOf(aliasName));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The storage aliases named by configured list tabs ("BOOTH", "SESSION", ...), in tab order,
     * each once; tabs naming no entity are left out.
     */
    static String[] getStorageAliasNames(String[] tabs) {
        Set<String> aliasNames = new LinkedHashSet<>();
        if (tabs != null) {
            for (String tab : tabs) {
                DatabaseEntityHelper.DatabaseEntityAliases alias = getStorageAlias(DatabaseEntityHelper.resolveToDatabaseEntity(tab));
                if (alias != null) {
                    aliasNames.add(alias.name());
                }
            }
        }
        return aliasNames.toArray(new String[0]);
    }

    static boolean isConfiguredTab(DatabaseEntityHelper.DatabaseEntityAliases alias, String[] tabs) {
        DatabaseEntityHelper.DatabaseEntityAliases storageAlias = getStorageAlias(alias);
        if (storageAlias == null) {
            return false;
        }
        for (String aliasName : getStorageAliasNames(tabs)) {
            if (storageAlias.name().equals(aliasName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The SQL condition "<ALIAS>.uuid in ('a','b')" a list query adds to show only the given uuids
     * (quotes doubled; an empty list matches nothing). Content tables also get "and
     * <ALIAS>.access = '1'"; ATTENDEES is matched on its UUID column and scans, which have no
     * access column, on uuid alone.
     */
    static String getUuidsQueryForEntity(DatabaseEntityHelper.DatabaseEntityAliases alias, ArrayList<String> uuids) {
        DatabaseEntityHelper.DatabaseEntityAliases storageAlias = getStorageAlias(alias);
        if (storageAlias == null) {
            return "uuid in ()";
        }

        if (storageAlias != DatabaseEntityHelper.DatabaseEntityAliases.SCAN) {
            return DBQueriesProvider.getFavoriteUuidsQueryForEntity(storageAlias, uuids);
        }

        StringBuilder query = new StringBuilder(storageAlias.name()).append(".uuid in (");
        String separator = "";
        for (String uuid : uuids) {
            if (!TextUtils.isEmpty(uuid)) {
                query.append(separator).append("'").append(uuid.replace("'", "''")).append("'");
                separator = ",";
            }
        }
        return query.append(")").toString();
    }

    //endregion

    //region Favorites

    public boolean entityCanBeAddedToFavorites(DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        return isConfiguredTab(entityAlias, CurrentEventConfigurationProvider.getFavoritesListTabsOrderArray());
    }

    /**
     * The favorites shown on the map need the map option and booths that can be favorited.
     */
    public boolean isMapFavoritesEnabled() {
        return CurrentEventConfigurationProvider.isMapFavoritesEnabled() && entityCanBeAddedToFavorites(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
    }

    /**
     * The entity types of the favorites overview, in the configured tab order, whether or not
     * anything is favorited yet.
     */
    public String[] getFavoritedEntityAliases() {
        return getStorageAliasNames(CurrentEventConfigurationProvider.getFavoritesListTabsOrderArray());
    }

    public synchronized boolean isFavorited(DatabaseEntityHelper.DatabaseEntityAliases entityAlias, String uuid) {
        FavoriteItem favorite = findFavorite(getStorageAlias(entityAlias), uuid);
        return favorite != null && favorite.isFavorited();
    }

    /**
     * Stars the item now and starts the delayed sync. Reminders, the map routes and the broadcast
     * are left to the caller.
     */
    public void addItemToFavorites(DatabaseEntityHelper.DatabaseEntityAliases entityAlias, String uuid) {
        if (setFavoriteState(getStorageAlias(entityAlias), uuid, System.currentTimeMillis(), true, false)) {
            startDelayedSync(contextRef.get());
        }
    }

    /**
     * Unstars the item now, keeping it as not favorited with the time of removal so the sync can
     * pass the removal on, and starts the delayed sync.
     */
    public void removeItemFromFavorites(DatabaseEntityHelper.DatabaseEntityAliases entityAlias, String uuid) {
        if (setFavoriteState(getStorageAlias(entityAlias), uuid, System.currentTimeMillis(), false, false)) {
            startDelayedSync(contextRef.get());
        }
    }

    /**
     * Takes a state set elsewhere (the server, another device) with the time it was set. It
     * replaces the stored state unless that one is newer; equal times take the new state, so a
     * state given with time 0 (the attendee API's "my_plan", which has no time) replaces only
     * another state without a time, never one set on this device. A change moves the session
     * reminder along and is broadcast as ITEM_FAVORITED_STATE_CHANGED.
     */
    public void updateFavoriteState(DatabaseEntityHelper.DatabaseEntityAliases entityAlias, String uuid, long timestamp, boolean favorited) {
        DatabaseEntityHelper.DatabaseEntityAliases storageAlias = getStorageAlias(entityAlias);
        if (!setFavoriteState(storageAlias, uuid, timestamp, favorited, true)) {
            return;
        }

        Context context = contextRef.get();
        if (context != null) {
            SessionReminderManager.getInstance(context).updateSessionReminder(storageAlias, favorited, uuid);
        }

        Bundle bundle = new Bundle();
        bundle.putString("UUID_BUNDLE", uuid);
        BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.ITEM_FAVORITED_STATE_CHANGED, bundle);
    }

    /**
     * Sets the state of one item and stores the entity's favorites. With keepNewerState a stored
     * state newer than timestamp is kept. An item that was never stored is not added just to be
     * unstarred. Returns whether the favorited flag changed.
     */
    private synchronized boolean setFavoriteState(DatabaseEntityHelper.DatabaseEntityAliases storageAlias, String uuid, long timestamp, boolean favorited, boolean keepNewerState) {
        if (storageAlias == null || TextUtils.isEmpty(uuid)) {
            return false;
        }

        FavoriteItem favorite = findFavorite(storageAlias, uuid);
        if (favorite == null) {
            if (!favorited) {
                return false;
            }
            ArrayList<FavoriteItem> favorites = favoritesByEntityMap.get(storageAlias);
            if (favorites == null) {
                favorites = new ArrayList<>();
                favoritesByEntityMap.put(storageAlias, favorites);
            }
            favorites.add(new FavoriteItem(uuid, timestamp, true));
            saveFavoritesForEntity(storageAlias);
            return true;
        }

        if (keepNewerState && favorite.getTimestamp() > timestamp) {
            return false;
        }

        boolean changed = favorite.isFavorited() != favorited;
        favorite.setFavorited(favorited);
        favorite.setTimestamp(timestamp);
        saveFavoritesForEntity(storageAlias);
        return changed;
    }

    private FavoriteItem findFavorite(DatabaseEntityHelper.DatabaseEntityAliases storageAlias, String uuid) {
        if (storageAlias == null || uuid == null) {
            return null;
        }
        ensureCurrentEventLoaded();
        ArrayList<FavoriteItem> favorites = favoritesByEntityMap.get(storageAlias);
        if (favorites == null) {
            return null;
        }
        for (FavoriteItem favorite : favorites) {
            if (uuid.equals(favorite.getUuid())) {
                return favorite;
            }
        }
        return null;
    }

    /**
     * Starts the one-shot sync 30 seconds on, so that several changes in a row go out together.
     * Only when the sync can run and an attendee is logged in.
     */
    static void startDelayedSync(Context context) {
        if (context == null) {
            return;
        }
        SyncManager syncManager = SyncManager.getInstance(context);
        if (syncManager.canPerformContentSync() && NetworkingManager.getInstance(context).isAttendeeLogged()) {
            syncManager.startSyncTaskWithTimer();
        }
    }

    /**
     * The favorited uuids of the entity, in the order they were first starred.
     */
    public synchronized ArrayList<String> getFavoriteUuidsForEntity(DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        ArrayList<String> uuids = new ArrayList<>();
        DatabaseEntityHelper.DatabaseEntityAliases storageAlias = getStorageAlias(entityAlias);
        if (storageAlias == null) {
            return uuids;
        }
        ensureCurrentEventLoaded();
        ArrayList<FavoriteItem> favorites = favoritesByEntityMap.get(storageAlias);
        if (favorites != null) {
            for (FavoriteItem favorite : favorites) {
                if (favorite.isFavorited()) {
                    uuids.add(favorite.getUuid());
                }
            }
        }
        return uuids;
    }

    /**
     * The favorited uuids as "a,b"; null when nothing of the entity was ever stored.
     */
    public synchronized String getFavoritesUuids(DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        ensureCurrentEventLoaded();
        return DBQueriesProvider.getFavoriteUuidsStringForEntity(getStorageAlias(entityAlias), favoritesByEntityMap);
    }

    /**
     * The condition a list query adds to show only the favorites of the entity, e.g.
     * "SESSION.uuid in ('a','b') and SESSION.access = '1'".
     */
    public String getFavoriteUuidsQueryForEntity(DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        return getUuidsQueryForEntity(entityAlias, getFavoriteUuidsForEntity(entityAlias));
    }

    public int getFavoritesCountForEntity(DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        return getFavoriteUuidsForEntity(entityAlias).size();
    }

    /**
     * The number a menu badge shows for a favorites link: favorites for a favorites-only link,
     * notes for a notes-only link, and otherwise the items with a favorite or a note, counted once
     * and only while they are in the database. A link that names an entity
     * ("meglink://favorites/sessions") counts that entity, a collection link every entity of the
     * overview.
     */
    public int getFavoritesAndNotesTotalCount(Meglink meglink) {
        Context context = contextRef.get();
        if (context == null) {
            return 0;
        }

        String link = meglink != null ? meglink.getLink() : null;
        DatabaseEntityHelper.DatabaseEntityAliases listType = getFavoritesListType(link);

        String[] aliasNames = listType == DatabaseEntityHelper.DatabaseEntityAliases.NOTES_ONLY
                ? NotesManager.getInstance(context).getNotedEntityAliases()
                : getFavoritedEntityAliases();

        if (link != null && !link.contains("collection")) {
            // The last path segment names the entity, as in FragmentLauncher.createFavoritesFragment.
            DatabaseEntityHelper.DatabaseEntityAliases linkAlias = getStorageAlias(
                    DatabaseEntityHelper.resolveToDatabaseEntity(link.substring(link.lastIndexOf("/") + 1)));
            if (linkAlias != null) {
                aliasNames = new String[]{linkAlias.name()};
            }
        }

        int count = 0;
        for (String aliasName : aliasNames) {
            count += FavoriteEntityUtils.getCountForEntity(context, DatabaseEntityHelper.DatabaseEntityAliases.valueOf(aliasName), listType);
        }
        return count;
    }

    /**
     * The list type a favorites link stands for, matched as FragmentLauncher.createFavoritesFragment
     * matches it: favorites-only, then favorites (with notes), then notes-only.
     */
    private static DatabaseEntityHelper.DatabaseEntityAliases getFavoritesListType(String link) {
        if (link == null) {
            return DatabaseEntityHelper.DatabaseEntityAliases.FAVORITES_AND_NOTES;
        }
        String lowerCaseLink = link.toLowerCase(Locale.US);
        if (lowerCaseLink.contains("favorites_only") || lowerCaseLink.contains("favoritesonly")) {
            return DatabaseEntityHelper.DatabaseEntityAliases.FAVORITES_ONLY;
        } else if (lowerCaseLink.contains("favorites")) {
            return DatabaseEntityHelper.DatabaseEntityAliases.FAVORITES_AND_NOTES;
        } else if (lowerCaseLink.contains("notes")) {
            return DatabaseEntityHelper.DatabaseEntityAliases.NOTES_ONLY;
        }
        return DatabaseEntityHelper.DatabaseEntityAliases.FAVORITES_AND_NOTES;
    }

    /**
     * wasFavorited is the state before the click: true logs a removal, false an addition, under
     * "my_plan" with the item's detail meglink, as the detail view logs its favorite button.
     */
    public static void logFavoriteClickInAnalytics(Context context, boolean wasFavorited, DatabaseEntityHelper.DatabaseEntityAliases entityAlias, String uuid) {
        String action = wasFavorited ? "remove_from_favorites" : "add_to_favorites";
        String meglink = entityAlias != null ? MeglinkUtils.getDetailViewMeglink(entityAlias, uuid) : null;
        LoggingUtils.logEvent(context, null, "my_plan", action, meglink);
    }

    //endregion
}
