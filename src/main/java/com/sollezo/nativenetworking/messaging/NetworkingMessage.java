/*
 * Holds one networking inbox entry, which is either a plain message or a meeting notice, and maps
 * it to and from database rows. toContentValues writes the base message columns and then the
 * columns named by the constants here. initFromCursor reads those columns back, then copies the
 * whole row into ContentValues so that a Meeting and an Attendee can be built from the same row.
 * The event comes from the field when it is set; otherwise NetworkingManager looks it up on every
 * request.
 */
package com.sollezo.nativenetworking.messaging;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.sollezo.R;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.eventsmanager.Event;
import com.sollezo.inbox.message.GenericMessage;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.meeting.Meeting;

import java.util.Date;

public class NetworkingMessage extends GenericMessage {
    /**
     * Column names shared by toContentValues and initFromCursor, so a rename must be made on both
     * sides together.
     */
    public static final String REMOTE_PARTICIPANT_UUID = "REMOTE_PARTICIPANT_UUID";
    public static final String DELIVERY_STATUS = "DELIVERY_STATUS";
    public static final String IS_INCOMING = "IS_INCOMING";
    public static final String RELATED_ENTITY_UUID = "RELATED_ENTITY_UUID";
    public static final String MEETING_STATUS = "MEETING_STATUS";
    public static final String MEETING_UUID = "MEETING_UUID";
    public static final String EVENT_UUID = "EVENT_UUID";
    private String remoteParticipantUuid;
    private String relatedEntityUuid;
    private String meetingUuid;
    /**
     * Stored under IS_INCOMING; the adapter uses it to choose between the incoming and outgoing
     * row.
     */
    private boolean incoming;
    /**
     * Stored under DELIVERY_STATUS rather than under a column named after the field.
     */
    private boolean sent;
    private int meetingStatus;
    /**
     * Built only for type 2 rows. It is never reset, so an instance refilled from several rows
     * keeps the last meeting it built.
     */
    private Meeting meeting;

    /**
     * Set only by initFromCursor; getEvent passes it to the NetworkingManager lookup.
     */
    private String eventUuid;
    private Attendee remoteAttendee;

    public NetworkingMessage() {

    }

    public NetworkingMessage(String uuid){
        this.uuid = uuid;
    }

    /**
     * The cursor must already be positioned on a row.
     */
    public NetworkingMessage(Cursor cursor) {
        initFromCursor(cursor);
    }

    /**
     * Only type 2 rows build a Meeting, reading keys under the "MEETING." prefix; other types
     * leave the field as it was.
     */
    public void initMeeting(ContentValues contentValues) {
        // type 2: meeting
        if (getType() == 2) {
            meeting = new Meeting();
            meeting.initFromContentValues("MEETING.", contentValues);
        }
    }

    public void initAttendee(ContentValues contentValues) {
        remoteAttendee = Attendee.initForInbox(contentValues);
    }

    public String getRemoteParticipantUuid() {
        return remoteParticipantUuid;
    }

    public void setRemoteParticipantUuid(String remoteParticipantUuid) {
        this.remoteParticipantUuid = remoteParticipantUuid;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    /**
     * date holds epoch milliseconds, so every call returns a new Date object.
     */
    public Date getDateTime() {
        return new Date(date);
    }

    /**
     * Keeps only the millisecond value, and the argument must not be null.
     */
    public void setDateTime(Date date) {
        this.date = date.getTime();
    }

    @Override
    public Event getEvent() {
        if (event != null) {
            return event;
        } else {
            // With no event set, the event is looked up by the stored event uuid, else from the
            // URL, on every call and never stored.
            return NetworkingManager.getMessageOrMeetingEvent(eventUuid, getUrl(), isEventUuidAvailable());
        }
    }

    @Override
    public void setEvent(Event event) {
        this.event = event;
    }

    /**
     * The superclass columns go in first, then this class's columns. The EVENT_UUID value goes
     * through getEvent, so it can trigger the NetworkingManager lookup, and null is written when
     * no event is found.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.putAll(super.toContentValues());
        contentValues.put(REMOTE_PARTICIPANT_UUID, remoteParticipantUuid);
        contentValues.put(DELIVERY_STATUS, sent);
        contentValues.put(IS_INCOMING, incoming);
        contentValues.put(RELATED_ENTITY_UUID, relatedEntityUuid);
        contentValues.put(MEETING_STATUS, meetingStatus);
        contentValues.put(MEETING_UUID, meetingUuid);
        contentValues.put(EVENT_UUID, getEvent() != null ? getEvent().getUuid() : null);

        return contentValues;
    }

    @Override
    public void initFromCursor(Cursor cursor) {
        super.initFromCursor(cursor);

        remoteParticipantUuid = cursor.getString(cursor.getColumnIndex(REMOTE_PARTICIPANT_UUID));
        // Booleans are written as ContentValues booleans and read back as shorts, where only 1
        // counts as true.
        incoming = (cursor.getShort(cursor.getColumnIndex(IS_INCOMING)) == 1);
        sent = (cursor.getShort(cursor.getColumnIndex(DELIVERY_STATUS)) == 1);
        relatedEntityUuid = cursor.getString(cursor.getColumnIndex(RELATED_ENTITY_UUID));

        meetingUuid = cursor.getString(cursor.getColumnIndex(MEETING_UUID));
        meetingStatus = cursor.getInt(cursor.getColumnIndex(MEETING_STATUS));

        eventUuid = cursor.getString(cursor.getColumnIndex(EVENT_UUID));
        // A null or empty uuid marks the event uuid as unavailable, and that flag is passed to the
        // lookup in getEvent.
        setEventUuidAvailable(!TextUtils.isEmpty(eventUuid));

        // The whole row is copied so that Meeting and Attendee can read columns this class does
        // not map itself.
        ContentValues contentValues = new ContentValues();
        DatabaseUtils.copyCursorToContentValues(cursor, contentValues);

        initMeeting(contentValues);
        initAttendee(contentValues);
    }

    public int getMeetingStatus() {
        return meetingStatus;
    }

    public void setMeetingStatus(int meetingStatus) {
        this.meetingStatus = meetingStatus;
    }

    public String getMeetingUuid() {
        return meetingUuid;
    }

    public void setMeetingUuid(String meetingUuid) {
        this.meetingUuid = meetingUuid;
    }

    /**
     * Type 1 gets the message row layout, and every other type falls through to the meeting
     * layout.
     */
    @Override
    public int getCellLayoutId() {
        // type 1: message
        if (getType() == 1) {
            return R.layout.inbox_message_list_item;
        } else {
            return R.layout.inbox_meeting_list_item;
        }
    }

    public Meeting getMeeting() {
        return meeting;
    }

    public Attendee getRemoteAttendee() {
        return remoteAttendee;
    }

}
