/*
 * Runs messaging scenarios end to end through a MessagingUser, which drives the app's activity for
 * one signed-in user alongside an XMPP peer named tom on its own connection; its xmpp field
 * controls the message server. Each test opens screens by deep link and taps by visible text.
 * waitFor blocks on a named condition until messages, snackbars or stored rows appear. The test
 * then checks what the peer received, what the screen shows and what MessageQueries or the MEETING
 * table hold. A new MessagingUser is made for each test and closed in tearDown.
 */
package com.sollezo.nativenetworking.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.sollezo.FreshApplication;
import com.sollezo.R;
import com.sollezo.detailview.DetailViewFragment;
import com.sollezo.nativenetworking.NetworkingLogoutUtils;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.user_database.UserDatabaseHelper;
import com.sollezo.nativenetworking.messaging.conversation.ConversationFragment;

import java.util.Arrays;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Messaging between attendees as Anna meets it, with Tom on his own device, over the XMPP server
 * stand-in (Debian's ejabberd): a conversation opened from Tom's detail, a reply on the
 * conversation screen and on another screen, the history from the server's archive, a message
 * sent while the server is down, a meeting request as a meeting notice, messages to an attendee
 * who has not signed in yet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class MessagingJobsTest {

    private MessagingUser anna;

    @Before
    public void setUp() throws Exception {
        anna = new MessagingUser();
    }

    @After
    public void tearDown() {
        // Null when the constructor in setUp threw, so tearDown does not hide that failure behind
        // a NullPointerException.
        if (anna != null) {
            anna.close();
        }
    }

    @Test
    public void aConversationOpenedFromTheDetailSendsTwoMessages() throws Exception {
        openConversationWithTom();

        anna.send("Hello Tom");
        anna.send("See you at the booth?");

        // Waits for the peer's count first, so the list is complete when it is compared in order.
        anna.waitFor("Tom's messages", () -> anna.tom.receivedTexts().size() == 2);
        assertEquals(Arrays.asList("Hello Tom", "See you at the booth?"), anna.tom.receivedTexts());
        // Each with the app's elements: when and for which event, from whom, to whom.
        Message first = anna.tom.received().get(0);
        // The app's own extension elements share one namespace; the event uuid, the send time and
        // both attendee uuids are read from them.
        DefaultExtensionElement info = first.getExtension("message_info", "http://meg-xmpp-extensions");
        assertEquals(MessagingUser.eventUuid(), info.getValue("event_uuid"));
        // date_sent is in seconds; it must lie within 120 seconds of the test's clock.
        assertTrue(Math.abs(Long.parseLong(info.getValue("date_sent")) - System.currentTimeMillis() / 1000L) < 120);
        assertEquals(MessagingUser.ANNA, ((DefaultExtensionElement) first.getExtension("sender_attendee", "http://meg-xmpp-extensions")).getValue("uuid"));
        assertEquals(MessagingUser.TOM, ((DefaultExtensionElement) first.getExtension("recipient_attendee", "http://meg-xmpp-extensions")).getValue("uuid"));
        // On failure, the message shows the texts the screen held.
        assertTrue(anna.texts().toString(), anna.shows("Hello Tom") && anna.shows("See you at the booth?"));
    }

    @Test
    public void messagesToAnAttendeeWhoNeverSignedInWaitForThem() throws Exception {
        anna.open("meglink://networking/attendees/collection");
        anna.waitFor("the attendees", () -> anna.shows("Marco Rossi"));
        anna.tap("Marco Rossi");
        anna.waitFor("Marco's detail", () -> anna.shows("Message"));
        anna.tap("Message");
        anna.send("Hello Marco");
        anna.send("See you at your talk?");

        // Marco signs in on his device only now: what Anna sent waited for him on the server.
        JSONObject login = new JSONObject(anna.standIn.call("POST", "auth/login",
                new JSONObject().put("email", "marco.rossi@example.com").put("password", "Sample-2027").toString()));
        // The peer connects only after both messages were sent, using the uuid and token from a
        // direct login, so receiving them shows the server kept them.
        XmppPeer marco = new XmppPeer(anna.xmpp, login.getString("attendee_uuid"), login.getString("session_token"), "Marco Rossi");
        try {
            anna.waitFor("Marco's messages", () -> marco.receivedTexts().size() == 2);
            assertEquals(Arrays.asList("Hello Marco", "See you at your talk?"), marco.receivedTexts());
        } finally {
            // Disconnects in finally, so a failed wait does not leave this extra connection open.
            marco.disconnect();
        }
    }

    @Test
    public void aReplyShowsOnTheConversationAndOnAnotherScreenAsASnackbar() throws Exception {
        openConversationWithTom();

        // The reply carries the same event uuid that the app stamps on its own messages.
        anna.tom.send(MessagingUser.ANNA, "Yes, at two", MessagingUser.eventUuid());
        anna.waitFor("the reply", () -> anna.shows("Yes, at two"));
        // While the conversation is on screen, its own new messages bring no snackbar.
        assertEquals(null, anna.snackbar());

        // Back on Tom's detail, the next message comes as a snackbar.
        anna.activity.onBackPressed();
        // Lets the back navigation complete before the top fragment is checked.
        anna.settle();
        assertTrue(anna.top() instanceof DetailViewFragment);
        anna.tom.send(MessagingUser.ANNA, "Booth A-101", MessagingUser.eventUuid());
        anna.waitFor("the snackbar", () -> anna.snackbar() != null);
        assertEquals("New message from Tom Fischer", anna.snackbar());
    }

    @Test
    public void afterSigningOutAndInTheHistoryComesBackFromTheArchive() throws Exception {
        openConversationWithTom();
        anna.send("Hello Tom");
        anna.tom.send(MessagingUser.ANNA, "Hello Anna", MessagingUser.eventUuid());
        anna.waitFor("the reply", () -> anna.shows("Hello Anna"));

        // Signing out clears the messages on the device and the time of the last fetch.
        NetworkingLogoutUtils.logoutUser(anna.activity);
        anna.settle();
        // After logout, no conversation rows with the peer remain on the device.
        assertEquals(0, count(MessageQueries.getInstance(anna.activity).getConversationsCursor(MessagingUser.TOM)));

        // The device copy is gone, so the history shown after signing in again has to come from
        // the server's archive.
        anna.signInAgain();
        openConversationWithTom();
        anna.waitFor("the history", () -> anna.shows("Hello Tom") && anna.shows("Hello Anna"));
    }

    @Test
    public void aMessageSentWhileTheServerIsDownGoesOutWhenItIsBack() throws Exception {
        openConversationWithTom();

        // The server goes down as Anna taps Send (before the screen hears of it).
        anna.xmpp.stop();
        // Sent after the server has stopped: the text still shows on screen and is counted as one
        // pending conversation.
        anna.send("Are you still there?");
        assertTrue(anna.texts().toString(), anna.shows("Are you still there?"));
        assertEquals(1, count(MessageQueries.getInstance(anna.activity).getPendingConversations()));
        anna.waitFor("the lost connection", () -> anna.shows("No connection to the message server"));

        anna.xmpp.restart();
        // The peer reconnects too, since its connection dropped with the server.
        anna.tom.reconnect();
        anna.waitFor("the message at Tom's", () -> anna.tom.receivedTexts().contains("Are you still there?"));
        // Once the message is delivered, the pending count is back to zero.
        assertEquals(0, count(MessageQueries.getInstance(anna.activity).getPendingConversations()));
        anna.waitFor("the connection back", () -> !anna.shows("No connection to the message server"));
    }

    @Test
    public void aMeetingRequestArrivesAsAMeetingNotice() throws Exception {
        // Starts one day ahead (86400 seconds) in seconds since the epoch; the end passed below is
        // 1800 seconds later.
        long start = System.currentTimeMillis() / 1000L + 86400;
        anna.tom.requestMeeting(MessagingUser.ANNA, "c0ffee00-0000-4000-8000-000000000001", start, start + 1800, "Hall A, Booth A-101", MessagingUser.eventUuid());

        anna.waitFor("the meeting notice", () -> anna.snackbar() != null);
        assertEquals("You have a new meeting request.", anna.snackbar());
        android.database.Cursor row = UserDatabaseHelper.getInstance(anna.activity).getReadableDatabase()
                .rawQuery("SELECT * FROM MEETING WHERE UUID = ?", new String[] {"c0ffee00-0000-4000-8000-000000000001"});
        // The notice stored a row: the remote attendee is the peer, status 1 (what statusToInt
        // maps "pending" to) and flagged as initiated by the remote side.
        assertTrue(row.moveToFirst());
        assertEquals(MessagingUser.TOM, row.getString(row.getColumnIndex("REMOTE_ATTENDEE_UUID")));
        assertEquals(1, row.getInt(row.getColumnIndex("STATUS")));
        assertEquals(1, row.getInt(row.getColumnIndex("INITIATED_BY_REMOTE_ATTENDEE")));
        row.close();

        // The inbox lists it; the conversation with Tom shows it as a row without text.
        anna.open("meglink://general/inbox");
        anna.waitFor("the inbox row", () -> anna.texts().toString().contains("Tom Fischer"));
        anna.open("meglink://networking/conversation?attendee_uuid=" + MessagingUser.TOM);
        // Exactly one list row, the meeting request, so the empty-conversation text must be
        // absent.
        anna.waitFor("the conversation", () -> anna.top() instanceof ConversationFragment && anna.top().getView() != null
                && ((ListView) anna.top().getView().findViewById(R.id.lstVwMessages)).getCount() == 1);
        assertFalse(anna.shows("No messages yet"));
    }

    private void openConversationWithTom() throws Exception {
        anna.open("meglink://networking/attendees/collection");
        anna.waitFor("the attendees", () -> anna.shows("Tom Fischer"));
        anna.tap("Tom Fischer");
        anna.waitFor("Tom's detail", () -> anna.shows("Message"));
        anna.tap("Message");
        assertTrue(anna.top() instanceof ConversationFragment);
    }

    /**
     * Closes the cursor in finally once the count has been read, even if getCount throws.
     */
    private static int count(android.database.Cursor cursor) {
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
