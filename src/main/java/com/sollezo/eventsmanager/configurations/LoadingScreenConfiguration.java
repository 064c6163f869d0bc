/*
 * Reads the loading screen settings of the "android_loading_screen" package: an on/off flag, a
 * duration and a background color from the "config" object. It also loads a portrait or landscape
 * image from the package files. populateConfigurationValues must run before the getters return
 * configured values.
 */
package com.sollezo.eventsmanager.configurations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.sollezo.eventsmanager.Configuration;
import com.sollezo.packagemanager.PackageManager;
import com.sollezo.utils.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingScreenConfiguration extends Configuration {

    private boolean enabled;
    private int duration;
    private int backgroundColor;

    public LoadingScreenConfiguration(String eventIdentifier) {

        super();
        this.setEventIdentifier(eventIdentifier);
        this.packageName ="android_loading_screen";
    }

    @Override
    public void populateConfigurationValues() throws JSONException{

        if(this.configuration ==null){

            return;
        }

        JSONObject config = this.configuration.getJSONObject("config");

        // Required key: getBoolean throws JSONException if "enabled" is missing, and this happens
        // before duration and color are reset.
        this.enabled = config.getBoolean("enabled");

        // Duration defaults to 0 when the key is absent.
        this.duration = 0;
        if(config.has("duration")){
            this.duration = config.getInt("duration");
        }

        // Defaults to white. Color.parseColor throws IllegalArgumentException on a string it
        // cannot parse.
        this.backgroundColor = Color.WHITE;
        if(config.has("background_color")){

            this.backgroundColor = Color.parseColor(config.getString("background_color"));
        }
    }

    public boolean isEnabled() {

        return enabled;
    }

    public int getDuration() {

        return duration;
    }

    /**
     * Picks "loading_screen.png" or "loading_screen_landscape.png" by orientation, and returns
     * null when the package has no such file.
     */
    public Drawable getImage(Context context, boolean isLandscape){

        File file = null;

        if(!isLandscape) {

            file = PackageManager.getInstance().getFile(this.eventIdentifier, this.packageName, "loading_screen.png");
        }
        else{

            file = PackageManager.getInstance().getFile(this.eventIdentifier, this.packageName, "loading_screen_landscape.png");
        }

        if(file==null){

            return null;
        }

        Bitmap bitmap = Utils.getDecodedBitmapFromFile(file.getAbsolutePath());

        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);

        return drawable;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
