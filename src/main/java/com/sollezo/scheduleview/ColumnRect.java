/*
 * Pairs a column label with its rectangle and copies the rectangle's edges into public floats
 * once, at construction. Later edits to the RectF do not reach those floats, and a null rectangle
 * leaves all four at 0.
 */
package com.sollezo.scheduleview;

import android.graphics.RectF;

public class ColumnRect {
	private ColumnLabel label;
	RectF rect;
	public float left;
	public float top;
	public float bottom;
	public float right;

	ColumnRect(ColumnLabel label, RectF rect) {
		this.label = label;
		this.rect = rect;
		if (this.rect != null) {
			this.left = rect.left;
			this.top = rect.top;
			this.bottom = rect.bottom;
			this.right = rect.right;
		}
	}

	ColumnLabel getLabel() {
		return label;
	}
}
