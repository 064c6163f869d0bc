/*
 * Reads the sessions screen options from the "config" object of the inherited configuration into
 * nine fields, each exposed through a getter. populateConfigurationValues fills the fields; before
 * it runs, or when configuration is null, every getter returns the Java field default (false or 0)
 * rather than the defaults set during parsing. Each option is reset to its own default before its
 * key is checked, so a later call on JSON without that key does not keep the earlier value.
 */
package com.sollezo.eventsmanager.configurations;

import com.sollezo.eventsmanager.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which handles the sessions screen configuration package
 */
public class SessionsScreenConfiguration extends Configuration {

    // Notification (reminders) enabled
    private boolean reminderEnabled;

    // Duration of reminders
    private int reminderDuration;

    // If sessions are ordered by session title
    private boolean orderByTitleEnabled;

    // If complete tracks filter list is enabled
    private boolean completeTracksFilterListEnabled;

    // If subsessions are shown in location
    private boolean showSubsessionsInLocation;

    // If stars are shown in the session list
    private boolean showStarInList;

    // If date selector is shown in Sessions
    private boolean showDateSelector;

    // If time selector is shown in Sessions
    private boolean showTimeSelector;

    // If sessions and subssions shown separately in Sessions
    private boolean separateSessionsAndSubsessions;

    /**
     * Constructor
     */
    public SessionsScreenConfiguration(String eventIdentifier) {
        super();
        setEventIdentifier(eventIdentifier);
        packageName = "android_sessions_screen";
    }

    @Override
    public void populateConfigurationValues() throws JSONException {
        if (configuration == null) {
            return;
        }

        // getJSONObject throws JSONException when "config" is missing or is not an object, so a
        // configuration without it fails the whole read instead of falling back to defaults.
        JSONObject jsonObject = configuration.getJSONObject("config");

        // An absent key keeps the default; a key present with a non-boolean value makes getBoolean
        // throw JSONException.
        reminderEnabled = false;
        if (jsonObject.has("reminders_enabled")) {
            reminderEnabled = jsonObject.getBoolean("reminders_enabled");
        }

        // The interval is read as a string and parsed, so "15" gives 15; a non-numeric string
        // throws NumberFormatException, which is unchecked and not covered by the declared
        // JSONException.
        reminderDuration = 0;
        if (jsonObject.has("reminders_interval")) {
            reminderDuration = Integer.parseInt(jsonObject.getString("reminders_interval"));
        }

        orderByTitleEnabled = false;
        if (jsonObject.has("sessions_ordered_by_title")) {
            orderByTitleEnabled = jsonObject.getBoolean("sessions_ordered_by_title");
        }

        // Unlike the other flags, the tracks filter list, star, date selector and time selector
        // options default to true when their key is absent.
        completeTracksFilterListEnabled = true;
        if (jsonObject.has("complete_sessions_tracks_filter_list_enabled")) {
            completeTracksFilterListEnabled = jsonObject.getBoolean("complete_sessions_tracks_filter_list_enabled");
        }

        showSubsessionsInLocation = false;
        if (jsonObject.has("show_subsessions_in_locations")) {
            showSubsessionsInLocation = jsonObject.getBoolean("show_subsessions_in_locations");
        }

        showStarInList = true;
        if (jsonObject.has("show_star_in_list")) {
            showStarInList = jsonObject.getBoolean("show_star_in_list");
        }

        showDateSelector = true;
        if (jsonObject.has("show_date_selector")) {
            showDateSelector = jsonObject.getBoolean("show_date_selector");
        }

        showTimeSelector = true;
        if (jsonObject.has("show_time_selector")) {
            showTimeSelector = jsonObject.getBoolean("show_time_selector");
        }

        separateSessionsAndSubsessions = false;
        if (jsonObject.has("separate_sessions_and_subsessions")) {
            separateSessionsAndSubsessions = jsonObject.getBoolean("separate_sessions_and_subsessions");
        }
    }

    public boolean isReminderEnabled() {
        return reminderEnabled;
    }

    public int getReminderDuration() {
        return reminderDuration;
    }

    public boolean isOrderByTitleEnabled() {
        return orderByTitleEnabled;
    }

    public boolean isCompleteTracksFilterListEnabled() {
        return completeTracksFilterListEnabled;
    }

    public boolean isShowSubsessionsInLocationEnabled() {
        return showSubsessionsInLocation;
    }

    public boolean isShowStarInListEnabled() {
        return showStarInList;
    }

    public boolean isShowDateSelectorEnabled() {
        return showDateSelector;
    }

    public boolean isShowTimeSelectorEnabled() {
        return showTimeSelector;
    }

    public boolean isSeparateSessionsAndSubsessionsEnabled() {
        return separateSessionsAndSubsessions;
    }
}
