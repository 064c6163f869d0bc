package unnamed;

import com.sollezo.scheduleview.ScheduleViewEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Overlap and row placement of the timetable's events within one location (ScheduleView). Two
 * events overlap when each starts before the other ends, so an event ending at 10:00 and one
 * starting at 10:00 sit side by side in the same row.
 */
public class ScheduleEventUtils {

    public static boolean isNotEmpty(List<ScheduleViewEvent> events) {
        return events != null && !events.isEmpty();
    }

    /**
     * False when either event lacks a start or an end.
     */
    public static boolean isOverlapping(ScheduleViewEvent first, ScheduleViewEvent second) {
        if (first == null || second == null) {
            return false;
        }

        Calendar firstStart = first.getStartTimeCalendar();
        Calendar firstEnd = first.getEndTimeCalendar();
        Calendar secondStart = second.getStartTimeCalendar();
        Calendar secondEnd = second.getEndTimeCalendar();
        if (firstStart == null || firstEnd == null || secondStart == null || secondEnd == null) {
            return false;
        }

        return firstStart.getTimeInMillis() < secondEnd.getTimeInMillis()
                && secondStart.getTimeInMillis() < firstEnd.getTimeInMillis();
    }

    /**
     * In place, by start and then by end, so the earlier and then the shorter event comes first.
     * Events without times go last.
     */
    public static void sortEvents(List<ScheduleViewEvent> events) {
        if (events == null) {
            return;
        }

        Collections.sort(events, (first, second) -> {
            int byStart = compareTimes(first.getStartTimeCalendar(), second.getStartTimeCalendar());
            return byStart != 0 ? byStart : compareTimes(first.getEndTimeCalendar(), second.getEndTimeCalendar());
        });
    }

    private static int compareTimes(Calendar first, Calendar second) {
        if (first == null || second == null) {
            return first == null ? (second == null ? 0 : 1) : -1;
        }
        return Long.compare(first.getTimeInMillis(), second.getTimeInMillis());
    }

    /**
     * Whether any other event of the list overlaps the event.
     */
    public static boolean hasOverlappingEvent(ScheduleViewEvent event, List<ScheduleViewEvent> events) {
        if (events == null) {
            return false;
        }

        for (ScheduleViewEvent other : events) {
            if (other != event && isOverlapping(event, other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the event into the first row (lowest index) that holds no event overlapping it, and
     * returns that row's index. When every row has an overlapping event, a new row is added after
     * the last. Placing the events in the order of sortEvents uses as few rows as the most events
     * running at one time.
     */
    public static int placeInRow(ScheduleViewEvent event, HashMap<Integer, ArrayList<ScheduleViewEvent>> eventsByRow) {
        int row = 0;
        while (true) {
            ArrayList<ScheduleViewEvent> rowEvents = eventsByRow.get(row);
            if (rowEvents == null) {
                rowEvents = new ArrayList<>();
                eventsByRow.put(row, rowEvents);
            }

            if (!hasOverlappingEvent(event, rowEvents)) {
                rowEvents.add(event);
                return row;
            }

            row++;
        }
    }
}
