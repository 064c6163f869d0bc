/*
 * Contract for inbox entries that report their type, date, uuid, read and deleted state and cell
 * layout, and convert to and from database rows via ContentValues and Cursor.
 */
package com.sollezo.interfaces;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public interface Inboxable {

	public int getType();
	public long getDate();
	public String getFormattedDate(Context c);
	public boolean isDeleted();
	public boolean isRead();
	public String getUuid();
	public int getCellLayoutId();
	public ContentValues toContentValues();
	public void initFromCursor(Cursor cursor);

}
