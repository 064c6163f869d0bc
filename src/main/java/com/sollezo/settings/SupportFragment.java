/*
 * Builds a read-only diagnostics screen in onCreate from values gathered from application, device,
 * networking and sync managers. The values are added as rows in three categories: application
 * information, package versions, and a share row that sends the information by mail through
 * LoggingUtils. All values are read once when the screen is created, so it does not refresh while
 * open. Event package versions are listed only when appLevel is false and a current event exists,
 * so setAppLevel has to be called before onCreate for the flag to take effect.
 */
package com.sollezo.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.sollezo.ApplicationManager;
import com.sollezo.Installation;
import com.sollezo.LocalizationManager;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.OrientationUtils;

import java.util.TimeZone;

import unnamed.InfoPreferenceFactory;

/**
 * Support fragment displaying application and device information
 * and the versions of the app and event packages.
 */
public class SupportFragment extends BasePreferenceFragment {

    /**
     * Read only in onCreate through isAppLevel, so it must be set before the fragment is created.
     */
    boolean appLevel = false;
    /**
     * When a current event exists, onCreate extends this to the form "event_" + identifier + "_".
     */
    private String eventKeyPrefix = "event_";

    @Override
    public void onResume() {
        // The title is set before super.onResume, then the orientation is applied.
        setTitle(LocalizationManager.getString("Information"));

        super.onResume();

        OrientationUtils.INSTANCE.configureApplicationOrientation(
                getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Event stuff
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            eventKeyPrefix = eventKeyPrefix.concat(EventsManager.getInstance().getCurrentEvent().getIdentifier()).concat("_");
        }

        String deviceName = MainUtils.getDeviceName();
        String appIdentifier = ApplicationManager.getInstance(getActivity()).getApplicationIdentifier();
        String appVersion = MainUtils.getApplicationVersionName(getActivity());
        int currentVersionCode = MainUtils.currentVersionCode(getActivity());

        String environment = ApplicationManager.getInstance(getActivity()).getEnvironment();
        String branch = ApplicationManager.getInstance(getActivity()).getApplicationBranch();
        String contentVersion = DatabaseUtils.getDatabaseVersion(getActivity());
        // The token, registration flag and endpoint are read from the app's shared preferences;
        // the two string lookups fall back to null, and the registration flag falls back to false.
        String deviceToken = ApplicationManager.getInstance(getActivity()).getAppSharedPreferences().getString("SHARED_PREFS_DEVICE_TOKEN", null);
        String applicationId = Installation.id();
        boolean remoteNotificationEnabled = ApplicationManager.getInstance(getActivity()).getAppSharedPreferences().getBoolean("SHARED_PREFS_DEVICE_TOKEN_REGISTERED", false);
        String sessionToken = NetworkingManager.getInstance(getActivity()).getSessionToken();
        String endpointARN = ApplicationManager.getInstance(getActivity()).getAppSharedPreferences().getString("SHARED_PREFS_KEY_ENDPOINT_ARN", null);
        // Stays null without a current event, and the null is passed to the factory as the row
        // value.
        String eventArn = null;
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            eventArn = CurrentEventConfigurationProvider.getSnsTopic();
        }
        String deviceId = SyncManager.getInstance(getActivity()).getSyncDevice();
        String deviceLanguage = LocalizationManager.getDeviceLanguage();
        String locale = LocalizationManager.getCurrentLocale(getActivity()).toString();

        TimeZone tz = TimeZone.getDefault();
        // Uses the short standard-time name (daylight false), so the row shows the same name all
        // year; the full ID is shown separately below.
        String timezone = tz.getDisplayName(false, TimeZone.SHORT);

        // Create preferences
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        CustomPreferenceCategory cat = new CustomPreferenceCategory(getActivity());
        cat.setTitle("Application Information");
        root.addPreference(cat);
        // The last factory argument is true only for the token, identifier and ARN rows and for
        // the share row.
        cat.addPreference(InfoPreferenceFactory.createPreference(getActivity(), "Device name",
                deviceName, false));
        cat.addPreference(InfoPreferenceFactory.createPreference(getActivity(), "App Identifier",
                appIdentifier, false));
        cat.addPreference(InfoPreferenceFactory.createPreference(getActivity(), "App Version",
                appVersion, false));
        cat.addPreference(InfoPreferenceFactory.createPreference(getActivity(), "Code Version",
                Integer.toString(currentVersionCode), false));

        cat.addPreference(InfoPreferenceFactory.createPreference(getActivity(), "Environment", environment, false));
        cat.addPreference(InfoPreferenceFactory.createPreference(getActivity(), "Branch", branch, false));
        cat.addPreference(InfoPreferenceFactory.createPreference(getActivity(), "Content Version", contentVersion, false));
        cat.addPreference(InfoPreferenceFactory.createPreference(getActivity(), "Device Token", deviceToken, true));
        cat.addPreference(InfoPreferenceFactory.createPreference(getActivity(), "Application ID", applicationId, true));
        cat.addPreference(InfoPreferenceFactory.createPreference(getActivity(), "Networking registration enabled", String.valueOf(remoteNotificationEnabled), false));
        cat.addPreference(InfoPreferenceFactory.createPreference(getActivity(), "Session token", sessionToken, true));
        cat.addPreference(InfoPreferenceFactory.createPreference(getActivity(), "Arn", endpointARN, true));
        cat.addPreference(InfoPreferenceFactory.createPreference(getActivity(), "Event Arn", eventArn, true));
        cat.addPreference(InfoPreferenceFactory.createPreference(getActivity(), "Device ID", deviceId, false));
        cat.addPreference(InfoPreferenceFactory.createPreference(getActivity(), "Device Language", deviceLanguage, false));
        cat.addPreference(InfoPreferenceFactory.createPreference(getActivity(), "Current Locale", locale, false));

        cat.addPreference(InfoPreferenceFactory.createPreference(getActivity(), "Default Timezone", timezone, false));
        cat.addPreference(InfoPreferenceFactory.createPreference(getActivity(), "Timezone ID", tz.getID(), false));

        // App Package Versions
        cat = new CustomPreferenceCategory(getActivity());
        cat.setTitle("Packages Information");
        root.addPreference(cat);
        // One row per application package name, showing the configuration's integer version.
        for (String p : EventsManager.appPackageNames)
        {
            int packageVersion = EventsManager.getInstance().getConfiguration(p).getVersion();
            cat.addPreference(InfoPreferenceFactory.createPreference(getActivity(), p,
                    Integer.toString(packageVersion), false));
        }


        // Event Package Versions
        if (!isAppLevel() && EventsManager.getInstance().getCurrentEvent() != null) {
            for (String p : Event.packageNames) {
                int packageVersion = EventsManager.getInstance().getCurrentEvent().getConfiguration(p).getVersion();
                cat.addPreference(InfoPreferenceFactory.createPreference(getActivity(), p,
                        Integer.toString(packageVersion), false));
            }
        }

        Preference pref;
        // The share category holds a single clickable row with an empty value.
        cat = new CustomPreferenceCategory(getActivity());
        cat.setTitle("Share");
        root.addPreference(cat);
        pref = InfoPreferenceFactory.createPreference(getActivity(), "Send application information",
                "", true);
        // Returning true from the handler marks the click as handled.
        pref.setOnPreferenceClickListener((preference) -> onSendInfoClick(preference));
        cat.addPreference(pref);


        // Installed only after all three categories are filled.
        setPreferenceScreen(root);
    }

    private boolean onSendInfoClick(Preference preference) {
        // The mail is composed from the current activity, so it needs the fragment to be attached.
        LoggingUtils.sendLogcatMail(getActivity());
        return true;
    }

    public boolean isAppLevel() {
        return appLevel;
    }

    /**
     * Setting this after onCreate has run does not rebuild the screen.
     */
    public void setAppLevel(boolean appLevel) {
        this.appLevel = appLevel;
    }

}
