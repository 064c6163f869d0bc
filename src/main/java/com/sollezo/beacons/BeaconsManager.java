package com.sollezo.beacons;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sollezo.ApplicationManager;
import com.sollezo.MultiEventsApplication;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.dalronor.sdk.bootstrapper.DalronorApplicationBootstrapper;

/**
 * Beacon messages of the Dalronor SDK. The service is available when the app configuration
 * switches beacons on for the Dalronor service with a key and the device has Bluetooth LE; the
 * user can then turn it off and on in the beacons settings. The user's choice is kept in the app
 * preferences and holds for every event.
 */
public class BeaconsManager {

    public static final String BEACON_SERVICE_DALRONOR = "dalronor";

    private static final String SHARED_PREFERENCE_BEACONS_ENABLED_BY_USER = "SHARED_PREFERENCE_BEACONS_ENABLED_BY_USER";

    private static volatile BeaconsManager instance;

    private final Context context;

    public static BeaconsManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BeaconsManager.class) {
                if (instance == null) {
                    instance = new BeaconsManager(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    private BeaconsManager(Context context) {
        this.context = context;
    }

    /**
     * False hides the menu's beacons settings and keeps the beacons link from opening them.
     */
    public boolean isBeaconServiceAvailable() {
        if (!AppConfigurationProvider.isBeaconsEnabled()) {
            return false;
        }

        String service = AppConfigurationProvider.getBeaconService();
        if (service != null && !service.equalsIgnoreCase(BEACON_SERVICE_DALRONOR)) {
            return false;
        }

        if (TextUtils.isEmpty(AppConfigurationProvider.getBeaconApiKey())) {
            return false;
        }

        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * The user's choice; on until the user turns beacons off.
     */
    public boolean isBeaconServiceEnabled() {
        return getPreferences().getBoolean(SHARED_PREFERENCE_BEACONS_ENABLED_BY_USER, true);
    }

    /**
     * Whether the SDK's service runs now.
     */
    public boolean isBeaconServiceRunning() {
        DalronorApplicationBootstrapper bootstrapper = MultiEventsApplication.getInstance().getDalronorBootstrapper();
        return bootstrapper != null && bootstrapper.isServiceActive();
    }

    /**
     * Stores the user's choice and starts or stops the service to match. Starting initialises the
     * SDK first if the app has not done so yet.
     */
    public void setBeaconServiceEnabled(boolean enabled) {
        getPreferences().edit().putBoolean(SHARED_PREFERENCE_BEACONS_ENABLED_BY_USER, enabled).apply();

        MultiEventsApplication application = MultiEventsApplication.getInstance();
        DalronorApplicationBootstrapper bootstrapper = application.getDalronorBootstrapper();

        if (enabled) {
            if (!isBeaconServiceAvailable()) {
                return;
            }

            if (bootstrapper == null) {
                application.initializeDalronorBeacons();
            } else if (!bootstrapper.isServiceActive()) {
                bootstrapper.activateService(AppConfigurationProvider.getBeaconApiKey());
            }
        } else if (bootstrapper != null) {
            bootstrapper.deactivateService();
        }
    }

    private SharedPreferences getPreferences() {
        return ApplicationManager.getInstance(context).getAppSharedPreferences();
    }
}
