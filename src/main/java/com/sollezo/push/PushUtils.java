/*
 * Reads and writes per-event push settings in the app's shared preferences: a flag saying whether
 * the current event's SNS topic has been subscribed, and the topic name itself. Every method first
 * resolves the current event from EventsManager and builds its key by joining the event's string
 * form with a constant from AWSConfiguration, so each event keeps its own values. A null context
 * or no current event makes the getters return false or null and the setters do nothing.
 */
package com.sollezo.push;

import android.content.Context;

import com.sollezo.ApplicationManager;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.push.amazon.AWSConfiguration;

public class PushUtils {

    /**
     * Has the Event SNS Topic been registered yet?
     *
     * @return true if the current event's sns topic has been registered.
     */
    public static boolean isEventSNSTopicRegistered(Context context) {
        if (context == null) {
            return false;
        }
        final Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent == null) {
            return false;
        }
        // Defaults to false when nothing was stored for this event, so a newly selected event
        // counts as not yet subscribed.
        return ApplicationManager.getInstance(context).getAppSharedPreferences()
                .getBoolean(currentEvent + AWSConfiguration.SHARED_PREFS_REGISTERED_TO_EVENT_SNS_TOPIC, false);
    }

    /**
     * Stores whether the event SNS topic is registered.
     */
    public static void setEventSNSTopicRegistered(Context context, boolean registered) {
        if (context == null) {
            return;
        }
        final Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent == null) {
            return;
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this sees the new flag.
        ApplicationManager.getInstance(context).getAppSharedPreferences().edit()
                .putBoolean(currentEvent + AWSConfiguration.SHARED_PREFS_REGISTERED_TO_EVENT_SNS_TOPIC, registered).apply();
    }

    /**
     * Get the event SNS topic or null if not set/visited event
     */
    public static String getEventSNSTopic(Context context) {
        if (context == null) {
            return null;
        }
        final Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent == null) {
            return null;
        }

        // Null means no topic was stored for the current event.
        return ApplicationManager.getInstance(context).getAppSharedPreferences()
                .getString(currentEvent + AWSConfiguration.SHARED_PREFS_EVENT_SNS_TOPIC, null);
    }

    /**
     * Sets the event SNS topic name.
     */
    public static void setEventSNSTopic(Context context, String snsTopic) {
        if (context == null) {
            return;
        }
        final Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent == null) {
            return;
        }
        ApplicationManager.getInstance(context).getAppSharedPreferences().edit()
                .putString(currentEvent + AWSConfiguration.SHARED_PREFS_EVENT_SNS_TOPIC, snsTopic).apply();
    }

}
