/*
 * Checks the settings, support, legal and licence screens through AppUser, which clicks and reads
 * shown text like a person would. setUp walks each test from the first start to the expo's home
 * screen, so every test begins on MainActivity. The checks read both what the screens show and the
 * state kept in EventsManager, and checkBox reads preferences straight from the fragment on
 * screen. Screens load on other threads, so each step waits with user.waitFor before it asserts.
 */
package com.sollezo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;

import com.sollezo.AppUser;
import com.sollezo.FreshApplication;
import com.sollezo.R;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.fragments.WebviewFragment;
import com.sollezo.licenses.LicenseFragment;
import com.sollezo.main.MainActivity;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Settings, support, legal texts and licences as a user meets them in the sample expo: settings
 * from the menu and from five taps on the home logo, Wi-Fi only and analytics kept, the support
 * mail with the log attached, each legal text and the licences, developer options after 30 touches
 * showing the raw localisation keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class SettingsJobsTest {

    /**
     * Made anew in setUp for each test; it tracks the activity on top, the intents sent out and
     * the shown text.
     */
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        // Starts the app as on a first run.
        user = AppUser.firstStart();
        // Declines the first-run offer, after which the events list is shown.
        user.click("No, thanks");
        user.waitFor("the events list", () -> user.shows("Sample Expo 2027"));
        user.click("Sample Expo 2027");
        // Both conditions are needed: MainActivity comes to the top before the home screen's
        // content has loaded.
        user.waitFor("the expo's home screen", () -> user.top() instanceof MainActivity && user.shows("Latest news"));
    }

    @Test
    public void settingsOpenFromTheMenuAndFromFiveTapsOnTheHomeLogo() throws Exception {
        // The home button opens the side menu, where the settings entry is found.
        user.top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        user.idle();
        user.click("Settings");
        user.waitFor("the settings from the menu", () -> user.top() instanceof SettingsActivity && user.shows("Update over Wi-Fi only"));

        user.back();
        user.waitFor("the home screen again", () -> user.top() instanceof MainActivity);
        View logo = user.top().findViewById(R.id.home_screen_event_logo);
        // Four taps do nothing; the shell must still be on top afterwards.
        for (int i = 0; i < 4; i++) {
            logo.performClick();
        }
        user.idle();
        assertTrue(user.top() instanceof MainActivity);
        // The fifth tap opens the settings.
        logo.performClick();
        user.waitFor("the settings from the logo", () -> user.top() instanceof SettingsActivity && user.shows("Support"));
    }

    @Test
    public void wifiOnlyAndAnalyticsAreKeptWhenTheSettingsOpenAgain() throws Exception {
        user.open("meglink://general/settings");
        user.waitFor("the settings", () -> user.top() instanceof SettingsActivity && user.shows("Update over Wi-Fi only"));
        // The defaults: updates over Wi-Fi only on, analytics off.
        assertTrue(checkBox("PREFERENCE_KEY_ONLY_WIFI").isChecked());
        assertFalse(checkBox("PREFERENCE_ANALYTICS_ENABLED").isChecked());

        user.click("Update over Wi-Fi only");
        user.click("Anonymous usage statistics");
        // One click on each row flips the stored setting at once, with no save step.
        assertFalse(EventsManager.getInstance().isOnlyOnWifiEnabled());
        assertTrue(EventsManager.getInstance().isAnalyticsEnabled());
        user.back();

        user.open("meglink://general/settings");
        user.waitFor("the settings again", () -> user.top() instanceof SettingsActivity && user.shows("Update over Wi-Fi only"));
        // Opened again, the check boxes show the stored values rather than the defaults.
        assertFalse(checkBox("PREFERENCE_KEY_ONLY_WIFI").isChecked());
        assertTrue(checkBox("PREFERENCE_ANALYTICS_ENABLED").isChecked());

        // And back on.
        user.click("Update over Wi-Fi only");
        user.click("Anonymous usage statistics");
        assertTrue(EventsManager.getInstance().isOnlyOnWifiEnabled());
        assertFalse(EventsManager.getInstance().isAnalyticsEnabled());
    }

    @Test
    public void supportSendsTheInformationAsAMailWithTheLogAttached() throws Exception {
        user.open("meglink://general/settings");
        user.waitFor("the settings", () -> user.top() instanceof SettingsActivity && user.shows("Support"));
        user.click("Support");
        user.waitFor("the support information", () -> user.shows("Application Information"));
        // The support information includes the app's key.
        assertTrue(user.shows("sample"));

        ListView list = user.top().findViewById(android.R.id.list);
        // Scrolled to the end, so the send row exists in the list before it is clicked.
        list.setSelection(list.getCount() - 1);
        user.idle();
        user.click("Send application information");
        user.idle();

        // The last intent sent out is the app chooser that wraps the mail.
        Intent chooser = user.outgoing().get(user.outgoing().size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList("support@vendor.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // The subject carries the app's key in single quotes.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("'expo'"));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(log);
        // The log file goes along as the mail's stream attachment.
        assertTrue(log.toString(), log.getPath().endsWith("logcat.txt"));
    }

    @Test
    public void eachLegalTextAndTheLicencesOpen() throws Exception {
        user.open("meglink://legal");
        user.waitFor("the legal screen", () -> user.shows("Data policy") && user.shows("Licenses"));

        user.click("Data policy");
        // Also waits for the fragment's view, because the web view lives inside it.
        user.waitFor("the data policy", () -> user.fragment(R.id.fragment_container) instanceof WebviewFragment
                && user.fragment(R.id.fragment_container).getView() != null);
        WebView webView = user.fragment(R.id.fragment_container).getView().findViewById(R.id.webview);
        // The English text of the sample app's legal package (android_app_legal).
        String shown = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("This app is a sample. It shows the programme, exhibitors and maps of the sample events"));

        user.back();
        user.waitFor("the legal screen again", () -> user.shows("Licenses"));
        user.click("Licenses");
        user.waitFor("the licences", () -> user.fragment(R.id.fragment_container) instanceof LicenseFragment && user.shows("Volley"));
        // One section per entry of R.raw.licenses, A to Z.
        assertTrue(user.texts().indexOf("AndroidX (AppCompat, Core, Fragment, RecyclerView, DrawerLayout, CoordinatorLayout, SwipeRefreshLayout,"
                + " ViewPager, CardView, ConstraintLayout, Browser, MultiDex and their parts)") < user.texts().indexOf("Volley"));
        // This entry only needs to be present, whatever its place.
        assertTrue(user.shows("Kotlin Standard Library"));
    }

    @Test
    public void thirtyTouchesUnlockDeveloperOptionsWhichShowTheRawKeys() throws Exception {
        user.open("meglink://general/settings");
        user.waitFor("the settings", () -> user.top() instanceof SettingsActivity && user.shows("Support"));
        assertFalse(user.shows("Developer options"));

        // Thirty touch events (15 taps) within three seconds on the list, below its rows.
        ListView list = user.top().findViewById(android.R.id.list);
        View root = user.top().getWindow().getDecorView();
        // The list's place in the window, used to aim the touches at its lower edge.
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f;
        // Ten pixels above the list's bottom edge, below the rows, so the touches hit the list
        // itself rather than a setting.
        float y = at[1] + list.getHeight() - 10;
        for (int i = 0; i < 15; i++) {
            // Each pair starts at the current uptime; the up event comes 40 ms after the down.
            long down = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x, y, 0));
        }
        user.idle();
        // The 15 down and up pairs make the 30 touches needed.
        assertTrue(EventsManager.getInstance().isDeveloperOptionsEnabled());

        user.click("Developer options");
        user.waitFor("the developer options", () -> user.shows("Show localization keys"));
        user.click("Show localization keys");
        assertTrue(EventsManager.getInstance().isLocalizationKeysEnabled());

        // Back goes to the settings list; opened again from the event, the settings show the raw keys.
        user.back();
        user.waitFor("the settings list", () -> user.top() instanceof SettingsActivity && user.shows("Anonymous usage statistics"));
        user.back();
        user.open("meglink://general/settings");
        // Opened again, the titles are shown as their keys instead of translated text.
        user.waitFor("the settings with raw keys", () -> user.top() instanceof SettingsActivity && user.shows("setting_update_wifi_only"));
        assertTrue(user.shows("setting_analytics_enabled"));
        // The translated title no longer appears anywhere.
        assertFalse(user.shows("Update over Wi-Fi only"));
    }

    @Test
    public void theEmailSwitchShowsTheSignedInAttendeesFlagNotAStaleCopy() throws Exception {
        // Anna switched e-mails off before she logged out: the switch's own copy in Android's
        // default preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PREFERENCE_EMAIL_NOTIFICATIONS_ENABLED", false).commit();
        // Paul signs in; his /me has e-mails on.
        NetworkingManager manager = NetworkingManager.getInstance(RuntimeEnvironment.getApplication());
        // Sets the session and both sign-in flags directly, without going through a login screen.
        manager.setSessionToken("paul-session");
        manager.setAttendeeFullyAuthenticatedSuccessful(true);
        manager.setAttendeeLoggedInSuccessfully(true);
        // The attendee's data says e-mails are not opted out, which is the opposite of the stored
        // default preference.
        manager.updateLoggedAttendee(new Attendee("paul", null, "Paul Koch", "Paul", "Koch", null, null, null, null, null, false, false),
                new JSONObject().put("email_opted_out", false));

        user.open("meglink://general/settings");
        user.waitFor("the settings", () -> user.top() instanceof SettingsActivity && user.shows("E-mail notifications"));
        // Checked: the switch follows the signed-in attendee's data, not the old value in default
        // preferences.
        assertTrue(checkBox("PREFERENCE_EMAIL_NOTIFICATIONS_ENABLED").isChecked());
    }

    private CheckBoxPreference checkBox(String key) {
        // The settings screen is the fragment in the fragment container; a key it lacks gives
        // null.
        PreferenceFragment settings = (PreferenceFragment) user.fragment(R.id.fragment_container);
        return (CheckBoxPreference) settings.findPreference(key);
    }
}
