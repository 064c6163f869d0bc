/*
 * Builds the app's file paths from one base directory: the internal files directory normally, or
 * external storage in testing mode or when external storage is enabled. Instance paths start with
 * the base plus the application package, and the rest append fixed suffixes. setContext must be
 * called before any instance path method, since each one reads the context reference.
 */
package com.sollezo.utils;

import android.content.Context;
import android.os.Environment;

import com.sollezo.ApplicationManager;
import com.sollezo.MultiEventsApplication;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;

import java.io.File;
import java.lang.ref.WeakReference;

public class StorageUtils {

    private WeakReference<Context> contextRef;

    private static volatile StorageUtils instance;

    public static StorageUtils getInstance() {
        if (instance == null) {
            synchronized (StorageUtils.class) {
                if (instance == null) {
                    instance = new StorageUtils();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    private boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getBasePath() {
        if (ApplicationManager.getInstance(contextRef.get()).isInTestingMode() || ApplicationManager.getInstance(contextRef.get()).isExternalStorageEnabled()) {
            // Testing mode and enabled external storage both work with the external storage
            return getExternalBasePath();
        }

        // Falls back to the root path when getFilesDir() returns null.
        return (contextRef.get().getFilesDir() != null) ? contextRef.get().getFilesDir().getAbsolutePath() + "/" : "/";
    }

    private String getExternalBasePath() {
        // With media mounted it uses the app-specific external files directory; otherwise it uses
        // a documents folder under the external storage root.
        return isExternalStorageMounted() ? contextRef.get().getExternalFilesDir(null).getAbsolutePath() + "/" : Environment.getExternalStorageDirectory().getPath() + "/documents/";
    }

    public String getStoragePath() {
        return getBasePath() + MultiEventsApplication.getInstance().getApplicationPackage();
    }

    public String getUserDataStoragePath() {
        // Appended without a separator, so base B/ and package P give the sibling folder
        // B/P_user_data/, not a subfolder of B/P.
        return getStoragePath() + "_user_data/";
    }

    public String getEventContentStoragePath() {
        return getStoragePath() + "/content";
    }

    public String getAppConfigStoragePath() {
        return getStoragePath() + "/config";
    }

    public String getAppContentStoragePath() {
        // App content sits inside the config folder: P/config/android_app_content, with
        // android_app_config below it.
        return getAppConfigStoragePath() + "/android_app_content";
    }

    public String getAppConfigurationStoragePath() {
        return getAppContentStoragePath() + "/android_app_config";
    }

    public String getPermissionsStoragePath() {
        return getStoragePath() + "/permissions";
    }

    public String getEventLogFilePath() {
        return getEventContentStoragePath() + "/log";
    }

    public String getEventAssetsStoragePath() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event != null) {
            return getEventContentStoragePath() + "/" + event.getIdentifier() + "/" + "assets";
        }

        // With no current event, returns the content folder with a trailing slash instead of an
        // asset folder.
        return getEventContentStoragePath() + "/";
    }

    /**
     * Static and independent of the context; always rooted at the external storage directory.
     */
    public static String getExternalInstallationStorageDirectory() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + MultiEventsApplication.getInstance().getApplicationPackage() + File.separator;
    }

    public String getNNDatabasePath() {
        return getStoragePath() + "/native_networking.sqlite";
    }
}
