/*
 * Chooses which SQLite database file an event uses. Populate records the package's listed files
 * and a language-to-file map from the config. getDatabaseName then picks a file for the device
 * language, falling back to the default language's file, and getFile resolves that name through
 * PackageManager.
 */
package com.sollezo.eventsmanager.configurations;

import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.Configuration;
import com.sollezo.packagemanager.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataConfiguration extends Configuration {

    String defaultLanguage;
    String databaseFileName;

    ArrayList<String> availableDatabaseFiles = new ArrayList<String>();
    ArrayList<String> availableLanguages = new ArrayList<String>();


    public DataConfiguration(String eventIdentifier) {

        super();
        setEventIdentifier(eventIdentifier);
        this.packageName = "android_data";
    }

    @Override
    public void populateConfigurationValues() throws JSONException {

        if (configuration == null) {
            return;
        }

        // File names are appended in array order; the list is emptied below when the config has no
        // language map.
        JSONArray files = configuration.getJSONArray("files");
        for(int i = 0 ; i < files.length(); i++){
            availableDatabaseFiles.add((String)files.get(i));
        }

        JSONObject configurationsJSON = configuration.getJSONObject("config");

        // Defaults used when available_languages is absent.
        defaultLanguage = "de";
        databaseFileName = "database.sqlite";

        if(configurationsJSON.has("available_languages")){
            JSONObject availableLanguagesDatabaseConfigObject = configurationsJSON.getJSONObject("available_languages");
            Iterator<String> keys = availableLanguagesDatabaseConfigObject.keys();
            while(keys.hasNext()){
                String language = keys.next();
                availableLanguages.add(language);
            }
            // With a language map present, default_language is required and the map must have an
            // entry for it; if either is missing, JSONException is thrown.
            defaultLanguage = configurationsJSON.getString("default_language");
            databaseFileName = availableLanguagesDatabaseConfigObject.getString(defaultLanguage);

        } else {
            // An empty list makes getDatabaseName return plain database.sqlite without looking at
            // the device language.
            availableDatabaseFiles.clear();
        }
    }

    public String getDefaultLanguage(){
        return defaultLanguage;
    }

    public ArrayList<String> getAvailableDatabaseFiles(){
        return availableDatabaseFiles;
    }

    public ArrayList<String> getAvailableLanguages(){
        return availableLanguages;
    }

    /**
     * The file is resolved on each call, so the path follows the current device language.
     */
    public String getDatabasePath() {
        return getFile().getPath();
    }

    public String getDatabaseName(){
        // This local shadows the field. The file name read in populate is used as the fallback below.
        String databaseFileName = "database.sqlite";

        if(getAvailableDatabaseFiles().size() > 0){
            // Example: device language "en" gives "database_en.sqlite". If that is not listed, the
            // result is the file name configured for the default language in populate, and
            // that file's presence is not checked.
            String databaseBaseFileName = databaseFileName.replace("database", "database_"+LocalizationManager.getDeviceLanguage());
            String fallbackDatabaseBaseFileName = this.databaseFileName;

            if(getAvailableDatabaseFiles().contains(databaseBaseFileName)){
                return databaseBaseFileName;
            } else {
                return fallbackDatabaseBaseFileName;
            }
        }

        // Reached only when no database files are listed; this returns the local name, not the
        // field.
        return databaseFileName;
    }

    public File getFile() {
        // Null when PackageManager finds no file for this event, package and chosen name.
        File file = PackageManager.getInstance().getFile(eventIdentifier, this.packageName, getDatabaseName());
        if (file == null) {
            return null;
        }

        return file;
    }

}
