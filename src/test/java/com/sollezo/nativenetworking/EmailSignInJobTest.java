package com.sollezo.nativenetworking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollezo.ExpoShell;
import com.sollezo.FreshApplication;
import com.sollezo.R;
import com.sollezo.SignedInStandIn;
import com.sollezo.detailview.DetailViewFragment;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.MainActivity;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.list.AttendeesListFragment;
import com.sollezo.utils.FragmentUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The e-mail sign-in as a user joins it: the attendee list of the sample expo asks for the
 * sign-in, the Login tab takes the e-mail and password, and "Log in" ends on the attendee list
 * that was asked for (not on the own profile).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class EmailSignInJobTest {

    private static final int WIDTH = 720;
    /**
     * Every layout pass uses this size, and texts and tap see only the views that it lays out.
     */
    private static final int HEIGHT = 2400;

    private SignedInStandIn standIn;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        standIn = new SignedInStandIn("anna.berg@example.com", "expo-anna");
        // Nobody signed in yet: only the stand-in's host is kept.
        NetworkingManager manager = NetworkingManager.getInstance(standIn.launcher.get());
        // Each flag the login sets is reset here, so the wait below can pass only once this login
        // succeeds.
        manager.setSessionToken(null);
        manager.setAttendeeFullyAuthenticatedSuccessful(false);
        manager.setAttendeeLoggedInSuccessfully(false);
        manager.clearLoggedAttendee();

        FragmentUtils.launchEvent(EventsManager.getInstance().getEventWithIdentifier("expo"), standIn.launcher.get(), null, null);
        // launchEvent only records the started intent on the launcher's shadow; it is taken from
        // there to build the activity.
        Intent shell = shadowOf(standIn.launcher.get()).getNextStartedActivity();
        // The launcher is paused and stopped before MainActivity starts, so only the expo's
        // activity is in front.
        standIn.launcher.pause().stop();
        activity = Robolectric.buildActivity(MainActivity.class, shell).setup().get();
        settle();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void theLoginEndsOnTheAttendeeListThatWasAskedFor() throws Exception {
        // Opens the attendee list while signed out, which brings up the sign-in screens with the
        // Login tab.
        FragmentLauncher.handleMeglink(activity, new Meglink("meglink://networking/attendees/collection"));
        settle();
        tap("Login");
        ((TextView) activity.findViewById(R.id.edtTxtEmailOrUsername)).setText("anna.berg@example.com");
        ((TextView) activity.findViewById(R.id.edtTxtPassword)).setText("expo-anna");
        // Every screen the sign-in opens, also one that another replaces at once.
        List<Fragment> opened = new ArrayList<>();
        // Registered before "Log in" is tapped and with recursive set to true, so fragments nested
        // in other fragments are recorded as well.
        activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager manager, Fragment fragment, android.os.Bundle state) {
                opened.add(fragment);
            }
        }, true);
        tap("Log in");

        // Both conditions are needed: the logged flag alone could be met while another screen is
        // still on top.
        waitFor(() -> NetworkingManager.getInstance(activity).isAttendeeLogged()
                && FragmentUtils.getLastFragmentFromStack(activity) instanceof AttendeesListFragment);
        // Every answer of the sign-in (each /me of the screens that saw its result) has come in.
        for (int i = 0; i < 30; i++) {
            // Each settle advances the looper clock by 500 ms and sleeps 100 ms of real time, so
            // 30 rounds give late answers 15 simulated and 3 real seconds.
            settle();
        }
        Fragment top = FragmentUtils.getLastFragmentFromStack(activity);
        assertTrue("the screen after the login is " + top + ": " + texts(), top instanceof AttendeesListFragment);
        assertTrue(texts().toString(), texts().contains("Attendees"));
        assertFalse(texts().toString(), texts().contains("Edit profile"));
        // the own profile (a detail view) never opens on the way
        for (Fragment fragment : opened) {
            assertFalse("the login opened " + opened, fragment instanceof DetailViewFragment);
        }
    }

    /**
     * idleFor runs the tasks due within each 100 ms of looper time; the real sleeps let Volley's
     * threads post their answers in between.
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            layout();
            Thread.sleep(20);
        }
        // A final idle runs whatever the last sleep let in, and the layout that follows brings the
        // screen up to date.
        shadowOf(Looper.getMainLooper()).idle();
        layout();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // No sleep of its own is needed, because each settle already sleeps 100 ms.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("the login did not end on the attendee list; the screen shows " + texts());
    }

    /**
     * Finds the view showing the text and clicks the nearest ancestor that handles the click,
     * since a label is often inside a clickable row or button.
     */
    private void tap(String text) throws InterruptedException {
        View view = ExpoShell.find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("Nothing on the screen shows \"" + text + "\": " + texts());
        }
        // The walk stops at the first parent that is not a View, which is the window's root.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // performClick returns true only when a click listener ran, so a clickable view
            // without a listener does not end the walk.
            if (v.isClickable() && v.performClick()) {
                settle();
                return;
            }
        }
        // If no ancestor took the click, the view itself is clicked.
        view.performClick();
        settle();
    }

    private void layout() {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        ExpoShell.collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }
}
