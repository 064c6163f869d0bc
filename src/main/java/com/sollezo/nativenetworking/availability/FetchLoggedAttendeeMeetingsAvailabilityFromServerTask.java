package com.sollezo.nativenetworking.availability;

import android.content.Context;
import android.os.AsyncTask;

import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.utils.BroadcastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the logged attendee's meeting availability for the current event and broadcasts the raw
 * JSON ({"availability":{"event_time_spans":[…],"blocked_time_spans":[…]}}) as
 * LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER, under "BROADCAST_PARAM". Any failure (no
 * event, no answer, an error status, a body without "availability") is broadcast as
 * LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE.
 */
public class FetchLoggedAttendeeMeetingsAvailabilityFromServerTask extends AsyncTask<Void, Void, String> {

    private final Context context;

    public FetchLoggedAttendeeMeetingsAvailabilityFromServerTask(Context context) {
        // The task may outlive the screen that started it.
        this.context = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(Void... params) {
        MeetingsAvailabilityRequest.Result result = MeetingsAvailabilityRequest.newFetchRequest(context).execute();
        if (!result.isSuccessful() || result.body == null) {
            return null;
        }

        try {
            // Only an answer the availability screen can read counts as fetched.
            if (new JSONObject(result.body).optJSONObject("availability") == null) {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result.body;
    }

    @Override
    protected void onPostExecute(String availabilityJson) {
        if (availabilityJson == null) {
            BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE);
        } else {
            BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER, availabilityJson);
        }
    }
}
