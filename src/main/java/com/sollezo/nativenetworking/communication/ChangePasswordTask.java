package com.sollezo.nativenetworking.communication;

import android.content.Context;
import android.os.AsyncTask;

import com.sollezo.constants.NetworkingConstants.NetworkResult;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.utils.BroadcastUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Changes the logged attendee's password. The result goes out as CHANGE_PASSWORD_FINISHED with
 * the NetworkResult under "BROADCAST_PARAM": Succeeded; Invalid when the current password is
 * wrong; Failed when the API no longer accepts the session (the token is then dropped, so the
 * screen sends the attendee back to login); RequestFailed otherwise.
 */
public class ChangePasswordTask extends AsyncTask<Void, Void, NetworkResult> {

    // We need weak references so we avoid leaking the activity.
    private final WeakReference<Context> contextReference;
    private final String oldPassword;
    private final String newPassword;

    public ChangePasswordTask(Context context, String oldPassword, String newPassword) {
        this.contextReference = new WeakReference<>(context);
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {
        Context context = contextReference.get();
        if (context == null) {
            return NetworkResult.RequestFailed;
        }

        NetworkingApiRequest request;
        try {
            JSONObject body = new JSONObject();
            body.put("old_password", oldPassword);
            body.put("new_password", newPassword);
            request = new NetworkingApiRequest(context, "PUT", "auth/password")
                    .withSessionToken()
                    .withJsonBody(body)
                    .execute();
        } catch (Exception e) {
            e.printStackTrace();
            return NetworkResult.RequestFailed;
        }

        if (request.isSuccessful()) {
            return NetworkResult.Succeeded;
        }

        switch (request.getStatusCode()) {
            case 401:
                NetworkingManager.getInstance(context).setSessionToken(null);
                return NetworkResult.Failed;
            case 400:
            case 403:
            case 422:
                return NetworkResult.Invalid;
            default:
                return NetworkResult.RequestFailed;
        }
    }

    @Override
    protected void onPostExecute(NetworkResult networkResult) {
        BroadcastUtils.sendBroadcastWithResult(BroadcastEventAction.CHANGE_PASSWORD_FINISHED, networkResult);
    }
}
