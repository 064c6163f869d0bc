package com.sollezo.main;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.VideoView;

import com.sollezo.AppUser;
import com.sollezo.FreshApplication;
import com.sollezo.R;
import com.sollezo.dialogs.AuthenticationDialog;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.fragments.HomeScreenFragment;
import com.sollezo.fragments.VideoFragment;
import com.sollezo.utils.FragmentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The gates an event passes before its home screen, as the server's forum event has them all on:
 * downloaded and opened, it shows its splash screen, then its loading screen, each for its
 * duration, then asks for its EULA (declining closes the event), then for its password, and plays
 * its welcome video over the home screen. Opened again, only the splash and loading screens show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class StartGatesTest {

    private static final int SPLASH_COLOUR = 0xFF6A1B9A;

    @Test
    public void theDownloadedForumPassesEachGateInTurnAndTheEulaPasswordAndVideoOnce() throws Exception {
        AppUser user = AppUser.firstStart();
        user.click("No, thanks");
        user.waitFor("the events list", () -> user.shows("Sample Summit 2027"));
        user.pullToRefresh();
        user.waitFor("the forum in the list", () -> user.shows("Sample Forum 2027"));
        user.click("Sample Forum 2027");
        user.waitFor("the forum downloaded", () -> EventsManager.getInstance().getEventWithIdentifier("forum").getContentStatus() == Event.EventContentStatus.ContentOnDevice);

        // Declined, the EULA closes the event.
        openTheForumPastTheSplashAndLoadingScreens(user);
        user.waitFor("the EULA", () -> user.shows("Terms of use"));
        assertTrue(user.texts().toString(), String.join("\n", user.texts()).contains("End user licence agreement\n\nSample Forum 2027 is a sample event."));
        MainActivity declined = (MainActivity) user.top();
        user.click("Decline");
        user.waitFor("the events list", () -> declined.isFinishing() && user.top() instanceof EventsListActivity);

        // Accepted, the password follows; a wrong one is refused, the right one (any case) lets in.
        openTheForumPastTheSplashAndLoadingScreens(user);
        user.waitFor("the EULA", () -> user.shows("Accept"));
        user.click("Accept");
        user.waitFor("the password", () -> user.dialog() instanceof AuthenticationDialog);
        user.type("forum2026");
        user.click("OK");
        user.waitFor("the refusal", () -> user.shows("The password is not correct."));
        user.click("OK");
        user.waitFor("the password again", () -> user.dialog() instanceof AuthenticationDialog);
        assertNull(FragmentUtils.getLastFragmentFromStack(user.top()));
        user.type("FORUM2027");
        user.click("OK");

        // The welcome video over the home screen; back ends it.
        user.waitFor("the welcome video", () -> FragmentUtils.getLastFragmentFromStack(user.top()) instanceof VideoFragment);
        VideoView video = FragmentUtils.getLastFragmentFromStack(user.top()).getView().findViewById(R.id.videoView);
        assertTrue(shadowOf(video).getVideoURIString(), shadowOf(video).getVideoURIString().endsWith("/forum/android_welcome_video/welcome_video.mp4"));
        user.back();
        user.waitFor("the home screen", () -> FragmentUtils.getLastFragmentFromStack(user.top()) instanceof HomeScreenFragment);

        // Opened again, the home screen follows the splash and loading screens.
        user.back();
        user.waitFor("the events list", () -> user.top() instanceof EventsListActivity);
        openTheForumPastTheSplashAndLoadingScreens(user);
        user.waitFor("the home screen", () -> user.top() instanceof MainActivity && FragmentUtils.getLastFragmentFromStack(user.top()) instanceof HomeScreenFragment);
        user.idle();
        assertTrue(FragmentUtils.getLastFragmentFromStack(user.top()) instanceof HomeScreenFragment);
        assertNull(user.dialog());
    }

    /**
     * Opens the forum from the events list and waits for the splash screen, then the loading screen,
     * each shown for at least its duration (3 s from the tap, then 2 s); the tap itself lets the
     * app run a little, so the splash may already show when it returns.
     */
    private static void openTheForumPastTheSplashAndLoadingScreens(AppUser user) throws InterruptedException {
        long splashAt = SystemClock.uptimeMillis();
        user.click("Sample Forum 2027");
        user.waitFor("the splash screen", () -> startScreenColour(user) == SPLASH_COLOUR);
        assertNull(FragmentUtils.getLastFragmentFromStack(user.top()));
        user.waitFor("the loading screen", () -> startScreenColour(user) == Color.WHITE);
        long loadingAt = SystemClock.uptimeMillis();
        assertTrue(loadingAt - splashAt >= 3000);
        user.waitFor("the end of the loading screen", () -> startScreenColour(user) == 0);
        assertTrue(SystemClock.uptimeMillis() - loadingAt >= 2000);
    }

    /** The background colour of the screen that covers the event at its start, 0 while none shows. */
    private static int startScreenColour(AppUser user) {
        View startScreen = user.top().findViewById(R.id.start_screen);
        if (startScreen == null || startScreen.getVisibility() != View.VISIBLE) {
            return 0;
        }
        return ((ColorDrawable) startScreen.getBackground()).getColor();
    }
}
