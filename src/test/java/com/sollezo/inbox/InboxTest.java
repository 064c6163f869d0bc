/*
 * Before each test, six messages are stored through MessageManager: three push messages, one
 * session reminder and two incoming messages from one attendee. Their dates are set relative to
 * now, so their order is known. The tests check the listing, filtering by a type taken from a
 * link, the badge counts, and the effect of marking messages read or deleted. inbox() pairs
 * MessageQueries' cursor with MessageManager's conversion to items, and every assertion on the
 * list goes through it.
 */
package com.sollezo.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.sollezo.FreshApplication;
import com.sollezo.inbox.message.GenericMessage;
import com.sollezo.inbox.message.Message;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.interfaces.Inboxable;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.nativenetworking.messaging.NetworkingMessage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The inbox over the user database: what it lists, the unread badge, read and delete (InboxJobsTest
 * takes the screen's taps).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class InboxTest {

    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();

        // The dates run from chat-1 (now - 5000) as the oldest to chat-2 (now - 500) as the
        // newest, and no two are equal.
        long now = System.currentTimeMillis();
        store(new Message("push-1", GenericMessage.TYPE_PUSH, now - 4000, "Doors open", "Hall A opens at 9.", null, false, null));
        store(new Message("push-2", GenericMessage.TYPE_PUSH, now - 3000, "Keynote moved", "Now at 10:30.", null, false, null));
        // Only push-3 has true as its seventh argument, and the badge counts below leave it out.
        store(new Message("push-3", GenericMessage.TYPE_PUSH, now - 2000, "Lunch", "Lunch is served.", null, true, null));
        store(new Message("reminder-1", GenericMessage.TYPE_SESSION_REMINDER, now - 1000, "Opening keynote", "Starts in 15 minutes", null, false, null));
        // Both chat messages come from the same attendee, so they form one conversation row.
        store(conversationMessage("chat-1", "attendee-1", now - 5000));
        store(conversationMessage("chat-2", "attendee-1", now - 500));
    }

    @Test
    public void theInboxListsMessagesNewestFirstWithOneRowPerConversation() {
        List<Inboxable> items = inbox(GenericMessage.NO_TYPE);

        // Six stored messages give five items, because the two chat messages merge into one
        // conversation.
        assertEquals(5, items.size());
        int conversations = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == GenericMessage.TYPE_CONVERSATION) {
                conversations++;
            }
            if (i > 0) {
                // Equal dates would pass too; the setup gives none.
                assertTrue(items.get(i - 1).getDate() >= items.get(i).getDate());
            }
        }
        assertEquals(1, conversations);
    }

    @Test
    public void aLinkNamingOneKindListsOnlyThatKind() {
        int pushType = MessageManager.parseMeglinkToInboxMessageType("meglink://inbox/push");
        assertEquals(GenericMessage.TYPE_PUSH, pushType);
        // Three items, read push-3 included: the listing shows read messages, and the badge only
        // counts unread ones.
        assertEquals(3, inbox(pushType).size());
        assertEquals(GenericMessage.NO_TYPE, MessageManager.parseMeglinkToInboxMessageType("meglink://general/inbox"));
    }

    @Test
    public void theBadgeCountsUnreadRowsAndDropsOnReadAndDelete() {
        // push-1, push-2, the reminder and the conversation.
        assertEquals("4", MessageManager.getInstance(context).getInboxBadgeText(GenericMessage.NO_TYPE));
        // Only push-1 and push-2, because push-3 is read.
        assertEquals("2", MessageManager.getInstance(context).getInboxBadgeText(GenericMessage.TYPE_PUSH));

        MessageManager.getInstance(context).markMessageAsRead("push-1");
        assertEquals("3", MessageManager.getInstance(context).getInboxBadgeText(GenericMessage.NO_TYPE));
        assertTrue(MessageQueries.getInstance(context).isMessageRead("push-1"));

        // deleteMessage takes the message itself, so it is first loaded by its uuid.
        MessageManager.getInstance(context).deleteMessage(MessageQueries.getInstance(context).getMessageFromUuid("push-2"));
        assertEquals("2", MessageManager.getInstance(context).getInboxBadgeText(GenericMessage.NO_TYPE));
        // A deleted push message stays in the table, marked, and is no longer listed.
        assertTrue(MessageQueries.getInstance(context).isMessageDeleted("push-2"));
        // One fewer than the five listed at the start.
        assertEquals(4, inbox(GenericMessage.NO_TYPE).size());

        MessageManager.getInstance(context).markMessageAsRead("reminder-1");
        MessageManager.getInstance(context).markMessageAsRead("chat-1");
        MessageManager.getInstance(context).markMessageAsRead("chat-2");
        // With nothing unread, the badge text is null rather than "0"; both chat messages are
        // marked read before this check.
        assertNull(MessageManager.getInstance(context).getInboxBadgeText(GenericMessage.NO_TYPE));
    }

    private void store(Inboxable message) {
        MessageManager.getInstance(context).storeMessage(message);
    }

    private List<Inboxable> inbox(int type) {
        Cursor cursor = MessageQueries.getInstance(context).getInboxMessagesCursor(null, type, true);
        return MessageManager.getInstance(context).messageCursorToItems(cursor, type);
    }

    /**
     * Incoming conversation messages with the same remote participant, which the inbox groups into
     * one row.
     */
    private static NetworkingMessage conversationMessage(String uuid, String attendeeUuid, long date) {
        NetworkingMessage message = new NetworkingMessage(uuid);
        message.setType(GenericMessage.TYPE_CONVERSATION);
        message.setRemoteParticipantUuid(attendeeUuid);
        message.setIncoming(true);
        message.setDate(date);
        message.setText("Hello " + uuid);
        return message;
    }
}
