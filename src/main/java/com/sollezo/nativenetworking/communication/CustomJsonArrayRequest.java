/*
 * A JsonArrayRequest that can send a caller-supplied header map and parses replies leniently.
 * getHeaders returns the map given to setHeaders and falls back to Volley's defaults while none is
 * set. parseNetworkResponse decodes the body using the charset named in the response headers. A
 * not-modified reply, or an unreadable body with status 200, becomes an empty JSONArray instead of
 * an error.
 */
package com.sollezo.nativenetworking.communication;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.Map;

import org.json.JSONArray;

/**
 * This class supports sending custom headers along with JsonArrayRequest calls.
 */
@Instrumented
public class CustomJsonArrayRequest extends JsonArrayRequest {

    public CustomJsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    /**
     * Package-visible and null until setHeaders runs. The caller's map is stored by reference, so
     * later changes to it show up in the request.
     */
    Map<String, String> headers;
    //base method to maintain the headers
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public Response<JSONArray> parseNetworkResponse(NetworkResponse response) {

        try {
            JSONArray arrayResponse;
            if (!response.notModified) {
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                // Parsed through New Relic's JSONArrayInstrumentation helper. A malformed or empty
                // body throws here and falls into the catch below.
                arrayResponse = JSONArrayInstrumentation.init(jsonString);
                return Response.success(arrayResponse, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                return Response.success(new JSONArray(), HttpHeaderParser.parseCacheHeaders(response));
            }

        } catch (Exception e) {
            // An empty or invalid body with status 200 still succeeds with an empty array. Any
            // other status reports a ParseError wrapping the exception.
            if (response.statusCode==200) //code 200 with no/invalid data
                return Response.success(new JSONArray(), HttpHeaderParser.parseCacheHeaders(response));
            else
                return Response.error(new ParseError(e));
        }

    }

}
