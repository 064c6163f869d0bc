package com.sollezo.eventsmanager.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.Configuration;
import com.sollezo.eventsmanager.Event;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.packagemanager.PackageManager;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.MainUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the content server which of the event's packages it holds in a newer version than the
 * device. The request names the installed version of every package, the server answers with the
 * event's enabled packages, each with its version, ETag and whether it is newer
 * ("update_available"); the versions are compared here again before anything is downloaded. The
 * packages found newer go to Event.downloadContentUpdates. The answer's ETag is kept while nothing
 * is to be updated, so the next check of an unchanged event costs a 304.
 * Updates that were downloaded earlier but never installed (the event was not open) are announced
 * again with EVENT_PACKAGE_UPDATE_READY_TO_INSTALL.
 * Automatic checks keep to the wifi-only setting; a forced check (the "Update" menu entry, the long
 * press on the home logo) runs over any connection and tells its outcome in a toast.
 */
public class CheckForEventContentUpdatesTask extends AsyncTask<Void, Void, CheckForEventContentUpdatesTask.Outcome> {

    enum Outcome {
        UPDATES_AVAILABLE,
        NO_UPDATES,
        NOT_ALLOWED,
        FAILED
    }

    /**
     * Key of the packages list's ETag in the event's preferences (eventPreferences&lt;identifier&gt;).
     */
    static final String PACKAGES_ETAG_KEY = "PACKAGES_ETAG";

    private final Context context;
    private final Event event;
    private final boolean forceUpdate;

    private final HashMap<String, Integer> installedVersions = new HashMap<>();
    private final ArrayList<String> downloadedUpdates = new ArrayList<>();
    private final JSONArray updates = new JSONArray();

    public CheckForEventContentUpdatesTask(Context context, Event event, boolean forceUpdate) {
        this.context = context.getApplicationContext();
        this.event = event;
        this.forceUpdate = forceUpdate;
    }

    /**
     * A package is updated only when the server's version is higher than the installed one; an
     * equal or lower version on the server (a package rolled back) is left alone.
     */
    public static boolean isNewerVersion(int serverVersion, int installedVersion) {
        return serverVersion > installedVersion;
    }

    /**
     * The installed version of a package as its configuration read it; 0 when the package is
     * missing or its version was reset after a failed update, so it is downloaded again.
     */
    static int getInstalledVersion(Event event, String packageName) {
        Configuration configuration = event.getConfiguration(packageName);
        return configuration == null ? 0 : configuration.version;
    }

    /**
     * The version of the package waiting in &lt;package&gt;.update, or 0 when none waits.
     */
    static int getDownloadedUpdateVersion(String eventIdentifier, String packageName) {
        File updateDirectory = PackageManager.getInstance().getSubpackageUpdateDirectory(eventIdentifier, packageName);
        File configFile = new File(new File(updateDirectory, packageName), "config.json");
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

    static SharedPreferences getEventPreferences(Context context, Event event) {
        return context.getSharedPreferences("eventPreferences" + event.getIdentifier(), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        // Read on the main thread, where the event's configurations are built and updated.
        for (String packageName : Event.packageNames) {
            this.installedVersions.put(packageName, getInstalledVersion(this.event, packageName));
        }
    }

    @Override
    protected Outcome doInBackground(Void... params) {
        for (String packageName : Event.packageNames) {
            if (isNewerVersion(getDownloadedUpdateVersion(this.event.getIdentifier(), packageName), this.installedVersions.get(packageName))) {
                this.downloadedUpdates.add(packageName);
            }
        }

        if (!MainUtils.canPerformContentUpdate(this.context, this.forceUpdate)) {
            return Outcome.NOT_ALLOWED;
        }

        try {
            SharedPreferences preferences = getEventPreferences(this.context, this.event);
            FisRequest request = new FisRequest(this.context, "events/" + Uri.encode(this.event.getUuid()) + "/packages")
                    .withEtag(preferences.getString(PACKAGES_ETAG_KEY, null));
            for (String packageName : Event.packageNames) {
                request.withQueryParameter(packageName, String.valueOf(this.installedVersions.get(packageName)));
            }

            String body = request.fetchString();
            if (body == null) {
                // 304: the same answer as last time, when nothing was to be updated.
                return Outcome.NO_UPDATES;
            }

            List<String> knownPackages = Arrays.asList(Event.packageNames);
            JSONArray packages = new JSONObject(body).getJSONArray("packages");
            for (int i = 0; i < packages.length(); i++) {
                JSONObject jsonPackage = packages.getJSONObject(i);
                String packageName = jsonPackage.getString("name");
                // Packages this app does not know are not downloaded.
                if (!knownPackages.contains(packageName) || this.downloadedUpdates.contains(packageName)) {
                    continue;
                }
                if (isNewerVersion(jsonPackage.getInt("version"), this.installedVersions.get(packageName))) {
                    this.updates.put(jsonPackage);
                }
            }

            if (this.updates.length() == 0) {
                preferences.edit().putString(PACKAGES_ETAG_KEY, request.getEtag()).apply();
                return Outcome.NO_UPDATES;
            }
            // No ETag is kept while updates are pending: the next check must see them again if
            // their download fails.
            preferences.edit().remove(PACKAGES_ETAG_KEY).apply();
            return Outcome.UPDATES_AVAILABLE;
        } catch (Exception e) {
            e.printStackTrace();
            return Outcome.FAILED;
        }
    }

    @Override
    protected void onPostExecute(Outcome outcome) {
        for (String packageName : this.downloadedUpdates) {
            Bundle params = new Bundle();
            params.putString("BROADCAST_PARAM_EVENT_IDENTIFIER", this.event.getIdentifier());
            params.putString("BROADCAST_PARAM_PACKAGE_NAME", packageName);
            BroadcastUtils.sendBroadcastWithBundle(BroadcastEventAction.EVENT_PACKAGE_UPDATE_READY_TO_INSTALL, params);
        }

        switch (outcome) {
            case UPDATES_AVAILABLE:
                this.event.downloadContentUpdates(this.context, this.updates, true, this.forceUpdate);
                break;
            case NO_UPDATES:
                if (this.forceUpdate && this.downloadedUpdates.isEmpty()) {
                    Toast.makeText(this.context, LocalizationManager.getString("content_up_to_date"), Toast.LENGTH_SHORT).show();
                }
                break;
            case NOT_ALLOWED:
            case FAILED:
                // The content on the device stays as it is.
                if (this.forceUpdate) {
                    Toast.makeText(this.context, LocalizationManager.getString("error_updating"), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
