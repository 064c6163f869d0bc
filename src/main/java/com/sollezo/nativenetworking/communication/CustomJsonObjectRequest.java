/*
 * A JsonObjectRequest that sends a caller-supplied header map and parses object replies leniently;
 * the other requests in this package extend it. Headers given to setHeaders replace Volley's
 * defaults, and the defaults apply while none are set. A not-modified reply, or an unreadable body
 * with status 200, becomes a successful empty JSONObject. Other parse failures become a
 * ParseError.
 */
package com.sollezo.nativenetworking.communication;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Map;

import org.json.JSONObject;

/*
    This class supports sending custom headers along with JsonObjectRequest calls.
 */
@Instrumented
public class CustomJsonObjectRequest extends JsonObjectRequest {
    public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Null until setHeaders runs. The caller's map is kept by reference, not copied.
     */
    private Map<String, String> headers;
    //base method to maintain the headers
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            JSONObject obj;
            if (!response.notModified) {
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                obj = JSONObjectInstrumentation.init(jsonString);
                return Response.success(obj, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                // A 304 reply carries no body, so listeners get an empty JSONObject rather than an
                // error.
                return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (Exception e) {
            // A status 200 reply with an empty or malformed body still counts as a success.
            if (response.statusCode==200) //code 200 with no/invalid data
                return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));

            // Reached only when the status is not 200.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public VolleyError parseNetworkError(VolleyError volleyError) {
        return super.parseNetworkError(volleyError);
    }

}
