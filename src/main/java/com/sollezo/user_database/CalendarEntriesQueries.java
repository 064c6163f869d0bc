/*
 * Stores and looks up the link between a session UUID and a calendar event id in the
 * CALENDAR_ENTRIES table, which UserDatabaseHelper creates from the columns array below. One
 * lazily built instance wraps the shared UserDatabaseHelper. Lookups build a SELECT string for
 * helper.query, inserts go through helper.insert, and deletes bind the session id as a ? argument
 * on the writable database.
 */
package com.sollezo.user_database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class CalendarEntriesQueries {

    /**
     * volatile so the double-checked lock in getInstance hands other threads a fully built object.
     */
    private static volatile CalendarEntriesQueries instance;

    private UserDatabaseHelper helper;

    private CalendarEntriesQueries(Context context) {
        this.helper = UserDatabaseHelper.getInstance(context);
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static CalendarEntriesQueries getInstance(Context context) {
        if (instance == null) {
            synchronized (CalendarEntriesQueries.class) {
                if (instance == null) {
                    instance = new CalendarEntriesQueries(context);
                }
            }
        }
        return instance;
    }

    public String getCalendarEventId(String sessionUid) {
        // Single quotes are doubled so the id cannot break out of the SQL literal
        String condition = "WHERE SESSION_UUID='" + String.valueOf(sessionUid).replace("'", "''") + "'";
        // With a null id, String.valueOf yields the text null, so the query matches a stored text
        // value null rather than SQL NULL. Example: a'b becomes WHERE SESSION_UUID='a''b'.
        Cursor cursor = helper.query(Schema.TABLE_NAME, condition);
        cursor.moveToFirst();
        String eventId = null;
        // Only the first matching row is read; zero rows leaves the result null.
        if (cursor.getCount() > 0) {
            eventId = cursor.getString(cursor.getColumnIndex(Schema.CALENDAR_EVENT_ID));
        }
        cursor.close();
        return eventId;
    }

    /**
     * A repeated session/event pair is dropped by the table's UNIQUE ... ON CONFLICT IGNORE rule,
     * so calling this again for the same pair adds no row.
     */
    public void insert(String sessionUuid, String calendarEventId) {
        ContentValues cv = new ContentValues();
        cv.put(Schema.SESSION_UUID, sessionUuid);
        cv.put(Schema.CALENDAR_EVENT_ID, calendarEventId);
        helper.insert(Schema.TABLE_NAME, cv);
    }

    /**
     * Removes every row for the session, whatever event id it holds; the id is bound as an
     * argument, so it needs no quoting.
     */
    public void delete(String sessionUuid) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String whereClause = Schema.SESSION_UUID +"=?";
        String[] whereArguments = {sessionUuid};
        if (!(db instanceof SQLiteDatabase)) {
            db.delete(Schema.TABLE_NAME, whereClause, whereArguments);
        } else {
            SQLiteInstrumentation.delete(db, Schema.TABLE_NAME, whereClause, whereArguments);
        }
    }

    /**
     * Column definitions that UserDatabaseHelper.createTableSql joins into the CREATE TABLE
     * statement; _id autoincrements and the session/event pair must be unique.
     */
    public static final String[] columns = {
            Schema.PRIVATE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT",
            Schema.SESSION_UUID + " TEXT",
            Schema.CALENDAR_EVENT_ID + " TEXT",
            "UNIQUE (" + Schema.SESSION_UUID + ", " + Schema.CALENDAR_EVENT_ID + ") ON CONFLICT IGNORE"
    };

    /**
     * Schema for calendar entries database table.
     */
    static class Schema {
        public static final String TABLE_NAME = "CALENDAR_ENTRIES";

        static final String PRIVATE_ID = "_id";

        /**
         * Session id.
         *
         * <P>Type: string</P>
         */
        public static final String SESSION_UUID = "SESSION_UUID";

        /**
         * Calendar event id.
         *
         * <P>Type: string</P>
         */
        public static final String CALENDAR_EVENT_ID = "CALENDAR_EVENT_ID";
    }
}
