/*
 * Spinner entry that is either a date, carrying its time in millis and a list of TimeSpinnerItems,
 * or a text label whose millis stays -1. toString shows the formatted date, or looks up the label
 * as a localization key.
 */
package com.sollezo.listview;

import android.content.Context;

import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.TimeZone;

public class DateSpinnerItem {

	private String text;

	private long millis = -1;

	private ArrayList<TimeSpinnerItem> timeSpinnerItems = null;

	private Context context;

	public DateSpinnerItem(Context c, long millis, ArrayList<TimeSpinnerItem> items) {

		this.context = c;
		this.millis = millis;
		this.timeSpinnerItems = items;

	}

	public DateSpinnerItem(Context c, String text) {

		this.context = c;
		this.text = text;
	}

	public String getText() {
		return this.text;
	}

	public long getMillis() {
		return millis;
	}

	/**
	 * Formats in the current event's time zone when there is an event, and otherwise in the device
	 * default; label items return null.
	 */
	public String getDate() {

		if(millis != -1) {

			Event event = EventsManager.getInstance().getCurrentEvent();

			if(event != null) {

				return DateTimeUtils.getFormattedDate(context, millis, event.getTimeZone());
			}

			return DateTimeUtils.getFormattedDate(context, millis, TimeZone.getDefault());

		} else {

			return null;
		}
	}

	public ArrayList<TimeSpinnerItem> getTimeSpinnerItems() {
		return timeSpinnerItems;
	}

	@Override
	public String toString() {
		String date = getDate();
		if (date == null) {
			return LocalizationManager.getString(getText());
		} else {
			return date;
		}
	}

	/**
	 * Equality and hash use millis only, so any two label items (both -1) compare equal whatever
	 * their text.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DateSpinnerItem that = (DateSpinnerItem) o;

		if (millis != that.millis) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return (int) (millis ^ (millis >>> 32));
	}
}
