package com.sollezo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.sollezo.AppUser;
import com.sollezo.FreshApplication;
import com.sollezo.R;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.fragments.HomeScreenFragment;
import com.sollezo.fragments.VideoFragment;
import com.sollezo.packagemanager.PackageManager;
import com.sollezo.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The gates an event passes before its home screen, each turned on in the event's configuration
 * as a content update would: the package's config.json on the device is changed and the event's
 * configuration read again (Configuration.update). All are off in the sample content.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class StartGatesTest {

    @Test
    public void theSplashScreenShowsForItsDurationThenTheHomeScreen() throws Exception {
        AppUser user = AppUser.withConsent();
        configure("summit", "android_splash_screen", "enabled", true);

        user.click("Sample Summit 2027");
        user.idle();
        assertTrue(user.top() instanceof MainActivity);
        assertEquals(View.VISIBLE, user.top().findViewById(R.id.start_screen).getVisibility());
        assertNull(user.screen());

        // Three seconds, as configured.
        user.waitFor("the home screen", () -> user.screen() instanceof HomeScreenFragment);
        assertEquals(View.GONE, user.top().findViewById(R.id.start_screen).getVisibility());
    }

    @Test
    public void theEulaMustBeAcceptedOnce() throws Exception {
        AppUser user = AppUser.withConsent();
        configure("summit", "android_eula_screen", "enabled", true);

        // Declined, the event closes.
        user.click("Sample Summit 2027");
        user.waitFor("the EULA", () -> user.shows("Terms of use"));
        // The event's EULA page as text, without its page head.
        String eula = String.join("\n", user.texts());
        assertTrue(eula, eula.contains("End user licence agreement\n\nSample Summit 2027 is a sample event."));
        assertEquals(eula, eula.indexOf("End user licence agreement"), eula.lastIndexOf("End user licence agreement"));
        MainActivity declined = (MainActivity) user.top();
        user.click("Decline");
        user.idle();
        assertTrue(declined.isFinishing());
        assertTrue(user.top() instanceof EventsListActivity);

        // Accepted, the home screen follows; the next time the event opens straight away.
        user.click("Sample Summit 2027");
        user.waitFor("the EULA", () -> user.shows("Accept"));
        user.click("Accept");
        user.waitFor("the home screen", () -> user.screen() instanceof HomeScreenFragment);

        user.back();
        user.waitFor("the events list", () -> user.top() instanceof EventsListActivity);
        user.click("Sample Summit 2027");
        user.waitFor("the home screen", () -> user.top() instanceof MainActivity && user.screen() instanceof HomeScreenFragment);
        assertFalse(user.shows("Terms of use"));
    }

    @Test
    public void aPasswordProtectedEventAsksForItsPasswordOnce() throws Exception {
        AppUser user = AppUser.withConsent();
        configure("summit", "android_passwords", "event_password_enabled", true);

        user.click("Sample Summit 2027");
        user.waitFor("the password", () -> user.shows("Password") || user.shows("OK"));

        user.type("wrong");
        user.click("OK");
        user.waitFor("the refusal", () -> user.shows("The password is not correct."));
        user.click("OK");
        user.idle();
        assertNull(user.screen());

        // Not case sensitive, as configured.
        user.type("SUMMIT2027");
        user.click("OK");
        user.waitFor("the home screen", () -> user.screen() instanceof HomeScreenFragment);

        user.back();
        user.waitFor("the events list", () -> user.top() instanceof EventsListActivity);
        user.click("Sample Summit 2027");
        user.waitFor("the home screen", () -> user.top() instanceof MainActivity && user.screen() instanceof HomeScreenFragment);
        assertNull(user.dialog());
    }

    @Test
    public void theWelcomeVideoPlaysOnceOverTheHomeScreen() throws Exception {
        AppUser user = AppUser.withConsent();
        configure("summit", "android_welcome_video", "enabled", true);

        user.click("Sample Summit 2027");
        user.waitFor("the welcome video", () -> user.screen() instanceof VideoFragment);

        // Back ends it; the home screen is under it.
        user.back();
        user.waitFor("the home screen", () -> user.screen() instanceof HomeScreenFragment);
        assertTrue(EventsManager.getEventSharedPreferences(user.top()).getBoolean("EVENT_WELCOME_VIDEO_DISPLAYED", false));

        user.back();
        user.waitFor("the events list", () -> user.top() instanceof EventsListActivity);
        user.click("Sample Summit 2027");
        user.waitFor("the home screen", () -> user.top() instanceof MainActivity && user.screen() instanceof HomeScreenFragment);
        // The video would go on the back stack as the home screen shows: once the main looper has
        // run all that is due, the home screen is still on top.
        user.waitFor("the main looper idle", () -> shadowOf(Looper.getMainLooper()).isIdle());
        user.top().getFragmentManager().executePendingTransactions();
        assertTrue(user.screen() instanceof HomeScreenFragment);
    }

    /**
     * Changes one value of an event package's configuration on the device and has the event read
     * it again.
     */
    private static void configure(String event, String packageName, String key, Object value) throws Exception {
        File file = new File(PackageManager.getInstance().getSubpackageDirectory(event, packageName), "config.json");
        JSONObject json = FileUtils.getJSONObjectFromJSONFile(file);
        json.getJSONObject("config").put(key, value);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(json.toString());
        }
        EventsManager.getInstance().getEventWithIdentifier(event).getConfiguration(packageName).update();
    }
}
