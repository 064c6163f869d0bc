/*
 * Manages favorites sync settings and starts sync runs. Its flags for sync enabled and for which
 * reminders have been shown, the last sync timestamp and the device id live in the app's shared
 * preferences, reached through ApplicationManager. startSync launches a SyncFavoritesDownloadTask
 * when the feature is enabled, the network is up and sync is on. Otherwise it may show a login or
 * offline reminder dialog and broadcasts SYNC_FAILED. A one-shot timer can run startSync after 30
 * seconds, and the finished and failed paths both stop that timer before broadcasting.
 */
package com.sollezo.favorites.sync;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sollezo.ApplicationManager;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.DateTimeUtils;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.lang.ref.WeakReference;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

@Instrumented
public class SyncManager {

    public static String FAVORITES_KEY_PARAMETER = "favorites";
    public static String NOTES_KEY_PARAMETER = "notes";
    public static String DELETION_KEY_PARAMETER = "deletions";
    public static String LAST_SYNC_KEY_PARAMETER = "last_sync";
    public static String DEVICE_KEY_PARAMETER = "device_id";
    public static String CATEGORIES_KEY_PARAMETER = "categories";

    /**
     * Held weakly; most accessors return a default value when it has been cleared.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile SyncManager instance;

    /**
     * Non-null only while a delayed sync is scheduled; startSyncTaskWithTimer treats it as the
     * already-scheduled marker.
     */
    private Timer syncTimer;
    private TimerTask syncTimerTask;

    private SyncManager(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public static SyncManager getInstance(Context context) {

        if (instance == null) {
            synchronized (NetworkingManager.class) {
                if (instance == null) {
                    // The context is stored as given, and contexts passed on later calls are
                    // ignored.
                    instance = new SyncManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Restores defaults: sync on, both reminder flags cleared so the dialogs can appear again, and
     * the last sync timestamp set to zero.
     */
    public void resetSyncManager() {
        setSyncEnabled(true);
        setSyncOfflineReminderDisplayed(false);
        setSyncLoginReminderDisplayed(false);
        setLastSyncTimestamp(0);
    }

    public boolean isSyncEnabled() {

        if( contextRef.get() == null) {
            return false;
        }

        // Defaults to true, so sync stays on until it is turned off explicitly.
        return ( ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().getBoolean("PREFERENCE_SYNC", true) );
    }

    public void setSyncEnabled(boolean on) {

        if ( contextRef.get() == null) {
            return;
        }

        // apply writes to disk in the background, but later reads through the same preferences see
        // the new value at once.
        ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().edit().putBoolean("PREFERENCE_SYNC", on).apply();
    }

    /**
     * Returns false when the context is gone, which lets the offline reminder show again.
     */
    private boolean isSyncOfflineReminderDisplayed() {
        return ( contextRef.get() != null && ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().getBoolean("SHARED_PREFERENCE_SYNC_OFFLINE_REMINDER", false) );
    }

    public void setSyncOfflineReminderDisplayed(boolean displayed) {
        if ( contextRef.get() == null) {
            return;
        }

        ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().edit().putBoolean("SHARED_PREFERENCE_SYNC_OFFLINE_REMINDER", displayed).apply();
    }

    private boolean isSyncLoginReminderDisplayed() {
        return ( contextRef.get() != null && ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().getBoolean("SHARED_PREFERENCE_SYNC_LOGIN_REMINDER", false) );
    }

    private void setSyncLoginReminderDisplayed(boolean displayed) {
        if ( contextRef.get() == null) {
            return;
        }

        ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().edit().putBoolean("SHARED_PREFERENCE_SYNC_LOGIN_REMINDER", displayed).apply();
    }

    /**
     * Formats the stored timestamp in the device's default time zone; with no sync recorded, it
     * formats 0.
     */
    public String getLastSyncDateAndTime() {

        if(contextRef.get() == null) {
            return "";
        }

        long timestamp = getLastSyncTimestamp();
        return DateTimeUtils.fromMillisToDate(contextRef.get(), timestamp, TimeZone.getDefault());
    }

    public long getLastSyncTimestamp() {
        // Returns 0 when nothing was stored, which is also the value resetSyncManager writes.
        return ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().getLong("SHARED_PREFERENCE_LAST_SYNC_TIMESTAMP", 0);
    }

    public void setLastSyncTimestamp(long timestamp) {
        if (contextRef.get() == null) {
            return;
        }

        ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().edit().putLong("SHARED_PREFERENCE_LAST_SYNC_TIMESTAMP", timestamp).apply();
    }

    public String getSyncDevice() {
        if ( contextRef.get() == null) {
            return "";
        }

        // Returns null when no device was stored, and "" only when the context is gone.
        return ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().getString("SHARED_PREFERENCE_SYNC_DEVICE", null);
    }

    public void setSyncDevice(String device) {
        if ( contextRef.get() == null) {
            return;
        }

        ApplicationManager.getInstance(contextRef.get()).getAppSharedPreferences().edit().putString("SHARED_PREFERENCE_SYNC_DEVICE", device).apply();
    }

    /**
     * All three must hold: the feature is enabled in the app configuration, the network is
     * connected, and sync is on. Attendee login is not checked here.
     */
    public boolean canPerformContentSync() {
        return AppConfigurationProvider.isNetworkingAttendeeManagementEnabled() &&
                NetworkStateManager.getInstance().isConnectedToNetwork(contextRef.get()) &&
                isSyncEnabled();
    }

    /**
     * True when sync cannot run because the feature is disabled, the attendee is not logged in, or
     * there is no network. The user's sync setting plays no part, and the result becomes the
     * showDialogs flag of SYNC_FAILED.
     */
    private boolean isContentSyncUnavailable() {

        if(!AppConfigurationProvider.isNetworkingAttendeeManagementEnabled()) {
            return true;
        }

        boolean logged = ( NetworkingManager.getInstance(contextRef.get()).isAttendeeLogged() );
        if(!logged) {
            return true;
        }

        boolean isInternetAvailable = NetworkStateManager.getInstance().isConnectedToNetwork(contextRef.get());
        if(!isInternetAvailable) {
            return true;
        }

        return false;
    }

    /**
     * Returns true only when a dialog was shown. Each reminder appears once until its flag is
     * reset, unless forceDialogAlerts is set, which shows it again and broadcasts SYNC_FAILED
     * here. Login is checked before network, so a user who is both offline and logged out sees
     * only the login reminder.
     */
    public boolean showContentSyncDialog(Context context, boolean showSyncMessage, boolean forceDialogAlerts) {

        // Not canPerformContentSync(), which needs the network and so would never reach the
        // offline reminder below.
        if(showSyncMessage && AppConfigurationProvider.isNetworkingAttendeeManagementEnabled() && isSyncEnabled()) {

            boolean logged = ( NetworkingManager.getInstance(contextRef.get()).isAttendeeLogged() );

            boolean isInternetAvailable = NetworkStateManager.getInstance().isConnectedToNetwork(contextRef.get());

            if (!logged) {

                if(!isSyncLoginReminderDisplayed() || forceDialogAlerts) {

                    // The login dialog takes an Activity, so the context must be one whenever this
                    // branch is reached.
                    MegDialogManager.showSyncLoginReminderDialog((Activity) context);

                    if(!isSyncLoginReminderDisplayed()) {
                        this.setSyncLoginReminderDisplayed(true);
                    }

                    if(forceDialogAlerts) {
                        broadcastSyncFailed(true, showSyncMessage);
                    }

                    return true;
                }
            } else if (!isInternetAvailable) {

                if(!isSyncOfflineReminderDisplayed() || forceDialogAlerts) {

                    MegDialogManager.showSyncOfflineReminderDialog(context);

                    if(!isSyncOfflineReminderDisplayed()) {
                        this.setSyncOfflineReminderDisplayed(true);
                    }

                    if(forceDialogAlerts) {
                        broadcastSyncFailed(true, showSyncMessage);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Schedules a single startSync(true) 30000 ms later on the Timer's own thread. A call while
     * one is already scheduled does nothing.
     */
    public synchronized void startSyncTaskWithTimer() {

        if (syncTimer != null) {
            return;
        }

        syncTimer = new Timer();
        syncTimerTask = new TimerTask() {
            @Override
            public void run() {
                startSync(true);
            }
        };

        syncTimer.schedule(syncTimerTask, 30000);
    }

    /**
     * Cancels both the timer and its task, then clears the fields so the next
     * startSyncTaskWithTimer can schedule again. With nothing scheduled, it only clears fields
     * that are already null.
     */
    public synchronized void stopSyncTaskWithTimer() {

        if(syncTimer != null) {
            syncTimer.cancel();
        }

        if (syncTimerTask != null) {
            syncTimerTask.cancel();
        }

        syncTimer = null;
        syncTimerTask = null;
    }

    /**
     * On the success path, the download task runs on AsyncTask's shared thread pool through the
     * New Relic instrumentation wrapper.
     */
    public void startSync(boolean showSyncMessage) {

        if ( canPerformContentSync() ) {

            SyncFavoritesDownloadTask syncTask = new SyncFavoritesDownloadTask(contextRef.get(), showSyncMessage);
            Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
            AsyncTaskInstrumentation.executeOnExecutor(syncTask, executor, new Void[0]);

        } else {

            boolean syncUnavailable = isContentSyncUnavailable();

            // Because forceDialogAlerts is false, a dialog appears only if its reminder has not
            // been shown yet, and showContentSyncDialog broadcasts nothing itself; the single
            // SYNC_FAILED comes from the next line.
            showContentSyncDialog(contextRef.get(), showSyncMessage, false);

            broadcastSyncFailed(syncUnavailable, showSyncMessage);
        }
    }

    /**
     * Stops any delayed sync that is still scheduled, then broadcasts SYNC_FINISHED.
     */
    void onSyncFinished() {
        if(contextRef.get() == null) {
            return;
        }

        stopSyncTaskWithTimer();
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.SYNC_FINISHED);
    }

    void broadcastSyncFailed(boolean showDialogs, boolean showMessage) {
        if( contextRef.get() == null) {
            return;
        }

        stopSyncTaskWithTimer();

        // Receivers read showDialogs under BROADCAST_PARAM and showMessage under
        // BROADCAST_SECOND_PARAM.
        Bundle bundle = new Bundle();
        bundle.putBoolean("BROADCAST_PARAM", showDialogs);
        bundle.putBoolean("BROADCAST_SECOND_PARAM", showMessage);

        BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.SYNC_FAILED, bundle);
    }

    /**
     * Maps an entity type to its plural JSON key, so SESSION gives "sessions". Any other type
     * returns null, and a null entityType throws NullPointerException at the switch.
     */
    public String resolveToJsonObjectAlias(DatabaseEntityHelper.DatabaseEntityAliases entityType) {

        String key = null;

        switch(entityType) {

            case BOOTH:
                key = "booths";
                break;
            case PRODUCT:
                key = "products";
                break;
            case BRAND:
                key = "brands";
                break;
            case PERSON:
                key = "people";
                break;
            case DOCUMENT:
                key = "documents";
                break;
            case SESSION:
                key = "sessions";
                break;
            case ATTENDEES:
                key = "attendees";
                break;
            case SCAN:
                key= "scans";
                break;
            default:
                break;
        }

        return key;
    }
}
