/*
 * Builds the app's settings screen as a list of checkbox toggles and action entries. Each entry's
 * click handler flips or acts on a flag held by EventsManager, SyncManager or NetworkingManager.
 * Some entries are added only under conditions: content sync when attendee management is enabled,
 * email notifications when the logged attendee may opt out, and developer options once unlocked.
 * The email entry is greyed out while offline and follows network changes through EventBus
 * broadcasts received between onResume and onStop. The fragment also acts as the listener for the
 * email opt-out request and resets the checkbox when that request fails.
 */
package com.sollezo.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.interfaces.SettingsPreferenceListener;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkUtils;
import com.sollezo.utils.OrientationUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Settings fragment.
 */
public class SettingsFragment extends BasePreferenceFragment implements SettingsPreferenceListener {

    /**
     * Set only when the email entry is built in onCreate and null otherwise, which is why
     * updateEmailPreferenceState and onEmailOptOutFailed return early on null; when set it is
     * always a CustomCheckBoxPreference.
     */
    Preference emailPreference;
    /**
     * Kept as a field so onListTouch can append the developer options entry to a screen that is
     * already shown.
     */
    PreferenceScreen rootScreen;

    /**
     * Forwarded to the support screen by onOpenSupport.
     */
    boolean appLevel = false;
    public void setIsAppLevel(boolean appLevel) {
        this.appLevel = appLevel;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If the layout has no view with the platform list id, no touch listener is set and
        // developer options cannot be unlocked from this screen.
        View listView = view.findViewById(android.R.id.list);
        if (listView != null) {
            listView.setOnTouchListener((v, event) -> onListTouch(v, event));
        }
    }

    /**
     * lastTapTime marks the start of the current run of touches, not the latest touch; it changes
     * only when a run restarts.
     */
    private int tapCount = 0;
    private long lastTapTime = 0;
    /**
     * Counts touch events on the list toward unlocking developer options; every MotionEvent
     * delivered counts, not only presses, and counting stops once the option is enabled.
     */
    private boolean onListTouch(View v, MotionEvent event) {
        if (!EventsManager.getInstance().isDeveloperOptionsEnabled()) {

            // ensure that 30 taps on the preference list, should enable developer options
            long timeStamp = System.currentTimeMillis();

            // A run restarts when more than 3000 ms have passed since its first event; for
            // example, events at 0, 1000 and 2900 ms give a count of 3, and one at 3100 ms resets
            // the count to 1, so 30 events must arrive within 3 s of the first.
            if(lastTapTime == 0 || (timeStamp - lastTapTime) > 3000){
                tapCount = 1;
                lastTapTime = timeStamp;
            }
            else{
                tapCount ++;
            }

            // An equality check fires once per run; after it fires the enabled flag stops the
            // counting, so the entry is not added twice from this path.
            if(tapCount == 30)
            {
                EventsManager.getInstance().setDeveloperOptionsEnabled(true);
                if (rootScreen != null) {
                    // immediatelly add developer options to the root screen
                    rootScreen.addPreference(createDeveloperOptionsPreference());
                }
            }
        }

        // Returning false leaves the event unconsumed, so the list still scrolls and handles
        // clicks normally.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Entries are added in display order: Wi-Fi only, sync, analytics, email, system settings,
        // support, developer options.
        rootScreen = getPreferenceManager().createPreferenceScreen(getActivity());

        // only wifi
        Preference onlyWifiPreference = createWifiOnlyPreference();

        // A summary is set only when the localized footer is non-empty, so a missing string leaves
        // the empty summary in place instead of showing blank text.
        String updateFooter = LocalizationManager.getString("setting_update_footer");
        if (!TextUtils.isEmpty(updateFooter)) {
            onlyWifiPreference.setSummary(updateFooter);
        }

        onlyWifiPreference.setOnPreferenceClickListener((preference) -> onToggleOnlyWifi(preference));
        rootScreen.addPreference(onlyWifiPreference);


        // When attendee management is disabled, the sync entry is never created and onToggleSync
        // cannot run.
        if (AppConfigurationProvider.isNetworkingAttendeeManagementEnabled()) {
            // content synchronization enabled - only when NetworkingAttendeeManagement is enabled
            Preference synchronizationPreference = createSyncPreference();
            String synchronizationFooter = LocalizationManager.getString("setting_content_sync_footer");
            if (!TextUtils.isEmpty(synchronizationFooter)) {
                synchronizationPreference.setSummary(synchronizationFooter);
            }

            synchronizationPreference.setOnPreferenceClickListener((preference) -> onToggleSync(preference));
            rootScreen.addPreference(synchronizationPreference);
        }

        // analytics enabled
        Preference analyticsPreference = createAnalyticsPreference();

        String analyticsFooter = LocalizationManager.getString("setting_analytics_footer");
        if (!TextUtils.isEmpty(analyticsFooter)) {
            analyticsPreference.setSummary(analyticsFooter);
        }

        analyticsPreference.setOnPreferenceClickListener((preference) -> onToggleAnalytics(preference));
        rootScreen.addPreference(analyticsPreference);

        // email notifications enabled - only when able to opt-out from email notifications
        if (NetworkingManager.getInstance(getActivity()).canLoggedAttendeeEmailOptOut()) {
            // The opt-out check runs only when the screen is created, so the entry's presence does
            // not change while the screen stays open.
            emailPreference = createEmailPreference();
            String emailNotificationsFooter = LocalizationManager.getString("setting_email_notifications_footer");
            if (!TextUtils.isEmpty(emailNotificationsFooter)) {
                emailPreference.setSummary(emailNotificationsFooter);
            }

            // disable email notifications when no internet
            emailPreference.setEnabled(true);
            // This sets the initial state only; later changes arrive through handleBroadcastEvent.
            if (!NetworkUtils.isInternetActivated(getActivity())) {
                emailPreference.setEnabled(false);
            }

            emailPreference.setOnPreferenceClickListener((preference) -> onToggleEmailNotifications(preference));
            rootScreen.addPreference(emailPreference);
        }

        // system settings
        Preference systemSettingsPreference = createSystemSettingsPreference();
        // This replaces the click listener set in createSystemSettingsPreference; both handlers
        // open the system settings.
        systemSettingsPreference.setOnPreferenceClickListener((preference) -> onOpenSystemSettings(preference));
        rootScreen.addPreference(systemSettingsPreference);

        // support information
        Preference supportPreference = createTitledPreference(LocalizationManager.getString("setting_support_information"));
        String suppportSummary = LocalizationManager.getString("setting_support_footer");
        if (!TextUtils.isEmpty(suppportSummary)) {
            supportPreference.setSummary(suppportSummary);
        }

        rootScreen.addPreference(supportPreference);
        supportPreference.setOnPreferenceClickListener((preference) -> onOpenSupport(preference));

        // developer options
        if (EventsManager.getInstance().isDeveloperOptionsEnabled()) {
            // Covers the case where developer options were unlocked earlier; onListTouch adds the
            // entry when the unlock happens on this screen.
            rootScreen.addPreference(createDeveloperOptionsPreference());
        }

        // The screen is installed only after all entries are built, so the field rootScreen and
        // the displayed screen are the same object.
        setPreferenceScreen(rootScreen);
    }

    /**
     * The checkbox changes its own checked state; this handler inverts the stored flag by reading
     * it first, so the two stay in step only while they start equal. Returning true marks the
     * click as handled.
     */
    private static boolean onToggleOnlyWifi(Preference preference) {
        boolean enabled = EventsManager.getInstance().isOnlyOnWifiEnabled();
        EventsManager.getInstance().setOnlyOnWifiEnabled(!enabled);
        return true;
    }

    private boolean onToggleSync(Preference preference) {
        boolean enabled = SyncManager.getInstance(getActivity()).isSyncEnabled();
        SyncManager.getInstance(getActivity()).setSyncEnabled(!enabled);
        return true;
    }

    /**
     * The analytics flag is on at the moment each event is logged: opting in turns it on before
     * logging, and opting out logs before turning it off.
     */
    private boolean onToggleAnalytics(Preference preference) {
        boolean turnAnalyticsOn = !EventsManager.getInstance().isAnalyticsEnabled();

        if (turnAnalyticsOn) {
            // first set analytics flag to active state, then log the opt-in event
            EventsManager.getInstance().setAnalyticsEnabled(turnAnalyticsOn);
            LoggingUtils.logEvent(getActivity(), null, "settings", "opt_in_analytics", null);
        } else {
            // first log that user opts out from analytics, then disable the analytics
            LoggingUtils.logEvent(getActivity(), null, "settings", "opt_out_analytics", null);
            EventsManager.getInstance().setAnalyticsEnabled(turnAnalyticsOn);
        }

        return true;
    }

    /**
     * The stored flag is not changed here; its current value is passed to the request, and this
     * fragment is the listener, so a failure comes back through onEmailOptOutFailed.
     */
    private boolean onToggleEmailNotifications(Preference preference) {
        boolean enable = EventsManager.getInstance().isEmailNotificationsEnabled();
        NetworkingManager.getInstance(getActivity()).sendEmailOptOutUpdateToServer(enable, this);

        return true;
    }

    private boolean onOpenSystemSettings(Preference preference) {
        MainUtils.openSystemSettings(getActivity());
        return true;
    }

    private boolean onOpenSupport(Preference preference) {
        FragmentUtils.openSupportFragment(getActivity(), appLevel, true);
        return true;
    }

    @Override
    public void onResume() {
        // The title is set on the fragment before super.onResume and on the activity after it.
        setTitle(LocalizationManager.getString("settings"));

        super.onResume();

        getActivity().setTitle(LocalizationManager.getString("settings"));
        OrientationUtils.INSTANCE.configureApplicationOrientation(
                getActivity());

        // The guard prevents a double registration when onResume runs again without an intervening
        // onStop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Network broadcasts are not received while the fragment is stopped; the next onResume
        // registers again.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so preference state can be changed directly; null events or
     * actions are ignored, and only network state changes are handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent event) {
        if (event == null) {
            return;
        }

        BroadcastEvent.BroadcastEventAction eventAction = event.getBroadcastEventAction();
        if (eventAction == null) {
            return;
        }

        if (eventAction == BroadcastEvent.BroadcastEventAction.NETWORK_STATE_CHANGED) {
            updateEmailPreferenceState();
        }
    }

    @Override
    public void onEmailOptOutFailed() {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), LocalizationManager.getString("error_message_request_failed"), Toast.LENGTH_SHORT).show();
        }

        // The stored flag was not changed by the failed request, so reading it back puts the
        // checkbox into the state it showed before the click.
        if (emailPreference == null) {
            return;
        }

        // to change the state of the checkbox back to the original state
        boolean enabled = EventsManager.getInstance().isEmailNotificationsEnabled();
        ((CustomCheckBoxPreference) emailPreference).setChecked(enabled);
    }

    /**
     * The summary starts empty; callers set a footer afterward when one exists.
     */
    private Preference createTitledPreference(String title) {
        Preference preference = new Preference(getActivity());
        preference.setTitle(title);

        preference.setSummary("");

        preference.setSelectable(true);

        return preference;
    }

    /**
     * Built with its own click handler, which onCreate then replaces.
     */
    private Preference createSystemSettingsPreference() {
        Preference preference = new Preference(getActivity());
        preference.setTitle(LocalizationManager.getString("setting_system_settings"));
        String systemSettingsFooter = LocalizationManager.getString("setting_system_settings_footer");
        if (!TextUtils.isEmpty(systemSettingsFooter)) {
            preference.setSummary(systemSettingsFooter);
        }
        preference.setSelectable(true);

        preference.setOnPreferenceClickListener((p) -> onSystemSettingsClick(p));
        return preference;
    }

    private boolean onSystemSettingsClick(Preference preference) {
        MainUtils.openSystemSettings(getActivity());
        return true;
    }

    /**
     * Used from both onCreate and onListTouch, so each call creates a new entry.
     */
    private Preference createDeveloperOptionsPreference() {
        Preference preference = new Preference(getActivity());
        preference.setTitle(LocalizationManager.getString("Developer options"));

        preference.setSummary("");

        preference.setSelectable(true);

        preference.setOnPreferenceClickListener((p) -> onDeveloperOptionsClick(p));
        return preference;
    }

    private boolean onDeveloperOptionsClick(Preference preference) {
        FragmentUtils.openDeveloperOptionsFragment(getActivity(), true);
        return true;
    }

    /**
     * The initial checked state comes from SyncManager, which onToggleSync flips.
     */
    private Preference createSyncPreference() {
        CustomCheckBoxPreference preference = new CustomCheckBoxPreference(getActivity());
        preference.setTitle(LocalizationManager.getString("setting_content_sync_enabled"));
        preference.setKey("PREFERENCE_SYNC");
        preference.setChecked(SyncManager.getInstance(getActivity()).isSyncEnabled());

        return preference;
    }

    /**
     * The checked state is read from EventsManager when the entry is built, not from a stored
     * checkbox value.
     */
    private Preference createWifiOnlyPreference() {
        CustomCheckBoxPreference preference = new CustomCheckBoxPreference(getActivity());
        preference.setTitle(LocalizationManager.getString("setting_update_wifi_only"));
        preference.setKey("PREFERENCE_KEY_ONLY_WIFI");
        preference.setChecked(EventsManager.getInstance().isOnlyOnWifiEnabled());

        return preference;
    }

    private Preference createEmailPreference() {
        CustomCheckBoxPreference preference = new CustomCheckBoxPreference(getActivity());
        preference.setTitle(LocalizationManager.getString("setting_email_notifications_enabled"));
        preference.setKey("PREFERENCE_EMAIL_NOTIFICATIONS_ENABLED");
        // The flag lives in the app's preferences and follows /me; a value the checkbox kept of
        // its own would show another attendee's (or an old) state.
        preference.setPersistent(false);
        preference.setChecked(EventsManager.getInstance().isEmailNotificationsEnabled());

        return preference;
    }

    /**
     * The initial checked state mirrors the flag that onToggleAnalytics flips.
     */
    private Preference createAnalyticsPreference() {
        CustomCheckBoxPreference preference = new CustomCheckBoxPreference(getActivity());
        preference.setTitle(LocalizationManager.getString("setting_analytics_enabled"));
        preference.setKey("PREFERENCE_ANALYTICS_ENABLED");
        preference.setChecked(EventsManager.getInstance().isAnalyticsEnabled());

        return preference;
    }

    private void updateEmailPreferenceState() {
        if (emailPreference == null) {
            return;
        }

        // Only the Online and Offline states change the entry; any other state leaves it as it
        // was.
        NetworkStateManager.NetworkState networkState = NetworkStateManager.getInstance().getCurrentNetworkState();
        if (networkState == NetworkStateManager.NetworkState.Online) {
            emailPreference.setEnabled(true);

        } else if (networkState == NetworkStateManager.NetworkState.Offline) {
            emailPreference.setEnabled(false);
        }
    }
}
