/*
 * Converts epoch milliseconds into calendars, day boundaries and localized date and time strings.
 * The time zone usually comes from the current event held by EventsManager, with several methods
 * falling back to the device default zone. Formatting combines the device settings (system date
 * format and 12/24-hour preference) with the locale from LocalizationManager. bulkAddToCalendar
 * copies favorited sessions into the device calendar: for each session it builds event values,
 * then either updates the event whose id CalendarEntriesQueries stored earlier or inserts a new
 * event and records the mapping. addToCalendar instead hands a single event to a calendar app
 * through an insert intent.
 */
package com.sollezo.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.sollezo.LocalizationManager;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.user_database.CalendarEntriesQueries;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DateTimeUtils {

    /**
     * Clears only the minutes, seconds and milliseconds, so the result is the start of the hour in
     * the resolved zone. For example, 14:37:12.500 becomes 14:00:00.000 on the same day.
     */
    public static Calendar getStartOfTime(long timeInMillis) {
        Calendar calendar = parseDatabaseTimeToCalendar(timeInMillis);

        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    /**
     * The instant itself never changes. Only the zone used to read its fields does: the current
     * event's zone if an event is set, otherwise the device default.
     */
    public static Calendar parseDatabaseTimeToCalendar(long time) {
        TimeZone defaultTimeZone = TimeZone.getDefault();
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) defaultTimeZone = currentEvent.getTimeZone();

        Calendar calendar = Calendar.getInstance(defaultTimeZone);
        calendar.setTimeInMillis(time);

        return calendar;
    }

    /**
     * Long.parseLong throws NumberFormatException for null or non-numeric text, so callers must
     * pass a decimal epoch-millis string.
     */
    public static Calendar parseDatabaseTimeToCalendar(String time) {
        return parseDatabaseTimeToCalendar(Long.parseLong(time));
    }

    /**
     * Formats with the minute-precision pattern in the resolved zone, because it passes false for
     * into24Hours.
     */
    public static String getFormattedTime(Context context, long timeInMillis) {
        Calendar calendarTime = DateTimeUtils.parseDatabaseTimeToCalendar(
                Long.toString(
                        timeInMillis));

        return calendarTime != null ? getFormattedTime(context, calendarTime, false) : null;
    }

    /**
     * into24Hours actually selects the hour-only pattern. The 12- or 24-hour clock always follows
     * the device setting. For 14:37 on a 12-hour device in an English locale, false gives "02:37
     * PM" and true gives "02:00 PM".
     */
    public static String getFormattedTime(Context context, Calendar calendar, boolean into24Hours) {
        String timePattern = into24Hours ? getHourPattern(context) : getTimePattern(context);
        SimpleDateFormat simpleDateFormatter = new SimpleDateFormat(timePattern, LocalizationManager.getLocale(context));

        // Formats in the calendar's own zone rather than the JVM default, so the text matches the
        // fields the caller sees on the calendar.
        if (calendar.getTimeZone() != null) simpleDateFormatter.setTimeZone(calendar.getTimeZone());

        return simpleDateFormatter.format(new Date(calendar.getTimeInMillis()));
    }

    /**
     * Uses only the zone it is given, so the current event's zone plays no part here.
     */
    public static String getTimezoneFormattedTime(Context context, long timeInMillis, TimeZone timeZone) {
        Calendar calendarTime = Calendar.getInstance(timeZone);
        calendarTime.setTimeInMillis(timeInMillis);

        return getFormattedTime(context, calendarTime, false);
    }

    /**
     * getThe Date with format specified in the settings of the device
     */
    public static String getFormattedDate(Context context, long dateTimeInMillis, TimeZone timeZone) {
        SimpleDateFormat dateFormat = getSystemDateFormat(context);
        // Replaces the event zone that getSystemDateFormat may already have applied, so the
        // caller's zone decides which date is shown.
        dateFormat.setTimeZone(timeZone);

        return dateFormat.format(new Date(dateTimeInMillis));
    }

    /**
     * Uses the user's date pattern from system settings when one is set. Otherwise it falls back
     * to the medium date style for the app locale. Either way the formatter is built with the app
     * locale.
     */
    private static SimpleDateFormat getSystemDateFormat(Context context) {
        String dateFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);

        SimpleDateFormat dateTimeFormat;
        if (TextUtils.isEmpty(dateFormat)) dateTimeFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, LocalizationManager.getLocale(context));
        else dateTimeFormat = new SimpleDateFormat(dateFormat, LocalizationManager.getLocale(context));

        // Without a current event the formatter keeps its default zone, so dates then render in
        // the device zone.
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) dateTimeFormat.setTimeZone(currentEvent.getTimeZone());

        return dateTimeFormat;
    }

    /**
     * Parses with the same format that getFormattedDate uses, so its output can be parsed back,
     * though only to date precision. The result is midnight of that date in the formatter's zone.
     */
    public static long getFormattedDateInMillis(Context context, String formattedDate) {
        SimpleDateFormat dateFormat = getSystemDateFormat(context);

        try {
            return dateFormat.parse(formattedDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A parse failure returns 0, which callers cannot tell apart from the epoch itself.
        return 0;
    }

    /**
     * getThe Date with format specified in the settings of the device
     */
    public static String getFormattedDate(Context context, long dateTimeInMillis) {
        // Uses the current event's zone when one is set, otherwise the device zone.
        return getSystemDateFormat(context).format(new Date(dateTimeInMillis));
    }

    public static boolean is12HoursFormat(Context context) {
        return !android.text.format.DateFormat.is24HourFormat(context);
    }

    /**
     * Returns silently when the write-calendar permission check fails. The context is cast to
     * Activity to start the intent, so a non-Activity context throws ClassCastException. A null
     * calendar puts a null extra for that time.
     */
    public static void addToCalendar(Context context, Calendar startTimeCalendar, Calendar endTimeCalendar, String title, String location, String description, Fragment caller) {
        if (!AndroidPermissionsUtils.isWriteCalendarPermissionGranted(context, caller)) return;

        Intent i = new Intent(Intent.ACTION_INSERT);
        i.setData(CalendarContract.Events.CONTENT_URI);
        i.putExtra(CalendarContract.Events.DESCRIPTION, description);
        i.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTimeCalendar != null ? Long.valueOf(startTimeCalendar.getTimeInMillis()) : null);
        i.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTimeCalendar != null ? Long.valueOf(endTimeCalendar.getTimeInMillis()) : null);
        i.putExtra(CalendarContract.Events.TITLE, title);
        i.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        ((Activity) context).startActivityForResult(i, 0);
    }

    /**
     * An exception anywhere outside the per-session inner try shows the error toast. The success
     * toast appears even when some sessions were skipped.
     */
    public static void bulkAddToCalendar(Context context) {
        try {
            Cursor cursor = DBQueriesProvider.getFavoritesQueryForEntity(context, DatabaseEntityHelper.DatabaseEntityAliases.SESSION)
                    .toCursor(context);

            if (cursor == null) return;
            if (cursor.getCount() < 1) {
                cursor.close();
                return;
            }

            List<ContentValues> valuesList = new ArrayList<>();
            // The do-while is only reached once the count check has ensured at least one row
            // exists.
            cursor.moveToFirst();
            do {
                ContentValues cv = new ContentValues();
                // Copies each row into ContentValues so the cursor can be closed before the
                // calendar provider is queried.
                DatabaseUtils.copyCursorToContentValues(cursor, cv);
                valuesList.add(cv);
            } while (cursor.moveToNext());
            cursor.close();

            CalendarEntriesQueries query = CalendarEntriesQueries.getInstance(context);

            for (ContentValues cv : valuesList) {
                if (cv == null) continue;

                String entityUuid = cv.getAsString(EntityColumns.UUID);
                String strtTimeEpoch = cv.getAsString(EntityColumns.START_TIME_EPOCH);

                String endTimeEpoch = cv.getAsString(EntityColumns.END_TIME_EPOCH);

                // Sessions missing either a start or an end epoch are skipped and produce no
                // calendar entry.
                if (TextUtils.isEmpty(strtTimeEpoch) || TextUtils.isEmpty(endTimeEpoch)) continue;

                ContentValues calendarValues = buildCalendarEventValues(context, cv);

                // This is the calendar event id stored by an earlier export of the same session,
                // or empty if none was stored.
                String calendarEventId = query.getCalendarEventId(entityUuid);

                // The update path needs both the permission and a stored id. Otherwise the event
                // is inserted directly, and a failing insert falls to the outer catch and the
                // error toast.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED && !TextUtils.isEmpty(calendarEventId)) {
                    Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.valueOf(calendarEventId));
                    ContentResolver cr = context.getContentResolver();

                    try {
                        // Checks that the stored event still exists in the provider. If it is
                        // gone, it is reinserted and the old mapping is replaced: the delete then
                        // insert keeps a single id per session.
                        Cursor eventCursor = cr.query(CalendarContract.Events.CONTENT_URI, new String[] { CalendarContract.Events._ID }, " _id = ? ", new String[] { calendarEventId }, null);
                        if (eventCursor != null && eventCursor.getCount() > 0) context.getContentResolver().update(updateUri, calendarValues, null, null);
                        else {
                            Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, calendarValues);
                            if (uri != null) {
                                // The last path segment of the inserted event URI is the new
                                // event's row id.
                                String localCalendarId = uri.getLastPathSegment();
                                query.delete(entityUuid);
                                query.insert(entityUuid, localCalendarId);
                            }
                        }
                        if (eventCursor != null) eventCursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, calendarValues);
                    if (uri != null) query.insert(entityUuid, uri.getLastPathSegment());
                }
            }

            Toast.makeText(context, LocalizationManager.getString("added_to_calendar"), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Toast.makeText(context, LocalizationManager.getString("error_updating"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the id of the first calendar flagged IS_PRIMARY "1". If none is flagged, it returns
     * the last calendar listed, and 1 when the query yields no cursor or no rows. For example,
     * rows (3,"0"),(5,"1") give 5, and rows (3,"0"),(4,"0") give 4.
     */
    private static int getPrimaryCalendarId(Context context) {
        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.OWNER_ACCOUNT, CalendarContract.Calendars.IS_PRIMARY }, null, null, null);
        if (cursor == null) return 1;
        if (cursor.moveToFirst()) {
            long id;
            do {
                // The column indexes follow the projection order: 0 is the id, 2 the display name
                // and 4 the primary flag.
                String calName = cursor.getString(2);
                id = cursor.getLong(0);

                String calendar = cursor.getString(4);
                Log.e("Calendar Id : ", id + " : " + calName + " : " + calendar);

                if ("1".equals(calendar) ) {
                    cursor.close();
                    return (int) id;
                }
            } while (cursor.moveToNext());

            // no primary calendar found: fall back to the last one listed
            cursor.close();
            return (int) id;
        }
        cursor.close();
        return 1;
    }

    private static String getTimePattern(Context context) {
        // Gives "hh:mm a" with an AM/PM marker on 12-hour devices and "HH:mm" otherwise.
        return is12HoursFormat(context) ? "hh:mm a" : "HH:mm";
    }

    private static String getHourPattern(Context context) {
        // Keeps the hour but prints the minutes as a literal "00".
        return is12HoursFormat(context) ? "hh:00 a" : "HH:00";
    }

    /**
     * Prefixes the weekday name with a comma and space to the system-format date, for example
     * "Monday, " followed by the date.
     */
    public static String getWeekdayAndMediumFormattedDate(Context context, long time) {
        SimpleDateFormat weekdayFormatter = new SimpleDateFormat("EEEE, ", LocalizationManager.getLocale(context));
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        // Matches the zone that getFormattedDate uses, so the weekday always belongs to the same
        // calendar date.
        if (currentEvent != null) weekdayFormatter.setTimeZone(currentEvent.getTimeZone());

        return weekdayFormatter.format(new Date(time)) + getFormattedDate(context, time);
    }

    /**
     * Returns 0L when no event is set. It does not fall back to the device zone the way
     * getStartOfCurrentDayInMillis does.
     */
    public static Long getStartOfDay(long dayTimeMillis) {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        if (currentEvent != null) {
            Calendar dateDayCalendar = Calendar.getInstance(currentEvent.getTimeZone());
            dateDayCalendar.setTimeInMillis(dayTimeMillis);
            dateDayCalendar.set(Calendar.HOUR_OF_DAY, 0);
            dateDayCalendar.set(Calendar.MINUTE, 0);
            dateDayCalendar.set(Calendar.SECOND, 0);
            dateDayCalendar.set(Calendar.MILLISECOND, 0);

            return dateDayCalendar.getTimeInMillis();
        } else {
            return 0L;
        }
    }

    /**
     * Returns the last millisecond of the day (23:59:59.999) in the event zone, or 0L when no
     * event is set.
     */
    public static Long getEndOfDay(long dayTimeMillis) {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        if (currentEvent != null) {
            Calendar dateDayCalendar = Calendar.getInstance(currentEvent.getTimeZone());
            dateDayCalendar.setTimeInMillis(dayTimeMillis);
            dateDayCalendar.set(Calendar.HOUR_OF_DAY, 23);
            dateDayCalendar.set(Calendar.MINUTE, 59);
            dateDayCalendar.set(Calendar.SECOND, 59);
            dateDayCalendar.set(Calendar.MILLISECOND, 999);

            return dateDayCalendar.getTimeInMillis();
        } else {
            return 0L;
        }
    }

    /**
     * Does the same as the single-argument version, but with an explicit zone, so it works without
     * a current event.
     */
    public static Long getEndOfDay(long dayTimeMillis, TimeZone timeZone) {
        Calendar dateDayCalendar = Calendar.getInstance(timeZone);
        dateDayCalendar.setTimeInMillis(dayTimeMillis);
        dateDayCalendar.set(Calendar.HOUR_OF_DAY, 23);
        dateDayCalendar.set(Calendar.MINUTE, 59);
        dateDayCalendar.set(Calendar.SECOND, 59);
        dateDayCalendar.set(Calendar.MILLISECOND, 999);

        return dateDayCalendar.getTimeInMillis();
    }

    /**
     * Runs getPrimaryCalendarId, and so one calendar query, for every session. The location comes
     * from the ROW_BOTTOM column, and the description is the session's export text.
     */
    private static ContentValues buildCalendarEventValues(Context context, ContentValues cv) {
        int calendarId = getPrimaryCalendarId(context);
        String title = cv.getAsString(EntityColumns.TITLE);
        String strtTimeEpoch = cv.getAsString(EntityColumns.START_TIME_EPOCH);
        String endTimeEpoch = cv.getAsString(EntityColumns.END_TIME_EPOCH);
        String location = cv.getAsString(EntityColumns.ROW_BOTTOM);
        String description = ShareUtils.getSessionExportData(context, cv, 0);
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        // The event timezone is null when no current event is set.
        String timezone = currentEvent != null ? currentEvent.getTimeZone().getID() : null;

        ContentValues cvalues = new ContentValues();
        // The start and end are stored as the session's epoch strings, exactly as they appear in
        // its row.
        cvalues.put(CalendarContract.Events.DTSTART, strtTimeEpoch);
        cvalues.put(CalendarContract.Events.DTEND, endTimeEpoch);
        cvalues.put(CalendarContract.Events.TITLE, title);
        cvalues.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        cvalues.put(CalendarContract.Events.EVENT_LOCATION, location);
        cvalues.put(CalendarContract.Events.EVENT_TIMEZONE, timezone);
        cvalues.put(CalendarContract.Events.DESCRIPTION, description);

        return cvalues;
    }

    /**
     * Produces "date (time) " with a trailing space, both in the given zone, for example "Mar 4,
     * 2021 (02:37 PM) ".
     */
    public static String fromMillisToDate(Context context, long millis, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(millis);

        String time = DateTimeUtils.getFormattedTime(context, calendar, false);
        SimpleDateFormat formatter = getSystemDateFormat(context);
        // Overrides the event zone that getSystemDateFormat may have applied, so the date and the
        // time use the same zone.
        formatter.setTimeZone(calendar.getTimeZone());

        return formatter.format(new Date(calendar.getTimeInMillis())).concat(" (").concat(time).concat(") ");
    }

    /**
     * Returns midnight of today in the event zone, or in the device zone when no event is set.
     */
    public static long getStartOfCurrentDayInMillis() {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        TimeZone timeZone = TimeZone.getDefault();
        if (currentEvent != null) timeZone = currentEvent.getTimeZone();
        Calendar currentDayStart = Calendar.getInstance(timeZone);
        currentDayStart.setTimeInMillis(System.currentTimeMillis());
        currentDayStart.set(Calendar.HOUR_OF_DAY, 0);
        currentDayStart.set(Calendar.MINUTE, 0);
        currentDayStart.set(Calendar.SECOND, 0);
        currentDayStart.set(Calendar.MILLISECOND, 0);

        return currentDayStart.getTimeInMillis();
    }

    public static long getEndOfCurrentDayInMillis() {
        // Adds one calendar day to the start of today in the same zone, giving the start of
        // tomorrow. The result is not the 23:59:59.999 value that getEndOfDay returns.
        Calendar nextDayStart = parseDatabaseTimeToCalendar(getStartOfCurrentDayInMillis());
        // Adding a calendar day rather than 24 hours keeps the result at midnight even across a
        // daylight-saving change. The parse uses the same zone resolution as the start of day.
        nextDayStart.add(Calendar.DAY_OF_MONTH, 1);
        return nextDayStart.getTimeInMillis();
    }
}
