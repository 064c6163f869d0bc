package com.sollezo.scheduleview.interfaces;

import java.util.Calendar;

/**
 * Turns the schedule's raw values into what its headers show.
 */
public interface DateTimeLocationInterpreter {

    /**
     * @return the label of a location column
     */
    String interpretLocation(String location);

    /**
     * @param time a database time
     * @return the start of the hour row for that time
     */
    Calendar interpretTime(long time);

    /**
     * @param time  hour of day
     * @param time2 a database time giving the day
     * @return that hour on that day
     */
    Calendar interpretTime(int time, long time2);
}
