package unnamed;

import android.content.Context;

import com.sollezo.utils.DateTimeUtils;

import java.util.Calendar;

/**
 * One meeting slot of the logged attendee's availability, from startTime to endTime in
 * milliseconds. The texts shown for it (its day and its time range) are formatted once, in the
 * current event's time zone, when the slot is made.
 *
 * Two slots are equal when they start and end at the same times, so a blocked span parsed from the
 * server equals the event slot that covers the same time.
 */
public class MeetingAvailability {

    private final long startTime;
    private final long endTime;
    private final long dayTimestamp;
    private final String day;
    private final String timeRange;

    public MeetingAvailability(Context context, long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;

        // Midnight of the slot's day in the event's zone (the device's without an event), so all
        // slots of one day share the key.
        Calendar calendar = DateTimeUtils.parseDatabaseTimeToCalendar(startTime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        this.dayTimestamp = calendar.getTimeInMillis();

        this.day = DateTimeUtils.getFormattedDate(context, dayTimestamp);
        // For example "09:00 - 09:30".
        this.timeRange = DateTimeUtils.getFormattedTime(context, startTime) + " - " + DateTimeUtils.getFormattedTime(context, endTime);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * The start of the slot's day, the key the availability screen groups slots by.
     */
    public long getDayTimestamp() {
        return dayTimestamp;
    }

    /**
     * The slot's day in the device's date format.
     */
    public String getDay() {
        return day;
    }

    public String getTimeRange() {
        return timeRange;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MeetingAvailability)) {
            return false;
        }
        MeetingAvailability other = (MeetingAvailability) o;
        return startTime == other.startTime && endTime == other.endTime;
    }

    @Override
    public int hashCode() {
        return 31 * Long.valueOf(startTime).hashCode() + Long.valueOf(endTime).hashCode();
    }
}
