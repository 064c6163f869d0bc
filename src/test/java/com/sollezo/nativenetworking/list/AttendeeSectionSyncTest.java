/*
 * Checks the storage rules behind the attendee list on a fixed data set seeded in setUp: three
 * sections for the current event, stored in the order given, and four attendees spread across them
 * with tags keyed by the event uuid. Tests call AttendeesSyncManager.removeSectionsNotIn, then run
 * the list's SectionAttendeesLoader with search and tag filters, and finally deliver an
 * AttendeeSectionContentRequest answer after the current event is cleared. Results are read back
 * through raw queries on UserDatabaseHelper.
 */
package com.sollezo.nativenetworking.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.android.volley.ExecutorDelivery;
import com.android.volley.NetworkResponse;
import com.sollezo.FreshApplication;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.nativenetworking.NetworkingTestSupport;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.database.AttendeeSectionQueries;
import com.sollezo.user_database.UserDatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules beneath the attendee list: sections as the server lists them, attendees by section in
 * name order, and the list's search and tag filters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class AttendeeSectionSyncTest {

    private Application context;

    @Before
    public void setUp() throws Exception {
        // FreshApplication clears the app's singletons; this one is the list's own.
        NetworkingTestSupport.resetSingletons(AttendeesSyncManager.class);
        context = RuntimeEnvironment.getApplication();
        // Gives the tests a current event; the last test clears it to act out leaving the event.
        NetworkingTestSupport.setCurrentEvent();

        // What AttendeeInfoRequest stores: three sections in the server's order.
        AttendeeSectionQueries.getInstance(context).insertAttendeeSections(new JSONArray()
                .put(section("Speakers", 2)).put(section("Exhibitors", 1)).put(section("Visitors", 1)));

        // What AttendeeSectionContentRequest stores for each section.
        AttendeeQueries.getInstance(context).insertAttendees(sectionUuid("Speakers"), "Speakers", new JSONArray()
                .put(attendee("a-2", "Zoe", "Adams", "Initech", "CTO", "AI", "Cloud"))
                .put(attendee("a-1", "Ben", "Carter", "Globex", "Researcher", "AI")), false);
        // Each call links the given attendees to one section whose uuid is sectionUuid(label),
        // that is EVENT_UUID + "_" + label.
        AttendeeQueries.getInstance(context).insertAttendees(sectionUuid("Exhibitors"), "Exhibitors", new JSONArray()
                .put(attendee("a-3", "Cleo", "Brown", "Umbrella", "Sales", "Robotics")), false);
        AttendeeQueries.getInstance(context).insertAttendees(sectionUuid("Visitors"), "Visitors", new JSONArray()
                .put(attendee("a-4", "Dan", "Evans", "Hooli", "Student", "Cloud")), false);
    }

    @Test
    public void sectionsTheServerNoLongerListsAreRemovedWithTheirLinks() {
        // Keeps Speakers and Exhibitors by label; the order asserted below is read from
        // DISPLAY_ORDER, not from this set.
        AttendeesSyncManager.getInstance(context).removeSectionsNotIn(new LinkedHashSet<>(Arrays.asList("Speakers", "Exhibitors")));

        assertEquals(Arrays.asList("Speakers", "Exhibitors"), sectionLabels());
        // Removing the section deletes its link rows in ATTENDEE_SECTION_ATTENDEES, so the loader
        // finds no attendees for it.
        assertEquals(0, count("SELECT * FROM ATTENDEE_SECTION_ATTENDEES WHERE ATTENDEE_SECTION_UUID = ?", sectionUuid("Visitors")));
        assertEquals(0, attendeeUuids("Visitors", null, null).size());
        // The attendee itself stays, for its detail view and meetings.
        assertEquals(1, count("SELECT * FROM ATTENDEES WHERE UUID = ?", "a-4"));
        // The other sections keep their attendees.
        assertEquals(Arrays.asList("a-2", "a-1"), attendeeUuids("Speakers", null, null));
    }

    @Test
    public void anEmptySectionListRemovesEverySectionOfTheEvent() {
        // An empty set does not mean "keep all": every section of the event is removed.
        AttendeesSyncManager.getInstance(context).removeSectionsNotIn(new LinkedHashSet<String>());

        assertTrue(sectionLabels().isEmpty());
    }

    @Test
    public void attendeesAreListedBySectionInNameOrderAndFiltered() {
        // Sorted by last name: Adams before Carter.
        assertEquals(Arrays.asList("a-2", "a-1"), attendeeUuids("Speakers", null, null));
        // Every word must be in the name, company or position.
        assertEquals(Arrays.asList("a-1"), attendeeUuids("Speakers", "glob research", null));
        // A single word can match the first name, and matching ignores case: "zoe" finds the
        // attendee whose first name is Zoe.
        assertEquals(Arrays.asList("a-2"), attendeeUuids("Speakers", "zoe", null));
        // A tag matches whole tags only: "AI" is not in "Robotics".
        assertEquals(Arrays.asList("a-2", "a-1"), attendeeUuids("Speakers", null, "AI"));
        // Within Speakers, only a-2 carries Cloud. a-4 also has Cloud but is in Visitors, so the
        // section and tag filters apply together.
        assertEquals(Arrays.asList("a-2"), attendeeUuids("Speakers", null, "Cloud"));
        assertEquals(0, attendeeUuids("Exhibitors", null, "AI").size());
        // Search text is a value, not SQL.
        assertEquals(0, attendeeUuids("Speakers", "%' OR 1=1 --", null).size());
    }

    @Test
    public void aSectionAnsweredAfterTheEventWasLeftIsDroppedQuietly() {
        // Both listeners set the flag, so the assertion fails if either a response or an error is
        // delivered.
        boolean[] delivered = {false};
        AttendeeSectionContentRequest request = AttendeeSectionContentRequest.newRequest(context, "Speakers", "etag-1",
                response -> delivered[0] = true, error -> delivered[0] = true);
        // The user went back to the events list while the request was under way.
        EventsManager.getInstance().setCurrentEvent(null);

        // A well-formed answer with an empty items list and a changed ETag, so only the cleared
        // event can stop delivery.
        NetworkResponse answer = new NetworkResponse("{\"items\":[]}".getBytes(), Collections.singletonMap("ETag", "etag-2"));
        // As Volley's network dispatcher hands the parsed answer on.
        new ExecutorDelivery(Runnable::run).postResponse(request, request.parseNetworkResponse(answer));

        assertFalse(delivered[0]);
    }

    private static JSONObject section(String label, int count) throws Exception {
        // Each section object has a label, a count and a url; the counts in setUp match how many
        // attendees are seeded per section.
        return new JSONObject().put("label", label).put("count", count).put("url", "https://example.com/" + label);
    }

    private static String sectionUuid(String label) {
        return NetworkingTestSupport.EVENT_UUID + "_" + label;
    }

    /**
     * Tags are a JSON object keyed by event uuid, each holding an array, and every attendee here
     * gets its tags under the test event only.
     */
    private static JSONObject attendee(String uuid, String first, String last, String company, String position, String... tags) throws Exception {
        JSONArray tagArray = new JSONArray();
        for (String tag : tags) {
            tagArray.put(tag);
        }
        return new JSONObject().put("uuid", uuid).put("first_name", first).put("last_name", last)
                .put("company", company).put("position", position).put("opted_out", false).put("hidden_in_app", false)
                .put("tags", new JSONObject().put(NetworkingTestSupport.EVENT_UUID, tagArray));
    }

    private ArrayList<String> sectionLabels() {
        ArrayList<String> labels = new ArrayList<>();
        // Ordered by DISPLAY_ORDER; the tests expect it to follow the order in which the sections
        // were inserted.
        Cursor cursor = UserDatabaseHelper.getInstance(context).query(null,
                "SELECT LABEL FROM ATTENDEE_SECTIONS WHERE EVENT_UUID = ? ORDER BY DISPLAY_ORDER", new String[]{NetworkingTestSupport.EVENT_UUID}, "raw");
        while (cursor.moveToNext()) {
            labels.add(cursor.getString(0));
        }
        cursor.close();
        return labels;
    }

    private int count(String sql, String arg) {
        Cursor cursor = UserDatabaseHelper.getInstance(context).query(null, sql, new String[]{arg}, "raw");
        // Only the row count is needed, so no column is read.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private ArrayList<String> attendeeUuids(String label, String search, String tag) {
        // Runs the list's loader directly through loadCursor, without the fragment; the two nulls
        // are left unset for every call here.
        AttendeesListFragment.SectionAttendeesLoader loader =
                new AttendeesListFragment.SectionAttendeesLoader(context, label, null, null, search, tag);
        Cursor cursor = loader.loadCursor();
        ArrayList<String> uuids = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Reads by column name, so the loader's column order does not matter.
            uuids.add(cursor.getString(cursor.getColumnIndex("UUID")));
        }
        cursor.close();
        return uuids;
    }
}
