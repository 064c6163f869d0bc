/*
 * Reads the map settings of the "android_maps" package from its "config" object. These are
 * navigation, favorites, booth info and exhibitor logo switches, a logo zoom level, text and pin
 * colors, and an optional shortcut meglink string. Every value except the shortcut is reset to its
 * default before its optional key is read, so a repeated populate call with fewer keys falls back
 * to defaults.
 */
package com.sollezo.eventsmanager.configurations;

import android.graphics.Color;

import com.sollezo.eventsmanager.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

public class MapsConfiguration extends Configuration {

    private boolean navigationEnabled;
    private boolean favoritesEnabled;
    private boolean boothInfoEnabled;
    private int exhibitorInfoTitleColor;
    private int exhibitorInfoLocationColor;
    private boolean exhibitorLogoEnabled;
    private int exhibitorLogoZoomLevel;
    private int mapPinColor;
    private String mapShortcutMeglink;

    public MapsConfiguration(String eventIdentifier) {

        super();

        // Null until a config holding "shortcut_meglink" is read. Populate never resets it, so an
        // earlier value survives a later config without the key.
        this.mapShortcutMeglink=null;
        this.setEventIdentifier(eventIdentifier);
        this.packageName ="android_maps";
    }

    @Override
    public void populateConfigurationValues() throws JSONException{

        if(this.configuration ==null){

            return;
        }

        JSONObject config = this.configuration.getJSONObject("config");

        // Defaults when a key is absent: navigation, favorites and logo are off, the zoom level is
        // 10, booth info is on, both text colors are black and the pin is red.
        this.navigationEnabled = false;
        if(config.has("navigation_enabled")){

            this.navigationEnabled = config.getBoolean("navigation_enabled");
        }

        this.favoritesEnabled = false;
        if(config.has("favorites_enabled")){

            this.favoritesEnabled = config.getBoolean("favorites_enabled");
        }

        this.exhibitorLogoEnabled = false;
        if(config.has("exhibitor_logo_enabled")){

            this.exhibitorLogoEnabled = config.getBoolean("exhibitor_logo_enabled");
        }

        this.exhibitorLogoZoomLevel = 10;
        if(config.has("exhibitor_logo_zoom_level")){

            // The zoom level is taken as is, with no range check.
            this.exhibitorLogoZoomLevel = config.getInt("exhibitor_logo_zoom_level");
        }

        this.boothInfoEnabled = true;
        if(config.has("booth_info_enabled")){

            this.boothInfoEnabled = config.getBoolean("booth_info_enabled");
        }

        // Color.parseColor throws IllegalArgumentException for an unparseable color string, and
        // the exception leaves the fields after it at their earlier values.
        this.exhibitorInfoTitleColor =Color.parseColor("#000000");
        if(config.has("booth_info_top_text_color")){

            this.exhibitorInfoTitleColor =Color.parseColor(config.getString("booth_info_top_text_color"));
        }

        this.exhibitorInfoLocationColor =Color.parseColor("#000000");
        if(config.has("booth_info_bottom_text_color")){

            this.exhibitorInfoLocationColor =Color.parseColor(config.getString("booth_info_bottom_text_color"));
        }

        this.mapPinColor =Color.RED;
        if(config.has("pin_color")){

            this.mapPinColor =Color.parseColor(config.getString("pin_color"));
        }

        if(config.has("shortcut_meglink")){

            this.mapShortcutMeglink = config.getString("shortcut_meglink");
        }
    }

    public boolean isNavigationEnabled() {

        return this.navigationEnabled;
    }

    public boolean isFavoritesNavigationEnabled() {

        return this.navigationEnabled;
    }

    public boolean isFavoritesEnabled() {

        return this.favoritesEnabled;
    }

    /**
     * Backed by the "booth_info_enabled" key, which defaults to true.
     */
    public boolean isExhibitorInfoEnabled() {

        return this.boothInfoEnabled;
    }

    public int getExhibitorInfoTitleColor() {

        return this.exhibitorInfoTitleColor;
    }

    public int getExhibitorInfoLocationColor() {

        return this.exhibitorInfoLocationColor;
    }

    public int getExhibitorLogoZoomLevel() {

        return this.exhibitorLogoZoomLevel;
    }

    public boolean isExhibitorLogoEnabled() {

        return this.exhibitorLogoEnabled;
    }

    public int getMapPinColor() {

        return this.mapPinColor;
    }

    public String getMapShortcutMeglink() {

        return this.mapShortcutMeglink;
    }
}
