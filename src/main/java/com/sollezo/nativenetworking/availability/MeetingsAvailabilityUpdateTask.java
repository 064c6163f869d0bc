package com.sollezo.nativenetworking.availability;

import android.content.Context;
import android.os.AsyncTask;

import com.sollezo.constants.NetworkingConstants;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.communication.NetworkingApiRequest;
import com.sollezo.utils.BroadcastUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MeetingAvailability;

/**
 * Replaces the logged attendee's blocked meeting slots of the current event on the server,
 * PUT /v1/networks/{key}/me/availability?event_uuid={E} with
 * {"blocked_time_spans":[{"start_time":S,"end_time":E}, …]} in seconds, the form the fetch answers
 * with. Broadcasts ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED with a NetworkResult under
 * "BROADCAST_PARAM": Succeeded, Invalid when the server refused the session token (401), and
 * RequestFailed for anything else.
 */
public class MeetingsAvailabilityUpdateTask extends AsyncTask<Void, Void, NetworkingConstants.NetworkResult> {

    private final Context context;
    private final JSONObject body;

    /**
     * The slots are read here, on the calling thread, so later toggles on the screen's list do not
     * change what is sent.
     */
    public MeetingsAvailabilityUpdateTask(Context context, ArrayList<MeetingAvailability> blockedSlots) {
        this.context = context.getApplicationContext();
        this.body = buildBody(blockedSlots);
    }

    static JSONObject buildBody(ArrayList<MeetingAvailability> blockedSlots) {
        JSONObject jsonBody = new JSONObject();
        try {
            JSONArray spans = new JSONArray();
            if (blockedSlots != null) {
                for (MeetingAvailability slot : blockedSlots) {
                    JSONObject span = new JSONObject();
                    span.put("start_time", slot.getStartTime() / 1000);
                    span.put("end_time", slot.getEndTime() / 1000);
                    spans.put(span);
                }
            }
            jsonBody.put("blocked_time_spans", spans);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonBody;
    }

    @Override
    protected NetworkingConstants.NetworkResult doInBackground(Void... params) {
        String path = FetchLoggedAttendeeMeetingsAvailabilityFromServerTask.getAvailabilityPath();
        if (path == null) {
            return NetworkingConstants.NetworkResult.RequestFailed;
        }

        NetworkingApiRequest request = new NetworkingApiRequest(context, "PUT", path).withSessionToken().withJsonBody(body).execute();
        if (request.isSuccessful()) {
            return NetworkingConstants.NetworkResult.Succeeded;
        }
        if (request.isUnauthorized()) {
            return NetworkingConstants.NetworkResult.Invalid;
        }
        return NetworkingConstants.NetworkResult.RequestFailed;
    }

    @Override
    protected void onPostExecute(NetworkingConstants.NetworkResult result) {
        BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED, result);
    }
}
