/*
 * Checks how MeetingsManager turns meeting JSON from the server into Meeting objects, relative to
 * the logged attendee set in setUp. It also checks how state names map to status numbers and back,
 * and which rows MeetingLoader returns after meetings are stored through MeetingQueries.
 * meetingJson builds the server shape, with times in seconds and a fixed length of 1800 seconds;
 * store writes a Meeting's ContentValues through insertOrUpdateMeeting.
 */
package com.sollezo.nativenetworking.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import com.sollezo.FreshApplication;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingTestSupport;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.database.MeetingQueries;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Meeting states as the app reads them from the server and lists them: who is the other side,
 * which state number, and the rows MeetingLoader gives the list and the detail screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class MeetingStatesTest {

    /**
     * Uuid of the logged attendee; OTHER is the other side, and which of the two initiates decides
     * isInitiatedByRemoteAttendee.
     */
    private static final String ME = "me-uuid";
    private static final String OTHER = "other-uuid";

    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NetworkingTestSupport.setCurrentEvent();
        // fromJsonObject reads the initiator and invitee relative to this logged attendee, so it
        // is set before any meeting is parsed.
        NetworkingManager.getInstance(context).setLoggedAttendee(
                new Attendee(ME, null, "Me Myself", "Me", "Myself", null, null, null, null, null, false, false));
    }

    @Test
    public void aMeetingIAmInvitedToIsInitiatedByTheOtherSide() throws Exception {
        // OTHER initiates and ME is invited, so the remote uuid is OTHER and the meeting counts as
        // initiated by the remote side.
        Meeting meeting = MeetingsManager.fromJsonObject(context, meetingJson("m-1", "pending", OTHER, ME, 1900000000L));

        assertTrue(meeting.isInitiatedByRemoteAttendee());
        assertEquals(OTHER, meeting.getRemoteAttendeeUuid());
        assertEquals(1, meeting.getStatus());
        // Seconds become milliseconds: a start of 1900000000 gives 1900000000000, and an end of
        // 1900000000 + 1800 gives 1900001800000.
        assertEquals(1900000000000L, meeting.getStartDate());
        assertEquals(1900001800000L, meeting.getEndDate());
    }

    @Test
    public void aMeetingIAskedForHasTheInviteeAsTheOtherSide() throws Exception {
        // Roles reversed: ME initiates, so the remote uuid is taken from the invitee, which is
        // still OTHER.
        Meeting meeting = MeetingsManager.fromJsonObject(context, meetingJson("m-2", "accepted", ME, OTHER, 1900000000L));

        assertFalse(meeting.isInitiatedByRemoteAttendee());
        assertEquals(OTHER, meeting.getRemoteAttendeeUuid());
        assertEquals(2, meeting.getStatus());
    }

    @Test
    public void statesMapToNumbersAndBack() {
        assertEquals(1, MeetingsManager.statusToInt("pending"));
        assertEquals(2, MeetingsManager.statusToInt("accepted"));
        assertEquals(3, MeetingsManager.statusToInt("rejected"));
        assertEquals(4, MeetingsManager.statusToInt("cancelled"));
        assertEquals(5, MeetingsManager.statusToInt("cancelled_by_system"));
        // Any state name not listed falls to 5, the same number as cancelled_by_system.
        assertEquals(5, MeetingsManager.statusToInt("something else"));
        // Round trip over 1 to 5: statusToString must give a name that statusToInt maps back to
        // the same number.
        for (int status = 1; status <= 5; status++) {
            assertEquals(status, MeetingsManager.statusToInt(MeetingsManager.statusToString(status)));
        }
    }

    @Test
    public void theLoaderJoinsTheOtherAttendeeAndKeepsTheMeetingsUuid() throws Exception {
        // The other attendee must be in ATTENDEES for the loader's join to fill FULL_NAME.
        AttendeeQueries.getInstance(context).insertOrUpdateAttendee(Attendee.attendeeFromJSON(
                new JSONObject().put("uuid", OTHER).put("first_name", "Ada").put("last_name", "Lovelace")
                        .put("company", "Engines Ltd").put("opted_out", false).put("hidden_in_app", false)));
        // The later meeting is stored first, so the soonest-first order below must come from the
        // loader and not from insertion order.
        store(MeetingsManager.fromJsonObject(context, meetingJson("m-late", "pending", OTHER, ME, 1900003600L)));
        store(MeetingsManager.fromJsonObject(context, meetingJson("m-early", "accepted", ME, OTHER, 1900000000L)));
        Meeting otherEvent = MeetingsManager.fromJsonObject(context, meetingJson("m-elsewhere", "pending", ME, OTHER, 1800000000L));
        // Moved to another event after parsing, so the list query, limited to the current event,
        // leaves it out.
        otherEvent.setEventUuid("another-event");
        store(otherEvent);

        // The list: the current event's meetings, soonest first, each with the other attendee.
        Cursor cursor = new MeetingLoader(context, null, true).loadCursor();
        // Two rows, because the meeting of the other event is excluded.
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("m-early", cursor.getString(cursor.getColumnIndex("UUID")));
        assertEquals("Ada Lovelace", cursor.getString(cursor.getColumnIndex("FULL_NAME")));
        assertEquals(2, Meeting.fromCursor(cursor).getStatus());
        // An _id column is required by Android's CursorAdapter.
        assertTrue(cursor.getColumnIndex("_id") >= 0);
        cursor.moveToNext();
        assertEquals("m-late", cursor.getString(cursor.getColumnIndex("UUID")));
        assertTrue(Meeting.fromCursor(cursor).isInitiatedByRemoteAttendee());
        cursor.close();

        // The detail: one meeting by its uuid, whatever its event.
        cursor = new MeetingLoader(context, "m-elsewhere", false).loadCursor();
        // When looked up by uuid, the meeting of the other event is found.
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void anAnsweredMeetingReplacesTheStoredState() throws Exception {
        store(MeetingsManager.fromJsonObject(context, meetingJson("m-3", "pending", OTHER, ME, 1900000000L)));
        // The same uuid is stored twice: insertOrUpdateMeeting replaces the row, so one row with
        // the accepted status remains.
        store(MeetingsManager.fromJsonObject(context, meetingJson("m-3", "accepted", OTHER, ME, 1900000000L)));

        Cursor cursor = new MeetingLoader(context, "m-3", false).loadCursor();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(2, Meeting.fromCursor(cursor).getStatus());
        cursor.close();
        // Accepted meetings count as running ones for the attendee's detail view.
        assertEquals("m-3", MeetingQueries.getInstance(context).getMeetingUuidFromAttendeeUuid(OTHER));
    }

    private void store(Meeting meeting) {
        ContentValues contentValues = meeting.toContentValues();
        MeetingQueries.getInstance(context).insertOrUpdateMeeting(contentValues);
    }

    private static JSONObject meetingJson(String uuid, String state, String initiator, String invitee, long start) throws Exception {
        // end_time is start_time + 1800, both in seconds.
        return new JSONObject().put("uuid", uuid).put("state", state).put("start_time", start).put("end_time", start + 1800)
                .put("event_uuid", NetworkingTestSupport.EVENT_UUID).put("location_en", "Meeting point A")
                .put("initiator", new JSONObject().put("uuid", initiator))
                .put("invitee", new JSONObject().put("uuid", invitee));
    }
}
