/*
 * Wraps a Calendar time for a spinner entry: getMillis gives its instant, and toString returns the
 * time formatted by DateTimeUtils.getFormattedTime, which is what an adapter displays.
 */
package com.sollezo.listview;

import android.content.Context;

import com.sollezo.utils.DateTimeUtils;

import java.util.Calendar;

public class TimeSpinnerItem {
    private Calendar calendar;
    private Context context;

    public TimeSpinnerItem(Context context, Calendar time) {
        this.context = context;
        this.calendar = time;
    }

    public long getMillis() {
        return calendar.getTimeInMillis();
    }

    public String getTime() {
        return DateTimeUtils.getFormattedTime(context, this.calendar, true);
    }

    @Override
    public String toString() {
        return getTime();
    }
}
