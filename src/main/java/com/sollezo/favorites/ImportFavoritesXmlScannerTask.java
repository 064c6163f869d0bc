package com.sollezo.favorites;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.utils.BroadcastUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * Imports favorites from an XML file whose address was scanned (the scanner's
 * "scanner_result_key"). The file lists items by entity and uuid, for instance
 *
 * <favorites>
 *     <favorite type="sessions" uuid="..."/>
 *     <favorite type="booths" uuid="..."/>
 * </favorites>
 *
 * Any element with a "uuid" attribute is an item; its entity is its "type" attribute, or the
 * element's name (<session uuid="..."/>). Items of the current event that can be favorited are
 * offered in a dialog ("n of m favourites"); they are starred when the user agrees. A file that
 * cannot be read gives an error message.
 */
public class ImportFavoritesXmlScannerTask extends AsyncTask<String, Void, ImportFavoritesXmlScannerTask.ImportResult> {

    private static final int TIMEOUT = 30000;

    static class ImportItem {
        final DatabaseEntityHelper.DatabaseEntityAliases entity;
        final String uuid;

        ImportItem(DatabaseEntityHelper.DatabaseEntityAliases entity, String uuid) {
            this.entity = entity;
            this.uuid = uuid;
        }
    }

    static class ImportResult {
        // Every item the file names.
        int itemsInFile;
        // The items that can be starred in the current event.
        final ArrayList<ImportItem> importableItems = new ArrayList<>();
    }

    // We need weak references so we avoid leaking the activity.
    private final WeakReference<Activity> activityReference;

    public ImportFavoritesXmlScannerTask(Activity activity) {
        this.activityReference = new WeakReference<>(activity);
    }

    @Override
    protected ImportResult doInBackground(String... urls) {
        Activity activity = activityReference.get();
        String url = urls != null && urls.length > 0 ? urls[0] : null;
        if (activity == null || TextUtils.isEmpty(url)) {
            return null;
        }

        ArrayList<ImportItem> items;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url.trim()).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream inputStream = connection.getInputStream()) {
                items = parseItems(inputStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        ImportResult result = new ImportResult();
        result.itemsInFile = items.size();
        FavoritesManager favoritesManager = FavoritesManager.getInstance(activity);
        for (ImportItem item : items) {
            if (favoritesManager.entityCanBeAddedToFavorites(item.entity) && isItemInEvent(activity, item)) {
                result.importableItems.add(item);
            }
        }
        return result;
    }

    /**
     * The items of the file, in file order. Elements without a uuid or naming no entity are left
     * out.
     */
    static ArrayList<ImportItem> parseItems(InputStream inputStream) throws Exception {
        ArrayList<ImportItem> items = new ArrayList<>();

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, null);

        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String uuid = parser.getAttributeValue(null, "uuid");
                if (!TextUtils.isEmpty(uuid)) {
                    String type = parser.getAttributeValue(null, "type");
                    if (TextUtils.isEmpty(type)) {
                        type = parser.getName();
                    }
                    DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(type);
                    if (entity != DatabaseEntityHelper.DatabaseEntityAliases.NONE) {
                        items.add(new ImportItem(entity, uuid.trim()));
                    }
                }
            }
            event = parser.next();
        }

        return items;
    }

    /**
     * Whether the event's content has the item, among the rows the user may see.
     */
    private static boolean isItemInEvent(Activity activity, ImportItem item) {
        Cursor cursor = DBQueriesProvider.getFirstRowQueryForEntity(activity, item.entity, EntityColumns.UUID, item.uuid, false).toCursor(activity);
        if (cursor == null) {
            return false;
        }
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    @Override
    protected void onPostExecute(final ImportResult result) {
        final Activity activity = activityReference.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (result == null) {
            Toast.makeText(activity, LocalizationManager.getString("error_message_request_failed"), Toast.LENGTH_LONG).show();
            return;
        }

        new MegDialogManager(activity).showXmlImportDialog(
                (dialog, which) -> addToFavorites(activity, result.importableItems),
                result.importableItems.size(),
                result.itemsInFile);
    }

    /**
     * Items already starred stay as they are; new session favorites get their reminder where
     * reminders are on.
     */
    private static void addToFavorites(Activity activity, ArrayList<ImportItem> items) {
        FavoritesManager favoritesManager = FavoritesManager.getInstance(activity);
        SessionReminderManager sessionReminderManager = SessionReminderManager.getInstance(activity);

        for (ImportItem item : items) {
            if (favoritesManager.isFavorited(item.entity, item.uuid)) {
                continue;
            }

            favoritesManager.addItemToFavorites(item.entity, item.uuid);
            if (FavoritesManager.getStorageAlias(item.entity) == DatabaseEntityHelper.DatabaseEntityAliases.SESSION
                    && sessionReminderManager.isSessionRemindersEnabled()) {
                sessionReminderManager.createSessionReminder(item.uuid);
            }

            Bundle bundle = new Bundle();
            bundle.putString("UUID_BUNDLE", item.uuid);
            BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.ITEM_FAVORITED_STATE_CHANGED, bundle);
        }
    }
}
