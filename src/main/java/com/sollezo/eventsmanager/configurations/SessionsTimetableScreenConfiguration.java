/*
 * Reads a single required "enabled" flag for the sessions timetable screen from the "config"
 * object; when configuration is null, populateConfigurationValues does nothing and isEnabled keeps
 * its previous value.
 */
package com.sollezo.eventsmanager.configurations;

import com.sollezo.eventsmanager.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which handles the sessions timetable screen configuration package
 */
public class SessionsTimetableScreenConfiguration extends Configuration {

    // If timetable screen is enabled
    private boolean enabled;

    /**
     * Constructor
     */
    public SessionsTimetableScreenConfiguration(String eventIdentifier) {
        super();
        setEventIdentifier( eventIdentifier );
        packageName = "android_sessions_timetable_screen";
    }

    @Override
    public void populateConfigurationValues() throws JSONException {
        if (configuration == null) {
            return;
        }

        JSONObject jsonObject = configuration.getJSONObject("config");

        // No default applies here: a missing "enabled" key makes getBoolean throw JSONException.
        enabled = jsonObject.getBoolean("enabled");
    }

    public boolean isEnabled() {
        return enabled;
    }
}
