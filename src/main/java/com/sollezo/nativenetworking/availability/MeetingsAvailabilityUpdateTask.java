package com.sollezo.nativenetworking.availability;

import android.content.Context;
import android.os.AsyncTask;

import com.sollezo.constants.NetworkingConstants;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.utils.BroadcastUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MeetingAvailability;

/**
 * Sends the logged attendee's blocked meeting slots for the current event, replacing the ones on
 * the server, and broadcasts ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED with a NetworkResult under
 * "BROADCAST_PARAM": Succeeded, Invalid when the server refused the session token (401), and
 * RequestFailed for anything else.
 */
public class MeetingsAvailabilityUpdateTask extends AsyncTask<Void, Void, NetworkingConstants.NetworkResult> {

    private final Context context;
    private final String body;

    /**
     * The slots are read here, on the calling thread, so later toggles on the screen's list do not
     * change what is sent.
     */
    public MeetingsAvailabilityUpdateTask(Context context, ArrayList<MeetingAvailability> blockedSlots) {
        this.context = context.getApplicationContext();
        this.body = buildBody(blockedSlots);
    }

    /**
     * {"blocked_time_spans":[{"start_time":S,"end_time":E}, …]} in seconds, the form the fetch
     * answers with.
     */
    static String buildBody(ArrayList<MeetingAvailability> blockedSlots) {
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
        return jsonBody.toString();
    }

    @Override
    protected NetworkingConstants.NetworkResult doInBackground(Void... params) {
        MeetingsAvailabilityRequest.Result result = MeetingsAvailabilityRequest.newUpdateRequest(context, body).execute();
        if (result.isSuccessful()) {
            return NetworkingConstants.NetworkResult.Succeeded;
        }
        if (result.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            return NetworkingConstants.NetworkResult.Invalid;
        }
        return NetworkingConstants.NetworkResult.RequestFailed;
    }

    @Override
    protected void onPostExecute(NetworkingConstants.NetworkResult result) {
        BroadcastUtils.sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction.ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED, result);
    }
}
