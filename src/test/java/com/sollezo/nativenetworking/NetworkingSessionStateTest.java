/*
 * Checks, under Robolectric, the session state NetworkingManager builds from its stored values.
 * Each test first rebuilds the singletons through SignInTestSupport, so that getInstance binds to
 * the test's fresh application, and then drives the manager's setters and getters directly. One
 * test imitates a restart by resetting the singletons again and reading the attendee back from
 * disk. The last test rebuilds a social callback meglink from a deep link with MeglinkUtils and
 * does not touch the manager.
 */
package com.sollezo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.database.Attendee;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The session state NetworkingManager keeps in the shared preferences: what counts as logged in,
 * the temporary session of the access code, and the social callback
 * meglink the app rebuilds from its deep link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkingSessionStateTest {

    private Application context;
    private NetworkingManager manager;

    @Before
    public void setUp() throws Exception {
        // Has to run before getInstance, because otherwise the static singletons still hold the
        // previous test's application and preferences.
        SignInTestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        manager = NetworkingManager.getInstance(context);
    }

    private static Attendee attendee() {
        // Only the uuid "a1" and the three name fields are set; every other argument is null or
        // false.
        return new Attendee("a1", null, "Anna Berg", "Anna", "Berg", null, null, null, null, null, false, false);
    }

    @Test
    public void loggedInNeedsTokenFlagsAndTheAttendee() {
        // A freshly built manager starts logged out.
        assertFalse(manager.isAttendeeLogged());

        manager.setSessionToken("token");
        manager.setAttendeeSignedUpSuccessfully(true);
        manager.setAttendeeLoggedInSuccessfully(true);
        manager.setAttendeeEmailAuthenticatedSuccessfully(true);
        // The token and all three flags are set and the check still fails, so having a logged
        // attendee object is a separate requirement.
        assertFalse("no attendee from /me yet", manager.isAttendeeLogged());

        manager.setLoggedAttendee(attendee());
        assertTrue(manager.isAttendeeLogged());

        // From here each condition is removed on its own to show it is needed by itself; the flag
        // is set back so the token case below fails only because of the token.
        manager.setAttendeeEmailAuthenticatedSuccessfully(false);
        assertFalse("e-mail not verified", manager.isAttendeeLogged());
        manager.setAttendeeEmailAuthenticatedSuccessfully(true);

        manager.setSessionToken(null);
        assertFalse("no token", manager.isAttendeeLogged());
    }

    @Test
    public void theTemporarySessionIsKeptUntilLogout() {
        String first = manager.getSessionId();
        assertNotNull(first);
        // The temporary id is created on the first read with 32 characters, and the same value
        // comes back on later reads.
        assertEquals(32, first.length());
        assertEquals(first, manager.getSessionId());

        // Clearing it with null makes the next read produce a different id.
        manager.setTempSessionId(null);
        String second = manager.getSessionId();
        assertFalse(first.equals(second));
    }

    @Test
    public void theSavedProfileComesBackAfterARestart() throws Exception {
        // The attendee is stored together with its JSON form, and a later instance can read it
        // back from disk.
        manager.updateLoggedAttendee(attendee(), new org.json.JSONObject()
                .put("uuid", "a1").put("first_name", "Anna").put("last_name", "Berg").put("email_opted_out", true));

        SignInTestSupport.resetSingletons();
        NetworkingManager restarted = NetworkingManager.getInstance(context);
        // A new instance does not load the saved attendee by itself; loadLoggedAttendeeFromDisk
        // has to be called first.
        assertNull(restarted.getLoggedAttendee());
        restarted.loadLoggedAttendeeFromDisk();
        assertEquals("a1", restarted.getLoggedAttendee().getUuid());
        // isLoggedAttendee matches by uuid: the saved "a1" matches and "a2" does not.
        assertTrue(restarted.isLoggedAttendee("a1"));
        assertFalse(restarted.isLoggedAttendee("a2"));
    }

    @Test
    public void theRebuiltSocialCallbackKeepsStateAndRedirect() {
        // The deep link carries the service, the redirect screen, the event identifier, a
        // percent-encoded redirect meglink, and the provider's code and state.
        Uri deepLink = Uri.parse("meg-sample://networking/login?service=linkedin&redirectScreen=login&EVENT_IDENTIFIER=expo"
                + "&REDIRECT_MEGLINK=meglink%3A%2F%2Fnetworking%2Fmy_profile&code=c0de&state=St4te");

        // The rebuilt meglink keeps state under its own name, carries code as authorizationCode,
        // and holds the redirect meglink decoded once.
        Meglink callback = new Meglink(MeglinkUtils.reconstructMeglinkWithSocialParametersFromUri(deepLink));

        assertTrue(callback.hasServiceAsParameter());
        assertEquals("St4te", callback.getMeglinkParameterValue("state"));
        assertEquals("c0de", callback.getMeglinkParameterValue("authorizationCode"));
        assertEquals("meglink://networking/my_profile", callback.getMeglinkParameterValue("REDIRECT_MEGLINK"));
    }
}
