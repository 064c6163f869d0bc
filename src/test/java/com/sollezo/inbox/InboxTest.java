package com.sollezo.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.ListView;

import com.sollezo.FreshApplication;
import com.sollezo.inbox.message.GenericMessage;
import com.sollezo.inbox.message.Message;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.interfaces.Inboxable;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.nativenetworking.messaging.NetworkingMessage;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The inbox over the user database: what it lists, the unread badge, read and delete, and the
 * screen's own taps (open marks read, edit mode deletes the selected rows).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class InboxTest {

    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();

        long now = System.currentTimeMillis();
        store(new Message("push-1", GenericMessage.TYPE_PUSH, now - 4000, "Doors open", "Hall A opens at 9.", null, false, null));
        store(new Message("push-2", GenericMessage.TYPE_PUSH, now - 3000, "Keynote moved", "Now at 10:30.", null, false, null));
        store(new Message("push-3", GenericMessage.TYPE_PUSH, now - 2000, "Lunch", "Lunch is served.", null, true, null));
        store(new Message("reminder-1", GenericMessage.TYPE_SESSION_REMINDER, now - 1000, "Opening keynote", "Starts in 15 minutes", null, false, null));
        store(conversationMessage("chat-1", "attendee-1", now - 5000));
        store(conversationMessage("chat-2", "attendee-1", now - 500));
    }

    @Test
    public void theInboxListsMessagesNewestFirstWithOneRowPerConversation() {
        List<Inboxable> items = inbox(GenericMessage.NO_TYPE);

        assertEquals(5, items.size());
        int conversations = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == GenericMessage.TYPE_CONVERSATION) {
                conversations++;
            }
            if (i > 0) {
                assertTrue(items.get(i - 1).getDate() >= items.get(i).getDate());
            }
        }
        assertEquals(1, conversations);
    }

    @Test
    public void aLinkNamingOneKindListsOnlyThatKind() {
        int pushType = MessageManager.parseMeglinkToInboxMessageType("meglink://inbox/push");
        assertEquals(GenericMessage.TYPE_PUSH, pushType);
        assertEquals(3, inbox(pushType).size());
        assertEquals(GenericMessage.NO_TYPE, MessageManager.parseMeglinkToInboxMessageType("meglink://general/inbox"));
    }

    @Test
    public void theBadgeCountsUnreadRowsAndDropsOnReadAndDelete() {
        // push-1, push-2, the reminder and the conversation.
        assertEquals("4", MessageManager.getInstance(context).getInboxBadgeText(GenericMessage.NO_TYPE));
        assertEquals("2", MessageManager.getInstance(context).getInboxBadgeText(GenericMessage.TYPE_PUSH));

        MessageManager.getInstance(context).markMessageAsRead("push-1");
        assertEquals("3", MessageManager.getInstance(context).getInboxBadgeText(GenericMessage.NO_TYPE));
        assertTrue(MessageQueries.getInstance(context).isMessageRead("push-1"));

        MessageManager.getInstance(context).deleteMessage(MessageQueries.getInstance(context).getMessageFromUuid("push-2"));
        assertEquals("2", MessageManager.getInstance(context).getInboxBadgeText(GenericMessage.NO_TYPE));
        // A deleted push message stays in the table, marked, and is no longer listed.
        assertTrue(MessageQueries.getInstance(context).isMessageDeleted("push-2"));
        assertEquals(4, inbox(GenericMessage.NO_TYPE).size());

        MessageManager.getInstance(context).markMessageAsRead("reminder-1");
        MessageManager.getInstance(context).markMessageAsRead("chat-1");
        MessageManager.getInstance(context).markMessageAsRead("chat-2");
        assertNull(MessageManager.getInstance(context).getInboxBadgeText(GenericMessage.NO_TYPE));
    }

    @Test
    public void tappingAMessageMarksItReadAndEditModeDeletesTheSelectedRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InboxFragment fragment = InboxFragment.newInstance(new Meglink("meglink://general/inbox"));
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(com.sollezo.R.id.lstVwMessages);
        assertNotNull(list);
        assertEquals(5, list.getAdapter().getCount());

        // The reminder has no session link, so the tap only marks it read.
        int reminderPosition = positionOf(list, "reminder-1");
        list.performItemClick(list.getChildAt(reminderPosition), reminderPosition, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MessageQueries.getInstance(context).isMessageRead("reminder-1"));
        assertEquals("3", MessageManager.getInstance(context).getInboxBadgeText(GenericMessage.NO_TYPE));

        // A long press starts the edit mode with that row selected; a tap selects a second row.
        int firstPosition = positionOf(list, "push-1");
        int secondPosition = positionOf(list, "push-2");
        list.getOnItemLongClickListener().onItemLongClick(list, null, firstPosition, 0);
        assertTrue(fragment.isInEditMode());
        list.getOnItemClickListener().onItemClick(list, null, secondPosition, 0);

        ActionMode actionMode = getActionMode(fragment);
        assertNotNull(actionMode);
        fragment.onActionItemClicked(actionMode, actionMode.getMenu().findItem(com.sollezo.R.id.delete));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(fragment.isInEditMode());
        assertTrue(MessageQueries.getInstance(context).isMessageDeleted("push-1"));
        assertTrue(MessageQueries.getInstance(context).isMessageDeleted("push-2"));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(-1, positionOf(list, "push-1"));
        // push-3 was read already; only the conversation is unread now.
        assertEquals("1", MessageManager.getInstance(context).getInboxBadgeText(GenericMessage.NO_TYPE));
    }

    private void store(Inboxable message) {
        MessageManager.getInstance(context).storeMessage(message);
    }

    private List<Inboxable> inbox(int type) {
        Cursor cursor = MessageQueries.getInstance(context).getInboxMessagesCursor(null, type, true);
        return MessageManager.getInstance(context).messageCursorToItems(cursor, type);
    }

    private static NetworkingMessage conversationMessage(String uuid, String attendeeUuid, long date) {
        NetworkingMessage message = new NetworkingMessage(uuid);
        message.setType(GenericMessage.TYPE_CONVERSATION);
        message.setRemoteParticipantUuid(attendeeUuid);
        message.setIncoming(true);
        message.setDate(date);
        message.setText("Hello " + uuid);
        return message;
    }

    private static int positionOf(ListView list, String uuid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Inboxable item = (Inboxable) list.getAdapter().getItem(i);
            if (item != null && uuid.equals(item.getUuid())) {
                return i;
            }
        }
        return -1;
    }

    private static ActionMode getActionMode(InboxFragment fragment) {
        try {
            Field field = InboxFragment.class.getDeclaredField("actionMode");
            field.setAccessible(true);
            return (ActionMode) field.get(fragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
