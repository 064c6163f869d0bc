/*
 * Builds and shows the app's alert dialogs and notification snackbars, and routes the user's
 * button choices to navigation, login, logout or deletion helpers. Each instance wraps one
 * Context, which most methods cast to Activity to check isFinishing before showing anything and to
 * hand to FragmentLauncher or the networking helpers. The snackbar entry points all go through
 * makeNotificationSnackbar for their view, duration, colours and icon, then attach a "show" action
 * whose handler marks the related message as read, opens a meglink and dismisses the snackbar.
 * Dialog entry points return early on a null context and show only when the dialog is not already
 * showing and the activity is still alive.
 */
package com.sollezo.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.MainActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.menu.MenuManager;
import com.sollezo.nativenetworking.NetworkingLogoutUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.notifications.NotificationUtils;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.utils.ShortcutsManager;
import com.google.android.material.snackbar.Snackbar;

import java.util.Hashtable;

public class MegDialogManager {
    /**
     * Fetched once in the constructor from the same context and reused by the push notification
     * handlers to mark messages as read.
     */
    private final MessageManager messageManager;
    /**
     * Host for every dialog and snackbar; many methods cast it to Activity, and some check for
     * MainActivity, EventsListActivity or BaseActivity, so it is expected to be an activity rather
     * than an application context.
     */
    private Context context;

    public MegDialogManager(Context context) {

        this.context = context;

        // Resolved eagerly, so a MessageManager instance exists for the context before any
        // notification handler runs.
        messageManager = MessageManager.getInstance(context);
    }

    /**
     * Shows the document section authentication dialog that asks the user the enter
     * the document section password.
     *
     * @param query provider
     * @param link link to the provider
     */
    public void showDocumentsAuthenticationDialog(final String query, final Meglink link) {

        // The cast happens before any null check, so this method needs a non-null Activity
        // context.
        final Activity activity = (Activity) context;

        // Anonymous subclass that keeps query and link in scope so a correct password can continue
        // straight to the protected documents list.
        AuthenticationDialog authenticationDialog = new AuthenticationDialog(activity, false) {
            @Override
            public void onClick(View v) {

                // Verify compares the typed password with the event's configured documents
                // password; cancel only closes the dialog.
                if (v.getId() == R.id.btnAuthenticationDialogVerify) {

                    String inputPassword = getPassword();
                    String eventPassword = CurrentEventConfigurationProvider.getDocumentsPasswordValue();

                    // Set by one of two comparisons below depending on event configuration; for
                    // example "Secret" against "sEcReT" matches only when case sensitivity is
                    // disabled.
                    boolean passwordMatching;

                    // Checking if password is case sensitive
                    if (CurrentEventConfigurationProvider.isDocumentsPasswordCaseSensitiveEnabled()) {
                        passwordMatching = inputPassword.equals(eventPassword);
                    } else {
                        passwordMatching = inputPassword.equalsIgnoreCase(eventPassword);
                    }

                    // Matching input and retrieved passwords
                    if (passwordMatching) {

                        // Dismissed before navigating so the authentication dialog does not stay
                        // above the documents screen.
                        dismiss();

                        // Records the successful authentication for this activity, so the password
                        // is not asked for again while that flag holds.
                        DocumentUtils.setDocumentAuthenticated(activity,true);

                        // Packs the original query and meglink under the two bundle keys that
                        // FragmentLauncher.handleMeglink reads to open the documents list.
                        ListQueryProvider listQueryProvider = new ListQueryProvider();
                        listQueryProvider.query = query;

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("MEGLINK_BUNDLE", link);
                        bundle.putParcelable("QUERY_PROVIDER_BUNDLE", listQueryProvider);

                        FragmentLauncher.handleMeglink(activity, bundle);

                    } else {

                        // Failure path: a Holo light themed alert tells the user the password was
                        // wrong while the authentication dialog stays open for another try.
                        ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog);

                        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
                        builder.setMessage(LocalizationManager.getString("invalid_password_message"))
                                .setPositiveButton(LocalizationManager.getString("ok"), null);
                        AlertDialog dialog = builder.create();

                        // Clears the typed password so the next attempt starts from an empty
                        // field.
                        setPassword("");

                        if (dialog != null && !dialog.isShowing()) {
                            // Showing a dialog over a finishing activity would fail, so the error
                            // alert is skipped in that case.
                            if (activity != null && !activity.isFinishing()) {
                                dialog.show();
                            }
                        }
                    }

                } else if (v.getId() == R.id.btnAuthenticationDialogCancel) {

                    dismiss();

                }
            }

        };

        authenticationDialog.show();


    }

    /**
     * Shows push notification dialog when a push notification of type message is
     * received
     *
     * @param alertMessage the alert message associated to the push notification
     * @param messageMeglink the message meglink associated to the push notification
     */
    public void showPushNotificationDialog(final String alertMessage, final String messageMeglink){

        // A null context means there is no window to attach the dialog to, so nothing is shown.
        if (context == null){
            return ;
        }

        final Activity activity = (Activity) context;

        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        // "View" marks the message as read and opens its meglink; "cancel" only dismisses.
        builder.setMessage(alertMessage)
                .setPositiveButton(LocalizationManager.getString("view"), (dialog, which) -> openMessageMeglink(messageMeglink, dialog, which))
                .setNegativeButton(LocalizationManager.getString("cancel"), (dialog, which) -> onPushNotificationCancelled(dialog, which));


        AlertDialog dialog = builder.create();

        // A freshly created dialog is not yet showing, so in practice this reduces to the activity
        // state check below.
        if (dialog != null && !dialog.isShowing()) {
            if (!activity.isFinishing()) {
                dialog.show();
            }
        }

    }

    /**
     * Dismisses first, then marks the message read and opens its meglink; any exception from
     * marking or navigation is printed and swallowed, leaving the dialog closed.
     */
    private void openMessageMeglink(final String messageMeglink, DialogInterface dialog, int which) {
        dialog.dismiss();
        try {
            // Both calls pass the same meglink, first on the cached manager and then on the
            // instance looked up again from the context.
            messageManager.markMessageAsReadByMeglink(messageMeglink);

            MessageManager.getInstance(context).markMessageAsReadByMeglink(messageMeglink);

            // The raw meglink string is wrapped in a Meglink and handed to FragmentLauncher, which
            // works out the destination.
            FragmentLauncher.handleMeglink((Activity)context, new Meglink(messageMeglink));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void onPushNotificationCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Shows an incoming push message as a snackbar instead of a dialog, with an action that opens
     * the message's meglink.
     */
    public void showPushNotificationSnackbar(String alertMessage, final String messageMeglink) {

        Snackbar snackbar = makeNotificationSnackbar(alertMessage,R.drawable.list_push_notification);

        // makeNotificationSnackbar returns null when there is no context or no host view, so there
        // is nothing to show.
        if (snackbar == null) {
            return;
        }

        // While the activity is in edit mode the snackbar is built but never shown, so
        // notifications do not interrupt editing.
        if (FragmentUtils.isEditModeEnabled((Activity)context)) {
            return;
        }

        snackbar.setAction(LocalizationManager.getString("show"), view -> openPushNotificationMeglink(messageMeglink, snackbar, view));

        snackbar.show();

    }

    /**
     * Runs when the user taps "show" on a push notification snackbar: marks the message read,
     * opens its meglink, then dismisses the snackbar.
     */
    private void openPushNotificationMeglink(String messageMeglink, Snackbar snackbar, View view) {

        // Resets the system UI visibility flags of the window decor view
        ((Activity)context).getWindow().getDecorView().setSystemUiVisibility(0);

        messageManager.markMessageAsReadByMeglink(messageMeglink);

        MessageManager.getInstance(context).markMessageAsReadByMeglink(messageMeglink);

        FragmentLauncher.handleMeglink((Activity)context,new Meglink(messageMeglink));

        snackbar.dismiss();
    }

    /**
     * Session reminders identify the message by ID and need the event identifier so the action can
     * build a session detail link.
     */
    public void showSessionReminderSnackbarNotification(String alertMessage, final String messageID, final String eventIdentifier) {

        Snackbar snackbar = makeNotificationSnackbar(alertMessage, R.drawable.menu_icons_sessions_normal);

        if (snackbar == null) {
            return;
        }

        if (FragmentUtils.isEditModeEnabled((Activity) context)) {
            return;
        }

        snackbar.setAction(LocalizationManager.getString("show"), view -> openSessionReminderMeglink(messageID, eventIdentifier, snackbar, view));

        snackbar.show();
    }

    /**
     * Marks the reminder as read by ID, then builds a session detail meglink from the event
     * identifier, the SESSION entity alias and the message ID.
     */
    private void openSessionReminderMeglink(String messageID, String eventIdentifier, Snackbar snackbar, View view) {
        MessageManager.getInstance(this.context).markMessageAsRead(messageID);

        String sessionMeglink = MeglinkUtils.getDetailViewWithIdentifierMeglink(eventIdentifier, DatabaseEntityHelper.DatabaseEntityAliases.SESSION, messageID);

        // The routing depends on the host: the events list redirects through MeglinkUtils, the
        // main activity opens a fragment, and any other activity only dismisses the snackbar.
        if (context instanceof EventsListActivity) {
            MeglinkUtils.redirectToMeglink(context,sessionMeglink);
        } else if (context instanceof MainActivity) {
            FragmentLauncher.handleMeglink((Activity)context, new Meglink(sessionMeglink));
        }

        snackbar.dismiss();
    }

    /**
     * Same flow as the other snackbars, with the beacon icon and an action that opens the beacon's
     * meglink.
     */
    public void showBeaconSnackBarNotification(String alertMessage, final String beaconMeglink) {

        Snackbar snackbar = makeNotificationSnackbar(alertMessage, R.drawable.menu_icons_ibeacons_normal);

        if (snackbar == null) {
            return;
        }

        if (FragmentUtils.isEditModeEnabled((Activity) context)) {
            return;
        }

        snackbar.setAction(LocalizationManager.getString("show"), view -> {
            openBeaconMeglink(beaconMeglink, snackbar, view);
        });

        snackbar.show();

    }

    /**
     * With a null meglink nothing is marked or opened, but the snackbar is still dismissed so the
     * tap always closes it.
     */
    private void openBeaconMeglink(String beaconMeglink, Snackbar snackbar, View view) {
        if (beaconMeglink != null) {

            MessageManager.getInstance(this.context).markMessageAsReadByMeglink(beaconMeglink);

            // Same host-based routing as the session reminder: a redirect for the events list, a
            // fragment launch for the main activity.
            if (context instanceof EventsListActivity) {
                MeglinkUtils.redirectToMeglink(context,beaconMeglink);
            } else if (context instanceof MainActivity) {
                FragmentLauncher.handleMeglink((Activity)context, new Meglink(beaconMeglink));
            }
        }

        snackbar.dismiss();
    }

    /**
     * Shows an extraction error dialog
     */
    public void showExtractionCrashDialog(DialogInterface.OnClickListener onClickListener) {

        if (context == null) {
            return;
        }

        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);

        String title = LocalizationManager.getString("extraction_error_title");
        String message = LocalizationManager.getString("extraction_error_message");

        AlertDialog alertDialog = new AlertDialog
                .Builder(wrapper)
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(LocalizationManager.getString("ok"), onClickListener)
                .create();

        if (alertDialog != null && !alertDialog.isShowing()) {
            if (!((Activity) context).isFinishing()) {
                alertDialog.show();
            }
        }

    }


    /**
     * Builds and returns a notification snackbar
     * @param alertMessage notification message
     * @param imageResource notification image
     * @return  notification snackbar
     */
    Snackbar makeNotificationSnackbar(String alertMessage, int imageResource) {

        View view = null;

        if (context == null) {
           return null;
        }

        // Prefers the activity's content view as the snackbar anchor.
        if (context instanceof  Activity) {
            view = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        }

        // Falls back to the coordinator layout provided by BaseActivity; this cast requires the
        // context to be a BaseActivity at this point.
        if (view == null) {
            view = ((BaseActivity)context).getSnackBarCoordinatorLayout();
        }

        if (view == null) {
            return null;
        }

        // Without an inbox menu item or a current event the snackbar stays until the user acts on
        // it, because the message has nowhere else to be found later.
        int snackbarLength = Snackbar.LENGTH_INDEFINITE;

        if (MenuManager.getInstance(context).hasInboxItem() && EventsManager.getInstance().getCurrentEvent() != null) {
            snackbarLength = Snackbar.LENGTH_LONG;
        }

        // The length chosen above is passed here and may be replaced by a configured duration
        // right after.
        Snackbar snackbar = Snackbar.make(view, alertMessage, snackbarLength);


        snackbar.setActionTextColor(ColorUtils.getNotificationActionColor());

        // Same condition as above: the configured duration in seconds is turned into milliseconds,
        // so a setting of 5 gives setDuration(5000).
        if (MenuManager.getInstance(context).hasInboxItem() && EventsManager.getInstance().getCurrentEvent() != null) {
            int duration = getNotificationDuration() * 1000;

            snackbar.setDuration(duration);
        }

        int snackbarBackgroundColor = ColorUtils.getNotificationBackgroundColor();

        // A configured colour of 0 is treated as unset, leaving the snackbar's default background.
        if (snackbarBackgroundColor != 0) {
            snackbar.getView().setBackgroundColor(snackbarBackgroundColor);
        }

        // Reaches into the Material snackbar layout by its text view ID to centre the message
        // vertically and apply the configured text colour.
        TextView tv = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextColor(ColorUtils.getNotificationTextColor());

        // Applies filter to the notification drawable
        Drawable drawable = context.getResources().getDrawable(imageResource).mutate();
        // SRC_IN keeps the icon's shape and replaces its colours with the action colour, so the
        // icon matches the action text.
        drawable.setColorFilter(ColorUtils.getNotificationActionColor(), PorterDuff.Mode.SRC_IN);

        tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        // Puts 20 pixels between the icon and the message text.
        tv.setCompoundDrawablePadding(20);

        return snackbar;
    }

    /**
     * Seconds to keep a notification snackbar visible: taken from the app configuration when no
     * event is selected, otherwise from the current event's configuration.
     */
    private static int getNotificationDuration() {
        if (EventsManager.getInstance().getCurrentEvent() == null) {
            return AppConfigurationProvider.getNotificationDuration();
        } else {
            return CurrentEventConfigurationProvider.getNotificationDuration();
        }
    }

    /**
     * Shows networking message snackbar
     *
     * @param attendeeId "from" attendee ID for the networking message
     * @param eventId "from" event ID for the networking message
     * @param sameEvent is this a message of the current event
     * */
    public void showNetworkingMessageSnackbarNotification(String attendeeId, String eventId, boolean sameEvent) {

        // Looks up the sender to name them in the message; when the lookup returns null a generic
        // "new message" text is used instead.
        final Attendee fromAttendee = AttendeeQueries.getInstance(context).retrieveAttendeeWithDetails(attendeeId);
        final String alertMessage;

        if (fromAttendee != null) {
            // The localized template is expected to have one format slot for the sender's full
            // name.
            alertMessage = String.format(LocalizationManager.getString("new_message_from"), fromAttendee.getFullName());
        } else {
            alertMessage = LocalizationManager.getString("new_message");
        }

        Snackbar snackbar = makeNotificationSnackbar(alertMessage, R.drawable.nn_incoming_message_bubble);

        if (snackbar == null) {
            return;
        }

        if (FragmentUtils.isEditModeEnabled((Activity) context)) {
            return;
        }

        // The resolved attendee and event flags are captured so the conversation link is built
        // only when the user taps "show".
        snackbar.setAction(LocalizationManager.getString("show"), v-> openNetworkingConversationMeglink(fromAttendee, sameEvent, eventId, snackbar, v));

        snackbar.show();


    }

    /**
     * Builds a conversation meglink carrying the sender's attendee_uuid, re-targets it to the
     * right event, then opens it and dismisses the snackbar.
     */
    private void openNetworkingConversationMeglink(Attendee fromAttendee, boolean sameEvent, String eventId, Snackbar snackbar, View view) {

        String networkingConversationMeglink = null;

        if (fromAttendee != null){
            Hashtable<String, String> networkingConversationParams = new Hashtable<>();
            networkingConversationParams.put("attendee_uuid", fromAttendee.getUuid());

            // The parameters become part of the base conversation meglink; Hashtable rejects null
            // values, so a null attendee UUID would throw here.
            networkingConversationMeglink = MeglinkUtils.getLinkWithParameters("meglink://networking/conversation", networkingConversationParams);

            // If the message is not of the currently selected event, the meglink
            // is pointed to the message's event
            if (!sameEvent) {
                networkingConversationMeglink =  networkingConversationMeglink.replace("meglink://", "meglink://events/"+EventsManager.getInstance().getEventWithUuid(eventId).getIdentifier()+"/");
            }

            // If a current currentEvent exists and sameEvent flag is true, append currentEvent to meglink
            if (EventsManager.getInstance().getCurrentEvent() != null && sameEvent) {
                // For a same-event message the current event's identifier is added by MeglinkUtils
                // instead of the string replacement above.
                networkingConversationMeglink = MeglinkUtils.constructMeglinkWithEventIdentifier(networkingConversationMeglink);
            }
        }

        // When fromAttendee is null the link is still null here and is wrapped and passed on as it
        // is.
        FragmentLauncher.handleMeglink((Activity)context, new Meglink(networkingConversationMeglink));

        snackbar.dismiss();
    }

    /**
     * The action code only chooses the message text; codes outside 1 to 5 leave it empty and the
     * snackbar is shown with no text.
     */
    public void showNetworkingMeetingMessageSnackbarNotification(String meetingId, int action, String eventId, boolean sameEvent) {

        String alertMessage = "";

        // Codes map to localized keys: 1 new, 2 accepted, 3 declined, and 4 and 5 both map to the
        // cancelled text.
        switch(action) {
            case 1: {
                alertMessage = LocalizationManager.getString("new_meeting_notification");
                break;
            }
            case 2: {
                alertMessage = LocalizationManager.getString("meeting_accepted_notification");
                break;
            }
            case 3: {
                alertMessage = LocalizationManager.getString("meeting_declined_notification");
                break;
            }
            case 4: {
                alertMessage = LocalizationManager.getString("meeting_cancelled_notification");
                break;
            }
            case 5:{
                alertMessage = LocalizationManager.getString("meeting_cancelled_notification");

                break;
            }
        }

        Snackbar snackbar = makeNotificationSnackbar(alertMessage, R.drawable.menu_icons_meetings_normal);

        if (snackbar == null) {
            return;
        }

        if (FragmentUtils.isEditModeEnabled((Activity) context)) {
            return;
        }

        snackbar.setAction(LocalizationManager.getString("show"), v-> openNetworkingMeetingMeglink(meetingId, sameEvent, eventId, snackbar, v));

        snackbar.show();

    }

    /**
     * Mirrors the conversation handler, but keys the link by meeting_uuid and points it at the
     * networking meetings screen.
     */
    private void openNetworkingMeetingMeglink(String meetingId, boolean sameEvent, String eventId, Snackbar snackbar, View view) {

        String networkingMeetingMeglink = null;

        // A null meeting ID leaves the link null; it is still wrapped and passed to handleMeglink
        // below.
        if (meetingId != null){
            Hashtable<String, String> networkingMeetingParams = new Hashtable<>();
            networkingMeetingParams.put("meeting_uuid", meetingId);

            networkingMeetingMeglink = MeglinkUtils.getLinkWithParameters("meglink://networking/meetings", networkingMeetingParams);

            // If the message is not of the currently selected event, the meglink
            // is pointed to the message's event
            if (!sameEvent) {
                // Same event re-targeting as the conversation link: the scheme prefix gains
                // "events/<identifier>/" for the message's event.
                networkingMeetingMeglink =  networkingMeetingMeglink.replace("meglink://", "meglink://events/"+EventsManager.getInstance().getEventWithUuid(eventId).getIdentifier()+"/");
            }

            // If a current currentEvent exists and sameEvent flag is true, append currentEvent to meglink
            if (EventsManager.getInstance().getCurrentEvent() != null && sameEvent) {
                // Same-event meeting links get the current event identifier through MeglinkUtils.
                networkingMeetingMeglink = MeglinkUtils.constructMeglinkWithEventIdentifier(networkingMeetingMeglink);
            }
        }

        FragmentLauncher.handleMeglink((Activity)context,new Meglink(networkingMeetingMeglink));

        snackbar.dismiss();
    }


    /**
     * Shows a dialog with information about how to enable notifications from the Settings app
     */
    public void showNotificationsDisabledDialog() {

        if (context == null) {
            return;
        }

        // The cast comes after the null check; the activity supplies both the resources for the
        // icon and the target for the settings screen.
        final Activity activity = (Activity)context;

        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);

        builder.setTitle(LocalizationManager.getString("notification_disabled_title"));

        // The system alert icon is tinted light red before use; if the lookup yields null, the
        // untinted resource ID is used instead.
        Drawable drawable = activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert);

        if (drawable != null) {
            drawable.setColorFilter(activity.getResources().getColor(android.R.color.holo_red_light), PorterDuff.Mode.SRC_IN);

            builder.setIcon(drawable);

        } else {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }

        String alertMessage = LocalizationManager.getString("notification_disabled_message");

        builder.setMessage(alertMessage);

        // Opening settings records that the dialog was shown (true) before leaving the app for the
        // device notification settings.
        builder.setPositiveButton(LocalizationManager.getString("open_settings_app"), (dialog, which) -> {
            dialog.dismiss();

            NotificationUtils.setNotificationsDisabledDialogDisplayed(context, true);

            // Opens the device notification settings
            MainUtils.openDeviceNotificationSettings(activity);
        });

        // Cancelling records false, so whatever reads this flag sees that the user declined.
        builder.setNegativeButton(LocalizationManager.getString("cancel"), (dialog, which) -> {
            dialog.dismiss();

            NotificationUtils.setNotificationsDisabledDialogDisplayed(context,false);
        });

        AlertDialog dialog = builder.create();

        if (dialog != null && !dialog.isShowing()){

            if (!activity.isFinishing()) {
                dialog.show();
            }
        }

    }

    /**
     * Shows a logout confirmation dialog
     */
    public void showLogoutDialog() {

        // A logout confirmation with the same tinted alert icon as the other destructive prompts.
        if (context == null) {
            return;
        }

        final Activity activity = (Activity) context;

        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);

        builder.setTitle(LocalizationManager.getString("logout_alert_title"));

        Drawable drawable = activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert);

        if (drawable != null) {
            drawable.setColorFilter(activity.getResources().getColor(android.R.color.holo_red_light), PorterDuff.Mode.SRC_IN);

            builder.setIcon(drawable);

        } else {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }

        String alertMessage;

        // The message wording depends on whether sync is enabled, so users without sync see a
        // different logout message.
        if(SyncManager.getInstance(activity).isSyncEnabled()){
            alertMessage = LocalizationManager.getString("logout_alert_message_simple");
        } else {
            alertMessage = LocalizationManager.getString("logout_alert_message");
        }


        builder.setMessage(alertMessage);

        // Only "yes" starts the logout task; "cancel" has no listener, so the dialog simply
        // closes.
        builder.setPositiveButton(LocalizationManager.getString("yes"), (dialog, which) -> onLogoutConfirmed(activity, dialog, which));
        builder.setNegativeButton(LocalizationManager.getString("cancel"), null);

        AlertDialog dialog = builder.create();

        if (dialog != null && !dialog.isShowing()) {

            if (!activity.isFinishing()) {
                dialog.show();
            }
        }

    }

    /**
     * Starts the logout task for the activity; the dialog parameters are not used.
     */
    private static void onLogoutConfirmed(Activity activity, DialogInterface dialog, int which) {
        NetworkingLogoutUtils.startLogoutTask(activity);
    }

    /**
     * Shows a user deletion confirmation dialog
     */
    public void showDeleteUserDialog() {

        if (context == null) {
            return;
        }


        final Activity activity = (Activity) context;

        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        builder.setTitle(LocalizationManager.getString("delete_user_profile_title"));

        Drawable drawable = activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert);

        if (drawable != null) {
            drawable.setColorFilter(activity.getResources().getColor(android.R.color.holo_red_light), PorterDuff.Mode.SRC_IN);

            builder.setIcon(drawable);
        } else {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }

        String alertMessage;

        // Chooses between two deletion warnings depending on whether the app is configured as
        // Sollezo-only.
        if(AppConfigurationProvider.isSollezoOnly()) {
            alertMessage = LocalizationManager.getString("delete_user_profile_message_sollezo");
        } else {
            alertMessage = LocalizationManager.getString("delete_user_profile_message");
        }

        builder.setMessage(alertMessage);

        // The positive button starts the delete task; cancel just closes the dialog.
        builder.setPositiveButton(LocalizationManager.getString("delete_user_profile"), (dialog, which) -> onDeleteUserConfirmed( activity, dialog, which));
        builder.setNegativeButton(LocalizationManager.getString("cancel"), null);

        AlertDialog dialog = builder.create();

        if (dialog != null && !dialog.isShowing()) {

            if (!activity.isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * Starts the user deletion task for the activity; the dialog parameters are not used.
     */
    private static void onDeleteUserConfirmed(Activity activity, DialogInterface dialog, int which) {
        NetworkingLogoutUtils.startDeleteTask(activity);
    }

    /**
     * Shows a confirmation dialog to log out event closed users
     *
     * @param link Networking Meglink
     */
    public void showCloseNetwokingLogoutDialog(Meglink link) {

        if( context == null) {
            return;
        }


        final Activity activity = (Activity)context;

        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        Drawable drawable = activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert);

        if (drawable != null) {
            drawable.setColorFilter(activity.getResources().getColor(android.R.color.holo_red_light), PorterDuff.Mode.SRC_IN);

            builder.setIcon(drawable);

        } else {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }

        // The positive button keeps the wrapper, activity and link in scope so the logout handler
        // can reopen networking login afterwards.
        AlertDialog dialog = builder.setTitle(LocalizationManager.getString("closed_networking_logout_alert_title"))
                .setMessage(LocalizationManager.getString("closed_networking_logout_alert_message"))
                .setPositiveButton(LocalizationManager.getString("menu_section_networking_logout"), (dialogInterface, i) -> onNetworkingLogoutConfirmed(activity, wrapper, link, dialogInterface, i))
                .setNegativeButton(LocalizationManager.getString("cancel"), null)
                .create();

        if (dialog != null && !dialog.isShowing()) {

            if (!activity.isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * Order matters: the user is logged out first, then both NetworkingManager flags are set, then
     * the login screen is opened with the original meglink so the flags are in place before it
     * appears.
     */
    private static void onNetworkingLogoutConfirmed(Activity activity, ContextThemeWrapper wrapper, Meglink link, DialogInterface dialogInterface, int i) {

        NetworkingLogoutUtils.logoutUser(activity);

        // This NetworkingManager is looked up through the themed wrapper, while the next call uses
        // the activity itself.
        NetworkingManager.getInstance(wrapper).setAccessCodeAuthenticationSuccessful(true);

        NetworkingManager.getInstance(activity).setAttendeeSignedUpSuccessfully(true);

        NetworkingFragmentUtils.openLoginScreen(activity, link);

    }

    /**
     * Shows an XML import confirmation dialog
     */
    public void showXmlImportDialog(DialogInterface.OnClickListener onPositiveClickListener, int added, int all) {
        if (context == null) {
            return;
        }

        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);

        String title = LocalizationManager.getString("import_favorites_xml");
        String message = String.format(LocalizationManager.getString("import_favorites_xml_message_confirm"), added, all);

        AlertDialog alertDialog = new AlertDialog
                .Builder(wrapper)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(LocalizationManager.getString("yes"), onPositiveClickListener)
                .setNegativeButton(LocalizationManager.getString("cancel"), null)
                .create();

        if (alertDialog != null && !alertDialog.isShowing()) {
            if (!((Activity) context).isFinishing()) {
                alertDialog.show();
            }
        }
    }

    /**
     * Shows a change current event prompt alert dialog
     *
     * @param meglink Meglink asking to open another event
     */
    public void showChangeEventDialog(final Meglink meglink) {

        if (context == null) {
            return;
        }

        if (meglink == null){
            return;
        }

        String meglinkEventIdentifier = meglink.getEventIdentifier();

        Event meglinkEvent = null;

        if (meglinkEventIdentifier != null) {
            // A meglink without an event identifier leaves meglinkEvent null, and the method
            // returns below.
            meglinkEvent = EventsManager.getInstance().getEventWithIdentifier(meglinkEventIdentifier);
        }

        if (meglinkEvent == null) {
            return;
        }

        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);

        AlertDialog dialog = new AlertDialog.Builder(wrapper)
                .setTitle(LocalizationManager.getString("open_event_prompt_title"))
                .setMessage(String.format(LocalizationManager.getString("open_event_prompt_message"), meglinkEvent.getEventTitle()))
                .setPositiveButton(LocalizationManager.getString("yes"), (dialogInterface, i) -> onChangeEventConfirmed(meglink, dialogInterface, i))
                .setNegativeButton(LocalizationManager.getString("no"), (dialogInterface, i) -> onChangeEventCancelled(dialogInterface, i))
                .create();

        if (dialog == null) {
            return;
        }

        if (dialog.isShowing()) {
            return;
        }

        // Besides isFinishing this also checks isDestroyed, so the dialog is never attached to a
        // destroyed activity.
        if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
            dialog.show();
        }

    }

    /**
     * Dismisses, then launches the events list carrying the meglink so the chosen event can be
     * opened from there.
     */
    private void onChangeEventConfirmed(final Meglink meglink, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();

        FragmentUtils.launchEventsList(context, meglink);
    }

    private static void onChangeEventCancelled(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Shows a remote content access code enforcement dialog
     */
    public static void showSyncLoginReminderDialog(final Activity activity) {

        if(activity == null){
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(LocalizationManager.getString("content_sync_login_reminder_title"))
                .setMessage(LocalizationManager.getString("content_sync_login_reminder_message"))
                .setPositiveButton(LocalizationManager.getString("content_sync_login_reminder_login_now"), (dialogInterface, i) -> onSyncLoginConfirmed(activity, dialogInterface, i))
                .setNegativeButton(LocalizationManager.getString("cancel"), (dialogInterface, i) -> onSyncLoginCancelled(dialogInterface, i))
                .create();

        if (dialog != null && !dialog.isShowing()) {
            if (!activity.isFinishing()) {
                dialog.show();
            }
        }

    }

    /**
     * Opens the user's profile screen so they can log in, then cancels the dialog.
     */
    private static void onSyncLoginConfirmed(Activity activity, DialogInterface dialogInterface, int i) {
        NetworkingFragmentUtils.openMyProfileScreen(activity);

        dialogInterface.cancel();
    }

    private static void onSyncLoginCancelled(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    /**
     * Shows a content sync reminder dialog
     */
    public static void showSyncOfflineReminderDialog(final Context context){

        if(context == null){
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(LocalizationManager.getString("content_sync_offline_reminder_title"))
                .setMessage(LocalizationManager.getString("content_sync_offline_reminder_message"))
                .setPositiveButton(LocalizationManager.getString("ok"), (dialogInterface, which) -> dialogInterface.cancel())
                .create();

        if (dialog != null && !dialog.isShowing()) {
            if (!((Activity) context).isFinishing()) {
                dialog.show();
            }
        }

    }

    /**
     * Shows restricted event dialog
     */
    public void showRestrictedEventDialog(Meglink meglink){

        if(context == null){
            return;
        }

        final Activity activity = (Activity) context;

        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);

        AlertDialog alertDialog = new AlertDialog
                .Builder(wrapper)
                .setTitle(LocalizationManager.getString("restricted_event_login_title"))
                .setMessage(LocalizationManager.getString("restricted_event_login_message"))
                .setPositiveButton(LocalizationManager.getString("login"), (dialogInterface, i) -> onRestrictedEventLoginConfirmed(activity, meglink, dialogInterface, i))
                .setNegativeButton(LocalizationManager.getString("cancel"), null)
                .create();

        if (alertDialog != null && !alertDialog.isShowing()) {
            if (!activity.isFinishing()) {
                alertDialog.show();
            }
        }

    }

    private static void onRestrictedEventLoginConfirmed(Activity activity, Meglink meglink, DialogInterface dialogInterface, int i) {
        NetworkingFragmentUtils.openLoginScreen(activity, meglink);
    }

    /**
     * Shows restricted menu section / menu item dialog
     */
    public void showRestrictedMenuSectionOrItemDialog(Meglink meglink, String sectionName, String sectionType){

        if(context == null){
            return;
        }


        final Activity activity = (Activity) context;

        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);

        AlertDialog alertDialog = new AlertDialog
                .Builder(wrapper)
                .setTitle(sectionName)
                .setCancelable(false)
                .setMessage(sectionType)
                .setPositiveButton(LocalizationManager.getString("login"), (dialogInterface, i) -> onRestrictedMenuLoginConfirmed(activity, meglink, dialogInterface, i))
                .setNegativeButton(LocalizationManager.getString("cancel"), (dialogInterface, i) -> onRestrictedMenuCancelled(dialogInterface, i))
                .create();

        if (alertDialog != null && !alertDialog.isShowing()) {
            if (!activity.isFinishing()) {
                alertDialog.show();
            }
        }
    }

    private static void onRestrictedMenuLoginConfirmed(Activity activity, Meglink meglink, DialogInterface dialogInterface, int i) {
        NetworkingFragmentUtils.openLoginScreen(activity, meglink);
    }

    /**
     * Cancel restores the shortcut that was pre-selected before the restricted item was tapped,
     * then broadcasts menu and shortcut adapter updates so both views show the restored selection.
     */
    private void onRestrictedMenuCancelled(DialogInterface dialogInterface, int i) {

        ShortcutsManager.getInstance(context).setShortcutSelected(ShortcutsManager.getInstance(context).getShortcutMeglinkPreSelected());

        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_MENU);
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);
    }


    /**
     * Lets the user decide how a WebView SSL error is handled; the handler is resolved only
     * through one of the two buttons.
     */
    public void showOnReceivedSslErrorDialog(WebView view, SslErrorHandler handler) {

        // Built straight from the context without the Holo light theme wrapper the other instance
        // dialogs use.
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(LocalizationManager.getString("ssl_error_title"))
                .setMessage(LocalizationManager.getString("ssl_error_message"))
                .setPositiveButton(LocalizationManager.getString("continue"), (dialog, which) -> onSslErrorContinued(handler, dialog, which))
                .setNegativeButton(LocalizationManager.getString("cancel"), (dialog, which) -> onSslErrorCancelled(handler, view, dialog, which))
                .create();

        if (alertDialog != null && !alertDialog.isShowing()) {
            if (!((Activity) context).isFinishing()) {
                alertDialog.show();
            }
        }
    }

    /**
     * proceed tells the WebView to continue loading despite the SSL error, and the dialog is
     * closed.
     */
    private static void onSslErrorContinued(SslErrorHandler handler, DialogInterface dialog, int which) {
        handler.proceed();

        dialog.cancel();
    }

    /**
     * cancel stops the load; clearSslPreferences drops the WebView's stored SSL error decisions,
     * so the same error prompts again next time.
     */
    private static void onSslErrorCancelled(SslErrorHandler handler, WebView view, DialogInterface dialog, int which) {
        handler.cancel();

        view.clearSslPreferences();

        dialog.cancel();
    }

}
