package com.sollezo.eventsmanager.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.sollezo.ApplicationManager;
import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.packagemanager.PackageManager;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Checks the app content (app configuration with the events list, app texts, legal texts) on the
 * content server and installs what is newer: GET …/v1/apps/&lt;app api_key&gt;/content with the stored
 * ETag answers 304 while nothing changed, else the app content archive (android_app_content.tar,
 * the same form as the bundled one). It is unpacked beside the installed content, and every app
 * package whose version is higher than the installed one replaces it, with the installed one kept
 * as &lt;package&gt;_tmp until the copy succeeded. Then the app configurations and the events are
 * loaded again. Tells CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED, then _FINISHED (something
 * installed), _NO_UPDATE_FINISHED or _FAILED; the content on the device stays as it was on failure.
 */
public class CheckAndDownloadAppConfigurationTask extends AsyncTask<Void, Void, CheckAndDownloadAppConfigurationTask.Outcome> {

    enum Outcome {
        UPDATED,
        NO_UPDATE,
        FAILED
    }

    /**
     * Key of the installed app content's ETag in the app preferences.
     */
    static final String APP_CONTENT_ETAG_KEY = "APP_CONTENT_ETAG";

    private static final AtomicBoolean running = new AtomicBoolean(false);

    private final Context context;
    private final boolean forceUpdate;
    private final boolean showToasts;

    public CheckAndDownloadAppConfigurationTask(Context context, boolean forceUpdate, boolean showToasts) {
        this.context = context.getApplicationContext();
        this.forceUpdate = forceUpdate;
        this.showToasts = showToasts;
    }

    /**
     * True from the start of a check until its result is told.
     */
    public static boolean isRunning() {
        return running.get();
    }

    /**
     * Installs a package folder in place of the installed one. The installed folder is copied to
     * &lt;package&gt;_tmp first and comes back from there when the new one cannot be copied. Returns
     * whether the new package is in place.
     */
    public static boolean replacePackage(File newPackage, File installedPackage) {
        File backup = new File(installedPackage.getPath() + "_tmp");
        FileUtils.deleteRecursive(backup);

        if (installedPackage.exists() && !FileUtils.copyFolder(installedPackage, backup)) {
            FileUtils.deleteRecursive(backup);
            return false;
        }

        FileUtils.deleteRecursive(installedPackage);
        if (!FileUtils.copyFolder(newPackage, installedPackage) || !new File(installedPackage, "config.json").exists()) {
            FileUtils.deleteRecursive(installedPackage);
            if (backup.exists()) {
                backup.renameTo(installedPackage);
            }
            return false;
        }

        FileUtils.deleteRecursive(backup);
        return true;
    }

    /**
     * The version of the package folder's config.json, 0 when it is missing or unreadable.
     */
    static int readPackageVersion(File packageDirectory) {
        File configFile = new File(packageDirectory, "config.json");
        if (!configFile.exists()) {
            return 0;
        }
        try {
            return FileUtils.getJSONObjectFromJSONFile(configFile).optInt("version", 0);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns false, starting nothing, while a check runs.
     */
    public boolean start() {
        if (!running.compareAndSet(false, true)) {
            return false;
        }
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    @Override
    protected void onPreExecute() {
        BroadcastUtils.sendBroadcastEvent(BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED);
    }

    @Override
    protected Outcome doInBackground(Void... params) {
        File appContentDirectory = new File(StorageUtils.getInstance().getAppContentStoragePath());
        File workDirectory = new File(StorageUtils.getInstance().getAppConfigStoragePath(), "android_app_content.update");
        FileUtils.deleteRecursive(workDirectory);
        File previousDirectory = new File(workDirectory, "previous");
        List<File> replaced = new ArrayList<>();

        try {
            String storedEtag = ApplicationManager.getInstance(this.context).getAppSharedPreferences().getString(APP_CONTENT_ETAG_KEY, null);
            FisRequest request = new FisRequest(this.context, "content").withEtag(storedEtag);

            File archive = new File(workDirectory, "android_app_content.tar");
            if (!request.download(archive, null)) {
                // 304: the installed app content is the server's.
                return Outcome.NO_UPDATE;
            }

            PackageManager.getInstance().extractPackageToDirectory(archive, workDirectory, false);
            File[] packages = new File(workDirectory, "android_app_content").listFiles();
            if (packages == null) {
                throw new IllegalStateException("The app content archive holds no android_app_content folder");
            }
            previousDirectory.mkdirs();

            boolean updated = false;
            for (File newPackage : packages) {
                if (!newPackage.isDirectory()) {
                    continue;
                }
                File installedPackage = new File(appContentDirectory, newPackage.getName());
                if (!CheckForEventContentUpdatesTask.isNewerVersion(readPackageVersion(newPackage), readPackageVersion(installedPackage))) {
                    continue;
                }
                File previousPackage = new File(previousDirectory, newPackage.getName());
                if (installedPackage.exists() && !FileUtils.copyFolder(installedPackage, previousPackage)) {
                    throw new IllegalStateException("Cannot keep " + newPackage.getName());
                }
                if (!replacePackage(newPackage, installedPackage)) {
                    throw new IllegalStateException("Cannot install " + newPackage.getName());
                }
                replaced.add(installedPackage);
                updated = true;
            }

            // Kept only once everything is installed, so a failed install is tried again.
            ApplicationManager.getInstance(this.context).getAppSharedPreferences().edit().putString(APP_CONTENT_ETAG_KEY, request.getEtag()).apply();
            return updated ? Outcome.UPDATED : Outcome.NO_UPDATE;
        } catch (Exception e) {
            e.printStackTrace();
            for (File installedPackage : replaced) {
                File previousPackage = new File(previousDirectory, installedPackage.getName());
                FileUtils.deleteRecursive(installedPackage);
                if (previousPackage.exists()) {
                    FileUtils.copyFolder(previousPackage, installedPackage);
                }
            }
            return Outcome.FAILED;
        } finally {
            FileUtils.deleteRecursive(workDirectory);
        }
    }

    @Override
    protected void onPostExecute(Outcome outcome) {
        try {
            switch (outcome) {
                case UPDATED:
                    // The configurations and the events list are read again, on the main thread
                    // that reads them.
                    EventsManager.getInstance().loadDynamicAppConfiguration();
                    EventsManager.getInstance().prepareEvents();
                    EventsManager.getInstance().updateEventsContentStatusFlag();
                    if (this.showToasts) {
                        Toast.makeText(this.context, LocalizationManager.getString("content_updated"), Toast.LENGTH_SHORT).show();
                    }
                    BroadcastUtils.sendBroadcastEvent(BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED);
                    break;
                case NO_UPDATE:
                    if (this.showToasts) {
                        Toast.makeText(this.context, LocalizationManager.getString("content_up_to_date"), Toast.LENGTH_SHORT).show();
                    }
                    BroadcastUtils.sendBroadcastEvent(BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_NO_UPDATE_FINISHED);
                    break;
                case FAILED:
                    tellFailure(this.context, this.forceUpdate || this.showToasts);
                    break;
            }
        } finally {
            running.set(false);
        }
    }

    /**
     * Tells the listeners that no check could be made; the user, when asked.
     */
    public static void tellFailure(Context context, boolean showToast) {
        if (showToast) {
            Toast.makeText(context.getApplicationContext(), LocalizationManager.getString("error_updating"), Toast.LENGTH_SHORT).show();
        }
        BroadcastUtils.sendBroadcastEvent(BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED);
    }
}
