/*
 * Keeps the app's event list and its configuration objects in one shared instance, returned by
 * getInstance and created on first call. setContext must run before most other methods: it stores
 * a weak application context, resolves the storage directories and points the PackageManager at
 * the event content directory. prepareEvents reads config.json into Event objects and splits them
 * into upcoming (by ascending start) and past (by descending end) lists. It also re-binds the
 * current event by UUID; the time and filter queries then read those lists or the current event.
 * Bundled tar assets are copied and extracted into the config and event content directories, after
 * which each event's content status is recomputed from the directories on disk and broadcast.
 */
package com.sollezo.eventsmanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sollezo.ApplicationManager;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.packagemanager.PackageManager;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventsManager
{
    /**
     * Package names walked by loadAllAppConfigurations; each is turned into a Configuration class
     * name by ConfigurationUtils.
     */
    public static String appPackageNames[] = new String[]
            {
                "android_app_config",
                "android_app_i18n",
                "android_app_legal",
            };
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static EventsManager instance = null;

    /**
     * Asset name of the bundled events tar, set in the constructor and copied by
     * extractBundledEventsContentPackages.
     */
    private String bundledContentFileName;
    /**
     * Held weakly so this long-lived instance does not keep the context alive; most settings
     * accessors fall back to their default value when it is null or has been cleared.
     */
    private WeakReference<Context> contextRef;

    /**
     * Directories into which the PackageManager extracts the app configuration package
     * and the event content packages.
     */
    private File appConfigDirectory;
    private File eventContentDirectory;


    /**
     * One instance per Configuration class, filled lazily by getConfiguration and emptied again by
     * each setContext call.
     */
    private ArrayList<Configuration> configurations;
    /**
     * All events in config.json order; rebuilt by each successful prepareEvents and null until
     * then, which the lookup methods check for.
     */
    private ArrayList<Event> events;
    private ArrayList<Event> pastEvents;
    private ArrayList<Event> upComingEvents;
    /**
     * The upcoming list followed by the past list, each keeping its own sort order.
     */
    private ArrayList<Event> upcomingAndPastEvents;
    /**
     * These two lists are only stored and handed back by their accessors here.
     */
    private ArrayList<Event> tempPastEvents;
    private ArrayList<Event> tempUpComingEvents;
    /**
     * Selects which per-event preference files are used and which record the start and end time
     * getters read.
     */
    private Event currentEvent;

    public enum AppType
    {
        DEFAULT,
        GLOBIT
    }

    public EventsManager()
    {
        super();
        // Starting with an empty list lets getConfiguration run before setContext.
        this.configurations = new ArrayList<>();
        this.bundledContentFileName = "android_events_content.tar";
    }

    public static EventsManager getInstance()
    {
        if(EventsManager.instance == null)
        {
            EventsManager.instance = new EventsManager();
        }
        return EventsManager.instance;
    }

    public void setContext(Context context)
    {
        // The application context is stored instead of the one passed in, so an Activity given
        // here is not retained.
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.configurations = new ArrayList<>();
        PackageManager.getInstance().setContext(this.contextRef.get());

        // Both directories must be set before the extract methods run, since those methods
        // dereference them without a null check.
        this.appConfigDirectory = new File(StorageUtils.getInstance().getAppConfigStoragePath());
        this.eventContentDirectory = new File(StorageUtils.getInstance().getEventContentStoragePath());
        // The event content root is the same path that updateEventsContentStatusFlag and
        // deleteEvent look under for per-event directories.
        PackageManager.getInstance().setPackagesRootDirectory(this.eventContentDirectory);

        NetworkingManager.getInstance(this.contextRef.get()).loadLoggedAttendeeFromDisk();
    }

    /**
     * Uses one preference file per event, named "eventPreferences" followed by the identifier
     * (identifier "abc" gives "eventPreferencesabc"); with no current event it returns the
     * app-wide preferences, so values written then are not tied to any event.
     */
    public static SharedPreferences getEventSharedPreferences(Context context)
    {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null)
        {
            return context.getSharedPreferences("eventPreferences" + currentEvent.getIdentifier(), Context.MODE_PRIVATE);
        }
        else
        {
            return ApplicationManager.getInstance(context).getAppSharedPreferences();
        }
    }

    /**
     * Same scheme as getEventSharedPreferences with the "eventNotes" prefix, so notes are kept
     * apart from other per-event values.
     */
    public static SharedPreferences getEventNotesSharedPreferences(Context context)
    {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null)
        {
            return context.getSharedPreferences("eventNotes" + currentEvent.getIdentifier(), Context.MODE_PRIVATE);
        }
        else
        {
            return ApplicationManager.getInstance(context).getAppSharedPreferences();
        }
    }

    /**
     * Obtains the event record from the database as content values.
     */
    public ContentValues getEventContentValues(Context context)
    {
        return DBQueriesProvider.getDBEventQuery().toContentValues(context);
    }

    /**
     * Widens the event to whole days: true anywhere from the start of its first day to the end of
     * its last day, so an event from 10:00 on day 1 to 12:00 on day 3 counts as running at 08:00
     * on day 1. All three values are epoch milliseconds.
     */
    public boolean isCurrentEventRunningNow()
    {
        long stateTimeInMin = System.currentTimeMillis();
        long eventStartTimeInMin = DateTimeUtils.getStartOfDay(this.getEventStartTimeInMillis());
        long eventEndTimeInMin = DateTimeUtils.getEndOfDay(this.getEventEndTimeInMillis());

        if (stateTimeInMin >= eventStartTimeInMin && stateTimeInMin <= eventEndTimeInMin)
        {
            return true;
        }

        return false;
    }

    /**
     * True from the start of the event's first day onward; there is no end check, so it stays true
     * after the event has ended.
     */
    public boolean isEventStarted()
    {
        long currentTime = System.currentTimeMillis();
        long eventStartTimeInMilliseconds = this.getEventStartTimeInMillis();
        long eventStartTimeInMilliseconds_StartOfDay = DateTimeUtils.getStartOfDay(eventStartTimeInMilliseconds);

        boolean result = currentTime >= eventStartTimeInMilliseconds_StartOfDay;
        return result;
    }

    /**
     * Reads the record for the current event through Event.getSelectedEvent and parses its
     * END_TIME_EPOCH column; returns 0 when there is no current event or no record.
     */
    public long getEventEndTimeInMillis()
    {
        long endTimeMillis = 0;
        Event event = this.getCurrentEvent();
        if (event != null)
        {
            ContentValues eventValues = event.getSelectedEvent(this.contextRef.get());
            if (eventValues != null)
            {
                Calendar endTime = DateTimeUtils.parseDatabaseTimeToCalendar(eventValues.getAsString(EntityColumns.END_TIME_EPOCH));
                endTimeMillis = endTime.getTimeInMillis();
            }
        }
        return endTimeMillis;
    }

    /**
     * Mirrors getEventEndTimeInMillis, using the START_TIME_EPOCH column and the same 0 fallback.
     */
    public long getEventStartTimeInMillis()
    {
        long startTimeMillis = 0;
        Event event = this.getCurrentEvent();
        if (event != null)
        {
            ContentValues eventValues = event.getSelectedEvent(this.contextRef.get());
            if (eventValues != null)
            {
                Calendar startTime = DateTimeUtils.parseDatabaseTimeToCalendar(eventValues.getAsString(EntityColumns.START_TIME_EPOCH));
                startTimeMillis = startTime.getTimeInMillis();
            }
        }
        return startTimeMillis;
    }

    /**
     * Measures from the start of the first day to the end of the last day and divides by
     * 86,400,000 ms per day.
     */
    public float getTotalEventDays()
    {
        float totalEventDays;
        long startMillis = this.getEventStartTimeInMillis();
        long startOfDayCalMillis = DateTimeUtils.getStartOfDay(startMillis);

        long endMillis = this.getEventEndTimeInMillis();
        long endOfDayCalMillis = DateTimeUtils.getEndOfDay(endMillis);

        long diff = endOfDayCalMillis - startOfDayCalMillis;
        // The float literal makes this a floating-point division, so the result is a fractional
        // day count rather than being truncated to whole days.
        totalEventDays = diff / (1000f * 60 * 60 * 24);
        return totalEventDays;
    }

    /**
     * Defaults to true both when the context is gone and when the preference has never been set;
     * setContext must have run first, because contextRef itself is dereferenced here.
     */
    public boolean isOnlyOnWifiEnabled()
    {
        if (this.contextRef.get() == null)
        {
            return true;
        }

        return ApplicationManager.getInstance(this.contextRef.get()).getAppSharedPreferences().getBoolean("PREFERENCE_KEY_ONLY_WIFI",
                true);
    }

    public void setOnlyOnWifiEnabled(boolean pEnable)
    {
        if (contextRef == null || contextRef.get() == null)
        {
            return;
        }

        // apply() updates the in-memory value at once and writes to disk in the background.
        ApplicationManager.getInstance(this.contextRef.get()).getAppSharedPreferences().edit().putBoolean("PREFERENCE_KEY_ONLY_WIFI",
                pEnable).apply();
    }

    /**
     * Analytics, developer options and localization keys default to false, while Wi-Fi-only and
     * email notifications default to true.
     */
    public boolean isAnalyticsEnabled()
    {
        if (contextRef == null || contextRef.get() == null)
        {
            return false;
        }

        return ApplicationManager.getInstance(this.contextRef.get()).getAppSharedPreferences().getBoolean("PREFERENCE_ANALYTICS_ENABLED",
                false);
    }

    public void setAnalyticsEnabled(boolean pEnable)
    {
        if (contextRef == null || contextRef.get() == null)
        {
            return;
        }

        ApplicationManager.getInstance(this.contextRef.get()).getAppSharedPreferences().edit().putBoolean("PREFERENCE_ANALYTICS_ENABLED"
                , pEnable).apply();
    }


    public boolean isDeveloperOptionsEnabled()
    {
        if (contextRef == null || contextRef.get() == null)
        {
            return false;
        }

        return ApplicationManager.getInstance(this.contextRef.get()).getAppSharedPreferences().getBoolean("PREFERENCE_KEY_DEVELOPER_OPTIONS_ENABLED",
                false);
    }

    public void setDeveloperOptionsEnabled(boolean pEnable)
    {
        if (contextRef == null || contextRef.get() == null)
        {
            return;
        }

        ApplicationManager.getInstance(this.contextRef.get()).getAppSharedPreferences().edit().putBoolean("PREFERENCE_KEY_DEVELOPER_OPTIONS_ENABLED"
                , pEnable).apply();

    }

    public boolean isLocalizationKeysEnabled()
    {
        if (contextRef == null || contextRef.get() == null)
        {
            return false;
        }

        return ApplicationManager.getInstance(this.contextRef.get()).getAppSharedPreferences().getBoolean("PREFERENCE_KEY_LOCALIZATIONS_KEYS",
                false);
    }

    public void setLocalizationKeysEnabled(boolean pEnable)
    {
        if (contextRef == null || contextRef.get() == null)
        {
            return;
        }

        ApplicationManager.getInstance(this.contextRef.get()).getAppSharedPreferences().edit().putBoolean("PREFERENCE_KEY_LOCALIZATIONS_KEYS",
                pEnable).apply();
    }

    /**
     * Defaults to true when the context is unavailable, matching the stored default.
     */
    public boolean isEmailNotificationsEnabled()
    {
        if (contextRef == null || contextRef.get() == null)
        {
            return true;
        }

        return ApplicationManager.getInstance(this.contextRef.get()).getAppSharedPreferences().getBoolean("PREFERENCE_EMAIL_NOTIFICATIONS_ENABLED",
                true);
    }

    public void setEmailNotificationsEnabled(boolean pEnable)
    {
        if (contextRef == null || contextRef.get() == null)
        {
            return;
        }

        ApplicationManager.getInstance(this.contextRef.get()).getAppSharedPreferences().edit().putBoolean("PREFERENCE_EMAIL_NOTIFICATIONS_ENABLED",
                pEnable).apply();

    }

    public ArrayList<Event> getEvents()
    {
        return this.events;
    }

    public ArrayList<Event> getUpcomingAndPastEvents()
    {
        return this.upcomingAndPastEvents;
    }

    /**
     * Checks whether the event is a placeholder event or is among the non-hidden
     * "upcoming" and "past" events.
     * @param pEvent event object.
     * @return true, if the event is a placeholder event or is among the non-hidden
     * "upcoming" and "past" events. False otherwise.
     */
    public boolean isEventAccessible(Event pEvent)
    {
        if (pEvent == null)
        {
            return false;
        }

        if (pEvent.isPlaceholder())
        {
            return true;
        }

        // The placeholder check runs first, so a placeholder event is accessible even if it is
        // missing from the lists; otherwise identifiers are matched ignoring case.
        ArrayList<Event> upcomingAndPastEvents = this.getNonHiddenEvents(this.getUpcomingAndPastEvents());
        for (Event eventTemp : upcomingAndPastEvents)
        {
            if (pEvent.getIdentifier().equalsIgnoreCase(eventTemp.getIdentifier()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns list of events, keeping only those permitted by the permissions (if any exist)
     * and having Accessible or ComingSoon status.
     * @param pEvents list of events to filter out.
     * @return List of events with Accessible or ComingSoon status.
     */
    public ArrayList<Event> getNonHiddenEvents(ArrayList<Event> pEvents)
    {
        ArrayList<Event> nonHiddenEvents = new ArrayList<>();
        if (pEvents == null)
        {
            return nonHiddenEvents;
        }

        ArrayList<Event> permittedEvents = new ArrayList<>();
        // When permissions exist, an event is kept if it is either accessible or restricted; the
        // contains check stops an event that is both from being added twice.
        if (PermissionsManager.getInstance(this.contextRef.get()).permissionsExist())
        {
            for (Event event : pEvents)
            {
                if (PermissionsManager.getInstance(this.contextRef.get()).isEventAccessible(event))
                {
                    permittedEvents.add(event);
                }

                if (PermissionsManager.getInstance(this.contextRef.get()).isEventRestricted(event))
                {
                    if (!permittedEvents.contains(event))
                    {
                        permittedEvents.add(event);
                    }
                }
            }
            // Only the local parameter is replaced, so the caller's list is left unchanged.
            pEvents = permittedEvents;
        }

        for (Event event : pEvents)
        {
            // Only Accessible and ComingSoon events survive; every other status is dropped.
            switch (event.getAccessibilityStatus())
            {
                case Accessible:
                case ComingSoon:
                {
                    nonHiddenEvents.add(event);
                    break;
                }
                default:
                {
                    break;
                }
            }
        }

        return nonHiddenEvents;
    }

    public ArrayList<Event> getPastEvents()
    {
        return this.pastEvents;
    }

    public ArrayList<Event> getUpComingEvents()
    {
        return this.upComingEvents;
    }

    public Event getCurrentEvent()
    {
        return currentEvent;
    }

    public void setCurrentEvent(Event currentEvent)
    {
        this.currentEvent = currentEvent;
    }

    public ArrayList<Event> getTempUpComingEvents()
    {
        return tempUpComingEvents;
    }

    public void setTempUpComingEvents(ArrayList<Event> tempUpComingEvents)
    {
        this.tempUpComingEvents = tempUpComingEvents;
    }

    public ArrayList<Event> getTempPastEvents()
    {
        return tempPastEvents;
    }

    public void setTempPastEvents(ArrayList<Event> tempPastEvents)
    {
        this.tempPastEvents = tempPastEvents;
    }


    /**
     * Matches identifiers case-sensitively and returns the first match, or null before
     * prepareEvents has run.
     */
    public Event getEventWithIdentifier(String identifier)
    {
        if(TextUtils.isEmpty(identifier))
        {
            return null;
        }
        if(this.events == null)
        {
            return null;
        }
        for (Event e : this.events)
        {
            if (e.getIdentifier().equals(identifier))
            {
                return e;
            }
        }
        return null;
    }

    /**
     * Case-sensitive UUID match returning the first hit, whereas prepareEvents re-binds the
     * current event ignoring case.
     */
    public Event getEventWithUuid(String UUID)
    {
        if (this.events  == null)
        {
            return null;
        }
        if (UUID == null)
        {
            return null;
        }

        for(Event e : this.events)
        {
            if(e.getUuid().equals(UUID))
            {
                return e;
            }
        }
        return null;
    }

    /**
     * A default exists only when there is exactly one event; zero or two events both give null.
     */
    public Event getDefaultEvent()
    {
        Event defaultEvent = null;

        if(this.getEvents() == null)
        {
            return defaultEvent;
        }

        if(this.getEvents().size() == 0)
        {
            return defaultEvent;
        }

        if(this.getEvents().size() > 1)
        {
            return defaultEvent;
        }

        defaultEvent = this.getEvents().get(0);
        return defaultEvent;
    }

    /**
     * Iterates through the app package names and binds to the configuration classes defined for them,
     * and once bound, updates them.
     *
     */
    public void loadAllAppConfigurations()
    {
        // getConfiguration is called only for its side effect of creating, updating and caching
        // each configuration; the returned objects are discarded.
        for (String packageName : appPackageNames)
        {
            this.getConfiguration(packageName);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Configuration> T getConfiguration(String packageName)
    {
        // The class is found by name through reflection, and null is returned when no such class
        // exists.
        String clazz = ConfigurationUtils.getConfigurationClassName(packageName);
        Class configurationClass = null;

        try
        {
            configurationClass = Class.forName(clazz);
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }

        for (Configuration configuration : this.configurations)
        {
            // Only an exact class match counts, so a cached subclass instance would not be reused.
            if (configuration.getClass() == configurationClass)
            {
                return (T) configuration;
            }
        }

        Configuration result = null;
        try
        {
            // A public no-argument constructor is required; any failure returns null and nothing
            // is cached.
            Constructor c = configurationClass.getConstructor();
            result = (Configuration) c.newInstance();
        }
        catch (Exception e)
        {
            return null;
        }

        if (result != null)
        {
            // update runs once, when the instance is created; loadDynamicAppConfiguration re-runs
            // it later.
            result.update();
            this.configurations.add(result);
        }

        // The cast to T is unchecked, so asking for the wrong type fails with a ClassCastException
        // at the caller's assignment.
        return (T) result;
    }

    public ArrayList<Configuration> getConfigurations()
    {
        return this.configurations;
    }

    /**
     * Re-runs update on every cached configuration in order and stops at the first null entry,
     * returning false and leaving later entries not updated; an empty cache returns true.
     */
    public boolean loadDynamicAppConfiguration()
    {
        ArrayList<Configuration> contextsTemp = this.getConfigurations();
        for (Configuration configuration : contextsTemp)
        {
            if (configuration == null)
            {
                return false;
            }
            configuration.update();
        }
        return true;
    }

    public boolean prepareEvents()
    {
        try
        {
            // A missing file, a missing required key or a malformed number throws into the catch
            // below, which returns false.
            File configFile = new File(StorageUtils.getInstance().getAppConfigurationStoragePath(), "config.json");
            JSONObject packageJson = FileUtils.getJSONObjectFromJSONFile(configFile);

            JSONObject docJson = packageJson.getJSONObject("config");
            JSONArray eventsJson = docJson.getJSONArray("events");
            // The lists are replaced only after the events array has been read; if the loop fails,
            // the new, partly filled lists stay in place while upcomingAndPastEvents keeps its
            // previous value.
            this.events = new ArrayList<>();
            this.pastEvents = new ArrayList<>();
            this.upComingEvents = new ArrayList<>();

            for (int i = 0; i < eventsJson.length(); i++)
            {
                JSONObject eventJSON = eventsJson.getJSONObject(i);

                String id = eventJSON.getString("identifier");
                String apiKey = eventJSON.getString("api_key");

                String timeZoneId = eventJSON.getString("timezone");

                // start_date and end_date are strings of epoch seconds, multiplied into
                // milliseconds, so "1500" gives 1,500,000; the long operand keeps the product from
                // overflowing int.
                long startTimeStamp = 1000 * Long.parseLong(eventJSON.getString("start_date"));
                // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad
                // timezone value formats in GMT instead of failing.
                String startDateStr = DateTimeUtils.getFormattedDate(this.contextRef.get(), startTimeStamp, TimeZone.getTimeZone(timeZoneId));
                long endTimeStamp = 1000 * Long.parseLong(eventJSON.getString("end_date"));
                String endDateStr = DateTimeUtils.getFormattedDate(this.contextRef.get(), endTimeStamp, TimeZone.getTimeZone(timeZoneId));

                // The image file names are optional and stay null when absent, whereas getString
                // on the required keys throws.
                String thumbnail = null;
                if (eventJSON.has("list_image_filename"))
                {
                    thumbnail = eventJSON.getString("list_image_filename");
                }

                String banner = null;
                if (eventJSON.has("landscape_image_filename"))
                {
                    banner = eventJSON.getString("landscape_image_filename");
                }

                String title = eventJSON.getString("title_text");
                String city = eventJSON.getString("location_text");

                String listVisibilityStr = eventJSON.getString("show_in_events_list");
                // This status is what getNonHiddenEvents filters on later.
                Event.EventAccessibilityStatus listVisibility = Event.parseAccessibilityStatus(listVisibilityStr);

                boolean isPlaceholder = false;
                if (eventJSON.has("is_placeholder"))
                {
                    isPlaceholder = eventJSON.getBoolean("is_placeholder");
                }

                // Restriction is looked up by the event's API key.
                boolean isRestricted = PermissionsManager.getInstance(this.contextRef.get()).isRestricted(apiKey);

                Event event = new Event(id, apiKey, startDateStr, startTimeStamp, endDateStr, endTimeStamp, thumbnail, banner, title, city, timeZoneId,
                        listVisibility);
                event.setRestricted(isRestricted);
                event.setPlaceholder(isPlaceholder);
                this.events.add(event);

                // Each event lands in exactly one of the two lists, depending on Event.isUpcoming.
                if (event.isUpcoming())
                {
                    this.upComingEvents.add(event);
                }
                else
                {
                    this.pastEvents.add(event);
                }
            }

            // Upcoming events run soonest first, past events run most recently ended first, and
            // the combined list puts upcoming before past.
            Collections.sort(this.upComingEvents, new StartDateComparator());
            Collections.sort(this.pastEvents, new EndDateComparator());
            this.upcomingAndPastEvents = new ArrayList<>(this.getUpComingEvents());
            this.upcomingAndPastEvents.addAll(this.getPastEvents());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        if (this.getCurrentEvent() == null)
        {
            return true;
        }

        // Swaps in the freshly parsed object with the same UUID (ignoring case) so later reads see
        // the new data; if nothing matches, the old object is kept.
        for (Event eventTemp : this.getEvents())
        {
            if (eventTemp.getUuid().equalsIgnoreCase(this.getCurrentEvent().getUuid()))
            {
                this.setCurrentEvent(eventTemp);
                break;
            }
        }

        return true;
    }

    /**
     * Copies the "android_app_content.tar" asset into the app config directory and extracts it
     * there; returns false if either the copy or the extraction throws.
     */
    public boolean extractAppContentPackageFromBundle()
    {
        if (!this.appConfigDirectory.exists())
        {
            this.appConfigDirectory.mkdirs();
        }

        File bundledConfigFile = null;
        try
        {
            bundledConfigFile = FileUtils.copyAsset(this.contextRef.get(), "android_app_content.tar", this.appConfigDirectory);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        try
        {
            PackageManager.getInstance().extractPackageToDirectory(bundledConfigFile, this.appConfigDirectory, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean extractBundledEventsContentPackages()
    {
        if (! this.eventContentDirectory.exists())
        {
            this.eventContentDirectory.mkdirs();
        }

        File bundledEventsPackage = null;
        try
        {
            // A failed copy first recomputes the status flags and then broadcasts the copy
            // failure.
            bundledEventsPackage = FileUtils.copyAsset(this.contextRef.get(), this.bundledContentFileName, this.eventContentDirectory);
        }
        catch (IOException e)
        {
            updateEventsContentStatusFlag();
            e.printStackTrace();
            BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED);
            return false;
        }

        // If extraction fails, a status refresh is scheduled on the main looper 500 ms later, a
        // failure broadcast is sent and the copied tar is deleted.
        boolean extractionDone = PackageManager.getInstance().extractPackagesBundleToDirectory(bundledEventsPackage, this.eventContentDirectory);
        if (!extractionDone)
        {
            // Refresh the events content status after half a second.
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable runnable = () -> {
                refreshEventsContentStatus();
            };
            handler.postDelayed(runnable, 500);

            BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.EXTRACT_BUNDLE_FAILED);
            FileUtils.deleteRecursive(bundledEventsPackage);

            return false;
        }

        return true;
    }

    /**
     * Target of the delayed refresh that runs after a failed extraction.
     */
    private void refreshEventsContentStatus()
    {
        this.updateEventsContentStatusFlag();
    }

    /**
     * Sets each event to ContentOnDevice or ContentNotOnDevice depending only on whether a
     * directory named after its identifier exists, overwriting any Downloading or Extracting
     * status, and sends one EVENT_STATUS_UPDATED broadcast per event; does nothing before
     * prepareEvents.
     */
    public void updateEventsContentStatusFlag()
    {
        if (this.events == null)
        {
            return;
        }

        for (Event event : this.events)
        {
            File eventPackage = new File(StorageUtils.getInstance().getEventContentStoragePath() + File.separator + event.getIdentifier());
            if(eventPackage.exists())
            {
                event.setContentStatus(Event.EventContentStatus.ContentOnDevice);
            }
            else
            {
                event.setContentStatus(Event.EventContentStatus.ContentNotOnDevice);
            }
            Bundle data = new Bundle();
            data.putString("BROADCAST_PARAM_EVENT_IDENTIFIER", event.getIdentifier());
            BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.EVENT_STATUS_UPDATED, data);
        }
    }

    /**
     * True as soon as any event is Downloading or Extracting; false when prepareEvents has not
     * run.
     */
    public boolean eventContentIsBeingDownloadedOrExtracted()
    {
        if (this.events == null)
        {
            return false;
        }

        for (Event event : this.events)
        {
            if (event.getContentStatus() == Event.EventContentStatus.Downloading || event.getContentStatus() == Event.EventContentStatus.Extracting)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the event's content directory recursively; the status changes only when that
     * directory existed.
     */
    public void deleteEvent(Event pEvent)
    {
        if (pEvent == null)
        {
            return;
        }

        if (pEvent.getIdentifier() == null)
        {
            return;
        }

        File fileEventContentDirectory = new File(StorageUtils.getInstance().getEventContentStoragePath() + File.separator + pEvent.getIdentifier());
        if (fileEventContentDirectory.exists())
        {
            FileUtils.deleteRecursive(fileEventContentDirectory);
            pEvent.setContentStatus(Event.EventContentStatus.ContentNotOnDevice);
        }
    }

    /**
     * A raw Comparator that casts both arguments to Event and orders by ascending start
     * milliseconds.
     */
    class StartDateComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            Event u1 = (Event)o1;
            Event u2 = (Event)o2;

            return this.compareByStartDate(u1, u2);
        }

        public int compareByStartDate(Event u1, Event u2)
        {
            return Long.valueOf(u1.getStartDateMillis()).compareTo(u2.getStartDateMillis());
        }
    }

    /**
     * Orders by descending end time: for events ending at 100 and 200, compare(end100, end200)
     * returns Long(200).compareTo(100), which is positive, so the event ending at 200 sorts first.
     */
    class EndDateComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            Event u1 = (Event)o1;
            Event u2 = (Event)o2;

            return this.compareByEndDate(u1, u2);
        }

        public int compareByEndDate(Event u1, Event u2)
        {
            Long u1EndDate = u1.getEndDateMillis();
            // The operands are swapped relative to StartDateComparator, which is what reverses the
            // order.
            return Long.valueOf(u2.getEndDateMillis()).compareTo(u1EndDate);
        }
    }
}
