/*
 * Fetches the logged-in attendee from the network's me endpoint and, while parsing the reply,
 * applies it to local state before the listener sees it. newRequest builds the URL and header map.
 * parseNetworkResponse lets CustomJsonObjectRequest decode the body, then hands any attendee
 * object and the reply's ETag to handleAttendeeResponse. That method stores the access token, the
 * favorite state, the authentication flag and the logged attendee, may open the messaging
 * connection, and writes the attendee to the local database. Failures in this handling are
 * printed, and the parsed response is still returned.
 */
package com.sollezo.nativenetworking.communication;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.sollezo.LocalizationManager;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.messaging.NetworkingMessagingManager;
import com.sollezo.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get Attendee information
 */
public class MeRequest extends CustomJsonObjectRequest {

    private Context context;
    /**
     * Set from the newRequest argument. handleAttendeeResponse opens the messaging connection
     * itself only when this is false.
     */
    private boolean connectMessaging = false;
    /**
     * The flag decides whether a successful attendee response also opens the messaging connection
     * from here: it opens it when connectMessaging is false.
     */
    private MeRequest(Context context, String url, boolean shouldConnectMessaging, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, null, listener, errorListener);
        setShouldCache(false);
        this.context = context;
        this.connectMessaging = shouldConnectMessaging;
    }

    public static MeRequest newRequest(final Context context, boolean shouldConnectMessaging, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String baseURL = AppConfigurationProvider.getNetworkApiHost();
        String networkApiKey = AppConfigurationProvider.getNetworkApiKey();
        Attendee loggedAttendee = NetworkingManager.getInstance(context).getLoggedAttendee();
        String sessionToken = NetworkingManager.getInstance(context).getSessionToken();

        String url = String.format("%s/v1/networks/%s/me", baseURL, networkApiKey);

        MeRequest meRequest = new MeRequest(context, url, shouldConnectMessaging, listener, errorListener);

        //HashMap that holds the headers that will be sent with the request
        Map<String, String> params = new HashMap<>();
        params.put("X-Session-Token", sessionToken);
        params.put("X-Client-Language", LocalizationManager.getDeviceLanguage());
        // With the stored ETag the server can answer not modified. The parent then yields an empty
        // JSONObject with no attendee key, so no local state changes.
        if (loggedAttendee != null) {
            params.put("If-None-Match", loggedAttendee.getEtag());
        }

        meRequest.setHeaders(params);

        return meRequest;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        Response<JSONObject> parseResponse = super.parseNetworkResponse(response);
        // Error responses from the parent are returned unchanged, with none of the local updates.
        if (parseResponse == null) return null;

        if (!parseResponse.isSuccess()) return parseResponse;

        // Read here so it can be handed to attendeeFromJSON together with the attendee object.
        String etag = response.headers.get("ETag");

        JSONObject jsonObject = parseResponse.result;
        if (null == jsonObject) return parseResponse;

        // Only a top-level attendee object triggers the local updates. Any other payload passes
        // through to the listener untouched.
        JSONObject attendeeJSON = jsonObject.optJSONObject("attendee");

        if (attendeeJSON != null) {
            handleAttendeeResponse(etag, attendeeJSON);
        }

        return parseResponse;
    }

    private void handleAttendeeResponse(String etag, JSONObject attendeeJSON) {
        try {
            Attendee t = Attendee.attendeeFromJSON(attendeeJSON, etag);
            if (t != null) {

                storeSollezoAccessToken(attendeeJSON);

                FavoritesManager.getInstance(context).updateFavoriteState(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, t.getUuid(), 0, t.isFavorited());
                // The fully-authenticated flag is set true only when attendeeFromJSON returns an
                // attendee, and false otherwise.
                NetworkingManager.getInstance(context).setAttendeeFullyAuthenticatedSuccessful(true);

                NetworkingManager.getInstance(context).updateLoggedAttendee(t, attendeeJSON);
                if (!connectMessaging) {
                    //connect to messaging server
                    NetworkingMessagingManager.getInstance(context).connectToMessagingServerImmediate();
                }
            } else {
                NetworkingManager.getInstance(context).setAttendeeFullyAuthenticatedSuccessful(false);
            }

            // Runs after either branch, so the database write is attempted whether or not an
            // attendee was parsed.
            AttendeeQueries.getInstance(context).insertOrUpdateAttendee(t);
        } catch (JSONException e) {
            // A JSONException is printed and swallowed, and the listener still receives the
            // successful response.
            e.printStackTrace();
        }

    }

    private void storeSollezoAccessToken(JSONObject attendeeJSON) {

        if (null == attendeeJSON) return;
        //store sollezo access token
        try {

            String sollezo_access_token;
            // Accepts either the attendee object itself or a wrapper that holds it under the
            // attendee key.
            if (attendeeJSON.has("attendee")) {
                attendeeJSON = attendeeJSON.getJSONObject("attendee");
            }

            sollezo_access_token = Utils.getStringFromJSON(attendeeJSON, "sollezo_access_token");
            String storedSollezoAccessToken = NetworkingManager.getInstance(context).getSollezoAccessToken();
            boolean willChangeValue = false;

            // The token is stored when none is stored yet and a value arrives, or when it differs
            // from the stored one, compared ignoring case. For example, stored "abc" and received
            // "ABC" leaves it unchanged. Stored "abc" and received null stores null, because
            // equalsIgnoreCase(null) is false. When both are null nothing changes.
            if (sollezo_access_token == null && storedSollezoAccessToken == null) {
                willChangeValue = false;
            } else if (storedSollezoAccessToken == null) {
                willChangeValue = true;
            } else if (storedSollezoAccessToken != null && !storedSollezoAccessToken.equalsIgnoreCase(sollezo_access_token)) {
                willChangeValue = true;
            } else if (storedSollezoAccessToken == null || storedSollezoAccessToken.equalsIgnoreCase(sollezo_access_token)) {
                willChangeValue = false;
            }

            if (willChangeValue) {
                NetworkingManager.getInstance(context).setSollezoAccessToken(sollezo_access_token);
            }


        } catch (Exception e) {
            // Any failure while reading or storing the token is printed and ignored, so
            // handleAttendeeResponse goes on with the rest of the attendee update.
            e.printStackTrace();
        }
    }

}
