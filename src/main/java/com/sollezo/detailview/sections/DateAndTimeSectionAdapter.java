/*
 * Shows one session's date and time range, and lets the user jump to other occurrences of the same
 * recurring session. getView copies the first cursor row into sessionValues, and bindDateAndTime
 * formats the date and time from it. bindMoreLocations then stores the session's uuid, recurring
 * session key and start time in fields, and queries sibling sessions at a different time and on a
 * different day. When either query returns more than one row, a "more locations" label appears and
 * its container becomes clickable. onClick reruns the matching query with the stored fields and
 * lists the siblings in a dialog, and choosing one opens it through a sessions meglink.
 */
package com.sollezo.detailview.sections;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DateAndTimeSectionAdapter extends MegCursorAdapter implements View.OnClickListener {

    Context context;
    /**
     * Reused across binds; getView refills it from the first cursor row each time.
     */
    private ContentValues sessionValues = new ContentValues();
    /**
     * recurringSession and startTimeEpoch are set in bindMoreLocations and read later by onClick,
     * so a click depends on an earlier bind.
     */
    private String recurringSession;
    private String startTimeEpoch;
    int layoutResId;

    public DateAndTimeSectionAdapter(Context context, int layout,
                                     Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.layoutResId = layout;
    }

    @Override
    public int getCount() {
        Cursor cursor = getCursor();
        // At most one row is shown, whatever the cursor holds, and a null or empty cursor hides
        // the section.
        if (cursor == null || cursor.getCount() <= 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public Object getItem(final int position) {
        return null;
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = View.inflate(this.context, this.layoutResId, null);
        }

        Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && cursor.moveToFirst()) {
            DatabaseUtils.copyCursorToContentValues(cursor, sessionValues);
            bindDateAndTime(view);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        Cursor cursor = null;
        if (viewId == R.id.time_container) {
            // Click listeners are only set in bindMoreLocations, and only when this same query
            // returned more than one row.
            cursor = DBQueriesProvider.getSessionRecurringSiblingsDifferentTime(uuid, recurringSession, startTimeEpoch).toCursor(context);
        } else if (viewId == R.id.date_container) {
            cursor = DBQueriesProvider.getSessionRecurringSiblingsDifferentDay(uuid, recurringSession, startTimeEpoch).toCursor(context);
        } else {
            return;
        }

        List<ContentValues> recurringSiblings = cursorToContentValuesList(cursor);
        // The rows are copied into ContentValues first, so the cursor can be closed before the
        // dialog uses them.
        cursor.close();
        ArrayAdapter<ContentValues> adapter = createSiblingAdapter(recurringSiblings);
        AlertDialog dialog = createSiblingDialog(adapter);

        if (dialog == null)
            return;

        if (dialog.isShowing())
            return;

        // No dialog is shown while the hosting activity is finishing. The cast requires the
        // context to be an Activity.
        if (context == null || ((Activity) context).isFinishing())
            return;

        dialog.show();
    }

    private void bindDateAndTime(View containerView) {
        if (sessionValues == null) {
            return;
        }
        String startTimeEpoch = sessionValues.getAsString(EntityColumns.SESSION.START_TIME_EPOCH);
        String endTimeEpoch = sessionValues.getAsString(EntityColumns.SESSION.END_TIME_EPOCH);

        TextView tvDate = (TextView) containerView.findViewById(R.id.date);
        // Each text appears only when its epoch values are non-empty. Otherwise the TextView's
        // visibility is left as it is.
        if (tvDate != null && !TextUtils.isEmpty(startTimeEpoch)) {
            tvDate.setText(DateTimeUtils.getWeekdayAndMediumFormattedDate(context, Long.valueOf(startTimeEpoch)));
            tvDate.setVisibility(View.VISIBLE);
        }

        TextView tvTime = (TextView) containerView.findViewById(R.id.time);
        if (tvTime != null && !TextUtils.isEmpty(startTimeEpoch) && !TextUtils.isEmpty(endTimeEpoch)) {
            tvTime.setText(formatTimeRange(startTimeEpoch, endTimeEpoch));
            tvTime.setVisibility(View.VISIBLE);
        }

        bindMoreLocations(containerView);
    }

    private void bindMoreLocations(View containerView) {
        // uuid is set here and read again by onClick to query siblings of this session.
        uuid = sessionValues.getAsString(EntityColumns.UUID);

        if (TextUtils.isEmpty(this.sessionValues.getAsString(EntityColumns.START_TIME_EPOCH)))
            return;

        // The stored value is divided by 1000 with integer truncation before the queries run; for
        // example, 90500 becomes "90". The empty check above it keeps this line from running
        // without a value.
        startTimeEpoch = String.valueOf(this.sessionValues.getAsLong(EntityColumns.START_TIME_EPOCH) / 1000);
        recurringSession = sessionValues.getAsString(EntityColumns.RECURRING_SESSION);

        Cursor cursorDifferentTime =
                DBQueriesProvider.getSessionRecurringSiblingsDifferentTime(uuid, recurringSession, startTimeEpoch).toCursor(context);

        Cursor cursorDifferentDay =
                DBQueriesProvider.getSessionRecurringSiblingsDifferentDay(uuid, recurringSession, startTimeEpoch).toCursor(context);

        // A count of one shows no label, so at least two matching rows are needed.
        if (cursorDifferentTime != null
                && cursorDifferentTime.getCount() > 1) {
            TextView tvTimeMore = (TextView) containerView.findViewById(R.id.time_more);
            if (tvTimeMore != null) {
                tvTimeMore.setText(LocalizationManager.getString("more_locations"));
                tvTimeMore.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
                tvTimeMore.setVisibility(View.VISIBLE);
                containerView.findViewById(R.id.time_container).setOnClickListener(this);
            }
        }

        if (cursorDifferentDay != null
                && cursorDifferentDay.getCount() > 1) {
            TextView tvDateMore = (TextView) containerView.findViewById(R.id.date_more);
            if (tvDateMore != null) {
                tvDateMore.setText(LocalizationManager.getString("more_locations"));
                tvDateMore.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
                tvDateMore.setVisibility(View.VISIBLE);
                containerView.findViewById(R.id.date_container).setOnClickListener(this);
            }
        }

        // Both cursors are used only for their counts and are closed once the labels are set.
        if (cursorDifferentTime != null)
            cursorDifferentTime.close();
        if (cursorDifferentDay != null)
            cursorDifferentDay.close();

    }

    private String formatTimeRange(final String startTimeEpoch, final String endTimeEpoch) {
        // Unlike the date, which is passed to the formatter as a Long, both ends of the range are
        // parsed with the database time parser before formatting.
        Calendar startTime = DateTimeUtils.parseDatabaseTimeToCalendar(startTimeEpoch);
        Calendar endTime = DateTimeUtils.parseDatabaseTimeToCalendar(endTimeEpoch);

        String formattedTime = DateTimeUtils.getFormattedTime(context, startTime, false) + " - "
                + DateTimeUtils.getFormattedTime(context, endTime, false);

        return formattedTime;
    }

    private List<ContentValues> cursorToContentValuesList(@NonNull Cursor cursor) {
        List<ContentValues> contentValues = new ArrayList<>();
        cursor.moveToFirst();
        // The do-while copies the current row before moving on, so the first row is always
        // included.
        do {
            ContentValues contentValue = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, contentValue);
            contentValues.add(contentValue);
        } while (cursor.moveToNext());
        return contentValues;
    }

    private ArrayAdapter<ContentValues> createSiblingAdapter(List<ContentValues> recurringSiblings) {
        ArrayAdapter<ContentValues> adapter = new ArrayAdapter<ContentValues>(context, R.layout.km_simple_list_item, R.id.text_view, recurringSiblings) {

            @NonNull
            @Override
            public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
                // super.getView inflates km_simple_list_item and fills text_view from the item's
                // toString. That text is then replaced with the sibling's weekday and date, a
                // dash, and its start time.
                View v = super.getView(position, convertView, parent);
                ContentValues session = getItem(position);
                if (session == null) {
                    return v;
                }
                long startTime = session.getAsLong(EntityColumns.START_TIME_EPOCH);
                String dateText = DateTimeUtils.getWeekdayAndMediumFormattedDate(DateAndTimeSectionAdapter.this.context, startTime) + " - ";
                String timeText = dateText + DateTimeUtils.getFormattedTime(DateAndTimeSectionAdapter.this.context, startTime);

                TextView textView = (TextView) v.findViewById(R.id.text_view);
                textView.setText(timeText);

                return v;
            }
        };
        return adapter;
    }

    private AlertDialog createSiblingDialog(ArrayAdapter<ContentValues> adapter) {
        // Tapping a row closes the dialog and passes the row index to onSiblingSelected.
        return new AlertDialog.Builder(context)
                .setAdapter(adapter,
                        (dialog, which) -> onSiblingSelected(adapter, dialog, which)
                )
                .create();
    }

    private void onSiblingSelected(ArrayAdapter adapter, DialogInterface dialog, int which) {
        if (adapter == null)
            return;

        ContentValues session = (ContentValues) adapter.getItem(which);
        if (session == null)
            return;

        String uuid = session.getAsString(EntityColumns.UUID);
        if (uuid == null) {
            return;
        }

        // The chosen sibling opens through a sessions meglink built from its uuid, not as full
        // screen. A missing adapter, row or uuid does nothing.
        Meglink meglink = new Meglink("meglink://sessions/" + uuid);
        meglink.setShowAsFullScreen(false);

        FragmentLauncher.handleMeglink((Activity) context, meglink);
    }
}
