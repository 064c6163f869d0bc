/*
 * Calls onErrorResponse on a bare NetworkingBaseFragment subclass with VolleyErrors built in the
 * test, then checks NetworkingManager's session state. setUp gives each test the same signed-in
 * state: a token, four sign-in flags set and a logged attendee. Each test checks which of these
 * state values a single error clears. Errors built by the error helper carry a status and, when
 * given a code, a JSON body; errors built from a message alone have no response.
 */
package com.sollezo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.Header;
import com.sollezo.FreshApplication;
import com.sollezo.nativenetworking.database.Attendee;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * How a networking screen turns the attendee API's errors into session state
 * (NetworkingBaseFragment.onErrorResponse): the 403 codes, 401, and failures without an answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class HttpErrorMappingTest {

    /** A networking screen without a view, as the error handling needs none. */
    public static class PlainNetworkingFragment extends NetworkingBaseFragment {
    }

    private Activity activity;
    private NetworkingManager manager;
    private PlainNetworkingFragment fragment;

    @Before
    public void setUp() throws Exception {
        SignInTestSupport.attachEventsManager();
        // nothing listens there: the device unregistration of a logout fails quietly
        SignInTestSupport.installAppConfig("http://127.0.0.1:9", null);
        // A bare activity is enough to host the fragment, which has no view.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = NetworkingManager.getInstance(activity);
        fragment = new PlainNetworkingFragment();
        // Added by tag without a container, as it has no view; commitNow attaches it before any
        // test calls it.
        activity.getFragmentManager().beginTransaction().add(fragment, "networking").commitNow();

        // The tests compare against this literal value to tell a kept session from a cleared one.
        manager.setSessionToken("token");
        manager.setAccessCodeAuthenticationSuccessful(true);
        manager.setAttendeeSignedUpSuccessfully(true);
        manager.setAttendeeLoggedInSuccessfully(true);
        manager.setAttendeeEmailAuthenticatedSuccessfully(true);
        manager.setLoggedAttendee(new Attendee("a1", null, "Anna Berg", "Anna", "Berg", null, null, null, null, null, false, false));
    }

    /** The screen leaves the event bus, which outlives the test, so later tests don't reach it. */
    @After
    public void tearDown() {
        if (EventBus.getDefault().isRegistered(fragment)) {
            EventBus.getDefault().unregister(fragment);
        }
    }

    private static VolleyError error(int status, String code) {
        // A null code gives an empty body, as for the server error; otherwise the body holds the
        // code and a message.
        String body = code == null ? "" : "{\"code\":\"" + code + "\",\"message\":\"text\"}";
        // The response is not marked as not-modified, and it has no network time and no headers.
        return new VolleyError(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), false, 0, new ArrayList<Header>()));
    }

    @Test
    public void emailNotVerifiedClearsOnlyTheEmailCheck() {
        // Only the e-mail check is cleared; the token and the access-code flag stay.
        fragment.onErrorResponse(error(403, "email_not_verified"));

        assertFalse(manager.isAttendeeEmailAuthenticatedSuccessfully());
        assertEquals("token", manager.getSessionToken());
        assertTrue(manager.isAccessCodeAuthenticationSuccessful());
    }

    @Test
    public void optedOutMarksTheAttendee() {
        fragment.onErrorResponse(error(403, "attendee_opted_out"));

        assertTrue(manager.isLoggedAttendeeOptedOut());
        assertEquals("token", manager.getSessionToken());
    }

    @Test
    public void noNetworkingAccessAsksForTheAccessCodeAgain() {
        fragment.onErrorResponse(error(403, "no_networking_access"));

        assertFalse(manager.isAccessCodeAuthenticationSuccessful());
        assertEquals("token", manager.getSessionToken());
    }

    @Test
    public void unauthorizedLogsOut() {
        // A 401 clears the token and the sign-in flags.
        fragment.onErrorResponse(error(401, "invalid_session_token"));

        assertNull(manager.getSessionToken());
        assertFalse(manager.isAttendeeLogged());
        assertFalse(manager.isAttendeeSignedUpSuccessfully());
    }

    @Test
    public void anExpiredVerificationLogsOut() {
        // This code also clears the attendee's authentication e-mail, unlike email_not_verified.
        fragment.onErrorResponse(error(403, "email_verification_expired"));

        assertNull(manager.getSessionToken());
        assertFalse(manager.isAttendeeSignedUpSuccessfully());
        assertNull(manager.getLoggedAttendeeAuthenticationEmail());
    }

    @Test
    public void anUnknownForbiddenLogsOut() {
        // A 403 code not recognised above is handled as a logout.
        fragment.onErrorResponse(error(403, "something_else"));

        assertNull(manager.getSessionToken());
    }

    @Test
    public void aServerErrorChangesNothing() {
        // A 500 without a body leaves the whole session as it was.
        fragment.onErrorResponse(error(500, null));

        assertEquals("token", manager.getSessionToken());
        assertTrue(manager.isAttendeeLogged());
    }

    @Test
    public void aMissingChallengeWithoutAnAnswerLogsOut() {
        // HttpURLConnection reports a 401 that has no WWW-Authenticate header with this message,
        // so Volley has no response; it must still log out.
        fragment.onErrorResponse(new VolleyError("java.io.IOException: No authentication challenges found"));

        assertNull(manager.getSessionToken());
    }

    @Test
    public void aTimeoutLogsOutOnlyWithoutAToken() {
        fragment.onErrorResponse(new VolleyError("timeout"));
        assertEquals("token", manager.getSessionToken());

        // With an empty token the same timeout now logs out, so an empty token counts as having
        // none.
        manager.setSessionToken("");
        fragment.onErrorResponse(new VolleyError("timeout"));
        assertFalse(manager.isAttendeeLogged());
        assertFalse(manager.isAttendeeSignedUpSuccessfully());
    }
}
