/*
 * Each test reaches FragmentLauncher's createNetworkingRegistrationFragment by reflection after
 * setting the app config and NetworkingManager flags, then checks what comes back: a plain
 * fragment, a SignUpLoginParentFragment whose arguments name its opening tab, or null when no
 * stage is left. setUp gives every test fresh singletons and a new Activity, so flags set in one
 * test never reach another. Several tests also check flags that the call itself sets on the
 * manager.
 */
package com.sollezo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.SignInTestSupport;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.login.AccessCodeAuthenticationFragment;
import com.sollezo.nativenetworking.login.EmailAuthenticationFragment;
import com.sollezo.nativenetworking.login.LoginFragment;
import com.sollezo.nativenetworking.login.OptInFragment;
import com.sollezo.nativenetworking.login.SignUpLoginParentFragment;
import com.sollezo.nativenetworking.login.SignUpLoginParentFragment.NetworkingRegisterTab;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The registration stages FragmentLauncher goes through for a networking link while nobody is
 * logged in (createNetworkingRegistrationFragment): access code, sign-up or login, login, e-mail
 * verification, opt-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegistrationStagesTest {

    private Activity activity;
    private NetworkingManager manager;

    @Before
    public void setUp() throws Exception {
        // Must run before getInstance below, or the manager would still carry the flags and
        // session of the previous test.
        SignInTestSupport.resetSingletons();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = NetworkingManager.getInstance(activity);
    }

    private void registration(String type) throws Exception {
        Map<String, Object> changes = new HashMap<>();
        changes.put("registration_type", type);
        // The changes map holds only registration_type, so that is the only config key these tests
        // set.
        SignInTestSupport.installAppConfig(null, changes);
    }

    private BaseFragment stage(String link, boolean closedNetworking) throws Exception {
        // Looked up by its exact parameter types; if that signature changes, getDeclaredMethod
        // throws NoSuchMethodException and every test fails before it asserts anything.
        Method method = FragmentLauncher.class.getDeclaredMethod("createNetworkingRegistrationFragment", Activity.class, Meglink.class, boolean.class);
        method.setAccessible(true);
        // The null receiver works only for a static method; an exception thrown inside arrives
        // wrapped in InvocationTargetException.
        return (BaseFragment) method.invoke(null, activity, new Meglink(link), closedNetworking);
    }

    private static NetworkingRegisterTab tab(BaseFragment fragment) {
        // Only for a non-null stage that carries arguments, otherwise this throws a
        // NullPointerException.
        return (NetworkingRegisterTab) fragment.getArguments().getSerializable(NetworkingBaseFragment.PARENT_TAB);
    }

    @Test
    public void closedRegistrationStartsWithTheAccessCode() throws Exception {
        registration("REGISTRATION_CLOSED");

        BaseFragment fragment = stage("meglink://attendees/collection", false);
        assertTrue(fragment instanceof SignUpLoginParentFragment);
        assertEquals(NetworkingRegisterTab.ACCESS_CODE, tab(fragment));

        // a closed networking shows the access code alone
        assertTrue(stage("meglink://attendees/collection", true) instanceof AccessCodeAuthenticationFragment);
    }

    @Test
    public void openRegistrationSkipsTheAccessCode() throws Exception {
        registration("REGISTRATION_OPEN");

        BaseFragment fragment = stage("meglink://attendees/collection", false);
        // With open registration the call itself marks the access code as passed on the manager.
        assertTrue(manager.isAccessCodeAuthenticationSuccessful());
        assertEquals(NetworkingRegisterTab.LOGIN, tab(fragment));

        // The redirectScreen=open_signup query picks the sign-up tab where the plain link gets the
        // login tab.
        assertEquals(NetworkingRegisterTab.SIGN_UP, tab(stage("meglink://networking/login?redirectScreen=open_signup", false)));
    }

    @Test
    public void aSignedUpAttendeeWithoutSessionLogsIn() throws Exception {
        registration("REGISTRATION_CLOSED");
        // Both flags are set after the closed config, so the access code and sign-up count as done
        // and only the login is left.
        manager.setAccessCodeAuthenticationSuccessful(true);
        manager.setAttendeeSignedUpSuccessfully(true);

        assertEquals(NetworkingRegisterTab.LOGIN, tab(stage("meglink://attendees/collection", false)));
    }

    @Test
    public void aSessionWithAnUnverifiedAddressWaitsForTheVerification() throws Exception {
        registration("REGISTRATION_OPEN");
        manager.setAttendeeSignedUpSuccessfully(true);
        manager.setSessionToken("token");
        manager.setLoggedAttendeeAuthenticationEmail("eva.lang@example.com");

        assertTrue(stage("meglink://attendees/collection", false) instanceof EmailAuthenticationFragment);

        // without the address there is nothing to wait for
        manager.setLoggedAttendeeAuthenticationEmail(null);
        assertNull(stage("meglink://attendees/collection", false));
    }

    @Test
    public void anOptedOutAttendeeIsOfferedTheOptInOnlyForNetworkingScreens() throws Exception {
        registration("REGISTRATION_OPEN");
        manager.setSessionToken("token");
        manager.setAttendeeFullyAuthenticatedSuccessful(true);
        manager.setAttendeeLoggedInSuccessfully(true);
        manager.setLoggedAttendee(new Attendee("a1", null, "Lea Schmidt", "Lea", "Schmidt", null, null, null, null, null, true, false));
        // This attendee is fully authenticated and logged in, so the link needs no stage until the
        // opt-out below.
        assertNull("logged in: no stage", stage("meglink://attendees/collection", false));

        manager.setLoggedAttendeeOptedOut(true);
        assertTrue(stage("meglink://attendees/collection", false) instanceof OptInFragment);
        // Still opted out, yet the profile link gets no opt-in stage, unlike the attendees link
        // above.
        assertNull(stage("meglink://networking/my_profile", false));
    }

    @Test
    public void aGlobitAppLogsInWithoutTheTabs() throws Exception {
        // Only app_type changes here, and no registration_type is set.
        SignInTestSupport.installAppConfig(null, Collections.singletonMap("app_type", "globit"));

        assertTrue(stage("meglink://attendees/collection", false) instanceof LoginFragment);
        // The call marks the attendee as signed up, which is why the login comes without the
        // sign-up and login tabs.
        assertTrue(manager.isAttendeeSignedUpSuccessfully());
    }
}
