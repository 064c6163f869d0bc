package com.sollezo.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.sollezo.database.DatabaseUtils;

/**
 * Open helper over one event's content database, the file that the event's "android_data"
 * package brings (DataConfiguration.getDatabasePath). The file ships with its tables and rows, so
 * nothing is created or migrated here; a new package version brings a new file instead.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance = null;

    /**
     * Absolute path of the database file. SQLiteOpenHelper takes it as the name, since a name
     * starting with a separator is used as a full path rather than inside the app's databases
     * folder.
     */
    private final String databasePath;

    private DatabaseHelper(Context context, String databasePath) {
        super(context, databasePath, null, DatabaseUtils.DATABASE_VERSION);
        this.databasePath = databasePath;
    }

    /**
     * One helper at a time: asking for another path (another event, or another language file of
     * the same event) closes the helper of the previous file first. Holds the application context
     * so the shared helper never pins an Activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context, String databasePath) {
        if (instance != null && !TextUtils.equals(instance.databasePath, databasePath)) {
            instance.close();
            instance = null;
        }
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext(), databasePath);
        }
        return instance;
    }

    /**
     * Closes the handle of the current helper, if any, so the file can be replaced. The next
     * getInstance builds a new helper.
     */
    static synchronized void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    public String getDatabasePath() {
        return databasePath;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The packaged file already holds every table. Only the version stamp is written, by
        // SQLiteOpenHelper itself, the first time the file is opened.
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Content updates replace the whole file, so there is nothing to migrate.
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // A file stamped with a higher version is still read as it is, instead of failing to open.
    }
}
