/*
 * Reads one event's analytics key from its package's "config" object. getGoogleAnalyticsKey
 * returns null until populateConfigurationValues has run with a configuration present.
 */
package com.sollezo.eventsmanager.configurations;

import com.sollezo.eventsmanager.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsConfiguration extends Configuration {

    private String googleAnalyticsKey;

    public AnalyticsConfiguration(String eventIdentifier) {
        super();
        setEventIdentifier(eventIdentifier);
        this.packageName = "android_analytics";
    }

    @Override
    public void populateConfigurationValues() throws JSONException {
        if (configuration == null) {
            return;
        }

        JSONObject configJSON = configuration.getJSONObject("config");

        // Reset to empty first, so a config without the key yields "" rather than an earlier
        // value.
        this.googleAnalyticsKey = "";
        if (configJSON.has("google_analytics_key")) {
            this.googleAnalyticsKey = configJSON.getString("google_analytics_key");
        }
    }

    public String getGoogleAnalyticsKey() {
        return googleAnalyticsKey;
    }

}
