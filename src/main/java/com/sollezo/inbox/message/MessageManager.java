package com.sollezo.inbox.message;

import android.content.Context;
import android.database.Cursor;

import com.sollezo.interfaces.Inboxable;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.nativenetworking.messaging.NetworkingMessage;
import com.sollezo.user_database.UserDatabaseHelper;
import com.sollezo.utils.BroadcastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide access to stored inbox messages. Every write through it notifies "allConversations"
 * observers.
 */
public class MessageManager {

    private static volatile MessageManager instance;
    private final WeakReference<Context> contextReference;
	private MessageQueries messageQueries;
    private UserDatabaseHelper userDatabaseHelper;

    private boolean messagesModified = false;

    private MessageManager(Context context) {
        contextReference = new WeakReference<>(context);
    }

    /**
     * Double-checked creation. Only the first caller's context is used, reduced to the application
     * context and held weakly.
     */
    public static MessageManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MessageManager.class) {
                if (instance == null) {
                    instance = new MessageManager(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    /**
     * Set by read, delete and undelete changes, but not by store or display changes. It is cleared
     * only through the setter.
     */
    public boolean isMessagesModified() {
        return messagesModified;
    }

    public void setMessagesModified(boolean messagesModified) {
        this.messagesModified = messagesModified;
    }

    public void storeMessage(Inboxable inboxable) {
		getMessageQueries().storeMessage(inboxable);

        getUserDatabaseHelper().notifyObserversOnUIThread("allConversations");
    }

	public void storeOrUpdateMessage(Inboxable inboxable) {
		getMessageQueries().storeOrUpdateMessage(inboxable);

        getUserDatabaseHelper().notifyObserversOnUIThread("allConversations");
	}

	public void markMessageAsRead(String uuid) {
		getMessageQueries().markMessageAsRead(uuid);

        getUserDatabaseHelper().notifyObserversOnUIThread("allConversations");

        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);

        setMessagesModified(true);
	}

    private void markDeletedByUuid(String uuid) {
		getMessageQueries().markMessageAsDeleted(uuid);

        getUserDatabaseHelper().notifyObserversOnUIThread("allConversations");

        setMessagesModified(true);
	}

    public void markMessageAsUnDeleted(String uuid) {
		getMessageQueries().markMessageAsUnDeleted(uuid);

        getUserDatabaseHelper().notifyObserversOnUIThread("allConversations");

        setMessagesModified(true);
	}

    public void markMessageAsDisplayed(String uuid) {
        getMessageQueries().markMessageAsDisplayed(uuid);

        getUserDatabaseHelper().notifyObserversOnUIThread("allConversations");
    }

    /**
     * The UUID is parsed from the meglink. markMessageAsRead already broadcasts the shortcut
     * update too.
     */
    public void markMessageAsReadByMeglink(String meglinkStr) {
        Meglink meglink = new Meglink(meglinkStr);
        markMessageAsRead(meglink.getUuid());
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);
    }

	public void deleteMessage(Inboxable inboxable) {
		if (inboxable == null) {
			return;
		}

		// Push messages only get a deleted flag, which markMessageAsUnDeleted can clear. A
		// conversation is removed as a whole, by remote participant. Other types are deleted by
		// UUID.
		if (inboxable.getType() == GenericMessage.TYPE_PUSH) {
			markDeletedByUuid(inboxable.getUuid());
		} else if (inboxable.getType() == GenericMessage.TYPE_CONVERSATION) {
			// Assumes every TYPE_CONVERSATION entry is a NetworkingMessage.
			String participantUuid = ((NetworkingMessage) inboxable).getRemoteParticipantUuid();
			getMessageQueries().deleteConversation(participantUuid);
		} else {
			getMessageQueries().deleteMessage(inboxable.getUuid());
		}

        setMessagesModified(true);
	}

	public List<Inboxable> messageCursorToItems(Cursor cursor, int typeFilter) {
		List<Inboxable> itemsList = new ArrayList<>();
		Inboxable message;
		int messageType;

		// A null or empty cursor gives an empty list. Any non-null cursor is closed here, so
		// callers must not use it afterwards.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				messageType = cursor.getInt(cursor.getColumnIndex("TYPE"));
				message = null;

				// NO_TYPE keeps every row. Any other filter keeps only rows of that type.
				if (typeFilter == GenericMessage.NO_TYPE) {
					message = createInboxable(cursor, messageType);
				} else if (typeFilter == messageType) {
					message = createInboxable(cursor, messageType);
				}

				if (message != null) {
					itemsList.add(message);
				}
			} while (cursor.moveToNext());
		}

		if (cursor != null) {
			cursor.close();
		}

		return itemsList;
	}

	private Inboxable createInboxable(Cursor cursor, int messageType) {
		Inboxable message;

		// Meeting and conversation rows become NetworkingMessage. Every other type becomes
		// Message.
		if (messageType == GenericMessage.TYPE_MEETING || messageType == GenericMessage.TYPE_CONVERSATION) {
			message = new NetworkingMessage(cursor);
		} else {
			message = new Message(cursor);
		}

		return message;
	}

    /**
     * Created on first use from the weakly held context.
     */
    private UserDatabaseHelper getUserDatabaseHelper() {
        if (userDatabaseHelper == null) {
            userDatabaseHelper = UserDatabaseHelper.getInstance(contextReference.get());
        }

        return userDatabaseHelper;
    }

	private MessageQueries getMessageQueries() {
        if (messageQueries == null) {
            messageQueries = MessageQueries.getInstance(contextReference.get());
        }

        return messageQueries;
	}

    /**
     * Returns null for zero or fewer unread messages. Counts below 100 show as digits and larger
     * ones are capped, so 42 gives "42" and 150 gives "99+".
     */
    public String getInboxBadgeText(int type) {
        int unreadMessagesNumber = MessageQueries.getInstance(contextReference.get()).getUnreadMessagesCounter(type);
        String badgeText = null;

        if (unreadMessagesNumber > 0) {
            if (unreadMessagesNumber < 100) {
                badgeText = Integer.toString(unreadMessagesNumber);
            } else {
                badgeText = "99+";
            }
        }

        return badgeText;
    }

    /**
     * Substring checks run in this order and the first match wins. A link containing both
     * "conversation" and "push" yields TYPE_CONVERSATION. Null, empty or unmatched links give
     * NO_TYPE.
     */
    public static int parseMeglinkToInboxMessageType(String meglink) {
        if (meglink == null) {
            return GenericMessage.NO_TYPE;
        } else if (meglink.length() < 1) {
            return GenericMessage.NO_TYPE;
        } else if (meglink.contains("conversation")) {
            return GenericMessage.TYPE_CONVERSATION;
        } else if (meglink.contains("meeting")) {
            return GenericMessage.TYPE_MEETING;
        } else if (meglink.contains("reminder")) {
            return GenericMessage.TYPE_SESSION_REMINDER;
        } else if (meglink.contains("push")) {
            return GenericMessage.TYPE_PUSH;
        } else if (meglink.contains("beacon")) {
            return GenericMessage.TYPE_BEACON;
        } else {
            return GenericMessage.NO_TYPE;
        }
    }
}
