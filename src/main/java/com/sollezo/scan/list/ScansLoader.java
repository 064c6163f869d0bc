/*
 * Loads a cursor of scans for a search query and sort order by passing both values unchanged to
 * ScansQueries. Observers are registered and unregistered on UserDatabaseHelper under the same
 * "scan" key, so each observer added is later removed from the same place.
 */
package com.sollezo.scan.list;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.sollezo.database.MEGCursorLoader;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.user_database.UserDatabaseHelper;

public class ScansLoader extends MEGCursorLoader {
    private String query = null;
    private String sortOrder;

    ScansLoader(final Context context, final String query, String sortOrder) {
        super(context);
        this.query = query;
        this.sortOrder = sortOrder;
    }

    @Override
    public void registerObserver(final ContentObserver observer) {
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver("scan", observer);
    }

    @Override
    public Cursor loadCursor() {
        return ScansQueries.getInstance(getContext()).retrieveScanCursorForQuery(query, sortOrder);
    }

    @Override
    public void unregisterObserver(final ContentObserver observer) {
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver("scan", observer);
    }
}
