package com.sollezo.eventsmanager.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.PackageUpdateInfo;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts one DownloadAndExtractPackageUpdateTask per package of the list the update check found
 * newer on the server ({"name", "version", …} each), and records it in the event's
 * packageUpdateInfos table until its download has ended. A package already being downloaded in the
 * same or a newer version is not started twice. The package tasks run one after the other (the
 * serial executor), each ending with EVENT_PACKAGE_UPDATE_READY_TO_INSTALL.
 * With shouldDownloadMegLinks false the updates are only announced and nothing is downloaded; a
 * later check finds them again.
 */
public class DownloadEventContentUpdatesTask extends AsyncTask<Void, Void, ArrayList<JSONObject>> {

    private final Context context;
    private final JSONArray jsonEnabledPackages;
    private final Hashtable<String, PackageUpdateInfo> packageUpdateInfos;
    private final Event event;
    private final boolean shouldDownloadMegLinks;
    private final boolean showDefaultToasts;

    public DownloadEventContentUpdatesTask(Context context, JSONArray jsonEnabledPackages, Hashtable<String, PackageUpdateInfo> packageUpdateInfos, Event event, boolean shouldDownloadMegLinks, boolean showDefaultToasts) {
        this.context = context.getApplicationContext();
        this.jsonEnabledPackages = jsonEnabledPackages;
        this.packageUpdateInfos = packageUpdateInfos;
        this.event = event;
        this.shouldDownloadMegLinks = shouldDownloadMegLinks;
        this.showDefaultToasts = showDefaultToasts;
    }

    @Override
    protected ArrayList<JSONObject> doInBackground(Void... params) {
        ArrayList<JSONObject> packagesToDownload = new ArrayList<>();
        if (this.jsonEnabledPackages == null) {
            return packagesToDownload;
        }

        for (int i = 0; i < this.jsonEnabledPackages.length(); i++) {
            JSONObject jsonPackage = this.jsonEnabledPackages.optJSONObject(i);
            if (jsonPackage == null || !jsonPackage.has("name") || !jsonPackage.has("version")) {
                continue;
            }

            PackageUpdateInfo running = this.packageUpdateInfos.get(jsonPackage.optString("name"));
            if (running != null && !CheckForEventContentUpdatesTask.isNewerVersion(jsonPackage.optInt("version"), running.getPackageVersion())) {
                continue;
            }
            packagesToDownload.add(jsonPackage);
        }
        return packagesToDownload;
    }

    @Override
    protected void onPostExecute(ArrayList<JSONObject> packagesToDownload) {
        if (packagesToDownload.isEmpty()) {
            return;
        }

        if (this.showDefaultToasts) {
            String message = this.shouldDownloadMegLinks ? "content_updates_downloading" : "content_updates_available";
            Toast.makeText(this.context, LocalizationManager.getString(message), Toast.LENGTH_SHORT).show();
        }

        if (!this.shouldDownloadMegLinks) {
            return;
        }

        for (JSONObject jsonPackage : packagesToDownload) {
            String packageName = jsonPackage.optString("name");
            int packageVersion = jsonPackage.optInt("version");

            DownloadAndExtractPackageUpdateTask downloadTask = new DownloadAndExtractPackageUpdateTask(this.context, this.event, packageName, packageVersion, this.packageUpdateInfos, this.showDefaultToasts);
            this.packageUpdateInfos.put(packageName, new PackageUpdateInfo(packageVersion, downloadTask));
            downloadTask.execute();
        }
    }
}
