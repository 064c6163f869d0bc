package com.sollezo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.inbox.message.Message;
import com.sollezo.interfaces.Inboxable;
import com.sollezo.nativenetworking.messaging.NetworkingMessage;
import com.sollezo.user_database.UserDatabaseHelper;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Queries for inbox messages
 */
@Instrumented
public class MessageQueries {

    private static volatile MessageQueries instance = null;
    private UserDatabaseHelper databaseHelper;
    private final WeakReference<Context> contextReference;

    /**
     * Constructor
     *
     * @param context context
     */
    public MessageQueries(Context context) {
        this.contextReference = new WeakReference<>(context);
        this.databaseHelper = UserDatabaseHelper.getInstance(context);
    }

    /**
     * Returns an instance of this class.
     *
     * @param context context
     * @return instance
     */
    public static MessageQueries getInstance(Context context) {
        if (instance == null) {
            synchronized (MessageQueries.class) {
                if (instance == null) {
                    instance = new MessageQueries(context);
                }
            }
        }
        return instance;
    }

    /**
     * Escapes single quotes so that a value can be placed inside a quoted SQL literal.
     */
    private static String escapeSqlValue(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Inserts inbox message to the database
     *
     * @param message message from inbox
     * @return id of row, -1 if it was not inserted
     */
    public long storeMessage(Inboxable message) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues cv = message.toContentValues();
        return SQLiteInstrumentation.insertWithOnConflict(db, "MESSAGES", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Stores message to the database, updates the old one if the same uuid is found.
     *
     * @param message local message
     */
    public void storeOrUpdateMessage(Inboxable message) {
        if (message == null) {
            return;
        }
        String msgUuid = message.getUuid();
        long res = storeMessage(message);
        if (res != -1 || msgUuid == null) {
            return;
        }
        ContentValues cv = message.toContentValues();
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String whereQuery = "UUID='" + escapeSqlValue(msgUuid) + "'";
        SQLiteInstrumentation.updateWithOnConflict(db, "MESSAGES", cv, whereQuery, null, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Marks a message as deleted.
     *
     * @param messageUuid uuid of message
     */
    public void markMessageAsDeleted(String messageUuid) {
        ContentValues cv = new ContentValues();
        cv.put("DELETED", 1);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String whereClause = "UUID='" + escapeSqlValue(messageUuid) + "'";
        SQLiteInstrumentation.update(db, "MESSAGES", cv, whereClause, null);
    }

    /**
     * Marks a message as not deleted.
     *
     * @param messageUuid uuid of message
     */
    public void markMessageAsUnDeleted(String messageUuid) {
        ContentValues cv = new ContentValues();
        cv.put("DELETED", 0);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String whereClause = "UUID='" + escapeSqlValue(messageUuid) + "'";
        SQLiteInstrumentation.update(db, "MESSAGES", cv, whereClause, null);
    }

    /**
     * Marks a message displayed.
     *
     * @param messageUuid uuid of local message
     */
    public void markMessageAsDisplayed(String messageUuid) {
        ContentValues cv = new ContentValues();
        cv.put("DISPLAYED", 1);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String whereClause = "UUID='" + escapeSqlValue(messageUuid) + "'";
        SQLiteInstrumentation.update(db, "MESSAGES", cv, whereClause, null);
    }

    /**
     * Marks a message as read.
     *
     * @param messageUuid uuid of local message
     */
    public void markMessageAsRead(String messageUuid) {
        ContentValues cv = new ContentValues();
        cv.put("READ", 1);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String whereClause = "UUID='" + escapeSqlValue(messageUuid) + "'";
        SQLiteInstrumentation.update(db, "MESSAGES", cv, whereClause, null);
    }

    /**
     * Marks all messages with the remote participant in the current event as read.
     *
     * @param remoteParticipantUuid uuid of remote participant
     */
    public void markAllConversationsAsRead(String remoteParticipantUuid) {
        String filter = buildEventFilter();
        filter += "\n AND REMOTE_PARTICIPANT_UUID='" + escapeSqlValue(remoteParticipantUuid) + "'";
        String whereClause = filter.replace("\n WHERE", "");

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("READ", 1);
        SQLiteInstrumentation.update(db, "MESSAGES", cv, whereClause, null);
        databaseHelper.notifyObserversOnUIThread("allConversations");
        databaseHelper.notifyObserversOnUIThread(remoteParticipantUuid);
    }

    /**
     * Deletes all incoming messages from the remote participant in the current event.
     *
     * @param remoteParticipantUuid uuid of remote participant
     */
    public void markAllIncomingConversationsAsDeleted(String remoteParticipantUuid) {
        String filter = buildEventFilter();
        filter += "\n AND REMOTE_PARTICIPANT_UUID='" + escapeSqlValue(remoteParticipantUuid) + "'";
        filter += "\n AND IS_INCOMING='1'";
        String whereClause = filter.replace("\n WHERE", "");

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        SQLiteInstrumentation.delete(db, "MESSAGES", whereClause, null);
        databaseHelper.notifyObserversOnUIThread("allConversations");
        databaseHelper.notifyObserversOnUIThread(remoteParticipantUuid);
    }

    /**
     * Updates a networking message
     *
     * @param message networking message
     * @return true if a row was updated, else false
     */
    public boolean updateNetworkingMessage(NetworkingMessage message) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues cv = message.toContentValues();
        String whereClause = "UUID='" + escapeSqlValue(message.getUuid()) + "'";
        long res = SQLiteInstrumentation.update(db, "MESSAGES", cv, whereClause, null);
        databaseHelper.notifyObserversOnUIThread("allConversations");
        databaseHelper.notifyObserversOnUIThread(message.getRemoteParticipantUuid());
        return (res > 0);
    }

    public Cursor getPendingConversations() {
        StringBuilder sb = new StringBuilder();
        sb.append("WHERE ").append("IS_INCOMING").append("=0 AND ");
        sb.append("DELIVERY_STATUS").append("=0 AND ");
        sb.append("DATE").append(" NOT NULL ");
        sb.append(" ORDER BY ").append("DATE").append(" ASC ");

        return databaseHelper.query("MESSAGES", sb.toString());
    }

    /**
     * Returns a cursor for the message with uuid, positioned on its row
     *
     * @param messageUuid uuid of message
     * @return cursor, or null if there is no such message
     */
    public Cursor getMessageCursor(final String messageUuid) {
        if (messageUuid == null) {
            return null;
        }
        String query = "SELECT * FROM MESSAGES WHERE UUID='" + escapeSqlValue(messageUuid) + "'";
        Cursor cursor = databaseHelper.rawQuery(query);
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }


    /**
     * check if a message have already been display
     *
     * @param messageUuid uuid of message
     * @return true if a message have already been display, else false
     */
    public boolean isMessageDisplayed(final String messageUuid) {
        MessageQueries messageQueries = getInstance(contextReference.get());
        Cursor messageCursor = messageQueries.getMessageCursor(messageUuid);
        if (messageCursor == null) {
            return false;
        }
        Message message = new Message(messageCursor);
        messageCursor.close();
        return message.isDisplayed();
    }

    /**
     * retrieve a message from Message table with uuid of message
     *
     * @param messageUuid uuid of message
     * @return message, or null if there is no such message
     */
    public Message getMessageFromUuid(String messageUuid) {
        MessageQueries messageQueries = getInstance(contextReference.get());
        Cursor messageCursor = messageQueries.getMessageCursor(messageUuid);
        if (messageCursor == null) {
            return null;
        }
        Message message = new Message(messageCursor);
        messageCursor.close();
        return message;
    }

    /**
     * check if a message have already been deleted by user
     *
     * @param messageUuid uuid of message
     * @return true if a message have already been deleted, else false
     */
    public boolean isMessageDeleted(final String messageUuid) {
        MessageQueries messageQueries = getInstance(contextReference.get());
        Cursor messageCursor = messageQueries.getMessageCursor(messageUuid);
        if (messageCursor == null) {
            return false;
        }
        Message message = new Message(messageCursor);
        messageCursor.close();
        return message.isDeleted();
    }

    /**
     * check if a message have already been read by user
     *
     * @param messageUuid uuid of message
     * @return true if a message have already been read, else false
     */
    public boolean isMessageRead(final String messageUuid) {
        MessageQueries messageQueries = getInstance(contextReference.get());
        Cursor messageCursor = messageQueries.getMessageCursor(messageUuid);
        if (messageCursor == null) {
            return false;
        }
        Message message = new Message(messageCursor);
        messageCursor.close();
        return message.isRead();
    }

    /**
     * Retunrs the count of the unread messages
     *
     * @param messageType type of message
     * @return count
     */
    public int getUnreadMessagesCounter(int messageType) {

        String columnsToSelect = "MESSAGES.*, ";
        columnsToSelect += getAttendeeColumns() + ", ";
        columnsToSelect += getMeetingColumns();

        String query = buildUnreadCountQuery(columnsToSelect, messageType);
        Cursor c = databaseHelper.rawQuery(query);
        int count = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                count = c.getCount();
            }
            c.close();
        }
        return count;
    }


    private String buildEventFilter() {
        // Build Event Filter
        String eventFilter = "";
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) {
            eventFilter += "\n WHERE (EVENT_UUID is null OR EVENT_UUID is '' OR EVENT_UUID = '" + escapeSqlValue(currentEvent.getUuid()) + "') ";
        } else {
            eventFilter += "\n WHERE (EVENT_UUID is null OR EVENT_UUID is '') ";
        }
        return eventFilter;
    }

    /**
     * Returns the conversation with attendee with remoteParticipantUuid sorted by date old first.
     *
     * @param remoteParticipantUuid uuid of attendee
     * @return cursor
     */
    public Cursor getConversationsCursor(String remoteParticipantUuid) {
        String eventFilter = buildEventFilter();
        eventFilter += "\n AND REMOTE_PARTICIPANT_UUID='" + escapeSqlValue(remoteParticipantUuid) + "' ";
        eventFilter += " ORDER BY  DATE";
        return databaseHelper.query("MESSAGES", eventFilter);
    }

    /**
     * Deletes message with uuid messageUuid
     *
     * @param messageUuid uuid of local message
     * @return true if a message was deleted, else false
     */
    public boolean deleteMessage(String messageUuid) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String whereQuery = "UUID = '" + escapeSqlValue(messageUuid) + "'";
        long result =  SQLiteInstrumentation.delete(db, "MESSAGES", whereQuery, null);
        return (result > 0);
    }

    /**
     * Deletes all messages with a remote participant
     *
     * @param remoteParticipantUuid uuid of attendee
     * @return true if a message was deleted, else false
     */
    public boolean deleteConversation(String remoteParticipantUuid) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String whereQuery = "REMOTE_PARTICIPANT_UUID = '" + escapeSqlValue(remoteParticipantUuid) + "'";
        long result =  SQLiteInstrumentation.delete(db, "MESSAGES", whereQuery, null);
        return (result > 0);
    }

    /**
     * Returns cursor directly fro the database
     *
     * @param remoteParticipantUuid additional filter condition, added to the query as is
     * @param messageType type of message
     * @param hideDeleted hide or show deleted messages
     *
     * @return cursor for all messages or the messages matching the filter
     */
    public Cursor getInboxMessagesCursor(final String remoteParticipantUuid, final int messageType, boolean hideDeleted) {
        String columnsToSelect = "MESSAGES.*, ";
        columnsToSelect += getAttendeeColumns() + ", ";
        columnsToSelect += getMeetingColumns();

        String query = buildInboxQuery(columnsToSelect, remoteParticipantUuid, messageType, hideDeleted);
        return databaseHelper.rawQuery(query);
    }

    /**
     * Deletes all messages
     */
    public void deleteAllMessages() {
        SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
        SQLiteInstrumentation.execSQL(sqLiteDatabase, "DELETE FROM MESSAGES");
    }

    private String buildInboxQuery(final String columnsToSelect, final String remoteParticipantUuid, final int messageType, boolean hideDeleted) {
        // Build Event Filter
        String eventFilter = buildEventFilter();

        // Hide deleted messages if requested
        if (hideDeleted) {
            eventFilter += "\n AND MESSAGES.DELETED='0' ";
        }

        // Build filter depending on the extra condition and message type
        if (!TextUtils.isEmpty(remoteParticipantUuid) && messageType != 0) {
            eventFilter += "\n  AND (" + remoteParticipantUuid + ") AND (MESSAGES.TYPE == " + messageType + ")";
        } else if (!TextUtils.isEmpty(remoteParticipantUuid) && messageType == 0) {
            eventFilter += "\n  AND (" + remoteParticipantUuid + ")";
        } else if (TextUtils.isEmpty(remoteParticipantUuid) && messageType != 0) {
            eventFilter += "\n  AND (MESSAGES.TYPE == " + messageType + ")";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM (");
        sb.append("SELECT ").append(columnsToSelect).append("\n ");
        sb.append(" FROM ").append("MESSAGES").append("\n ");
        sb.append(" LEFT JOIN ").append("ATTENDEES").append(" ON ").append("MESSAGES").append(".").append("REMOTE_PARTICIPANT_UUID").append("=").append("ATTENDEES").append(".").append("UUID").append("\n ");
        sb.append(" LEFT JOIN ").append("MEETING").append(" ON ").append("MESSAGES").append(".").append("MEETING_UUID").append("=").append("MEETING").append(".").append("UUID");
        sb.append(eventFilter);
        sb.append("\n  ORDER BY DATE ASC) ");
        sb.append("\n GROUP BY (CASE WHEN TYPE=1 THEN REMOTE_PARTICIPANT_UUID ELSE UUID END)");
        sb.append("\n ORDER BY DATE DESC, READ ASC;");

        return sb.toString();
    }

    private String buildUnreadCountQuery(final String columnsToSelect, final int messageType) {
        // Build Event Filter
        String eventFilter = buildEventFilter();
        eventFilter += "\n AND MESSAGES.READ='0' AND MESSAGES.DELETED='0' ";
        if (messageType != 0) {
            eventFilter += "\n AND MESSAGES.TYPE == " + messageType + " ";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM (");
        sb.append("SELECT ").append(columnsToSelect).append("\n ");
        sb.append(" FROM ").append("MESSAGES").append("\n ");
        sb.append(" LEFT JOIN ").append("ATTENDEES").append(" ON ").append("MESSAGES").append(".").append("REMOTE_PARTICIPANT_UUID").append("=").append("ATTENDEES").append(".").append("UUID").append("\n ");
        sb.append(" LEFT JOIN ").append("MEETING").append(" ON ").append("MESSAGES").append(".").append("MEETING_UUID").append("=").append("MEETING").append(".").append("UUID");
        sb.append(eventFilter);
        sb.append("\n  ORDER BY DATE ASC) ");
        sb.append("\n GROUP BY (CASE WHEN TYPE=1 THEN REMOTE_PARTICIPANT_UUID ELSE UUID END)");
        sb.append("\n ORDER BY DATE DESC, READ ASC;");

        return sb.toString();
    }

    private String getMeetingColumns() {
        List<String> columns = new ArrayList<>();
        columns.add("END_DATE");
        columns.add("START_DATE");
        columns.add("LOCATION");
        columns.add("INITIATED_BY_REMOTE_ATTENDEE");
        return databaseHelper.columns(columns, "MEETING");
    }

    private String getAttendeeColumns() {
        List<String> columns = new ArrayList<>();
        columns.add("UUID");
        columns.add("FULL_NAME");
        columns.add("FIRST_NAME");
        columns.add("LAST_NAME");
        columns.add("POSITION");
        columns.add("COMPANY");
        columns.add("OPTED_OUT");
        columns.add("HIDDEN_IN_APP");
        columns.add("TABLE_IMAGE_URL");
        columns.add("TITLE");
        return databaseHelper.columns(columns, "ATTENDEES");
    }

}
