/*
 * Keeps one process-wide manager that starts background downloads of push messages and of a single
 * message's details. Each sync call first checks isSyncAllowed, which needs a non-empty
 * getAmazonSnsArn value and a network connection. Each kind of download keeps its own task
 * reference, so only one task of each kind runs at a time. A FINISHED task is replaced by a new
 * instance, since an AsyncTask can execute only once. The push-messages etag is written to and
 * read from the app's shared preferences under one key, so it survives restarts.
 */
package com.sollezo.push.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sollezo.ApplicationManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.interfaces.AsyncResponse;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.lang.ref.WeakReference;

@Instrumented
public class SyncMessagesManager {

    /**
     * volatile is required for the double-checked locking in getInstance, so another thread never
     * sees a partly constructed instance.
     */
    private static volatile SyncMessagesManager instance;

    /**
     * Holds the application context passed in by getInstance, not the caller's own context.
     */
    private final WeakReference<Context> context;

    private SyncDownloadPushMessagesTask downloadMessagesTask;
    private SyncDownloadPushMessageDetailsTask downloadDetailsTask;

    private String etag;

    private SyncMessagesManager(Context context) {
        this.context = new WeakReference<>(context);
    }

    /**
     * Double-checked locking: the first caller's context creates the instance, and the context
     * argument of every later call is ignored.
     */
    public static SyncMessagesManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SyncMessagesManager.class) {
                if (instance == null) {
                    instance = new SyncMessagesManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * A null or empty ARN, or no network, makes this false, and both sync methods then do nothing.
     */
    private boolean isSyncAllowed(){
        boolean syncAllowed = !TextUtils.isEmpty(ApplicationManager.getInstance(context.get()).getAmazonSnsArn()) &&
                NetworkStateManager.getInstance().isConnectedToNetwork(context.get());

        return syncAllowed;
    }

    /**
     * true means sync was allowed, not that a task started: if the previous task is PENDING or
     * RUNNING, nothing new is launched and true is still returned.
     */
    public boolean syncPushMessages(boolean isForceSync) {
        if(!isSyncAllowed()){
            return false;
        }
        // A task reaching FINISHED is dropped for a fresh one; AsyncTask.execute on an already-run
        // task would throw.
        if(downloadMessagesTask != null){
            if(downloadMessagesTask.getStatus() == AsyncTask.Status.FINISHED){
                downloadMessagesTask = new SyncDownloadPushMessagesTask(context.get());
                // The instrumentation wrapper runs the task on the shared thread pool, so it can
                // run in parallel with the details task.
                AsyncTaskInstrumentation.executeOnExecutor(downloadMessagesTask, AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
            }
        }else{
            downloadMessagesTask = new SyncDownloadPushMessagesTask(context.get());
            AsyncTaskInstrumentation.executeOnExecutor(downloadMessagesTask, AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
        }
        return true;
    }

    /**
     * A call made while the previous details task is still pending or running is dropped,
     * including its messageUuid, and its asyncListener is never called.
     */
    public void syncPushMessageDetails(boolean isForceSync, String messageUuid, AsyncResponse asyncListener) {
        if(!isSyncAllowed()){
            return;
        }
        if(downloadDetailsTask != null){
            if(downloadDetailsTask.getStatus() == AsyncTask.Status.FINISHED){
                downloadDetailsTask = new SyncDownloadPushMessageDetailsTask(context.get(), isForceSync, messageUuid);
                downloadDetailsTask.setAsyncResponseListener(asyncListener);
                AsyncTaskInstrumentation.executeOnExecutor(downloadDetailsTask, AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{});
            }
        }else{
            downloadDetailsTask = new SyncDownloadPushMessageDetailsTask(context.get(), isForceSync, messageUuid);
            downloadDetailsTask.setAsyncResponseListener(asyncListener);
            AsyncTaskInstrumentation.executeOnExecutor(downloadDetailsTask, AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{});
        }
    }

    boolean isAttendeeSyncEnabled() {
        return AppConfigurationProvider.isNetworkingAttendeeManagementEnabled() && NetworkingManager.getInstance(context.get()).isAttendeeLogged();
    }

    /**
     * Returns null until setPushMessagesEtag has stored a value.
     */
    String getPushMessagesEtag() {
        SharedPreferences preferences = ApplicationManager.getInstance(context.get()).getAppSharedPreferences();
        return preferences.getString("SYNC_PUSH_MESSAGES_ETAG", null);
    }

    public void setPushMessagesEtag(String etag) {
        this.etag = etag;
        // apply() writes to disk asynchronously; the in-memory field holds the same value right
        // away.
        ApplicationManager.getInstance(context.get()).getAppSharedPreferences().edit().putString("SYNC_PUSH_MESSAGES_ETAG", this.etag).apply();
    }

}
