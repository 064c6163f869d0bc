/*
 * Reads an event's home screen setup from the "android_home_screen" package: background colour,
 * optional content link and title, landscape switches and the list of menu shortcuts.
 * populateConfigurationValues first reads the menu version from the first shortcut entry; for
 * version 2 it drops that entry before handing the rest to MenuParser. getShortcuts then filters a
 * copy of the parsed list through PermissionsManager, so stored items are never removed by the
 * permission check. Background images are loaded from the package on demand and are not cached.
 */
package com.sollezo.eventsmanager.configurations;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.sollezo.LocalizationManager;
import com.sollezo.MultiEventsApplication;
import com.sollezo.eventsmanager.Configuration;
import com.sollezo.menu.MenuParser;
import com.sollezo.menu.MenuShortcutItem;
import com.sollezo.packagemanager.PackageManager;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreenConfiguration extends Configuration {

    private ArrayList<MenuShortcutItem> shortcutItems;
    private boolean shortcutsMaterialDesignEnabled;
	private int backgroundColor;
	private String homeScreenContentMeglink;
    private String homeScreenContentTitle;
    private boolean phoneLandscapeEnabled;
    private boolean tabletLandscapeEnabled;
    private int menuVersion;

	/**
	 * These defaults apply only before population. populateConfigurationValues then defaults phone
	 * landscape to false, not true, when its key is absent.
	 */
	public HomeScreenConfiguration(String eventIdentifier) {
        this.shortcutItems = new ArrayList<>();
        this.shortcutsMaterialDesignEnabled = true;
        this.homeScreenContentMeglink = null;
        this.homeScreenContentTitle = null;
        this.phoneLandscapeEnabled = true;
        this.tabletLandscapeEnabled = true;
		setEventIdentifier(eventIdentifier);
		packageName = "android_home_screen";
	}

	@Override
	public void populateConfigurationValues() throws JSONException {
		if( this.configuration == null )
			return;

        JSONObject config = configuration.getJSONObject("config");

        // A malformed colour string makes Color.parseColor throw IllegalArgumentException out of
        // this method.
        this.backgroundColor = Color.parseColor("#FFFFFF");
        if(config.has("background_color"))
            this.backgroundColor = Color.parseColor(config.getString("background_color"));

        this.shortcutsMaterialDesignEnabled = true;
        if(config.has("shortcuts_material_design_enabled"))
            this.shortcutsMaterialDesignEnabled = config.getBoolean("shortcuts_material_design_enabled");

        this.homeScreenContentMeglink = null;
        if(config.has("content_meglink"))
            this.homeScreenContentMeglink = config.getString("content_meglink");

        this.homeScreenContentTitle = null;
        if(config.has("home_content_title"))
            this.homeScreenContentTitle = config.getString("home_content_title");

        this.phoneLandscapeEnabled = false;
        if(config.has("landscape_mode_enabled_phone"))
            this.phoneLandscapeEnabled = config.getBoolean("landscape_mode_enabled_phone");

        this.tabletLandscapeEnabled = true;
        if(config.has("landscape_mode_enabled_tablet"))
            this.tabletLandscapeEnabled = config.getBoolean("landscape_mode_enabled_tablet");


        // "shortcuts" is required: a missing key throws JSONException before the version is read,
        // and that exception is not caught here.
        JSONArray shortcuts = config.getJSONArray("shortcuts");

        // The version must be read before any entry is skipped, because readMenuVersion inspects
        // element 0.
        readMenuVersion(shortcuts);

        // For version 2, an array of four entries is parsed as its last three; other versions
        // parse every entry.
        if(menuVersion == 2) {
            shortcuts = skipFirstShortcut(shortcuts);
        }
		
        // Only parsing errors are caught here. They leave an empty shortcut list instead of
        // aborting population, so the other fields read above are kept.
        try
        {
            this.shortcutItems = MenuParser.parseShortcutItems(shortcuts);
        }
        catch(Exception e){
            this.shortcutItems = new ArrayList<>();
            e.printStackTrace();
        }
	}

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Chooses "home_screen_landscape.png" when isLandscape is true and "home_screen.png"
     * otherwise. Returns null if the package lacks that file; otherwise returns the result of
     * Utils.getDecodedBitmapFromFile.
     */
    public Bitmap getHomeScreenImage(boolean isLandscape){

		File file;
		

		if(isLandscape == false)
			file = PackageManager.getInstance().getFile(eventIdentifier, packageName, "home_screen.png");
		else
			file = PackageManager.getInstance().getFile(eventIdentifier, packageName, "home_screen_landscape.png");
		if(file == null)
			return null;
		
		return Utils.getDecodedBitmapFromFile(file.getAbsolutePath());
	}

    /**
     * Copies entries from index 1 onward into a new array, leaving the input unchanged; an array
     * of length 0 or 1 yields an empty array.
     */
    private JSONArray skipFirstShortcut(JSONArray array) throws JSONException {
        JSONArray newShortcutsArray = new JSONArray();
        for (int i = 1; i < array.length(); i++) {
            newShortcutsArray.put(array.get(i));
        }

        return newShortcutsArray;
    }

	/**
	 * Passes a shallow copy of the list, so the permission filter cannot change the stored
	 * shortcuts. The activity reference is dereferenced on each call.
	 */
	public ArrayList<MenuShortcutItem> getShortcuts() {
        return PermissionsManager.getInstance(MultiEventsApplication.mActivityRef.get()).getAccessibleMenuItems(new ArrayList<>(shortcutItems));
    }

    /**
     * Returns the shortcut menu version, which is 0 until population has read it.
     */
    @Override
    public int getVersion(){
        return menuVersion;
    }

    private void readMenuVersion(JSONArray shortcuts) throws JSONException {
        // An empty shortcuts array makes getJSONObject(0) throw JSONException, which aborts
        // population.
        JSONObject shortcutObj = shortcuts.getJSONObject(0);
        int menuVersion = MenuParser.getMenuShortcutsVersion(shortcutObj);

        this.menuVersion = menuVersion;

    }

    public boolean isShortcutsMaterialDesignEnabled(){
        return shortcutsMaterialDesignEnabled;
    }
    public String getHomeScreenContentMeglink(){
        return homeScreenContentMeglink;
    }

    /**
     * A null or empty configured title falls back to the localized "home_content_title" string.
     */
    public String getHomeScreenContentTitle()
    {
        if(TextUtils.isEmpty(homeScreenContentTitle))
            return LocalizationManager.getString("home_content_title");
        return homeScreenContentTitle;
    }

    public boolean isHomescreenPhoneLandscapeEnabled(){
        return phoneLandscapeEnabled;
    }

    public boolean isHomescreenTabletLandscapeEnabled(){
        return tabletLandscapeEnabled;
    }

}
