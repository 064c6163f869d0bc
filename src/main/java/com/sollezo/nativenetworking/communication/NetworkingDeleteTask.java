package com.sollezo.nativenetworking.communication;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.nativenetworking.NetworkingLogoutUtils;
import com.sollezo.utils.BroadcastUtils;

import java.lang.ref.WeakReference;

/**
 * Deletes the logged attendee's networking account on the attendee API. Once the API deleted it,
 * the attendee is logged out on the device (DELETE_SUCCESSFUL); when it did not, the account and
 * the login stay and a toast tells the failure (DELETE_FAILED).
 */
public class NetworkingDeleteTask extends AsyncTask<Void, Void, Boolean> {

    // We need weak references so we avoid leaking the activity.
    private final WeakReference<Activity> activityReference;

    public NetworkingDeleteTask(Activity activity) {
        this.activityReference = new WeakReference<>(activity);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Activity activity = activityReference.get();
        if (activity == null) {
            return false;
        }

        NetworkingApiRequest request = new NetworkingApiRequest(activity, "DELETE", "me")
                .withSessionToken()
                .execute();
        return request.isSuccessful();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        Activity activity = activityReference.get();

        if (deleted) {
            if (activity != null) {
                NetworkingLogoutUtils.logoutUser(activity);
            }
            BroadcastUtils.sendBroadcastEvent(BroadcastEventAction.DELETE_SUCCESSFUL);
        } else {
            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(activity, LocalizationManager.getString("error_message_request_failed"), Toast.LENGTH_LONG).show();
            }
            BroadcastUtils.sendBroadcastEvent(BroadcastEventAction.DELETE_FAILED);
        }
    }
}
