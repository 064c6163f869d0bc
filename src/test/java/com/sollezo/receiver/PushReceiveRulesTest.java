/*
 * Tests the receive path in separate pieces, without PushHost. CustomFirebaseMessagingService is
 * built by Robolectric and given RemoteMessages directly, and PushNotificationReceiver is called
 * with intents built by push. Where posted work may be pending, the tests idle the main looper
 * before checking the message database and the notifications held by the shadow
 * NotificationManager.
 */
package com.sollezo.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.sollezo.FreshApplication;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.push.CustomFirebaseMessagingService;
import com.sollezo.push.amazon.AWSConfiguration;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules of a received push: only the app's sender is forwarded; a push is stored and shown
 * once, however often it arrives; only "1" and "true" make it silent; the notification carries
 * its dismiss and view actions, and dismiss takes it away.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class PushReceiveRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Title and message are derived from the uuid, so push-twice gives "Title push-twice", which
     * lets the assertions tell pushes apart; a null silent leaves that extra out.
     */
    private static Intent push(String uuid, String silent) {
        Intent intent = new Intent(AWSConfiguration.PUSH_NOTIFICATION_ACTION_RECEIVE);
        intent.putExtra("uuid", uuid);
        intent.putExtra("title", "Title " + uuid);
        intent.putExtra("message", "Text of " + uuid);
        if (silent != null) {
            intent.putExtra("silent", silent);
        }
        return intent;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void onlyTheAppsSenderIsForwarded() {
        // create runs the service's onCreate, and get returns the instance so onMessageReceived
        // can be called directly.
        CustomFirebaseMessagingService service = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();
        Bundle foreign = new Bundle();
        foreign.putString("from", "another-sender");
        foreign.putString("message", "not for this app");
        // A message from another sender is dropped, and no broadcast is recorded.
        service.onMessageReceived(new RemoteMessage(foreign));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // Copies the foreign bundle, so the two messages differ only in the from field.
        Bundle own = new Bundle(foreign);
        own.putString("from", AWSConfiguration.GOOGLE_CLOUD_MESSAGING_SENDER_ID);
        service.onMessageReceived(new RemoteMessage(own));
        // The forward is an explicit broadcast to PushNotificationReceiver with the receive action
        // and the message's data as extras.
        Intent forwarded = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AWSConfiguration.PUSH_NOTIFICATION_ACTION_RECEIVE, forwarded.getAction());
        assertEquals(PushNotificationReceiver.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("not for this app", forwarded.getStringExtra("message"));
    }

    @Test
    public void aPushIsStoredAndShownOnceHoweverOftenItArrives() {
        // Two deliveries of the same uuid must still end in one stored message and one
        // notification.
        new PushNotificationReceiver().onReceive(app, push("push-twice", null));
        new PushNotificationReceiver().onReceive(app, push("push-twice", null));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(MessageQueries.getInstance(app).getMessageFromUuid("push-twice"));
        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        assertEquals("Title push-twice", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The two actions are dismiss and view; dismiss comes first and is used by the last test.
        assertEquals(2, shown.actions.length);
    }

    @Test
    public void onlyOneAndTrueMakeAPushSilent() {
        new PushNotificationReceiver().onReceive(app, push("push-silent-1", "1"));
        new PushNotificationReceiver().onReceive(app, push("push-silent-true", "true"));
        // "yes" is not a silent value, so this push is stored and notified like a normal one.
        new PushNotificationReceiver().onReceive(app, push("push-silent-yes", "yes"));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(MessageQueries.getInstance(app).getMessageFromUuid("push-silent-1"));
        assertNull(MessageQueries.getInstance(app).getMessageFromUuid("push-silent-true"));
        assertNotNull(MessageQueries.getInstance(app).getMessageFromUuid("push-silent-yes"));
        // Only push-silent-yes produced a notification.
        assertEquals(1, notifications().size());
    }

    @Test
    public void theDismissActionTakesTheNotificationAway() throws Exception {
        new PushNotificationReceiver().onReceive(app, push("push-dismiss", null));
        // No idle is needed here, because the notification is already posted when onReceive
        // returns.
        Notification shown = notifications().get(0);

        // Sending the first action's intent performs the dismiss, and idling lets the work it
        // posts run.
        shown.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(notifications().isEmpty());
        // Dismissed, the message stays in the inbox.
        assertNotNull(MessageQueries.getInstance(app).getMessageFromUuid("push-dismiss"));
    }
}
