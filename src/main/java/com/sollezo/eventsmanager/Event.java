/*
 * Holds one event's metadata and manages the lifecycle of its downloaded content packages. Update
 * checks and update downloads run as AsyncTasks started from the synchronized methods
 * checkForContentUpdates and downloadContentUpdates. Both methods first make sure a Configuration
 * exists for every package name, and both share packageUpdateInfos with the tasks they start. Once
 * a package update has been downloaded, applyDownloadedUpdateForPackage swaps it into the package
 * directory, refreshes the matching cached Configuration and broadcasts the installation.
 * Progress, status and selected day and time are mutable state, read by other components through
 * getters.
 */
package com.sollezo.eventsmanager;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.tasks.CheckForEventContentUpdatesTask;
import com.sollezo.eventsmanager.tasks.DownloadAndExtractEventContentTask;
import com.sollezo.eventsmanager.tasks.DownloadEventContentUpdatesTask;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.packagemanager.PackageManager;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.StorageUtils;
import com.sollezo.utils.Utils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

import org.json.JSONArray;

public class Event {

    /**
     * Subpackages that loadAllConfigurations instantiates a Configuration for, in this order,
     * before any update check or download; each name is mapped to a class name by
     * ConfigurationUtils.
     */
    public static String[] packageNames = {"android_about_screen", "android_analytics", "android_bottom_banner_ads",
            "android_data", "android_detail_screens", "android_eula_screen", "android_general", "android_home_screen",
            "android_i18n", "android_loading_screen", "android_maps", "android_menu", "android_passwords",
            "android_sessions_screen", "android_list_cells", "android_sessions_timetable_screen",
            "android_splash_screen", "android_table_banner_ads", "android_titlebar_ads", "android_welcome_video",
            "android_menu_icons"};

    private String identifier;
    private String uuid;
    private String startDate;
    private String endDate;
    private long startDateMillis;
    private long endDateMillis;
    private String eventTitle;
    private String eventLocation;
    private String eventLogo;
    private String eventLandscapeImage;
    private String timeZoneId;

    /**
     * Derived from the server's status string by parseAccessibilityStatus.
     */
    private EventAccessibilityStatus accessibilityStatus;
    /**
     * Starts as Undefined in the constructor; together with the two progress fields it drives
     * getTotalProgress.
     */
    private EventContentStatus contentStatus;
    private boolean placeholder = false;

    /**
     * Kept so that a second check is not started while this one is still pending or running.
     */
    private CheckForEventContentUpdatesTask checkUpdatesTask;
    private DownloadEventContentUpdatesTask downloadUpdatesTask;

    private float contentDownloadProgress; // progress of the content download
    private float contentExtractionProgress; // progress of the content extraction
    private boolean restricted = false;

    private ArrayList<Configuration> configurations = new ArrayList<>();

    /**
     * The currently selected timestamp in milliseconds since 01-01-1970.
     */
    private long selectedDay;
    private long selectedTime = 0;
    /**
     * Filled and emptied by the update tasks; while it is non-empty, new check and download tasks
     * are refused and isPackageUpdatesInProgress reports true.
     */
    private Hashtable<String, PackageUpdateInfo> packageUpdateInfos = new Hashtable<>();

    public Event(String identifier, String uuid, String startDate, long startDateMillis, String endDate, long endDateMillis, String eventLogo, String eventLandscapeImage, String eventTitle, String eventLocation, String timeZoneId, EventAccessibilityStatus accessibilityStatus) {

        this.identifier = identifier;
        this.uuid = uuid;
        this.startDate = startDate;
        this.startDateMillis = startDateMillis;
        this.endDate = endDate;
        this.endDateMillis = endDateMillis;
        this.eventLogo = eventLogo;
        this.eventLandscapeImage = eventLandscapeImage;
        this.eventTitle = eventTitle;
        this.eventLocation = eventLocation;
        // Replaces the list created by the field initializer, so every Event starts with no cached
        // configurations.
        this.configurations = new ArrayList<Configuration>();
        this.timeZoneId = timeZoneId;
        this.accessibilityStatus = accessibilityStatus;
        this.setContentStatus(EventContentStatus.Undefined);
        this.setContentDownloadProgress(0);
        this.setContentExtractionProgress(0);

    }

    /**
     * Matching is case-insensitive, and any unknown value maps to Undefined, e.g. "Disabled" gives
     * ComingSoon and "archived" gives Undefined. status must be non-null, because calling
     * equalsIgnoreCase on null throws a NullPointerException.
     */
    static EventAccessibilityStatus parseAccessibilityStatus(String status) {

        if (status.equalsIgnoreCase("visible")) {

            return EventAccessibilityStatus.Accessible;
        }
        else if (status.equalsIgnoreCase("hidden")) {

            return EventAccessibilityStatus.Hidden;
        }
        else if (status.equalsIgnoreCase("disabled")) {

            return EventAccessibilityStatus.ComingSoon;
        }
        else {

            return EventAccessibilityStatus.Undefined;
        }
    }

    public synchronized  void checkForContentUpdates(Context context, boolean forceUpdate) {

        if (forceUpdate)
            LoggingUtils.logEvent(context, null, "navigation", "request_update", null);

        // Configurations must exist before the task runs, because the task compares against them.
        this.loadAllConfigurations();

        // A new task is started only when none exists yet, or when the previous one has FINISHED
        // and no package updates are outstanding; a task that is still pending or running makes
        // this call a no-op.
        if (this.checkUpdatesTask == null) {
            this.checkUpdatesTask = new CheckForEventContentUpdatesTask(context, this, forceUpdate);
            this.checkUpdatesTask.execute();
        } else if (this.checkUpdatesTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (this.packageUpdateInfos.size() != 0)
                return;
            this.checkUpdatesTask = new CheckForEventContentUpdatesTask(context, this, forceUpdate);
            this.checkUpdatesTask.execute();

        }
    }

    /**
     * Does nothing unless called from an EventsListActivity that is not in the middle of an
     * app-wide content update. The task runs on the thread-pool executor, so it is not queued
     * behind tasks started with execute().
     */
    public void downloadAndExtractEventContent(Context context, Meglink meglink) {

        if (context == null)
            return;

        if (!(context instanceof EventsListActivity))
            return;

        if (((EventsListActivity) context).isPerformingAppContentUpdate())
            return;

        String url = "meglink://events/" + this.getIdentifier();
        LoggingUtils.logEvent(context, null, "navigation", "download_event", url);

        DownloadAndExtractEventContentTask downloadAndExtractEventContentTask = new DownloadAndExtractEventContentTask(context, this, meglink);
        downloadAndExtractEventContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uses the same guard as checkForContentUpdates. The task receives the shared
     * packageUpdateInfos table rather than a copy of it.
     */
    public synchronized void downloadContentUpdates(Context context, JSONArray jsonEnabledPackages, boolean shouldDownloadMegLinks, boolean showDefaultToasts) {
        this.loadAllConfigurations();

        if (this.downloadUpdatesTask == null) {
            this.downloadUpdatesTask = new DownloadEventContentUpdatesTask(context, jsonEnabledPackages, this.packageUpdateInfos, this, shouldDownloadMegLinks, showDefaultToasts);
            this.downloadUpdatesTask.execute();
        } else if (this.downloadUpdatesTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (this.packageUpdateInfos.size() != 0)
                return;
            this.downloadUpdatesTask = new DownloadEventContentUpdatesTask(context, jsonEnabledPackages, this.packageUpdateInfos, this, shouldDownloadMegLinks, showDefaultToasts);
            this.downloadUpdatesTask.execute();
        }
    }

    /**
     * The update is applied only while this event is the current one. Returns true only when the
     * copies succeeded.
     */
    public boolean applyDownloadedUpdateForPackage(Context context, String packageName) {

        // The live subpackage folder, the folder the downloaded update sits in, and the event's
        // package root that the update is copied into.
        File subpackageFolder = PackageManager.getInstance().getSubpackageDirectory(this.identifier, packageName);
        File subpackageUpdateFolder = PackageManager.getInstance().getSubpackageUpdateDirectory(this.identifier, packageName);
        File packageFolder = PackageManager.getInstance().getPackageDirectory(this.identifier);

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        // Updates are only installed for the event currently shown; for any other event the method
        // touches nothing and returns false.
        boolean isCurrentEvent = (currentEvent != null && this.identifier.equals(currentEvent.getIdentifier()));

        if (isCurrentEvent) {

            File currentEventSubpackageFolder = PackageManager.getInstance().getSubpackageDirectory(currentEvent.getIdentifier(), packageName);
            if (currentEventSubpackageFolder != null && !currentEventSubpackageFolder.exists()) {

                currentEventSubpackageFolder.mkdir();
            }

            // Snapshots the live subpackage as a sibling folder suffixed "_tmp" before deleting
            // it; if the snapshot fails, the original is left untouched and false is returned.
            boolean copied = FileUtils.copyFolder(subpackageFolder, new File(subpackageFolder + "_tmp"));
            if (!copied) {

                return false;

            }

            FileUtils.deleteRecursive(subpackageFolder);
            // Copies into the package root rather than the subpackage folder, so the update folder
            // is expected to contain the subpackage directory itself.
            copied = FileUtils.copyFolder(subpackageUpdateFolder, packageFolder);

            if (!copied) {

                return false;

            }

            // Refreshes the cached configuration so it reflects the newly installed files; if no
            // configuration can be created, the broadcast is still sent.
            Configuration configuration = this.getConfiguration(packageName);
            if (configuration != null)
                configuration.update();

            // Listeners identify the installed update by this event identifier and package name.
            Bundle params = new Bundle();
            params.putString("BROADCAST_PARAM_EVENT_IDENTIFIER", this.identifier);
            params.putString("BROADCAST_PARAM_PACKAGE_NAME", packageName);
            BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.EVENT_PACKAGE_UPDATE_INSTALLED, params);
        }

        return isCurrentEvent;
    }

    /**
     * Resolves the configuration class by reflection and caches one instance per exact class in
     * configurations. Returns null when the class cannot be loaded or has no public String
     * constructor. A new instance is built with this event's identifier and updated once before it
     * is cached.
     */
    public Configuration getConfiguration(String packageName) {

        String className = ConfigurationUtils.getConfigurationClassName(packageName);

        Class<?> configurationClass;
        try {

            configurationClass = Class.forName(className);

        }
        catch (Exception e) {

            return null;
        }

        for (Configuration configuration : this.configurations) {

            // Compares exact classes, so an instance of a subclass does not satisfy the lookup.
            if (configuration.getClass() == configurationClass) {

                return configuration;
            }
        }

        Configuration configuration;
        try {

            Constructor<?> constructor = configurationClass.getConstructor(String.class);
            configuration = (Configuration) constructor.newInstance(this.identifier);
        }
        catch (Exception e) {

            e.printStackTrace();

            return null;
        }

        // Adds the configuration to the event.
        if (configuration != null) {

            configuration.update();
            this.configurations.add(configuration);
        }

        return configuration;
    }

    public ArrayList<Configuration> getConfigurations() {

        return this.configurations;
    }

    /**
     * Compares against the exact end instant; isUpcoming instead compares against the end of the
     * end date's day in the event's time zone.
     */
    public boolean isPastEvent() {

        return System.currentTimeMillis() >= this.endDateMillis;
    }

    /**
     * Download counts for 75% of the bar and extraction for the remaining 25%. For example, a
     * download at 0.5 gives 0.375, and extraction at 0.4 after a download gives 0.75 + 0.1 = 0.85.
     * When the download progress is 0 (extraction without a download), the extraction progress is
     * returned unscaled; any status other than Downloading or Extracting yields 0.
     */
    public float getTotalProgress() {

        if (this.contentStatus == EventContentStatus.Downloading) {

            return this.contentDownloadProgress * 0.75f;
        } else if (this.contentStatus == EventContentStatus.Extracting) {

            if (this.contentDownloadProgress != 0) {

                return 0.75f + (this.contentExtractionProgress * 0.25f);
            } else {

                return this.contentExtractionProgress;
            }
        } else {

            return 0;
        }
    }

    public boolean isPackageUpdatesInProgress() {

        return (this.packageUpdateInfos != null && this.packageUpdateInfos.size() != 0);
    }

    public enum EventAccessibilityStatus {
        Undefined,
        Accessible,
        ComingSoon,
        Hidden,
    }

    public enum EventContentStatus {
        Undefined,
        ContentNotOnDevice,
        Downloading,
        Extracting,
        ContentOnDevice,
    }

    public boolean isUpcoming() {

		// Uses the day boundary as computed by DateTimeUtils in getTimeZone(), so the result
		// depends on the event's configured zone.
		long endOfDay = DateTimeUtils.getEndOfDay(this.getEndDateMillis(), this.getTimeZone());
		boolean isUpcoming = System.currentTimeMillis() <= endOfDay;

		return isUpcoming;
	}


    /**
     * Each getConfiguration call either finds the cached instance or creates and caches one;
     * packages whose class cannot be resolved are skipped silently.
     */
    private void loadAllConfigurations() {

        for (String packageName : Event.packageNames) {

            this.getConfiguration(packageName);
        }
    }

    //region Getters & Setters

    public String getIdentifier() {

        return this.identifier;
    }

    public String getUuid() {

        return this.uuid;
    }

    public long getEndDateMillis() {

        return this.endDateMillis;
    }

    public long getStartDateMillis() {

        return this.startDateMillis;
    }

    public String getStartDate() {

        return this.startDate;
    }

    public String getEndDate() {

        return this.endDate;
    }

    /**
     * eventLogo is a file name relative to the app configuration storage path; null is returned
     * when the name is unset or the file is absent.
     */
    public Bitmap getEventLogo() {

        if (this.eventLogo == null)
            return null;

        File imageFile = new File(StorageUtils.getInstance().getAppConfigurationStoragePath(), this.eventLogo);
        if (!imageFile.exists())
            return null;

        return Utils.getDecodedBitmapFromFile(imageFile.getAbsolutePath());
    }

    public Bitmap getEventLandscapeImage() {

        if (this.eventLandscapeImage == null)
            return null;

        File imageFile = new File(StorageUtils.getInstance().getAppConfigurationStoragePath(), this.eventLandscapeImage);
        if (!imageFile.exists())
            return null;

        return Utils.getDecodedBitmapFromFile(imageFile.getAbsolutePath());
    }

    public String getEventTitle() {

        return this.eventTitle;
    }

    public String getEventLocation() {

        return this.eventLocation;
    }

    public EventAccessibilityStatus getAccessibilityStatus() {

        return this.accessibilityStatus;
    }

    public EventContentStatus getContentStatus() {

        return this.contentStatus;
    }

    public void setContentStatus(EventContentStatus contentStatus) {

        this.contentStatus = contentStatus;
    }

    public void setContentExtractionProgress(float contentExtractionProgress) {

        this.contentExtractionProgress = contentExtractionProgress;
    }

    public float getContentDownloadProgress() {
        return contentDownloadProgress;
    }

    public void setContentDownloadProgress(float contentDownloadProgress) {
        this.contentDownloadProgress = contentDownloadProgress;
    }

    /**
     * Ignores this event's fields and returns whatever row the shared event query yields.
     */
    public ContentValues getSelectedEvent(Context context) {

        return DBQueriesProvider.getDBEventQuery().toContentValues(context);
    }

    public TimeZone getTimeZone() {

        // A null or empty zone id falls back to "Europe/Berlin".
        return TimeZone.getTimeZone(TextUtils.isEmpty(this.timeZoneId) ? "Europe/Berlin" : this.timeZoneId);
    }

    /**
     * 0 means unset. On first use the day is taken from the start time of the current event's
     * database row rather than from this event, then cached. If there is no current event or no
     * row, 0 is returned and the lookup is retried on the next call.
     */
    public long getSelectedDay(Context context) {

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        if (this.selectedDay == 0 && currentEvent != null) {
            ContentValues values = currentEvent.getSelectedEvent(context);

            if (values != null) {
                Calendar calendar = DateTimeUtils.parseDatabaseTimeToCalendar(values.getAsString(EntityColumns.START_TIME_EPOCH));
                this.selectedDay = calendar.getTimeInMillis();
            }
        }

        return this.selectedDay;
    }

    public void setSelectedDay(long selectedDay) {

        this.selectedDay = selectedDay;
    }

    public long getSelectedTime() {

        return selectedTime;
    }

    public void setSelectedTime(long selectedTime) {

        this.selectedTime = selectedTime;
    }

    public boolean isRestricted() {

        return restricted;
    }

    public void setRestricted(boolean restricted) {

        this.restricted = restricted;
    }

    public boolean isPlaceholder() {

        return placeholder;
    }

    public void setPlaceholder(boolean isPlaceholder) {

        this.placeholder = isPlaceholder;
    }

    //endregion

}
