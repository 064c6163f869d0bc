/*
 * Loads an event's translation tables from the "android_i18n" package for a fixed set of five
 * language codes. For each code it prefers the file "<code>_mini.json" and falls back to
 * "<code>.json". It parses the file into a JSONObject and stores it under that code in a map that
 * is rebuilt on every population. getLocalizations exposes that map, or an empty one before any
 * population.
 */
package com.sollezo.eventsmanager.configurations;

import com.sollezo.eventsmanager.Configuration;
import com.sollezo.packagemanager.PackageManager;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@Instrumented
public class I18nConfiguration extends Configuration {
	private HashMap<String, JSONObject> localizations;
    /**
     * Order of this list is the order files are looked up; a language with neither file is simply
     * absent from the map.
     */
    List<String> supportedLanguages = Arrays.asList(new String[] {"en", "de", "it", "fr", "es"});
	
	public I18nConfiguration(String eventIdentifier) {
		setEventIdentifier(eventIdentifier); 
		packageName = "android_i18n";
	}

	@Override
	public void populateConfigurationValues() {
		// Although only package files are read, population is skipped when the base configuration
		// is null, leaving the map as it was.
		if( this.configuration == null )
			return;

        // A fresh map on each call, so a language whose files have disappeared no longer has an
        // entry.
        localizations = new HashMap<>();

		for(int counter=0;counter<supportedLanguages.size();counter++){
			String language = supportedLanguages.get(counter);

			// For "de", "de_mini.json" is tried first and "de.json" only if PackageManager returns
			// null for it.
			File file = PackageManager.getInstance().getFile(eventIdentifier, packageName, language + "_mini" + ".json");

			if(file == null)
				file = PackageManager.getInstance().getFile(eventIdentifier, packageName, language + ".json");

			if (file != null) {
				// readJsonFile returns null for an unreadable or invalid file, and that null is
				// still stored under the language key.
				JSONObject json = readJsonFile(file);
				localizations.put(language, json);
			}
		}
	}
	
	private JSONObject readJsonFile(File file){
	       FileInputStream stream;
	       String jsonStr;
		try {
			stream = new FileInputStream(file.getPath());
           InputStreamReader reader = new InputStreamReader(stream);
           BufferedReader bufferedReader = new BufferedReader(reader);
           StringBuilder sb = new StringBuilder();
           String line = null;
           // Each line is re-joined with a newline so the parsed text keeps its line structure.
           while ((line = bufferedReader.readLine()) != null) {
               sb.append(line).append("\n");
           }
           bufferedReader.close();
           stream.close();
           jsonStr = sb.toString();
           // Parses the collected text into a JSONObject through the instrumentation helper; any
           // failure is caught below and turned into null.
           return JSONObjectInstrumentation.init(jsonStr);
		} catch (Exception e) {
			return null;
		}
	}
	
	public HashMap<String, JSONObject> getLocalizations(){
		// Never returns null: before population callers get a new empty map, after it the stored
		// map itself.
		return localizations == null ? new HashMap<String, JSONObject>() : localizations;
	}
	
}
