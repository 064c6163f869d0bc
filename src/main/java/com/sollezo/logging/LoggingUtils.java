/*
 * Sends analytics events to Google Analytics and Firebase Analytics, and builds a support email
 * that carries a logcat dump and device diagnostics. logEvent is the entry point: it echoes a
 * short message on screen, then stops if analytics is disabled in EventsManager. Otherwise it
 * turns the label into a meglink and hands a parameter map to the tracker, skipped in testing
 * mode, and a bundle to Firebase. Both sinks send only when the context is a BaseActivity, and
 * both attach the same app identifier, event identifier, branch and environment. sendLogcatMail
 * logs its own support event, fills the LogcatToFile file with the logcat buffer and opens an
 * email chooser.
 */
package com.sollezo.logging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollezo.ApplicationManager;
import com.sollezo.Installation;
import com.sollezo.LocalizationManager;
import com.sollezo.MultiEventsApplication;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.logging.inapp.OnScreenLogging;
import com.sollezo.main.BaseActivity;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.MainUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class LoggingUtils {
    /**
     * Parameter names shared by buildEventParams, buildEventBundle and the Firebase user
     * properties, so both sinks report the same keys. actionKey appears only in the bundle,
     * because the tracker gets the action through setAction.
     */
    private static String actionKey = "action";
    private static String targetKey = "target";
    private static String versionKey = "version";
    private static String eventIdentifierKey = "event_identifier";
    private static String appIdentifierKey = "app_identifier";
    private static String codeVersionKey = "code_version";
    private static String categoryKey = "category";
    private static String environmentKey = "environment";
    private static String screenKey = "screen";

    /**
     * Returns true only when Play services reports SUCCESS and a non-empty tracking key can be
     * found. sendToTracker checks this before it fetches a tracker.
     */
    private static boolean isGoogleAnalyticsAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);

        boolean isServicesOk = resultCode == ConnectionResult.SUCCESS;

        if (!isServicesOk) {
            return false;
        }

        String key = getGoogleAnalyticsTrackingKey(context);

        return (!TextUtils.isEmpty(key));
    }

    /**
     * Prefers the current event's configured key. It falls back to the application-wide ID when
     * that key is null or empty, or when no event is selected, so the event key is ignored
     * whenever there is no current event.
     */
    private static String getGoogleAnalyticsTrackingKey(Context context) {
        String key = CurrentEventConfigurationProvider.getGoogleAnalyticsKey();

        if (TextUtils.isEmpty(key) || (EventsManager.getInstance().getCurrentEvent() == null)) {
            key = ApplicationManager.getInstance(context).getGoogleAnalyticsTrackingID();
        }

        return key;
    }

    /**
     * Custom dimensions 1 to 4 carry the app identifier, event identifier, branch and environment.
     * The event identifier is an empty string when no event is selected. Category, action and
     * label are set only when they are non-empty.
     */
    private static HitBuilders.EventBuilder buildEventBuilder(Context context, String category, String action, String label) {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        String eventIdentifier = "";
        if (currentEvent != null) {
            eventIdentifier = currentEvent.getIdentifier();
        }

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCustomDimension(1, ApplicationManager.getInstance(context).getApplicationIdentifier());
        eventBuilder.setCustomDimension(2, eventIdentifier);
        eventBuilder.setCustomDimension(3, ApplicationManager.getInstance(context).getApplicationBranch());
        eventBuilder.setCustomDimension(4, ApplicationManager.getInstance(context).getEnvironment());

        if (!TextUtils.isEmpty(category)) {
            eventBuilder.setCategory(category);
        }
        if (!TextUtils.isEmpty(action)) {
            eventBuilder.setAction(action);
        }

        if (!TextUtils.isEmpty(label)) {
            eventBuilder.setLabel(label);
        }

        return eventBuilder;
    }

    /**
     * A null context drops the call before anything else runs, including the on-screen echo.
     */
    public static void logEvent(Context context, String screen, String category, String action, String label) {
        if (context == null) {
            return;
        }

        // Builds the on-screen text. Action "open" with label "42" gives "open:42". An empty
        // action gives just the label, an empty label gives just the action, and when both are
        // empty nothing is shown.
        String message = null;
        if (TextUtils.isEmpty(action)) {
            message = label;
        } else if (TextUtils.isEmpty(label)) {
            message = action;
        } else if ((action != null && action.length() > 0) && (label != null && label.length() > 0)) {
            message = action.concat(":").concat(label);
        }

        if (!TextUtils.isEmpty(message)) {
            OnScreenLogging.logOnScreen(context, message);
        }

        // The on-screen echo above runs even when analytics is disabled; only the sending below
        // depends on this check.
        if (!EventsManager.getInstance().isAnalyticsEnabled()) {
            return;
        }

        // The raw label is never sent: it is turned into a meglink and reported under the target
        // key.
        String constructedMeglink = MeglinkUtils.constructMeglinkWithEventIdentifier(label);
        HashMap<String, String> eventParams = buildEventParams(context, screen, category, constructedMeglink);

        // Testing mode suppresses only the Google Analytics tracker; Firebase still receives the
        // event.
        if (!ApplicationManager.getInstance(context).isInTestingMode()) {
            sendToTracker(context, screen, category, action, eventParams);
        }

        logToFirebase(screen, category, action, constructedMeglink, context);
    }

    /**
     * Needs a BaseActivity because the FirebaseAnalytics instance comes from that activity. If any
     * guard fails, the event is dropped silently.
     */
    private static void logToFirebase(String screen, String category, String action, String meglink, Context context) {
        if(context == null) {
            return;
        }
        if (!EventsManager.getInstance().isAnalyticsEnabled()) {
            return;
        }
        if(!(context instanceof BaseActivity)) {
            return;
        }
        FirebaseAnalytics firebaseAnalytics = ((BaseActivity) context).getFirebaseAnalytics();
        if (firebaseAnalytics == null) {
            return;
        }
        Bundle bundle = buildEventBundle(context, screen, category, action, meglink);

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        String eventIdentifier = "";
        if (currentEvent != null) {
            eventIdentifier = currentEvent.getIdentifier();
        }

        // User properties are set before each event so they apply to it. With no current event,
        // the event identifier property is an empty string.
        firebaseAnalytics.setUserProperty(appIdentifierKey, ApplicationManager.getInstance(context).getApplicationIdentifier());
        firebaseAnalytics.setUserProperty(eventIdentifierKey, eventIdentifier);
        firebaseAnalytics.setUserProperty(codeVersionKey, ApplicationManager.getInstance(context).getApplicationBranch());
        firebaseAnalytics.setUserProperty(environmentKey, ApplicationManager.getInstance(context).getEnvironment());

        Activity activity = (Activity) context;

        // setCurrentScreen takes an Activity, which is why the cast is here; the BaseActivity
        // check above makes the cast valid. The null argument passes no screen class override.
        firebaseAnalytics.setCurrentScreen(activity, screen, null);
        // The action string becomes the Firebase event name, and the bundle also repeats it under
        // actionKey.
        firebaseAnalytics.logEvent(action, bundle);
    }

    /**
     * Repeats the context, availability, analytics and BaseActivity checks, so it drops the hit on
     * its own if any of them fails.
     */
    private static void sendToTracker(Context context, String screen, String category, String action, HashMap<String, String> eventParams) {
        if(context == null) {
            return;
        }
        if (!isGoogleAnalyticsAvailable(context)) {
            return;
        }
        if (!EventsManager.getInstance().isAnalyticsEnabled()) {
            return;
        }
        if(!(context instanceof BaseActivity)) {
            return;
        }

        try {
            MultiEventsApplication application = MultiEventsApplication.getInstance();
            // The tracker is looked up with the same key that passed isGoogleAnalyticsAvailable. A
            // null tracker drops the hit.
            Tracker tracker = application.getTracker(getGoogleAnalyticsTrackingKey(context));

            if (tracker == null) {
                return;
            }

            // An empty screen leaves in place whatever screen name the tracker already holds.
            if (!TextUtils.isEmpty(screen)) {
                tracker.setScreenName(screen);
            }
            // The hit's label is the JSON form of eventParams, not the caller's label, for example
            // {"version":"2.0","screen":"home",...}, with keys in HashMap order.
            String serializedParams = null;

            if(eventParams != null) {
                JSONObject jsonParams = mapToJson(eventParams);

                // mapToJson never returns null, so the instrumented toString branch is the one
                // taken.
                serializedParams = jsonParams instanceof JSONObject ? JSONObjectInstrumentation.toString(jsonParams) : jsonParams.toString();
            }

            HitBuilders.EventBuilder eventBuilder = LoggingUtils.buildEventBuilder(context, category, action, serializedParams);
            tracker.send(eventBuilder.build());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The version is fixed at 2.0. The event identifier key is left out when no event is selected,
     * unlike the tracker dimension, which gets an empty string instead.
     */
    private static HashMap<String, String> buildEventParams(Context context, String screen, String category, String meglink) {
        HashMap<String, String> params = new HashMap<>();

        if (!TextUtils.isEmpty(meglink)) {
            params.put(targetKey, meglink);
        }

        params.put(versionKey, "2.0");

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        String eventIdentifier = currentEvent == null ? null : currentEvent.getIdentifier();
        if(eventIdentifier != null ){
            params.put(eventIdentifierKey, eventIdentifier);
        }
        params.put(appIdentifierKey, ApplicationManager.getInstance(context).getApplicationIdentifier());
        params.put(codeVersionKey, ApplicationManager.getInstance(context).getApplicationBranch());
        params.put(environmentKey, ApplicationManager.getInstance(context).getEnvironment());

        if (!TextUtils.isEmpty(category)) {
            params.put(categoryKey, category);
        }

        if (!TextUtils.isEmpty(screen)) {
            params.put(screenKey, screen);
        }

        return params;
    }


    /**
     * Uses the same keys as buildEventParams, plus the action. The target comes from passing label
     * through constructMeglinkWithEventIdentifier and is omitted when the result is empty.
     */
    private static Bundle buildEventBundle(Context context, String screen, String category, String action, String label) {
        Bundle bundle = new Bundle();

        String constructedMeglink = MeglinkUtils.constructMeglinkWithEventIdentifier(label);
        if (!TextUtils.isEmpty(constructedMeglink)) {
            bundle.putString(targetKey, constructedMeglink);
        }

        bundle.putString(versionKey, "2.0");

        if (!TextUtils.isEmpty(action)) {
            bundle.putString(actionKey, action);
        }

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        String eventIdentifier = currentEvent == null ? null : currentEvent.getIdentifier();
        if (eventIdentifier != null) {
            bundle.putString(eventIdentifierKey, eventIdentifier);
        }

        bundle.putString(appIdentifierKey, ApplicationManager.getInstance(context).getApplicationIdentifier());
        bundle.putString(codeVersionKey, ApplicationManager.getInstance(context).getApplicationBranch());
        bundle.putString(environmentKey, ApplicationManager.getInstance(context).getEnvironment());

        if (!TextUtils.isEmpty(category)) {
            bundle.putString(categoryKey, category);
        }

        if (!TextUtils.isEmpty(screen)) {
            bundle.putString(screenKey, screen);
        }

        return bundle;
    }


    /**
     * The context must be an Activity, because it is cast for the version name, for the attachment
     * URI and for starting the chooser.
     */
    public static void sendLogcatMail(Context context) {
        String linkParams = null;
        // The label is null, so the on-screen echo shows just the action and no target is added.
        logEvent(context, MeglinkUtils.MEGLINK_SUPPORT, "export", "send_support_email", linkParams);

        File file = LogcatToFile.getInstance().getLogcatFile();

        // Without an attachment file, no email is offered.
        if (file == null) {
            return;
        }

        // dump the logcat output into the attachment file
        try {
            // logcat -d dumps the current buffer and exits, and -f writes it to the file. waitFor
            // blocks until it finishes, so the attachment is complete before it is shared. If this
            // step fails, the email still goes out with whatever the file holds.
            Runtime.getRuntime().exec("logcat -d -f " + file.getAbsolutePath()).waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when waitFor threw, so callers further
            // up can still see it.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }

        // With no current event the identifier is empty, so the subject ends with "report for ''
        // event."
        String currentEventId = EventsManager.getInstance().getCurrentEvent() != null ? EventsManager.getInstance().getCurrentEvent().getIdentifier() : "";

        String subject = MainUtils.getAppTitle() + " : Application report for '" + currentEventId + "' event.";

        String[] TO = {"support@vendor.example"};
        String deviceName = MainUtils.getDeviceName();

        String appIdentifier = ApplicationManager.getInstance(context).getApplicationIdentifier();
        String appVersion = MainUtils.getApplicationVersionName((Activity) context);
        int codeVersion = MainUtils.currentVersionCode(context);
        String dbVersion = DatabaseUtils.getDatabaseVersion(context);
        String environment = ApplicationManager.getInstance(context).getEnvironment();
        String branch = ApplicationManager.getInstance(context).getApplicationBranch();
        // Missing preference values default to null or false, and the body shows them as NULL or
        // false.
        String deviceToken = ApplicationManager.getInstance(context).getAppSharedPreferences().getString("SHARED_PREFS_DEVICE_TOKEN", null);
        String installationID = Installation.id();
        boolean deviceTokenRegistered = ApplicationManager.getInstance(context).getAppSharedPreferences().getBoolean("SHARED_PREFS_DEVICE_TOKEN_REGISTERED", false);
        String sessionToken = NetworkingManager.getInstance(context).getSessionToken();
        String endpointArn = ApplicationManager.getInstance(context).getAppSharedPreferences().getString("SHARED_PREFS_KEY_ENDPOINT_ARN", null);
        // The topic is read only when an event is selected.
        String eventArn = EventsManager.getInstance().getCurrentEvent() != null ? CurrentEventConfigurationProvider.getSnsTopic() : null;
        String deviceID = SyncManager.getInstance(context).getSyncDevice();

        String deviceLanguage = LocalizationManager.getDeviceLanguage();
        String currentLocale = LocalizationManager.getCurrentLocale(context).toString();

        TimeZone tz = TimeZone.getDefault();
        // Short display name without the daylight-saving adjustment; the full zone ID is added
        // separately below.
        String timeZone = tz.getDisplayName(false, TimeZone.SHORT);


        // Each field becomes a label line followed by a blank line. Null or empty strings print as
        // NULL, while the int code version and the boolean are printed as they are.
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("\n");
        stringBuilder.append("Device name: ");
        stringBuilder.append(TextUtils.isEmpty(deviceName) ? "NULL" : deviceName);
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        stringBuilder.append("App Identifier: ");
        stringBuilder.append(TextUtils.isEmpty(appIdentifier) ? "NULL" : appIdentifier);
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        stringBuilder.append("App Version: ");
        stringBuilder.append(TextUtils.isEmpty(appVersion) ? "NULL" : appVersion);
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        stringBuilder.append("Code Version: ");
        stringBuilder.append(codeVersion);
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        stringBuilder.append("Environment: ");
        stringBuilder.append(TextUtils.isEmpty(environment) ? "NULL" : environment);
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        stringBuilder.append("Branch: ");
        stringBuilder.append(TextUtils.isEmpty(branch) ? "NULL" : branch);
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        stringBuilder.append("Content Version: ");
        stringBuilder.append(TextUtils.isEmpty(dbVersion) ? "NULL" : dbVersion);
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        stringBuilder.append("Device Token: ");
        stringBuilder.append(TextUtils.isEmpty(deviceToken) ? "NULL" : deviceToken);
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        stringBuilder.append("Installation ID: ");
        stringBuilder.append(TextUtils.isEmpty(installationID) ? "NULL" : installationID);
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        stringBuilder.append("Device Registered: ");
        stringBuilder.append(deviceTokenRegistered);
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        stringBuilder.append("Session Token: ");
        stringBuilder.append(TextUtils.isEmpty(sessionToken) ? "NULL" : sessionToken);
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        stringBuilder.append("ARN: ");
        stringBuilder.append(TextUtils.isEmpty(endpointArn) ? "NULL" : endpointArn);
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        stringBuilder.append("Event ARN: ");
        stringBuilder.append(TextUtils.isEmpty(eventArn) ? "NULL" : eventArn);
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        stringBuilder.append("Device ID: ");
        stringBuilder.append(TextUtils.isEmpty(deviceID) ? "NULL" : deviceID);
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        stringBuilder.append("Device Language: ");
        stringBuilder.append(TextUtils.isEmpty(deviceLanguage) ? "NULL" : deviceLanguage);
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        stringBuilder.append("Current Locale: ");
        stringBuilder.append(TextUtils.isEmpty(currentLocale) ? "NULL" : currentLocale);
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        stringBuilder.append("Default TimeZone: ");
        stringBuilder.append(TextUtils.isEmpty(timeZone) ? "NULL" : timeZone);
        stringBuilder.append("\n");
        stringBuilder.append("Timezone ID: ");
        stringBuilder.append(tz.getID());
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        stringBuilder.append("\n");

        // Lists each app-level package as name:version, one per line, so a version 7 package
        // prints as name:7. Every listed name must have a configuration, because its version is
        // read directly.
        for (String p : EventsManager.appPackageNames) {
            String packageVersion = Integer.toString(EventsManager.getInstance().getConfiguration(p).getVersion());
            stringBuilder.append(p);
            stringBuilder.append(":");
            stringBuilder.append(packageVersion);
            stringBuilder.append("\n");

        }

        // Event-level packages are listed only when an event is selected.
        if(EventsManager.getInstance().getCurrentEvent()!= null){
            for (String p : Event.packageNames) {
                String packageVersion = Integer.toString(EventsManager.getInstance().getCurrentEvent().getConfiguration(p).getVersion());
                stringBuilder.append(p);
                stringBuilder.append(":");
                stringBuilder.append(packageVersion);
                stringBuilder.append("\n");

            }
        }



        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "File Attached!\n\n" + stringBuilder.toString());
        Activity activity = (Activity) context;
        // The attachment goes as a URI built by FileUtils, and FLAG_GRANT_READ_URI_PERMISSION lets
        // the chosen mail app read it.
        emailIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriFromFile(activity, file));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Shows a chooser so the user picks the app that sends the email; the request code is 0.
        activity.startActivityForResult(Intent.createChooser(emailIntent, "Send information..."), 0);
    }

    /**
     * Copies each entry into a JSONObject in HashMap iteration order. A null key is skipped.
     * Because put with a null value removes the key, an entry with a null value is also left out.
     */
    private static JSONObject mapToJson(HashMap<String, String> hashMap) {
        JSONObject jsonObject = new JSONObject();

        Set<Map.Entry<String, String>> entries = hashMap.entrySet();

        for (Map.Entry<String, String> entry : entries) {
            String key = entry.getKey();

            if (key == null) {
                continue;
            }

            String value = entry.getValue();

            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                // A rejected entry is printed and skipped, and the remaining entries are still
                // copied.
                e.printStackTrace();
            }
        }

        return jsonObject;
    }
}
