/*
 * Builds a DELETE request to the network's auth/email_delete endpoint, sending the session token,
 * the device language and, when someone is logged in, that attendee's ETag as headers. The request
 * has no body and caching is off. The reply is decoded by CustomJsonObjectRequest's lenient
 * parsing.
 */
package com.sollezo.nativenetworking.communication;

import android.content.Context;

import com.android.volley.Response;
import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CancelEmailAuthenticationRequest extends CustomJsonObjectRequest {
    private CancelEmailAuthenticationRequest(String url, Response.Listener<?> listener, Response.ErrorListener errorListener) {
        // The wildcard listener is cast to a JSONObject listener because the parent class delivers
        // JSONObject results.
        super(Method.DELETE, url, null, (Response.Listener<JSONObject>) listener, errorListener);
        setShouldCache(false);
    }

    public static CancelEmailAuthenticationRequest newRequest(final Context context, Response.Listener<?> listener, Response.ErrorListener errorListener) {
        String baseURL = AppConfigurationProvider.getNetworkApiHost();
        String networkApiKey = AppConfigurationProvider.getNetworkApiKey();
        Attendee loggedAttendee = NetworkingManager.getInstance(context).getLoggedAttendee();
        String sessionToken = NetworkingManager.getInstance(context).getSessionToken();

        String url = String.format("%s/v1/networks/%s/auth/email_delete", baseURL, networkApiKey);

        CancelEmailAuthenticationRequest anonLogin = new CancelEmailAuthenticationRequest(url, listener, errorListener);

        //HashMap that holds the headers that will be sent with the request
        Map<String, String> params = new HashMap<>();
        params.put("X-Session-Token", sessionToken);
        params.put("X-Client-Language", LocalizationManager.getDeviceLanguage());
        if (loggedAttendee != null) {
            // Sends the logged attendee's stored ETag. If the server replies not modified, the
            // parent parser turns that into an empty JSONObject.
            params.put("If-None-Match", loggedAttendee.getEtag());
        }

        // This map replaces Volley's default headers entirely, since getHeaders returns it once it
        // is set.
        anonLogin.setHeaders(params);

        return anonLogin;

    }
}
