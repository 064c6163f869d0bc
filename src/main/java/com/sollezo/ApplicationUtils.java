/*
 * Static helpers that read and write launch flags and a display counter in the app-wide
 * preferences. Other helpers decide, from the current event's configuration and the per-event
 * preferences, whether the event password, EULA or welcome video screens are due. Each call
 * fetches the preferences afresh through ApplicationManager or EventsManager. Writes use apply, so
 * they are saved asynchronously, while later reads in the same process already see the new value.
 */
package com.sollezo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;

public class ApplicationUtils {


    /**
     * Reads the WELCOME_SCREEN_DISPLAYED key, which differs from the IS_VISIBLE key that
     * setWelcomeScreenVisible writes.
     */
    public static boolean isWelcomeScreenDisplayed(Context context) {
        final SharedPreferences appSharedPreferences = ApplicationManager.getInstance(context)
                .getAppSharedPreferences();
        return appSharedPreferences.getBoolean("SHARED_PREFERENCE_WELCOME_SCREEN_DISPLAYED", false);
    }


    public static void setWelcomeScreenVisible(Context context, boolean value) {
        final SharedPreferences.Editor editor = ApplicationManager.getInstance(context)
                .getAppSharedPreferences().edit();
        editor.putBoolean("SHARED_PREFERENCE_WELCOME_SCREEN_IS_VISIBLE", value).apply();
    }

    public static boolean isWelcomeScreenVisible(Context context) {
        final SharedPreferences appSharedPreferences = ApplicationManager.getInstance(context)
                .getAppSharedPreferences();
        return appSharedPreferences.getBoolean("SHARED_PREFERENCE_WELCOME_SCREEN_IS_VISIBLE", false);
    }

    /**
     * Reads the counter and then writes it back plus one; from the default 0, the first call
     * stores 1.
     */
    public static void updateStoreUpdateDialogDisplayCounter(Context context) {
        final int counter = getStoreUpdateDialogDisplayCounter(context);
        final SharedPreferences.Editor editor =
                ApplicationManager.getInstance(context).getAppSharedPreferences().edit();
        editor.putInt("SHARED_PREFERENCE_STORE_UPDATE_DIALOG_COUNTER", counter + 1).apply();
    }

    public static int getStoreUpdateDialogDisplayCounter(Context context) {
        final SharedPreferences appSharedPreferences = ApplicationManager.getInstance(context)
                .getAppSharedPreferences();
        return appSharedPreferences.getInt("SHARED_PREFERENCE_STORE_UPDATE_DIALOG_COUNTER", 0);
    }

    public static void resetStoreUpdateDialogDisplayCounter(Context context) {
        final SharedPreferences.Editor editor =
                ApplicationManager.getInstance(context).getAppSharedPreferences().edit();
        editor.putInt("SHARED_PREFERENCE_STORE_UPDATE_DIALOG_COUNTER", 0).apply();
    }

    /**
     * True only when password protection is on, the configured password is non-empty and the
     * stored startupAuthenticate entry does not match it. A missing entry is null and never
     * matches, so a user who has never entered the password must authenticate.
     */
    public static boolean authenticationRequired(Context context) {
        if (!CurrentEventConfigurationProvider.isEventPasswordEnabled()) {
            return false;
        }

        final String eventPassword = CurrentEventConfigurationProvider.getEventPasswordValue();

        if (TextUtils.isEmpty(eventPassword)) {
            return false;
        }

        final String currentPassword =
                EventsManager.getEventSharedPreferences(context).getString(
                        "startupAuthenticate", null);

        // For example, configured "Secret" against stored "secret" requires authentication only in
        // case-sensitive mode.
        if (CurrentEventConfigurationProvider.isEventPasswordCaseSensitiveEnabled()) {
            return !eventPassword.equals(currentPassword);
        } else {
            return !eventPassword.equalsIgnoreCase(currentPassword);
        }
    }

    public static boolean shouldDisplayEULA(Context context) {
        if (!CurrentEventConfigurationProvider.isEulaEnabled()) {
            return false;
        }

        // Shown until the per-event eulaAccepted flag is true.
        return !EventsManager.getEventSharedPreferences(context).getBoolean(
                "eulaAccepted", false);
    }

    public static boolean shouldDisplayWelcomeVideo(Context context) {
        if (!CurrentEventConfigurationProvider.isWelcomeVideoEnabled()) {
            return false;
        }

        // Shown until the per-event preferences record that the video has been displayed.
        return !EventsManager.getEventSharedPreferences(context).getBoolean(
                "EVENT_WELCOME_VIDEO_DISPLAYED", false);
    }

    public static boolean isApplicationLaunchedForFirstTime(Context context) {
        final SharedPreferences appSharedPreferences = ApplicationManager.getInstance(context)
                .getAppSharedPreferences();
        // Defaults to true, so a fresh install counts as a first launch until the setter stores
        // false.
        return appSharedPreferences.getBoolean("APPLICATION_LAUNCHED_FIRST_TIME", true);
    }

    public static void setApplicationLaunchedForFirstTime(Context context, boolean value) {
        final SharedPreferences.Editor editor = ApplicationManager.getInstance(context)
                .getAppSharedPreferences().edit();
        editor.putBoolean("APPLICATION_LAUNCHED_FIRST_TIME", value).apply();
    }

}
