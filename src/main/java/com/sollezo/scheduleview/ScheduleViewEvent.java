/*
 * Models one schedule entry: its identity, timing, location and display state, plus a
 * package-private link to an EventRect that code in this package sets. Equality and hashing depend
 * on the id alone, so events that share an id count as the same entry even when their other fields
 * differ.
 */
package com.sollezo.scheduleview;

import android.graphics.Color;

import java.util.Calendar;

public class ScheduleViewEvent {

	private String id;
	private String name;
	private Calendar startTime;
	private Calendar endTime;
	private Location location;
	/**
	 * Stays white until setTrackColor is called.
	 */
	private int trackColor = Color.WHITE;
	private boolean favorited = false;

	private EventRect eventRect;

	/**
	 * This package-only constructor leaves id, start and end null, so such an event needs an id
	 * through setId before equals is called on it.
	 */
	ScheduleViewEvent(String name, Location location) {
		this.name = name;
		this.location = location;
	}

	public ScheduleViewEvent(final String id, final String name, final Location location, final Calendar startTime, final Calendar endTime) {
		this.id = id;
		this.name = name;
		this.location = location;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Returns the stored Calendar object itself, so a caller who modifies it changes this event's
	 * start.
	 */
	public Calendar getStartTimeCalendar() {
		return this.startTime;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setLocation(final Location location) {
		this.location = location;
	}

	public Calendar getEndTimeCalendar() {
		return this.endTime;
	}

	public String getName() {
		return this.name;
	}

	public Location getLocation() {
		return this.location;
	}

	public int getTrackColor() {
		return this.trackColor;
	}

	public void setTrackColor(final int trackColor) {
		this.trackColor = trackColor;
	}

	public String getId() {
		return this.id;
	}

	public boolean isFavorited() {
		return favorited;
	}

	public void setFavorited(boolean favorited) {
		this.favorited = favorited;
	}

	EventRect getEventRect() {
		return this.eventRect;
	}

	void setEventRect(final EventRect eventRect) {
		this.eventRect = eventRect;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		// Using getClass rather than instanceof means a subclass instance never equals a plain
		// ScheduleViewEvent, even when the ids match.
		if (obj == null || getClass() != obj.getClass())
			return false;
		final ScheduleViewEvent that = (ScheduleViewEvent) obj;
		// Only the id is compared: two events with different names or times but the same id are
		// equal. This event's id must be non-null here.
		return id.equals(that.id);
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0; equal non-null ids give equal hashes, which keeps this consistent
		// with equals.
		return id == null ? 0 : id.hashCode();
	}
}
