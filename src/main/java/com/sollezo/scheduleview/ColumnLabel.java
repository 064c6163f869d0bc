/*
 * Holds a column label's id, name and drawing position, all set once at construction; only code in
 * this package can read the position.
 */
package com.sollezo.scheduleview;

import android.graphics.PointF;

public class ColumnLabel {
	private String uuid;
	private String name;
	private PointF position;

	ColumnLabel(String id, String name, PointF position) {
		this.uuid = id;
		this.name = name;
		this.position = position;
	}

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	PointF getPosition() {
		return position;
	}
}
