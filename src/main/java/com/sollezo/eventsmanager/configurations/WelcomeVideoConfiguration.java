/*
 * Reads the required "enabled" flag for the welcome video package and locates welcome_video.mp4
 * through PackageManager using the event identifier and package name.
 */
package com.sollezo.eventsmanager.configurations;

import com.sollezo.eventsmanager.Configuration;
import com.sollezo.packagemanager.PackageManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which handles the welcome video configuration package
 */
public class WelcomeVideoConfiguration extends Configuration {

    // If welcome video is enabled
    private boolean enabled;

    /**
     * Constructor
     */
    public WelcomeVideoConfiguration( String eventIdentifier ) {
        super();
        setEventIdentifier( eventIdentifier );
        packageName = "android_welcome_video";
    }

    @Override
    public void populateConfigurationValues() throws JSONException {
        if ( configuration == null ) {
            return;
        }

        JSONObject jsonObject = configuration.getJSONObject( "config" );

        // getBoolean throws JSONException when "enabled" is missing; nothing is defaulted.
        enabled = jsonObject.getBoolean( "enabled" );
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns File.getPath, the path as the File was created, or null when the package holds no
     * welcome_video.mp4.
     */
    public String getFilePath() {
        File videoFile = PackageManager.getInstance().getFile( eventIdentifier, packageName, "welcome_video.mp4" );
        if ( videoFile == null ) {
            return null;
        }
        return videoFile.getPath();
    }
}
