/*
 * Base for JSON-backed settings: update() loads one package's JSON, records its integer "version",
 * then lets a subclass copy values through populateConfigurationValues. The JSON comes from
 * PackageManager's event subpackage when an event identifier is set, otherwise from config.json
 * under the app content storage path.
 */
package com.sollezo.eventsmanager;

import com.sollezo.packagemanager.PackageManager;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.StorageUtils;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {

    protected String eventIdentifier;
    protected String packageName = null;
    protected JSONObject configuration = null;
    /**
     * Once set by resetVersion it is never cleared, so every later update reports version 0 while
     * still loading and populating values.
     */
    private boolean versionReset = false;

    public int version;

    public void setEventIdentifier(String eventIdentifier){
        this.eventIdentifier = eventIdentifier;
    }

    public void update() {
        loadConfiguration();
        applyVersion();
        try {
            populateConfigurationValues();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void loadConfiguration() {
        if(this.eventIdentifier != null) {
            this.configuration = PackageManager.getInstance().getSubpackageConfiguration(eventIdentifier, this.packageName);
        }else {
            try {
                File configPath = new File(StorageUtils.getInstance().getAppContentStoragePath() + "/" + packageName, "config.json");
                this.configuration = FileUtils.getJSONObjectFromJSONFile(configPath);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void applyVersion() {
        if (configuration != null) {
            if (!versionReset) {
                version = readVersion(configuration);
            } else {
                version = 0;
            }
        } else {
            version = 0;
        }
    }

    /**
     * A missing or non-integer "version" key logs the error and yields 0.
     */
    private int readVersion(final JSONObject configuration) {
        int version = 0;
        try {
            version = configuration.getInt("version");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return version;
    }

    protected void populateConfigurationValues() throws Exception {
    }

    public int getVersion() {
        return version;
    }

    public String getPackageName() { return this.packageName; }

    public void resetVersion() {
        versionReset = true;
    }

    /**
     * Removes only space characters, then splits on commas: "a, b,c" with touppercase gives A, B,
     * C. Trailing empties are dropped ("a,b," gives two entries), and an empty string gives one
     * empty entry.
     */
    public static String[] toSegmentsArray(String groupString, boolean touppercase) {
        return touppercase ? groupString.toUpperCase(Locale.getDefault()).replaceAll(" ", "").split(",") : groupString.replaceAll(" ", "").split(",");
    }
}
