package com.sollezo.nativenetworking.communication;

import android.content.Context;
import android.os.AsyncTask;

import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.interfaces.SettingsPreferenceListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Tells the attendee API whether the logged attendee wants e-mail notifications. Only a change
 * the API accepted is stored in the settings (as the inverse of the opt-out); a failure is
 * reported to the listener, which puts its checkbox back.
 */
public class EmailOptOutUpdateTask extends AsyncTask<Void, Void, Boolean> {

    // We need weak references so we avoid leaking the activity.
    private final WeakReference<Context> contextReference;
    private final boolean shouldOptOutEmail;
    private final SettingsPreferenceListener listener;

    public EmailOptOutUpdateTask(Context context, boolean shouldOptOutEmail, SettingsPreferenceListener listener) {
        this.contextReference = new WeakReference<>(context);
        this.shouldOptOutEmail = shouldOptOutEmail;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Context context = contextReference.get();
        if (context == null) {
            return false;
        }

        try {
            JSONObject body = new JSONObject();
            body.put("email_opted_out", shouldOptOutEmail);
            NetworkingApiRequest request = new NetworkingApiRequest(context, "PUT", "me/email_opt_out")
                    .withSessionToken()
                    .withJsonBody(body)
                    .execute();
            return request.isSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        if (succeeded) {
            EventsManager.getInstance().setEmailNotificationsEnabled(!shouldOptOutEmail);
        } else if (listener != null) {
            listener.onEmailOptOutFailed();
        }
    }
}
