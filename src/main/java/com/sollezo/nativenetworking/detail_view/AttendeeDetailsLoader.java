/*
 * Loads the single ATTENDEES row for one attendee as a Cursor. Change notifications are registered
 * and unregistered under the same UUID that the query filters on, so this attendee's observers are
 * tied to that key.
 */
package com.sollezo.nativenetworking.detail_view;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sollezo.database.MEGCursorLoader;
import com.sollezo.user_database.UserDatabaseHelper;

public class AttendeeDetailsLoader extends MEGCursorLoader {
	private String attendeeUuid;

	/**
	 * Creates a new AttendeeDetailsLoader
	 * @param context
	 * @param attendeeUuid
	 */
	public AttendeeDetailsLoader(Context context, String attendeeUuid) {
		super(context);
		this.attendeeUuid = attendeeUuid;
	}

	@Override
	public void unregisterObserver(ContentObserver observer) {
		UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver(attendeeUuid, observer);
	}
	
	@Override
	public void registerObserver(ContentObserver observer) {
		UserDatabaseHelper.getInstance(getContext()).registerContentObserver(attendeeUuid, observer);
	}

	@Override
	public Cursor loadCursor() {
		UserDatabaseHelper dbhelper = UserDatabaseHelper.getInstance(getContext());
		// sqlEscapeString wraps the value in single quotes and doubles any quote inside it.
		// String.valueOf turns a null UUID into the quoted text 'null' rather than SQL NULL.
		String subQuery = " WHERE UUID=" + DatabaseUtils.sqlEscapeString(String.valueOf(attendeeUuid));
		return dbhelper.query("ATTENDEES", subQuery);
	}

}
