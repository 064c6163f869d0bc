/*
 * Schedules and cancels reminder alarms for sessions marked as favorites. A session being selected
 * goes through updateSessionReminder to createSessionReminder, which stores a random notification
 * id for its UUID, reads the session row to find its start time, and sets an AlarmManager alarm
 * that fires a broadcast to SessionNotificationReceiver. The singleton keeps two in-memory maps
 * keyed by session UUID, one for notification ids and one for pending intents, which
 * deleteSessionReminder later uses to send a reminder broadcast and cancel alarms. Neither map is
 * persisted, so they hold only what was created during the current process.
 */
package com.sollezo.favorites;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.receiver.SessionNotificationReceiver;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.DateTimeUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

public class SessionReminderManager {

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile SessionReminderManager instance;

    /**
     * Held weakly; several methods return early when it has been cleared.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Notification id per session UUID, drawn from 0 to 999 in createSessionReminder and used both
     * as the PendingIntent request code and as the id in the reminder broadcast.
     */
    private HashMap<String, Integer> reminderIds;
    /**
     * The PendingIntent last handed to AlarmManager for each session UUID, kept so that
     * deleteSessionReminder can pass it to cancel.
     */
    private HashMap<String, PendingIntent> pendingIntents;

    private SessionReminderManager(Context context) {

        reminderIds = new HashMap<>();
        pendingIntents = new HashMap<>();

        contextRef = new WeakReference<>(context);
    }

    public static SessionReminderManager getInstance(Context context) {

        if (instance == null) {
            synchronized (SessionReminderManager.class) {
                if (instance == null) {
                    // Only the application context is stored, and the context passed on any later
                    // call is ignored once the instance exists.
                    instance = new SessionReminderManager(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    public boolean isSessionRemindersEnabled() {
        return CurrentEventConfigurationProvider.isSessionRemindersEnabled();
    }

    public void createSessionReminder(String sessionUuid) {

        // Each call draws a new id and replaces any earlier one for the same UUID; the id must be
        // in the map first because scheduleSessionReminder reads it back and unboxes it into an
        // int.
        reminderIds.put(sessionUuid, new Random().nextInt(1000));
        scheduleSessionReminder(sessionUuid);
    }

    /**
     * Takes a comma-separated list of UUIDs, so "a,b" handles both sessions, while a single UUID
     * without commas is handled as a one-element list.
     */
    public void deleteSessionReminder(String sessionUuidList) {

        if(contextRef.get() == null) {
            return;
        }

        if(sessionUuidList == null) {
            return;
        }

        String [] sessionUuids = sessionUuidList.split(",");

        AlarmManager alarmManager = (AlarmManager) contextRef.get().getSystemService(Context.ALARM_SERVICE);

        for(String sessionUuid : sessionUuids) {

            // The broadcast goes out only for sessions that were given an id in this process, and
            // that id stays in reminderIds after deletion.
            if (reminderIds != null && sessionUuid != null && reminderIds.get(sessionUuid) != null) {
                BroadcastUtils.sendSessionReminderBroadcast(contextRef.get(), reminderIds.get(sessionUuid));
            }

            if (pendingIntents != null) {
                PendingIntent pendingIntent = pendingIntents.get(sessionUuid);
                if (pendingIntent != null) {
                    // The stored PendingIntent is cancelled, and its entry is then dropped so that
                    // a second delete for the same UUID finds nothing to cancel.
                    alarmManager.cancel(pendingIntent);
                }

                if (pendingIntents.containsKey(sessionUuid)) {
                    pendingIntents.remove(sessionUuid);
                }
            }
        }
    }

    public void deleteSesssionReminders() {
        if(contextRef.get() == null) {
            return;
        }

        // Uses the favorites' session UUIDs in the same comma-separated format that
        // deleteSessionReminder splits.
        String sessionIdList = FavoritesManager.getInstance(contextRef.get()).getFavoritesUuids(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        deleteSessionReminder(sessionIdList);
    }

    /**
     * Receives an item's new favorite state and acts only when reminders are enabled in the event
     * configuration and the entity is a session, creating a reminder on select and deleting it on
     * unselect.
     */
    void updateSessionReminder(DatabaseEntityHelper.DatabaseEntityAliases entityType, boolean selected, String itemUuid) {

        if(entityType == null) {
            return;
        }

        if (!isSessionRemindersEnabled()) {
            return;
        }

        if (!DatabaseUtils.isSessionEntity(entityType)) {
            return;
        }

        if (selected) {
            SessionReminderManager.getInstance(contextRef.get()).createSessionReminder(itemUuid);
        } else {
            SessionReminderManager.getInstance(contextRef.get()).deleteSessionReminder(itemUuid);
        }
    }

    private void scheduleSessionReminder(String sessionUuid) {

        // Queries the single session row whose UUID column matches; when the cursor is null,
        // nothing is scheduled.
        Cursor cursor = DBQueriesProvider.getSessionQuery(contextRef.get(), null, sessionUuid, EntityColumns.UUID).toCursor(contextRef.get());
        if(cursor == null) {
            return;
        }

        if (cursor.moveToFirst()) {

            ContentValues contentValues = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, contentValues);

            String startTimeEpoch = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH));
            String sessionName = cursor.getString(cursor.getColumnIndex(EntityColumns.TITLE));

            if (!TextUtils.isEmpty(startTimeEpoch)) {
                // The start time is stored as an epoch-millisecond string, because it is compared
                // directly with System.currentTimeMillis.
                long sessionTime = Long.parseLong(startTimeEpoch);
                long currentTime = System.currentTimeMillis();

                // Sessions that have already started get no alarm, but one starting within the
                // interval still does: a 10:00 start, a 15-minute interval and a 9:50 current time
                // give a 9:45 trigger, which is already past.
                if (sessionTime >= currentTime) {
                    // remind the configured number of minutes before the session starts
                    Calendar sessionCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(startTimeEpoch);
                    sessionCalendar.add(Calendar.MINUTE, -CurrentEventConfigurationProvider.getSessionReminderInterval());
                    createReminderAlarm(contextRef.get(), sessionCalendar.getTimeInMillis(), sessionName, reminderIds.get(sessionUuid), sessionUuid);
                }
            }
        }
        // Reached whether or not a row was found, so the cursor is closed on both paths.
        cursor.close();
    }

    /**
     * Builds the intent that SessionNotificationReceiver receives, with extras for the session
     * name, notification id, UUID and the current event's name and icon. The event UUID and
     * identifier are added only when there is a current event.
     */
    private void createReminderAlarm(Context context, long timeInMillis, String sessionName, int notificationId, String sessionUuid) {
        Intent notificationIntent = new Intent(context, SessionNotificationReceiver.class);
        notificationIntent.putExtra("NOTIFICATION_SESSION_NAME", sessionName);
        notificationIntent.putExtra("NOTIFICATION_SESSION_ID", notificationId);

        if (EventsManager.getInstance().getCurrentEvent() != null) {
            notificationIntent.putExtra("NOTIFICATION_SESSION_EVENT_UUID", EventsManager.getInstance().getCurrentEvent().getUuid());
        }

        notificationIntent.putExtra("NOTIFICATION_SESSION_UUID", sessionUuid);
        notificationIntent.putExtra("NOTIFICATION_SESSION_EVENT_NAME", CurrentEventConfigurationProvider.getEventDisplayName());

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if(currentEvent != null) {
            notificationIntent.putExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER", currentEvent.getIdentifier());
        }
        notificationIntent.putExtra("NOTIFICATION_SESSION_EVENT_ICON", CurrentEventConfigurationProvider.getEventIconFilePath());
        notificationIntent.setAction("PUSH_NOTIFICATION_ACTION_RECEIVE");
        // The session data URI is part of Intent.filterEquals, so the intents for two sessions
        // differ even when their request codes are equal.
        notificationIntent.setData(Uri.fromParts("session", String.valueOf(sessionUuid), null));

        // one pending intent per session, so that reminders do not replace each other
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP fires at wall-clock time and wakes the device; with FLAG_UPDATE_CURRENT, a
        // matching existing pending intent keeps its identity and gets the new extras.
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);

        // Re-created if absent so the put below always has a map.
        if(pendingIntents == null)
            pendingIntents = new HashMap<>();

        pendingIntents.put(sessionUuid, pendingIntent);
    }
}
