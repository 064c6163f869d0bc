/*
 * Tears down a networking login and toggles the attendee's networking opt-in. logoutUser runs the
 * local teardown in the caller's thread. It clears session and authentication values and resets
 * permission and push etags. It then wipes stored preferences, cookies, web storage and local
 * tables, disconnects messaging, clears the fragment back stack and broadcasts the logout events.
 * startLogoutTask picks between a background NetworkingLogoutTask and a direct logoutUser call,
 * and startDeleteTask always starts a background NetworkingDeleteTask. The opt-out and opt-in
 * handlers flip the opted-out flag and disconnect or reconnect messaging, leaving session data in
 * place.
 */
package com.sollezo.nativenetworking;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.webkit.WebStorage;

import com.sollezo.ApplicationManager;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.favorites.NotesManager;
import com.sollezo.favorites.SessionReminderManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.logging.inapp.OnScreenLogging;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.communication.NetworkingDeleteTask;
import com.sollezo.nativenetworking.communication.NetworkingLogoutTask;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.database.MeetingQueries;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.nativenetworking.messaging.NetworkingMessagingManager;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.push.sync.SyncMessagesManager;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.utils.Utils;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.concurrent.Executor;

@Instrumented
public class NetworkingLogoutUtils {

    public static void logoutUser(Activity activity) {
        // Logged first because logNetworkingEvent reads the logged attendee to build its link;
        // after setLoggedAttendee(null) below, that link would be null.
        logNetworkingEvent(activity, "logout");

        // Unregistering runs before the attendee, session token and temporary session id are
        // cleared below, so it still runs with them set.
        NetworkingManager.getInstance(activity).unregisterDeviceFromNetworking();

        NetworkingManager.getInstance(activity).setLoggedAttendee(null);
        NetworkingManager.getInstance(activity).setSessionToken(null);
        NetworkingManager.getInstance(activity).setTempSessionId((String)null);

        // Resets the authentication service to NONE and marks no authentication step as
        // successful, so a later login starts from scratch.
        NetworkingManager.getInstance(activity).setNetworkingAuthenticationService(NetworkingManager.NetworkingAuthenticationService.NONE);
        NetworkingManager.getInstance(activity).setAccessCodeAuthenticationSuccessful(false);
        NetworkingManager.getInstance(activity).setAttendeeSignedUpSuccessfully(false);
        NetworkingManager.getInstance(activity).setAttendeeLoggedInSuccessfully(false);
        NetworkingManager.getInstance(activity).setSollezoAccessToken(null);

        NetworkingManager.getInstance(activity).setLoggedAttendeeAuthenticationEmail(null);
        NetworkingManager.getInstance(activity).setAttendeeEmailAuthenticatedSuccessfully(false);
        NetworkingManager.getInstance(activity).setAttendeeFullyAuthenticatedSuccessful(false);

        // The etags are cleared so no value from this session carries over to the next one.
        PermissionsManager.getInstance(activity).setDefaultPermissionsEtag(null);
        PermissionsManager.getInstance(activity).setPermissionsEtag(null);

        SyncMessagesManager.getInstance(activity).setPushMessagesEtag(null);

        // Sync is re-enabled here, and the sync manager is fully reset further down, after the
        // local data is deleted.
        SyncManager.getInstance(activity).setSyncEnabled(true);

        // Removes the persisted session, authentication, sync and etag preference keys listed in
        // clearSessionPreferences.
        clearSessionPreferences(activity);

        // Cookies and all WebView storage are cleared, so web content loaded afterwards sees
        // nothing from this login.
        Utils.clearCookies(activity);
        WebStorage.getInstance().deleteAllData();

        DatabaseUtils.deleteEventNewsTableContents(activity);

        // Empties the local scan, attendee, message and meeting tables, along with the reminders,
        // favorites and notes kept by their managers.
        ScansQueries.getInstance(activity).deleteScanTableContents();
        AttendeeQueries.getInstance(activity).deleteAttendeeDatabaseContents();
        MessageQueries.getInstance(activity).deleteAllMessages();
        MeetingQueries.getInstance(activity).deleteAllMeetings();
        SessionReminderManager.getInstance(activity).deleteSesssionReminders();
        FavoritesManager.getInstance(activity).deleteFavorites();
        NotesManager.getInstance(activity).deleteNotes();

        NetworkingManager.getInstance(activity).clearLoggedAttendee();

        NetworkingMessagingManager.getInstance(activity).disconnect(true);

        SyncManager.getInstance(activity).resetSyncManager();

        // The permission file is deleted and then installed again, so permissions come from what
        // installPermissions(true) provides.
        PermissionsManager.getInstance(activity).deletePermissionFile();
        PermissionsManager.getInstance(activity).installPermissions(true);

        // Networking screens are removed first, and then the rest of the back stack is cleared.
        NetworkingFragmentUtils.removeAllNetworkingFragmentsFromStack(activity);

        FragmentUtils.clearFragmentBackStack(activity);

        // app restart, if applicable
        if (AppConfigurationProvider.isAppLevelLoginEnabled()) {
            // When app-level login is enabled, the restart is requested before the broadcasts
            // below are sent.
            MainUtils.restartApplication(activity);
        }

        // Listeners are told to refresh shortcuts and react to the logout only after all local
        // state has been cleared.
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.NETWORKING_LOGOUT_SUCCESSFUL);
        OnScreenLogging.logOnScreen(activity, "NETWORKING_LOGOUT_SUCCESSFUL");
    }


    public static void startLogoutTask(Activity activity) {
        // When isGlobitApp() is true, logout runs in a NetworkingLogoutTask on the shared
        // AsyncTask thread pool; otherwise logoutUser runs at once on the calling thread.
        if (AppConfigurationProvider.isGlobitApp()) {
            NetworkingLogoutTask task = new NetworkingLogoutTask(activity);
            Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
            Void[] params = new Void[0];
            // A task that is an AsyncTask is started through the instrumentation wrapper with the
            // same executor and empty parameters; any other type calls executeOnExecutor directly.
            if (!(task instanceof AsyncTask)) {
                task.executeOnExecutor(executor, params);
            } else {
                AsyncTaskInstrumentation.executeOnExecutor((AsyncTask) task, executor, params);
            }
        }
        else {
            logoutUser(activity);
        }
    }


    /**
     * Starts a NetworkingDeleteTask on the shared thread pool with no parameters, using the same
     * dispatch as startLogoutTask, and returns without waiting for it.
     */
    public static void startDeleteTask(Activity activity) {
        NetworkingDeleteTask task = new NetworkingDeleteTask(activity);
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        Void[] params = new Void[0];
        if (!(task instanceof AsyncTask)) {
            task.executeOnExecutor(executor, params);
        } else {
            AsyncTaskInstrumentation.executeOnExecutor((AsyncTask) task, executor, params);
        }
    }


    public static void handleNetworkingOptOut(Activity activity) {
        // A null activity makes the call a no-op: nothing is logged, flagged or disconnected.
        if (activity == null) {
            return;
        }

        logNetworkingEvent(activity, "opt_out");

        // Only the opted-out flag changes here; the session and local data stay intact, unlike in
        // logoutUser.
        NetworkingManager.getInstance(activity).setLoggedAttendeeOptedOut(true);

        // opted out - disconnect from the messaging server
        NetworkingMessagingManager.getInstance(activity).disconnect(true);
        // Networking screens are removed from the stack, but the rest of the back stack is kept.
        NetworkingFragmentUtils.removeAllNetworkingFragmentsFromStack(activity);
    }


    public static void handleNetworkingOptIn(Activity activity) {
        if (activity == null) {
            return;
        }

        logNetworkingEvent(activity, "opt_in");

        // Clears the flag and reconnects, but does not restore the networking screens that opt-out
        // removed.
        NetworkingManager.getInstance(activity).setLoggedAttendeeOptedOut(false);

        // opted in again - we need to reconnect the messaging server
        NetworkingMessagingManager.getInstance(activity).connectToMessagingServerImmediate();
    }


    /**
     * Removes all keys through one editor; removing a key that is not present has no effect.
     */
    private static void clearSessionPreferences(Context context) {
        SharedPreferences preferences = ApplicationManager.getInstance(context).getAppSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove("SHARED_PREFERENCE_SOLLEZO_ACCESS_TOKEN");
        editor.remove("SHARED_PREFERENCE_KEY_SESSION_TOKEN");
        editor.remove("SHARED_PREFERENCE_KEY_TEMP_SESSION_ID");
        editor.remove("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME");
        editor.remove("SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS");
        editor.remove("SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN");
        editor.remove("SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN_SECRET");
        editor.remove("SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS");
        editor.remove("SHARED_PREFERENCE_FACEBOOK_AUTHORIZATION_IN_PROGRESS");
        editor.remove("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS");
        editor.remove("SHARED_PREFERENCE_ACCESS_CODE_SUCCESSFUL");
        editor.remove("SHARED_PREFERENCE_SIGNUP_SUCCESSFUL");
        editor.remove("SHARED_PREFERENCE_LOGIN_SUCCESSFUL");
        editor.remove("SHARED_PREFERENCE_EMAIL_AUTHENTICATION_SUCCESSFUL");
        editor.remove("SHARED_PREFERENCE_OPT_OUT_SUCCESSFUL");

        editor.remove("PREFERENCE_SYNC");
        editor.remove("SHARED_PREFERENCE_SYNC_OFFLINE_REMINDER");
        editor.remove("SHARED_PREFERENCE_SYNC_LOGIN_REMINDER");
        editor.remove("SHARED_PREFERENCE_LAST_SYNC_TIMESTAMP");

        editor.remove("SHARED_PREF_LOGGED_ATTENDEE");

        editor.remove("SYNC_SCANS_ETAG");

        editor.remove("DEFAULT_PERMISSIONS_ETAG");
        editor.remove("PERMISSIONS_ETAG");

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, so the caller does not block on storage.
        editor.apply();
    }


    private static void logNetworkingEvent(Activity activity, String action) {
        // With no logged attendee the link is null, and the event is logged without one.
        Attendee loggedAttendee = NetworkingManager.getInstance(activity).getLoggedAttendee();
        String meglink = loggedAttendee != null ? MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, loggedAttendee.getUuid()) : null;

        // Logged under the category networking with the given action, such as logout, opt_out or
        // opt_in.
        LoggingUtils.logEvent(activity, null, "networking", action, meglink);
    }

}
