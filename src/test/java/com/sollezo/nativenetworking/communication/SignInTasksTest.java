/*
 * Drives the sign-in tasks and Volley requests against a local HTTP server started for each test,
 * then checks the BroadcastEvent each one posts and the session state NetworkingManager keeps.
 * setUp starts the server, points the app config at it and registers an Events subscriber on the
 * default EventBus. Each task's outcome is awaited by counting broadcasts of its action before and
 * after, with SignInTestSupport.runUntil doing the waiting. The http helper reads or changes
 * server state directly, for example revoking sessions or logging in as a second device, to check
 * what the app's calls did.
 */
package com.sollezo.nativenetworking.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.sollezo.FreshApplication;
import com.sollezo.constants.NetworkingConstants.NetworkResult;
import com.sollezo.interfaces.SettingsPreferenceListener;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingManager.NetworkingAuthenticationService;
import com.sollezo.nativenetworking.NetworkingManager.NetworkingAuthenticationType;
import com.sollezo.nativenetworking.SignInTestSupport;
import com.sollezo.nativenetworking.database.Attendee;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The branches and error paths of the sign-in tasks against the attendee API stand-in, as the
 * screens run them: what each posts on the event bus (the NetworkResult as the message for the
 * screens' authentication handling, in the bundle for the others) and the session state it leaves
 * (AccountJobsTest takes the access code, sign-up, password reset, logout and deletion through the
 * screens).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class SignInTasksTest {

    private Application context;
    private HttpServer server;
    /**
     * Base URL of the network's API, ending in a slash so http() can append relative paths such as
     * "me" or "admin/sessions/revoke".
     */
    private String api;
    /**
     * Temporary folder created in each setUp and handed to the server when it starts.
     */
    private File mailFolder;
    /**
     * The default EventBus is shared, so this subscriber is registered in setUp and unregistered
     * in tearDown to keep one test's broadcasts out of another's list.
     */
    private final Events events = new Events();

    /** Collects the broadcasts. */
    public static class Events {
        /**
         * A CopyOnWriteArrayList, because onEvent may add on the posting thread while the test
         * thread iterates in last() and count().
         */
        final List<BroadcastEvent> received = new CopyOnWriteArrayList<>();

        /**
         * No thread mode is given, so EventBus uses its default and delivers on whichever thread
         * posts the event.
         */
        @Subscribe
        public void onEvent(BroadcastEvent event) {
            received.add(event);
        }

        /**
         * Walks the whole list and overwrites found on each match, so the newest event of that
         * action wins; returns null when none has arrived.
         */
        BroadcastEvent last(BroadcastEventAction action) {
            BroadcastEvent found = null;
            for (BroadcastEvent event : received) {
                if (event.getBroadcastEventAction() == action) {
                    found = event;
                }
            }
            return found;
        }
    }

    @Before
    public void setUp() throws Exception {
        SignInTestSupport.attachEventsManager();
        context = RuntimeEnvironment.getApplication();
        mailFolder = Files.createTempDirectory("stub-mail").toFile();
        server = SignInTestSupport.startStandIn(mailFolder);
        SignInTestSupport.installAppConfig(SignInTestSupport.root(server), null);
        api = SignInTestSupport.root(server) + "/v1/networks/" + SignInTestSupport.NETWORK + "/";
        // Registered after the setup steps, so broadcasts posted before this point are not
        // collected.
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * Counts this action's broadcasts before waiting, so one already received does not end the
     * wait. With one CHANGE_PASSWORD_FINISHED in the list, it waits until there are two and
     * returns the second.
     */
    private BroadcastEvent await(BroadcastEventAction action) throws InterruptedException {
        int before = count(action);
        SignInTestSupport.runUntil(() -> count(action) > before);
        return events.last(action);
    }

    private int count(BroadcastEventAction action) {
        int count = 0;
        for (BroadcastEvent event : events.received) {
            if (event.getBroadcastEventAction() == action) {
                count++;
            }
        }
        return count;
    }

    /**
     * Starts an email login through SignupAndLoginTask and returns the
     * LOGIN_WITH_EMAIL_AND_PASSWORD broadcast it ends with; the refusal text is read from that
     * event's second message.
     */
    private BroadcastEvent login(String email, String password) throws InterruptedException {
        new SignupAndLoginTask(context, null, null, email, password, NetworkingAuthenticationType.LOGIN, NetworkingAuthenticationService.EMAIL).execute();
        return await(BroadcastEventAction.LOGIN_WITH_EMAIL_AND_PASSWORD);
    }

    /**
     * For tasks other than login, the NetworkResult travels in the event's bundle under
     * BROADCAST_PARAM rather than as the message; if the key is missing, this returns null.
     */
    private static NetworkResult result(BroadcastEvent event) {
        Bundle bundle = event.getBundle();
        return (NetworkResult) bundle.getSerializable("BROADCAST_PARAM");
    }

    @Test
    public void aWrongPasswordFirstThenTheLoginStoresTheSession() throws Exception {
        NetworkingManager manager = NetworkingManager.getInstance(context);

        // A refused login must leave no token, so the token found after the next login can only
        // come from the successful attempt.
        BroadcastEvent refused = login("anna.berg@example.com", "wrong");
        assertEquals(NetworkResult.Invalid, refused.getMessage());
        assertEquals("The e-mail address or the password is wrong.", refused.getSecondMessage());
        assertNull(manager.getSessionToken());

        BroadcastEvent accepted = login("anna.berg@example.com", "expo-anna");
        assertEquals(NetworkResult.Succeeded, accepted.getMessage());
        assertNotNull(manager.getSessionToken());
        assertTrue(manager.isAttendeeSignedUpSuccessfully());
        assertEquals("anna.berg@example.com", manager.getLoggedAttendeeAuthenticationEmail());
        // logged only once /me gave the attendee and the e-mail check
        assertFalse(manager.isAttendeeLogged());

        // Checks with the server that the stored token is a live session, not just any stored
        // string.
        assertEquals(200, http("GET", "me", manager.getSessionToken(), null).status);
    }

    @Test
    public void aClosedNetworkingIsOpenedWithTheSessionToken() throws Exception {
        login("tom.fischer@example.com", "expo-tom");
        String token = NetworkingManager.getInstance(context).getSessionToken();
        // This token gets 403 for another attendee's record before the access code and 200 after
        // it. The same token variable is used both times, so the code opened access for the
        // existing session.
        assertEquals(403, http("GET", "attendees/a1b2c3d4-0006-4a00-8000-000000000006", token, null).status);

        new AccessCodeAuthorizationTask(context, "SUMMIT-VIP", true).execute();
        assertEquals(NetworkResult.Succeeded, result(await(BroadcastEventAction.ACCESS_CODE_CLOSED_NETWORKING_AUTHENTICATION_FINISHED)));
        assertEquals(200, http("GET", "attendees/a1b2c3d4-0006-4a00-8000-000000000006", token, null).status);
    }

    @Test
    public void thePasswordIsChangedAndARevokedSessionFails() throws Exception {
        login("paul.koch@example.com", "expo-paul");

        // Wrong current password first: the task reports Invalid and the password stays unchanged
        // for the next call.
        new ChangePasswordTask(context, "wrong", "new-secret").execute();
        assertEquals(NetworkResult.Invalid, result(await(BroadcastEventAction.CHANGE_PASSWORD_FINISHED)));

        new ChangePasswordTask(context, "expo-paul", "new-secret").execute();
        assertEquals(NetworkResult.Succeeded, result(await(BroadcastEventAction.CHANGE_PASSWORD_FINISHED)));

        // Revokes the account's sessions through the admin endpoint with no token; the token
        // stored in the app is left as it is.
        http("POST", "admin/sessions/revoke", null, "{\"email\":\"paul.koch@example.com\"}");
        // Uses the password just set, so the Failed result comes from the revoked session and not
        // from a wrong password.
        new ChangePasswordTask(context, "new-secret", "newer-secret").execute();
        assertEquals(NetworkResult.Failed, result(await(BroadcastEventAction.CHANGE_PASSWORD_FINISHED)));
        // the refused token is dropped, so the screen's session check leads to login
        assertNull(NetworkingManager.getInstance(context).getSessionToken());
    }

    @Test
    public void optingOutOfNetworkingAndBackIn() throws Exception {
        // An Activity built and set up through Robolectric, passed to the manager and the tasks in
        // place of the application context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        login("anna.berg@example.com", "expo-anna");
        String token = NetworkingManager.getInstance(activity).getSessionToken();

        // Only uuid and name fields are set, plus the two trailing booleans; this object is sent
        // as the attendee's new details.
        Attendee optedOut = new Attendee("a1b2c3d4-0001-4a00-8000-000000000001", null, "Anna Berg", "Anna", "Berg",
                null, null, null, null, null, true, false);
        new AttendeeDetailsUpdateTask(activity, optedOut, null, false, true).execute();
        assertEquals(NetworkResult.Succeeded, result(await(BroadcastEventAction.ATTENDEE_DETAILS_UPDATE_FINISHED)));
        // With the signed-in attendee opted out, the server refuses this token another attendee's
        // record, with code attendee_opted_out in the body.
        Response attendees = http("GET", "attendees/a1b2c3d4-0006-4a00-8000-000000000006", token, null);
        assertEquals("attendee_opted_out", new JSONObject(attendees.body).getString("code"));

        // The opted-in copy is derived from the opted-out one through the manager instead of
        // building a second Attendee.
        Attendee optedIn = NetworkingManager.getInstance(activity).getUpdatedOptInOutAttendee(optedOut, false);
        new AttendeeDetailsUpdateTask(activity, optedIn, null, false, true).execute();
        assertEquals(NetworkResult.Succeeded, result(await(BroadcastEventAction.ATTENDEE_DETAILS_UPDATE_FINISHED)));
        assertEquals(200, http("GET", "attendees/a1b2c3d4-0006-4a00-8000-000000000006", token, null).status);
        // what was not sent stays
        JSONObject me = new JSONObject(http("GET", "me", token, null).body).getJSONObject("attendee");
        // The company was never set in the Attendee that was sent, yet the server still has it, so
        // a null field in the update does not clear the stored value.
        assertEquals("Nordlicht Solar GmbH", me.getString("company"));

        http("POST", "admin/sessions/revoke", null, "{\"email\":\"anna.berg@example.com\"}");
        new AttendeeDetailsUpdateTask(activity, optedIn, null, false, true).execute();
        // After revocation this task reports Invalid, whereas ChangePasswordTask reported Failed
        // for a revoked session above.
        assertEquals(NetworkResult.Invalid, result(await(BroadcastEventAction.ATTENDEE_DETAILS_UPDATE_FINISHED)));
    }

    @Test
    public void emailNotificationsAreTurnedOffOnTheServer() throws Exception {
        login("paul.koch@example.com", "expo-paul");
        String token = NetworkingManager.getInstance(context).getSessionToken();
        // The listener flips this flag; the test expects it untouched after the accepted update
        // and set after the refused one.
        final boolean[] failed = {false};
        SettingsPreferenceListener listener = () -> failed[0] = true;

        EmailOptOutUpdateTask task = new EmailOptOutUpdateTask(context, true, listener);
        task.execute();
        // The test waits on no broadcast here, so it polls the AsyncTask status until the task has
        // finished.
        SignInTestSupport.runUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertFalse(failed[0]);
        // Reads email_opted_out back from the server with the same token to confirm that the
        // update reached it.
        assertTrue(new JSONObject(http("GET", "me", token, null).body).getJSONObject("attendee").getBoolean("email_opted_out"));

        http("POST", "admin/sessions/revoke", null, "{\"email\":\"paul.koch@example.com\"}");
        // Sends false this time; the only change since the accepted call is the revoked session.
        EmailOptOutUpdateTask refused = new EmailOptOutUpdateTask(context, false, listener);
        refused.execute();
        SignInTestSupport.runUntil(() -> refused.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertTrue(failed[0]);
    }

    @Test
    public void theProfileRequestBringsWhatChangedOnTheServer() throws Exception {
        login("anna.berg@example.com", "expo-anna");
        NetworkingManager manager = NetworkingManager.getInstance(context);
        assertTrue(me());
        assertEquals("Nordlicht Solar GmbH", manager.getLoggedAttendee().getCompany());

        // Anna changes her company on another device.
        String otherDevice = new JSONObject(http("POST", "auth/login", null,
                "{\"email\":\"anna.berg@example.com\",\"password\":\"expo-anna\"}").body).getString("session_token");
        // A second login made directly on the server gives its own session token, and the company
        // change made with it must appear in the app's next profile request.
        assertEquals(200, http("PUT", "me", otherDevice, "{\"attendee\":{\"company\":\"Sonnenwerk AG\"}}").status);

        // A second profile request must replace the stored attendee and not keep the first answer.
        assertTrue(me());
        assertEquals("Sonnenwerk AG", manager.getLoggedAttendee().getCompany());
    }

    @Test
    public void loggingOutEndsTheSessionOnTheServerAndOnTheDevice() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        login("paul.koch@example.com", "expo-paul");
        NetworkingManager manager = NetworkingManager.getInstance(activity);
        String token = manager.getSessionToken();

        new NetworkingLogoutTask(activity).execute();
        // Waits for either outcome, so a failed logout ends the wait and then fails the assertion
        // below instead of waiting for a broadcast that never comes.
        SignInTestSupport.runUntil(() -> events.last(BroadcastEventAction.LOGOUT_SUCCESSFUL) != null
                || events.last(BroadcastEventAction.LOGOUT_FAILED) != null);
        assertNotNull(events.last(BroadcastEventAction.LOGOUT_SUCCESSFUL));
        assertNull(manager.getSessionToken());
        assertFalse(manager.isAttendeeSignedUpSuccessfully());
        // A 401 for the old token shows that the session ended on the server and not only on the
        // device.
        assertEquals(401, http("GET", "me", token, null).status);
    }

    /** The app's profile request (/me), as the screens send it; true when it was answered with the profile. */
    private boolean me() throws InterruptedException {
        // A boxed Boolean, so null means no answer yet; the response listener sets true and the
        // error listener sets false.
        Boolean[] answered = {null};
        VolleyNetworkQueue.getInstance(context).sendJSONRequest(MeRequest.newRequest(context, true,
                response -> answered[0] = true, error -> answered[0] = false));
        SignInTestSupport.runUntil(() -> answered[0] != null);
        // Unboxing is safe only because runUntil has waited until the value is no longer null.
        return answered[0];
    }

    // --- HTTP from the test ---------------------------------------------------------------------

    private static final class Response {
        /**
         * Status code returned by the connection.
         */
        int status;
        String body;
    }

    /**
     * Sends one request to api + path. The X-Session-Token header is added only when a token is
     * given, and a UTF-8 JSON body only when json is not null. The body is then read whatever the
     * status.
     */
    private Response http(String method, String path, String token, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(api + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("X-Session-Token", token);
        }
        if (json != null) {
            // Must be set before getOutputStream, which throws if output is not enabled.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response response = new Response();
        response.status = connection.getResponseCode();
        // From 400 up, the body has to come from getErrorStream, because getInputStream throws for
        // error statuses. getErrorStream can return null when there is no body, hence the null
        // check below.
        InputStream in = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                stream.transferTo(bytes);
            }
        }
        // Decoded as UTF-8; when there was no stream to read, the body is an empty string.
        response.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        return response;
    }
}
