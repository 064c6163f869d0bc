/*
 * Stores the attendee sections of the current event in ATTENDEE_SECTIONS and reads one back by
 * label. insertAttendeeSections turns a fetched JSON array into rows keyed by event UUID and
 * label, getSection looks a row up by the same pair, and updateSection writes an edited row; both
 * writers notify observers under the "sectionInfo" key.
 */
package com.sollezo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.user_database.UserDatabaseHelper;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import org.json.JSONArray;
import org.json.JSONObject;

@Instrumented
public class AttendeeSectionQueries
{
	private static volatile AttendeeSectionQueries instance;
	private UserDatabaseHelper database;

	public AttendeeSectionQueries(Context context)
	{
		database = UserDatabaseHelper.getInstance(context);
	}

	public static AttendeeSectionQueries getInstance(Context context)
	{
		if (instance == null) {
			synchronized (AttendeeSectionQueries.class) {
				if (instance == null)
					instance = new AttendeeSectionQueries(context);
			}
		}
		return instance;
	}

	// Quotes a value as an SQL string literal; a missing value becomes 'null'
	private static String toSqlLiteral(String value)
	{
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Does nothing without a current event; otherwise writes one row per array entry and notifies
	 * "sectionInfo" once after the loop.
	 */
	public void insertAttendeeSections(JSONArray attendeeSectionsJSON)
	{
		Event event = EventsManager.getInstance().getCurrentEvent();
		if (event == null)
			return;
		String eventUUID = event.getUuid();

		for (int i = 0; i < attendeeSectionsJSON.length(); i++) {
			ContentValues cv = buildSectionValues(attendeeSectionsJSON.optJSONObject(i));
			// The array index becomes DISPLAY_ORDER, keeping the fetched order.
			cv.put("DISPLAY_ORDER", i);
			cv.put("EVENT_UUID", eventUUID);
			// The key is derived, not fetched: event e1 with label speakers gives e1_speakers, so
			// fetching the same label again for that event hits the same primary key and replaces
			// the row.
			cv.put("UUID", eventUUID + "_" + cv.getAsString("LABEL"));
			database.insertOrReplace("ATTENDEE_SECTIONS", cv);
		}
		database.notifyObserversOnUIThread("sectionInfo");
	}

	public void updateSection(ContentValues cv, boolean notifyObservers)
	{
		database.insertOrReplace("ATTENDEE_SECTIONS", cv);

		if (notifyObservers)
			database.notifyObserversOnUIThread("sectionInfo");
	}

	/**
	 * Returns null when there is no current event, an empty ContentValues when no row matches or
	 * the cursor is null, and otherwise the first matching row converted by
	 * getContentValuesFromCursor.
	 */
	public ContentValues getSection(String label)
	{
        SQLiteDatabase db = database.getWritableDatabase();

		Event event = EventsManager.getInstance().getCurrentEvent();

		if(event != null) {
            String selection = "LABEL=" + toSqlLiteral(label) + " AND EVENT_UUID=" + toSqlLiteral(event.getUuid());

			Cursor cursor;
			if (!(db instanceof SQLiteDatabase)) {
				cursor = db.query(
		"ATTENDEE_SECTIONS",
		null,
		selection,
		null,
		null,
		null,
		null);
			} else {
				cursor = SQLiteInstrumentation.query(
		db,
		          "ATTENDEE_SECTIONS",
		          null,
		          selection,
		          null,
		          null,
		          null,
		          null);
			}

            ContentValues result = new ContentValues();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = database.getContentValuesFromCursor(cursor);
                }
				cursor.close();
            }

            return result;
		}

		return null;
	}

	private ContentValues buildSectionValues(JSONObject section)
	{
		ContentValues cv = new ContentValues();
		// optString gives an empty string for a missing key, so absent fields are stored as empty
		// text rather than NULL.
		cv.put("LABEL", section.optString("label"));
		cv.put("ITEMS_COUNT", section.optString("count"));
		cv.put("URL", section.optString("url"));
		return cv;
	}


	/**
	 * ETAG and ITEMS_FETCHED are not set by insertAttendeeSections.
	 */
	public final static String[] columns = {
		"_id INTEGER",
		"UUID TEXT PRIMARY KEY NOT NULL ON CONFLICT REPLACE",
		"LABEL TEXT",
		"EVENT_UUID TEXT",
		"DISPLAY_ORDER INTEGER", // position of the section in the fetched list
		"ITEMS_COUNT INTEGER",
		"URL TEXT",
		"ETAG TEXT",
		"ITEMS_FETCHED INTEGER"
	};
}
