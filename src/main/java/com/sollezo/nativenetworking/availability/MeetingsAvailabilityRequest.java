package com.sollezo.nativenetworking.availability;

import android.content.Context;

import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.nativenetworking.NetworkingManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The logged attendee's meeting availability on the networking API, for the current event:
 * GET /v1/networks/{key}/me/availability?event_uuid={E} reads it and PUT on the same path with
 * {"blocked_time_spans":[{start_time, end_time}]} (seconds) replaces the blocked spans. Both answer
 * {"availability":{"event_time_spans":[{start_time, end_time, interval}], "blocked_time_spans":[…]}}.
 *
 * Called from the availability tasks' background threads: execute blocks until the answer.
 */
class MeetingsAvailabilityRequest {

    private static final int TIMEOUT_MS = 30000;

    /**
     * Status and body of an answer. status is 0 when the server could not be reached.
     */
    static class Result {
        final int status;
        final String body;

        Result(int status, String body) {
            this.status = status;
            this.body = body;
        }

        boolean isSuccessful() {
            return status >= 200 && status < 300;
        }
    }

    private final Context context;
    private final String method;
    private final String body;

    private MeetingsAvailabilityRequest(Context context, String method, String body) {
        this.context = context;
        this.method = method;
        this.body = body;
    }

    static MeetingsAvailabilityRequest newFetchRequest(Context context) {
        return new MeetingsAvailabilityRequest(context, "GET", null);
    }

    static MeetingsAvailabilityRequest newUpdateRequest(Context context, String body) {
        return new MeetingsAvailabilityRequest(context, "PUT", body);
    }

    /**
     * Null without a current event, as the other networking requests.
     */
    private static String buildUrl() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event == null) {
            return null;
        }
        return String.format("%s/v1/networks/%s/me/availability?event_uuid=%s",
                AppConfigurationProvider.getNetworkApiHost(), AppConfigurationProvider.getNetworkApiKey(), event.getUuid());
    }

    Result execute() {
        String url = buildUrl();
        if (url == null) {
            return new Result(0, null);
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            String sessionToken = NetworkingManager.getInstance(context).getSessionToken();
            if (sessionToken != null) {
                connection.setRequestProperty("X-Session-Token", sessionToken);
            }
            connection.setRequestProperty("X-Client-Language", LocalizationManager.getDeviceLanguage());

            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream outputStream = connection.getOutputStream();
                try {
                    outputStream.write(bytes);
                } finally {
                    outputStream.close();
                }
            }

            int status = connection.getResponseCode();
            InputStream inputStream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new Result(status, readAll(inputStream));
        } catch (IOException e) {
            e.printStackTrace();
            return new Result(0, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            inputStream.close();
        }
    }
}
