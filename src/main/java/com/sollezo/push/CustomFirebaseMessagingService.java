package com.sollezo.push;

import android.content.Intent;

import com.sollezo.push.amazon.AWSConfiguration;
import com.sollezo.receiver.PushNotificationReceiver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.Map;

/**
 * Forwards a data message as a broadcast to PushNotificationReceiver, but only when the sender
 * matches the configured sender id.
 */
public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Upon message received, send an intent to the PushNotificationReceiver.
     * <p/>
     * The intent is sent only if the message comes from the expected sender.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message == null) {
            return;
        }

        final String from = message.getFrom();
        // A null sender never matches, so such messages are dropped as well.
        if (!isAllowedSender(from)) {
            // Ignore message
            return;
        }

        Map<String, String> data = message.getData();
        // Messages with an empty data payload produce no broadcast.
        if (data.size() > 0) {
            final Intent broadcastIntent = new Intent(this, PushNotificationReceiver.class);
            broadcastIntent.setAction(AWSConfiguration.PUSH_NOTIFICATION_ACTION_RECEIVE);

            final Iterator<String> keys = data.keySet().iterator();
            while (keys.hasNext()) {
                final String key = keys.next();
                // Each data entry becomes a string extra under the same key, so the receiver reads
                // payload keys directly.
                broadcastIntent.putExtra(key, data.get(key));
            }

            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * @param from Sender's id
     * @return true if the sender is allowed (ie. if the sender is supposed to be us)
     */
    private boolean isAllowedSender(String from) {
        return from != null
                && from.equals(AWSConfiguration.GOOGLE_CLOUD_MESSAGING_SENDER_ID);
    }

    @Override
    public void onNewToken(String token) {
        // This only delegates; the token itself is fetched and stored by GCMTokenHelper.
        super.onNewToken(token);
    }
}
