/*
 * Checks a runtime permission for the hosting activity and, if it is missing, starts the system
 * request, sometimes after an explanatory dialog. Each public check passes its permission, request
 * code and localized warning to checkPermission. That method returns true only if the permission
 * is already granted, or on platforms before Android 6.0, where permissions are granted at
 * install. Otherwise it returns false at once while the request runs asynchronously, so callers
 * must retry after the result for that request code arrives. The context must be an
 * EventsListActivity or a MainActivity, because other types fail the casts.
 */
package com.sollezo.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sollezo.LocalizationManager;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.MainActivity;

public class AndroidPermissionsUtils {


      /**
       * Request codes come back in the permission result callback so the receiver can tell which
       * permission an answer belongs to; each value is distinct.
       */
      public interface Constants {
            int REQUEST_CODE_ASK_WRITE_CONTACTS_PERMISSIONS = 123;
            int REQUEST_CODE_ASK_READ_CALENDAR_PERMISSIONS = 789;
            int REQUEST_CODE_ASK_WRITE_CALENDAR_PERMISSIONS = 456;
            int REQUEST_CODE_ASK_CAMERA_PERMISSIONS = 987;
            int REQUEST_CODE_ASK_WRITE_STORAGE_PERMISSIONS = 654;
      }

      /**
       * Shows a dialog that can't be dismissed by back or an outside tap and renders message as
       * HTML. The neutral button opens system settings, which needs context to be an Activity for
       * that cast. OK runs listener, and Cancel just closes the dialog without making any request.
       */
      private static void showPermissionDialog(final Context context, final String message, DialogInterface.OnClickListener listener) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                  .setMessage(Html.fromHtml(message)).setCancelable(false)
                  .setNeutralButton(LocalizationManager.getString("open").concat(" ").concat(LocalizationManager.getString("settings")), (dialog, which) -> {
                              MainUtils.openSystemSettings((Activity) context);
                        }
                  )
                  .setPositiveButton(LocalizationManager.getString("ok"), listener)
                  .setNegativeButton(LocalizationManager.getString("cancel"), null);
            builder.create().show();
      }

      private static boolean checkPermission(Context context, Fragment fragment, String permission, int requestingConstant, String permissionDeniedMessageWarning) {
            // Below API 23 there are no runtime permissions, so the permission counts as granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                  return true;
            }
            boolean isPermissionGranted = true;
            int permissionCheck = ContextCompat.checkSelfPermission(context, permission);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                  boolean shouldShowRequestPermissionRationale;
                  // Only these two activity types are handled; the else branch casts any other
                  // context to MainActivity.
                  if (context instanceof EventsListActivity) {
                        shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale((EventsListActivity) context,
                              permission);
                  } else {
                        shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale((MainActivity) context,
                              permission);
                  }
                  // When a rationale should be shown, the request goes out directly. Otherwise the
                  // warning dialog comes first, and the request is made only if the user taps OK;
                  // Cancel leaves it unrequested.
                  if (shouldShowRequestPermissionRationale) {
                        requestPermission(context, fragment, permission, requestingConstant);
                  } else {
                        showPermissionDialog(context, permissionDeniedMessageWarning, (dialog, which) -> {
                              requestPermission(context, fragment, permission, requestingConstant);
                        });
                  }
                  // False here means pending or refused rather than denied for good; the caller
                  // learns the outcome through the callback keyed by requestingConstant.
                  isPermissionGranted = false;
            }
            return isPermissionGranted;
      }

      @TargetApi(23)
      private static void requestPermission(Context context, Fragment fragment, String permission, int requestingConstant) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                  return;
            }
            // A non-null fragment makes the request itself, so the result is delivered to that
            // fragment instead of the activity.
            if (fragment != null) {
                  fragment.requestPermissions(new String[]{permission}, requestingConstant);
            } else {
                  if (context instanceof EventsListActivity) {
                        ActivityCompat.requestPermissions((EventsListActivity) context, new String[]{permission},
                              requestingConstant);
                  } else {
                        ActivityCompat.requestPermissions((MainActivity) context, new String[]{permission}, requestingConstant);
                  }
            }
      }

      static boolean isWriteContactsPermissionGranted(Context context, Fragment fragment) {
            return checkPermission(context, fragment, Manifest.permission.WRITE_CONTACTS, Constants.REQUEST_CODE_ASK_WRITE_CONTACTS_PERMISSIONS,
                  LocalizationManager.getString("app_permission_contacts_message"));
      }

      public static boolean isWriteCalendarPermissionGranted(Context context, Fragment fragment) {
            return checkPermission(context, fragment, Manifest.permission.WRITE_CALENDAR, Constants.REQUEST_CODE_ASK_WRITE_CALENDAR_PERMISSIONS,
                  LocalizationManager.getString("app_permission_calendar_message"));
      }

      public static boolean isCameraPermissionGranted(Context context, Fragment fragment) {

            return checkPermission(context, fragment, Manifest.permission.CAMERA, Constants.REQUEST_CODE_ASK_CAMERA_PERMISSIONS,
                  LocalizationManager.getString("app_permission_camera_message"));
      }

      /**
       * Passes no fragment, so the result always goes to the activity; the warning is the
       * localized storage message with the app title filled into its format placeholder.
       */
      public static boolean isWriteStoragePermissionGranted(Context context) {
            return checkPermission(context, null, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                  Constants.REQUEST_CODE_ASK_WRITE_STORAGE_PERMISSIONS,
                  String.format(LocalizationManager.getString("app_permission_storage_message"), MainUtils.getAppTitle()));
      }

}
