package com.sollezo.favorites;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.utils.BroadcastUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Singleton holding the notes of the current event, one note per item, keyed by entity and uuid.
 * The notes of each entity are stored as "<user data>/<event identifier>/<ALIAS>_notes.json"
 * (JsonStorageUtils), {"<uuid>": {"uuid", "title", "body", "timestamp": ms}}, and written on every
 * change. As with favorites, aliases sharing a table share their notes (SPEAKER is kept as PERSON).
 */
public class NotesManager {

    private static final String NOTES_FILE_SUFFIX = "_notes.json";

    private static volatile NotesManager instance;

    private final WeakReference<Context> contextRef;

    private final HashMap<DatabaseEntityHelper.DatabaseEntityAliases, HashMap<String, Note>> notesByEntityMap = new HashMap<>();

    // Identifier of the event whose notes are in the map; null before the first load.
    private String loadedEventIdentifier;

    private NotesManager(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public static NotesManager getInstance(Context context) {

        if (instance == null) {
            synchronized (NotesManager.class) {
                if (instance == null) {
                    // The application context is stored, so the singleton does not hold on to an
                    // Activity.
                    Context applicationContext = context.getApplicationContext();
                    instance = new NotesManager(applicationContext != null ? applicationContext : context);
                }
            }
        }

        return instance;
    }

    //region Loading and storage

    /**
     * Replaces the loaded notes with those stored for the current event; called through
     * FavoritesManager.loadAllFavoritesAndNotesOfCurrentEvent.
     */
    synchronized void loadNotesOfCurrentEvent() {
        notesByEntityMap.clear();

        Event event = EventsManager.getInstance().getCurrentEvent();
        loadedEventIdentifier = event != null ? event.getIdentifier() : null;

        for (Map.Entry<DatabaseEntityHelper.DatabaseEntityAliases, JSONObject> entry : FavoritesManager.readFilesOfCurrentEvent(NOTES_FILE_SUFFIX).entrySet()) {
            HashMap<String, Note> notes = new HashMap<>();
            JSONObject notesObject = entry.getValue();
            Iterator<String> uuids = notesObject.keys();
            while (uuids.hasNext()) {
                String uuid = uuids.next();
                JSONObject noteObject = notesObject.optJSONObject(uuid);
                if (TextUtils.isEmpty(uuid) || noteObject == null) {
                    continue;
                }
                Note note = new Note(noteObject);
                // The key is the item's uuid; the object's own uuid is only a copy of it.
                note.setUuid(uuid);
                notes.put(uuid, note);
            }
            notesByEntityMap.put(entry.getKey(), notes);
        }
    }

    /**
     * Writes the loaded notes of each entity beside its file (suffix ".copy"); called through
     * FavoritesManager.copyFavoritesAndNotes.
     */
    synchronized void copyNotes() {
        ensureCurrentEventLoaded();
        File eventDirectory = FavoritesManager.getCurrentEventDirectory();
        if (eventDirectory == null) {
            return;
        }
        for (DatabaseEntityHelper.DatabaseEntityAliases alias : notesByEntityMap.keySet()) {
            File copy = new File(eventDirectory, alias.name() + NOTES_FILE_SUFFIX + FavoritesManager.COPY_FILE_SUFFIX);
            FavoritesManager.writeJsonFile(copy, JsonStorageUtils.getNoteJsonObjectFromHashMap(notesByEntityMap.get(alias), true));
        }
    }

    /**
     * Deletes the notes of every event, in memory and on disk, copies included. Used on logout.
     */
    public synchronized void deleteNotes() {
        notesByEntityMap.clear();
        FavoritesManager.deleteFilesOfAllEvents(NOTES_FILE_SUFFIX);
    }

    /**
     * When another event has become current since the last load, its notes are loaded first.
     */
    private void ensureCurrentEventLoaded() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        String identifier = event != null ? event.getIdentifier() : null;
        if (loadedEventIdentifier == null || !loadedEventIdentifier.equals(identifier)) {
            loadNotesOfCurrentEvent();
        }
    }

    private void saveNotesForEntity(DatabaseEntityHelper.DatabaseEntityAliases alias) {
        if (!JsonStorageUtils.createFileInEventDirectory(alias.name(), NOTES_FILE_SUFFIX)) {
            return;
        }
        File file = JsonStorageUtils.getCurrentEventNotesFileForEntity(alias);
        if (file != null) {
            // Milliseconds, as the Note constructor reads the timestamp back unscaled.
            FavoritesManager.writeJsonFile(file, JsonStorageUtils.getNoteJsonObjectFromHashMap(notesByEntityMap.get(alias), true));
        }
    }

    private HashMap<String, Note> getNotesForEntity(DatabaseEntityHelper.DatabaseEntityAliases storageAlias) {
        if (storageAlias == null) {
            return null;
        }
        ensureCurrentEventLoaded();
        return notesByEntityMap.get(storageAlias);
    }

    //endregion

    //region Notes

    public boolean canEntityHaveNotes(DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        return FavoritesManager.isConfiguredTab(entityAlias, CurrentEventConfigurationProvider.getNotesListTabsOrderArray());
    }

    /**
     * The entity types of the notes overview, in the configured tab order.
     */
    public String[] getNotedEntityAliases() {
        return FavoritesManager.getStorageAliasNames(CurrentEventConfigurationProvider.getNotesListTabsOrderArray());
    }

    /**
     * Null when the item has no note.
     */
    public synchronized Note getNoteForItem(DatabaseEntityHelper.DatabaseEntityAliases entityAlias, String uuid) {
        HashMap<String, Note> notes = getNotesForEntity(FavoritesManager.getStorageAlias(entityAlias));
        return notes != null && uuid != null ? notes.get(uuid) : null;
    }

    public boolean objectHasNote(DatabaseEntityHelper.DatabaseEntityAliases entityAlias, String uuid) {
        return getNoteForItem(entityAlias, uuid) != null;
    }

    /**
     * Stores the note of an item, replacing the one it had. A note with neither title nor text is
     * not kept: it removes the item's note. sync is true for a note written on this device: it is
     * kept whatever its time and the delayed sync is started. A note from the sync (false) does
     * not replace a newer one. timestamp is in milliseconds. A change is broadcast as
     * ITEM_FAVORITED_STATE_CHANGED, which the favorites and notes lists reload on.
     */
    public void addNoteForItem(DatabaseEntityHelper.DatabaseEntityAliases entityAlias, String uuid, String title, String text, long timestamp, boolean sync) {
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text)) {
            Note storedNote = getNoteForItem(entityAlias, uuid);
            if (sync || storedNote == null || storedNote.getTimestampInMillis() <= timestamp) {
                removeNoteForItem(entityAlias, uuid, sync);
            }
            return;
        }

        DatabaseEntityHelper.DatabaseEntityAliases storageAlias = FavoritesManager.getStorageAlias(entityAlias);
        if (storageAlias == null || TextUtils.isEmpty(uuid)) {
            return;
        }

        synchronized (this) {
            HashMap<String, Note> notes = getNotesForEntity(storageAlias);
            if (notes == null) {
                notes = new HashMap<>();
                notesByEntityMap.put(storageAlias, notes);
            }
            Note storedNote = notes.get(uuid);
            if (!sync && storedNote != null && storedNote.getTimestampInMillis() > timestamp) {
                return;
            }
            notes.put(uuid, new Note(uuid, title, text, timestamp));
            saveNotesForEntity(storageAlias);
        }

        onNoteChanged(uuid, sync);
    }

    /**
     * Removes the note of an item, if it has one. sync as for addNoteForItem.
     */
    public void removeNoteForItem(DatabaseEntityHelper.DatabaseEntityAliases entityAlias, String uuid, boolean sync) {
        DatabaseEntityHelper.DatabaseEntityAliases storageAlias = FavoritesManager.getStorageAlias(entityAlias);
        if (storageAlias == null || TextUtils.isEmpty(uuid)) {
            return;
        }

        synchronized (this) {
            HashMap<String, Note> notes = getNotesForEntity(storageAlias);
            if (notes == null || notes.remove(uuid) == null) {
                return;
            }
            saveNotesForEntity(storageAlias);
        }

        onNoteChanged(uuid, sync);
    }

    private void onNoteChanged(String uuid, boolean sync) {
        if (sync) {
            FavoritesManager.startDelayedSync(contextRef.get());
        }

        Bundle bundle = new Bundle();
        bundle.putString("UUID_BUNDLE", uuid);
        BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.ITEM_FAVORITED_STATE_CHANGED, bundle);
    }

    /**
     * The uuids of the entity's items that have a note, in no particular order.
     */
    public synchronized List<String> getNoteUuidsForEntity(DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        HashMap<String, Note> notes = getNotesForEntity(FavoritesManager.getStorageAlias(entityAlias));
        return notes != null ? new ArrayList<>(notes.keySet()) : new ArrayList<String>();
    }

    /**
     * The condition a list query adds to show only the items with a note, e.g.
     * "BOOTH.uuid in ('a','b') and BOOTH.access = '1'".
     */
    public String getNoteUuidsQueryForEntity(DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        return FavoritesManager.getUuidsQueryForEntity(entityAlias, new ArrayList<>(getNoteUuidsForEntity(entityAlias)));
    }

    public int getNotesCountForEntity(DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        return getNoteUuidsForEntity(entityAlias).size();
    }

    //endregion
}
