/*
 * Handles push broadcasts for three actions, receive, open and close, plus silent pushes that only
 * broadcast UPDATE_ALL. On receive, a message whose uuid is already marked displayed is skipped;
 * otherwise it is stored in the inbox (except xmpp types), marked displayed, and shown. It is
 * shown as an in-app dialog when an activity is visible, else as a system notification. Each
 * system notification carries PendingIntents back to this receiver with the open or close action,
 * so taps and dismissals come back through onReceive. Open either launches EventsListActivity or
 * shows the dialog, depending on visibility, and a grouped summary may be posted when the events
 * list is disabled.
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
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.sollezo.LocalizationManager;
import com.sollezo.MultiEventsApplication;
import com.sollezo.R;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.inbox.message.Message;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.menu.MenuManager;
import com.sollezo.nativenetworking.NetworkingManager;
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

@Instrumented
public class PushNotificationReceiver extends BroadcastReceiver {

	/**
	 * These four fields are set at the start of onReceive and read by the helpers, so no helper
	 * may run before onReceive has set them.
	 */
	private Context context;
	private String action;
	private NotificationManager notificationManager;
	private Bundle extras;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}

		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		action = intent.getAction();
		extras = intent.getExtras();
		if(extras == null){
			return;
		}

		// Only "1" or "true" count as silent; a silent push posts no notification and only asks
		// the app to refresh everything.
		boolean containsSilentFlag = PushPayloadExtras.getSilentFlag(extras).equals("1") || PushPayloadExtras.getSilentFlag(extras).equals("true");

		if(containsSilentFlag){
			BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_ALL);
			return;
		}

		// Must come before any notify call, since from Android O posts to a missing channel are
		// not shown.
		ensureNotificationChannel();

		// Intents built by createOpenIntent and createDismissIntent carry the id; a fresh push
		// gets a random value in 0..999 instead.
		int notificationId = intent.getIntExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_ID", new Random().nextInt(1000));

		// meglink of the notification group passed with the intent
		String notificationGroup = intent.getStringExtra("PUSH_NOTIFICATION_GROUP_MEGLINK");

		String title = PushPayloadExtras.getTitle(extras);
		if (TextUtils.isEmpty(title)) {
			title = MainUtils.getAppTitle();
		}

		NotificationMessage msg = new NotificationMessage(notificationId, 3,
				PushPayloadExtras.getUuid(extras), title, PushPayloadExtras.getContent(extras), PushPayloadExtras.getMeglink(extras), "group_push_notifications", PushPayloadExtras.getType(extras));

		msg.setNotificationEventUuid(PushPayloadExtras.getEventUuid(extras));
		// The flag is true when either the payload key or the extra added by createOpenIntent is
		// present.
		msg.setEventUuidAvailable(extras.containsKey("event_uuid") || extras.containsKey("BROADCAST_PARAM_PUSH_NOTIFICATION_EVENT_UUID_EXTRA"));

		// Close removes this message's notification and the summary posted with tag
		// "group_push_notifications" and id -1000.
		if (isCloseAction()) {
			notificationManager.cancel(msg.getNotificationID());
			notificationManager.cancel("group_push_notifications", -1000);
		} else if (isReceiveAction()) {
			handleNotificationMessage(msg);
		} else if (!MainUtils.isAnyActivityVisible(context) && isOpenAction()){
			context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			openNotificationLink(msg, notificationGroup);
		} else if (MainUtils.isAnyActivityVisible(context) && isOpenAction()){
			showNotificationForMessage(msg);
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
	 * Check if notification is of "xmpp_notification" type
	 *
	 * @param notificationMessage - notification to be checked
	 * @return true - if notification is of "xmpp_notification" type
	 * 		   false - if not or no notification (null object) present at all
	 */
	private boolean isXmppNotification(NotificationMessage notificationMessage){
		if(notificationMessage == null){
			return false;
		}
		String type = notificationMessage.getNotificationType();
		return type != null && type.equalsIgnoreCase("xmpp_notification");
	}

	private void ensureNotificationChannel() {
		// Notification channels exist only from Android O, so older versions skip this.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

		NotificationChannel channel = new NotificationChannel("group_push_notifications",
				LocalizationManager.getString("push_notification_channel_title"), NotificationManager.IMPORTANCE_HIGH);

		// create only if channel with given id does not exist
		if(notificationManager.getNotificationChannel("group_push_notifications") != null){
			return;
		}

		// Because an existing channel returns early above, these settings apply only when the
		// channel is first created.
		channel.setShowBadge(true);
		channel.enableLights(true);
		channel.setLightColor(Color.RED);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		// Vibration pattern: start at once, vibrate 1000 ms, pause 1000 ms.
		channel.setVibrationPattern(new long[]{0, 1000, 1000});
		channel.enableVibration(true);

		notificationManager.createNotificationChannel(channel);
	}

	private Message storeInboxMessage(NotificationMessage notificationMessage) {
		if (notificationMessage == null) {
			return null;
		}

		// create message on base of push notification
		Message inboxMessage = new Message(notificationMessage.getNotificationUuid(), 3, Calendar.getInstance().getTimeInMillis(),
				notificationMessage.getNotificationTitle(), notificationMessage.getNotificationContent(), notificationMessage.getNotificationUri(), false, notificationMessage.getNotificationEvent());
		inboxMessage.setEventUuidAvailable(notificationMessage.isEventUuidAvailable());

		// store received message
		if(!isXmppNotification(notificationMessage)){
			MessageManager.getInstance(context).storeMessage(inboxMessage);
		}

		return inboxMessage;
	}

	private void handleNotificationMessage(NotificationMessage notificationMessage) {
		if (notificationMessage == null) {
			return;
		}

		// skip messages that were already displayed
		if (MessageQueries.getInstance(context).isMessageDisplayed(notificationMessage.getNotificationUuid())) {
			return;
		}

		// store message in the inbox
		try{
			Message inboxMessage = storeInboxMessage(notificationMessage);
			if(inboxMessage != null){
				// Xmpp messages link to the inbox; others link to their own detail view in the
				// inbox.
				notificationMessage.setNotificationUri(isXmppNotification(notificationMessage) ? MeglinkUtils.MEGLINK_INBOX : inboxMessage.getDetailViewMeglink());

				// mark the stored message as displayed
				MessageManager.getInstance(context).markMessageAsDisplayed(inboxMessage.getUuid());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// show system notification
		showNotificationForMessage(notificationMessage);
	}

	private void showNotificationForMessage(NotificationMessage notificationMessage) {
		// Chosen at display time: foreground sends a broadcast for an in-app dialog, background
		// posts a system notification.
		if (MainUtils.isAnyActivityVisible(context)) {
			showPushDialog(notificationMessage);
		} else {
			showSystemNotification(notificationMessage);
		}
	}

	private void showPushDialog(NotificationMessage notificationMessage) {
		if (notificationMessage == null) {
			return;
		}

        BroadcastUtils.sendPushNotificationDialogBroadcast(context, notificationMessage);
	}

	/**
	 * The message is handed over twice, on the application singleton and as an intent extra,
	 * together with the group meglink.
	 */
	private void openNotificationLink(NotificationMessage notificationMessage, String notificationGroup) {

		// cancel associated system notification
		notificationManager.cancel(notificationMessage.getNotificationID());
		
		// Store the notification message
		MultiEventsApplication.getInstance().setNotificationMessage(notificationMessage);

		// log the opened link
		LoggingUtils.logEvent(context, null, "navigation", "open_notification_link", notificationMessage.getNotificationUri());

		// Navigate to the notification link
		Intent intent = new Intent(context, EventsListActivity.class);
		intent.setAction("NOTIFICATION_INTENT");
		intent.putExtra("PUSH_NOTIFICATION_GROUP_MEGLINK", notificationGroup);
		intent.putExtra("BROADCAST_PARAM_NOTIFICATION_MESSAGE", notificationMessage);
		// NEW_TASK is required to start an activity from a receiver's context; SINGLE_TOP reuses
		// an EventsListActivity already on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(intent);
	}

	private void showSystemNotification(NotificationMessage notificationMessage) {

		// The same open intent serves both the content tap and the "view" action.
		PendingIntent resultPendingIntent = createOpenIntent(notificationMessage, false);
		PendingIntent dismissPendingIntent = createDismissIntent(notificationMessage);

		Notification notification = new NotificationCompat.Builder(context, "group_push_notifications")
				.setContentTitle(notificationMessage.getNotificationTitle())
				.setContentText(notificationMessage.getNotificationContent())
				.setSmallIcon(R.drawable.notification)
				.setLargeIcon(BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.icon))
				.setContentIntent(resultPendingIntent)
				.setBadgeIconType(Notification.BADGE_ICON_SMALL)
				.setChannelId("group_push_notifications")
				.setGroup("group_push_notifications")
				.addAction(R.drawable.action_cancel, LocalizationManager.getString("dismiss"), dismissPendingIntent)
				.addAction(R.drawable.action_done, LocalizationManager.getString("view"), resultPendingIntent)
				.setGroupSummary(false)
				.setPriority(Notification.PRIORITY_HIGH)
				.setColor(ColorUtils.getPrimaryColor())
				.build();

		// Auto-cancel removes the notification when it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL; // close by item click
		notification.flags |= Notification.FLAG_SHOW_LIGHTS; // show notification lights

		notification.defaults |= Notification.DEFAULT_SOUND; // default push sound
		notification.defaults |= Notification.DEFAULT_LIGHTS; // default lights

		// Posted with no tag, so the close action's cancel(id) matches it.
		notificationManager.notify(notificationMessage.getNotificationID(), notification);

		// A summary is only attempted when the events list is disabled.
		if(!AppConfigurationProvider.isEventsListEnabled()){
			showGroupSummaryNotification(notificationMessage);
		}
	}

	private void showGroupSummaryNotification(NotificationMessage notificationMessage){

		// getActiveNotifications needs API 23, so older versions get no summary.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		ArrayList<StatusBarNotification> pushNotificationsList = new ArrayList<>();
		StatusBarNotification[] systemNotifications = notificationManager.getActiveNotifications();

		// Collects the active notifications in this message's group, including the one just
		// posted.
		for(StatusBarNotification statusBarNotification : systemNotifications){
			String notificationGroup = notificationMessage.getNotificationGroup();
			if(notificationGroup != null && notificationGroup.equals(statusBarNotification.getNotification().getGroup())){
				pushNotificationsList.add(statusBarNotification);
			}
		}

		// With only the notification just posted in the group there is nothing to summarize, so
		// one entry returns here.
		if(pushNotificationsList.size() <= 1){
			// need at least two elements in group
			return;
		}

		// All three must hold: the menu has an inbox item, app-level login is enabled and an
		// attendee is logged in.
		if(!MenuManager.getInstance(context).hasInboxItem() || !AppConfigurationProvider.isAppLevelLoginEnabled() || !NetworkingManager.getInstance(context).isAttendeeLogged()){
			// we don't show summary notifications if Inbox not available or disabled
			return;
		}

		// The summary's open intent carries only the inbox meglink and no id, so tapping it routes
		// to the inbox.
		PendingIntent resultPendingIntent = createOpenIntent(notificationMessage, true);
		PendingIntent dismissPendingIntent = createDismissIntent(notificationMessage);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "group_push_notifications");

		StringBuilder header = new StringBuilder();

		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

		// A text containing ":::" is read as an earlier summary's joined content; it is reversed
		// and at most three lines are kept. For "a:::b:::c:::d" the lines are d, c, b and then "+
		// more".
		for(StatusBarNotification statusBarNotification : pushNotificationsList){
			String text = (String) statusBarNotification.getNotification().extras.get("android.text");
			if(text == null) { continue; }

			if(text.contains(":::")){
				String[] rows = text.split(":::");
				List<String> textsList = new ArrayList<String>();
				Collections.addAll(textsList, rows);
				Collections.reverse(textsList);

				int iterations = textsList.size();
				if(textsList.size() > 3){ iterations = 3; }

				for(int i = 0; i < iterations; i++){
					String s = textsList.get(i);
					inboxStyle.addLine(s.trim());
				}
				if(textsList.size() > 3){
					inboxStyle.addLine("+ " + LocalizationManager.getString("more"));
				}
			}else{
				inboxStyle.addLine(text);
			}

			// Each text is prepended, so later entries end up in front: texts t1 then t2 give
			// "t2:::t1:::".
			header.insert(0, text + ":::");
		}

		builder.setStyle(inboxStyle);
		builder.setContentTitle(LocalizationManager.getString("new_message"));
		builder.setContentText(header.toString());
		builder.setGroup(notificationMessage.getNotificationGroup());
		builder.setGroupSummary(true);
		builder.setChannelId("group_push_notifications");
		builder.setAutoCancel(true);
		builder.setPriority(Notification.PRIORITY_HIGH);
		builder.setSmallIcon(R.drawable.notification);
		builder.setLargeIcon(BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.icon));
		builder.setGroup("group_push_notifications");
		builder.setColor(ColorUtils.getPrimaryColor());
		builder.addAction(R.drawable.action_cancel, LocalizationManager.getString("dismiss"), dismissPendingIntent);
		builder.addAction(R.drawable.action_done, LocalizationManager.getString("view"), resultPendingIntent);
		builder.setContentIntent(resultPendingIntent);

		Notification notification = builder.build();

		// remove the single notification of this message before posting the summary
		notificationManager.cancel(notificationMessage.getNotificationID());
		// if there are only 2 grouped notifications - cancel all notifications
		if(pushNotificationsList.size() == 2){
			// With exactly two grouped notifications, both are cleared; notifications outside
			// this group stay.
			for(StatusBarNotification statusBarNotification : pushNotificationsList){
				notificationManager.cancel(statusBarNotification.getTag(), statusBarNotification.getId());
			}
		}
		// The summary is tagged with the message's group under id -1000; the close action cancels
		// tag "group_push_notifications", so it matches only when the group is that string.
		notificationManager.notify(notificationMessage.getNotificationGroup(), -1000, notification);
	}

	private PendingIntent createDismissIntent(NotificationMessage notificationMessage){
		Intent cancelIntent = new Intent(context, PushNotificationReceiver.class);
		cancelIntent.setAction("PUSH_NOTIFICATION_ACTION_CLOSE");
		cancelIntent.putExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_ID", notificationMessage.getNotificationID());
		cancelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The request code comes from the current time so each notification gets its own
		// PendingIntent and FLAG_UPDATE_CURRENT does not overwrite another's extras; open and
		// dismiss stay distinct anyway because their actions differ.
		return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent createOpenIntent(NotificationMessage notificationMessage, boolean isInboxIntent){
		// pending intent for opening from the system bar
		Intent intent = new Intent(context, PushNotificationReceiver.class);
		intent.setAction("PUSH_NOTIFICATION_ACTION_OPEN");

		// The inbox variant carries only the group link; the per-message variant carries id,
		// content and link so onReceive can rebuild the message.
		if(isInboxIntent){
			intent.putExtra("PUSH_NOTIFICATION_GROUP_MEGLINK", MeglinkUtils.MEGLINK_INBOX);
		}else{
			intent.putExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_ID", notificationMessage.getNotificationID());
			intent.putExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_MESSAGE_EXTRA", notificationMessage.getNotificationContent());
			intent.putExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_MEGLINK_EXTRA", notificationMessage.getNotificationUri());

			// The event uuid extra is added only when the message has an event, and its presence
			// later sets the event-uuid flag in onReceive.
			if(notificationMessage.getNotificationEvent() != null){
				intent.putExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_EVENT_UUID_EXTRA", notificationMessage.getNotificationEvent().getUuid());
			}
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
