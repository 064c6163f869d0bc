package com.sollezo.nativenetworking.communication;

import android.content.Context;
import android.text.TextUtils;

import com.sollezo.LocalizationManager;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * One blocking call to the attendee management API, for the networking tasks' doInBackground.
 * The path is relative to {api host}/v1/networks/{network key}/, like the Volley requests build
 * it. The session token, the client language and an optional entity tag go in the headers named
 * in NetworkingConstants. A call that gets no answer at all has status code -1.
 */
public class NetworkingApiRequest {

    private static final int TIMEOUT = 30000;

    private final Context context;
    private final String method;
    private final String path;
    private String sessionToken;
    private String etag;
    private byte[] body;
    private String contentType;

    private int statusCode = -1;
    private String responseBody;
    private String responseEtag;

    public NetworkingApiRequest(Context context, String method, String path) {
        this.context = context;
        this.method = method;
        this.path = path;
    }

    /**
     * The session token of the logged attendee.
     */
    public NetworkingApiRequest withSessionToken() {
        return withSessionToken(NetworkingManager.getInstance(context).getSessionToken());
    }

    /**
     * A null or empty token sends no token header.
     */
    public NetworkingApiRequest withSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
        return this;
    }

    public NetworkingApiRequest withEtag(String etag) {
        this.etag = etag;
        return this;
    }

    public NetworkingApiRequest withJsonBody(JSONObject json) {
        this.body = json.toString().getBytes(StandardCharsets.UTF_8);
        this.contentType = "application/json; charset=utf-8";
        return this;
    }

    public NetworkingApiRequest withBody(byte[] body, String contentType) {
        this.body = body;
        this.contentType = contentType;
        return this;
    }

    /**
     * Sends the request and reads the answer. Error statuses are answers too: their body is read
     * from the error stream. Only a failure to reach the server leaves the status code at -1.
     */
    public NetworkingApiRequest execute() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getUrl(path)).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty(NetworkingConstants.HTTP_REQUEST_HEADER_CLIENT_LANGUAGE, LocalizationManager.getDeviceLanguage());
            if (!TextUtils.isEmpty(sessionToken)) {
                connection.setRequestProperty(NetworkingConstants.HTTP_REQUEST_HEADER_SESSION_TOKEN, sessionToken);
            }
            if (!TextUtils.isEmpty(etag)) {
                connection.setRequestProperty(NetworkingConstants.HTTP_REQUEST_HEADER_ETAG, etag);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // Not streamed: a streamed request loses the body of a 401 (the connection would
                // have to resend it for the authentication challenge).
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(body);
                outputStream.close();
            }

            statusCode = connection.getResponseCode();
            responseEtag = connection.getHeaderField("ETag");
            InputStream responseStream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            responseBody = NetworkingUtils.getResponseMessageFromInputStream(responseStream);
        } catch (Exception e) {
            e.printStackTrace();
            statusCode = -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return this;
    }

    /**
     * The configured host may end with a slash (the built-in fallback does); it is dropped so the
     * path does not start with "//".
     */
    public static String getUrl(String path) {
        String host = AppConfigurationProvider.getNetworkApiHost();
        if (host == null) {
            host = "";
        }
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return String.format("%s/v1/networks/%s/%s", host, AppConfigurationProvider.getNetworkApiKey(), path);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    public boolean isUnauthorized() {
        return statusCode == 401;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public String getResponseEtag() {
        return responseEtag;
    }

    /**
     * The answer as JSON, or an empty object when there is none or it is not JSON.
     */
    public JSONObject getResponseJson() {
        if (TextUtils.isEmpty(responseBody)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(responseBody);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * The "code" of an error body ({ "code": ..., "message": ... }), or null (also for a
     * success).
     */
    public String getErrorCode() {
        ErrorResponseMessage errorResponseMessage = getErrorResponseMessage();
        return errorResponseMessage != null ? errorResponseMessage.getCode() : null;
    }

    /**
     * The text of an error body, localized by its code when a translation exists, or null.
     */
    public String getErrorMessage() {
        ErrorResponseMessage errorResponseMessage = getErrorResponseMessage();
        return errorResponseMessage != null ? errorResponseMessage.getMessage() : null;
    }

    private ErrorResponseMessage getErrorResponseMessage() {
        if (isSuccessful() || TextUtils.isEmpty(responseBody) || context == null) {
            return null;
        }
        try {
            return NetworkingManager.getInstance(context).getErrorResponseMessage(responseBody);
        } catch (Exception e) {
            // not JSON
            return null;
        }
    }
}
