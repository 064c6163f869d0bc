/*
 * Robolectric tests of the beacon features, seen through the app's public surfaces. Each test
 * starts the app with Bluetooth LE present, waits for the bundled "expo" event and checks that the
 * beacon bootstrapper exists. Then it hands an action to
 * DalronorApplicationBootstrapper.beaconNear and follows the result: the posted notification, the
 * inbox badge, and the MainActivity intent its tap starts, which the test builds itself in order
 * to press the message's button. The settings test drives the beacons switch instead. After each
 * test the service is deactivated, and the main looper is run after every step so that posted work
 * takes effect.
 */
package com.sollezo.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Switch;

import com.dalronor.sdk.action.UriMessageAction;
import com.dalronor.sdk.action.VisitWebsiteAction;
import com.dalronor.sdk.bootstrapper.DalronorApplicationBootstrapper;
import com.sollezo.FreshApplication;
import com.sollezo.MultiEventsApplication;
import com.sollezo.R;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.fragments.WebviewFragment;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.MainActivity;
import com.sollezo.meglinks.Meglink;
import com.sollezo.notifications.NotificationMessage;
import com.sollezo.utils.FragmentUtils;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Beacons as a user meets them: with beacons on in the app configuration, a beacon near gives a
 * notification and an inbox entry, its tap opens the message; a website action does the same;
 * the beacons settings turn the service off and on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class BeaconsTest {

    private MultiEventsApplication application;
    private ActivityController<EventsListActivity> launcher;

    @Before
    public void setUp() throws Exception {
        application = (MultiEventsApplication) RuntimeEnvironment.getApplication();
        // The feature is declared before the launcher starts the app, so the start sees a device
        // with Bluetooth LE.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        // The app's start loads the bundled configuration, which switches beacons on with a key,
        // and starts the beacon service.
        launcher = Robolectric.buildActivity(EventsListActivity.class).setup();
        EventsManager.getInstance().setCurrentEvent(FreshApplication.waitForBundledEvent(launcher.get(), "expo"));
        // Every test depends on this: without a bootstrapper there is no beacon service to deliver
        // actions.
        assertNotNull(application.getDalronorBootstrapper());
    }

    @After
    public void tearDown() {
        // Stops the service this test started, so it does not run on into the next test's
        // application.
        if (application.getDalronorBootstrapper() != null) {
            application.getDalronorBootstrapper().deactivateService();
        }
    }

    @Test
    public void aBeaconNearGivesANotificationAndAnInboxEntryWhoseTapOpensTheMessage() throws Exception {
        assertTrue(BeaconsManager.getInstance(application).isBeaconServiceAvailable());
        // The inbox may already hold unread entries, so the check below compares against this
        // count rather than against 1.
        int unreadBefore = unreadBeaconMessages();
        // beaconNear returns whether the service took the action; with the service switched off it
        // returns false, as the settings test shows.
        assertTrue(DalronorApplicationBootstrapper.beaconNear(
                new UriMessageAction("action-1", "Welcome to Hall A", "Visit booth A12", "meglink://booths/collection")));
        idle();

        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Welcome to Hall A", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("group_dalronor_notifications", notification.getChannelId());
        assertNotNull(notificationManager.getNotificationChannel("group_dalronor_notifications"));
        assertEquals(unreadBefore + 1, unreadBeaconMessages());

        // The app in the background: the tap starts the event's shell with the message.
        launcher.pause().stop();
        idle();
        notification.contentIntent.send();
        idle();

        // Robolectric only records the started intent; openTheMessagesLink builds MainActivity
        // with it.
        Intent started = shadowOf(application).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("NOTIFICATION_INTENT", started.getAction());
        NotificationMessage message = started.getParcelableExtra("BROADCAST_PARAM_NOTIFICATION_MESSAGE");
        assertTrue(message.getNotificationUri().startsWith("meglink://message/"));
        // Once the notification is tapped it has been cancelled.
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        // The event's shell shows the message; its button opens the beacon's link.
        assertEquals("meglink://booths/collection", openTheMessagesLink(started).getMegLink().getLink());
    }

    @Test
    public void aWebsiteActionIsPostedWithItsSubjectAndOpensTheMessage() throws Exception {
        assertTrue(DalronorApplicationBootstrapper.beaconNear(new VisitWebsiteAction(
                "action-2", "Our new catalogue", "Have a look", Uri.parse("https://example.org/catalogue"))));
        idle();

        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 is the website action's own notification, since each test starts from a new
        // application.
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Our new catalogue", notification.extras.getString(Notification.EXTRA_TITLE));

        launcher.pause().stop();
        idle();
        notification.contentIntent.send();
        idle();

        Intent started = shadowOf(application).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("NOTIFICATION_INTENT", started.getAction());

        // The message's button opens the page in the app.
        BaseFragment page = openTheMessagesLink(started);
        assertTrue(page instanceof WebviewFragment);
        assertEquals("https://example.org/catalogue", page.getMegLink().getLink());
    }

    @Test
    public void theBeaconsSettingsTurnTheServiceOffAndOn() {
        // The link of the expo menu's beacons entry.
        FragmentUtils.launchEvent(EventsManager.getInstance().getCurrentEvent(), launcher.get(), new Meglink("meglink://general/ibeacons"), null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher.get()).getNextStartedActivity()).setup();
        idle();
        assertTrue(FragmentUtils.getLastFragmentFromStack(main.get()) instanceof BeaconsSettingsFragment);
        Switch serviceSwitch = (Switch) main.get().findViewById(R.id.beacons_service_switch);
        UriMessageAction action = new UriMessageAction("action-3", "Hello", "Near", "meglink://home");

        // The switch starts checked because the bundled configuration turns beacons on.
        assertTrue(serviceSwitch.isChecked());
        // Turning the switch off both disables the setting and deactivates the bootstrapper's
        // service, and after that an action near a beacon is refused.
        serviceSwitch.performClick();
        assertFalse(BeaconsManager.getInstance(application).isBeaconServiceEnabled());
        assertFalse(application.getDalronorBootstrapper().isServiceActive());
        assertFalse(DalronorApplicationBootstrapper.beaconNear(action));

        // Turning it back on enables the setting again, and the same action is accepted.
        serviceSwitch.performClick();
        assertTrue(BeaconsManager.getInstance(application).isBeaconServiceEnabled());
        assertTrue(DalronorApplicationBootstrapper.beaconNear(action));
    }

    /**
     * Starts the shell with the tapped notification's intent, taps the button of the message it
     * shows and returns the screen that opens.
     */
    private BaseFragment openTheMessagesLink(Intent notificationIntent) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, notificationIntent).setup();
        idle();
        main.get().findViewById(R.id.messageUrlButton).performClick();
        idle();
        return (BaseFragment) FragmentUtils.getLastFragmentFromStack(main.get());
    }

    private int unreadBeaconMessages() {
        // A null badge means no unread entries and counts as 0; otherwise the text is parsed, so a
        // badge of "2" gives 2, while text that is not a number would throw NumberFormatException.
        String badge = MessageManager.getInstance(application).getInboxBadgeText(4);
        return badge == null ? 0 : Integer.parseInt(badge);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
