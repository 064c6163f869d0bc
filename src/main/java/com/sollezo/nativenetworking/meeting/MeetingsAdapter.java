/*
 * Fills list rows that show one meeting with the other attendee: each row gets that attendee's
 * name and picture, plus the meeting's time range, location and status label. The CursorAdapter
 * path reads an Attendee and a Meeting from the same cursor row and hands both to the static
 * bindView. Other screens can call bindView directly with their own objects and an inbox flag.
 * Each static setter looks up its own view by id and does nothing if the layout lacks it, so a
 * layout holding only some of these views can still use them.
 */
package com.sollezo.nativenetworking.meeting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.widget.MegTextView;

public class MeetingsAdapter extends CursorAdapter
    {
	private Context context;
	private LayoutInflater inflater;

	MeetingsAdapter(Context context, Cursor c)
		{
		// The false flag turns off auto-requery, so rows change only when a new cursor is handed
		// in through changeCursor or swapCursor.
		super(context, c, false);
		this.context = context;
		inflater = LayoutInflater.from(context);
		}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
		return inflater.inflate(R.layout.list_item_meeting, parent, false);
		}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
		{
		// The whole current row is copied into ContentValues so an Attendee can be built from it.
		// Meeting is read from the same row, so the cursor must carry both the attendee columns
		// and the meeting columns.
		ContentValues contentValues = new ContentValues();
		DatabaseUtils.copyCursorToContentValues(cursor, contentValues);

		Attendee attendee = Attendee.attendeeFromContentValues(contentValues);
		Meeting m = Meeting.fromCursor(cursor);

		// This list always passes false for the inbox flag, so the status label gets its colored
		// background.
		bindView(context, view, attendee, m, false);
		}

	public static void bindView(Context context, View view, Attendee attendee, Meeting meeting, boolean isInbox)
		{
		setAttendeeName(view, attendee);
		setAttendeeImage(context, view, attendee);
		setMeetingTime(view, meeting);
		setMeetingLocation(view, meeting);
		setMeetingStatus(view, meeting, isInbox);
		}

	public static void setAttendeeName(View mainView, Attendee attendee)
		{
		MegTextView attendeeName = mainView.findViewById(R.id.txtRemoteAttendeeFullName);
		if (attendeeName == null)
			return;

		// A missing or opted-out attendee shows a localized placeholder label instead of a name.
		if (attendee == null || attendee.isOptedOut())
			attendeeName.setText(LocalizationManager.getString("opted_out_attendee_label"));

		else
			attendeeName.setText(attendee.getFullName());
		}

	public static void setAttendeeImage(Context context, View mainView, Attendee attendee)
		{
		ImageView imageView = mainView.findViewById(R.id.image);
		if (imageView == null)
			return;

		if (attendee == null || attendee.isOptedOut())
			{
			// List rows are recycled, so the previous attendee's bitmap and background are cleared
			// before the placeholder is set.
			imageView.setImageBitmap(null);
			imageView.setBackground(null);

			NetworkingUtils.setupItemImageBitmapWithPlaceHolder(context, NetworkingUtils.getLoggedOutAttendeeBitmap(context), imageView, "", 19);
			}
		else
			{
			NetworkingUtils.setupItemImageUrlWithPlaceHolder(context, imageView, attendee.getInitials(), attendee.getTableImageUrl(), 19);
			}
		}

	public static void setMeetingTime(View view, Meeting m)
		{
		MegTextView meetingTimeTextView = view.findViewById(R.id.txtMeetingTime);
		if (meetingTimeTextView == null)
			return;

		long startLong = m.getStartDate();
		long endLong = m.getEndDate();

		String date = DateTimeUtils.getFormattedDate(view.getContext(), startLong);
		String time = DateTimeUtils.getFormattedTime(view.getContext(), startLong);
		// The time becomes "<start> - <end>", and the localized pattern receives the date and this
		// range as its two format arguments.
		time = time.concat(" - ").concat(DateTimeUtils.getFormattedTime(view.getContext(), endLong));

		String meetingDateAndTime = LocalizationManager.getString("meeting_date_and_time");

		meetingTimeTextView.setText(String.format(meetingDateAndTime, date, time));
		}

	public static void setMeetingLocation(View view, Meeting m)
		{
		MegTextView meetingLocationTextView = view.findViewById(R.id.txtMeetingLocation);
		if (meetingLocationTextView == null)
			return;

		meetingLocationTextView.setText(m.getLocation());
		}

	public static void setMeetingStatus(View view, Meeting m, boolean isInbox)
		{
		MegTextView meetingStatusTextView = view.findViewById(R.id.txtMeetingStatus);
		if (meetingStatusTextView == null)
			return;

		// Visibility is forced on at each bind because the row view may be a recycled one.
		meetingStatusTextView.setVisibility(View.VISIBLE);

		int statusColor = MeetingsManager.getMeetingStatusColor(m);
		String meetingStatusText = MeetingsManager.getMeetingStatusText(m, isInbox);

		meetingStatusTextView.setText(meetingStatusText);

		// Inbox rows only change the text and keep whatever background the view already has.
		if (!isInbox)
			meetingStatusTextView.setBackgroundColor(statusColor);
		}
	}
