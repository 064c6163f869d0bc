/*
 * Holds a row label's numeric id, name and drawing position, all fixed at construction; getUuid
 * returns that long id, and the position is readable only inside this package.
 */
package com.sollezo.scheduleview;

import android.graphics.PointF;

public class RowLabel {
	private long id;
	private String name;
	private PointF position;

	RowLabel(long id, String name, PointF position) {
		this.id = id;
		this.name = name;
		this.position = position;
	}

	public long getUuid() {
		return id;
	}

	public String getName() {
		return name;
	}

	PointF getPosition() {
		return position;
	}
}
