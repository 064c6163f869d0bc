/*
 * Requests the attendee section metadata for the current event as a JSON array. The sections are
 * written to the database during parsing, so they are stored before the listener receives the
 * array. newRequest returns null when no event is current, and callers must check for that.
 */
package com.sollezo.nativenetworking.list;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.communication.CustomJsonArrayRequest;
import com.sollezo.nativenetworking.database.AttendeeSectionQueries;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class AttendeeInfoRequest extends CustomJsonArrayRequest {

    private Context context;

    public AttendeeInfoRequest(Context context, String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        this.context = context;

        // Volley's response cache is off, so every call fetches fresh section data from the
        // server.
        setShouldCache(false);
    }

    public static AttendeeInfoRequest newRequest(Context context, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        String networkApiHost = AppConfigurationProvider.getNetworkApiHost();
        String networkApiKey = AppConfigurationProvider.getNetworkApiKey();
        Event event = EventsManager.getInstance().getCurrentEvent();
        // The event UUID is required in the query string, so without a current event no request is
        // built.
        if (event != null) {
            String eventUuid = event.getUuid();
            String urlString = String.format("%s/v1/networks/%s/attendees?event_uuid=%s&meta_data_only=1",
                    networkApiHost, networkApiKey, eventUuid);
            AttendeeInfoRequest request = new AttendeeInfoRequest(context, urlString, listener, errorListener);

            Map<String, String> headers = new HashMap<String, String>();
            // Only the session token and language headers are sent; unlike the detail request, no
            // If-None-Match header is added.
            headers.put("X-Session-Token", NetworkingManager.getInstance(context).getSessionToken());
            headers.put("X-Client-Language", LocalizationManager.getDeviceLanguage());
            request.setHeaders(headers);
            return request;
        } else {
            return null;
        }
    }

    @Override
    public Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        Response<JSONArray> superResponse = super.parseNetworkResponse(response);
        if (superResponse == null)
            return null;

        // A null or unsuccessful response is returned untouched, so failed calls never modify the
        // stored sections.
        if (!superResponse.isSuccess())
            return superResponse;

        // The sections are inserted before Volley delivers the response, so the listener can
        // already read them from the database.
        AttendeeSectionQueries.getInstance(context).insertAttendeeSections(superResponse.result);

        return superResponse;
    }
}
