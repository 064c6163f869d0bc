package com.sollezo.nativenetworking;

import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Helpers for the networking tests: a current event, and fresh singletons that FreshApplication
 * does not clear. Robolectric gives each test a new application (and a new user database file),
 * while the project's getInstance() singletons are static and would keep the previous test's
 * context.
 */
public final class NetworkingTestSupport {

    public static final String EVENT_UUID = "event-expo";

    private NetworkingTestSupport() {
    }

    /**
     * Drops the static "instance" of each class, so the next getInstance() builds a new one.
     */
    public static void resetSingletons(Class<?>... classes) throws Exception {
        for (Class<?> clazz : classes) {
            Field field = clazz.getDeclaredField("instance");
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Makes a two-day event in Berlin time the current event.
     */
    public static Event setCurrentEvent() {
        return setCurrentEvent(EVENT_UUID);
    }

    /**
     * The same event under the given uuid (the sample expo's key, for the API stand-in).
     */
    public static Event setCurrentEvent(String uuid) {
        Event event = new Event("expo", uuid, "1820905200", 1820905200000L, "1821024000", 1821024000000L,
                null, null, "Sample Expo", "Berlin", "Europe/Berlin", Event.EventAccessibilityStatus.Accessible);
        EventsManager.getInstance().setCurrentEvent(event);
        return event;
    }
}
