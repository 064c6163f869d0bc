package com.sollezo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.sollezo.AppUser;
import com.sollezo.ApplicationManager;
import com.sollezo.FreshApplication;
import com.sollezo.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A user who has turned the app's notifications off in the system is asked, when the event opens,
 * to turn them on again; "Open settings" leads to the app's notification settings, and once
 * answered the question does not come back at the next start of the event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class NotificationsDisabledJobTest {

    @Test
    public void theEventAsksToTurnNotificationsOnAgain() throws Exception {
        AppUser user = AppUser.firstStart();
        user.click("No, thanks");
        user.waitFor("the events list", () -> user.shows("Sample Expo 2027"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);

        user.click("Sample Expo 2027");
        user.waitFor("the question", () -> user.dialog() != null && user.shows("Notifications are off"));
        user.click("Open settings");
        user.idle();
        Intent settings = user.outgoing().get(user.outgoing().size() - 1);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.sollezo", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        user.waitFor("the expo's home screen", () -> user.top() instanceof MainActivity && user.shows("Latest news"));
        user.back();
        user.waitFor("the events list", () -> user.shows("Sample Summit 2027"));
        // The event's shell asks, or not, as it is created: this start is counted towards the next
        // question (the configured number of starts is not reached) and none shows.
        SharedPreferences preferences = ApplicationManager.getInstance(user.top()).getAppSharedPreferences();
        assertEquals(0, preferences.getInt("SHOW_NOTIFICATIONS_DISABLED_DIALOG_COUNTER", -1));
        user.click("Sample Expo 2027");
        user.waitFor("the expo's shell again", () -> user.top() instanceof MainActivity);
        assertEquals(1, preferences.getInt("SHOW_NOTIFICATIONS_DISABLED_DIALOG_COUNTER", -1));
        assertNull(user.dialog());
        user.waitFor("the expo's home screen again", () -> user.shows("Latest news"));
    }
}
