/*
 * Fetches one attendee's details from the networking API and sends the stored etag as
 * If-None-Match. The parsed attendee is saved while the response is being parsed, so the writes
 * finish before Volley hands the result to the listener. When the returned ETag equals the one
 * sent, nothing is written. Otherwise the favorite state, the logged-in attendee's data (when it
 * is that attendee), the attendee row and its section entry are written.
 */
package com.sollezo.nativenetworking.detail_view;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.sollezo.LocalizationManager;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.communication.CustomJsonObjectRequest;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeDetailsRequest extends CustomJsonObjectRequest {

    /**
     * The etag sent with this request, kept so parseNetworkResponse can compare it with the
     * response's ETag header.
     */
    private String etag;
    private Context context;

    private AttendeeDetailsRequest(Context context, String url, Response.Listener<?> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, null, (Response.Listener<JSONObject>) listener, errorListener);
        this.context = context;
        // Volley's own response cache is off, so each call reaches the server and freshness rests
        // on the If-None-Match header.
        setShouldCache(false);
    }

    public static AttendeeDetailsRequest newRequest(Context context, String attendeeUuid, String etag, Response.Listener<?> listener, Response.ErrorListener errorListener) {
        String url = String.format("%s/v1/networks/%s/attendees/%s", AppConfigurationProvider.getNetworkApiHost(),
                AppConfigurationProvider.getNetworkApiKey(),
                attendeeUuid);
        AttendeeDetailsRequest request = new AttendeeDetailsRequest(context, url, listener, errorListener);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Session-Token", NetworkingManager.getInstance(context).getSessionToken());
        headers.put("X-Client-Language", LocalizationManager.getDeviceLanguage());
        headers.put("If-None-Match", etag);
        request.setHeaders(headers);

        request.etag = etag;

        return request;
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result = super.parseNetworkResponse(response);

        // A null from the parent parser and an unsuccessful result are both passed through without
        // touching the database.
        if (result == null)
            return null;

        if (!result.isSuccess())
            return result;

        String responseEtag = response.headers.get("ETag");
        // An empty stored etag never counts as a match, so a first load is always saved. A
        // matching tag means the data is unchanged, and the result is returned with no writes.
        if (!TextUtils.isEmpty(etag) && etag.equals(responseEtag))
            return result;

        try {
            // The new ETag from the response, not the one sent, is handed to the parser together
            // with the JSON body.
            Attendee attendee = Attendee.attendeeFromJSON(result.result, responseEtag);
            if (attendee == null)
                return result;

            // The server's favorite flag is applied to the local favorites store before the
            // attendee row is saved.
            FavoritesManager.getInstance(context).updateFavoriteState(
                    DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES,
                    attendee.getUuid(),
                    0L,
                    attendee.isFavorited());

            // The logged-in attendee's cached profile is refreshed from the same response, using
            // both the parsed object and the raw JSON.
            if (NetworkingManager.getInstance(context).isLoggedAttendee(attendee.getUuid())) {
                NetworkingManager.getInstance(context).updateLoggedAttendee(attendee, result.result);
            }

            //saves attendee details
            AttendeeQueries.getInstance(context).insertOrUpdateAttendee(attendee);
            AttendeeQueries.getInstance(context).insertOrReplaceAttendeeSection(attendee, null, true);
        } catch (JSONException e) {
            // On a JSON error the stack trace is printed and the writes after the failing call are
            // skipped. The successful result is still returned, so the listener receives it
            // anyway.
            e.printStackTrace();
        }

        return result;
    }


}
