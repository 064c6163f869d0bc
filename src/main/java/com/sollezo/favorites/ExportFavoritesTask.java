package com.sollezo.favorites;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.database.ContactDetail;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.utils.ShareUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Mails the favorites of one entity of the current event as text: the entity's section title, then
 * one numbered entry per favorite as ShareUtils builds it for that entity, each followed by the
 * item's note. Scans and attendees come from the user database; every other entity from the
 * event's content, without the items the user may not see. The mail's subject is the event's
 * name and the section title. Without favorites a message says so and no mail is started.
 */
public class ExportFavoritesTask extends AsyncTask<Void, Void, String> {

    // We need weak references so we avoid leaking the activity.
    private final WeakReference<Activity> activityReference;
    private final DatabaseEntityHelper.DatabaseEntityAliases entity;

    public ExportFavoritesTask(Activity activity, DatabaseEntityHelper.DatabaseEntityAliases entity) {
        this.activityReference = new WeakReference<>(activity);
        this.entity = entity;
    }

    @Override
    protected String doInBackground(Void... params) {
        Activity activity = activityReference.get();
        if (activity == null || entity == null) {
            return null;
        }

        ArrayList<String> uuids = FavoritesManager.getInstance(activity).getFavoriteUuidsForEntity(entity);
        if (uuids.isEmpty()) {
            return null;
        }

        String favoritesQuery = DBQueriesProvider.getExportFavoritesQuery(entity, uuids);

        switch (entity) {
            case SCAN:
                return ShareUtils.getScansExportData(activity, favoritesQuery);
            case ATTENDEES:
                return ShareUtils.getAttendeesExportData(activity, favoritesQuery);
            default:
                return getContentExportData(activity, favoritesQuery);
        }
    }

    private String getContentExportData(Activity activity, String favoritesQuery) {
        Cursor cursor = DBQueriesProvider.getQueryForEntity(activity, entity, null, favoritesQuery,
                DatabaseEntityHelper.getSortOrder(entity)).toCursor(activity);
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        StringBuilder data = new StringBuilder();
        data.append("<br>");
        data.append("<h3>").append(LocalizationManager.getString(getSectionName())).append("</h3>");
        data.append("\n");

        int position = 0;
        do {
            position++;
            ContentValues values = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, values);
            String uuid = values.getAsString(EntityColumns.UUID);

            String itemData = getItemExportData(activity, cursor, values, uuid, position);
            if (!TextUtils.isEmpty(itemData)) {
                if (!itemData.startsWith("<P>")) {
                    data.append("<P>").append(" &nbsp;&nbsp;&nbsp;").append("<b>").append(position).append(".</b> ");
                }
                data.append(itemData);
            }

            String noteData = ShareUtils.getNoteShareText(activity, entity, uuid);
            if (!TextUtils.isEmpty(noteData)) {
                data.append("<P>").append(" &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                data.append(LocalizationManager.getString("note")).append(":").append("\n").append(noteData);
            }
        } while (cursor.moveToNext());

        cursor.close();

        return data.toString();
    }

    /**
     * One entry as ShareUtils writes it for the entity; entities it has no builder for show their
     * title.
     */
    private String getItemExportData(Activity activity, Cursor cursor, ContentValues values, String uuid, int position) {
        DatabaseEntityHelper.DatabaseEntityAliases storageAlias = FavoritesManager.getStorageAlias(entity);
        if (storageAlias == null) {
            return values.getAsString(EntityColumns.TITLE);
        }

        switch (storageAlias) {
            case SESSION:
                return ShareUtils.getSessionExportData(activity, values, position);
            case BOOTH:
                return ShareUtils.getBoothExportData(activity, values,
                        ContactDetail.getContactDetailsForEntity(activity, uuid, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH), position);
            case PERSON:
                return ShareUtils.getPersonExportData(values,
                        ContactDetail.getContactDetailsForEntity(activity, uuid, DatabaseEntityHelper.DatabaseEntityAliases.PERSON), position);
            case PRODUCT:
                return ShareUtils.getProductExportData(activity, values, position);
            case BRAND:
                return ShareUtils.getBrandsExportData(activity, cursor, position);
            case DOCUMENT:
                return ShareUtils.getDocumentExportData(activity, cursor, position);
            default:
                return values.getAsString(EntityColumns.TITLE);
        }
    }

    private String getSectionName() {
        DatabaseEntityHelper.DatabaseEntityAliases storageAlias = FavoritesManager.getStorageAlias(entity);
        String section = ShareUtils.getSectionNameForEntity(storageAlias != null ? storageAlias : entity);
        return section != null ? section : "menu_section_your_event_favorites";
    }

    @Override
    protected void onPostExecute(String exportData) {
        Activity activity = activityReference.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (TextUtils.isEmpty(exportData)) {
            Toast.makeText(activity, LocalizationManager.getString("export_favorites_empty"), Toast.LENGTH_LONG).show();
            return;
        }

        String subject = LocalizationManager.getString(getSectionName());
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event != null) {
            ContentValues eventValues = event.getSelectedEvent(activity);
            String eventName = eventValues != null ? eventValues.getAsString(EntityColumns.NAME) : null;
            if (!TextUtils.isEmpty(eventName)) {
                subject = eventName + " - " + subject;
            }
        }

        ShareUtils.sendEmail(activity, null, subject, exportData, null);
    }
}
