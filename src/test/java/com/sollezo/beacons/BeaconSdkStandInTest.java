package com.sollezo.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import com.dalronor.sdk.action.Action;
import com.sollezo.FreshApplication;
import com.dalronor.sdk.action.InAppAction;
import com.dalronor.sdk.action.UriMessageAction;
import com.dalronor.sdk.action.VisitWebsiteAction;
import com.dalronor.sdk.bootstrapper.BackgroundDetector;
import com.dalronor.sdk.bootstrapper.DalronorApplicationBootstrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The beacon SDK stand-in (stubs/java/com/dalronor/sdk): what it delivers to the app, and when.
 * The app's own receiver (from the manifest) gets the broadcasts too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class BeaconSdkStandInTest {

    private final List<Action> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent.getExtras().getParcelable("com.dalronor.sdk.Action"));
        }
    };
    private Application application;
    private DalronorApplicationBootstrapper bootstrapper;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        application.registerReceiver(receiver, new IntentFilter(DalronorApplicationBootstrapper.ACTION_TRIGGERED), Context.RECEIVER_NOT_EXPORTED);
        bootstrapper = new DalronorApplicationBootstrapper(application);
    }

    @After
    public void tearDown() {
        bootstrapper.deactivateService();
    }

    @Test
    public void aBeaconNearDeliversItsActionOnceTheServiceRunsWithAKey() {
        UriMessageAction action = new UriMessageAction("a-1", "Welcome", "Hall A", "meglink://booths/b-1");

        assertFalse(DalronorApplicationBootstrapper.beaconNear(action));
        bootstrapper.activateService("");
        assertFalse(bootstrapper.isServiceActive());
        assertFalse(DalronorApplicationBootstrapper.beaconNear(action));

        bootstrapper.activateService("beacon-key");
        assertTrue(DalronorApplicationBootstrapper.beaconNear(action));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        UriMessageAction delivered = (UriMessageAction) received.get(0);
        assertEquals("a-1", delivered.getUuid());
        assertEquals(Action.Type.MESSAGE_URI, delivered.getType());
        assertEquals("meglink://booths/b-1", delivered.getUri());

        bootstrapper.deactivateService();
        assertFalse(DalronorApplicationBootstrapper.beaconNear(action));
    }

    @Test
    public void inAppActionsOnlyReachTheAppInTheForeground() {
        bootstrapper.activateService("beacon-key");
        BackgroundDetector detector = new BackgroundDetector(bootstrapper);
        Activity activity = new Activity();
        InAppAction inApp = new InAppAction("a-2", "Now", "Keynote", Uri.parse("meglink://sessions/s-1"));
        VisitWebsiteAction website = new VisitWebsiteAction("a-3", "Web", "Visit", Uri.parse("https://example.org"));

        detector.onActivityStarted(activity);
        assertTrue(DalronorApplicationBootstrapper.beaconNear(inApp));
        detector.onActivityStopped(activity);
        assertFalse(DalronorApplicationBootstrapper.beaconNear(inApp));
        assertTrue(DalronorApplicationBootstrapper.beaconNear(website));
    }

    @Test
    public void actionsSurviveAParcelAsTheirOwnClass() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new VisitWebsiteAction("a-3", "Web", "Visit", Uri.parse("https://example.org")), 0);
        parcel.writeParcelable(new InAppAction("a-4", "S", "B", null), 0);
        parcel.setDataPosition(0);
        Action website = parcel.readParcelable(Action.class.getClassLoader());
        Action inApp = parcel.readParcelable(Action.class.getClassLoader());
        parcel.recycle();

        assertTrue(website instanceof VisitWebsiteAction);
        assertEquals(Action.Type.MESSAGE_WEBSITE, website.getType());
        assertEquals("https://example.org", ((VisitWebsiteAction) website).getUri().toString());
        assertEquals(Action.Type.IN_APP, inApp.getType());
        assertNull(((InAppAction) inApp).getUri());
    }
}
