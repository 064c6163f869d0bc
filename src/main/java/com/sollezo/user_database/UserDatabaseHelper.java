/*
 * Owns the user SQLite database: creates its tables, migrates older schemas, wraps reads and
 * writes, and relays change notices to registered observers. onCreate runs CREATE TABLE IF NOT
 * EXISTS per table, built from String[] definitions (createTableSql) or a name-to-Java-type map
 * (buildCreateTableSql). onUpgrade rebuilds the attendee and section tables, then adds newer
 * columns through a fall-through switch whose steps check hasColumn first. Each database call
 * hands a non-null handle to SQLiteInstrumentation. Query classes call insert and query here, and
 * writers signal readers through notifyObserversOnUIThread with one of the observer keys.
 */
package com.sollezo.user_database;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.database.AttendeeSectionQueries;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.utils.StorageUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@Instrumented
public class UserDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Keys for the observers map; the string passed to notifyObserversOnUIThread must equal the
     * one used at registration.
     */
    public static final String SCAN_OBSERVER = "scan";
    public static final String ALL_MEETINGS_OBSERVER = "allMeetings";
    public static final String INBOX_OBSERVER = "allConversations";
    public static final String CURRENT_CONVERSATION_OBSERVER = "conversation";
    public static final String SECTION_INFO_OBSERVER = "sectionInfo";

    /**
     * Observer sets per key, held in a plain HashMap of HashSets; notifyObservers reads it on the
     * main thread, and register and unregister change it on whatever thread calls them.
     */
    private Map<String, Set<ContentObserver>> observers = new HashMap<>();

    /**
     * Definition of the ATTENDEE_SECTION_ATTENDEES link table: each row pairs an attendee with a
     * section, a repeated pair is ignored on insert, and deleting a referenced attendee or section
     * cascades to the row when SQLite foreign-key enforcement is on.
     */
    public static final String[] columns = {
            "_id INTEGER PRIMARY KEY AUTOINCREMENT",
            "ATTENDEE_UUID INTEGER",
            "ATTENDEE_SECTION_UUID INTEGER",

            "UNIQUE (ATTENDEE_UUID, ATTENDEE_SECTION_UUID) ON CONFLICT IGNORE",
            "FOREIGN KEY(ATTENDEE_UUID) REFERENCES ATTENDEES(UUID) ON DELETE CASCADE",
            "FOREIGN KEY(ATTENDEE_SECTION_UUID) REFERENCES ATTENDEE_SECTIONS(UUID) ON DELETE CASCADE",
    };

    /**
     * Target schema version; onUpgrade's switch has steps for stored versions 1 to 11, so any
     * other stored value skips the column migrations.
     */
    private static int version = 12;

    private static UserDatabaseHelper instance = null;

    public UserDatabaseHelper(
            Context context,
            String name,
            SQLiteDatabase.CursorFactory factory,
            int version) {
        super(context, name, factory, version);
    }

    /**
     * Builds the helper on first call with the application context, which outlives any single
     * activity; later calls ignore their context and return the same object.
     */
    public static UserDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UserDatabaseHelper(
                    context.getApplicationContext(),
                    StorageUtils.getInstance().getNNDatabasePath(),
                    null,
                    version
            );
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Each non-null handle fails this instanceof test, so every statement here goes through
        // SQLiteInstrumentation.execSQL. All tables use IF NOT EXISTS, so onUpgrade can call this
        // again and only missing tables are made.
        if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
            sqLiteDatabase.execSQL("PRAGMA user_version = 2");
        } else {
            SQLiteInstrumentation.execSQL(sqLiteDatabase, "PRAGMA user_version = 2");
        }

        String sectionsSql = attendeeSectionsSql();
        if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
            sqLiteDatabase.execSQL(sectionsSql);
        } else {
            SQLiteInstrumentation.execSQL(sqLiteDatabase, sectionsSql);
        }

        String attendeesSql = attendeesSql();
        if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
            sqLiteDatabase.execSQL(attendeesSql);
        } else {
            SQLiteInstrumentation.execSQL(sqLiteDatabase, attendeesSql);
        }

        String messagesSql = messagesSql();
        if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
            sqLiteDatabase.execSQL(messagesSql);
        } else {
            SQLiteInstrumentation.execSQL(sqLiteDatabase, messagesSql);
        }

        String meetingSql = meetingSql();
        if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
            sqLiteDatabase.execSQL(meetingSql);
        } else {
            SQLiteInstrumentation.execSQL(sqLiteDatabase, meetingSql);
        }

        // The link table is made after ATTENDEES and ATTENDEE_SECTIONS, the tables its foreign
        // keys name.
        String sectionAttendeesSql = attendeeSectionAttendeesSql();
        if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
            sqLiteDatabase.execSQL(sectionAttendeesSql);
        } else {
            SQLiteInstrumentation.execSQL(sqLiteDatabase, sectionAttendeesSql);
        }

        String calendarEntriesSql = calendarEntriesSql();
        if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
            sqLiteDatabase.execSQL(calendarEntriesSql);
        } else {
            SQLiteInstrumentation.execSQL(sqLiteDatabase, calendarEntriesSql);
        }

        String scanSql = scanSql();
        if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
            sqLiteDatabase.execSQL(scanSql);
        } else {
            SQLiteInstrumentation.execSQL(sqLiteDatabase, scanSql);
        }
    }

    /**
     * i is the stored version and i1 the new one; i1 is not read.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Only the attendee and section tables are dropped and rebuilt, so their rows are lost;
        // MESSAGES, MEETING, the link, calendar and scan tables keep their data because onCreate
        // skips tables that exist.
        if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ATTENDEE_SECTIONS");
        } else {
            SQLiteInstrumentation.execSQL(sqLiteDatabase, "DROP TABLE IF EXISTS ATTENDEE_SECTIONS");
        }

        if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ATTENDEES");
        } else {
            SQLiteInstrumentation.execSQL(sqLiteDatabase, "DROP TABLE IF EXISTS ATTENDEES");
        }

        onCreate(sqLiteDatabase);

        // Cases fall through with no break until case 11, so starting at the stored version every
        // later step runs too. Example: stored version 6 runs the long-text, meeting event-UUID,
        // social and header-background steps, in that order. Each step checks hasColumn, so
        // columns onCreate just put in a table are not added twice.
        switch(i) {
            case 1:
            case 2:
            case 3:
            case 4:
                addMessagesTitleAndUrlColumns(sqLiteDatabase);
            case 5:
                addMessagesDeletedDisplayedImageColumns(sqLiteDatabase);
            case 6:
                addMessagesLongTextColumns(sqLiteDatabase);
            case 7:
            case 8:
            case 9:
                addMeetingEventUuidColumn(sqLiteDatabase);
            case 10:
                addAttendeesSocialColumns(sqLiteDatabase);
            case 11:
                addAttendeesHeaderBackgroundColumns(sqLiteDatabase);
                break;
            default:
                break;
        }
    }

    /**
     * The empty body replaces SQLiteOpenHelper's default, which throws, so a lower target version
     * opens with the existing schema.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades are ignored
    }

    /**
     * Runs onUpgrade directly, passing the stored version, when needUpgrade reports that version
     * is below the target; a null handle returns with no change.
     */
    public void checkAndUpgradeDatabaseVersion() {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return;
        }
        if (db.needUpgrade(version)) {
            onUpgrade(db, db.getVersion(), version);
        }
    }

    /**
     * Builds CREATE TABLE IF NOT EXISTS from a column-name-to-Java-type map. It removes the key
     * column from the caller's map, so the map is changed by the call.
     */
    private static String buildCreateTableSql(
            String table,
            String primaryKeyColumn,
            Map<String, Class<?>> columns) {

        StringBuilder statement = new StringBuilder();

        statement.append("CREATE TABLE IF NOT EXISTS ");
        statement.append(table);
        statement.append(" (");

        // With a non-empty key name, that column becomes the PRIMARY KEY and no _id is added; if
        // the name is absent from the map, the table gets no key column at all. With an empty or
        // null name, an autoincrement _id is the key.
        if (!TextUtils.isEmpty(primaryKeyColumn)) {
            Class clazz = columns.remove(primaryKeyColumn);
            if (clazz != null) {
                // The key column was removed from the map, so the loop below skips it.
                String sqlType = sqlTypeFor(clazz);

                statement.append(primaryKeyColumn);
                statement.append(" ");
                statement.append(sqlType);
                statement.append(" PRIMARY KEY ");
                statement.append(",");
            }
        } else {
            statement.append("_id INTEGER PRIMARY KEY AUTOINCREMENT");
            statement.append(",");
        }

        // Column order follows the map's iteration, which for a HashMap is not the order of the
        // put calls.
        for (Map.Entry<String, Class<?>> entry : columns.entrySet()) {
            String column = entry.getKey();
            String sqlType = sqlTypeFor(entry.getValue());

            statement.append(column);
            statement.append(" ");
            statement.append(sqlType);
            statement.append(",");
        }

        // Drops the trailing comma left by the last column. Example for MEETING: CREATE TABLE IF
        // NOT EXISTS MEETING (UUID TEXT PRIMARY KEY ,EVENTUUID TEXT,... ) with the remaining
        // columns in map order.
        if (statement.length() > 0) {
            statement.deleteCharAt(statement.length() - 1);
        }

        statement.append(" ) ");

        return statement.toString();
    }

    /**
     * Maps Integer to INTEGER, String to TEXT and Boolean to BOOLEAN; any other class throws
     * NullPointerException naming it.
     */
    private static String sqlTypeFor(Class<?> clazz) {
        String ret = null;
        if (clazz == Integer.class) {
            ret = "INTEGER";
        } else if (clazz == String.class) {
            ret = "TEXT";
        } else if (clazz == Boolean.class) {
            ret = "BOOLEAN";
        } else {
            throw new NullPointerException(clazz + " has no mapping with Column Type");
        }
        return ret;
    }

    private static String attendeeSectionAttendeesSql() {
        return UserDatabaseHelper.createTableSql("ATTENDEE_SECTION_ATTENDEES", columns);
    }

    private static String attendeesSql() {
        return UserDatabaseHelper.createTableSql("ATTENDEES", AttendeeQueries.columns);
    }

    private static String calendarEntriesSql() {
        return UserDatabaseHelper.createTableSql("CALENDAR_ENTRIES", CalendarEntriesQueries.columns);
    }

    private static String scanSql() {
        return UserDatabaseHelper.createTableSql("scan", ScansQueries.columns);
    }

    /**
     * Joins the definitions with commas in array order, so table constraints such as UNIQUE or
     * FOREIGN KEY must come after the columns. Example: CalendarEntriesQueries.columns gives
     * CREATE TABLE IF NOT EXISTS CALENDAR_ENTRIES (_id INTEGER PRIMARY KEY AUTOINCREMENT,
     * SESSION_UUID TEXT, ...).
     */
    private static String createTableSql(String table, String[] columns) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ");
        sql.append(table);
        sql.append(" (");
        sql.append(StringUtils.join(columns, ", "));
        sql.append(")");
        return sql.toString();
    }

    private String attendeeSectionsSql() {
        return UserDatabaseHelper.createTableSql("ATTENDEE_SECTIONS", AttendeeSectionQueries.columns);
    }

    /**
     * Each add step tests hasColumn before ALTER TABLE ... ADD COLUMN, since SQLite raises an
     * error when the column already exists; this lets a step run after onCreate has just made the
     * table with that column.
     */
    private void addMessagesTitleAndUrlColumns(SQLiteDatabase database) {
        String titleColumn = "TITLE";
        if (!hasColumn(database, "MESSAGES", titleColumn)) {
            String sql = "ALTER TABLE " + "MESSAGES" + " ADD COLUMN " + titleColumn + " TEXT;";
            if (!(database instanceof SQLiteDatabase)) {
                database.execSQL(sql);
            } else {
                SQLiteInstrumentation.execSQL(database, sql);
            }
        }

        String urlColumn = "URL";
        if (!hasColumn(database, "MESSAGES", urlColumn)) {
            String sql = "ALTER TABLE " + "MESSAGES" + " ADD COLUMN " + urlColumn + " TEXT;";
            if (!(database instanceof SQLiteDatabase)) {
                database.execSQL(sql);
            } else {
                SQLiteInstrumentation.execSQL(database, sql);
            }
        }
    }

    private void addMessagesDeletedDisplayedImageColumns(SQLiteDatabase database) {
        String deletedColumn = "DELETED";
        if (!hasColumn(database, "MESSAGES", deletedColumn)) {
            // NOT NULL with default 0 fills existing rows with 0; SQLite refuses to add a NOT NULL
            // column without a non-null default.
            String sql = "ALTER TABLE " + "MESSAGES" + " ADD COLUMN " + deletedColumn + " boolean NOT NULL default 0;";
            if (!(database instanceof SQLiteDatabase)) {
                database.execSQL(sql);
            } else {
                SQLiteInstrumentation.execSQL(database, sql);
            }
        }

        String displayedColumn = "DISPLAYED";
        if (!hasColumn(database, "MESSAGES", displayedColumn)) {
            String sql = "ALTER TABLE " + "MESSAGES" + " ADD COLUMN " + displayedColumn + " boolean NOT NULL default 0;";
            if (!(database instanceof SQLiteDatabase)) {
                database.execSQL(sql);
            } else {
                SQLiteInstrumentation.execSQL(database, sql);
            }
        }

        String tableImageColumn = "TABLE_IMAGE";
        if (!hasColumn(database, "MESSAGES", tableImageColumn)) {
            String sql = "ALTER TABLE " + "MESSAGES" + " ADD COLUMN " + tableImageColumn + " TEXT;";
            if (!(database instanceof SQLiteDatabase)) {
                database.execSQL(sql);
            } else {
                SQLiteInstrumentation.execSQL(database, sql);
            }
        }
    }

    /**
     * A MEETING table made by meetingSql already has EVENTUUID, so only an older kept table gets
     * it here.
     */
    private void addMeetingEventUuidColumn(SQLiteDatabase database) {
        String eventUuidColumn = "EVENTUUID";
        if (!hasColumn(database, "MEETING", eventUuidColumn)) {
            String sql = "ALTER TABLE " + "MEETING" + " ADD COLUMN " + eventUuidColumn + " TEXT;";
            if (!(database instanceof SQLiteDatabase)) {
                database.execSQL(sql);
            } else {
                SQLiteInstrumentation.execSQL(database, sql);
            }
        }
    }

    /**
     * ATTENDEES has just been rebuilt from AttendeeQueries.columns, so these columns are added
     * only when that definition lacks them.
     */
    private void addAttendeesSocialColumns(SQLiteDatabase database) {
        String instagramColumn = "INSTAGRAM";
        if (!hasColumn(database, "ATTENDEES", instagramColumn)) {
            String sql = "ALTER TABLE " + "ATTENDEES" + " ADD COLUMN " + instagramColumn + " TEXT;";
            if (!(database instanceof SQLiteDatabase)) {
                database.execSQL(sql);
            } else {
                SQLiteInstrumentation.execSQL(database, sql);
            }
        }

        String youtubeColumn = "YOUTUBE";
        if (!hasColumn(database, "ATTENDEES", youtubeColumn)) {
            String sql = "ALTER TABLE " + "ATTENDEES" + " ADD COLUMN " + youtubeColumn + " TEXT;";
            if (!(database instanceof SQLiteDatabase)) {
                database.execSQL(sql);
            } else {
                SQLiteInstrumentation.execSQL(database, sql);
            }
        }
    }

    private void addAttendeesHeaderBackgroundColumns(SQLiteDatabase database) {
        String headerBackgroundName = "HEADER_BACKGROUND_NAME";
        if (!hasColumn(database, "ATTENDEES", headerBackgroundName)) {
            String sql = "ALTER TABLE " + "ATTENDEES" + " ADD COLUMN " + headerBackgroundName + " TEXT;";
            if (!(database instanceof SQLiteDatabase)) {
                database.execSQL(sql);
            } else {
                SQLiteInstrumentation.execSQL(database, sql);
            }
        }

        String headerBackgroundUrl = "HEADER_BACKGROUND_URL";
        if (!hasColumn(database, "ATTENDEES", headerBackgroundUrl)) {
            String sql = "ALTER TABLE " + "ATTENDEES" + " ADD COLUMN " + headerBackgroundUrl + " TEXT;";

            if (!(database instanceof SQLiteDatabase)) {
                database.execSQL(sql);
            } else {
                SQLiteInstrumentation.execSQL(database, sql);
            }
        }
    }

    /**
     * LONG_TEXT and DETAIL_IMAGE are in messagesSql's map, so only a MESSAGES table kept from an
     * older schema gets them here.
     */
    private void addMessagesLongTextColumns(SQLiteDatabase database) {
        String longTextColumn = "LONG_TEXT";
        if (!hasColumn(database, "MESSAGES", longTextColumn)) {
            String sql = "ALTER TABLE " + "MESSAGES" + " ADD COLUMN " + longTextColumn + " TEXT;";
            if (!(database instanceof SQLiteDatabase)) {
                database.execSQL(sql);
            } else {
                SQLiteInstrumentation.execSQL(database, sql);
            }
        }

        String detailImageColumn = "DETAIL_IMAGE";
        if (!hasColumn(database, "MESSAGES", detailImageColumn)) {
            String sql = "ALTER TABLE " + "MESSAGES" + " ADD COLUMN " + detailImageColumn + " TEXT;";
            if (!(database instanceof SQLiteDatabase)) {
                database.execSQL(sql);
            } else {
                SQLiteInstrumentation.execSQL(database, sql);
            }
        }
    }

    /**
     * Returns the new row id, or -1 when the insert fails, since SQLiteDatabase.insert reports
     * errors that way instead of throwing.
     */
    public long insert(String table, ContentValues contentValues) {
        SQLiteDatabase dbWritable = getWritableDatabase();
        long id;
        if (!(dbWritable instanceof SQLiteDatabase)) {
            id = dbWritable.insert(table, null, contentValues);
        } else {
            id = SQLiteInstrumentation.insert(dbWritable, table, null, contentValues);
        }
        return id;
    }

    /**
     * Returns the count of rows changed, widened to long.
     */
    public long update(String table, ContentValues cv, String condition, String[] args) {
        SQLiteDatabase dbWritable = getWritableDatabase();
        long id;
        if (!(dbWritable instanceof SQLiteDatabase)) {
            id = dbWritable.update(table, cv, condition, args);
        } else {
            id = SQLiteInstrumentation.update(dbWritable, table, cv, condition, args);
        }
        return id;
    }

    /**
     * With CONFLICT_REPLACE, an update that would break a uniqueness rule deletes the clashing
     * rows first; returns the count of rows changed.
     */
    public int updateWithOnConflict(String table, ContentValues contentValues, String whereClause, String[] whereArgs) {
        SQLiteDatabase dbWritable = getWritableDatabase();
        int result;
        if (!(dbWritable instanceof SQLiteDatabase)) {
            result = dbWritable.updateWithOnConflict(table, contentValues, whereClause, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            result = SQLiteInstrumentation.updateWithOnConflict(dbWritable, table, contentValues, whereClause, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
        }
        return result;
    }

    /**
     * Inserts, or on a key or unique clash replaces the existing row; the row id or error result
     * is discarded.
     */
    public void insertOrReplace(String table, ContentValues contentValues) {
        SQLiteDatabase dbWritable = getWritableDatabase();
        if (!(dbWritable instanceof SQLiteDatabase)) {
            dbWritable.insertWithOnConflict(table, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            SQLiteInstrumentation.insertWithOnConflict(dbWritable, table, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Copies the cursor's current row, so the cursor must already be on a row. Text stays String,
     * integer becomes long, real becomes float (so doubles lose precision), and other types such
     * as null are read with getString.
     */
    public ContentValues getContentValuesFromCursor(Cursor cursor) {
        String[] columns = cursor.getColumnNames();
        ContentValues cv = new ContentValues();
        for (String columnName : columns) {
            int columnIndex = cursor.getColumnIndex(columnName);
            switch (cursor.getType(columnIndex)) {
                case Cursor.FIELD_TYPE_STRING:
                    String value = cursor.getString(columnIndex);
                    cv.put(columnName, value);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    long valueInt = cursor.getLong(columnIndex);
                    cv.put(columnName, valueInt);
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    float valueFloat = cursor.getFloat(columnIndex);
                    cv.put(columnName, valueFloat);
                    break;
                default:
                    String valueString = cursor.getString(columnIndex);
                    cv.put(columnName, valueString);
                    break;
            }
        }
        return cv;
    }

    /**
     * Posts to the main looper, so onChange runs on the main thread after the caller returns, not
     * at once.
     */
    public void notifyObserversOnUIThread(String observerName) {
        new Handler(Looper.getMainLooper())
                .post(() -> notifyObservers(observerName));
    }

    /**
     * Calls onChange(true) on each observer under the key; unknown keys and empty sets do nothing.
     */
    private void notifyObservers(String observerName) {
        if (observers == null) return;
        if (!observers.containsKey(observerName)) return;
        Set<ContentObserver> observersForKey = observers.get(observerName);
        if (observersForKey == null) return;
        if (observersForKey.size() == 0 ) return;
        for (ContentObserver contentObserver : observersForKey) {
            contentObserver.onChange(true);
        }
    }

    /**
     * Creates the set on first use of a key; registering the same observer twice keeps one entry,
     * so it is called once per notice.
     */
    public void registerContentObserver(String linkedTo, ContentObserver contentObserver) {
        Set<ContentObserver> observersForKey = observers.get(linkedTo);
        if (observersForKey == null) {
            observersForKey = new HashSet<>();
            observers.put(linkedTo, observersForKey);
        }
        observersForKey.add(contentObserver);
    }

    /**
     * Empty sets stay in the map; notifyObservers treats them as having no observers.
     */
    public void unregisterContentObserver(String linkedTo, ContentObserver contentObserver) {
        Set<ContentObserver> observersForKey = observers.get(linkedTo);
        if (observersForKey != null) {
            observersForKey.remove(contentObserver);
        }
    }

    /**
     * Runs sql with no bound arguments on the writable handle; the caller owns the cursor and must
     * close it.
     */
    public Cursor rawQuery(String sql) {
        SQLiteDatabase dbRead = getWritableDatabase();
        Cursor cursor;
        if (!(dbRead instanceof SQLiteDatabase)) {
            cursor = dbRead.rawQuery(sql, null);
        } else {
            cursor = SQLiteInstrumentation.rawQuery(dbRead, sql, null);
        }
        return cursor;
    }

    /**
     * conditions is appended as is, so it must carry its own WHERE and quote any values. Example:
     * query("CALENDAR_ENTRIES", "WHERE SESSION_UUID='x'") runs SELECT * FROM CALENDAR_ENTRIES
     * WHERE SESSION_UUID='x'.
     */
    public Cursor query(String tableName, String conditions) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ");
        sb.append(tableName);
        sb.append(" ");
        sb.append(conditions);
        return rawQuery(sb.toString());
    }

    /**
     * sortOrder picks the mode. If it ends with raw, selection is a whole SQL statement and the
     * rest of sortOrder becomes ORDER BY: NAME ASC raw gives selection plus order by NAME ASC,
     * while plain raw adds none. Otherwise a normal query runs on ATTENDEES with selection as the
     * WHERE clause. Any exception is printed and null returned.
     */
    public Cursor query(
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (sortOrder != null && sortOrder.endsWith("raw")) {
                String order = sortOrder.replace("raw", "").trim();
                String sql = selection + (!TextUtils.isEmpty(order) ? " order by " + order : "");
                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.rawQuery(sql, selectionArgs);
                } else {
                    cursor = SQLiteInstrumentation.rawQuery(db, sql, selectionArgs);
                }
            } else {
                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.query(
                            "ATTENDEES", projection,
                            selection,
                            selectionArgs, null, null,
                            sortOrder
                    );
                } else {
                    cursor = SQLiteInstrumentation.query(db,
                            "ATTENDEES", projection,
                            selection,
                            selectionArgs, null, null,
                            sortOrder
                    );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Appends a tableAliasPrefix to each element of a list of columns and joins
     * them with commas for use in joins.
     * <p>
     * Example: columns(Arrays.asList("some_id", "some_name"), "table")
     * would result in "table.some_id AS 'table.some_id',table.some_name AS 'table.some_name'"
     *
     * @param list             list of column names
     * @param tableAliasPrefix table alias to be used in front of each column name
     * @return comma separated list of column names
     */
    public String columns(List<String> list, String tableAliasPrefix) {
        StringBuilder sb = new StringBuilder();
        for (String column : list) {
            String columnName = tableAliasPrefix + "." + column;
            sb.append(columnName).append(" AS '").append(columnName).append("',");
        }
        // Removes the last comma. The list must hold at least one column: when empty, deleting at
        // index -1 throws StringIndexOutOfBoundsException.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * UUID is the TEXT primary key; the map also holds every column the MESSAGES migration steps
     * add, so a freshly made table needs none of them.
     */
    private String messagesSql() {
        Map<String, Class<?>> columns = new HashMap<>();
        columns.put("UUID", String.class);
        columns.put("REMOTE_PARTICIPANT_UUID", String.class);
        columns.put("DATE", Integer.class);
        columns.put("TEXT", String.class);
        columns.put("LONG_TEXT", String.class);
        columns.put("IS_INCOMING", Boolean.class);
        columns.put("DELIVERY_STATUS", Boolean.class);
        columns.put("READ", Boolean.class);
        columns.put("TABLE_IMAGE", String.class);
        columns.put("DETAIL_IMAGE", String.class);
        columns.put("DELETED", Boolean.class);
        columns.put("DISPLAYED", Boolean.class);
        columns.put("EVENT_UUID", String.class);
        columns.put("RELATED_ENTITY_UUID", String.class);
        columns.put("OPTED_OUT", Integer.class);
        columns.put("TYPE", Integer.class);
        columns.put("MEETING_UUID", String.class);
        columns.put("MEETING_STATUS", String.class);
        columns.put("TITLE", String.class);
        columns.put("URL", String.class);
        return UserDatabaseHelper.buildCreateTableSql("MESSAGES", "UUID", columns);
    }

    /**
     * Same scheme for MEETING, keyed on UUID; STATUS is INTEGER while READ and
     * INITIATED_BY_REMOTE_ATTENDEE map to BOOLEAN.
     */
    private String meetingSql() {
        Map<String, Class<?>> columns = new HashMap<>();
        columns.put("UUID", String.class);
        columns.put("EVENTUUID", String.class);
        columns.put("END_DATE", String.class);
        columns.put("START_DATE", String.class);
        columns.put("REMOTE_ATTENDEE_UUID", String.class);
        columns.put("INITIATED_BY_REMOTE_ATTENDEE", Boolean.class);
        columns.put("STATUS", Integer.class);
        columns.put("LOCATION", String.class);
        columns.put("READ", Boolean.class);
        return UserDatabaseHelper.buildCreateTableSql("MEETING", "UUID", columns);
    }

    /**
     * Reads column names from an empty result: LIMIT 0 returns no rows, but the cursor still lists
     * every column. A missing table raises SQLiteException, caught so the answer is false, and the
     * cursor is closed on every path.
     */
    private boolean hasColumn(SQLiteDatabase database, String table, String column) {
        if (database == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM " + table + " LIMIT 0";
            if (!(database instanceof SQLiteDatabase)) {
                cursor = database.rawQuery(sql, null);
            } else {
                cursor = SQLiteInstrumentation.rawQuery(database, sql, null);
            }

            int columnIndex = cursor.getColumnIndex(column);
            if (columnIndex != -1) {
                return true;
            }
        } catch (SQLiteException e) {
            // Table doesn't exist
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
}
