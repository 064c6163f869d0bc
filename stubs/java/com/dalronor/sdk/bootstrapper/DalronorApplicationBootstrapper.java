/*
 * Stand-in for com.dalronor.sdk.bootstrapper.DalronorApplicationBootstrapper of the Dalronor beacon
 * SDK, a device SDK (Bluetooth beacon ranging) that can't be had here. The app subclasses it
 * (beacons.DalronorBeaconsBootstrapper), activates it with the beacons_api_key of its
 * configuration and reports foreground and background through BackgroundDetector.
 *
 * What the device would do, a try or a test does: beaconNear(action) says that a beacon whose
 * campaign holds this action is near. Like the SDK, the active bootstrapper then hands the action
 * to the app as a broadcast to the app's own package, with the action in the Parcelable extra
 * "com.dalronor.sdk.Action" (read by receiver.DalronorNotificationReceiver, which the manifest
 * registers for ACTION_TRIGGERED). Nothing is delivered while no service is active (never
 * activated, activated without a key, or deactivated), and IN_APP actions only while the app is
 * in the foreground.
 */
package com.dalronor.sdk.bootstrapper;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dalronor.sdk.action.Action;

public class DalronorApplicationBootstrapper {

    private static final String TAG = "DalronorSDK";

    /** The broadcast action the SDK sends an action with. */
    public static final String ACTION_TRIGGERED = "com.dalronor.sdk.ACTION_TRIGGERED";
    /** The extra that holds the Action. */
    public static final String EXTRA_ACTION = "com.dalronor.sdk.Action";

    /** The bootstrapper whose service runs; the SDK runs one service per process. */
    private static DalronorApplicationBootstrapper activeBootstrapper;

    private final Application application;
    private boolean serviceActive;
    private boolean hostInForeground;

    public DalronorApplicationBootstrapper(Application application) {
        this.application = application;
    }

    /**
     * Starts the service for the given API key. A missing key leaves the service off.
     */
    public void activateService(String apiKey) {
        if (TextUtils.isEmpty(apiKey)) {
            Log.w(TAG, "No API key: the beacon service stays off");
            return;
        }

        this.serviceActive = true;
        synchronized (DalronorApplicationBootstrapper.class) {
            activeBootstrapper = this;
        }
        Log.i(TAG, "Beacon service activated");
    }

    /**
     * Stops the service; no action is delivered until activateService is called again.
     */
    public void deactivateService() {
        this.serviceActive = false;
        synchronized (DalronorApplicationBootstrapper.class) {
            if (activeBootstrapper == this) {
                activeBootstrapper = null;
            }
        }
        Log.i(TAG, "Beacon service deactivated");
    }

    public boolean isServiceActive() {
        return serviceActive;
    }

    public void hostApplicationInForeground() {
        hostInForeground = true;
    }

    public void hostApplicationInBackground() {
        hostInForeground = false;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * The device part: a beacon whose campaign holds this action is near. Returns whether the
     * action went out to the app.
     */
    public static boolean beaconNear(Action action) {
        DalronorApplicationBootstrapper bootstrapper;
        synchronized (DalronorApplicationBootstrapper.class) {
            bootstrapper = activeBootstrapper;
        }
        if (bootstrapper == null || action == null) {
            return false;
        }
        return bootstrapper.deliverAction(action);
    }

    protected boolean deliverAction(Action action) {
        if (!serviceActive) {
            return false;
        }
        if (action.getType() == Action.Type.IN_APP && !hostInForeground) {
            return false;
        }

        Intent intent = new Intent(ACTION_TRIGGERED);
        intent.setPackage(application.getPackageName());
        intent.putExtra(EXTRA_ACTION, action);
        application.sendBroadcast(intent);
        return true;
    }
}
