/*
 * Builds a POST request that asks the networking API to create a speed meeting between the current
 * user and another attendee in the current event. The static factory reads the API host and key
 * from app configuration and the current event from the events manager. It then builds the JSON
 * body and attaches the session and language headers. It returns null when no current event is
 * set, so callers must check the result before queuing it.
 */
package com.sollezo.nativenetworking.meeting;

import android.content.Context;

import com.android.volley.Response;
import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.communication.CustomJsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateMeetingRequest extends CustomJsonObjectRequest {

    /**
     * Private, so every instance comes from createRequest, which is the only place the headers get
     * attached.
     */
    private CreateMeetingRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, jsonRequest, listener, errorListener);
        // With caching off, each create call goes to the server instead of being answered from a
        // stored response.
        setShouldCache(false);
    }


    /**
     * Returns null when there is no current event; otherwise it returns a request that is ready to
     * add to a Volley queue.
     */
    public static CreateMeetingRequest createRequest(Context context, String remoteAttendeeUUID, Response.Listener listener,
                                                              Response.ErrorListener errorListener) {
        String host = AppConfigurationProvider.getNetworkApiHost();
        String key = AppConfigurationProvider.getNetworkApiKey();
        Event event = EventsManager.getInstance().getCurrentEvent();
        if(event == null){
            return null;
        }
        // With host "H" and key "K", the URL becomes "H/v1/networks/K/meetings/speed".
        String path = "%s/v1/networks/%s/meetings/speed";
        String urlString = String.format(path, host, key);

        JSONObject jsonRequest = new JSONObject();
        // If a put throws, the exception is only printed and the request is still sent with
        // whichever fields were already set.
        try {
            jsonRequest.put("event_uuid", event.getUuid());
            jsonRequest.put("invitee_uuid", remoteAttendeeUUID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CreateMeetingRequest networkRequest = new CreateMeetingRequest(urlString, jsonRequest, listener, errorListener);

        Map<String, String> headers = new HashMap<>();
        // The session token is read once, here, so a token that changes after creation is not
        // reflected in this request.
        headers.put("X-Session-Token", NetworkingManager.getInstance(context).getSessionToken());
        headers.put("X-Client-Language", LocalizationManager.getDeviceLanguage());
        networkRequest.setHeaders(headers);

        return networkRequest;
    }

}
