package com.sollezo.eventsmanager.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.meglinks.Meglink;
import com.sollezo.packagemanager.PackageManager;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.NetworkUtils;
import com.sollezo.utils.StorageUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * First download of an event whose content is not on the device: fetches the event package
 * (&lt;identifier&gt;.tar, one archive per subpackage) from the content server, extracts it through the
 * PackageManager and moves it into place as &lt;content&gt;/&lt;identifier&gt;. The work happens in
 * &lt;content&gt;/&lt;identifier&gt;.download, so a broken download or extraction never leaves a
 * half-filled event folder that would count as content on the device.
 * The events list follows along through DOWNLOAD_EVENT_CONTENT_STARTED / _PROGRESS_INFO / _FINISHED,
 * EXTRACT_EVENT_CONTENT_STARTED / _PROGRESS_INFO / _FINISHED and DOWNLOAD_EVENT_CONTENT_FAILED
 * (bundle key BROADCAST_PARAM_EVENT_IDENTIFIER, progress under BROADCAST_PARAM_PROGRESS), and the
 * event's content status and progress. DOWNLOAD_AND_EXTRACT_EVENT_CONTENT_FINISHED ends it; it
 * carries the link to open afterwards under BROADCAST_PARAM when one was given.
 */
public class DownloadAndExtractEventContentTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final Event event;
    private final Meglink meglink;

    public DownloadAndExtractEventContentTask(Context context, Event event, Meglink meglink) {
        // Only the application context is kept; the task may outlive the activity that started it.
        this.context = context.getApplicationContext();
        this.event = event;
        this.meglink = meglink;
    }

    @Override
    protected void onPreExecute() {
        this.event.setContentDownloadProgress(0);
        this.event.setContentExtractionProgress(0);
        setContentStatus(Event.EventContentStatus.Downloading);
        sendEventBroadcast(BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_STARTED, -1);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (!NetworkUtils.isInternetActivated(this.context)) {
            return false;
        }

        File contentDirectory = new File(StorageUtils.getInstance().getEventContentStoragePath());
        File workDirectory = new File(contentDirectory, this.event.getIdentifier() + ".download");
        FileUtils.deleteRecursive(workDirectory);
        if (!workDirectory.mkdirs()) {
            return false;
        }

        try {
            // download
            File archive = new File(workDirectory, this.event.getIdentifier() + ".tar");
            new FisRequest(this.context, "events/" + Uri.encode(this.event.getUuid()) + "/content")
                    .download(archive, progress -> {
                        if (progress < 0) {
                            return;
                        }
                        this.event.setContentDownloadProgress(progress);
                        sendEventBroadcast(BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_PROGRESS_INFO, progress);
                    });
            this.event.setContentDownloadProgress(1f);
            sendEventBroadcast(BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_FINISHED, 1f);

            // extract, with the package manager's progress passed on as the event's
            setContentStatus(Event.EventContentStatus.Extracting);
            sendEventBroadcast(BroadcastEventAction.EXTRACT_EVENT_CONTENT_STARTED, 0f);
            EventBus.getDefault().register(this);
            try {
                PackageManager.getInstance().extractPackageToDirectory(archive, workDirectory, true);
            } finally {
                EventBus.getDefault().unregister(this);
            }

            File extractedEvent = new File(workDirectory, this.event.getIdentifier());
            if (!extractedEvent.isDirectory()) {
                throw new IllegalStateException("The event package holds no folder " + this.event.getIdentifier());
            }

            // into place
            File eventDirectory = new File(contentDirectory, this.event.getIdentifier());
            FileUtils.deleteRecursive(eventDirectory);
            if (!extractedEvent.renameTo(eventDirectory) && !FileUtils.copyFolder(extractedEvent, eventDirectory)) {
                FileUtils.deleteRecursive(eventDirectory);
                throw new IllegalStateException("Cannot move the event content into " + eventDirectory);
            }

            this.event.setContentExtractionProgress(1f);
            sendEventBroadcast(BroadcastEventAction.EXTRACT_EVENT_CONTENT_FINISHED, 1f);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            FileUtils.deleteRecursive(workDirectory);
        }
    }

    /**
     * The package manager's extraction progress of this event's package, told while
     * doInBackground extracts it.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        if (broadcastEvent == null || broadcastEvent.getBroadcastEventAction() != BroadcastEventAction.EXTRACT_PACKAGE_PROGRESS_INFO) {
            return;
        }
        Bundle bundle = broadcastEvent.getBundle();
        if (bundle == null || !this.event.getIdentifier().equals(bundle.getString("BROADCAST_PARAM_PACKAGE_IDENTIFIER"))) {
            return;
        }

        float progress = bundle.getFloat("BROADCAST_PARAM_PROGRESS");
        this.event.setContentExtractionProgress(progress);
        sendEventBroadcast(BroadcastEventAction.EXTRACT_EVENT_CONTENT_PROGRESS_INFO, progress);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success != null && success) {
            setContentStatus(Event.EventContentStatus.ContentOnDevice);

            Bundle params = new Bundle();
            params.putString("BROADCAST_PARAM_EVENT_IDENTIFIER", this.event.getIdentifier());
            if (this.meglink != null) {
                params.putParcelable("BROADCAST_PARAM", this.meglink);
            }
            BroadcastUtils.sendBroadcastWithBundle(BroadcastEventAction.DOWNLOAD_AND_EXTRACT_EVENT_CONTENT_FINISHED, params);
            return;
        }

        this.event.setContentDownloadProgress(0);
        this.event.setContentExtractionProgress(0);
        setContentStatus(Event.EventContentStatus.ContentNotOnDevice);
        sendEventBroadcast(BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_FAILED, -1);
        Toast.makeText(this.context, LocalizationManager.getString("event_download_failed"), Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the status on this event and on the events list's instance of it, which differs from
     * this one when the events were prepared again during the download.
     */
    private void setContentStatus(Event.EventContentStatus status) {
        this.event.setContentStatus(status);

        Event listedEvent = EventsManager.getInstance().getEventWithIdentifier(this.event.getIdentifier());
        if (listedEvent != null && listedEvent != this.event) {
            listedEvent.setContentStatus(status);
            listedEvent.setContentDownloadProgress(this.event.getContentDownloadProgress());
        }
    }

    private void sendEventBroadcast(BroadcastEventAction action, float progress) {
        Bundle params = new Bundle();
        params.putString("BROADCAST_PARAM_EVENT_IDENTIFIER", this.event.getIdentifier());
        if (progress >= 0) {
            params.putFloat("BROADCAST_PARAM_PROGRESS", progress);
        }
        BroadcastUtils.sendBroadcastWithBundle(action, params);
    }
}
