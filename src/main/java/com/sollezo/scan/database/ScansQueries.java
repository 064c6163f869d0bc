/*
 * Reads and writes Scan records in the "scan" table of the shared user database, obtained through
 * one process-wide instance. Writes build a full row with toContentValues. insertOrUpdateScan
 * tries an update keyed on scan_id and inserts only when no row matched. Deletion and category
 * changes are stored as flag and timestamp updates, and each one notifies observers on the UI
 * thread, both for the "scan" table and for the individual scan id. The read methods either return
 * Scans built by ScanUtils from the first cursor row, or return cursors that the caller must
 * close.
 */
package com.sollezo.scan.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.sollezo.scan.ScanUtils;
import com.sollezo.user_database.UserDatabaseHelper;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class ScansQueries {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile ScansQueries instance;
    private UserDatabaseHelper databaseHelper;

    /**
     * Column definitions for the scan table. Because scan_id is the primary key with ON CONFLICT
     * REPLACE, inserting an existing scan_id replaces the old row. DETAILS_FETCHED and _id are not
     * written by toContentValues.
     */
    public static final String[] columns = {
            "_id INTEGER",
            "scan_id TEXT PRIMARY KEY ON CONFLICT REPLACE ",
            "uuid TEXT ",
            "scan_timestamp LONG",
            "sync_category_timestamp LONG",
            "sync_deletion_timestamp LONG",
            "deleted INT",
            "category TEXT",
            "first_name TEXT",
            "last_name TEXT",
            "full_name TEXT",
            "first_letter TEXT",
            "academic_degree TEXT",
            "company_1 TEXT",
            "company_2 TEXT",
            "company_3 TEXT",
            "email TEXT",
            "website TEXT",
            "phone TEXT",
            "fax TEXT",
            "street TEXT",
            "zip TEXT",
            "city TEXT",
            "country TEXT",
            "etag TEXT",
            "DETAILS_FETCHED INTEGER"
    };

    /**
     * Double-checked locking: only the first call creates the instance, and its context argument
     * is the one used; later contexts are ignored.
     */
    public static ScansQueries getInstance(Context context) {
        if (instance == null) {
            synchronized (ScansQueries.class) {
                if (instance == null) {
                    instance = new ScansQueries(context);
                }
            }
        }
        return instance;
    }

    public ScansQueries(Context context) {
        databaseHelper = UserDatabaseHelper.getInstance(context);
    }

    /**
     * The id is quoted with sqlEscapeString. String.valueOf turns a null id into the text "null".
     * Only the first matching row is used, and the cursor is closed before returning.
     */
    public Scan getScanFromID(String scanID) {
        String args = " WHERE scan_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(scanID));
        Cursor cursor = databaseHelper.query("scan", args);

        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        Scan scan = ScanUtils.getScanFromCursor(cursor);
        cursor.close();

        return scan;
    }

    /**
     * Same as getScanFromID, but matches the uuid column.
     */
    public Scan getScanFromUuid(String uuid) {
        String args = " WHERE uuid=" + DatabaseUtils.sqlEscapeString(String.valueOf(uuid));
        Cursor cursor = databaseHelper.query("scan", args);

        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        Scan scan = ScanUtils.getScanFromCursor(cursor);
        cursor.close();
        return scan;
    }

    /**
     * The update runs first, and the insert happens only when the update reported no affected row.
     * Both paths notify observers.
     */
    public void insertOrUpdateScan(Scan scan) {
        if (updateScan(scan)) {
            return;
        }
        insertScan(scan);
    }

    /**
     * Removes every row from the scan table without notifying observers. Any exception is printed
     * and otherwise ignored.
     */
    public void deleteScanTableContents() {
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.delete(db, "scan", null, null);
            } else {
                db.delete("scan", null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a cursor positioned before the first row of the non-deleted scans, or null when none
     * match. A non-null result is owned by the caller, who must close it.
     */
    public Cursor retrieveScanCursorForQuery(String searchFilter, String orderBy) {
        String query = buildScanQuery(searchFilter, orderBy);
        Cursor cursor = databaseHelper.rawQuery(query);
        if (cursor != null && cursor.getCount() > 0) {
            return cursor;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Soft delete: the row stays in the table with deleted set to 1 and the current time as its
     * deletion timestamp, which toDeletionJSONObject later reports. buildScanQuery then excludes
     * the row.
     */
    public void markScanAsDeleted(String scanId) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("sync_deletion_timestamp", System.currentTimeMillis());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String[] whereArgs = new String[]{String.valueOf(scanId)};
        if (db instanceof SQLiteDatabase) {
            SQLiteInstrumentation.update(db, "scan", values, "scan_id=?", whereArgs);
        } else {
            db.update("scan", values, "scan_id=?", whereArgs);
        }
        databaseHelper.notifyObserversOnUIThread("scan");
        databaseHelper.notifyObserversOnUIThread(scanId);
    }

    /**
     * Stores the new category together with the current time so the change can be synced by
     * toCategoryJSONObject. Observers are notified even when no row has that scan id.
     */
    public void changeCategory(String scanId, String category) {
        ContentValues values = new ContentValues();
        values.put("category", category);
        values.put("sync_category_timestamp", System.currentTimeMillis());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String[] whereArgs = new String[]{String.valueOf(scanId)};
        if (db instanceof SQLiteDatabase) {
            SQLiteInstrumentation.update(db, "scan", values, "scan_id=?", whereArgs);
        } else {
            db.update("scan", values, "scan_id=?", whereArgs);
        }
        databaseHelper.notifyObserversOnUIThread("scan");
        databaseHelper.notifyObserversOnUIThread(scanId);
    }

    /**
     * Uses derived values rather than the raw fields. first_letter falls back to "*", and
     * full_name is the composed name, so a row read back always has a non-empty full name whenever
     * any name or the scan id exists. The deleted flag is stored as 1 or 0.
     */
    private ContentValues toContentValues(Scan scan) {
        ContentValues values = new ContentValues();
        // Ids
        values.put("scan_id", scan.getScanID());
        values.put("uuid", scan.getUuid());

        values.put("scan_timestamp", scan.getScanTimestamp());
        values.put("first_letter", scan.getFirstLetter());
        values.put("academic_degree", scan.getAcademicDegree());
        values.put("first_name", scan.getFirstName());
        values.put("last_name", scan.getLastName());
        values.put("full_name", scan.getScanFullName());

        values.put("deleted", scan.isDeleted() ? 1 : 0);
        values.put("category", scan.getCategory());
        values.put("sync_category_timestamp", scan.getSyncCategoryTimestamp());
        values.put("sync_deletion_timestamp", scan.getSyncDeletionTimestamp());

        // Contact info
        values.put("company_1", scan.getCompany1());
        values.put("company_2", scan.getCompany2());
        values.put("company_3", scan.getCompany3());
        values.put("email", scan.getEmail());
        values.put("phone", scan.getPhone());
        values.put("website", scan.getWebSite());
        values.put("fax", scan.getFax());
        values.put("street", scan.getStreet());
        values.put("zip", scan.getZip());
        values.put("city", scan.getCity());
        values.put("country", scan.getCountry());

        values.put("etag", scan.getEtag());
        return values;
    }

    /**
     * An insert result of -1 means the row was not written, and in that case no observer is
     * notified.
     */
    private void insertScan(Scan scan) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues contentValues;
        contentValues = toContentValues(scan);

        long rowID;
        if (db instanceof SQLiteDatabase) {
            rowID = SQLiteInstrumentation.insert(db, "scan", null, contentValues);
        } else {
            rowID = db.insert("scan", null, contentValues);
        }

        if (rowID == -1) {
            return;
        }

        databaseHelper.notifyObserversOnUIThread(scan.getScanID());
        databaseHelper.notifyObserversOnUIThread("scan");
    }

    /**
     * A nonzero result from updateWithOnConflict is taken to mean that a row with this scan_id
     * existed. Observers are notified before returning, regardless of the outcome.
     */
    private boolean updateScan(Scan scan) {
        boolean isUpdateOk;
        ContentValues contentValues;
        contentValues = toContentValues(scan);

        int id = databaseHelper.updateWithOnConflict("scan", contentValues, "scan_id = ? ",
                new String[]{scan.getScanID()});
        isUpdateOk = id != 0;
        databaseHelper.notifyObserversOnUIThread(scan.getScanID());
        databaseHelper.notifyObserversOnUIThread("scan");
        return isUpdateOk;
    }

    /**
     * Always excludes soft-deleted rows. searchFilter is wrapped in parentheses and appended
     * verbatim as a SQL condition, so it must already be valid SQL with its literals escaped.
     * orderBy is appended as is. Example: filter "city = 'X'" and orderBy "last_name" gives
     * "SELECT * FROM scan WHERE (deleted = 0)  AND (city = 'X')  ORDER BY last_name".
     */
    private String buildScanQuery(final String searchFilter, final String orderBy) {
        String query = "SELECT * FROM scan";
        query += " WHERE (" + "deleted" + " = 0) ";
        if (!TextUtils.isEmpty(searchFilter)) {
            query += " AND (" + searchFilter + ") ";
        }
        if (!TextUtils.isEmpty(orderBy)) {
            query += " ORDER BY " + orderBy;
        }
        return query;
    }

    /**
     * Looks up the scan by uuid. A scan that is not found counts as deleted, just like one whose
     * flag is set.
     */
    public boolean isScanDeleted(String offlineRecordId) {
        Scan scan = getScanFromUuid(offlineRecordId);
        return scan == null || scan.isDeleted();
    }

    /**
     * Includes soft-deleted rows; the caller must close the cursor.
     */
    public Cursor getScansCursor() {
        return databaseHelper.rawQuery("SELECT * FROM scan");
    }

    /**
     * Selects the rows whose uuid is null or empty; the caller must close the cursor.
     */
    public Cursor getNoDetailsFetchedScansCursor() {
        String query = "SELECT * FROM scan WHERE uuid is null or uuid is ''";
        Cursor cursor = databaseHelper.rawQuery(query);

        if (cursor == null || cursor.getCount() < 0) {
            return null;
        }
        return cursor;
    }

    /**
     * Matches on uuid like getScanFromUuid but uses rawQuery. The cursor is closed on both the
     * found and the not-found paths.
     */
    public Scan retrieveScanWithDetails(String scanUuid) {
        // Retrieve scan details
        String query = String.format("SELECT * FROM scan WHERE uuid = %s",
                DatabaseUtils.sqlEscapeString(String.valueOf(scanUuid)));
        Cursor scanCursor = databaseHelper.rawQuery(query);

        if ((scanCursor != null) && scanCursor.moveToFirst()) {
            Scan scan = ScanUtils.getScanFromCursor(scanCursor);
            scanCursor.close();
            return scan;
        }
        if (scanCursor != null) {
            scanCursor.close();
        }

        return null;
    }
}
