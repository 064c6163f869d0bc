/*
 * Drives the attendee list and meeting detail fragments under Robolectric against a local HTTP
 * server that answers the attendee API, signing in by calling that server directly instead of
 * using the login screens. setUp resets the sync manager's singleton and starts the server. It
 * then lets the events list activity unpack the bundled event, points the loaded configuration's
 * API host at the server, and makes the sample event current before giving a bare activity a
 * fragment container. Tests create and read meetings through request themselves, and waitFor pumps
 * the main looper and lays the window out until the screen reaches the expected state.
 */
package com.sollezo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sollezo.FreshApplication;
import com.sollezo.R;
import com.sollezo.SignedInStandIn;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.eventsmanager.configurations.AppConfigConfiguration;
import com.sollezo.main.EventsListActivity;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.list.AttendeesListFragment;
import com.sollezo.nativenetworking.list.AttendeesSyncManager;
import com.sollezo.nativenetworking.meeting.MeetingDetailViewFragment;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.AttendeeApiHandler;
import stubs.server.StubMail;
import stubs.server.StubServer;

/**
 * The attendee list and a meeting as a signed-in attendee meets them, against the attendee API
 * stand-in: the list shows the sample attendees by section, search and tags narrow it; a requested
 * meeting is answered on its screen by the invitee.
 *
 * Volley needs the org.apache.http classes (httpcore, httpclient 4.x) on the test class path under
 * Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class AttendeesAndMeetingsJobsTest {

    /**
     * Joined after AttendeeApiHandler.PREFIX to form the base URL of every request the test sends
     * itself.
     */
    private static final String NETWORK = "fd23dde5-44e7-4280-9687-eeaa2705934e";
    /**
     * Made the app's current event in setUp, and sent as event_uuid when a meeting is created or
     * read back.
     */
    private static final String EVENT = "27b6905e-d6df-49ef-a028-de09a420bc45";
    /**
     * Invitee of the meeting requested in the meeting test; that account then signs in to answer
     * it.
     */
    private static final String MARCO = "b1b2c3d4-0002-4b00-8000-000000000002";

    /**
     * A new server per test, stopped in tearDown, so each test starts from the bundled content
     * again.
     */
    private HttpServer server;
    /**
     * Ends with a slash, so request can append a relative path such as "auth/login" or
     * "meetings/speed".
     */
    private String api;
    /**
     * A bare activity whose only content is the fragment container, so fragments are shown without
     * the app's own screens around them.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        NetworkingTestSupport.resetSingletons(AttendeesSyncManager.class);

        // The server answers from the app's bundled content directory, and its mails go to a new
        // temporary directory on each run.
        server = SignedInStandIn.serve(StubServer.attendeeApis(new File("src/main/content"), new StubMail(Files.createTempDirectory("stub-mail").toFile())));
        // The server picks the port, so the host is built after it starts; the same host goes into
        // the configuration and into api.
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        api = host + AttendeeApiHandler.PREFIX + NETWORK + "/";

        // The app's start loads the bundled configuration, whose API host is then this server,
        // once the bundled events are unpacked (nothing of it may go on into the next test).
        FreshApplication.waitForBundledEvent(Robolectric.buildActivity(EventsListActivity.class).setup().get(), "expo");
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        // The field is private, so it is written by reflection on the configuration the app just
        // loaded; renaming it in AppConfigConfiguration makes this throw NoSuchFieldException.
        Field hostField = AppConfigConfiguration.class.getDeclaredField("networkApiHost");
        hostField.setAccessible(true);
        hostField.set(configuration, host);
        NetworkingTestSupport.setCurrentEvent(EVENT);

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // Fragments are shown with replace on R.id.fragment_container, so the container must carry
        // that id.
        container.setId(R.id.fragment_container);
        // The same 720 by 1280 size that layout measures with on every wait.
        activity.setContentView(container, new ViewGroup.LayoutParams(720, 1280));
    }

    @After
    public void tearDown() {
        // A delay of zero stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Signs in on the stand-in and tells the app, as a login does. */
    private void signIn(String email) throws Exception {
        // Posted without a token; getString throws JSONException if the answer lacks session_token
        // or attendee_uuid.
        JSONObject answer = new JSONObject(post("auth/login", null, "{\"email\":\"" + email + "\",\"password\":\"Sample-2027\"}"));
        NetworkingManager manager = NetworkingManager.getInstance(activity);
        manager.setSessionToken(answer.getString("session_token"));
        // Only the uuid is known from the login answer; every other attendee field is null and
        // both flags false.
        manager.setLoggedAttendee(new Attendee(answer.getString("attendee_uuid"), null, null, null, null, null, null, null, null, null, false, false));
    }

    @Test
    public void theAttendeeListShowsTheSectionsAndNarrowsBySearchAndTag() throws Exception {
        signIn("lukas.braun@example.com");
        AttendeesListFragment fragment = new AttendeesListFragment();
        show(fragment);

        ListView list = activity.findViewById(R.id.attendees_list);
        // Waiting for a name further down and for at least 15 adapter rows (headers, attendees and
        // footer) makes sure the full list has loaded, not just its first rows.
        waitFor(() -> visibleTexts(list).contains("Dr. Ingrid Hoffmann") && list.getAdapter().getCount() >= 15);
        List<String> texts = visibleTexts(list);
        assertTrue(texts.toString(), texts.contains("Speakers"));
        assertTrue(texts.toString(), texts.contains("Marco Rossi"));

        // Called directly, as the search view's listener would be.
        fragment.onQueryTextChange("rossi");
        waitFor(() -> visibleTexts(list).contains("Marco Rossi") && !visibleTexts(list).contains("Dr. Ingrid Hoffmann"));
        // The section header and the one attendee (and the list's footer).
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());

        // The search is cleared first, so that only the tag narrows the list.
        fragment.onQueryTextChange("");
        fragment.onTagSelected(new com.sollezo.nativenetworking.tags.Tag("Design", 0, 0, 11));
        // Passes once one attendee shows and the one the search found is gone.
        waitFor(() -> visibleTexts(list).contains("Chloé Martin") && !visibleTexts(list).contains("Marco Rossi"));
    }

    @Test
    public void aRequestedMeetingIsAcceptedOnItsScreenByTheInvitee() throws Exception {
        // Lukas asks Marco for a meeting, as the attendee's detail view does.
        signIn("lukas.braun@example.com");
        // Kept because the invitee's sign-in below replaces the manager's token; it is used to
        // read the meeting back as the requester.
        String lukasToken = NetworkingManager.getInstance(activity).getSessionToken();
        String meetingUuid = new JSONObject(post("meetings/speed", lukasToken,
                "{\"event_uuid\":\"" + EVENT + "\",\"invitee_uuid\":\"" + MARCO + "\"}")).getJSONObject("meeting").getString("uuid");

        // Marco opens it and accepts.
        signIn("marco.rossi@example.com");
        show(MeetingDetailViewFragment.getInstance(meetingUuid));
        View accept = activity.findViewById(R.id.btnMeetingAccept);
        // The accept button becomes visible only once the meeting has loaded for the invitee.
        waitFor(() -> accept.getVisibility() == View.VISIBLE);
        assertEquals("Lukas Braun", ((TextView) activity.findViewById(R.id.txtRemoteAttendeeFullName)).getText().toString());

        accept.performClick();
        waitFor(() -> accept.getVisibility() == View.GONE && activity.findViewById(R.id.btnMeetingCancel).getVisibility() == View.VISIBLE);
        // Read from the server with the requester's token, so the acceptance is checked on the
        // server and not only on the screen.
        String state = new JSONObject(get("meetings/" + meetingUuid + "?event_uuid=" + EVENT, lukasToken)).getJSONObject("meeting").getString("state");
        assertEquals("accepted", state);
    }

    @Test
    public void myDataIsExportedIntoAFile() throws Exception {
        signIn("lukas.braun@example.com");

        // The export entry of the own profile.
        NetworkingManager.getInstance(activity).downloadAttendeeDataTask();
        waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null
                && org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("networking_profile_data.json"));

        String path = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        // The path runs from the toast's first slash to its end; a toast without a slash makes
        // indexOf return -1 and substring throw.
        File file = new File(path.substring(path.indexOf('/')));
        String data = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(data, data.contains("lukas.braun@example.com"));
        assertTrue(data, data.contains("Braun"));
    }

    // --- helpers -------------------------------------------------------------------------------

    private void show(Fragment fragment) {
        // commitNow runs the transaction at once; idle then runs the work it posted to the main
        // looper.
        activity.getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
        idle();
    }

    private static void idle() {
        // Runs every task already due on the paused main looper, without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper (Volley answers and loaders arrive there) until the condition holds;
     * a minute at most, as a machine busy with other builds may be slow.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock time, because Volley's network threads run outside the looper.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            idle();
            layout();
            if (condition.getAsBoolean()) {
                return;
            }
            // Sleeping gives the network threads time to deliver before the next round.
            Thread.sleep(50);
        }
        // The failure lists what the whole window shows, to tell which step stopped.
        throw new AssertionError("timed out; visible texts: " + visibleTexts(activity.getWindow().getDecorView()));
    }

    private void layout() {
        View root = activity.getWindow().getDecorView();
        // Without a measure and layout pass, a ListView has no child rows and visibleTexts would
        // find none of its entries.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    private static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view is skipped with its whole subtree; a visible view's parent was
        // already checked on the way down.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are left out, so the list holds only text that is shown.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private String post(String path, String token, String body) throws Exception {
        return request("POST", path, token, body);
    }

    private String get(String path, String token) throws Exception {
        return request("GET", path, token, null);
    }

    private String request(String method, String path, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(api + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("X-Session-Token", token);
        }
        if (body != null) {
            // Needed before writing a body; only requests that carry a body set it.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // For a status of 400 or more, the body is read from the error stream, so the failure
        // message can follow the read.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        in.close();
        // Asserted only after the body is read and closed, with the method, path and status in the
        // message.
        assertTrue(method + " " + path + ": " + status, status < 400);
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
