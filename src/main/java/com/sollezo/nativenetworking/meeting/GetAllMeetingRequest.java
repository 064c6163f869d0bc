/*
 * Fetches every meeting of the current event, optionally filtered by state, and copies the
 * meetings into the local user database while the response is parsed. createRequest builds the GET
 * URL and headers and keeps the given context for later use. parseNetworkResponse converts each
 * array element into a Meeting through MeetingsManager, upserts it, notifies observers under its
 * uuid and saves the other party through saveAttendee. Once all elements are handled it sends a
 * single "allMeetings" notification. Nothing is stored without a logged attendee, but the parsed
 * array is still returned to the listener.
 */
package com.sollezo.nativenetworking.meeting;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.sollezo.LocalizationManager;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.communication.CustomJsonArrayRequest;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.database.MeetingQueries;
import com.sollezo.user_database.UserDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllMeetingRequest extends CustomJsonArrayRequest {

    /**
     * Kept for the whole life of the request, because parsing needs it for the database, favorites
     * and networking singletons.
     */
    private Context appContext;

     private GetAllMeetingRequest(Context context, String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        appContext = context;
        setShouldCache(false);
    }

    /**
     * Package-private factory that returns null when no current event is set.
     */
    @SuppressWarnings({"ConstantConditions", "UnusedDeclaration"})
    @Keep
    static GetAllMeetingRequest createRequest(Context context, String state,
                                                       Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        String host = AppConfigurationProvider.getNetworkApiHost();
        String key = AppConfigurationProvider.getNetworkApiKey();
        Event event = EventsManager.getInstance().getCurrentEvent();
        if(event != null) {
            String pathBase = "%s/v1/networks/%s/meetings?event_uuid=%s";
            String urlString = String.format(pathBase, host, key, event.getUuid());
            // A null or empty state leaves the filter off. With state "X", the URL becomes
            // "H/v1/networks/K/meetings?event_uuid=E&state=X", and the value is appended as given.
            if (!TextUtils.isEmpty(state)) {
                String stateContent = "&state=" + state;
                urlString += stateContent;
            }

            GetAllMeetingRequest networkRequest = new GetAllMeetingRequest(context, urlString, listener, errorListener);

            Map<String, String> headers = new HashMap<>();
            headers.put("X-Session-Token", NetworkingManager.getInstance(context).getSessionToken());
            headers.put("X-Client-Language", LocalizationManager.getDeviceLanguage());
            networkRequest.setHeaders(headers);

            return networkRequest;
        }

        return null;
    }

    @Override
    public Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        // A null or failed parse from the base class is handed back unchanged, and nothing is
        // stored.
        Response<JSONArray> superResponse = super.parseNetworkResponse(response);
        if (superResponse == null) {
            return null;
        }
        if (!superResponse.isSuccess()) {
            return superResponse;
        }

        JSONArray jsonArray = superResponse.result;
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);

                //only store if we have a logged in attendee
                if(NetworkingManager.getInstance(appContext).getLoggedAttendee() == null){
                    continue;
                }

                // The meeting's uuid keys both the database upsert and the per-meeting observer
                // notification.
                Meeting messageThread = MeetingsManager.fromJsonObject(appContext, jsonObject);
                ContentValues contentValues = messageThread.toContentValues();
                MeetingQueries.getInstance(appContext).insertOrUpdateMeeting(contentValues);
                // Observers of this meeting are notified before its attendee is written, so a
                // listener that reacts immediately may not yet find the attendee row.
                UserDatabaseHelper.getInstance(appContext).notifyObserversOnUIThread(messageThread.getUuid());
                saveAttendee(messageThread, jsonObject);
            }
            // Sent once after the loop, even when the array is empty or nothing was stored.
            UserDatabaseHelper.getInstance(appContext).notifyObserversOnUIThread("allMeetings");
        }

        return superResponse;
    }

    /**
     * Stores whichever party is not the current user: the "initiator" when the remote attendee
     * started the meeting, otherwise the "invitee". Before the upsert, the attendee's favorite
     * flag is copied into the favorites manager. A missing or non-object party is skipped
     * silently, and a JSONException is only printed.
     */
    private void saveAttendee(Meeting meeting, JSONObject jsonObject){
        JSONObject attendeeJSONObject;
        if(meeting.isInitiatedByRemoteAttendee()){
            attendeeJSONObject = jsonObject.optJSONObject("initiator");
        } else {
            attendeeJSONObject = jsonObject.optJSONObject("invitee");
        }
        if(attendeeJSONObject != null) {
            try {
                Attendee remoteAttendee = Attendee.attendeeFromJSON(attendeeJSONObject, null);
                if (remoteAttendee != null) {
                    FavoritesManager.getInstance(appContext).updateFavoriteState(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, remoteAttendee.getUuid(), 0, remoteAttendee.isFavorited());
                    AttendeeQueries.getInstance(appContext).insertOrUpdateAttendee(remoteAttendee);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
