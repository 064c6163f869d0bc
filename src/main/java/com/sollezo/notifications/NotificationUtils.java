/*
 * Checks whether the user allows this app's notifications and decides when to show a dialog about
 * it, keeping its state in the app's shared preferences. checkForDisabledNotifications records the
 * current state, then shows the dialog through MegDialogManager unless notifications are on or the
 * shown flag blocks it. A counter, reset to zero whenever the dialog is shown, is raised by
 * displayNotificationsDisabledDialog until it reaches the configured number of uses. The enabled
 * check uses NotificationManagerCompat on newer systems and a reflective app-ops query on older
 * ones.
 */
package com.sollezo.notifications;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.sollezo.ApplicationManager;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationUtils {

    public static void checkForDisabledNotifications(Context context, boolean forceDisplay) {

        // Storing the state first overwrites the previous value, so code comparing against
        // getNotificationsEnabledPreviousState has to read it before calling this method.
        NotificationUtils.setNotificationsEnabledCurrentState(context);
        if (NotificationUtils.areNotificationsEnabled(context)) return;

        // Without force, a true shown flag suppresses the dialog; with force, the flag is cleared
        // and the dialog is shown whenever notifications are off.
        if (!forceDisplay) {
            boolean disabledDialogDisplayed = ApplicationManager.getInstance(context).getAppSharedPreferences().getBoolean("SHOW_NOTIFICATIONS_DISABLED_DIALOG", false);
            if (disabledDialogDisplayed) return;
        } else {
            NotificationUtils.setNotificationsDisabledDialogDisplayed(context, false);
        }

        ApplicationManager.getInstance(context).getAppSharedPreferences().edit().putInt("SHOW_NOTIFICATIONS_DISABLED_DIALOG_COUNTER", 0).apply();

        MegDialogManager megDialogManager = new MegDialogManager(context);
        megDialogManager.showNotificationsDisabledDialog();
    }

    /**
     * Each call adds one to the stored counter and returns true once it reaches the configured
     * number; for example with 3 the calls return false, false, true, true, and so on until the
     * counter is reset.
     */
    public static boolean displayNotificationsDisabledDialog(Context context) {
        int counter = ApplicationManager.getInstance(context).getAppSharedPreferences().getInt("SHOW_NOTIFICATIONS_DISABLED_DIALOG_COUNTER", 0);
        counter = counter + 1;
        ApplicationManager.getInstance(context).getAppSharedPreferences().edit().putInt("SHOW_NOTIFICATIONS_DISABLED_DIALOG_COUNTER", counter).apply();

        if (counter >= AppConfigurationProvider.getAppNotificationDisabledDialogNoOfUses()) {
            return true;
        }
        return false;
    }

    public static void setNotificationsDisabledDialogDisplayed(Context context, boolean displayed) {
        ApplicationManager.getInstance(context).getAppSharedPreferences().edit().putBoolean("SHOW_NOTIFICATIONS_DISABLED_DIALOG", displayed).apply();
    }

    public static void setNotificationsEnabledCurrentState(Context context) {
        boolean notificationsEnabled = NotificationUtils.areNotificationsEnabled(context);
        ApplicationManager.getInstance(context).getAppSharedPreferences().edit().putBoolean("NOTIFICATIONS_ENABLED_STATE", notificationsEnabled).apply();
    }

    public static boolean getNotificationsEnabledPreviousState(Context context) {
		// Defaults to true when no state was ever stored.
		return ApplicationManager.getInstance(context).getAppSharedPreferences().getBoolean("NOTIFICATIONS_ENABLED_STATE", true);
    }

    public static boolean areNotificationsEnabled(Context context) {
        // API 24 and up ask NotificationManagerCompat, API 19 to 23 query app ops, and anything
        // older is treated as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return isAppOpsNotificationAllowed(context);
            }
        }
        return true;
    }

    // Reads the hidden OP_POST_NOTIFICATION app op through reflection.
    private static boolean isAppOpsNotificationAllowed(Context context) {
        boolean isAppOpsAllowed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            Class<?> appOpsClazz;

            try {
                appOpsClazz = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClazz.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClazz.getDeclaredField("OP_POST_NOTIFICATION");

                // The field is static, so Field.get ignores its argument and returns the
                // constant's value.
                int value = (Integer) opPostNotificationValue.get(Integer.class);
                // Only MODE_ALLOWED counts as enabled; any other mode, and any reflection failure
                // below, yields false.
                isAppOpsAllowed = ((Integer) checkOpNoThrowMethod.invoke(mAppOps, Integer.valueOf(value), Integer.valueOf(uid), pkg) == AppOpsManager.MODE_ALLOWED);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                return false;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                return false;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return false;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return false;
            }
        }
        return isAppOpsAllowed;
    }
}
