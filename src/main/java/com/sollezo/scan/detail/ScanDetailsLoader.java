/*
 * Loads the scan row matching one uuid from the user database for the detail screen. Content
 * observers are registered and removed under that uuid in the user database helper, and that
 * helper notifies them when that scan's data changes.
 */
package com.sollezo.scan.detail;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sollezo.database.MEGCursorLoader;
import com.sollezo.user_database.UserDatabaseHelper;

public class ScanDetailsLoader extends MEGCursorLoader {

    private String uuid;

    /**
     * Constructor with package access, used only from the detail fragment in this package.
     */
    ScanDetailsLoader(Context context, String uuid) {
        super(context);
        this.uuid = uuid;
    }

    @Override
    public void registerObserver(ContentObserver observer) {
        // The observer is keyed by uuid, so only changes reported for this scan reach it.
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver(uuid, observer);
    }

    @Override
    public Cursor loadCursor() {
        // the uuid comes from a meglink, so it is escaped before it goes into the SQL
        return UserDatabaseHelper.getInstance(getContext()).query("scan", " WHERE uuid = " + DatabaseUtils.sqlEscapeString(String.valueOf(uuid)));
    }

    @Override
    public void unregisterObserver(ContentObserver observer) {
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver(uuid, observer);
    }
}
