package com.sollezo.nativenetworking.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sollezo.Installation;
import com.sollezo.LocalizationManager;
import com.sollezo.nativenetworking.NetworkingManager;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Registers this installation with the attendee API for networking notifications after a login,
 * or unregisters it on logout. The session token is taken when the task is made: logout clears it
 * right after starting the unregistration. Without a token there is nothing to do.
 */
public class NetworkingDeviceTask extends AsyncTask<Void, Void, Boolean> {

    public enum ACTION {
        REGISTER,
        UNREGISTER
    }

    // We need weak references so we avoid leaking the activity.
    private final WeakReference<Context> contextReference;
    private final ACTION action;
    private final String sessionToken;

    public NetworkingDeviceTask(Context context, ACTION action) {
        this.contextReference = new WeakReference<>(context);
        this.action = action;
        this.sessionToken = context != null ? NetworkingManager.getInstance(context).getSessionToken() : null;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Context context = contextReference.get();
        if (context == null || TextUtils.isEmpty(sessionToken)) {
            return false;
        }

        try {
            String deviceId = Installation.id();
            NetworkingApiRequest request;
            if (action == ACTION.REGISTER) {
                JSONObject body = new JSONObject();
                body.put("device_id", deviceId);
                body.put("platform", "android");
                body.put("language", LocalizationManager.getDeviceLanguage());
                request = new NetworkingApiRequest(context, "POST", "devices").withJsonBody(body);
            } else {
                request = new NetworkingApiRequest(context, "DELETE", "devices/" + deviceId);
            }
            return request.withSessionToken(sessionToken).execute().isSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
