/*
 * Builds a developer settings screen in code with three entries. A checkbox flips the
 * localization-keys flag in EventsManager, a second entry opens the system overlay-permission page
 * for this app, and a third deletes all data. Deletion goes through a confirmation dialog, then
 * logs the user out, clears the app's data and restarts the app. If clearing fails, it shows an
 * error toast instead. The title is set before super.onResume so that the base class shows it.
 */
package com.sollezo.settings;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.nativenetworking.NetworkingLogoutUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.OrientationUtils;

import unnamed.InfoPreferenceFactory;

public class DeveloperOptionsFragment extends BasePreferenceFragment {
    /**
     * Request code sent with the overlay-permission settings intent.
     */
    int requestCode = 12345;

    @Override
    public void onResume() {
        setTitle(LocalizationManager.getString("Developer options"));
        super.onResume();
        // Orientation is reapplied on every resume, after the base class has set the title.
        OrientationUtils.INSTANCE.configureApplicationOrientation(getActivity());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(getActivity());

        CustomCheckBoxPreference displayLocalizationKeysPreferenceCategory = new CustomCheckBoxPreference(getActivity());
        displayLocalizationKeysPreferenceCategory.setTitle(LocalizationManager.getString("Show localization keys"));
        // With a key set, the framework CheckBoxPreference also persists its checked state in the
        // fragment's preference storage. The starting checked value comes from EventsManager.
        displayLocalizationKeysPreferenceCategory.setKey("PREFERENCE_KEY_LOCALIZATIONS_KEYS");
        displayLocalizationKeysPreferenceCategory.setChecked(EventsManager.getInstance().isLocalizationKeysEnabled());
        // The framework toggles the checkbox before calling this listener, so the view state and
        // the EventsManager flag each flip once per tap, starting from the value loaded here.
        displayLocalizationKeysPreferenceCategory.setOnPreferenceClickListener(DeveloperOptionsFragment::toggleLocalizationKeys);
        preferenceScreen.addPreference(displayLocalizationKeysPreferenceCategory);

        // Tapping this entry opens the system overlay-permission page; nothing is toggled in this
        // screen.
        Preference displayOverlayPermission = InfoPreferenceFactory.createInfoPreference(getActivity(), LocalizationManager.getString("Enable/Disable in app logging"), null, true);
        displayOverlayPermission.setOnPreferenceClickListener(this::openOverlayPermissionSettings);
        preferenceScreen.addPreference(displayOverlayPermission);

        Preference deleteDataPreference = new Preference(getActivity());
        deleteDataPreference.setTitle(LocalizationManager.getString("Delete all data"));
        deleteDataPreference.setSelectable(true);
        deleteDataPreference.setOnPreferenceClickListener(this::onDeleteDataClicked);
        preferenceScreen.addPreference(deleteDataPreference);

        setPreferenceScreen(preferenceScreen);
    }

    private static boolean toggleLocalizationKeys(final Preference preference) {
        boolean localizationExists = EventsManager.getInstance().isLocalizationKeysEnabled();
        EventsManager.getInstance().setLocalizationKeysEnabled(!localizationExists);
        // The flag is read fresh on each tap, so it flips relative to EventsManager's current
        // value, not the checkbox's. Returning true marks the click as handled.
        return true;
    }

    private boolean openOverlayPermissionSettings(final Preference preference) {
        // The overlay-permission settings action exists from API 23, so older devices get no
        // screen, yet the click still counts as handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The package: URI points the settings page at this app's own entry.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
            startActivityForResult(intent, requestCode);
        }
        return true;
    }

    private boolean onDeleteDataClicked(final Preference preference) {
        showDeleteDataDialog();
        return true;
    }

    public void showDeleteDataDialog() {
        // A detached fragment has no activity to host the dialog, so nothing is shown.
        if (getActivity() == null) {
            return;
        }

        // Capturing the activity here means the confirm lambda uses this same instance even if
        // getActivity returns null by the time Continue is tapped.
        Activity activity = getActivity();
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Delete all data")
                .setCancelable(true)
                .setMessage("This action will delete all saved data. The app will be forced closed. Reopening the app will behave as opened for the first time.")
                .setPositiveButton(LocalizationManager.getString("continue"), (dialog1, which) -> confirmDeleteData(activity, dialog1, which))
                .setNegativeButton(LocalizationManager.getString("cancel"), DeveloperOptionsFragment::dismissDialog)
                .create();

        // The dialog is not shown when the host activity is already finishing.
        if (dialog != null && !dialog.isShowing() && !getActivity().isFinishing()) {
            dialog.show();
        }
    }

    /**
     * The user is logged out first, then the data is cleared; swapping the order would run logout
     * after the app's stored data is gone.
     */
    private void confirmDeleteData(Activity activity, final DialogInterface dialog, int which) {
        NetworkingLogoutUtils.logoutUser(activity);
        clearAppData(activity);
    }

    private static void dismissDialog(final DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void clearAppData(Activity activity) {
        try {
            boolean dataCleared;
            // From API 19, ActivityManager.clearApplicationUserData does the wipe and reports
            // success as a boolean. Older versions run the shell command pm clear for this package
            // and treat launching it as success.
            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                dataCleared = activityManager.clearApplicationUserData();
            } else {
                String packageName = activity.getApplicationContext().getPackageName();
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("pm clear " + packageName);
                dataCleared = true;
            }

            // Only a reported success restarts the app; false leads to the error toast.
            if (dataCleared) {
                MainUtils.restartApplication(activity);
            } else {
                showErrorToast(activity);
            }
        } catch (Exception exception) {
            showErrorToast(activity);
            exception.printStackTrace();
        }
    }

    /**
     * Both failure paths in clearAppData show this same localized "error_updating" message.
     */
    private void showErrorToast(Activity activity) {
        Toast.makeText(activity, LocalizationManager.getString("error_updating"), Toast.LENGTH_SHORT).show();
    }
}
