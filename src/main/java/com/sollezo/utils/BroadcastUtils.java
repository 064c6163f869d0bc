/*
 * Sends app events two ways: BroadcastEvent objects posted in-process on the default EventBus, and
 * Android intents sent through Context.sendBroadcast. The bus helpers wrap an action, optionally
 * with a Bundle, and all of them end in sendBroadcastEvent. The intent helpers copy
 * NotificationMessage or Message fields into extras under fixed string keys, which the receiving
 * side must read with the same names. Each intent helper returns without sending when the context
 * is null.
 */
package com.sollezo.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollezo.constants.NetworkingConstants;
import com.sollezo.inbox.message.Message;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.notifications.NotificationMessage;
import com.sollezo.receiver.DalronorNotificationReceiver;
import com.sollezo.receiver.SessionNotificationReceiver;

import org.greenrobot.eventbus.EventBus;

public class BroadcastUtils {

	/************************* BUSES ************************/

	public static void sendBroadcastEvent(BroadcastEvent event) {
		// Delivery to each subscriber of BroadcastEvent follows the thread mode that subscriber
		// declares.
		EventBus.getDefault().post(event);
	}

	public static void sendBroadcastEvent(BroadcastEvent.BroadcastEventAction action) {
		BroadcastEvent broadcastEvent = new BroadcastEvent(action);
		EventBus.getDefault().post(broadcastEvent);
	}

	/**
	 * Only three result types are carried, each under the key BROADCAST_PARAM: a Meglink as a
	 * Parcelable, a NetworkResult as a Serializable, and a non-empty String. A null, an empty
	 * string or any other type still posts the event, but with an empty bundle, so subscribers
	 * must handle a missing param.
	 */
	public static void sendBroadcastWithResult(BroadcastEvent.BroadcastEventAction action, Object result) {
		BroadcastEvent broadcastEvent = new BroadcastEvent(action);
		Bundle bundle = new Bundle();
		if (result != null) {
			if (result instanceof Meglink) {
				bundle.putParcelable("BROADCAST_PARAM", (Meglink) result);
			} else if (result instanceof NetworkingConstants.NetworkResult) {
				bundle.putSerializable("BROADCAST_PARAM",
					(NetworkingConstants.NetworkResult) result);
			} else if (result instanceof String) {
				String text = (String) result;
				if (!TextUtils.isEmpty(text)) {
					bundle.putString("BROADCAST_PARAM", text);
				}
			}
		}
		broadcastEvent.setBundle(bundle);
		sendBroadcastEvent(broadcastEvent);
	}

	/**
	 * Use to send any Bundle.
	 *
	 * @param action   Broadcast action.
	 * @param messages Bundle containing Parcelable or Serializable data.
	 */
	public static void sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction action, Bundle messages) {
		BroadcastEvent broadcastEvent = new BroadcastEvent(action);
		broadcastEvent.setBundle(messages);
		sendBroadcastEvent(broadcastEvent);
	}

	/*********************** INTENTS ************************/

	public static void sendShowPushNotificationDialogBroadcast(Context context,
		NotificationMessage message) {
		if (context == null) {
			return;
		}
		// Only the context is checked, so message must not be null here; receivers of
		// SESSION_NOTIFICATION_INTENT_ACTION read these five extras by key.
		Intent broadcastIntent = new Intent("SESSION_NOTIFICATION_INTENT_ACTION");
		broadcastIntent.putExtra(Intent.EXTRA_TEXT,
			message.getNotificationContent());
		broadcastIntent.putExtra("NOTIFICATION_SESSION_UUID",
			message.getNotificationUuid());
		broadcastIntent.putExtra("NOTIFICATION_SESSION_EVENT_NAME",
			message.getNotificationEventName());
		broadcastIntent.putExtra("NOTIFICATION_SESSION_EVENT_ICON",
			message.getNoticationIcon());
		broadcastIntent.putExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER",
			message.getNotificationEventIdentifier());
		context.sendBroadcast(broadcastIntent);
	}

	public static void sendBeaconEventBroadcast(Context context, NotificationMessage message) {
		if (context == null) {
			return;
		}
		Intent intent = new Intent("BROADCAST_BEACON_EVENT");
		// The notification ID travels under the beacon-ID key, alongside the URL, title and
		// content extras.
		intent.putExtra("BROADCAST_PARAM_BEACON_ID", message.getNotificationID());
		intent.putExtra("BROADCAST_PARAM_MESSAGE_URL",
			message.getNotificationUri());
		intent.putExtra("BROADCAST_PARAM_MESSAGE_TITLE",
			message.getNotificationTitle());
		intent.putExtra("BROADCAST_PARAM_MESSAGE_CONTENT",
			message.getNotificationContent());
		context.sendBroadcast(intent);
	}

	public static void sendPushNotificationDialogBroadcast(Context context,
		NotificationMessage pushNotificationMessage) {
		if (context == null) {
			return;
		}
		if (pushNotificationMessage == null) {
			return;
		}
		Intent intent = new Intent("PUSH_NOTIFICATION_INTENT_ACTION");
		intent.putExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_MESSAGE_EXTRA",
			pushNotificationMessage.getNotificationContent());
		intent.putExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_MEGLINK_EXTRA",
			pushNotificationMessage.getNotificationUri());
		// The event UUID extra is added only when the message has an event, so receivers must
		// handle its absence.
		if (pushNotificationMessage.getNotificationEvent() != null) {
			intent.putExtra("BROADCAST_PARAM_PUSH_NOTIFICATION_EVENT_UUID_EXTRA",
				pushNotificationMessage.getNotificationEvent().getUuid());
		}
		context.sendBroadcast(intent);
	}

	public static void sendSessionReminderBroadcast(Context context, int notificationIdentifier) {
		if (context == null) {
			return;
		}
		// Naming the receiver class makes this an explicit intent, delivered only to
		// SessionNotificationReceiver.
		Intent intent = new Intent(context, SessionNotificationReceiver.class);
		intent.setAction("PUSH_NOTIFICATION_ACTION_CLOSE");
		intent.putExtra("NOTIFICATION_SESSION_ID", notificationIdentifier);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.sendBroadcast(intent);
	}

	public static void sendDalronorNotificationBroadcast(Context context, Message message,
		String chatroomName,
		int notificationId, String notificationTitle) {
		if (context == null) {
			return;
		}
		// Explicit intent to DalronorNotificationReceiver that reuses the beacon extra keys. The
		// chatroom name fills the title key, notificationTitle fills the content key,
		// notificationId fills the beacon-ID key, and the show-in-app flag is always true.
		Intent intent = new Intent(context, DalronorNotificationReceiver.class);
		intent.setAction("BEACONS_NOTIFICATION_ACTION_SHOW");
		// message must not be null; its detail-view meglink becomes the URL extra.
		intent.putExtra("BROADCAST_PARAM_MESSAGE_URL",
			message.getDetailViewMeglink());
		intent.putExtra("BROADCAST_PARAM_MESSAGE_TITLE", chatroomName);
		intent.putExtra("BROADCAST_PARAM_BEACON_ID", notificationId);
		intent.putExtra("BROADCAST_PARAM_MESSAGE_CONTENT", notificationTitle);
		intent.putExtra("BROADCAST_PARAM_MESSAGE_SHOW_IN_APP", true);
		context.sendBroadcast(intent);
	}

}
