/*
 * Computes pixel sizes and a column count for a grid of equal items separated by 1 px gaps. The
 * height and width follow from the item count, item size and columns. The column count is limited
 * by the screen width.
 */
package com.sollezo.utils;

import android.content.Context;

public class GridViewUtils {

	/**
	 * Height is rows × itemHeight plus one 1 px gap between each pair of rows. For example, 7
	 * items in 3 columns give 3 rows, and with an item height of 100 the result is 300 + 2 = 302.
	 * Zero items give 0.
	 */
	public static int getGridViewHeight(int itemCount, int itemHeightPx, int numberOfColumns) {
		float spaceInPx = 1f;
		int numberOfRows = divideRoundUp(itemCount, numberOfColumns);
		int gridHeight = Math.round((float) numberOfRows * itemHeightPx + (Math.max(numberOfRows - 1, 0) * spaceInPx));
		return gridHeight;
	}

	public static int getGridViewWidth(int itemSize, int numberOfColumns) {
		float spaceInPx = 1f;
		int gridWidth = Math.round((float) numberOfColumns * itemSize + ((numberOfColumns - 1) * spaceInPx));
		return gridWidth;
	}

	/**
	 * The fitting column count is screen width divided by item width in pixels, then halved.
	 * Example: 1080 px screen with 300 px items gives 3, halved to 1. A request for 4 columns then
	 * returns 2, because a limit of 0 or 1 is raised to 2. A limit of 5 would return 4, since the
	 * request fits.
	 */
	public static int getGridViewNumberOfColumns(Context context, int numberOfColumns, int itemSize) {
		float itemSizeInPx = Utils.dpToPx(itemSize, context);
		float availWidth = context.getResources().getDisplayMetrics().widthPixels;

		int maxColumns = (int) (availWidth / itemSizeInPx);
		maxColumns /= 2;
		if (numberOfColumns <= maxColumns) {
			return numberOfColumns;
		} else if (maxColumns == 0 || maxColumns == 1) {
			return 2;
		} else
			return maxColumns;
	}

	/**
	 * A zero divisor returns the dividend, which avoids division by zero.
	 */
	private static int divideRoundUp(int dividend, int divisor) {
		// Similar to = Math.ceil((double) dividend/ (double) divisor);
		return (int) ((divisor != 0) ? Math.ceil((double) dividend / (double) divisor) : dividend);
	}
}
