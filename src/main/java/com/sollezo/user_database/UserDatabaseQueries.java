/*
 * Runs WHERE lookups against the shared user database through UserDatabaseHelper.query, handing
 * back a cursor only when it has rows, and uses that to test whether an attendee UUID is stored.
 */
package com.sollezo.user_database;

import android.content.Context;
import android.database.Cursor;

public class UserDatabaseQueries {

    private static volatile UserDatabaseQueries instance;

    private UserDatabaseHelper helper;

    private UserDatabaseQueries(Context context) {
        this.helper = UserDatabaseHelper.getInstance(context);
    }

    /**
     * Double-checked lock on the volatile field; only the first call's context is used.
     */
    public static UserDatabaseQueries getInstance(Context context) {
        if (instance == null) {
            synchronized (UserDatabaseQueries.class) {
                if (instance == null) {
                    instance = new UserDatabaseQueries(context);
                }
            }
        }
        return instance;
    }

    /**
     * query follows WHERE as is, so it must quote its own values. A non-empty cursor is returned
     * open for the caller to close; an empty one is closed here and null returned.
     */
    public Cursor retrieveCursorForQuery(String tableName, String query) {
        Cursor cursor = helper.query(tableName, " WHERE " + query);
        if (cursor != null && cursor.getCount() > 0) {
            return cursor;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    public boolean uuidForEntityExistsInDB(String uuid) {
        // Single quotes are doubled so the uuid cannot break out of the SQL literal
        String query = "UUID ='" + String.valueOf(uuid).replace("'", "''") + "'";
        // Any error while querying is swallowed and gives false. A null uuid is searched as the
        // text null.
        try {
            Cursor c = retrieveCursorForQuery("ATTENDEES", query);
            if (c == null) {
                return false;
            }
            if (c.moveToFirst()) {
                c.close();
                return true;
            }
            c.close();
        } catch (Exception e) {

        }
        return false;
    }
}
