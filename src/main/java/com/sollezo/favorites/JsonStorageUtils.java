/*
 * Resolves per-event user data files under StorageUtils' user data path and builds a JSON object
 * of notes. Files sit in a subdirectory named by the current event's identifier, so both path
 * methods give up when EventsManager has no current event.
 */
package com.sollezo.favorites;

import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonStorageUtils {

    static boolean createFileInEventDirectory(String fileNamePrefix, String fileNameSuffix) {

        // The user data directory is created before the event check, so it can exist even when
        // false is returned for a missing event.
        File userDataDirectory = new File(StorageUtils.getInstance().getUserDataStoragePath());
        if (!userDataDirectory.exists()) {
            if (!userDataDirectory.mkdirs()) {
                return false;
            }
        }

        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event == null) {
            return false;
        }

        String eventIdentifier = event.getIdentifier();
        File storageDirectory = new File(userDataDirectory, eventIdentifier);

        if (!storageDirectory.exists()) {
            if (!storageDirectory.mkdirs()) {
                return false;
            }
        }

        File file = new File(storageDirectory, fileNamePrefix + fileNameSuffix);

        // An existing file counts as success; otherwise createNewFile's result is returned, and an
        // IOException gives false.
        if (!file.exists()) {

            try {
                return file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    public static File getCurrentEventNotesFileForEntity(DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {

        String storagePath = StorageUtils.getInstance().getUserDataStoragePath();
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event == null) {
            return null;
        }

        String eventIdentifier = event.getIdentifier();
        // The event identifier is appended to the storage path as plain text, and the file name is
        // the alias's string form plus "_notes.json"; null comes back when there is no event or no
        // such file.
        File storageDirectory = new File(storagePath + eventIdentifier, entityAlias + "_notes.json");

        if (storageDirectory.exists()) {
            return storageDirectory;
        }

        return null;
    }

    public static JSONObject getNoteJsonObjectFromHashMap(HashMap<String, Note> notesToSync, boolean isSyncNotes) {
        JSONObject itemObject = new JSONObject();

        // Each key becomes a property holding that note's toJSONObject(isSyncNotes); an empty map
        // gives an empty object, a null note throws, and a failed put skips its key.
        Set<String> keys = notesToSync.keySet();
        Enumeration<String> keysEnum = Collections.enumeration(keys);
        while (keysEnum.hasMoreElements()) {
            String key = keysEnum.nextElement();
            JSONObject noteObject = notesToSync.get(key).toJSONObject(isSyncNotes);

            try {
                itemObject.put(key, noteObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return itemObject;
    }
}
