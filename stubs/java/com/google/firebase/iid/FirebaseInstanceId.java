/*
 * Stand-in for firebase-iid's FirebaseInstanceId (20.1.5), whose token comes from Google Play
 * services and Google's servers, which can't be had here. Same class, same getInstance() and
 * getInstanceId(); being on the class path before the library, this class is the one the app's
 * GCMTokenHelper gets.
 *
 * The device's instance: an id and a registration token made once per installation and kept in
 * the app's data (shared preferences "stubs.firebase.iid"), as Play services keeps them; a new
 * installation (cleared data) gets a new token. The messages sent to a token reach the app
 * through stubs.firebase.FirebaseMessagingDevice.
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "stubs.firebase.iid";
    private static final String KEY_ID = "id";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final Application application;

    private FirebaseInstanceId(Application application) {
        this.application = application;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        Application application = currentApplication();
        if (instance == null || instance.application != application) {
            instance = new FirebaseInstanceId(application);
        }
        return instance;
    }

    /** The instance id and token, made on the first call of an installation. */
    public Task<InstanceIdResult> getInstanceId() {
        final String id;
        final String token;
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences preferences = application.getSharedPreferences(PREFERENCES, 0);
            if (!preferences.contains(KEY_TOKEN)) {
                String newId = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
                preferences.edit()
                        .putString(KEY_ID, newId)
                        .putString(KEY_TOKEN, newId + ":APA91b" + UUID.randomUUID().toString().replace("-", ""))
                        .commit();
            }
            id = preferences.getString(KEY_ID, null);
            token = preferences.getString(KEY_TOKEN, null);
        }
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }

    /** The token of this installation, or null before the app asked for one. */
    public String getToken() {
        return application.getSharedPreferences(PREFERENCES, 0).getString(KEY_TOKEN, null);
    }

    /** The app's application object, which the library takes from FirebaseApp. */
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No application is running", e);
        }
    }
}
