/*
 * Checks MeetingAvailability slots against a current event in Europe/Berlin time, set up by
 * NetworkingTestSupport. Timestamps come from the berlin helper, so each slot's times are Berlin
 * wall-clock times whatever the zone of the machine running the test. The tests cover the day key
 * a slot is grouped under, the time range text in the device's 12- or 24-hour setting, and
 * equality and hashing by start and end times, which ArrayList.removeAll relies on.
 */
package com.sollezo.nativenetworking.availability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.sollezo.nativenetworking.NetworkingTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.MeetingAvailability;

/**
 * Availability slots: grouped by the event's day and shown as their time range, equal when they
 * cover the same time (so a blocked span from the server matches the generated slot).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeetingAvailabilitySlotsTest {

    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The slots take their day and their zone from the current event, so the event is set
        // before each test.
        NetworkingTestSupport.setCurrentEvent();
    }

    private static long berlin(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        // clear() zeroes the seconds and milliseconds, so timestamps built from the same arguments
        // compare exactly.
        calendar.clear();
        // The year and month are fixed; only the day, hour and minute vary between slots.
        calendar.set(2027, Calendar.SEPTEMBER, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void slotsOfOneEventDayShareTheDayKey() {
        // The first and last half hours of one Berlin day mark both edges of the day key.
        MeetingAvailability morning = new MeetingAvailability(context, berlin(14, 0, 30), berlin(14, 1, 0));
        MeetingAvailability evening = new MeetingAvailability(context, berlin(14, 23, 0), berlin(14, 23, 30));
        MeetingAvailability nextDay = new MeetingAvailability(context, berlin(15, 9, 0), berlin(15, 9, 30));

        // 00:30 in Berlin is the evening before in UTC, but the slot belongs to the event's day.
        assertEquals(berlin(14, 0, 0), morning.getDayTimestamp());
        // Two slots on the same Berlin day have the same day key, whatever their hour.
        assertEquals(morning.getDayTimestamp(), evening.getDayTimestamp());
        assertEquals(morning.getDay(), evening.getDay());
        assertNotEquals(morning.getDayTimestamp(), nextDay.getDayTimestamp());
    }

    @Test
    public void aSlotShowsItsTimesInTheEventsZoneInTheDevicesClockFormat() {
        MeetingAvailability slot = new MeetingAvailability(context, berlin(14, 13, 0), berlin(14, 13, 30));

        // The range is read from a slot built after each change of the device's clock setting.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("13:00 - 13:30", new MeetingAvailability(context, slot.getStartTime(), slot.getEndTime()).getTimeRange());
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        // The 12-hour form keeps a leading zero on the hour and adds AM or PM.
        assertEquals("01:00 PM - 01:30 PM", new MeetingAvailability(context, slot.getStartTime(), slot.getEndTime()).getTimeRange());
    }

    @Test
    public void slotsAreEqualByTheirTimes() {
        MeetingAvailability generated = new MeetingAvailability(context, berlin(14, 9, 0), berlin(14, 9, 30));
        MeetingAvailability blocked = new MeetingAvailability(context, berlin(14, 9, 0), berlin(14, 9, 30));
        MeetingAvailability later = new MeetingAvailability(context, berlin(14, 9, 30), berlin(14, 10, 0));

        // Two separately built slots with the same start and end are equal and have the same hash.
        assertEquals(generated, blocked);
        assertEquals(generated.hashCode(), blocked.hashCode());
        // A slot of the same length with a different start is not equal.
        assertNotEquals(generated, later);

        // The availability screen finds unsaved changes with removeAll.
        ArrayList<MeetingAvailability> selected = new ArrayList<>(Arrays.asList(generated, later));
        // removeAll compares with equals, so the separately built blocked slot removes the
        // generated one and only the later slot is left.
        selected.removeAll(Arrays.asList(blocked));
        assertEquals(Arrays.asList(later), selected);
    }
}
