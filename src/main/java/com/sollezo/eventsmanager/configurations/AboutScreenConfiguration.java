/*
 * Reads one event's about-screen settings from the package's "config" object: whether to show a
 * footer, and a comma-separated content string. getContent splits that string into a list on each
 * call. Until populateConfigurationValues runs with a configuration present, both fields hold Java
 * defaults (false and null).
 */
package com.sollezo.eventsmanager.configurations;

import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Configuration;
import com.sollezo.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutScreenConfiguration extends Configuration {
    private boolean showFooter;
    private String content;

    public AboutScreenConfiguration(String eventIdentifier) {
        super();
        setEventIdentifier(eventIdentifier);
        this.packageName = "android_about_screen";
    }

    @Override
    public void populateConfigurationValues() throws JSONException {
        if (configuration == null) {
            return;
        }

        JSONObject configJSON = configuration.getJSONObject("config");

        // Each default is assigned before its has() check, so populating again without the key
        // resets the value instead of keeping the earlier one.
        this.showFooter = true;
        if (configJSON.has("show_footer")) {
            this.showFooter = configJSON.getBoolean("show_footer");
        }

        this.content = "sollezo";
        // Order matters here: the app-type default is chosen first, and any content key in the
        // config then replaces it entirely rather than adding to it.
        if (AppConfigurationProvider.isGlobitApp()) {
            this.content = "sollezo,globit";
        }
        if (configJSON.has("content")) {
            this.content = configJSON.getString("content");
        }
    }

    public boolean isShowFooterEnabled() {
        return showFooter;
    }

    /**
     * content holds a comma-separated string, for example "sollezo,globit", and is split into a
     * list here.
     */
    public ArrayList<String> getContent() {
        return Utils.getListFromCommaSeparatedString(content);
    }

}
