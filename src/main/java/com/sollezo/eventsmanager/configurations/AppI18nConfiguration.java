/*
 * Loads the app's translation files. Each name in the package's "files" array is read from app
 * content storage as JSON and stored under its language code. The config can then add more
 * language codes and choose the default. populateConfigurationValues must run before the getters
 * return data; until then localizations is null.
 */
package com.sollezo.eventsmanager.configurations;

import com.sollezo.eventsmanager.Configuration;
import com.sollezo.utils.StorageUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@Instrumented
public class AppI18nConfiguration extends Configuration {

    /**
     * Ends up as the first file's language, replaced by default_language when the config has one;
     * "de" remains only when the files array is empty.
     */
    String defaultLanguage;
    /**
     * Never cleared, but populate skips codes already present, so repeated calls add no
     * duplicates.
     */
    ArrayList<String> availableLanguages = new ArrayList<String>();
    private HashMap<String, JSONObject> localizations;

    public AppI18nConfiguration() {

        super();
        this.packageName = "android_app_i18n";
    }

    @Override
    public void populateConfigurationValues() throws Exception {
        if (configuration == null) {
            return;
        }

        JSONArray files = configuration.getJSONArray("files");
        if (files == null) return;

        // This local shadows the configuration field and holds its "config" object; the field
        // itself is still reached through this.configuration.
        JSONObject configuration = this.configuration.getJSONObject("config");

        /*
         * Fallback language to use (if there is no translation for the device language).
         */
        this.defaultLanguage = "de";

        this.localizations = new HashMap<String, JSONObject>();
        for (int i = 0; i < files.length(); i++){
            String fileName = files.getString(i);
            // The language key is the file name without ".json"; for example "en.json" gives "en".
            String language = fileName.replace(".json", "");
            // A file that cannot be read or parsed is stored as a null entry, and its language is
            // still listed as available.
            JSONObject localization = loadJsonFile(new File(StorageUtils.getInstance().getAppContentStoragePath() + "/" + this.packageName, fileName));

            localizations.put(language, localization);

            if(!availableLanguages.contains(language)){
                availableLanguages.add(language);
            }

            if(i == 0){
                defaultLanguage = language;
            }
        }

        if (configuration.has("languages")){
            // The split on commas does not trim, so "de, en" yields "de" and " en".
            String[] languages = ((String)configuration.get("languages")).split(",");
            for(String language : languages){
                if(!availableLanguages.contains(language)){
                    availableLanguages.add(language);
                }
            }
        }

        if(configuration.has("default_language")){
            this.defaultLanguage= configuration.getString("default_language");
        }
    }

    /**
     * Reads the whole file line by line, adding back the newline that readLine drops, then parses
     * the text. Any exception, including a missing file or invalid JSON, makes this return null.
     */
    private JSONObject loadJsonFile(File file) {
        try
        {

            //Create a new InputStream to the file
            final FileInputStream input = new FileInputStream(file.getPath());

            final InputStreamReader is = new InputStreamReader(input);
            final BufferedReader reader = new BufferedReader(is);
            final StringBuilder out = new StringBuilder();

            // Iterate through the lines of the JSON file until
            // the End of File is reached (i.e. the last line of the file)
            String line;
            while ((line = reader.readLine()) != null)
            {
                out.append(line);
                out.append("\n");
            }

            // Close both the reader and input stream
            reader.close();
            input.close();

            JSONObject json = JSONObjectInstrumentation.init(out.toString());

            return json;
        }
        catch (Exception e) {
            // Reading or parsing errors yield no localization
            return null;
        }
    }

    public HashMap<String, JSONObject> getLocalizations() {
        return localizations;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public ArrayList<String> getAvailableLanguages() {
        return availableLanguages;
    }
}
