/*
 * Fetches the Firebase instance-ID token, compares it with the token last saved in shared
 * preferences, saves it when it differs, and reports the outcome to a single observer. The
 * observer has to be set before init, since a result arriving without one is only logged. Success
 * is reported from AsyncTask's background executor; failure is reported directly on the completion
 * listener's thread.
 */
package com.sollezo.push.amazon;

import android.content.Context;
import android.os.AsyncTask;

import com.sollezo.ApplicationManager;
import com.sollezo.logging.inapp.OnScreenLogging;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

/**
 * Helper class to pass to the PushManager class for obtaining the current device Push Token
 * from GCM
 */
public class GCMTokenHelper {

    private Context context;

    /**
     * Callback to pass on the new token to the observer
     */
    public interface GCMTokenUpdateObserver {
        void onGCMTokenUpdate(String token, boolean changed);

        void onGCMTokenUpdateFailed();
    }

    private GCMTokenUpdateObserver observer;

    /**
     * GCM push token.
     */
    private volatile String token;

    GCMTokenHelper(Context context) {
        this.context = context;
        // Starts from the saved token, or the empty string when none was saved, so on a first
        // fetch any non-empty token counts as a change.
        token = ApplicationManager.getInstance(context)
                .getAppSharedPreferences()
                .getString(AWSConfiguration.SHARED_PREFS_DEVICE_TOKEN, "");
    }

    /**
     * Initializes this helper to query the current GCM token. Once it is received, PushManager
     * will be notified through the observer
     */
    public void init() {
        fetchToken();
    }

    synchronized void setObserver(GCMTokenUpdateObserver observer) {
        this.observer = observer;
    }

    private synchronized void fetchToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> onTokenTaskComplete(task));
    }

    private void onTokenTaskComplete(Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
            OnScreenLogging.logOnScreen(context, "Unable to register with GCM.");
            android.util.Log.d("SNS", "Unable to register with GCM.");

            if (observer != null) {
                observer.onGCMTokenUpdateFailed();
            }
            return;
        }
        final String latestToken = task.getResult().getToken();
        OnScreenLogging.logOnScreen(context, "Current GCM Device Token:" + latestToken);
        android.util.Log.d("SNS", "Current GCM Device Token:" + latestToken);

        // Example: saved "abc" and fetched "abc" gives false; fetched "xyz", or null on either
        // side, gives true.
        boolean tokenChanged = (this.token == null || latestToken == null || !latestToken.equals(this.token));

        if (tokenChanged) {
            OnScreenLogging.logOnScreen(context, "GCM Device Token changed from: " + this.token);
            android.util.Log.d("SNS", "GCM Device Token changed from: " + this.token);
            this.token = latestToken;
            ApplicationManager.getInstance(context)
                    .getAppSharedPreferences()
                    .edit()
                    .putString(AWSConfiguration.SHARED_PREFS_DEVICE_TOKEN, this.token)
                    .apply();
        }

        boolean finalTokenChanged = tokenChanged;
        // Moves the callback onto AsyncTask's shared background executor, so PushManager's
        // blocking SNS requests do not run on the thread that delivered the task result.
        AsyncTask.execute(() -> notifyObserver(finalTokenChanged));
    }

    private void notifyObserver(boolean changed) {
        if (observer != null) {
            // Sends the field, which equals the fetched token here: it was just assigned when
            // changed and was already equal otherwise.
            observer.onGCMTokenUpdate(token, changed);
        }
    }

    String getToken() {
        return token;
    }
}
