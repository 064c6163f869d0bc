/*
 * Writes and reads meeting rows in the MEETING table, plus the read flag of their messages in
 * MESSAGES, through the shared UserDatabaseHelper. insertOrUpdateMeeting runs updateMeeting and
 * falls back to insertMeeting, and a successful write notifies observers under the meeting UUID
 * and "allMeetings".
 */
package com.sollezo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.sollezo.user_database.UserDatabaseHelper;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class MeetingQueries
{
	private static volatile MeetingQueries instance;

	private UserDatabaseHelper database;

	private MeetingQueries(Context context)
	{
		this.database = UserDatabaseHelper.getInstance(context);
	}

	public static MeetingQueries getInstance(Context context)
	{
		if (instance == null) {
			synchronized (MeetingQueries.class) {
				if (instance == null)
					instance = new MeetingQueries(context);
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
	 * keys must carry the meeting's UUID, which selects the row to update and keys the
	 * notification; null keys return false with no notification.
	 */
	public boolean insertOrUpdateMeeting(ContentValues keys)
	{
		boolean result = updateMeeting(keys);
		if (!result)
			result = insertMeeting(keys);
		if (result) {
			database.notifyObserversOnUIThread(keys.getAsString("UUID"));
			database.notifyObserversOnUIThread("allMeetings");
		}
		return result;
	}

	private boolean insertMeeting(ContentValues keys)
	{
		if (keys == null)
			return false;

		boolean result;
		SQLiteDatabase db = database.getWritableDatabase();
		if (!(db instanceof SQLiteDatabase)) {
			result = db.insert("MEETING", null, keys) != -1;
		} else {
			result = SQLiteInstrumentation.insert(
					db,       "MEETING", null, keys) != -1;
		}

		return result;
	}

	private boolean updateMeeting(ContentValues keys)
	{
		if (keys == null)
			return false;

		int result;
		SQLiteDatabase db = database.getWritableDatabase();
		String whereClause = "UUID = ? ";
		String[] whereArgs = { keys.getAsString("UUID") };

		if (!(db instanceof SQLiteDatabase)) {
			result = db.update("MEETING", keys, whereClause, whereArgs);
		} else {
			result = SQLiteInstrumentation.update(
					db,       "MEETING", keys, whereClause, whereArgs);
		}

		// Nonzero when a row with this UUID existed; zero rows makes insertOrUpdateMeeting try an
		// insert.
		return result != 0;
	}

	/**
	 * Sets READ to 1 on each message whose MEETING_UUID matches and on the meeting row itself,
	 * reusing one ContentValues, then notifies "allConversations" and the meeting UUID.
	 */
	public void markMeetingAsRead(String meetingUUID)
	{
		SQLiteDatabase db = database.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("READ", 1);

		String whereCondition = "MEETING_UUID=" + toSqlLiteral(meetingUUID);
		if (!(db instanceof SQLiteDatabase)) {
			db.update("MESSAGES", cv, whereCondition, null);
		} else {
			SQLiteInstrumentation.update(
					db,       "MESSAGES", cv, whereCondition, null);
		}

		whereCondition = "UUID=" + toSqlLiteral(meetingUUID);
		if (!(db instanceof SQLiteDatabase)) {
			db.update("MEETING", cv, whereCondition, null);
		} else {
			SQLiteInstrumentation.update(
					db,       "MEETING", cv, whereCondition, null);
		}

		database.notifyObserversOnUIThread("allConversations");
		database.notifyObserversOnUIThread(meetingUUID);
	}

	/**
	 * Removes every MEETING row and sends no notification.
	 */
	public void deleteAllMeetings()
	{
		SQLiteDatabase db = database.getWritableDatabase();
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DELETE FROM MEETING");
		} else {
			SQLiteInstrumentation.execSQL(
					db, "DELETE FROM MEETING");
		}
	}

	public String getMeetingUuidFromAttendeeUuid(String attendeeUuid)
	{
		// Only rows whose STATUS is 1 or 2 count; the UUID of the first such row is returned, or
		// null when none matches.
		String whereCondition = "REMOTE_ATTENDEE_UUID=" + toSqlLiteral(attendeeUuid) + " AND (STATUS = 1 OR STATUS = 2)";
		Cursor cursor = database.query("MEETING", " WHERE " + whereCondition);
		if (cursor == null)
			return null;

		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}

		String uuid = cursor.getString(cursor.getColumnIndex("UUID"));

		cursor.close();

		return uuid;
	}
}
