/*
 * Drives the app as a user through AppUser, from first start into one expo, and checks each push
 * step against the test server's SNS state. snsState fetches that state as JSON, endpointOf and
 * subscribers read it, and PushHost.receive delivers a data message and runs the messaging service
 * it starts. Every test begins with openExpo, so the expo's home screen and its topic registration
 * are under way before a push is sent. shownNotifications narrows the notification manager's list
 * to the push channel, so the counts cover only the app's push notifications.
 */
package com.sollezo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sollezo.AppUser;
import com.sollezo.FreshApplication;
import com.sollezo.R;
import com.sollezo.main.MainActivity;
import com.sollezo.nativenetworking.database.MessageQueries;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Push as a user meets it: the app registers with SNS (the stand-in keeps its endpoint and the
 * app's and the expo's topic subscriptions); a push that arrives while the app is open shows a
 * snackbar, one that arrives in the background a notification whose tap opens the message; a
 * silent push starts a content check and shows nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class PushJobsTest {

    /**
     * Sent as event_uuid in the pushes and expected in the path of the content check, so it must
     * be the uuid of the expo that openExpo opens.
     */
    private static final String EXPO_UUID = "27b6905e-d6df-49ef-a028-de09a420bc45";
    /**
     * Keys of the topics object in the SNS state; the first test expects this device's endpoint
     * under both of them.
     */
    private static final String APP_TOPIC = "arn:aws:sns:eu-central-1:000000000000:sample-all";
    private static final String EXPO_TOPIC = "arn:aws:sns:eu-central-1:000000000000:sample-expo";

    /**
     * Answers the first-start question with "No, thanks", waits for the events list, then opens
     * Sample Expo 2027. Each waitFor gates the next step on a visible screen, so callers start on
     * a settled home screen with MainActivity on top.
     */
    private static AppUser openExpo() throws Exception {
        AppUser user = AppUser.firstStart();
        user.click("No, thanks");
        user.waitFor("the events list", () -> user.shows("Sample Expo 2027"));
        user.click("Sample Expo 2027");
        user.waitFor("the expo's home screen", () -> user.top() instanceof MainActivity && user.shows("Latest news"));
        return user;
    }

    /**
     * Plain GET of the server's /sns/ path, with the body parsed as UTF-8 JSON; it holds endpoints
     * keyed by ARN and topics mapping a topic ARN to its subscriber endpoints, which is the shape
     * endpointOf and subscribers expect.
     */
    private static JSONObject snsState() throws Exception {
        try (InputStream in = new URL(AppUser.getServerUrl() + "/sns/").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Scans the endpoints object for the first entry whose Token equals the given token and
     * returns its ARN key. It returns null when nothing matches, and also for a null token,
     * because equals(null) is false.
     */
    private static String endpointOf(JSONObject sns, String token) throws Exception {
        JSONObject endpoints = sns.getJSONObject("endpoints");
        for (java.util.Iterator<String> arns = endpoints.keys(); arns.hasNext(); ) {
            String arn = arns.next();
            if (endpoints.getJSONObject(arn).getString("Token").equals(token)) {
                return arn;
            }
        }
        return null;
    }

    /**
     * Copies a topic's subscriber array into a list. For a topic missing from the state,
     * optJSONArray gives null, the loop condition stops at once, and the result is an empty list
     * rather than an exception.
     */
    private static List<String> subscribers(JSONObject sns, String topic) throws Exception {
        List<String> endpoints = new java.util.ArrayList<>();
        JSONArray subscribers = sns.getJSONObject("topics").optJSONArray(topic);
        for (int i = 0; subscribers != null && i < subscribers.length(); i++) {
            endpoints.add(subscribers.getString(i));
        }
        return endpoints;
    }

    @Test
    public void theAppRegistersItsTokenAndSubscribesToTheAppsAndTheEventsTopic() throws Exception {
        AppUser user = openExpo();
        // Registration finishes some time after the screen appears, so the test polls the SNS
        // state until the expo topic lists the endpoint of the current token. Errors inside the
        // check are rethrown as AssertionError so that they fail the test.
        user.waitFor("the expo's topic subscription", () -> {
            try {
                JSONObject sns = snsState();
                return subscribers(sns, EXPO_TOPIC).contains(endpointOf(sns, FirebaseInstanceId.getInstance().getToken()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // The stand-in keeps the endpoint of this device's token, enabled, subscribed to both topics.
        JSONObject sns = snsState();
        String endpoint = endpointOf(sns, FirebaseInstanceId.getInstance().getToken());
        // The state stores Enabled as the string "true", not as a boolean.
        assertEquals("true", sns.getJSONObject("endpoints").getJSONObject(endpoint).getString("Enabled"));
        assertTrue(subscribers(sns, APP_TOPIC).contains(endpoint));
        assertTrue(subscribers(sns, EXPO_TOPIC).contains(endpoint));
        // The topic of another event must not receive the endpoint: only the expo that was opened
        // is subscribed.
        assertFalse(subscribers(sns, "arn:aws:sns:eu-central-1:000000000000:sample-summit").contains(endpoint));
        // Besides the server-side state, the app must also have recorded locally that the event
        // topic registration happened.
        assertTrue(PushUtils.isEventSNSTopicRegistered(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aPushWhileTheAppIsOpenShowsASnackbarThatOpensTheMessage() throws Exception {
        AppUser user = openExpo();
        // receive is true only when the device delivered the message and a started service was
        // run. The meglink field travels with the push and is followed later from the message.
        assertTrue(PushHost.receive("{\"uuid\": \"push-lunch\", \"event_uuid\": \"" + EXPO_UUID + "\", \"title\": \"Lunch is served\","
                + " \"message\": \"The buffet in hall B is open.\", \"meglink\": \"meglink://maps/collection\"}"));
        user.waitFor("the snackbar", () -> user.shows("The buffet in hall B is open."));
        // While the app is open the push is shown in the snackbar only, so no notification exists
        // on the push channel.
        assertTrue(shownNotifications().isEmpty());

        user.click("Show");
        user.waitFor("the message", () -> user.shows("Lunch is served") && user.shows("View"));
        // Opening the message from the snackbar marks it read in the message database.
        assertTrue(MessageQueries.getInstance(RuntimeEnvironment.getApplication()).isMessageRead("push-lunch"));
    }

    @Test
    public void aPushInTheBackgroundShowsANotificationWhoseTapOpensTheMessage() throws Exception {
        AppUser user = openExpo();
        // With the app in the background, the same kind of push must produce a notification
        // instead of a snackbar.
        user.leaveApp();
        assertTrue(PushHost.receive("{\"uuid\": \"push-shuttle\", \"event_uuid\": \"" + EXPO_UUID + "\", \"title\": \"Shuttle leaves\","
                + " \"message\": \"The last shuttle leaves at 18:30.\", \"meglink\": \"meglink://sessions/collection\"}"));
        // Lets posted main-thread work run, so the notification is posted before it is counted.
        user.idle();
        List<Notification> notifications = shownNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Shuttle leaves", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Messages from the organiser", manager.getNotificationChannel("group_push_notifications").getName().toString());

        // Sending the content intent does what a tap on the notification does.
        notifications.get(0).contentIntent.send();
        user.waitFor("the message in the expo", () -> user.top() instanceof MainActivity && user.shows("The last shuttle leaves at 18:30.") && user.shows("View"));
        assertTrue(MessageQueries.getInstance(RuntimeEnvironment.getApplication()).isMessageRead("push-shuttle"));

        user.click("View");
        user.waitFor("the linked sessions", () -> user.fragment(R.id.fragment_container).getClass().getSimpleName().startsWith("Sessions"));
    }

    @Test
    public void aSilentPushStartsAContentCheckAndShowsNothing() throws Exception {
        AppUser user = openExpo();
        // Requests already made while opening the expo are counted, so only the ones after the
        // push are searched.
        int before = user.requests().size();

        // A silent push still reaches the app and starts the service, so receive returns true.
        assertTrue(PushHost.receive("{\"silent\": \"1\", \"uuid\": \"push-silent\", \"message\": \"hidden\"}"));
        // The content check appears as a request to the expo's packages path; skip(before) leaves
        // out the earlier requests.
        user.waitFor("the expo's content check", () -> user.requests().stream().skip(before).anyMatch(request -> request.contains("/events/" + EXPO_UUID + "/packages")));
        // A silent push is not stored, so no row exists for its uuid.
        assertNull(MessageQueries.getInstance(RuntimeEnvironment.getApplication()).getMessageFromUuid("push-silent"));
        assertTrue(shownNotifications().isEmpty());
        assertFalse(user.shows("hidden"));
    }

    private static List<Notification> shownNotifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow's list is filtered in place with removeIf, so only notifications on the push
        // channel remain.
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // LeakCanary's own notifications are not the app's.
        notifications.removeIf(notification -> !"group_push_notifications".equals(notification.getChannelId()));
        return notifications;
    }
}
