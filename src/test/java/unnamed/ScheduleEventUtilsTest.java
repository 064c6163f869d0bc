package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollezo.scheduleview.Location;
import com.sollezo.scheduleview.ScheduleViewEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Overlap and row placement in the timetable: sessions in one room that run at the same time get
 * rows of their own, one that follows another shares its row.
 */
public class ScheduleEventUtilsTest {

    private static final Location ROOM = new Location("room-1", "Room 1.1");

    @Test
    public void eventsOverlapWhenEachStartsBeforeTheOtherEnds() {
        ScheduleViewEvent nineToTen = event("a", 9, 0, 10, 0);
        ScheduleViewEvent halfPastNine = event("b", 9, 30, 10, 30);
        ScheduleViewEvent tenToEleven = event("c", 10, 0, 11, 0);

        assertTrue(ScheduleEventUtils.isOverlapping(nineToTen, halfPastNine));
        assertTrue(ScheduleEventUtils.isOverlapping(halfPastNine, tenToEleven));
        assertFalse(ScheduleEventUtils.isOverlapping(nineToTen, tenToEleven));

        List<ScheduleViewEvent> events = Arrays.asList(nineToTen, halfPastNine, tenToEleven);
        assertTrue(ScheduleEventUtils.hasOverlappingEvent(nineToTen, events));
        assertFalse(ScheduleEventUtils.hasOverlappingEvent(nineToTen, Arrays.asList(nineToTen, tenToEleven)));
        assertTrue(ScheduleEventUtils.isNotEmpty(events));
        assertFalse(ScheduleEventUtils.isNotEmpty(new ArrayList<ScheduleViewEvent>()));
        assertFalse(ScheduleEventUtils.isNotEmpty(null));
    }

    @Test
    public void sortedEventsTakeTheFirstRowWithoutAnOverlap() {
        ScheduleViewEvent tenToEleven = event("c", 10, 0, 11, 0);
        ScheduleViewEvent nineToTen = event("a", 9, 0, 10, 0);
        ScheduleViewEvent nineToNoon = event("d", 9, 0, 12, 0);
        ScheduleViewEvent halfPastNine = event("b", 9, 30, 10, 30);
        List<ScheduleViewEvent> events = new ArrayList<>(Arrays.asList(tenToEleven, nineToNoon, halfPastNine, nineToTen));

        ScheduleEventUtils.sortEvents(events);
        assertEquals(Arrays.asList(nineToTen, nineToNoon, halfPastNine, tenToEleven), events);

        LinkedHashMap<Integer, ArrayList<ScheduleViewEvent>> rows = new LinkedHashMap<>();
        rows.put(0, new ArrayList<ScheduleViewEvent>());
        rows.put(1, new ArrayList<ScheduleViewEvent>());
        assertEquals(0, ScheduleEventUtils.placeInRow(nineToTen, rows));
        assertEquals(1, ScheduleEventUtils.placeInRow(nineToNoon, rows));
        // Three at once at 9:30: a row is added.
        assertEquals(2, ScheduleEventUtils.placeInRow(halfPastNine, rows));
        // 10:00 follows 9:00-10:00 in the first row.
        assertEquals(0, ScheduleEventUtils.placeInRow(tenToEleven, rows));
        assertEquals(3, rows.size());
    }

    private static ScheduleViewEvent event(String id, int startHour, int startMinute, int endHour, int endMinute) {
        return new ScheduleViewEvent(id, id, ROOM, time(startHour, startMinute), time(endHour, endMinute));
    }

    private static Calendar time(int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        calendar.clear();
        calendar.set(2027, Calendar.SEPTEMBER, 14, hour, minute);
        return calendar;
    }
}
