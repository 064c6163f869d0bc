package com.sollezo.nativenetworking.meeting;

import android.content.ContentValues;
import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.communication.CustomJsonObjectRequest;
import com.sollezo.nativenetworking.database.MeetingQueries;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers or withdraws a meeting: PUT /v1/networks/{key}/meetings/{uuid}?event_uuid={E} with
 * {"state": "accepted" | "rejected" | "cancelled"}. The invitee accepts or declines a pending
 * meeting, either side cancels a pending (the initiator) or accepted one; the server answers
 * {"meeting":{…}} with the new state, or 422 for a change the meeting's state does not allow. The
 * answered meeting is stored while the response is parsed, before the listener runs.
 */
public class UpdateMeetingStateRequest extends CustomJsonObjectRequest {

    private final Context appContext;

    private UpdateMeetingStateRequest(Context context, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.PUT, url, body, listener, errorListener);
        appContext = context;
        setShouldCache(false);
    }

    /**
     * @param state MeetingsManager.STATUS_ACCEPTED, STATUS_REJECTED or STATUS_CANCELLED
     * @return null without a current event
     */
    public static UpdateMeetingStateRequest createRequest(Context context, String meetingUuid, String state,
                                                          Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event == null) {
            return null;
        }

        String urlString = String.format("%s/v1/networks/%s/meetings/%s?event_uuid=%s",
                AppConfigurationProvider.getNetworkApiHost(), AppConfigurationProvider.getNetworkApiKey(), meetingUuid, event.getUuid());

        JSONObject body = new JSONObject();
        try {
            body.put("state", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UpdateMeetingStateRequest request = new UpdateMeetingStateRequest(context, urlString, body, listener, errorListener);

        Map<String, String> headers = new HashMap<>();
        headers.put("X-Session-Token", NetworkingManager.getInstance(context).getSessionToken());
        headers.put("X-Client-Language", LocalizationManager.getDeviceLanguage());
        request.setHeaders(headers);

        return request;
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> superResponse = super.parseNetworkResponse(response);
        if (superResponse == null || !superResponse.isSuccess() || superResponse.result == null) {
            return superResponse;
        }

        JSONObject meetingObject = superResponse.result.optJSONObject("meeting");
        // Stored only for a logged attendee, who is one side of the meeting.
        if (meetingObject != null && NetworkingManager.getInstance(appContext).getLoggedAttendee() != null) {
            Meeting meeting = MeetingsManager.fromJsonObject(appContext, meetingObject);
            ContentValues contentValues = meeting.toContentValues();
            // The screen that answers has read the meeting.
            contentValues.put("READ", true);
            MeetingQueries.getInstance(appContext).insertOrUpdateMeeting(contentValues);
        }

        return superResponse;
    }
}
