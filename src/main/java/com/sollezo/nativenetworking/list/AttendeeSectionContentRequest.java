/*
 * Builds a Volley GET request for one attendee section of the current event and, while parsing a
 * successful reply, writes the returned attendees and the section's metadata to the local database
 * before the result is delivered. newRequest sends the stored section ETag as If-None-Match and
 * keeps a copy on the request. parseNetworkResponse compares that ETag and the stored row's ETag
 * with the response's ETag to decide whether to rewrite the section. Database observers are told
 * about the section once it has been written.
 */
package com.sollezo.nativenetworking.list;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.communication.CustomJsonObjectRequest;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.database.AttendeeSectionQueries;
import com.sollezo.user_database.UserDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeSectionContentRequest extends CustomJsonObjectRequest {
	
	/**
	 * The ETag sent with this request; when empty, the section is rewritten whatever ETag the
	 * response carries.
	 */
	private String etag;
	private Context context;
	private final String section;
	
	public AttendeeSectionContentRequest(Context context, String url, String section, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, null, listener, errorListener);
        this.context = context;
        this.section = section;
        
        // Volley's own cache is bypassed; freshness is tracked through the ETag kept in the
        // section row instead.
        setShouldCache(false);
    }

	/**
	 * Returns null when no event is current, so callers must check the result before queueing it.
	 */
	public static AttendeeSectionContentRequest newRequest(Context context, String sectionName, String sectionEtag,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		
		String baseUrl = AppConfigurationProvider.getNetworkApiHost();
		String apiKey = AppConfigurationProvider.getNetworkApiKey();
		
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if (currentEvent != null) {
			// Uri.encode escapes the section name for the query string, for example a section
			// named "Top speakers" is sent as section=Top%20speakers.
			String url = String.format("%s/v1/networks/%s/attendees?event_uuid=%s&section=%s", 
					baseUrl, apiKey, currentEvent.getUuid(), Uri.encode(sectionName));
			
			AttendeeSectionContentRequest request = new AttendeeSectionContentRequest(
					context, url, sectionName, listener, errorListener
				);
			
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("X-Session-Token", 
				NetworkingManager.getInstance(context).getSessionToken());
			
			headers.put("X-Client-Language", LocalizationManager.getDeviceLanguage());
			
			headers.put("If-None-Match", sectionEtag);
			// Kept so parseNetworkResponse can tell whether a cached copy was claimed when the
			// request was sent.
			request.etag = sectionEtag;
			
			request.setHeaders(headers);
			
			return request;
		}
		
		return null;
	}
	
	@Override
	public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> parsedResponse = super.parseNetworkResponse(response);
		if (parsedResponse == null) {
			return null;
		}
		
		// Failed parses are passed on unchanged, with no database work.
		if (!parsedResponse.isSuccess()) {
			return parsedResponse;
		}
		
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if (currentEvent == null) {
			// The event can be cleared between sending and parsing; the response is then dropped
			// without touching the database. Cancelled, the request is not delivered.
			cancel();
			return null;
		}
		
		String eventUuid = currentEvent.getUuid();
		// Key of the section row and of its attendees, for example event "e1" and section "vip"
		// give "e1_vip".
		String uuid = eventUuid + "_" + this.section;
		
		String newEtag = response.headers.get("ETag");
		
		AttendeeSectionQueries sectionEtagQueries = 
			AttendeeSectionQueries.getInstance(this.context);
		
		ContentValues etagContentValues = 
			sectionEtagQueries.getSection(this.section);
		
		JSONObject jsonObject = parsedResponse.result;
		if (jsonObject == null) {
			return parsedResponse;
		}
		
		// Rewrites the section when no ETag was sent or the response ETag differs, ignoring case,
		// from the stored one; a matching ETag skips all database work but still delivers the
		// result.
		if (TextUtils.isEmpty(this.etag) || 
				!newEtag.equalsIgnoreCase(etagContentValues.getAsString("ETAG")))	{
			
			// A non-empty items array replaces the section's attendees.
			if (!jsonObject.isNull("items") && jsonObject.optJSONArray("items").length() > 0) {
				etagContentValues.put("UUID", uuid);
				etagContentValues.put("URL", jsonObject.optString("URL"));
				etagContentValues.put("ITEMS_COUNT", jsonObject.optString("count"));
				// The row is saved first without an ETag and gets the new one only after the
				// insert step, so the stored ETag is written last; a JSONException is only printed
				// and the ETag is still saved.
				etagContentValues.putNull("ETAG");
				
				sectionEtagQueries.updateSection(etagContentValues, false);
				
				JSONArray jsonArray = jsonObject.optJSONArray("items");
				try {
					AttendeeQueries.getInstance(this.context).insertAttendees(uuid, this.section, jsonArray, false);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				etagContentValues.put("ETAG", newEtag);
				sectionEtagQueries.updateSection(etagContentValues, true);
				
				UserDatabaseHelper.getInstance(this.context).notifyObserversOnUIThread(this.section);

			}
			else if (!jsonObject.isNull("items")) {
				etagContentValues.put("UUID", uuid);
				etagContentValues.put("EVENT_UUID", eventUuid);
				etagContentValues.put("URL", jsonObject.optString("URL"));
				etagContentValues.put("ITEMS_COUNT", 0);
				etagContentValues.put("ETAG", newEtag);
				
				AttendeeQueries.getInstance(this.context).deleteAttendeesByLabel(this.section, null);
				sectionEtagQueries.updateSection(etagContentValues, true);
			
				UserDatabaseHelper.getInstance(this.context).notifyObserversOnUIThread(this.section);
				UserDatabaseHelper.getInstance(this.context).notifyObserversOnUIThread("sectionInfo");
			}
		}
		
		return parsedResponse;
	}
}
