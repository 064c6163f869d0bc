/*
 * Pairs a schedule event with its rectangle and copies the edges into public floats once. A null
 * rectangle leaves all four at 0, and later edits to the RectF are not mirrored.
 */
package com.sollezo.scheduleview;

import android.graphics.RectF;

public class EventRect {
	public ScheduleViewEvent event;
	RectF rect;
	public float left;
	public float top;
	public float bottom;
	public float right;

	EventRect(ScheduleViewEvent event, RectF rect) {
		this.event = event;
		this.rect = rect;
		if (this.rect != null) {
			this.left = rect.left;
			this.top = rect.top;
			this.bottom = rect.bottom;
			this.right = rect.right;
		}
	}
}
