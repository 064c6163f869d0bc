package com.sollezo.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sollezo.MultiEventsApplication;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.user_database.UserDatabaseHelper;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Content provider over the current event's content database, at the authority
 * "<package>.provider.ContentProvider" (MultiEventsApplication.getContentProvider). URIs name one
 * table as their only path segment, content://<authority>/<TABLE>, with the table names of
 * DatabaseEntityHelper.getTableName; the bare authority URI takes complete statements only.
 * <p>
 * Query forms, as DBQuery and DBQueriesProvider build them:
 * <ul>
 * <li>a where clause with values inline (selectionArgs are passed on when given), an optional
 * projection and an ORDER BY clause; a " group by" appended to the where clause is kept;</li>
 * <li>a complete SELECT in selection with a sort order ending in "raw": the text before "raw",
 * if any, becomes the ORDER BY of that statement ("row_top raw"); the projection is ignored;</li>
 * <li>a complete SELECT in selection on the bare authority URI, or starting with "select" on a
 * table URI, also runs as it is.</li>
 * </ul>
 * ATTENDEES and SCAN live in the user database (UserDatabaseHelper), so those table URIs, and
 * complete statements reading from those tables, are served from there.
 * <p>
 * Every statement goes through SQLiteInstrumentation when the handle is a SQLiteDatabase, as in
 * the other database classes. SQL errors are logged with their statement and give a null cursor,
 * 0 rows or a null URI, which callers already treat as "nothing there" (DatabaseUtils
 * .columnInDBTableExists relies on it).
 */
@Instrumented
public class MultiEventContentProvider extends ContentProvider {

    private static final String TAG = "MultiEventContentProvider";

    /**
     * Sort-order suffix that marks selection as a complete statement.
     */
    private static final String RAW_QUERY_MARKER = "raw";

    private static final int URI_MATCH_ROOT = 1;
    private static final int URI_MATCH_TABLE = 2;

    /**
     * First table named after FROM in a complete statement, used to pick the database for
     * statements sent to the bare authority URI.
     */
    private static final Pattern FROM_TABLE_PATTERN = Pattern.compile("\\bfrom\\s+([A-Za-z_][A-Za-z0-9_]*)", Pattern.CASE_INSENSITIVE);

    /**
     * A selection that is a complete statement rather than a where clause.
     */
    private static final Pattern SELECT_STATEMENT_PATTERN = Pattern.compile("\\s*select\\s", Pattern.CASE_INSENSITIVE);

    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static String registeredAuthority = null;

    /**
     * The open handle of the current event's database, null while closed.
     */
    private static SQLiteDatabase database = null;

    /**
     * Registers the application's content authority (package + ".provider.ContentProvider") with
     * the URI matcher. Called once from MultiEventsApplication.onCreate; the provider also
     * registers the authority it is installed under when it is attached, so calling this again is
     * harmless.
     */
    public static void addContentProviderURI() {
        MultiEventsApplication application = MultiEventsApplication.getInstance();
        if (application == null) {
            return;
        }
        addContentProviderURI(application.getContentProvider());
    }

    private static synchronized void addContentProviderURI(String authority) {
        if (TextUtils.isEmpty(authority) || authority.equals(registeredAuthority)) {
            return;
        }
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(authority, null, URI_MATCH_ROOT);
        matcher.addURI(authority, "*", URI_MATCH_TABLE);
        uriMatcher = matcher;
        registeredAuthority = authority;
    }

    /**
     * Opens the database file of the current event (DatabaseUtils.getDatabasePath, which reads the
     * event's DataConfiguration). Without a current event, or when its "android_data" package has
     * no database file, nothing is opened and isDatabaseOpen stays false.
     */
    public static synchronized void openDatabase(Context context) {
        if (context == null) {
            return;
        }
        String databasePath = DatabaseUtils.getDatabasePath(context);
        if (TextUtils.isEmpty(databasePath)) {
            Log.w(TAG, "No database file for the current event, the content database stays closed.");
            return;
        }
        if (isDatabaseOpen() && databasePath.equals(database.getPath())) {
            return;
        }
        try {
            database = DatabaseHelper.getInstance(context, databasePath).getWritableDatabase();
        } catch (SQLException e) {
            Log.e(TAG, "Cannot open the content database " + databasePath, e);
            database = null;
        }
    }

    /**
     * Closes the current event's database, so another event's file can be opened or the file can
     * be replaced by an update.
     */
    public static synchronized void closeDatabase() {
        DatabaseHelper.closeInstance();
        database = null;
    }

    public static synchronized boolean isDatabaseOpen() {
        return database != null && database.isOpen();
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        if (info != null) {
            addContentProviderURI(info.authority);
        }
    }

    @Override
    public boolean onCreate() {
        // The database is opened when an event is launched (FragmentUtils.launchEvent), not here:
        // at this point no event is current yet.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String tableName = getTableName(uri);
        String authority = uri.getAuthority();
        if (tableName == null) {
            return "vnd.android.cursor.dir/vnd." + authority;
        }
        return "vnd.android.cursor.dir/vnd." + authority + "." + tableName.toLowerCase(Locale.US);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String tableName = getTableName(uri);
        boolean isRawQuery = isRawQuery(selection, sortOrder);
        if (tableName == null && !isRawQuery) {
            Log.w(TAG, "Query without a table or a complete statement: " + uri);
            return null;
        }

        SQLiteDatabase db = isRawQuery ? getDatabaseForStatement(selection) : getDatabaseForTable(tableName);
        if (db == null) {
            return null;
        }

        Cursor cursor;
        String sql = null;
        try {
            if (isRawQuery) {
                sql = selection;
                String orderBy = getRawQueryOrderBy(sortOrder);
                if (!TextUtils.isEmpty(orderBy)) {
                    sql = sql + " order by " + orderBy;
                }
                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.rawQuery(sql, selectionArgs);
                } else {
                    cursor = SQLiteInstrumentation.rawQuery(db, sql, selectionArgs);
                }
            } else {
                sql = selection;
                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                } else {
                    cursor = SQLiteInstrumentation.query(db, tableName, projection, selection, selectionArgs, null, null, sortOrder);
                }
            }
        } catch (SQLException e) {
            // Expected for DatabaseUtils.columnInDBTableExists, which probes a column this way.
            Log.w(TAG, "Query failed on " + uri + ": " + e.getMessage() + " [" + sql + " / " + sortOrder + "]");
            return null;
        }

        if (cursor != null && getContext() != null) {
            // Loaders reload when an insert, update or delete on this URI notifies it.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName = getTableName(uri);
        SQLiteDatabase db = getDatabaseForTable(tableName);
        if (tableName == null || db == null) {
            return null;
        }

        long rowId;
        try {
            if (!(db instanceof SQLiteDatabase)) {
                rowId = db.insert(tableName, null, values);
            } else {
                rowId = SQLiteInstrumentation.insert(db, tableName, null, values);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Insert failed on " + uri, e);
            return null;
        }

        if (rowId == -1) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        SQLiteDatabase db = getDatabaseForTable(tableName);
        if (tableName == null || db == null) {
            return 0;
        }

        int count;
        try {
            if (!(db instanceof SQLiteDatabase)) {
                count = db.update(tableName, values, selection, selectionArgs);
            } else {
                count = SQLiteInstrumentation.update(db, tableName, values, selection, selectionArgs);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Update failed on " + uri + ": " + selection, e);
            return 0;
        }

        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        SQLiteDatabase db = getDatabaseForTable(tableName);
        if (tableName == null || db == null) {
            return 0;
        }

        int count;
        try {
            if (!(db instanceof SQLiteDatabase)) {
                count = db.delete(tableName, selection, selectionArgs);
            } else {
                count = SQLiteInstrumentation.delete(db, tableName, selection, selectionArgs);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Delete failed on " + uri + ": " + selection, e);
            return 0;
        }

        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * The table named by the URI's only path segment, or null for the bare authority URI and for
     * URIs of another authority or with more segments.
     */
    private String getTableName(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (registeredAuthority == null) {
            addContentProviderURI();
        }
        if (uriMatcher.match(uri) == URI_MATCH_TABLE) {
            return uri.getLastPathSegment();
        }
        return null;
    }

    /**
     * A sort order ending in "raw", a statement sent to the bare authority URI, or a selection
     * that is itself a SELECT (the attendee and scan contact queries carry one without the
     * marker) runs as a complete statement.
     */
    private static boolean isRawQuery(String selection, String sortOrder) {
        if (TextUtils.isEmpty(selection)) {
            return false;
        }
        if (sortOrder != null && sortOrder.trim().endsWith(RAW_QUERY_MARKER)) {
            return true;
        }
        return SELECT_STATEMENT_PATTERN.matcher(selection).lookingAt();
    }

    /**
     * "row_top raw" gives "row_top"; "raw" alone, or a sort order without the marker, gives null
     * (the statement brings its own order then).
     */
    private static String getRawQueryOrderBy(String sortOrder) {
        if (sortOrder == null) {
            return null;
        }
        String order = sortOrder.trim();
        if (!order.endsWith(RAW_QUERY_MARKER)) {
            return null;
        }
        order = order.substring(0, order.length() - RAW_QUERY_MARKER.length()).trim();
        return TextUtils.isEmpty(order) ? null : order;
    }

    private SQLiteDatabase getDatabaseForStatement(String statement) {
        Matcher matcher = FROM_TABLE_PATTERN.matcher(statement);
        String tableName = matcher.find() ? matcher.group(1) : null;
        return getDatabaseForTable(tableName);
    }

    /**
     * Attendees and scans are kept in the user database; every other table is in the current
     * event's content database, which is opened here if an event is current but its database was
     * not opened yet (or was closed for an update).
     */
    private SQLiteDatabase getDatabaseForTable(String tableName) {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        if (isUserDatabaseTable(tableName)) {
            return UserDatabaseHelper.getInstance(context).getWritableDatabase();
        }
        synchronized (MultiEventContentProvider.class) {
            if (!isDatabaseOpen()) {
                openDatabase(context);
            }
            return isDatabaseOpen() ? database : null;
        }
    }

    private static boolean isUserDatabaseTable(String tableName) {
        return tableName != null
                && (tableName.equalsIgnoreCase(DatabaseEntityAliases.ATTENDEES.name())
                || tableName.equalsIgnoreCase(DatabaseEntityAliases.SCAN.name()));
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
