/*
 * Keeps the local attendee tables in step with attendee data fetched as JSON and reads it back for
 * display. insertAttendees drives a section sync: each attendee is upserted into ATTENDEES through
 * updateAttendee and then insertAttendee, linked to its section in ATTENDEE_SECTION_ATTENDEES, and
 * finally a delete scoped to that section label runs that excludes the UUIDs in the batch. Reads
 * filter by the current event from EventsManager and, for lists, by the logged-in attendee from
 * NetworkingManager. All access goes through one shared UserDatabaseHelper, and observers are
 * notified by string keys such as a section label, an attendee UUID or "allConversations".
 */
package com.sollezo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.detailview.sections.ProfileImage;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.user_database.UserDatabaseHelper;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;

@Instrumented
public class AttendeeQueries
{
	/**
	 * Shared instance built lazily by getInstance; volatile so the double-checked locking there
	 * publishes a fully constructed object to other threads.
	 */
	private static volatile AttendeeQueries instance;
	private UserDatabaseHelper database;
	/**
	 * Used for FavoritesManager lookups in insertAttendees; for the shared instance this is the
	 * context of whichever call created it first.
	 */
	private Context context;

	public AttendeeQueries(Context context)
	{
		database = UserDatabaseHelper.getInstance(context);
		this.context = context;
	}

	/**
	 * The context is used only on the first call; later calls return the existing instance
	 * whatever context they pass.
	 */
	public static AttendeeQueries getInstance(Context context)
	{
		if (instance == null) {
			synchronized (AttendeeQueries.class) {
				if (instance == null)
					instance = new AttendeeQueries(context);
			}
		}
		return instance;
	}

	// Quotes a value as an SQL string literal; a missing value becomes 'null'
	private static String toSqlLiteral(String value)
	{
		// sqlEscapeString wraps the text in single quotes and doubles inner ones, so it's becomes
		// 'it''s'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	public Attendee getAttendee(String uuid) {
			// Only the first matching row is read; UUID is the primary key, so at most one row
			// matches. The cursor is closed on each return path.
			Cursor cursor = database.query("ATTENDEES", " WHERE UUID=" + toSqlLiteral(uuid));
			if (cursor == null) {
				return null;
			}

			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}

			Attendee result = Attendee.attendeeFromCursor(cursor);
			cursor.close();
			return result;
	}

	public ProfileImage getAttendeeProfileImage(Context context, String attendeeUUID)
	{
		ProfileImage profileImage;

		String drawableName = "profile_header_background_1";
		int resourceId = R.drawable.profile_header_background_1;

		// Any failure inside, including a null attendee from getAttendee, is swallowed and leaves
		// the profile_header_background_1 defaults.
		try {
			String headerBackgroundName = AttendeeQueries.getInstance(context).getAttendee(attendeeUUID).getHeaderBackgroundName();

			if (headerBackgroundName != null)
				drawableName = headerBackgroundName;

			// getIdentifier returns 0 when no drawable has this name, so an unknown header name
			// yields a resource id of 0 rather than the default drawable.
			resourceId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
		} catch (Exception ignored) {}

		profileImage = new ProfileImage(drawableName, resourceId);

		return profileImage;
	}

	/**
	 * attendeesUUIDsToExclude is pasted into the SQL as is, so it must already be a
	 * comma-separated list of quoted literals, as insertAttendees builds it. Rows with
	 * HIDDEN_IN_APP set are never deleted here, and nothing happens without a current event.
	 */
	public void deleteAttendeesByLabel(String label, String attendeesUUIDsToExclude)
	{
		Event event = EventsManager.getInstance().getCurrentEvent();

		if (event == null)
			return;

		String sqlCommand = "HIDDEN_IN_APP= 0 AND UUID IN (SELECT ATTENDEE_UUID FROM ATTENDEE_SECTION_ATTENDEES " +
				"WHERE ATTENDEE_SECTION_UUID IN (SELECT UUID FROM ATTENDEE_SECTIONS WHERE LABEL=" + toSqlLiteral(label) + " " +
				"AND EVENT_UUID=" + toSqlLiteral(event.getUuid()) + ")";

		// The exclusion is appended before the final ")" that closes the outer subquery, so it
		// sits inside that subquery's WHERE.
		if (attendeesUUIDsToExclude != null)
			sqlCommand += "AND UUID NOT IN (" + attendeesUUIDsToExclude + ")";

		sqlCommand += ");";

		SQLiteDatabase db = database.getWritableDatabase();
		// For a real SQLiteDatabase the delete goes through SQLiteInstrumentation, which runs it
		// with the same arguments and records it for New Relic monitoring; the other branch passes
		// the same arguments directly.
		if (!(db instanceof SQLiteDatabase)) {
			db.delete("ATTENDEES", sqlCommand, null);
		} else {
			SQLiteInstrumentation.delete(
		db,       "ATTENDEES", sqlCommand, null);
		}
	}

	/**
	 * Links each parsed attendee to sectionUuid but prunes by sectionLabel within the current
	 * event, so both must name the same section.
	 */
	public void insertAttendees(String sectionUuid, String sectionLabel, JSONArray attendeesJSON, boolean notifyObservers) throws JSONException
	{
		Attendee attendee;
		StringBuilder uuidsStr = new StringBuilder();

		for (int j = 0; j < attendeesJSON.length(); j++) {
			// Entries for which attendeeFromJSON returns null are skipped, so they are neither
			// stored nor added to the list that protects rows from the later delete.
			attendee = Attendee.attendeeFromJSON(attendeesJSON.optJSONObject(j), null);
			if (attendee == null)
				continue;
			FavoritesManager.getInstance(context).updateFavoriteState(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, attendee.getUuid(), 0L, attendee.isFavorited());

			// Insert (or replace) the attendee in the local database
			insertOrUpdateAttendee(attendee);

			// Insert (or replace) the attendee section in the local database
			insertOrReplaceAttendeeSection(attendee, sectionUuid, notifyObservers);

			// Each UUID is quoted and followed by a comma; for UUIDs a1 and b2 the builder holds
			// 'a1','b2', until the trailing comma is removed below.
			uuidsStr.append(toSqlLiteral(attendee.getUuid())).append(",");
		}

		// With an empty array or only skipped entries no delete runs, so rows already stored for
		// the section are kept.
		if (uuidsStr.length() > 0) {
			uuidsStr.deleteCharAt(uuidsStr.length() - 1);
			deleteAttendeesByLabel(sectionLabel, uuidsStr.toString());
		}

		// This label notification comes after the per-attendee notifications sent from
		// insertOrReplaceAttendeeSection.
		if (notifyObservers)
			database.notifyObserversOnUIThread(sectionLabel);
	}

	public void insertOrReplaceAttendeeSection(Attendee attendee, String attendeeSectionUUID, boolean notifyObservers)
	{
		if (attendee == null)
			return;

		String attendeeUUID = attendee.getUuid();

		// The link row is written only when both UUIDs are non-empty, but the notification below
		// still fires, keyed by a possibly empty attendee UUID.
		if (!TextUtils.isEmpty(attendeeUUID) && !TextUtils.isEmpty(attendeeSectionUUID)) {
			ContentValues cv = new ContentValues();

			cv.put("ATTENDEE_UUID", attendeeUUID);
			cv.put("ATTENDEE_SECTION_UUID", attendeeSectionUUID);

			database.insertOrReplace("ATTENDEE_SECTION_ATTENDEES", cv);
		}

		if (notifyObservers)
			database.notifyObserversOnUIThread(attendeeUUID);
	}

	private void insertAttendee(Attendee attendee)
	{
		if (attendee == null)
			return;

		SQLiteDatabase db = database.getWritableDatabase();
		ContentValues cv = buildContentValues(attendee);
        if (cv == null) {
            return;
        }

		long result;
		if (!(db instanceof SQLiteDatabase)) {
			result = db.insert("ATTENDEES", null, cv);
		} else {
			result = SQLiteInstrumentation.insert(
		db,       "ATTENDEES", null, cv);
		}
		// A failed insert returns -1 and sends no notification; only a fresh insert notifies
		// "allConversations", while the update path in insertOrUpdateAttendee sends nothing.
		if (result == -1) {
			return;
		}

		database.notifyObserversOnUIThread("allConversations");
	}

	private boolean updateAttendee(Attendee attendee) {
		if (attendee == null)
			return false;

		SQLiteDatabase db = database.getWritableDatabase();
		ContentValues cv = buildContentValues(attendee);
        if (cv == null) {
            return false;
        }
        String whereClause = "UUID = ? ";
		String[] whereArgs = { attendee.getUuid() };

		int result;

		if (!(db instanceof SQLiteDatabase)) {
			result = db.update("ATTENDEES", cv, whereClause, whereArgs);
		} else {
			result = SQLiteInstrumentation.update(
		db,       "ATTENDEES", cv, whereClause, whereArgs);
		}
		// True when at least one row had this UUID; false tells insertOrUpdateAttendee to insert
		// instead.
		return result != 0;
	}

	public void insertOrUpdateAttendee(Attendee attendee) {
		// Update is tried first so an existing row keeps its _id, which the values never set; a
		// null attendee fails both steps and changes nothing.
		boolean updated = updateAttendee(attendee);
		if (!updated)
			insertAttendee(attendee);

	}

	/**
	 * Returns null when the label, the logged-in attendee or the current event is missing;
	 * otherwise the caller owns the open cursor and must close it. extraCondition is raw SQL,
	 * wrapped in parentheses and ANDed onto the filter.
	 */
	public Cursor getAttendeesWithSectionLabel(Context ctx, String sectionLabel, String extraCondition)
	{
		if (sectionLabel == null)
			return null;

		Attendee loggedInAttendee = NetworkingManager.getInstance(ctx).getLoggedAttendee();
		if (loggedInAttendee == null)
			return null;

		Event event = EventsManager.getInstance().getCurrentEvent();
		if (event == null)
			return null;
		String eventUUID = event.getUuid();

		// Hidden attendees are left out, except the logged-in attendee, who still appears in each
		// section it is linked to.
		String sqlQuery = "SELECT ATTENDEES.* FROM ATTENDEES " +
				"INNER JOIN ATTENDEE_SECTION_ATTENDEES ON ATTENDEES.UUID=ATTENDEE_SECTION_ATTENDEES.ATTENDEE_UUID " +
				"INNER JOIN ATTENDEE_SECTIONS ON ATTENDEE_SECTION_ATTENDEES.ATTENDEE_SECTION_UUID=ATTENDEE_SECTIONS.UUID " +
				"WHERE " +
				" (HIDDEN_IN_APP = 0 " +
				" OR ATTENDEES.UUID IN (" + toSqlLiteral(loggedInAttendee.getUuid()) + ")" +
				") AND ATTENDEE_SECTIONS.LABEL=" + toSqlLiteral(sectionLabel) + " " +
				"AND ATTENDEE_SECTIONS.EVENT_UUID=" + toSqlLiteral(eventUUID);

		if (!TextUtils.isEmpty(extraCondition)) {
			sqlQuery += " AND (";
			sqlQuery += extraCondition;
			sqlQuery += ")";
		}

		sqlQuery += " ORDER BY";

		// Sorts by last name, then first name, with UUID last so equal names keep a stable order.
		String[] orderKeys = {"LAST_NAME", "FIRST_NAME", "UUID"};

		sqlQuery += buildOrderClause(orderKeys);

		Cursor cursor = database.rawQuery(sqlQuery);

		return cursor;
	}

	/**
	 * Maps each stored attribute to its ATTENDEES column and sets DETAILS_FETCHED to 1 on every
	 * write. When getWebSites() is null the WEBSITES key is omitted, so an update keeps the stored
	 * value while an insert leaves the column NULL.
	 */
	private ContentValues buildContentValues(Attendee attendee)
	{
		ContentValues cv = new ContentValues();

        if (attendee == null) {
            return null;
        }

		cv.put("UUID", attendee.getUuid());
		cv.put("TITLE", attendee.getTitle());
		cv.put("FULL_NAME", attendee.getFullName());
		cv.put("FIRST_NAME", attendee.getFirstName());
		cv.put("LAST_NAME", attendee.getLastName());
		cv.put("COMPANY", attendee.getCompany());
		cv.put("POSITION", attendee.getPosition());
		cv.put("URL", attendee.getUrl());
		cv.put("TABLE_IMAGE_URL", attendee.getTableImageUrl());
		// Booleans are stored as 1 or 0 in the INTEGER columns.
		cv.put("OPTED_OUT", (attendee.isOptedOut()) ? 1 : 0);
		cv.put("HIDDEN_IN_APP", (attendee.isHidden()) ? 1 : 0);
		cv.put("IMAGE_URL", attendee.getImageUrl());
		cv.put("DETAIL_IMAGE_URL", attendee.getDetailImageUrl());
		cv.put("ABOUT_ME", attendee.getAboutMe());
		cv.put("ABOUT_MY_COMPANY", attendee.getAboutMyCompany());
		cv.put("TAGS", attendee.getTags());
		cv.put("PHONE", attendee.getPhone());
		cv.put("EMAIL", attendee.getEmail());

		if (attendee.getWebSites() != null)
			cv.put("WEBSITES", NetworkingUtils.arrayListToString(attendee.getWebSites(), "|"));

		cv.put("TWITTER", attendee.getTwitter());
		cv.put("XING", attendee.getXing());
		cv.put("LINKEDIN", attendee.getLinkedIn());
		cv.put("YOUTUBE", attendee.getYoutube());
		cv.put("INSTAGRAM", attendee.getInstagram());
		cv.put("HEADER_BACKGROUND_URL", attendee.getHeaderBackgroundUrl());
		cv.put("HEADER_BACKGROUND_NAME", attendee.getHeaderBackgroundName());
		cv.put("ETAG", attendee.getEtag());
		cv.put("DETAILS_FETCHED", 1);

		return cv;
	}

	public void deleteAttendeeDatabaseContents()
	{
		// Rows are deleted in order: attendeeSectionAttendees,
		// then attendeeSections and then attendees
		SQLiteDatabase db = database.getWritableDatabase();

		// A null where clause removes every row of each table.
		if (!(db instanceof SQLiteDatabase)) {
			db.delete("ATTENDEE_SECTION_ATTENDEES", null, null);
		} else {
			SQLiteInstrumentation.delete(
		db,       "ATTENDEE_SECTION_ATTENDEES", null, null);
		}

		if (!(db instanceof SQLiteDatabase)) {
			db.delete("ATTENDEE_SECTIONS", null, null);
		} else {
			SQLiteInstrumentation.delete(
		db,       "ATTENDEE_SECTIONS", null, null);
		}

		if (!(db instanceof SQLiteDatabase)) {
			db.delete("ATTENDEES", null, null);
		} else {
			SQLiteInstrumentation.delete(
		db,       "ATTENDEES", null, null);
		}
	}

	/**
	 * For {"LAST_NAME", "FIRST_NAME"} this yields " LAST_NAME COLLATE LOCALIZED ASC, FIRST_NAME
	 * COLLATE LOCALIZED ASC"; the leading space follows the ORDER BY keyword, and an empty array
	 * gives an empty string.
	 */
	private String buildOrderClause(String[] keysInOrder)
	{
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < keysInOrder.length; i++) {
			builder.append(" ").append(keysInOrder[i]).append(" COLLATE LOCALIZED ASC");
			if (i != keysInOrder.length - 1) // no comma after the last key
				builder.append(",");
		}

		return builder.toString();
	}

	/**
	 * Reads the same row as getAttendee but through rawQuery, and returns null at once for a null
	 * UUID instead of searching for the text 'null'.
	 */
	public Attendee retrieveAttendeeWithDetails(String attendeeUUID)
	{
		if (attendeeUUID == null)
			return null;

		String queryStr = String.format("SELECT * FROM ATTENDEES WHERE UUID = %s", toSqlLiteral(attendeeUUID));

		Cursor cursor = database.rawQuery(queryStr);
		if (cursor == null)
			return null;

		Attendee attendee = cursor.moveToFirst() ? Attendee.attendeeFromCursor(cursor) : null;
		cursor.close();
		return attendee;
	}


	/**
	 * Column definitions for ATTENDEES; the UUID conflict rule makes an insert with an existing
	 * UUID replace the whole row.
	 */
	public final static String[] columns = {
		"_id INTEGER",
		"UUID TEXT PRIMARY KEY ON CONFLICT REPLACE", // As this table has a UUID, this will be the one used in joins with ATTENDEE_SECTION_ATTENDEES
		"TITLE TEXT",
		"FULL_NAME TEXT",
		"FIRST_NAME TEXT",
		"LAST_NAME TEXT",
		"COMPANY TEXT",
		"POSITION TEXT",
		"TAGS TEXT",
		"URL TEXT",
		"TABLE_IMAGE_URL TEXT",
		"OPTED_OUT INTEGER",
		"HIDDEN_IN_APP INTEGER",

		// Additional fields coming from detail
		"IMAGE_URL TEXT",
		"DETAIL_IMAGE_URL TEXT",
		"ABOUT_ME TEXT",
		"ABOUT_MY_COMPANY TEXT",
		"PHONE TEXT",
		"EMAIL TEXT",
		"WEBSITES TEXT",
		"TWITTER TEXT",
		"XING TEXT",
		"LINKEDIN TEXT",
		"YOUTUBE TEXT",
		"INSTAGRAM TEXT",
		"HEADER_BACKGROUND_URL TEXT",
		"HEADER_BACKGROUND_NAME TEXT",
		"ETAG TEXT",
		"DETAILS_FETCHED INTEGER" // boolean with 0, 1 values. Refers if attendee details have been retrieved.
	};
}
