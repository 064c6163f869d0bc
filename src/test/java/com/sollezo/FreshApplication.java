package com.sollezo;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.EventsListActivity;
import com.sollezo.nativenetworking.communication.VolleyNetworkQueue;
import com.squareup.leakcanary.internal.LeakCanaryInternals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ThreadPoolExecutor;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's application for tests that create it more than once in one run
 * (@Config(application = FreshApplication.class)). Robolectric gives every test a new application
 * and data folder, but the app's singletons are static and would keep the previous test's context,
 * databases and state; LeakCanary refuses a second install. Both are cleared before the app starts.
 */
public class FreshApplication extends MultiEventsApplication {

    private static final String[] SINGLETONS = {
            // The beacon SDK's service runs once per process.
            "com.dalronor.sdk.bootstrapper.DalronorApplicationBootstrapper",
            "com.sollezo.ApplicationManager",
            "com.sollezo.beacons.BeaconsManager",
            "com.sollezo.eventsmanager.EventsManager",
            "com.sollezo.favorites.FavoritesManager",
            "com.sollezo.favorites.NotesManager",
            "com.sollezo.favorites.SessionReminderManager",
            "com.sollezo.favorites.sync.SyncManager",
            "com.sollezo.inbox.message.MessageManager",
            "com.sollezo.menu.MenuManager",
            "com.sollezo.nativenetworking.NetworkingManager",
            "com.sollezo.nativenetworking.NetworkStateManager",
            "com.sollezo.nativenetworking.communication.VolleyNetworkQueue",
            "com.sollezo.nativenetworking.database.AttendeeQueries",
            "com.sollezo.nativenetworking.database.AttendeeSectionQueries",
            "com.sollezo.nativenetworking.database.MeetingQueries",
            "com.sollezo.nativenetworking.database.MessageQueries",
            "com.sollezo.nativenetworking.messaging.NetworkingMessagingManager",
            "com.sollezo.packagemanager.PackageManager",
            "com.sollezo.permissions.PermissionsManager",
            "com.sollezo.provider.DatabaseHelper",
            "com.sollezo.push.sync.SyncMessagesManager",
            "com.sollezo.scan.ScansManager",
            "com.sollezo.scan.ScansExportManager",
            "com.sollezo.scan.database.ScansQueries",
            "com.sollezo.user_database.CalendarEntriesQueries",
            "com.sollezo.user_database.UserDatabaseHelper",
            "com.sollezo.user_database.UserDatabaseQueries",
            "com.sollezo.utils.ShortcutsManager",
            "com.sollezo.utils.StorageUtils",
    };

    @Override
    public void onCreate() {
        forgetPreviousTest();
        LeakCanaryInternals.installedRefWatcher = null;
        forgetFileProviderFolders();
        for (String className : SINGLETONS) {
            clearSingleton(className);
        }
        super.onCreate();
        keepTheTestJvmOnBackgroundCrashes();
    }

    /** The crash handler the app installed, which the main thread keeps. */
    public static Thread.UncaughtExceptionHandler appHandler;

    /**
     * The app's crash handler ends the process (System.exit), which here is the JVM of every test
     * class: an exception on a background thread, possibly one an earlier test left running, is
     * printed instead. The main thread keeps the app's handler.
     */
    private static void keepTheTestJvmOnBackgroundCrashes() {
        appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread main = Thread.currentThread();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            if (thread == main && appHandler != null) {
                appHandler.uncaughtException(thread, error);
            } else {
                System.err.println("Uncaught exception on " + thread.getName() + ":");
                error.printStackTrace();
            }
        });
    }

    /**
     * androidx's FileProvider keeps, in a static cache, the folders it resolved for the first app
     * that asked: those of the previous test's data folder, where none of this test's files are.
     */
    private static void forgetFileProviderFolders() {
        try {
            Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            synchronized (cache.get(null)) {
                ((java.util.Map<?, ?>) cache.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends what the previous test of this JVM left behind. Its activities and fragments are never
     * destroyed and stay subscribed to the default EventBus, where they would answer this test's
     * broadcasts with their own activity (re-creating singletons on it, or moving the networking
     * stages on); its background work (the bundled content still unpacking, a task, a Volley
     * request) would finish into this test's singletons. Its requests are cancelled, its tasks
     * awaited and their answers run while the old singletons are still there; then the app gets a
     * new default EventBus.
     */
    public static void forgetPreviousTest() {
        try {
            Field queueInstance = VolleyNetworkQueue.class.getDeclaredField("instance");
            queueInstance.setAccessible(true);
            Object queue = queueInstance.get(null);
            if (queue != null) {
                Field requestQueue = VolleyNetworkQueue.class.getDeclaredField("requestQueue");
                requestQueue.setAccessible(true);
                ((RequestQueue) requestQueue.get(queue)).cancelAll(request -> true);
                ((RequestQueue) requestQueue.get(queue)).stop();
            }
            long end = System.currentTimeMillis() + 30000;
            int quiet = 0;
            while (quiet < 3 && System.currentTimeMillis() < end) {
                boolean idle = isIdle(AsyncTask.THREAD_POOL_EXECUTOR);
                quiet = idle ? quiet + 1 : 0;
                Thread.sleep(20);
            }
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException e) {
                // the old screens' answers may fail without their test; they are gone next
            }
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isIdle(Object executor) {
        if (!(executor instanceof ThreadPoolExecutor)) {
            return true;
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /**
     * Waits until the launcher has unpacked the bundled events content (on the first start it does
     * so in the background) and returns the event with the identifier.
     */
    public static Event waitForBundledEvent(EventsListActivity launcher, String identifier) throws InterruptedException {
        Event event = null;
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            event = EventsManager.getInstance().getEventWithIdentifier(identifier);
            if (!launcher.isPerformingAppContentUpdate() && event != null && event.getConfiguration("android_general") != null) {
                break;
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return EventsManager.getInstance().getEventWithIdentifier(identifier);
    }

    /**
     * Nulls the static fields that hold the class's own instance.
     */
    private static void clearSingleton(String className) {
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return;
        }
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == type) {
                try {
                    field.setAccessible(true);
                    field.set(null, null);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
