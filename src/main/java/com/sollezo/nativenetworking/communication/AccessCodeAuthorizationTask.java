package com.sollezo.nativenetworking.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sollezo.constants.NetworkingConstants.NetworkResult;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.utils.BroadcastUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Checks an access code with the attendee API. Before login the code is checked for the
 * temporary session, which the sign-up then presents; a logged attendee who lacks access to a
 * closed networking sends the code with the session token, and the code opens the networking for
 * that account. A code the API accepts marks the access-code step as done.
 *
 * The result goes out as ACCESS_CODE_AUTHENTICATION_FINISHED (or
 * ACCESS_CODE_CLOSED_NETWORKING_AUTHENTICATION_FINISHED when the session token was used) with the
 * NetworkResult under "BROADCAST_PARAM" and the server's error text, if any, under
 * "BROADCAST_SECOND_PARAM".
 */
public class AccessCodeAuthorizationTask extends AsyncTask<Void, Void, NetworkResult> {

    // We need weak references so we avoid leaking the activity.
    private final WeakReference<Context> contextReference;
    private final String accessCode;
    private final boolean authWithSessionToken;
    private String errorMessage;

    public AccessCodeAuthorizationTask(Context context, String accessCode, boolean authWithSessionToken) {
        this.contextReference = new WeakReference<>(context);
        this.accessCode = accessCode;
        this.authWithSessionToken = authWithSessionToken;
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {
        Context context = contextReference.get();
        if (context == null) {
            return NetworkResult.RequestFailed;
        }

        NetworkingManager networkingManager = NetworkingManager.getInstance(context);
        String sessionToken = authWithSessionToken ? networkingManager.getSessionToken() : networkingManager.getSessionId();

        NetworkingApiRequest request;
        try {
            JSONObject body = new JSONObject();
            body.put("access_code", accessCode != null ? accessCode.trim() : "");
            request = new NetworkingApiRequest(context, "POST", "auth/access_code")
                    .withSessionToken(sessionToken)
                    .withJsonBody(body)
                    .execute();
        } catch (Exception e) {
            e.printStackTrace();
            return NetworkResult.RequestFailed;
        }

        errorMessage = request.getErrorMessage();

        if (request.isSuccessful()) {
            networkingManager.setAccessCodeAuthenticationSuccessful(true);
            return NetworkResult.Succeeded;
        }

        int statusCode = request.getStatusCode();
        if (statusCode == -1 || statusCode >= 500) {
            return NetworkResult.RequestFailed;
        }
        return NetworkResult.Invalid;
    }

    @Override
    protected void onPostExecute(NetworkResult networkResult) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("BROADCAST_PARAM", networkResult);
        bundle.putString("BROADCAST_SECOND_PARAM", errorMessage);

        BroadcastUtils.sendBroadcastWithBundle(authWithSessionToken
                ? BroadcastEventAction.ACCESS_CODE_CLOSED_NETWORKING_AUTHENTICATION_FINISHED
                : BroadcastEventAction.ACCESS_CODE_AUTHENTICATION_FINISHED, bundle);
    }
}
