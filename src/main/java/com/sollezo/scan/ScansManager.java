/*
 * Keeps the local scan records in step with a remote sync service through one process-wide
 * instance that holds the application context. Local edits (category change, deletion) write
 * through ScansQueries, notify observers registered for "scan" and raise a modified flag. The two
 * JSON builders then export each scan's category or deletion state keyed by UUID. The two update
 * methods merge server values back in, applying a value only when its timestamp is not older than
 * the stored one. The list ETag is cached in memory and persisted in shared preferences, and
 * startNewScanCallTask hands scans still lacking details to a background NewScanIDTask.
 */
package com.sollezo.scan;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.sollezo.ApplicationManager;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.scan.communication.NewScanIDTask;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.user_database.UserDatabaseHelper;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class ScansManager {
    /**
     * Created lazily by getInstance and null until the first call.
     */
    private static ScansManager sInstance = null;
    /**
     * In-memory copy of the list ETag; when it is null or empty, getScansListEtag falls back to
     * the persisted value.
     */
    private String scansListEtag;
    private ScansQueries scansQueries;
    /**
     * Raised by changeCategory and never cleared in this class, so it stays true until a caller
     * passes false to the setter.
     */
    private boolean scansCategoryModified = false;
    /**
     * Raised by markScanAsDeleted and, like the category flag, reset only through its setter.
     */
    private boolean scansDeletionModified = false;
    private UserDatabaseHelper userDatabaseHelper;
    /**
     * Holds only SCAN, the single alias that getJsonObjectForCategoryEntity exports.
     */
    static public String[] categoryEntities = {
            DatabaseEntityHelper.DatabaseEntityAliases.SCAN.name()
    };
    static public String[] deletionEntities = {
            DatabaseEntityHelper.DatabaseEntityAliases.SCAN.name()
    };

    /**
     * Keys read from each per-scan entry of a sync payload; the timestamp arrives in seconds and
     * is scaled to milliseconds when read.
     */
    static public String TIMESTAMP_KEY = "timestamp";
    static public String VALUE_KEY = "value";
    static public String DELETED_KEY = "deleted";

    /**
     * Weak so the singleton does not keep a context alive; getInstance stores the application
     * context here.
     */
    private final WeakReference<Context> contextReference;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both passed the first check from each constructing one.
     * The context argument matters only on the first call.
     */
    public static ScansManager getInstance(final Context context) {
        if (sInstance == null) {
            synchronized (ScansManager.class) {
                if (sInstance == null) {
                    sInstance = new ScansManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private ScansManager(final Context context) {
        contextReference = new WeakReference<>(context);
    }

    /**
     * Prefers the in-memory value; otherwise reads SYNC_SCANS_ETAG from preferences, which yields
     * null if it was never stored.
     */
    public String getScansListEtag() {
        if (!TextUtils.isEmpty(scansListEtag))
            return scansListEtag;

        return ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().getString("SYNC_SCANS_ETAG", null);
    }

    /**
     * Updates memory and preferences together so the ETag survives a restart; apply writes to disk
     * asynchronously.
     */
    public void setScansListEtag(final String scanListEtag){
        this.scansListEtag = scanListEtag;
        ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().edit().putString("SYNC_SCANS_ETAG", this.scansListEtag).apply();
    }

    /**
     * Resolved on first use and reused afterwards.
     */
    private UserDatabaseHelper getUserDatabaseHelper() {
        if (userDatabaseHelper == null) {
            userDatabaseHelper = UserDatabaseHelper.getInstance(contextReference.get());
        }
        return userDatabaseHelper;
    }

    private ScansQueries getScansQueries() {
        if (scansQueries == null) {
            scansQueries = ScansQueries.getInstance(contextReference.get());
        }
        return scansQueries;
    }

    public boolean isScansCategoryModified() {
        return scansCategoryModified;
    }

    public void setScansCategoryModified(boolean modified) {
        this.scansCategoryModified = modified;
    }

    public boolean isScansDeletionModified() {
        return scansDeletionModified;
    }

    public void setScansDeletionModified(boolean modified) {
        this.scansDeletionModified = modified;
    }

    /**
     * The row is written before observers are notified, so listeners that re-query already see the
     * deletion; the flag then marks deletion state as needing a push.
     */
    public void markScanAsDeleted(String scanUuid) {
        getScansQueries().markScanAsDeleted(scanUuid);
        getUserDatabaseHelper().notifyObserversOnUIThread("scan");
        setScansDeletionModified(true);
    }

    /**
     * Same order as markScanAsDeleted: write, notify, then flag category state as modified.
     */
    public void changeCategory(String scanUuid, String category) {
        getScansQueries().changeCategory(scanUuid, category);
        getUserDatabaseHelper().notifyObserversOnUIThread("scan");
        setScansCategoryModified(true);
    }

    /**
     * Collects every scan whose details are not yet fetched and starts one background task for all
     * of them; returns false without starting anything when the cursor is null or has no rows.
     */
    public boolean startNewScanCallTask(){
        List<Scan> scans = new ArrayList<Scan>();

        final Cursor newScansCursor = ScansQueries.getInstance(contextReference.get()).getNoDetailsFetchedScansCursor();
        if (newScansCursor == null) {
            return false;
        }

        if(!newScansCursor.moveToFirst()){
            newScansCursor.close();
            return false;
        }
        // The moveToFirst check already moved onto row one, so the cursor is rewound to before it;
        // without this the loop would skip the first row.
        newScansCursor.moveToPosition(-1);
        while (newScansCursor.moveToNext()) {
            final Scan scan = ScanUtils.getScanFromCursor(newScansCursor);
            // Rows that cannot be turned into a Scan are skipped instead of aborting the batch.
            if (scan == null) continue;
            scans.add(scan);
        }
        newScansCursor.close();

        NewScanIDTask newScanTask = new NewScanIDTask(contextReference.get(), scans);
        // Runs on the thread pool executor, so this task can run alongside others rather than
        // queuing behind them on the serial default executor.
        AsyncTaskInstrumentation.executeOnExecutor(newScanTask, AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

        return true;
    }

    /**
     * Returns an object mapping each scan UUID to its category JSON, e.g. two scans give {"uuidA":
     * {...}, "uuidB": {...}}; null, NONE or any alias other than SCAN yields an empty object.
     */
    public JSONObject getJsonObjectForCategoryEntity(DatabaseEntityHelper.DatabaseEntityAliases categoryEntityName) {
        JSONObject scanCategoriesObject = new JSONObject();
        if (categoryEntityName == null )
            return scanCategoriesObject;

        if (categoryEntityName.equals(DatabaseEntityHelper.DatabaseEntityAliases.NONE))
            return scanCategoriesObject;

        switch (categoryEntityName) {
            case SCAN: {
                final Cursor scansCursor = ScansQueries.getInstance(contextReference.get()).getScansCursor();
                if (scansCursor == null) { break; }
                if(!scansCursor.moveToFirst()) { scansCursor.close(); break; }

                scansCursor.moveToPosition(-1);
                while (scansCursor.moveToNext()) {
                    final Scan scan = ScanUtils.getScanFromCursor(scansCursor);
                    // A scan without a UUID has no key to be stored under, so it is left out; a
                    // JSONException on one scan drops only that scan.
                    if (scan == null || scan.getUuid() == null) { continue; }

                    try {
                        final JSONObject scanObject = scan.toCategoryJSONObject();
                        scanCategoriesObject.put(scan.getUuid(), scanObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                scansCursor.close();
            } break;
        }

        return scanCategoriesObject;
    }

    /**
     * Same cursor walk as the category export, but each value comes from toDeletionJSONObject.
     */
    public JSONObject getJsonObjectForDeletionEntity(DatabaseEntityHelper.DatabaseEntityAliases deletionEntityName) {
        JSONObject scanDeletionsObject = new JSONObject();
        if (deletionEntityName == null)
            return scanDeletionsObject;

        if (deletionEntityName.equals(DatabaseEntityHelper.DatabaseEntityAliases.NONE))
            return scanDeletionsObject;

        switch (deletionEntityName) {
            case SCAN: {
                final Cursor scansCursor = ScansQueries.getInstance(contextReference.get()).getScansCursor();
                if (scansCursor == null) { break; }
                if(!scansCursor.moveToFirst()) { scansCursor.close(); break; }

                scansCursor.moveToPosition(-1);
                while (scansCursor.moveToNext()) {
                    final Scan scan = ScanUtils.getScanFromCursor(scansCursor);
                    if (scan == null || scan.getUuid() == null) { continue; }

                    try {
                        final JSONObject scanObject = scan.toDeletionJSONObject();
                        scanDeletionsObject.put(scan.getUuid(), scanObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                scansCursor.close();
            } break;
        }

        return scanDeletionsObject;
    }

    /**
     * Merges a payload shaped {entityName: {scanUuid: {timestamp, value}}}. Entity names resolving
     * to NONE are skipped, and UUIDs with no local scan are ignored. A malformed entry throws,
     * which stops the merge and returns false, while scans already written keep their new values.
     */
    public boolean updateCategoriesAfterSync(JSONObject categoriesObject) {
        final Iterator<String> categories = categoriesObject.keys();
        try {
            while (categories.hasNext()) {
                final String entityName = categories.next();
                DatabaseEntityHelper.DatabaseEntityAliases databaseEntityAlias = DatabaseEntityHelper.resolveToDatabaseEntity(entityName);
                if (databaseEntityAlias.equals(DatabaseEntityHelper.DatabaseEntityAliases.NONE))
                    continue;

                if (databaseEntityAlias.equals(DatabaseEntityHelper.DatabaseEntityAliases.SCAN)) {
                    final JSONObject scanCategoriesObject = categoriesObject.getJSONObject(entityName);
                    final Iterator<String> scanCategories = scanCategoriesObject.keys();
                    while (scanCategories.hasNext()) {
                        final String scanUuid = scanCategories.next();
                        final JSONObject valueObject = scanCategoriesObject.getJSONObject(scanUuid);
                        // Seconds are scaled to milliseconds to match timestamps stored by this
                        // merge, e.g. 1500 becomes 1500000.
                        final long timestamp = valueObject.getLong(ScansManager.TIMESTAMP_KEY) * 1000;
                        // An explicit JSON null clears the category; reading it with getString
                        // would instead store the text "null".
                        final String category = valueObject.isNull(ScansManager.VALUE_KEY) ? null : valueObject.getString(ScansManager.VALUE_KEY);
                        Scan scan = ScansQueries.getInstance(contextReference.get()).getScanFromUuid(scanUuid);

                        if (scan != null) {
                            // The server value wins when its timestamp is equal to or newer than
                            // the local one, so a tie goes to the server; an older server value is
                            // ignored.
                            if (scan.getSyncCategoryTimestamp() <= timestamp) {
                                scan.setCategory(category);
                                scan.setSyncCategoryTimestamp(timestamp);

                                // update internal category
                                ScansQueries.getInstance(contextReference.get()).insertOrUpdateScan(scan);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Mirrors updateCategoriesAfterSync for the deleted flag; a missing or non-boolean deleted
     * entry throws and ends the merge with false.
     */
    public boolean updateDeletionsAfterSync(JSONObject deletionsObject) {
        final Iterator<String> deletions = deletionsObject.keys();
        try {
            while (deletions.hasNext()) {
                final String entityName = deletions.next();
                DatabaseEntityHelper.DatabaseEntityAliases databaseEntityAlias = DatabaseEntityHelper.resolveToDatabaseEntity(entityName);
                if (databaseEntityAlias.equals(DatabaseEntityHelper.DatabaseEntityAliases.NONE))
                    continue;

                if (databaseEntityAlias.equals(DatabaseEntityHelper.DatabaseEntityAliases.SCAN)) {
                    final JSONObject scanDeletionsObject = deletionsObject.getJSONObject(entityName);
                    final Iterator<String> scanDeletions = scanDeletionsObject.keys();
                    while (scanDeletions.hasNext()) {
                        final String scanUuid = scanDeletions.next();
                        final JSONObject valueObject = scanDeletionsObject.getJSONObject(scanUuid);
                        final long timestamp = valueObject.getLong(ScansManager.TIMESTAMP_KEY) * 1000;
                        final boolean deleted = valueObject.getBoolean(ScansManager.DELETED_KEY);
                        Scan scan = ScansQueries.getInstance(contextReference.get()).getScanFromUuid(scanUuid);

                        if (scan != null) {
                            // Same rule as for categories: equal or newer server timestamps
                            // overwrite the local deletion state.
                            if (scan.getSyncDeletionTimestamp() <= timestamp) {
                                scan.setDeleted(deleted);
                                scan.setSyncDeletionTimestamp(timestamp);

                                // update internal deletion state
                                ScansQueries.getInstance(contextReference.get()).insertOrUpdateScan(scan);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //region Sync

    public void performSync(final boolean isAppToForeground) {
        // Nothing is scheduled when SyncManager refuses a content sync; otherwise coming to the
        // foreground syncs at once and other triggers wait 30000 ms.
        if (!SyncManager.getInstance(contextReference.get()).canPerformContentSync())
            return;

        // The no-argument Handler binds to the calling thread's Looper, so the delayed sync runs
        // on that thread.
        final Handler handler = new Handler();
        handler.postDelayed(() -> startContentSync(isAppToForeground), isAppToForeground ? 0 : 30000);
    }

    private void startContentSync(final boolean isAppToForeground) {
        SyncManager.getInstance(contextReference.get()).startSync(isAppToForeground);
    }

    //endregion

    public boolean isScanAccepted(final String uuid) {
        // A null UUID is rejected; otherwise the accepted prefixes depend on which app
        // configuration is active.
        if (uuid == null)
            return false;

        if (AppConfigurationProvider.isGlobitApp()) {
            return uuid.startsWith("2202") || uuid.startsWith("2201");
        } else {
            return uuid.startsWith("sollezo_badge_");
        }
    }
}
