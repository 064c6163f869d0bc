package com.sollezo.nativenetworking.communication;

import android.app.Activity;
import android.os.AsyncTask;

import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.nativenetworking.NetworkingLogoutUtils;
import com.sollezo.utils.BroadcastUtils;

import java.lang.ref.WeakReference;

/**
 * Ends the session on the attendee API, then logs the attendee out on the device whatever the
 * API answered, so nobody stays logged in on a device that is offline. LOGOUT_SUCCESSFUL tells
 * that the API ended the session too, LOGOUT_FAILED that it could not be reached.
 */
public class NetworkingLogoutTask extends AsyncTask<Void, Void, Boolean> {

    // We need weak references so we avoid leaking the activity.
    private final WeakReference<Activity> activityReference;

    public NetworkingLogoutTask(Activity activity) {
        this.activityReference = new WeakReference<>(activity);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Activity activity = activityReference.get();
        if (activity == null) {
            return false;
        }

        NetworkingApiRequest request = new NetworkingApiRequest(activity, "DELETE", "auth/session")
                .withSessionToken()
                .execute();
        // A session the API does not know any more is ended as well.
        return request.isSuccessful() || request.isUnauthorized();
    }

    @Override
    protected void onPostExecute(Boolean loggedOut) {
        Activity activity = activityReference.get();
        if (activity != null) {
            NetworkingLogoutUtils.logoutUser(activity);
        }

        BroadcastUtils.sendBroadcastEvent(loggedOut ? BroadcastEventAction.LOGOUT_SUCCESSFUL : BroadcastEventAction.LOGOUT_FAILED);
    }
}
