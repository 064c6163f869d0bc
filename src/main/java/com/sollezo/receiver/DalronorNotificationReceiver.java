/*
 * Turns Dalronor SDK beacon actions into system notifications and sends taps on them back into the
 * app. An SDK broadcast reaches the default branch of onReceive, which takes title, content and
 * link from the Action and passes them to showBeaconNotification. That method stores an inbox
 * Message and posts a notification whose tap and dismiss button are PendingIntents aimed at this
 * same receiver. Those later broadcasts are rebuilt by parseIntent from the extras written there,
 * so the extra keys in both methods must stay in step. openNotification then either launches
 * MainActivity or broadcasts to a visible screen.
 */
package com.sollezo.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.sollezo.LocalizationManager;
import com.sollezo.MultiEventsApplication;
import com.sollezo.R;
import com.sollezo.inbox.message.Message;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.MainActivity;
import com.sollezo.notifications.NotificationMessage;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.MainUtils;
import com.dalronor.sdk.action.Action;
import com.dalronor.sdk.action.InAppAction;
import com.dalronor.sdk.action.UriMessageAction;
import com.dalronor.sdk.action.VisitWebsiteAction;

import java.util.Calendar;
import java.util.Random;

import org.jivesoftware.smack.util.SHA1;

/**
 * Handles both the Dalronor SDK broadcast (default branch) and the SHOW, OPEN and CLOSE actions
 * that showBeaconNotification posts back to this same receiver. The fields are set at the top of
 * each onReceive and are only meaningful during that call.
 */
public class DalronorNotificationReceiver extends BroadcastReceiver {

    String action;
    /**
     * showBeaconNotification is public but reads this field and context, so it only works on an
     * instance whose onReceive has already set them.
     */
    NotificationManager notificationManager;
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        action = intent.getAction();

        NotificationMessage notificationMessage = parseIntent(intent);

        switch (action) {

        case "BEACONS_NOTIFICATION_ACTION_SHOW": {

            // A SHOW passes the message on only when a screen is visible or showInApp is set; with
            // both false nothing happens. openNotification repeats the same test, so a SHOW always
            // ends in its broadcast branch and never launches MainActivity.
            boolean showInApp =
                intent.getBooleanExtra("BROADCAST_PARAM_MESSAGE_SHOW_IN_APP", false);

            if (MainUtils.isAnyActivityVisible(context) || showInApp) {
                openNotification(notificationMessage, showInApp);
            }

            break;
        }

        case "BEACONS_NOTIFICATION_ACTION_OPEN": {

            // Cancels the tapped notification by the ID that showBeaconNotification put in the
            // open intent. Passing showInApp as false lets visibility alone choose between
            // launching MainActivity and broadcasting.
            notificationManager.cancel(notificationMessage.getNotificationID());
            openNotification(notificationMessage, false);

            break;
        }

        case "BEACONS_NOTIFICATION_ACTION_CLOSE": {
            // The dismiss intent carries only the ID, so nothing is logged or opened here.
            notificationManager.cancel(notificationMessage.getNotificationID());
            break;
        }

        default: {

            // Any action string not matched above is treated as an SDK broadcast. It is dropped
            // with no effect when the extras, the parcelable Action or its UUID is absent.
            if (intent.getExtras() == null) {
                return;
            }

            Action beaconAction = intent.getExtras().getParcelable("com.dalronor.sdk.Action");
            if (beaconAction == null) {
                return;
            }

            if (beaconAction.getUuid() == null) {
                return;
            }

            // Derived from the action UUID, so repeated broadcasts of one action get the same
            // notification ID, and notify replaces the earlier notification instead of adding
            // another.
            int beaconID = beaconAction.getUuid().hashCode();
            String title;
            String content;
            String uri;

            // MESSAGE_URI supplies title, content and uri directly. MESSAGE_WEBSITE and every
            // unlisted type give subject, body and a URI object that is turned into a string.
            // Every unlisted type is cast to InAppAction.
            switch (beaconAction.getType()) {

                case MESSAGE_URI: {
                    UriMessageAction uriMessageAction = (UriMessageAction)beaconAction;
                    title = uriMessageAction.getTitle();
                    content = uriMessageAction.getContent();
                    uri = uriMessageAction.getUri();
                    break;
                }

                case MESSAGE_WEBSITE: {
                    VisitWebsiteAction visitWebsiteAction = (VisitWebsiteAction)beaconAction;
                    title = visitWebsiteAction.getSubject();
                    content = visitWebsiteAction.getBody();
                    uri = visitWebsiteAction.getUri().toString();
                    break;
                }

                default: {
                    InAppAction inAppAction = (InAppAction)beaconAction;
                    title = inAppAction.getSubject();
                    content = inAppAction.getBody();
                    uri = inAppAction.getUri().toString();
                    break;
                }
            }

            // Type 4 and the group name are the same values parseIntent uses, so SDK messages and
            // rebuilt tap messages share one channel and group.
            showBeaconNotification(
                new NotificationMessage(
                    beaconID,
                    4,
                    title,
                    content,
                    uri,
                    "group_dalronor_notifications",
                    null));

            break;
        }
        }
    }

    private NotificationMessage parseIntent(Intent intent) {
        // Falls back to a random value from 0 to 999 when the extra is absent, as it is on the SDK
        // broadcast.
        int beaconID = intent.getIntExtra("BROADCAST_PARAM_BEACON_ID", new Random().nextInt(1000));
        String title = intent.getStringExtra("BROADCAST_PARAM_MESSAGE_TITLE");
        String content = intent.getStringExtra("BROADCAST_PARAM_MESSAGE_CONTENT");
        String uri = intent.getStringExtra("BROADCAST_PARAM_MESSAGE_URL");

        return new NotificationMessage(
            beaconID,
            4,
            title,
            content,
            uri,
            "group_dalronor_notifications",
            null);
    }

    private void openNotification(NotificationMessage notificationMessage, boolean showInApp) {

        // Logged before the branch, so every open is counted once, whichever path follows.
        LoggingUtils.logEvent(
            context,
            null,
            "navigation",
            "open_notification_link",
            notificationMessage.getNotificationUri());

        // With no visible activity, the message goes both to the application object and into the
        // launch intent. NEW_TASK is needed to start an activity from a receiver context, and
        // SINGLE_TOP hands the intent to a MainActivity already on top instead of creating
        // another.
        if (!MainUtils.isAnyActivityVisible(context) && !showInApp) {
            MultiEventsApplication.getInstance().setNotificationMessage(notificationMessage);
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.setAction("NOTIFICATION_INTENT");
            mainIntent.putExtra("BROADCAST_PARAM_NOTIFICATION_MESSAGE", notificationMessage);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(mainIntent);

        } else {
            // A visible screen gets the message by broadcast and presents it itself.
            BroadcastUtils.sendBeaconEventBroadcast(context, notificationMessage);
        }
    }

    public void showBeaconNotification(NotificationMessage notificationMessage) {

        // The inbox UUID is a hash of the content, so the same title, content and link always
        // produce the same UUID.
        String notificationUUID =
            computeHash(
                notificationMessage.getNotificationTitle(),
                notificationMessage.getNotificationContent(),
                notificationMessage.getNotificationUri());

        Message message =
            new Message(
                notificationUUID,
                4,
                Calendar.getInstance().getTimeInMillis(),
                notificationMessage.getNotificationTitle(),
                notificationMessage.getNotificationContent(),
                notificationMessage.getNotificationUri(),
                false,
                null);

        MessageManager.getInstance(context).storeMessage(message);

        // The dismiss intent needs only the notification ID, which the CLOSE branch uses to
        // cancel.
        Intent dismissIntent = new Intent(context, DalronorNotificationReceiver.class);
        dismissIntent.setAction("BEACONS_NOTIFICATION_ACTION_CLOSE");
        dismissIntent.putExtra("BROADCAST_PARAM_BEACON_ID", notificationMessage.getNotificationID());
        dismissIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request codes come from the clock. The open and dismiss intents have different actions,
        // so they stay separate PendingIntents even when both get the same code.
        // FLAG_UPDATE_CURRENT overwrites the extras of a matching pending intent.
        PendingIntent pendingDismiss =
            PendingIntent.getBroadcast(
                context,
                (int)System.currentTimeMillis(),
                dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent openIntent = new Intent(context, DalronorNotificationReceiver.class);
        openIntent.setAction("BEACONS_NOTIFICATION_ACTION_OPEN");
        openIntent.putExtra("BROADCAST_PARAM_BEACON_ID", notificationMessage.getNotificationID());
        // OPEN receives the stored message's detail meglink here, not the raw URI from the action.
        openIntent.putExtra("BROADCAST_PARAM_MESSAGE_URL", message.getDetailViewMeglink());
        openIntent.putExtra("BROADCAST_PARAM_MESSAGE_TITLE", notificationMessage.getNotificationTitle());
        openIntent.putExtra("BROADCAST_PARAM_MESSAGE_CONTENT", notificationMessage.getNotificationContent());
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingOpen =
            PendingIntent.getBroadcast(
                context, (int)System.currentTimeMillis(),
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(context, "group_dalronor_notifications")
                .setContentTitle(notificationMessage.getNotificationTitle())
                .setContentText(notificationMessage.getNotificationContent())
                .setSmallIcon(R.drawable.notification)
                .setContentIntent(pendingOpen)
                .setGroup("group_dalronor_notifications")
                .addAction(R.drawable.action_cancel, LocalizationManager.getString("dismiss"), pendingDismiss)
                .addAction(R.drawable.action_done, LocalizationManager.getString("view"), pendingOpen)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setGroupSummary(false);

        Notification notification = mBuilder.build();
        // These fields control sound and lights on versions before O; from O the channel's
        // settings apply.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        // On Android O and later a notification of a channel that does not exist is not shown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && notificationManager.getNotificationChannel("group_dalronor_notifications") == null) {
            // Created only when the channel is absent, so its localized title and high importance
            // are fixed at first creation.
            notificationManager.createNotificationChannel(new android.app.NotificationChannel("group_dalronor_notifications", LocalizationManager.getString("beacons_notification_channel_title"), NotificationManager.IMPORTANCE_HIGH));
        }
        // Posting under an ID already in use replaces that notification.
        notificationManager.notify(notificationMessage.getNotificationID(), notification);
    }

    /**
     * Null parts count as empty strings, and the parts are joined without a separator before
     * hashing. Example: title "Sale", content null and uri "x" hash the string "Salex".
     */
    private String computeHash(String notificationTitle, String notificationContent, String notificationUri) {
        if (notificationTitle == null) notificationTitle = "";
        if (notificationContent == null) notificationContent = "";
        if (notificationUri == null) notificationUri = "";

        return SHA1.hex(notificationTitle + notificationContent + notificationUri);
    }
}
