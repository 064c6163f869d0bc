package com.sollezo.nativenetworking.meeting;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.text.TextUtils;

import com.sollezo.database.MEGCursorLoader;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.user_database.UserDatabaseHelper;

import java.util.ArrayList;

/**
 * Loads meetings from the user database, each row joined with the remote attendee's ATTENDEES
 * columns, so MeetingsAdapter can build both the Meeting and the Attendee from one row. The
 * MEETING columns keep their names (UUID is the meeting's uuid) and the row id comes as _id.
 *
 * With a meeting uuid only that meeting is loaded and the loader watches that uuid; without one
 * every meeting is loaded, soonest first, and the loader watches "allMeetings".
 */
public class MeetingLoader extends MEGCursorLoader {

    /**
     * The ATTENDEES columns the join adds. UUID and _id are left out so they stay the meeting's.
     */
    private static final String[] ATTENDEE_COLUMNS = {
            "TITLE", "FULL_NAME", "FIRST_NAME", "LAST_NAME", "COMPANY", "POSITION", "TAGS", "URL",
            "TABLE_IMAGE_URL", "OPTED_OUT", "HIDDEN_IN_APP", "IMAGE_URL", "DETAIL_IMAGE_URL", "ABOUT_ME",
            "ABOUT_MY_COMPANY", "PHONE", "EMAIL", "WEBSITES", "TWITTER", "XING", "LINKEDIN", "YOUTUBE",
            "INSTAGRAM", "HEADER_BACKGROUND_URL", "HEADER_BACKGROUND_NAME", "ETAG"
    };

    private final String meetingUuid;
    private final boolean currentEventOnly;
    private final String observerKey;

    /**
     * @param meetingUuid      the one meeting to load, or null for all meetings
     * @param currentEventOnly true keeps only the meetings of the current event (and those stored
     *                         without an event)
     */
    public MeetingLoader(Context context, String meetingUuid, boolean currentEventOnly) {
        super(context);
        this.meetingUuid = meetingUuid;
        this.currentEventOnly = currentEventOnly;
        this.observerKey = TextUtils.isEmpty(meetingUuid) ? UserDatabaseHelper.ALL_MEETINGS_OBSERVER : meetingUuid;
    }

    @Override
    protected void registerObserver(ContentObserver observer) {
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver(observerKey, observer);
    }

    @Override
    protected void unregisterObserver(ContentObserver observer) {
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver(observerKey, observer);
    }

    @Override
    public Cursor loadCursor() {
        StringBuilder sql = new StringBuilder("SELECT MEETING.rowid AS _id, MEETING.*");
        for (String column : ATTENDEE_COLUMNS) {
            sql.append(", ATTENDEES.").append(column).append(" AS ").append(column);
        }
        sql.append(" FROM MEETING LEFT JOIN ATTENDEES ON ATTENDEES.UUID = MEETING.REMOTE_ATTENDEE_UUID");

        ArrayList<String> args = new ArrayList<>();
        ArrayList<String> conditions = new ArrayList<>();
        if (!TextUtils.isEmpty(meetingUuid)) {
            conditions.add("MEETING.UUID = ?");
            args.add(meetingUuid);
        }
        if (currentEventOnly) {
            Event event = EventsManager.getInstance().getCurrentEvent();
            if (event != null) {
                conditions.add("(MEETING.EVENTUUID = ? OR MEETING.EVENTUUID IS NULL OR MEETING.EVENTUUID = '')");
                args.add(event.getUuid());
            }
        }
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(TextUtils.join(" AND ", conditions));
        }
        // START_DATE is stored as text holding milliseconds, so it is compared as a number.
        sql.append(" ORDER BY CAST(MEETING.START_DATE AS INTEGER) ASC");

        // A sort order of "raw" runs the statement as it is, with the values bound.
        return UserDatabaseHelper.getInstance(getContext()).query(null, sql.toString(), args.toArray(new String[0]), "raw");
    }
}
