package com.sollezo.favorites.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.favorites.Note;
import com.sollezo.favorites.NotesManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.communication.NetworkingApiRequest;
import com.sollezo.scan.ScansManager;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.StorageUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One sync of the favorites and notes of the current event and of the scans' categories and
 * deletions with the attendee API, in two calls:
 *
 * 1. GET  {api host}/v1/networks/{key}/me/sync?event_uuid={event uuid} gives the server's state;
 *    it is merged into the local one, the newer state of each item winning (last write wins).
 * 2. PUT  the same path with the merged local state, which the server merges the same way.
 *
 * Both carry one JSON object, timestamps in seconds:
 * {"favorites": {"sessions": {"<uuid>": {"timestamp", "favorited"}}, ...},
 *  "notes": {"booths": {"<uuid>": {"uuid", "title", "body", "timestamp"}}, ...},
 *  "categories": {"scans": {"<scan uuid>": {"timestamp", "value"}}},
 *  "deletions": {"scans": {"<scan uuid>": {"timestamp", "deleted"}}},
 *  "last_sync", "device_id"}
 * A note without title and body is a deleted note. Favorites and notes go only with a current
 * event. The outcome reaches SyncManager (onSyncFinished or broadcastSyncFailed).
 */
public class SyncFavoritesDownloadTask extends AsyncTask<Void, Void, SyncFavoritesDownloadTask.SyncResult> {

    enum SyncResult {
        SUCCEEDED,
        FAILED,
        // The server did not take the session: the attendee has to log in again.
        UNAUTHORIZED
    }

    private static final String SYNC_PATH = "me/sync";

    private final WeakReference<Context> contextReference;
    private final boolean showSyncMessage;

    public SyncFavoritesDownloadTask(Context context, boolean showSyncMessage) {
        this.contextReference = new WeakReference<>(context != null ? context.getApplicationContext() : null);
        this.showSyncMessage = showSyncMessage;
    }

    @Override
    protected SyncResult doInBackground(Void... params) {
        Context context = contextReference.get();
        if (context == null || !NetworkingManager.getInstance(context).isAttendeeLogged()) {
            return SyncResult.UNAUTHORIZED;
        }

        // Taken before the download: everything the server holds from before this moment is known
        // to this device once the sync has succeeded.
        long syncStartTimestamp = System.currentTimeMillis();
        long lastSyncTimestamp = SyncManager.getInstance(context).getLastSyncTimestamp();

        Event event = EventsManager.getInstance().getCurrentEvent();
        String path = event != null && !TextUtils.isEmpty(event.getUuid())
                ? SYNC_PATH + "?event_uuid=" + event.getUuid()
                : SYNC_PATH;

        try {
            NetworkingApiRequest download = new NetworkingApiRequest(context, "GET", path)
                    .withSessionToken()
                    .execute();
            if (!download.isSuccessful()) {
                return download.isUnauthorized() ? SyncResult.UNAUTHORIZED : SyncResult.FAILED;
            }

            JSONObject serverState = download.getResponseJson();
            JSONObject deletedNotes = new JSONObject();
            if (event != null) {
                mergeFavorites(context, serverState.optJSONObject(SyncManager.FAVORITES_KEY_PARAMETER));
                mergeNotes(context, serverState.optJSONObject(SyncManager.NOTES_KEY_PARAMETER), lastSyncTimestamp, deletedNotes);
            }
            mergeScans(context, serverState);

            JSONObject localState = buildLocalState(context, event != null, deletedNotes, lastSyncTimestamp);
            NetworkingApiRequest upload = new NetworkingApiRequest(context, "PUT", path)
                    .withSessionToken()
                    .withJsonBody(localState)
                    .execute();
            if (!upload.isSuccessful()) {
                return upload.isUnauthorized() ? SyncResult.UNAUTHORIZED : SyncResult.FAILED;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return SyncResult.FAILED;
        }

        ScansManager.getInstance(context).setScansCategoryModified(false);
        ScansManager.getInstance(context).setScansDeletionModified(false);
        SyncManager.getInstance(context).setLastSyncTimestamp(syncStartTimestamp);

        return SyncResult.SUCCEEDED;
    }

    @Override
    protected void onPostExecute(SyncResult result) {
        Context context = contextReference.get();
        if (context == null) {
            return;
        }

        if (result == SyncResult.SUCCEEDED) {
            SyncManager.getInstance(context).onSyncFinished();
        } else {
            // An unauthorized sync counts as unavailable, so the message asks to log in rather than
            // to try again.
            SyncManager.getInstance(context).broadcastSyncFailed(result == SyncResult.UNAUTHORIZED, showSyncMessage);
        }
    }

    //region Merge

    /**
     * FavoritesManager keeps a stored state that is newer than the server's.
     */
    private static void mergeFavorites(Context context, JSONObject favoritesObject) throws JSONException {
        if (favoritesObject == null) {
            return;
        }

        FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
        Iterator<String> collections = favoritesObject.keys();
        while (collections.hasNext()) {
            String collection = collections.next();
            DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.resolveToDatabaseEntity(collection);
            JSONObject itemsObject = favoritesObject.optJSONObject(collection);
            if (alias == DatabaseEntityHelper.DatabaseEntityAliases.NONE || itemsObject == null) {
                continue;
            }

            Iterator<String> uuids = itemsObject.keys();
            while (uuids.hasNext()) {
                String uuid = uuids.next();
                JSONObject itemObject = itemsObject.getJSONObject(uuid);
                favoritesManager.updateFavoriteState(alias, uuid,
                        itemObject.getLong(FavoritesManager.KEY_TIMESTAMP) * 1000,
                        itemObject.getBoolean(FavoritesManager.KEY_FAVORITED));
            }
        }
    }

    /**
     * The newer note of each item wins. A server note this device does not have was either written
     * elsewhere since the last sync (it is taken) or deleted here since then (it goes back to the
     * server as a deleted note, collected in deletedNotes by collection).
     */
    private static void mergeNotes(Context context, JSONObject notesObject, long lastSyncTimestamp, JSONObject deletedNotes) throws JSONException {
        if (notesObject == null) {
            return;
        }

        NotesManager notesManager = NotesManager.getInstance(context);
        Iterator<String> collections = notesObject.keys();
        while (collections.hasNext()) {
            String collection = collections.next();
            DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.resolveToDatabaseEntity(collection);
            JSONObject itemsObject = notesObject.optJSONObject(collection);
            if (alias == DatabaseEntityHelper.DatabaseEntityAliases.NONE || itemsObject == null) {
                continue;
            }

            Iterator<String> uuids = itemsObject.keys();
            while (uuids.hasNext()) {
                String uuid = uuids.next();
                Note serverNote = new Note(itemsObject.getJSONObject(uuid));
                long serverTimestamp = serverNote.getTimestampInMillis() * 1000;
                boolean serverNoteDeleted = isDeletedNote(serverNote);
                Note localNote = notesManager.getNoteForItem(alias, uuid);

                switch (resolveNote(localNote != null ? localNote.getTimestampInMillis() : null,
                        serverTimestamp, serverNoteDeleted, lastSyncTimestamp)) {
                    case TAKE_SERVER:
                        if (serverNoteDeleted) {
                            notesManager.removeNoteForItem(alias, uuid, false);
                        } else {
                            notesManager.addNoteForItem(alias, uuid, serverNote.getTitle(), serverNote.getBody(), serverTimestamp, false);
                        }
                        break;
                    case DELETE_ON_SERVER:
                        JSONObject deletedInCollection = deletedNotes.optJSONObject(collection);
                        if (deletedInCollection == null) {
                            deletedInCollection = new JSONObject();
                            deletedNotes.put(collection, deletedInCollection);
                        }
                        deletedInCollection.put(uuid, new Note(uuid, null, null, System.currentTimeMillis()).toJSONObject(false));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    enum NoteResolution {
        KEEP_LOCAL,
        TAKE_SERVER,
        DELETE_ON_SERVER
    }

    /**
     * The merge rule of one note. localTimestamp is null when this device has no note for the item;
     * timestamps in milliseconds. On equal times the server's note is taken, as for favorites.
     */
    static NoteResolution resolveNote(Long localTimestamp, long serverTimestamp, boolean serverNoteDeleted, long lastSyncTimestamp) {
        if (localTimestamp != null) {
            return serverTimestamp >= localTimestamp ? NoteResolution.TAKE_SERVER : NoteResolution.KEEP_LOCAL;
        }

        if (serverNoteDeleted) {
            return NoteResolution.KEEP_LOCAL;
        }

        // Before any sync (0) nothing can have been deleted here.
        if (lastSyncTimestamp > 0 && serverTimestamp <= lastSyncTimestamp) {
            return NoteResolution.DELETE_ON_SERVER;
        }

        return NoteResolution.TAKE_SERVER;
    }

    static boolean isDeletedNote(Note note) {
        return TextUtils.isEmpty(note.getTitle()) && TextUtils.isEmpty(note.getBody());
    }

    /**
     * ScansManager applies the newer category and deletion state of the scans it has.
     */
    private static void mergeScans(Context context, JSONObject serverState) {
        ScansManager scansManager = ScansManager.getInstance(context);

        JSONObject categoriesObject = serverState.optJSONObject(SyncManager.CATEGORIES_KEY_PARAMETER);
        if (categoriesObject != null) {
            scansManager.updateCategoriesAfterSync(categoriesObject);
        }

        JSONObject deletionsObject = serverState.optJSONObject(SyncManager.DELETION_KEY_PARAMETER);
        if (deletionsObject != null) {
            scansManager.updateDeletionsAfterSync(deletionsObject);
        }
    }

    //endregion

    //region Upload

    private static JSONObject buildLocalState(Context context, boolean withEventContent, JSONObject deletedNotes, long lastSyncTimestamp) throws JSONException {
        SyncManager syncManager = SyncManager.getInstance(context);
        JSONObject state = new JSONObject();

        if (withEventContent) {
            state.put(SyncManager.FAVORITES_KEY_PARAMETER, getLocalFavorites(syncManager));
            state.put(SyncManager.NOTES_KEY_PARAMETER, getLocalNotes(context, syncManager, deletedNotes));
        }

        ScansManager scansManager = ScansManager.getInstance(context);
        String scansCollection = syncManager.resolveToJsonObjectAlias(DatabaseEntityHelper.DatabaseEntityAliases.SCAN);
        JSONObject categories = new JSONObject();
        categories.put(scansCollection, scansManager.getJsonObjectForCategoryEntity(DatabaseEntityHelper.DatabaseEntityAliases.SCAN));
        state.put(SyncManager.CATEGORIES_KEY_PARAMETER, categories);
        JSONObject deletions = new JSONObject();
        deletions.put(scansCollection, scansManager.getJsonObjectForDeletionEntity(DatabaseEntityHelper.DatabaseEntityAliases.SCAN));
        state.put(SyncManager.DELETION_KEY_PARAMETER, deletions);

        state.put(SyncManager.LAST_SYNC_KEY_PARAMETER, lastSyncTimestamp / 1000);
        String device = syncManager.getSyncDevice();
        if (!TextUtils.isEmpty(device)) {
            state.put(SyncManager.DEVICE_KEY_PARAMETER, device);
        }

        return state;
    }

    /**
     * Every favorite of the current event with its state and time, unstarred ones included, so a
     * removal reaches the server. They are read from FavoritesManager's files,
     * "<user data>/<event identifier>/<ALIAS>_favorites.json" ({"<uuid>": {"timestamp": ms,
     * "favorited": bool}}), which it writes on every change.
     */
    private static JSONObject getLocalFavorites(SyncManager syncManager) throws JSONException {
        JSONObject favorites = new JSONObject();

        Event event = EventsManager.getInstance().getCurrentEvent();
        File[] files = event != null ? new File(StorageUtils.getInstance().getUserDataStoragePath(), event.getIdentifier()).listFiles() : null;
        if (files == null) {
            return favorites;
        }

        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith("_favorites.json")) {
                continue;
            }

            DatabaseEntityHelper.DatabaseEntityAliases alias;
            try {
                alias = DatabaseEntityHelper.DatabaseEntityAliases.valueOf(name.substring(0, name.length() - "_favorites.json".length()));
            } catch (IllegalArgumentException e) {
                continue;
            }
            String collection = syncManager.resolveToJsonObjectAlias(alias);
            if (collection == null) {
                continue;
            }

            JSONObject storedItems;
            try {
                storedItems = FileUtils.getJSONObjectFromJSONFile(file);
            } catch (Exception e) {
                // An empty or broken file holds nothing to send.
                continue;
            }

            JSONObject items = new JSONObject();
            Iterator<String> uuids = storedItems.keys();
            while (uuids.hasNext()) {
                String uuid = uuids.next();
                JSONObject storedItem = storedItems.optJSONObject(uuid);
                if (storedItem == null) {
                    continue;
                }
                JSONObject item = new JSONObject();
                item.put(FavoritesManager.KEY_TIMESTAMP, storedItem.optLong(FavoritesManager.KEY_TIMESTAMP, 0L) / 1000);
                item.put(FavoritesManager.KEY_FAVORITED, storedItem.optBoolean(FavoritesManager.KEY_FAVORITED, true));
                items.put(uuid, item);
            }
            favorites.put(collection, items);
        }

        return favorites;
    }

    /**
     * The notes of every entity that can have notes, with the notes deleted here since the last
     * sync.
     */
    private static JSONObject getLocalNotes(Context context, SyncManager syncManager, JSONObject deletedNotes) throws JSONException {
        NotesManager notesManager = NotesManager.getInstance(context);
        JSONObject notes = new JSONObject();

        for (String aliasName : notesManager.getNotedEntityAliases()) {
            DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.valueOf(aliasName);
            String collection = syncManager.resolveToJsonObjectAlias(alias);
            if (collection == null) {
                continue;
            }

            JSONObject items = notes.optJSONObject(collection);
            if (items == null) {
                items = new JSONObject();
                notes.put(collection, items);
            }
            for (String uuid : notesManager.getNoteUuidsForEntity(alias)) {
                Note note = notesManager.getNoteForItem(alias, uuid);
                if (note != null) {
                    items.put(uuid, note.toJSONObject(false));
                }
            }
        }

        Iterator<String> collections = deletedNotes.keys();
        while (collections.hasNext()) {
            String collection = collections.next();
            JSONObject items = notes.optJSONObject(collection);
            if (items == null) {
                items = new JSONObject();
                notes.put(collection, items);
            }
            JSONObject deletedInCollection = deletedNotes.getJSONObject(collection);
            Iterator<String> uuids = deletedInCollection.keys();
            while (uuids.hasNext()) {
                String uuid = uuids.next();
                items.put(uuid, deletedInCollection.get(uuid));
            }
        }

        return notes;
    }

    //endregion
}
