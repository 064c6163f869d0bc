package com.sollezo.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.firebase.FirebaseMessagingDevice;

/**
 * The system's part of a push, for the start and the tests: an FCM data message reaches the
 * device (the Play services stand-in, stubs.firebase.FirebaseMessagingDevice), whose broadcast
 * the library's receiver turns into a start of the app's messaging service; the system then runs
 * the service that was started, as Android does (Robolectric records starts but runs nothing).
 */
public final class PushHost {

    private PushHost() {
    }

    /**
     * Delivers the data message (a JSON object of strings) to this device and runs the messaging
     * service it starts. False when nothing reached the app (it has no FCM token yet).
     */
    public static boolean receive(String json) throws Exception {
        JSONObject payload = new JSONObject(json);
        Map<String, String> data = new LinkedHashMap<>();
        for (java.util.Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, payload.getString(key));
        }
        if (!FirebaseMessagingDevice.deliver(RuntimeEnvironment.getApplication(), data)) {
            return false;
        }
        return runStartedService(5000);
    }

    /**
     * Runs the main looper until the app has started a service (its messaging service, from a
     * background thread of the library), then creates and starts it as the system does and lets
     * its work and the broadcasts it sends run. False when no service was started in time.
     */
    public static boolean runStartedService(long waitMillis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + waitMillis;
        Intent started = null;
        ResolveInfo info = null;
        while (info == null) {
            started = shadowOf(app).getNextStartedService();
            if (started == null) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
                continue;
            }
            // A service the manifest doesn't declare (a library's, whose manifest is not merged)
            // is not started by the system either.
            info = app.getPackageManager().resolveService(started, 0);
            if (info != null) {
                break;
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
        Robolectric.buildService(type, started).create().startCommand(0, 1);
        // The service handles the message on a thread of its own and broadcasts it to the app.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }
}
