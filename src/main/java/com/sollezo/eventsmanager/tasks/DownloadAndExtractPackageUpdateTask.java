package com.sollezo.eventsmanager.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.PackageUpdateInfo;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.packagemanager.PackageManager;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.FileUtils;

import java.io.File;
import java.util.Hashtable;

/**
 * Downloads one package of an event in its new version into &lt;content&gt;/&lt;identifier&gt;/&lt;package&gt;.update
 * and extracts it there (&lt;package&gt;.update/&lt;package&gt;/config.json, …), leaving the installed package
 * untouched. When the extracted package has the announced version, EVENT_PACKAGE_UPDATE_READY_TO_INSTALL
 * (BROADCAST_PARAM_EVENT_IDENTIFIER, BROADCAST_PARAM_PACKAGE_NAME) asks the event's screen to install
 * it (Event.applyDownloadedUpdateForPackage); otherwise the update folder is removed again. Either
 * way the package leaves the event's packageUpdateInfos table.
 */
public class DownloadAndExtractPackageUpdateTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final Event event;
    private final String packageName;
    private final int packageVersion;
    private final Hashtable<String, PackageUpdateInfo> packageUpdateInfos;
    private final boolean showDefaultToasts;

    public DownloadAndExtractPackageUpdateTask(Context context, Event event, String packageName, int packageVersion, Hashtable<String, PackageUpdateInfo> packageUpdateInfos, boolean showDefaultToasts) {
        this.context = context.getApplicationContext();
        this.event = event;
        this.packageName = packageName;
        this.packageVersion = packageVersion;
        this.packageUpdateInfos = packageUpdateInfos;
        this.showDefaultToasts = showDefaultToasts;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File updateDirectory = PackageManager.getInstance().createSubpackageUpdateDirectory(this.event.getIdentifier(), this.packageName);

        try {
            File archive = new File(updateDirectory, this.packageName + ".tar");
            new FisRequest(this.context, "events/" + Uri.encode(this.event.getUuid()) + "/packages/" + Uri.encode(this.packageName))
                    .download(archive, null);

            // The archive holds the folder <package>/; the package manager deletes the archive
            // once it is extracted.
            PackageManager.getInstance().extractPackageToDirectory(archive, updateDirectory, false);

            int extractedVersion = CheckForEventContentUpdatesTask.getDownloadedUpdateVersion(this.event.getIdentifier(), this.packageName);
            if (extractedVersion != this.packageVersion) {
                throw new IllegalStateException(this.packageName + " was announced in version " + this.packageVersion + " but arrived in version " + extractedVersion);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            FileUtils.deleteRecursive(updateDirectory);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        PackageUpdateInfo packageUpdateInfo = this.packageUpdateInfos.get(this.packageName);
        if (packageUpdateInfo != null && packageUpdateInfo.getDownloadAndExtractPackageUpdateTask() == this) {
            this.packageUpdateInfos.remove(this.packageName);
        }

        if (success != null && success) {
            Bundle params = new Bundle();
            params.putString("BROADCAST_PARAM_EVENT_IDENTIFIER", this.event.getIdentifier());
            params.putString("BROADCAST_PARAM_PACKAGE_NAME", this.packageName);
            BroadcastUtils.sendBroadcastWithBundle(BroadcastEventAction.EVENT_PACKAGE_UPDATE_READY_TO_INSTALL, params);
        } else if (this.showDefaultToasts) {
            Toast.makeText(this.context, LocalizationManager.getString("error_updating"), Toast.LENGTH_SHORT).show();
        }
    }
}
