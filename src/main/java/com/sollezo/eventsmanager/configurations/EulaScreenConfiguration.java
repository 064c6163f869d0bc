/*
 * Reads whether the licence screen is enabled for an event from the "android_eula_screen" package,
 * and locates that package's eula.html file.
 */
package com.sollezo.eventsmanager.configurations;

import com.sollezo.eventsmanager.Configuration;
import com.sollezo.packagemanager.PackageManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class EulaScreenConfiguration extends Configuration{

	private boolean enabled;
	
	public EulaScreenConfiguration(String eventIdentifier) {
		setEventIdentifier(eventIdentifier);
		packageName = "android_eula_screen";
		
	}

	@Override
	public void populateConfigurationValues() throws JSONException {
		if( this.configuration == null )
			return;
		
		JSONObject config = configuration.getJSONObject("config");
		
		// Read without a has check, so a config lacking "enabled" makes this throw JSONException
		// to the caller and leaves enabled unchanged.
		enabled = config.getBoolean("enabled");
		
	}
	
	public boolean isEnabled(){
		return enabled;
	}
	 
	/**
	 * Looked up through PackageManager on each call and not cached.
	 */
	public File getFile(){
		return PackageManager.getInstance().getFile(eventIdentifier, packageName, "eula.html");
			
	}
}
