/*
 * Holds the parts of a content-provider query (target alias, projection, selection, sort order)
 * and runs them in three ways: as a CursorLoader, as an immediate Cursor, or as the first row
 * copied into ContentValues. The fields are public and are read at call time, so changing them
 * after construction changes later runs.
 */
package com.sollezo.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;

import com.sollezo.MultiEventsApplication;

public class DBQuery {

    // a null alias queries the application's global content URI
    public DatabaseEntityHelper.DatabaseEntityAliases alias;
    public String[] selectPart;
    public String wherePart;
    public String orderByPart;

    public DBQuery() {
    }

    public DBQuery(DatabaseEntityHelper.DatabaseEntityAliases alias, String[] selectPart, String wherePart, String orderByPart) {
        this.alias = alias;
        this.selectPart = selectPart;
        this.wherePart = wherePart;
        this.orderByPart = orderByPart;
    }

    /**
     * The null-alias case is mapped here to the application's content URI; other aliases are
     * resolved through DatabaseUtils.getContentUri.
     */
    public CursorLoader toCursorLoader(Context context) {
        CursorLoader cursorLoader = new CursorLoader(context);
        if (alias == null) {
            cursorLoader.setUri(MultiEventsApplication.getInstance().getContentURI());
        } else {
            cursorLoader.setUri(DatabaseUtils.getContentUri(alias));
        }
        cursorLoader.setProjection(selectPart);
        cursorLoader.setSelection(wherePart);
        cursorLoader.setSortOrder(orderByPart);
        return cursorLoader;
    }

    /**
     * Selection arguments are passed as null, so wherePart must carry its values inline. Returns
     * null when the context or its resolver is null; otherwise the caller owns the returned cursor
     * and must close it.
     */
    public Cursor toCursor(Context context) {
        if (context == null) {
            return null;
        }
        if (context.getContentResolver() == null) {
            return null;
        }
        Cursor contentCursor = context.getContentResolver().query(
                DatabaseUtils.getContentUri(alias),
                selectPart,
                wherePart,
                null,
                orderByPart);
        return contentCursor;
    }

    /**
     * Returns the first row only, or null when there is no context, no row or any exception. The
     * cursor is closed on every path.
     */
    public ContentValues toContentValues(Context context) {
        Cursor cursor = null;
        try {
            cursor = toCursor(context);
            if (cursor == null) {
                return null;
            }
            // moveToFirst runs first, so an empty cursor already fails there before the count
            // check.
            if (!cursor.moveToFirst() || cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            ContentValues values = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, values);
            cursor.close();
            return values;
        } catch (Exception e) {
            // The isClosed check avoids a second close when the exception came after the cursor
            // had already been closed.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns ContentValues from the Cursor (only the first object) or null.
     * Closes the cursor.
     *
     * @param cursor input cursor
     * @return ContentValues or null
     */
    public ContentValues fromCursorToContentValues(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        try {
            if (!cursor.moveToFirst() || cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            ContentValues values = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, values);
            cursor.close();
            return values;
        } catch (Exception e) {
            // Same guard as in toContentValues: the cursor is closed here only if the exception
            // came before the normal close.
            if (!cursor.isClosed()) {
                cursor.close();
            }
            e.printStackTrace();
            return null;
        }
    }
}
