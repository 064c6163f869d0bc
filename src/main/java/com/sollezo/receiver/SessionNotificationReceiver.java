/*
 * Handles session reminder broadcasts and the open and dismiss actions of the notifications they
 * produce. buildNotificationMessage turns a RECEIVE broadcast into a NotificationMessage. That
 * message is stored once as an inbox Message keyed by session UUID, then shown as an in-app dialog
 * or a system notification. createOpenIntent writes the extras that buildNotificationMessage
 * reads, so an OPEN tap rebuilds the same message. When the events list is off, groupNotifications
 * folds active reminders into one summary, posted under the group-name tag with ID -1000, which
 * CLOSE also cancels.
 */
package com.sollezo.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.sollezo.LocalizationManager;
import com.sollezo.MultiEventsApplication;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.inbox.message.Message;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.EventsListActivity;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.notifications.NotificationMessage;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.MainUtils;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import unnamed.PushPayloadExtras;

/**
 * Fields are set at the top of onReceive and read by every helper. showNotification is public but
 * relies on context and notificationManager, so it only works after onReceive has set them.
 */
@Instrumented
public class SessionNotificationReceiver extends BroadcastReceiver {

    String action;
    NotificationManager notificationManager;
    Context context;

    /**
     * Also read by onReceive to fill in the event UUID and its availability flag.
     */
    private Bundle extras;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        action = intent.getAction();
        extras = intent.getExtras();

        // Without extras nothing happens, not even channel creation.
        if (extras == null) {
            return;
        }

        // Ensured before anything is posted, because on O and later a notification in a channel
        // that does not exist is not shown.
        createNotificationChannel();

        // A missing session ID becomes a random value from 0 to 999. This happens, for example, on
        // a dismiss intent built from a null message or on a summary's open intent.
        int notificationID = intent.getIntExtra("NOTIFICATION_SESSION_ID", new Random().nextInt(1000));
        // Present only on a summary's open intent, where it holds the inbox meglink. Otherwise it
        // is null and is passed to the activity as null.
        String groupMeglink = intent.getStringExtra("PUSH_NOTIFICATION_GROUP_MEGLINK");

        if (action == null) {
            return;
        }

        // Dismissing removes both the single reminder and the summary that groupNotifications
        // posts under the group tag and ID -1000, matching the pair used there.
        if (isCloseAction()) {
            notificationManager.cancel(notificationID);
            notificationManager.cancel("group_session_reminder_notifications", -1000);
            return;
        }

        NotificationMessage notificationMessage = buildNotificationMessage(notificationID, intent);
        // Null means building failed, so nothing is shown or opened.
        if (notificationMessage == null) return;
        notificationMessage.setNotificationEventUuid(PushPayloadExtras.getEventUuid(extras));
        // True when either the push payload key or the key written by createOpenIntent is present.
        boolean isEventUuidAvailable = extras.containsKey("event_uuid") || extras.containsKey("NOTIFICATION_SESSION_EVENT_UUID");
        notificationMessage.setEventUuidAvailable(isEventUuidAvailable);

        // RECEIVE
        if (isReceiveAction()) {
            // RECEIVE is handled whatever is visible; handleReceivedMessage itself chooses between
            // dialog and notification.
            handleReceivedMessage(notificationMessage);

            // OPEN
        } else if (!MainUtils.isAnyActivityVisible(context) && isOpenAction()) {
            openMessage(notificationMessage, groupMeglink);

            // CLICK
        } else if (MainUtils.isAnyActivityVisible(context) && isOpenAction()) {
            BroadcastUtils.sendShowPushNotificationDialogBroadcast(context, notificationMessage);
        }
    }

    private boolean isCloseAction() {
        return action != null && action.equals("PUSH_NOTIFICATION_ACTION_CLOSE");
    }

    private boolean isReceiveAction() {
        return action != null && action.equals("PUSH_NOTIFICATION_ACTION_RECEIVE");
    }

    private boolean isOpenAction() {
        return action != null && action.equals("PUSH_NOTIFICATION_ACTION_OPEN");
    }

    /**
     * On O and later the channel object is built on every call but registered only when absent.
     * The badge, red light, private lock-screen and vibration settings therefore take effect only
     * at first creation.
     */
    private void createNotificationChannel() {

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel notificationChannel =
            new NotificationChannel(
                "group_session_reminder_notifications",
                LocalizationManager.getString("session_push_notification_channel_title"),
                NotificationManager.IMPORTANCE_HIGH);

        if (notificationManager.getNotificationChannel("group_session_reminder_notifications") == null) {
            notificationChannel.setShowBadge(true);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // The pattern means no initial delay, vibrate for 1000 ms, then pause for 1000 ms.
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    // Build notification message from Session Reminder broadcast
    private NotificationMessage buildNotificationMessage(int notificationID, Intent intent) {

        try {
            String notificationSessionName = intent.getStringExtra("NOTIFICATION_SESSION_NAME");
            String notificationSessionEventName = intent.getStringExtra("NOTIFICATION_SESSION_EVENT_NAME");

            // Fills the localized template with the session name and the configured reminder
            // interval. If the placeholders do not fit the arguments, format throws, the catch
            // returns null and onReceive stops.
            String notificationSessionContent =
                String.format(
                    LocalizationManager.getString("session_reminder_text"),
                    notificationSessionName,
                    CurrentEventConfigurationProvider.getSessionReminderInterval());

            // The session group name given here is what groupNotifications compares against active
            // notifications and uses as the summary tag.
            NotificationMessage notificationMessage =
                new NotificationMessage(
                    notificationID,
                    5,
                    null,
                    notificationSessionEventName,
                    notificationSessionContent,
                    null,
                    "group_session_reminder_notifications",
                    null);

            notificationMessage.setNotificationMeglinkTitle(notificationSessionName);
            notificationMessage.setNotificationEventName(notificationSessionEventName);
            // The session UUID is both the inbox key in createInboxMessage and the key
            // handleReceivedMessage uses to skip repeats.
            notificationMessage.setNotificationUuid(intent.getStringExtra("NOTIFICATION_SESSION_UUID"));
            notificationMessage.setNotificationEventIdentifier(intent.getStringExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER"));
            notificationMessage.setNoticationIcon(intent.getStringExtra("NOTIFICATION_SESSION_EVENT_ICON"));
            notificationMessage.setNotificationMeglinkTitle(intent.getStringExtra("NOTIFICATION_SESSION_NAME"));

            return notificationMessage;

        } catch (Exception e) {
            // Any exception while reading extras or formatting turns the whole broadcast into a
            // no-op.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the reminder in the inbox as type 5, stamped with the current time and keyed by
     * session UUID. As a side effect it sets the message's URI to the session meglink. Returns
     * null, and stores nothing, on null input or any exception.
     */
    private Message createInboxMessage(NotificationMessage notificationMessage) {

        if (notificationMessage == null) {
            return null;
        }

        try {
            String sessionMeglink =
                "meglink://events/" +
                    notificationMessage.getNotificationEventIdentifier() + "/" +
                    DatabaseEntityHelper.DatabaseEntityAliases.SESSION + "/" +
                    notificationMessage.getNotificationUuid();

            notificationMessage.setNotificationUri(sessionMeglink);

            String title = LocalizationManager.getString("message_cell_title_session_reminder");

            Message message =
                new Message(
                    notificationMessage.getNotificationUuid(), 5,
                    Calendar.getInstance().getTimeInMillis(),
                    title,
                    notificationMessage.getNotificationContent(),
                    sessionMeglink, false,
                    notificationMessage.getNotificationEvent());

            message.setEventUuidAvailable(notificationMessage.isEventUuidAvailable());

            MessageManager.getInstance(context).storeMessage(message);

            return message;

        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void handleReceivedMessage(NotificationMessage notificationMessage) {

        if (notificationMessage == null) {
            return;
        }

        // A session UUID already marked as displayed is skipped, so a repeated RECEIVE for one
        // session is shown only once.
        if (MessageQueries.getInstance(context).isMessageDisplayed(notificationMessage.getNotificationUuid())) {
            return;
        }

        Message message = createInboxMessage(notificationMessage);

        // The URI becomes the stored message's detail meglink. If storing failed, the reminder is
        // still shown but not marked, so a later RECEIVE for that session is shown again.
        if (message != null) {
            notificationMessage.setNotificationUri(message.getDetailViewMeglink());
            MessageManager.getInstance(context).markMessageAsDisplayed(message.getUuid());
        }

        // Only the notification branch posts to the tray and can lead to grouping.
        if (MainUtils.isAnyActivityVisible(context)) {
            BroadcastUtils.sendShowPushNotificationDialogBroadcast(context, notificationMessage);

        } else {
            showNotification(notificationMessage);
        }
    }

    private void openMessage(NotificationMessage notificationMessage, String groupMeglink) {

        notificationManager.cancel(notificationMessage.getNotificationID());

        MultiEventsApplication.getInstance().setNotificationMessage(notificationMessage);

        // Built from the same parts as in createInboxMessage. It is used only for logging and is
        // not put in the launch intent.
        String sessionMeglink =
            "meglink://events/" +
                notificationMessage.getNotificationEventIdentifier() + "/" +
                DatabaseEntityHelper.DatabaseEntityAliases.SESSION + "/" +
                notificationMessage.getNotificationUuid();

        LoggingUtils.logEvent(context, null, "navigation", "open_notification_link", sessionMeglink);

        // NEW_TASK is needed to start an activity from a receiver context. SINGLE_TOP hands the
        // intent to an EventsListActivity already on top, and the message is also kept on the
        // application object.
        Intent mainIntent = new Intent(context, EventsListActivity.class);
        mainIntent.setAction("NOTIFICATION_INTENT");
        mainIntent.putExtra("PUSH_NOTIFICATION_GROUP_MEGLINK", groupMeglink);
        mainIntent.putExtra("BROADCAST_PARAM_NOTIFICATION_MESSAGE", notificationMessage);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(mainIntent);
    }

    public void showNotification(NotificationMessage notificationMessage) {

        // The open intent carries the full session extras, so the OPEN broadcast rebuilds this
        // message through buildNotificationMessage.
        PendingIntent pendingOpen = createOpenIntent(notificationMessage, false);
        PendingIntent pendingDismiss = createDismissIntent(notificationMessage);

        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(context, "group_session_reminder_notifications")
                .setContentTitle(notificationMessage.getNotificationTitle())
                .setContentText(notificationMessage.getNotificationContent())
                .setSmallIcon(R.drawable.notification)
                .setLargeIcon(BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.icon))
                .setContentIntent(pendingOpen)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setChannelId("group_session_reminder_notifications")
                    .setGroup("group_session_reminder_notifications")
                .addAction(R.drawable.action_cancel, LocalizationManager.getString("dismiss"), pendingDismiss)
                .addAction(R.drawable.action_done, LocalizationManager.getString("view"), pendingOpen)
                    .setGroupSummary(false)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setColor(ColorUtils.getPrimaryColor());



        Notification notification = mBuilder.build();
        // These fields control sound and lights before O; from O the channel set up in
        // createNotificationChannel governs them.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        // Posted without a tag under the session ID. groupNotifications cancels it again by this
        // ID once a summary takes over.
        notificationManager.notify(notificationMessage.getNotificationID(), notification);

        // Grouping runs only when the events list feature is disabled.
        if (!AppConfigurationProvider.isEventsListEnabled()) {
            groupNotifications(notificationMessage);
        }
    }

    private void groupNotifications(NotificationMessage notificationMessage) {

        // getActiveNotifications needs API 23 (M); on older versions reminders stay separate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        ArrayList<StatusBarNotification> activeNotifications = new ArrayList<>();

        // Collects every active notification in the message's group. This includes an earlier
        // summary, since it uses the same group name. A message without a group collects nothing.
        for (StatusBarNotification statusBarNotification : notificationManager.getActiveNotifications()) {

            if (notificationMessage.getNotificationGroup() == null) {
                continue;
            }

            if (notificationMessage.getNotificationGroup()
                .equals(statusBarNotification.getNotification().getGroup())) {
                activeNotifications.add(statusBarNotification);
            }
        }

        // A single match is just the reminder posted moments ago, so no summary is built.
        if (activeNotifications.size() <= 1) {
            return;
        }

        PendingIntent pendingOpen = createOpenIntent(notificationMessage, true);
        PendingIntent pendingDismiss = createDismissIntent(notificationMessage);

        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context, "group_session_reminder_notifications");

        StringBuilder colapsedText = new StringBuilder();
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        for (StatusBarNotification activeNotification : activeNotifications) {

            String notificationText =
                (String)activeNotification.getNotification().extras.get(NotificationCompat.EXTRA_TEXT);

            if (notificationText != null) {

                // A plain text becomes one line. A text containing ":::" is an earlier summary's
                // collapsed text. Example: "B:::A:::" splits into B and A, because split drops the
                // trailing empty string. It is reversed to A, B, and both become lines. When there
                // are more than three parts, only the first three after reversal are added,
                // followed by a "+ more" line.
                if (!notificationText.contains(":::")) {
                    inboxStyle.addLine(notificationText);

                } else {
                    String[] splitArray = notificationText.split(":::");
                    ArrayList<String> splitArrayList = new ArrayList<>();
                    Collections.addAll(splitArrayList, splitArray);
                    Collections.reverse(splitArrayList);

                    int end = splitArrayList.size();

                    if (splitArrayList.size() > 3) {
                        end = 3;
                    }

                    for (String split : splitArrayList.subList(0, end)) {
                        inboxStyle.addLine(split.trim());
                    }

                    if (splitArrayList.size() > 3) {
                        inboxStyle.addLine("+ " + LocalizationManager.getString("more"));
                    }
                }

                // Each text is prepended with a trailing ":::", so texts A then B give "B:::A:::",
                // which a later run parses through the branch above.
                colapsedText.insert(0, notificationText + ":::");
            }
        }

        builder.setStyle(inboxStyle);
        builder.setContentTitle(LocalizationManager.getString("new_message"));
        builder.setContentText(colapsedText.toString());
        builder.setGroup(notificationMessage.getNotificationGroup());
        builder.setGroupSummary(true);
        builder.setChannelId("group_session_reminder_notifications");
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setSmallIcon(R.drawable.notification);
        builder.setLargeIcon(BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.icon));
        builder.setGroup("group_session_reminder_notifications");
        builder.setColor(ColorUtils.getPrimaryColor());
        builder.addAction(R.drawable.action_cancel, LocalizationManager.getString("dismiss"), pendingDismiss);
        builder.addAction(R.drawable.action_done, LocalizationManager.getString("view"), pendingOpen);
        builder.setContentIntent(pendingOpen);

        Notification group = builder.build();

        // The reminder just posted is removed so that it appears only inside the summary.
        notificationManager.cancel(notificationMessage.getNotificationID());

        if (activeNotifications.size() == 2) {
            // With exactly two active notifications, the other one is cleared as well. Only
            // notifications in this group are removed.
            for (StatusBarNotification activeNotification : activeNotifications) {
                notificationManager.cancel(activeNotification.getTag(), activeNotification.getId());
            }
        }

        // The fixed tag and ID mean each run replaces the previous summary, and CLOSE cancels it
        // with the same pair.
        notificationManager.notify(notificationMessage.getNotificationGroup(), -1000, group);
    }

    /**
     * Builds a CLOSE broadcast to this receiver. With a null message no ID is added, and CLOSE
     * then falls back to the random ID.
     */
    private PendingIntent createDismissIntent(NotificationMessage notificationMessage) {
        Intent dismissIntent = new Intent(context, SessionNotificationReceiver.class);
        dismissIntent.setAction("PUSH_NOTIFICATION_ACTION_CLOSE");

        if (notificationMessage != null) {
            dismissIntent.putExtra("NOTIFICATION_SESSION_ID", notificationMessage.getNotificationID());
        }

        dismissIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request codes come from the clock. CLOSE and OPEN intents differ by action, so they stay
        // distinct even when both get the same code, and FLAG_UPDATE_CURRENT overwrites extras on
        // a match.
        PendingIntent pendingDismiss =
            PendingIntent.getBroadcast(
                context,
                (int)System.currentTimeMillis(),
                dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingDismiss;
    }

    private PendingIntent createOpenIntent(NotificationMessage notificationMessage, boolean openInbox) {
        Intent openIntent = new Intent(context, SessionNotificationReceiver.class);
        openIntent.setAction("PUSH_NOTIFICATION_ACTION_OPEN");

        // A summary's open intent carries only the inbox meglink, so the message rebuilt from it
        // has no session fields.
        if (openInbox) {
            openIntent.putExtra("PUSH_NOTIFICATION_GROUP_MEGLINK", MeglinkUtils.MEGLINK_INBOX);

        } else {
            openIntent.putExtra("NOTIFICATION_SESSION_ID", notificationMessage.getNotificationID());
            openIntent.putExtra("NOTIFICATION_SESSION_NAME", notificationMessage.getNotificationMeglinkTitle());
            openIntent.putExtra("NOTIFICATION_SESSION_UUID", notificationMessage.getNotificationUuid());
            // Added only when the message has an event. onReceive checks this key when setting the
            // event-UUID availability flag.
            if (notificationMessage.getNotificationEvent() != null) {
                openIntent.putExtra("NOTIFICATION_SESSION_EVENT_UUID", notificationMessage.getNotificationEvent().getUuid());
            }
            openIntent.putExtra("NOTIFICATION_SESSION_EVENT_NAME", notificationMessage.getNotificationTitle());
            openIntent.putExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER", notificationMessage.getNotificationEventIdentifier());
            openIntent.putExtra("NOTIFICATION_SESSION_EVENT_ICON", notificationMessage.getNoticationIcon());
        }

        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingOpen =
            PendingIntent.getBroadcast(
                context,
                (int)System.currentTimeMillis(),
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingOpen;
    }
}
