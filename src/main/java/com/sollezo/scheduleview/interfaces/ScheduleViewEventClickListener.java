package com.sollezo.scheduleview.interfaces;

import com.sollezo.scheduleview.ScheduleViewEvent;

import java.util.ArrayList;

/**
 * Told on a tap on the schedule, with every event under the finger; the list may be empty.
 */
public interface ScheduleViewEventClickListener {

    void onScheduleViewEventClick(ArrayList<ScheduleViewEvent> scheduleViewEventsClicked);
}
