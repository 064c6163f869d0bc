package com.sollezo.nativenetworking.availability;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.communication.NetworkingApiRequest;
import com.sollezo.utils.BroadcastUtils;

/**
 * Fetches the logged attendee's meeting availability for the current event,
 * GET /v1/networks/{key}/me/availability?event_uuid={E}, and broadcasts the raw answer
 * ({"availability":{"event_time_spans":[{start_time, end_time, interval}],
 * "blocked_time_spans":[{start_time, end_time}]}}, seconds) as
 * LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER under "BROADCAST_PARAM". Any failure (no
 * event, no answer, an error status, an answer without "availability") is broadcast as
 * LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE.
 */
public class FetchLoggedAttendeeMeetingsAvailabilityFromServerTask extends AsyncTask<Void, Void, String> {

    private final Context context;

    public FetchLoggedAttendeeMeetingsAvailabilityFromServerTask(Context context) {
        // The task may outlive the screen that started it.
        this.context = context.getApplicationContext();
    }

    /**
     * The availability path of the current event, or null without one.
     */
    static String getAvailabilityPath() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event == null) {
            return null;
        }
        return "me/availability?event_uuid=" + Uri.encode(event.getUuid());
    }

    @Override
    protected String doInBackground(Void... params) {
        String path = getAvailabilityPath();
        if (path == null) {
            return null;
        }

        NetworkingApiRequest request = new NetworkingApiRequest(context, "GET", path).withSessionToken().execute();
        // Only an answer the availability screen can read counts as fetched.
        if (!request.isSuccessful() || request.getResponseJson().optJSONObject("availability") == null) {
            return null;
        }
        return request.getResponseBody();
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
