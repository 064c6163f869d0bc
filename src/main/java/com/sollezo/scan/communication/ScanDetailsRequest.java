/*
 * Builds a cache-less GET for one scan's details carrying session, language and If-None-Match
 * headers. When a successful response parses, the scan is stored locally unless the returned ETag
 * equals the one sent. The sent ETag is kept on the instance for that comparison in
 * parseNetworkResponse.
 */
package com.sollezo.scan.communication;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.communication.CustomJsonObjectRequest;
import com.sollezo.scan.ScanUtils;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanDetailsRequest extends CustomJsonObjectRequest {
    // region Member

    private Context context;
    /**
     * ETag sent with the request, compared with the response ETag to skip rewriting a scan that
     * has not changed.
     */
    private String etag;

    // endregion

    // region Constructor

    private ScanDetailsRequest(final Context context, final String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, null, listener, errorListener);
        this.context = context;
        // Caching is off so each call reaches the server and every changed response is seen.
        this.setShouldCache(false);
    }

    // endregion

    // region Static Creators

    public static ScanDetailsRequest newRequest(final Context context, final String scanUuid, final String etag, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        // The path is built from the API host, the API key and the scan UUID, in that order.
        String url = String.format("%s/v1/networks/%s/globit_scans/%s", AppConfigurationProvider.getNetworkApiHost(), AppConfigurationProvider.getNetworkApiKey(), scanUuid);

        ScanDetailsRequest scanDetailsRequest = new ScanDetailsRequest(context, url, listener, errorListener);

        Map<String, String> headerParameters = new HashMap<>();
        headerParameters.put("X-Session-Token", NetworkingManager.getInstance(context).getSessionToken());
        headerParameters.put("X-Client-Language", LocalizationManager.getDeviceLanguage());
        headerParameters.put("If-None-Match", etag);

        scanDetailsRequest.setHeaders(headerParameters);
        scanDetailsRequest.etag = etag;

        return scanDetailsRequest;
    }

    // endregion

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        final Response<JSONObject> jsonObjectResponse = super.parseNetworkResponse(response);
        if (jsonObjectResponse == null)
            return null;

        // Failed parses pass through untouched so the error listener receives them.
        if (!jsonObjectResponse.isSuccess())
            return jsonObjectResponse;

        final String etag = response.headers.get("ETag");
        // An equal ETag means the stored scan already matches, so the write is skipped; when no
        // ETag was sent, every successful response is stored.
        if (!TextUtils.isEmpty(this.etag) && this.etag.equals(etag))
            return jsonObjectResponse;

        try {
            // Volley calls parseNetworkResponse on its network thread, so this database write
            // stays off the main thread; a JSONException drops only the save, and the response
            // still reaches the listener.
            final Scan scan = ScanUtils.getScanFromJSON(context, jsonObjectResponse.result, etag);
            ScansQueries.getInstance(context).insertOrUpdateScan(scan);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObjectResponse;
    }
}
