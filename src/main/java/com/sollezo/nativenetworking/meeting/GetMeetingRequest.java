/*
 * Fetches a single meeting of the current event by its uuid and stores it, together with the other
 * party, in the local user database during parsing. createRequest builds the GET URL and headers
 * and keeps the context for parsing. parseNetworkResponse takes the meeting from the "meeting"
 * key, upserts it when an attendee is logged in, saves the remote attendee and then notifies
 * observers. The caching setting is not changed here, so the default of the Volley base request
 * applies.
 */
package com.sollezo.nativenetworking.meeting;

import android.content.ContentValues;
import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.sollezo.LocalizationManager;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.communication.CustomJsonObjectRequest;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.database.MeetingQueries;
import com.sollezo.user_database.UserDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMeetingRequest extends CustomJsonObjectRequest {

    private Context appContext;

    private GetMeetingRequest(Context context, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A GET carries no body, so null is passed for the JSON request.
        super(Method.GET, url, null, listener, errorListener);
        appContext = context;
    }


    /**
     * Returns null when no current event is set.
     */
    public static GetMeetingRequest createRequest(Context context, String meetingUUID, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String host = AppConfigurationProvider.getNetworkApiHost();
        String key = AppConfigurationProvider.getNetworkApiKey();
        Event event = EventsManager.getInstance().getCurrentEvent();
        if(event != null) {
            // With host "H", key "K", meeting "M" and event "E", the URL becomes
            // "H/v1/networks/K/meetings/M?event_uuid=E".
            String pathBase = "%s/v1/networks/%s/meetings/%s?event_uuid=%s";
            String urlString = String.format(pathBase, host, key, meetingUUID, event.getUuid());

            GetMeetingRequest networkRequest = new GetMeetingRequest(context, urlString, listener, errorListener);

            Map<String, String> headers = new HashMap<>();
            headers.put("X-Session-Token", NetworkingManager.getInstance(context).getSessionToken());
            headers.put("X-Client-Language", LocalizationManager.getDeviceLanguage());
            networkRequest.setHeaders(headers);

            return networkRequest;
        }
        return null;
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // A null or failed parse from the base class is returned unchanged, and nothing is stored.
        Response<JSONObject> superResponse = super.parseNetworkResponse(response);
        if (superResponse == null) {
            return null;
        }
        if (!superResponse.isSuccess()) {
            return superResponse;
        }

        JSONObject jsonObject = superResponse.result;
        if (jsonObject != null) {
            // The response wraps the meeting under "meeting"; if that key is missing, null is
            // passed on as it is.
            JSONObject messageThreadJSONObject = jsonObject.optJSONObject("meeting");

            //only store if we have a logged in attendee
            if(NetworkingManager.getInstance(appContext).getLoggedAttendee() != null){
                Meeting messageThread = MeetingsManager.fromJsonObject(appContext, messageThreadJSONObject);
                ContentValues contentValues = messageThread.toContentValues();
                MeetingQueries.getInstance(appContext).insertOrUpdateMeeting(contentValues);
                // Here the attendee is written before the per-meeting notification, so observers
                // that react to the meeting uuid already find the attendee row.
                saveAttendee(messageThread, messageThreadJSONObject);
                UserDatabaseHelper.getInstance(appContext).notifyObserversOnUIThread(messageThread.getUuid());
            }
            // This sits outside the logged-attendee check, so "allMeetings" observers are notified
            // even when nothing was stored.
            UserDatabaseHelper.getInstance(appContext).notifyObserversOnUIThread("allMeetings");
        }

        return superResponse;
    }

    /**
     * Chooses the "initiator" when the remote attendee started the meeting and the "invitee"
     * otherwise, copies that attendee's favorite flag into the favorites manager, and then upserts
     * the attendee. It returns early for a null meeting or JSON object, and a JSONException is
     * only printed.
     */
    private void saveAttendee(Meeting meeting, JSONObject jsonObject){
        if(meeting == null){
            return;
        }
        if(jsonObject == null){
            return;
        }
        JSONObject attendeeObject = null;
        if(meeting.isInitiatedByRemoteAttendee()){
            attendeeObject = jsonObject.optJSONObject("initiator");
        } else {
            attendeeObject = jsonObject.optJSONObject("invitee");
        }
        try {
            Attendee remoteAttendee = Attendee.attendeeFromJSON(attendeeObject, null);
            if (remoteAttendee != null) {
                FavoritesManager.getInstance(appContext).updateFavoriteState(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, remoteAttendee.getUuid(), 0, remoteAttendee.isFavorited());
                AttendeeQueries.getInstance(appContext).insertOrUpdateAttendee(remoteAttendee);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
