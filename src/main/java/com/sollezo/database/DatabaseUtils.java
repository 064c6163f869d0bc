package com.sollezo.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sollezo.MultiEventsApplication;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.ConfigurationUtils;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.eventsmanager.configurations.DataConfiguration;
import com.sollezo.logging.inapp.OnScreenLogging;
import com.sollezo.map.Vertex;
import com.sollezo.map.navigation.ShortestPath;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.packagemanager.PackageManager;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.provider.DatabaseHelper;
import com.sollezo.provider.MultiEventContentProvider;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.user_database.UserDatabaseQueries;
import com.sollezo.utils.FileUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.File;

/**
 * Static helpers over the current event's database. Most return false, null, -1 or "" when there
 * is no current event, the query yields no cursor, or no row matches.
 */
@SuppressWarnings("squid:S1192")
@Instrumented
public class DatabaseUtils {


    public static final int DATABASE_VERSION = 1;

    /**
     * Retieve the current selected database path
     */
    public static String getDatabasePath(Context pContext) {
        // Stays null when there is no current event. If the "android_data" configuration lookup or
        // cast throws, the error is logged on screen and swallowed, and null is returned as well.
        String databasePath = null;
        try {
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();
            if (currentEvent != null) {
                databasePath = ((DataConfiguration) currentEvent.getConfiguration("android_data")).getDatabasePath();
            }
        } catch (Exception e) {
            OnScreenLogging.logOnScreen(pContext, "Database path cannot be found. Attempt to restore data. (The app did not crash.)");
            Log.i("LOG: ", "Database path cannot be found. Attempt to restore data. (The app did not crash.)");
            e.printStackTrace();
        }

        return databasePath;
    }

    /**
     * Return the Uri to access to the table that represent the entity
     */
    public static Uri getContentUri(DatabaseEntityAliases triggerUpdateFor) {
        String tableName = DatabaseEntityHelper.getTableName(triggerUpdateFor);
        // The table name is added as one more path segment of the application content URI, so each
        // entity alias maps to one table URI.
        return Uri.withAppendedPath(MultiEventsApplication.getInstance().getContentURI(), tableName);
    }

    /**
     * Copy the event news rows of the old database file to the equivalent table in the new db file
     */
    private static void copyDatabaseFile(File fromDb, File toDb) {
        System.out.println("fromDb.getPath():" + fromDb.getPath());
        System.out.println("toDb.getPath():" + toDb.getPath());

        SQLiteDatabase oldDb = null;
        SQLiteDatabase newDb = null;
        try {
            // The source is opened read-only; only the target is written. Errors from opening or
            // copying are printed and swallowed, so callers cannot see whether the copy happened.
            oldDb = SQLiteDatabase.openDatabase(fromDb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            newDb = SQLiteDatabase.openDatabase(toDb.getPath(), null, SQLiteDatabase.OPEN_READWRITE);

            copyEventNewsRows(oldDb, newDb);
            oldDb.close();
            newDb.close();
        } catch (Exception e1) {
            e1.printStackTrace();
            if (oldDb != null && oldDb.isOpen()) {
                oldDb.close();
            }
            if (newDb != null && newDb.isOpen()) {
                newDb.close();
            }
        }
    }

    /**
     * Copies every EVENT_NEWS row of oldDb into the same table of newDb. All values are read with
     * getString, so they are written back as text.
     */
    private static void copyEventNewsRows(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
        String tableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.EVENT_NEWS);
        Cursor cursor;
        if (!(oldDb instanceof SQLiteDatabase)) {
            cursor = oldDb.query(tableName, null, null, null, null, null, null);
        } else {
            cursor = SQLiteInstrumentation.query(oldDb, tableName, null, null, null, null, null, null);
        }

        if (cursor != null) {
            String[] columns = cursor.getColumnNames();
            // One ContentValues is reused for every row. That is sound only because each pass puts
            // every column again, so nothing from the previous row survives.
            ContentValues values = new ContentValues();
            while (cursor.moveToNext()) {
                for (String col : columns) {
                    values.put(col, cursor.getString(cursor.getColumnIndex(col)));
                }
                // The source _id is dropped so the target assigns its own row id. With
                // CONFLICT_REPLACE, keeping it would overwrite whatever target row already has
                // that id.
                values.remove(EntityColumns.EVENT_NEWS._ID);
                String eventNewsTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.EVENT_NEWS);
                if (!(newDb instanceof SQLiteDatabase)) {
                    // CONFLICT_REPLACE deletes a target row that clashes on a unique constraint
                    // before inserting, so a copied row wins over an existing one.
                    newDb.insertWithOnConflict(eventNewsTableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                } else {
                    SQLiteInstrumentation.insertWithOnConflict(newDb, eventNewsTableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            cursor.close();
        }
    }

    /**
     * Copies the cursor's current row, so the cursor must already be positioned. Columns whose
     * name contains "binary" are read as blobs and all others as strings. An SQL NULL is put as
     * null.
     */
    public static void copyCursorToContentValues(Cursor cursor, ContentValues values) {
        int count = cursor.getColumnCount();
        for (int i = 0; i < count; i++) {
            String colName = cursor.getColumnName(i);
            if (colName.contains("binary")) {
                values.put(colName, cursor.getBlob(i));
            } else {
                values.put(colName, cursor.getString(i));
            }

        }
    }

    /**
     * Copy all the user values to the new database version, from the versions that are locally stored.
     */
    public static boolean copyUserDataOnAllAvailableLanguageUpdateDatabases(Context pContext) {
        try {
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();
            if (currentEvent != null) {
                String eventId = currentEvent.getIdentifier();
                File defaultNewestDataFolderPath = PackageManager.getInstance().getSubpackageDirectory(eventId, "android_data");
                File defaultUpdateFolderPath = PackageManager.getInstance().getSubpackageUpdateDirectory(eventId, "android_data");
                String databaseName = ((DataConfiguration) currentEvent.getConfiguration("android_data")).getDatabaseName();

                //close database to avoid locks
                MultiEventContentProvider.closeDatabase();

                // Every file in the update's "android_data" folder whose name starts with
                // "database" gets the event news rows from the current database file. The listing
                // yields bare names, which are joined to the folder path below.
                String updateDataPackagePath = defaultUpdateFolderPath.getPath() + File.separator + "android_data";
                for (String filePath : FileUtils.getListOfFilesInDirectory(updateDataPackagePath)) {
                    if (filePath.startsWith("database")) {
                        //copy old data to new db package
                        File fromDb = new File(defaultNewestDataFolderPath.getPath() + File.separator + databaseName);
                        File toDb = new File(updateDataPackagePath + File.separator + filePath);
                        // copyDatabaseFile swallows its own errors, so a failed copy still ends in
                        // true. False only comes from exceptions here, such as a missing
                        // configuration or folder.
                        copyDatabaseFile(fromDb, toDb);
                    }
                }
            }
        } catch (Exception e) {
            OnScreenLogging.logOnScreen(pContext, "Copy user data on new database failed. (The app did not crash.)");
            Log.i("LOG: ", "Copy user data on new database failed. (The app did not crash.)");
            return false;
        }
        return true;
    }

    /**
     * Copy the user data from the previous database version to the current database version, if the stored
     * previous database path differs from the current one, and store the current path as the previous one.
     *
     * @param pContext
     */
    public static void copyUserValuesFromPreviousToCurrentDatabase(Context pContext) {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent == null) {
            return;
        }
        String databasePath = ((DataConfiguration) currentEvent.getConfiguration("android_data")).getDatabasePath();

        //Previous database path
        String previousDatabasePath = EventsManager.getEventSharedPreferences(pContext).
                getString("DATABASE_NAME_PREVIOUS_FILE_PATH", null);
        // Copying needs a stored, non-empty previous path that differs from the current one. On
        // the very first run nothing is copied and the path is only recorded.
        if (!TextUtils.isEmpty(previousDatabasePath) && !databasePath.equals(previousDatabasePath)) {
            copyDatabaseFile(new File(previousDatabasePath), new File(databasePath));
        }
        //store current database path as previous one
        EventsManager.getEventSharedPreferences(pContext).edit().putString("DATABASE_NAME_PREVIOUS_FILE_PATH", databasePath).apply();
    }

    /**
     * Restores the old data package after a data package update was not possible to be installed.
     */
    public static void restoreDataPackageAfterUnsuccessfulUpdate(Context pContext) {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent == null) {
            return;
        }
        //delete current and update subpackage files
        ConfigurationUtils.deleteCurrentAndUpdatePackageFiles("android_data");

        //close database to avoid locks
        MultiEventContentProvider.closeDatabase();

        // rename tmp file
        ConfigurationUtils.renameTmpToCurrentPackageFile("android_data");
        // Reopening must follow the rename so the provider opens the restored file. Permissions
        // and the configuration update then act on that reopened database.
        MultiEventContentProvider.openDatabase(pContext);
        PermissionsManager.getInstance(pContext).applyContentPermissionsToCurrentEvent();
        currentEvent.getConfiguration("android_data").update();
    }

    /**
     * Checks if there is a data package that is waiting to be installed.
     */
    public static boolean downloadedDataPackageIsWaitingToBeInstalled() {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent == null) {
            return false;
        }
        File packagePath = PackageManager.getInstance().getSubpackageUpdateDirectory(currentEvent.getIdentifier(), "android_data");
        // A pending package is signalled only by the update directory existing as a directory. Its
        // contents are not checked.
        return packagePath != null && packagePath.exists() && packagePath.isDirectory();
    }

    /**
     * Resets the version of the 'android_data' package and updates its configuration.
     */
    public static void resetDataPackageVersion() {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) {
            currentEvent.getConfiguration("android_data").resetVersion();
            currentEvent.getConfiguration("android_data").update();
        }
    }

    /**
     * A database is readable if its version can be read.
     */
    public static boolean isDatabaseReadable(Context pContext) {
        // A null or empty version string counts as unreadable.
        return !TextUtils.isEmpty(getDatabaseVersion(pContext));
    }

    /**
     * Returns true if there if a filter in database for an entity is applied.
     *
     * @param pContext Context of application
     * @return boolean true if a favorites filter is available
     */
    public static boolean isFavoritesFilterForEntityEnabled(Context pContext, DatabaseEntityAliases pAlias, String pColumnName) {
        // Compares the total row count with the count of rows whose column equals '*'. Example: 10
        // rows with 7 starred gives true; 10 rows with 10 starred gives false. pColumnName is
        // placed into the SQL unquoted.
        String[] selectPart = {"count(*)"};
        DBQuery query = DBQueriesProvider.getQueryForEntity(pContext, pAlias, selectPart, null, null);
        Cursor cursor = query.toCursor(pContext);
        if (cursor == null) {
            return false;
        } else if (cursor.moveToFirst()) {
            int countR = cursor.getInt(0);
            cursor.close();

            String whereClauseAllStarredFavoritesFilterAll = pColumnName + "='*'";
            query = DBQueriesProvider.getQueryForEntity(pContext, pAlias, selectPart, whereClauseAllStarredFavoritesFilterAll, null);
            cursor = query.toCursor(pContext);
            if (cursor == null) {
                return false;
            } else if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                cursor.close();
                return count < countR;
            }
            cursor.close();
            return false;
        }
        cursor.close();
        return false;
    }

    /**
     * Returns true when there is a track for session that are being displayed.
     *
     * @param pActivity Context of the application
     * @param pAlias    String with the entity name
     * @return boolean with the availability of the filter
     */
    public static boolean isTracksForEntityEnabled(Activity pActivity, String pFilter, DatabaseEntityAliases pAlias) {
        // NULLIF turns '' into NULL, so rows with an empty or a null track uuid are both excluded.
        String trackSelectWhereClause = "NULLIF(" + EntityColumns.TRACK_UUID + ", '') IS NOT NULL";
        if (!TextUtils.isEmpty(pFilter)) {
            // pFilter is appended without parentheses. Because AND binds tighter than OR, a filter
            // with a top-level OR must bring its own parentheses.
            trackSelectWhereClause = trackSelectWhereClause.concat(" and ").concat(pFilter);
        }
        String[] selectPart = new String[]{"count(" + EntityColumns.UUID + ")"};
        DBQuery query = DBQueriesProvider.getQueryForEntity(pActivity, pAlias, selectPart, trackSelectWhereClause, null);
        Cursor cTracksForEntity = query.toCursor(pActivity);
        boolean isTrackEnabled = false;
        if (cTracksForEntity != null && cTracksForEntity.moveToFirst()) {
            if (cTracksForEntity.getInt(0) > 0) {
                isTrackEnabled = cTracksForEntity.moveToFirst();
            }
            cTracksForEntity.close();
        }
        return isTrackEnabled;
    }

    /**
     * Returns a Cursor pointing to the sessions that are active on the given day
     *
     * @return Cursor with the sessions available for a date.
     */
    public static Cursor getCursorForSessionDay(Activity pActivity, String pWhereClause) {
        // The returned cursor is already on its first row and must be closed by the caller. Null
        // means no cursor or no matching session.
        String[] selectPart = {EntityColumns.SESSION.START_TIME_EPOCH};
        String orderBy = EntityColumns.SESSION.START_TIME_EPOCH + " asc";
        DBQuery query = DBQueriesProvider.getQueryForEntity(pActivity, DatabaseEntityAliases.SESSION, selectPart, pWhereClause, orderBy);
        Cursor cursor = query.toCursor(pActivity);
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor.getCount() <= 0 ? null : cursor;
    }

    /**
     * Check if a column of a database table exists
     *
     * @param pContext Context of application
     * @param column   String with the column name
     * @return boolean with the true or false state depending on the columns inside a table.
     */
    public static boolean columnInDBTableExists(Context pContext, DatabaseEntityAliases pAlias, String column) {
        try {
            DBQuery query = new DBQuery();
            query.alias = pAlias;
            // The aggregate makes the query return one row even for an empty table. Any exception,
            // as well as a null cursor, ends as false.
            String[] selectPart = new String[]{"count(" + column + ")", column};
            query.selectPart = selectPart;
            Cursor cursor = query.toCursor(pContext);
            if (cursor != null) {
                int index = cursor.getColumnIndex(column);
                cursor.close();
                return index != -1;
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Check if a uuid is available in a table
     *
     * @param pContext Context of application
     * @param pAlias   Database alias
     * @param pUuid    Uuid string
     * @return boolean true if uuid exists in database
     */
    public static boolean isUuidAvailableInDatabase(Context pContext, DatabaseEntityAliases pAlias, String pUuid) {
        if (pAlias == null) {
            return false;
        } else if (pAlias.equals(DatabaseEntityAliases.NONE)) {
            return false;
        } else if (pAlias.equals(DatabaseEntityAliases.SCAN)) {
            // SCAN and ATTENDEES are looked up through their own query classes, not through
            // DBQuery. NONE has no table and is always false.
            return ScansQueries.getInstance(pContext).getScanFromUuid(pUuid) != null;
        } else if (pAlias.equals(DatabaseEntityAliases.ATTENDEES)) {
            return AttendeeQueries.getInstance(pContext).getAttendee(pUuid) != null;
        }

        DBQuery query = new DBQuery();
        query.alias = pAlias;
        // The uuid is quoted with its single quotes doubled. A null uuid becomes the literal
        // 'null', not SQL NULL.
        query.wherePart = pAlias + "." + EntityColumns.UUID + " = '" + escapeSqlLiteral(pUuid) + "'";
        Cursor cursor = query.toCursor(pContext);
        if (cursor == null) {
            return false;
        } else {
            boolean uuidAvailable = cursor.getCount() >= 1;
            cursor.close();
            return uuidAvailable;
        }
    }

    public static boolean isTablePopulated(Context pContext, DatabaseEntityAliases pAlias) {
        DBQuery query = new DBQuery();
        query.alias = pAlias;
        Cursor cursor = query.toCursor(pContext);
        if (cursor == null) {
            return false;
        } else {
            boolean populated = cursor.getCount() >= 1;
            if (populated) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }
        }
    }

    /**
     * Get the Shortest Path with the given uuid from the database
     */
    public static ShortestPath getShortestPathFromDB(Context pContext, String pUuid) {
        DBQuery query = new DBQuery();
        query.alias = DatabaseEntityAliases.SHORTEST_PATH;
        query.wherePart = EntityColumns.SHORTEST_PATH.UUID + "=" + "'" + escapeSqlLiteral(pUuid) + "'";
        Cursor cursor = query.toCursor(pContext);
        // Only a non-null ContentValues produces a ShortestPath; no match gives null.
        ContentValues values = query.fromCursorToContentValues(cursor);

        return values != null ? new ShortestPath(pContext, values) : null;
    }

    /**
     * Retrieve the {@link Vertex} representing a {@link com.sollezo.database.generated.Annotation} or null if
     * there is no Vertex available for this Annotation
     *
     * @return The {@link Vertex} instance linked to the {@link com.sollezo.database.generated.Annotation}
     */
    public static Vertex getNodeForAnnotation(Context pContext, String pIdInUseString) {
        // Only the first matching node row is turned into a Vertex.
        Cursor c = DBQueriesProvider.getNodeQuery(pContext, EntityColumns.ANNOTATION_UUID, pIdInUseString, null).toCursor(pContext);
        if (c == null) {
            return null;
        } else if (!c.moveToFirst()) {
            c.close();
            return null;
        }
        ContentValues values = new ContentValues();
        copyCursorToContentValues(c, values);
        Vertex v = new Vertex(values);
        c.close();
        return v;
    }

    /**
     * Returns the color for the provided track uuid.
     *
     * @param pContext           Context of application
     * @param pTrackIdentifierId Track uuid
     * @return int track color
     */
    public static int getTrackColor(Context pContext, String pTrackIdentifierId) {
        DBQuery query = DBQueriesProvider.getTrackQuery(pContext, EntityColumns.UUID, pTrackIdentifierId, null);
        Cursor cursor = query.toCursor(pContext);
        // -1 is returned when there is no cursor, no row, or no color column. As an Android color
        // int, -1 is also opaque white, so callers cannot tell the two apart.
        int trackColor = -1;
        if (cursor == null) {
            return trackColor;
        } else if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(EntityColumns.TRACK.COLOR);
            if (index == -1) {
                cursor.close();
                return trackColor;
            }
            trackColor = cursor.getInt(index);
            cursor.close();
            return trackColor;
        }
        cursor.close();
        return trackColor;
    }

    /**
     * Checks if there is a row in the provided entity table with an entry where the column 'uuid' is equal to the provided uuid.
     *
     * @param pContext Context of the application
     * @param pAlias   alias name of the entity table
     * @param pUuid    uuid identifier to check
     * @return boolean with the state of the uuid existence
     */
    public static boolean uuidForEntityExistsInDB(Context pContext, DatabaseEntityAliases pAlias, String pUuid) {
        try {
            // Attendee uuids are checked in the user database, not in the event database.
            if (isAttendeeEntity(pAlias)) {
                return UserDatabaseQueries.getInstance(pContext).uuidForEntityExistsInDB(pUuid);
            }

            String databaseTable = DatabaseEntityHelper.getTableName(pAlias);
            if (databaseTable != null) {
                DatabaseEntityHelper.resolveToTableEntity(databaseTable);
            }

            // database query
            DBQuery query = new DBQuery();
            query.alias = pAlias;
            String[] selectPart = new String[]{EntityColumns._ID, EntityColumns.UUID};
            query.selectPart = selectPart;
            // Any matching row counts, and the first row is enough. Exceptions, including those
            // from the lookups above, give false.
            String uuidWhere = EntityColumns.UUID + "='" + escapeSqlLiteral(pUuid) + "'";
            query.wherePart = uuidWhere;
            Cursor cursor = query.toCursor(pContext);
            if (cursor == null) {
                return false;
            } else if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            }
            cursor.close();
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    public static boolean uuidIsAccessible(Context pContext, DatabaseEntityAliases pAlias, String pUuid) {
        if (isAttendeeEntity(pAlias)) {
            return UserDatabaseQueries.getInstance(pContext).uuidForEntityExistsInDB(pUuid);
        }
        // True when the first-row query for this uuid returns any row at all.
        Cursor cursor = DBQueriesProvider.getFirstRowQueryForEntity(pContext, pAlias, EntityColumns.UUID, pUuid, false).toCursor(pContext);
        if (cursor != null) {
            boolean resultBool = cursor.moveToFirst();
            cursor.close();
            return resultBool;
        }
        return false;
    }

    /**
     * Check if the alias name being used is related to a Session
     *
     * @param pAlias DatabaseEntityAliases name
     * @return boolean true if the alias is from a session.
     */
    public static boolean isSessionEntity(DatabaseEntityAliases pAlias) {
        if (pAlias == null) {
            return false;
        }
        // Enum names are compared case-insensitively, and both the singular and the plural alias
        // count.
        return pAlias.name().equalsIgnoreCase(DatabaseEntityAliases.SESSION.name()) || pAlias.name().equalsIgnoreCase(DatabaseEntityAliases.SESSIONS.name());
    }

    /**
     * Check if the alias name being used is related to a Product
     *
     * @param pAlias DatabaseEntityAliases name
     * @return boolean true if the entitys is a product
     */
    public static boolean isProductEntity(DatabaseEntityAliases pAlias) {
        if (pAlias == null) {
            return false;
        }
        return pAlias.name().equalsIgnoreCase(DatabaseEntityAliases.PRODUCT.name()) || pAlias.name().equalsIgnoreCase(DatabaseEntityAliases.PRODUCTS.name());
    }

    /**
     * Check if the alias name being used is related to a Person
     *
     * @param pAlias DatabaseEntityAliases of the database entity.
     * @return boolean true if the entity is a person
     */
    public static boolean isPersonEntity(DatabaseEntityAliases pAlias) {
        if (pAlias == null) {
            return false;
        }
        // These five aliases count as persons; every other alias is false.
        switch (pAlias) {
            case PERSON:
            case PEOPLE:
            case RELATED_MODERATORS:
            case MODERATOR:
            case SPEAKER:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Check if the alias is a more tab item
     *
     * @return boolean that represents the more tab item state
     */
    public static boolean isMoreTabItemEntity(DatabaseEntityAliases pAlias) {
        return pAlias != null && pAlias.name().equalsIgnoreCase(DatabaseEntityAliases.MORE_TAB.name());
    }

    /**
     * Check if the {@link DatabaseEntityAliases} is an {@link Attendee} Entity
     *
     * @param pAlias DatabaseEntityAliases name of the entity
     * @return boolean true for under the context of an Attendee entity
     */
    public static boolean isAttendeeEntity(DatabaseEntityAliases pAlias) {
        return pAlias != null && pAlias.name().equalsIgnoreCase(DatabaseEntityAliases.ATTENDEES.name());
    }

    /**
     * Checks if the provided {@link DatabaseEntityAliases} refers to a {@link Booth} or a {@link Booths} entity
     */
    public static boolean isBoothEntity(DatabaseEntityAliases pAlias) {
        if (pAlias == null) {
            return false;
        }
        return pAlias.name().equalsIgnoreCase(DatabaseEntityAliases.BOOTH.name()) || pAlias.name().equalsIgnoreCase(DatabaseEntityAliases.BOOTHS.name());
    }

    /**
     * Checks if the provided {@link DatabaseEntityAliases} refers to a {@link EventNews}
     *
     * @param pAlias {@link DatabaseEntityAliases}
     * @return boolean true if the provided alias is an EventNewsEntity.
     */
    public static boolean isEventNewsEntity(DatabaseEntityAliases pAlias) {
        return pAlias != null && pAlias.name().equalsIgnoreCase(DatabaseEntityAliases.EVENT_NEWS.name());
    }

    /**
     * Check if the alias is a document
     *
     * @param pAlias DatabaseEntityAliases of the entity
     * @return boolean with the state of the provided entity
     */
    public static boolean isDocumentEntity(DatabaseEntityAliases pAlias) {
        if (pAlias == null) {
            return false;
        }
        return pAlias.name().equalsIgnoreCase(DatabaseEntityAliases.DOCUMENT.name()) || pAlias.name().equalsIgnoreCase(DatabaseEntityAliases.DOCUMENTS.name());
    }

    /**
     * Get the label of the title column for a entity using its UUID
     */
    public static String getTitleFromDatabase(Context pContext, String pUuid, DatabaseEntityAliases pAlias) {
        String title = "";
        // Returns "" when there is no cursor or no matching row. A NULL title in the row comes
        // back as null.
        Cursor cursor = DBQueriesProvider.getQueryForEntity(pContext, pAlias, new String[]{EntityColumns._ID, EntityColumns.TITLE}, EntityColumns.UUID + " ='" + escapeSqlLiteral(pUuid) + "'", null).toCursor(pContext);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                title = cursor.getString(cursor.getColumnIndex(EntityColumns.TITLE));
            }
            cursor.close();
        }
        return title;
    }

    /**
     * Checks if a session has any type of recurrence rule available
     *
     * @param pCursor Cursor with the information of the recurring sessions
     */
    public static boolean entityHasRecurringSessions(DatabaseEntityAliases pAlias, Cursor pCursor) {
        if (isSessionEntity(pAlias)) {
            // For session aliases pCursor must be on a row and must include the recurrence column.
            // For other aliases the cursor is never read.
            String recurrenceRule = pCursor.getString(pCursor.getColumnIndex(EntityColumns.RECURRING_SESSION));
            return !TextUtils.isEmpty(recurrenceRule);
        }
        return false;
    }

    /**
     * Gets the version of the current database
     *
     * @return String with the database version
     */
    public static String getDatabaseVersion(Context pContext) {
        DBQuery query = DBQueriesProvider.getVersionQuery();
        ContentValues values = query.toContentValues(pContext);
        // Null when the version query yields no row.
        return values != null ? values.getAsString(EntityColumns.VERSION) : null;
    }

    public static boolean hasEmptyLocations(Context pContext, DatabaseEntityAliases pAlias) {
        // Matches rows whose location title is exactly '*'. The clause is then wrapped by the
        // entity's access query before it runs.
        String empty_locations = DatabaseEntityHelper.getTableName(pAlias) + "." + EntityColumns.LOCATION_TITLE + " = '*'";
        String emptyLocationsAccessQuery = DBQueriesProvider.getAccessQuery(pContext, pAlias, empty_locations);
        DBQuery query = new DBQuery();
        query.alias = pAlias;
        query.wherePart = emptyLocationsAccessQuery;
        Cursor emptyLocationsCursor = query.toCursor(pContext);
        if (emptyLocationsCursor == null) {
            return false;
        } else {
            if (emptyLocationsCursor.getCount() >= 1) {
                emptyLocationsCursor.close();
                return true;
            } else {
                emptyLocationsCursor.close();
                return false;
            }
        }
    }

    /**
     * Deletes all entries in local database stored in the 'event news' table.
     */
    public static void deleteEventNewsTableContents(Context context) {
        if (EventsManager.getInstance().getCurrentEvent() == null) {
            return;
        }
        try {
            // Database errors are printed and swallowed, so the caller cannot tell whether the
            // rows were deleted.
            SQLiteDatabase db = DatabaseHelper.getInstance(context, getDatabasePath(context)).getWritableDatabase();
            // No WHERE clause, so every row is removed while the table itself remains.
            String query = "delete from " + DatabaseEntityHelper.getTableName(DatabaseEntityAliases.EVENT_NEWS);

            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(query);
            } else {
                SQLiteInstrumentation.execSQL(db, query);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Doubles single quotes so the value can be placed inside a quoted SQL literal.
     */
    private static String escapeSqlLiteral(String value) {
        // Example: O'Brien becomes O''Brien. String.valueOf turns null into the text "null".
        return String.valueOf(value).replace("'", "''");
    }
}
