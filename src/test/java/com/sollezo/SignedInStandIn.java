package com.sollezo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.eventsmanager.configurations.AppConfigConfiguration;
import com.sollezo.main.EventsListActivity;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.AttendeeApiHandler;
import stubs.server.ScansAndSyncApiHandler;
import stubs.server.StubMail;
import stubs.server.StubServer;

/**
 * The app after its start with the sample expo open and an attendee signed in against the
 * attendee API stand-in (attendees, networking, scans and sync) on a free port, as the login does:
 * the stand-in's session token and the logged attendee. Calls to the stand-in's API stand for
 * what another device of the attendee does.
 */
public final class SignedInStandIn {

    /**
     * NETWORK is part of every API path: the stub handlers are keyed by AttendeeApiHandler.PREFIX
     * + NETWORK, and api (the base URL of call) uses the same prefix.
     */
    public static final String NETWORK = "fd23dde5-44e7-4280-9687-eeaa2705934e";
    public static final String EXPO = "27b6905e-d6df-49ef-a028-de09a420bc45";

    public final ActivityController<EventsListActivity> launcher;
    public final ScansAndSyncApiHandler scansAndSync;
    public final String attendeeUuid;
    public final String sessionToken;
    private final HttpServer server;
    private final String api;

    public SignedInStandIn(String email, String password) throws Exception {
        launcher = Robolectric.buildActivity(EventsListActivity.class).setup();
        // The wait returns once the launcher's content update has ended and the event has its
        // "android_general" configuration, so the "android_app_config" configuration read below
        // comes from the unpacked content.
        Event expo = FreshApplication.waitForBundledEvent(launcher.get(), "expo");
        EventsManager.getInstance().setCurrentEvent(expo);

        Map<String, HttpHandler> handlers = StubServer.attendeeApis(new File("src/main/content"), new StubMail(Files.createTempDirectory("stub-mail").toFile()));
        // The sync handler is found by the exact path key it was registered under; if that key
        // changes, the lookup gives null.
        scansAndSync = (ScansAndSyncApiHandler) handlers.get(AttendeeApiHandler.PREFIX + NETWORK + "/me/sync");
        server = serve(handlers);
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        api = host + AttendeeApiHandler.PREFIX + NETWORK + "/";

        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        Field hostField = AppConfigConfiguration.class.getDeclaredField("networkApiHost");
        hostField.setAccessible(true);
        hostField.set(configuration, host);

        // The login passes a null token, so no X-Session-Token header is sent; a reply without
        // session_token or attendee_uuid makes getString throw and the constructor fails.
        JSONObject login = new JSONObject(call("POST", "auth/login", null,
                new JSONObject().put("email", email).put("password", password).toString()));
        sessionToken = login.getString("session_token");
        attendeeUuid = login.getString("attendee_uuid");
        Context application = RuntimeEnvironment.getApplication();
        NetworkingManager manager = NetworkingManager.getInstance(application);
        manager.setSessionToken(sessionToken);
        manager.setAttendeeFullyAuthenticatedSuccessful(true);
        manager.setAttendeeLoggedInSuccessfully(true);
        // The logged attendee carries only the UUID from the login reply; every other argument is
        // null or false.
        manager.setLoggedAttendee(new Attendee(attendeeUuid, null, null, null, null, null, null, null, null, null, false, false));
    }

    public void stop() {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        server.stop(0);
    }

    /** A call to the stand-in's API with the attendee's session, as another device makes it. */
    public String call(String method, String route, String body) throws Exception {
        return call(method, route, sessionToken, body);
    }

    /**
     * A null body sends no request body and no Content-Type. Any status of 400 or more throws an
     * AssertionError with method, route, status and reply text, so a refused call fails the test;
     * a missing error stream counts as empty text.
     */
    private String call(String method, String route, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(api + route).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("X-Session-Token", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) {
                throw new AssertionError(method + " " + route + ": " + status + " " + text);
            }
            return text;
        }
    }

    /** An HTTP server on a free port of this machine with these handlers by path prefix, started. */
    public static HttpServer serve(Map<String, HttpHandler> handlers) throws java.io.IOException {
        // Port 0 asks the system for a free port, and a backlog of 0 uses the system default; each
        // handler serves every path that starts with its key.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (Map.Entry<String, HttpHandler> handler : handlers.entrySet()) {
            server.createContext(handler.getKey(), handler.getValue());
        }
        server.start();
        return server;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    public static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 20 s: background work is slow on a busy machine.
        for (int i = 0; i < 1000; i++) {
            // The condition is checked after each looper run and before the sleep, so one that
            // already holds returns without waiting; 1000 rounds of 20 ms give about 20 s plus the
            // time spent running.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
