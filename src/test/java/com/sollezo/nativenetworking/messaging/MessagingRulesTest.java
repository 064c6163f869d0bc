/*
 * Checks two messaging paths of NetworkingMessagingManager under Robolectric. The first test hands
 * stanzas to processMessage with no chat object. It builds them as XML and parses them with
 * Smack's PacketParserUtils, then reads the results back through MessageQueries, AttendeeQueries
 * and a raw query on the MEETING table. The second test runs a real exchange through
 * MessagingUser. Tom's peer sends two chats, the local store is emptied, and the saved last-fetch
 * time is set to a moment between the two sends. getOldMessages must then bring back only the
 * later chat and move that saved time forward.
 */
package com.sollezo.nativenetworking.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.sollezo.ApplicationManager;
import com.sollezo.FreshApplication;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.user_database.UserDatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules under messaging: the app's elements (http://meg-xmpp-extensions) read from incoming
 * chats and meeting notices, and the archive sync that brings only what came after the last
 * fetch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class MessagingRulesTest {

    /**
     * Namespace of every app element in the stanzas built here: the attendee() elements and the
     * inline message_info and meeting elements.
     */
    private static final String NS = "http://meg-xmpp-extensions";

    @Test
    public void incomingElementsAreReadIntoMessagesAttendeesAndMeetings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Anna is made the logged attendee before any stanza is processed, so the incoming flag
        // and Tom as remote participant are asserted with her as the local side.
        NetworkingManager.getInstance(app).setLoggedAttendee(new Attendee(MessagingUser.ANNA, null, null, null, null, null, null, null, null, null, false, false));
        NetworkingMessagingManager manager = NetworkingMessagingManager.getInstance(app);

        // An archived chat (no chat object): the message, and both attendees as the elements say.
        manager.processMessage(null, parse("<message type='chat' id='m-1'><body>Hi Anna</body>"
                + "<message_info xmlns='" + NS + "'><date_sent>1820907000</date_sent></message_info>"
                + attendee("sender_attendee", MessagingUser.TOM, "<full_name>Tom Fischer</full_name><company>Fischer &amp; Partner</company>")
                + attendee("recipient_attendee", MessagingUser.ANNA, "") + "</message>"));
        // The row is found by the stanza id m-1 and wrapped in NetworkingMessage; the cursor is
        // closed once the message is built from it.
        Cursor row = MessageQueries.getInstance(app).getMessageCursor("m-1");
        assertTrue(row.moveToFirst());
        NetworkingMessage message = new NetworkingMessage(row);
        row.close();
        assertEquals("Hi Anna", message.getText());
        // date_sent arrives in seconds and is stored in milliseconds: 1820907000 s × 1000 =
        // 1820907000000 ms.
        assertEquals(1820907000000L, message.getDateTime().getTime());
        assertEquals(MessagingUser.TOM, message.getRemoteParticipantUuid());
        assertTrue(message.isIncoming());
        Attendee tom = AttendeeQueries.getInstance(app).retrieveAttendeeWithDetails(MessagingUser.TOM);
        assertEquals("Tom Fischer", tom.getFullName());
        // The XML escape &amp; in the company element comes out as a plain ampersand.
        assertEquals("Fischer & Partner", tom.getCompany());
        assertFalse(tom.isOptedOut());

        // Without its message_info a chat is not taken.
        manager.processMessage(null, parse("<message type='chat' id='m-2'><body>No info</body>"
                + attendee("sender_attendee", MessagingUser.TOM, "") + attendee("recipient_attendee", MessagingUser.ANNA, "") + "</message>"));
        // getMessageCursor gives null, not an empty cursor, when no row has the id, so the chat
        // lacking message_info left nothing stored.
        assertEquals(null, MessageQueries.getInstance(app).getMessageCursor("m-2"));

        // A meeting notice: Tom asks Anna, times in seconds, a location per language.
        manager.processMessage(null, parse("<message id='m-3'>"
                + "<message_info xmlns='" + NS + "'><date_sent>1820907000</date_sent></message_info>"
                + attendee("sender_attendee", MessagingUser.TOM, "") + attendee("recipient_attendee", MessagingUser.ANNA, "")
                + "<meeting xmlns='" + NS + "'><uuid>meet-1</uuid><start_time>1820910000</start_time><end_time>1820911800</end_time>"
                + "<initiator_uuid>" + MessagingUser.TOM + "</initiator_uuid><invitee_uuid>" + MessagingUser.ANNA + "</invitee_uuid>"
                + "<status>pending</status><location_en>Hall A</location_en></meeting></message>"));
        // The meeting is read with a raw query on the user database so the stored column values
        // are checked as they are.
        Cursor meeting = UserDatabaseHelper.getInstance(app).getReadableDatabase().rawQuery("SELECT * FROM MEETING WHERE UUID = ?", new String[] {"meet-1"});
        assertTrue(meeting.moveToFirst());
        // start_time 1820910000 s is stored as 1820910000000 ms and read back as text; end_time,
        // 1800 s later, becomes 1820911800000.
        assertEquals("1820910000000", meeting.getString(meeting.getColumnIndex("START_DATE")));
        assertEquals("1820911800000", meeting.getString(meeting.getColumnIndex("END_DATE")));
        assertEquals(MessagingUser.TOM, meeting.getString(meeting.getColumnIndex("REMOTE_ATTENDEE_UUID")));
        // Tom is both sender and initiator, so he is the remote attendee and the meeting is
        // flagged as initiated by the remote side (1).
        assertEquals(1, meeting.getInt(meeting.getColumnIndex("INITIATED_BY_REMOTE_ATTENDEE")));
        // The pending status of the element is stored as 1.
        assertEquals(1, meeting.getInt(meeting.getColumnIndex("STATUS")));
        // LOCATION holds the location prefixed with its language code, here EN:Hall A; startsWith
        // lets whatever follows vary.
        assertTrue(meeting.getString(meeting.getColumnIndex("LOCATION")).startsWith("EN:Hall A"));
        meeting.close();
    }

    @Test
    public void theArchiveSyncBringsOnlyWhatCameAfterTheLastFetch() throws Exception {
        // The constructor connects Anna's app and Tom's peer; the finally block's close() releases
        // them even when an assert fails.
        MessagingUser anna = new MessagingUser();
        try {
            Context app = anna.activity;
            NetworkingMessagingManager manager = NetworkingMessagingManager.getInstance(app);
            anna.tom.send(MessagingUser.ANNA, "Before the fetch", null);
            anna.waitFor("the first message", () -> texts(app).contains("Before the fetch"));
            // date_sent carries whole seconds, so sleeping 1.1 s on each side of the cut-off keeps
            // the two chats in different seconds from it.
            Thread.sleep(1100);
            // getServerTime runs on its own thread and is awaited with get(), off the main looper
            // that waitFor drives; its Date becomes the cut-off.
            Date fetched = Executors.newSingleThreadExecutor().submit(manager::getServerTime).get();
            Thread.sleep(1100);
            anna.tom.send(MessagingUser.ANNA, "After the fetch", null);
            anna.waitFor("the second message", () -> texts(app).contains("After the fetch"));

            // A device that has none of them, which last fetched in between.
            MessageQueries.getInstance(app).deleteAllMessages();
            SharedPreferences preferences = ApplicationManager.getInstance(app).getAppSharedPreferences();
            // The cut-off is saved in milliseconds under the same key the last assert reads back.
            preferences.edit().putLong("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME", fetched.getTime()).apply();
            // The call is awaited, but its results may be stored later, so waitFor follows.
            Executors.newSingleThreadExecutor().submit(manager::getOldMessages).get();

            anna.waitFor("the archive", () -> texts(app).contains("After the fetch"));
            // Only the later chat is back; the earlier one, deleted above, is not fetched again.
            assertEquals(Arrays.asList("After the fetch"), texts(app));
            // The saved fetch time has moved past the cut-off, so a next sync starts after this
            // one.
            assertTrue(preferences.getLong("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME", 0) > fetched.getTime());
        } finally {
            anna.close();
        }
    }

    /**
     * Texts of the conversation with Tom in the cursor's order; an empty list when none are
     * stored.
     */
    private static List<String> texts(Context app) {
        List<String> texts = new ArrayList<>();
        Cursor cursor = MessageQueries.getInstance(app).getConversationsCursor(MessagingUser.TOM);
        while (cursor.moveToNext()) {
            texts.add(new NetworkingMessage(cursor).getText());
        }
        cursor.close();
        return texts;
    }

    /**
     * Builds a sender_attendee or recipient_attendee element with opted_out and hidden_in_app
     * false; more is spliced in after the uuid, so it must be well-formed XML, or empty.
     */
    private static String attendee(String element, String uuid, String more) {
        return "<" + element + " xmlns='" + NS + "'><uuid>" + uuid + "</uuid>" + more
                + "<opted_out>false</opted_out><hidden_in_app>false</hidden_in_app></" + element + ">";
    }

    /**
     * The cast holds because every string passed in is a message element.
     */
    private static Message parse(String xml) throws Exception {
        return (Message) PacketParserUtils.parseStanza(xml);
    }
}
