/*
 * Parses the splash screen options, including time spans during which the splash is blocked, and
 * supplies its image as a Drawable. populateConfigurationValues reads the "config" object into the
 * fields and rebuilds the span list, passing both boundaries of each kept span to
 * BlockedAdsUtils.startTimer. isBlocked then asks BlockedAdsUtils about each stored span. getImage
 * looks the image up through PackageManager by event identifier and package name, preferring a
 * nine-patch file and falling back to a plain PNG.
 */
package com.sollezo.eventsmanager.configurations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.sollezo.eventsmanager.Configuration;
import com.sollezo.packagemanager.PackageManager;
import com.sollezo.utils.Utils;
import com.sollezo.utils.blockedtimes.BlockedAdsUtils;
import com.sollezo.utils.blockedtimes.BlockedTime;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which handles the splash screen package configuration
 */
public class SplashScreenConfiguration extends Configuration {

    // If splash screen is enabled
    private boolean enabled;

    // Link to launch upon click
    private String link;

    // Duration of the splash screen
    private int duration;

    // Background color of the splash screen
    private int backgroundColor;

    /**
     * populateConfigurationValues replaces the spans on every read. isBlocked checks every
     * stored span.
     */
    private ArrayList<BlockedTime> blockedTimes = new ArrayList<>();

    /**
     * Constructor
     */
    public SplashScreenConfiguration( String eventIdentifier ) {
        super();
        setEventIdentifier( eventIdentifier );
        packageName = "android_splash_screen";
    }

    @Override
    public void populateConfigurationValues() throws JSONException {
        if ( configuration == null ) {
            return;
        }

        JSONObject jsonObject = configuration.getJSONObject( "config" );
        // The list is replaced before parsing so repeated calls do not accumulate spans from
        // earlier reads.
        blockedTimes = new ArrayList<> ();

        // enabled is required; link, duration and background_color fall back to "", 0 and white
        // when their keys are absent.
        enabled = jsonObject.getBoolean( "enabled" );

        link = "";
        if ( jsonObject.has( "link" ) ) {
            link = jsonObject.getString( "link" );
        }

        duration = 0;
        if ( jsonObject.has( "duration" ) ){
            duration = jsonObject.getInt( "duration" );
        }

        backgroundColor = Color.WHITE;
        if ( jsonObject.has( "background_color" ) ) {
            // Color.parseColor accepts forms such as "#RRGGBB"; an unrecognised string throws
            // IllegalArgumentException rather than JSONException.
            backgroundColor = Color.parseColor( jsonObject.getString( "background_color" ) );
        }

        if ( jsonObject.has ( "blocked_time_spans" ) ) {
            final JSONArray jsonBlockedTimeArray = jsonObject.getJSONArray ( "blocked_time_spans" );
            if ( jsonBlockedTimeArray == null ) {
                return;
            }

            for ( int i = 0; i < jsonBlockedTimeArray.length (); i++ ) {
                JSONObject jsonBlockedTime = jsonBlockedTimeArray.getJSONObject( i );
                if ( jsonBlockedTime == null ) {
                    continue;
                }

                long startTime = jsonBlockedTime.getLong( "start_time" );
                long endTime = jsonBlockedTime.getLong( "end_time" );

                // A span is kept only when both timestamps are non-zero; a span with start_time 0
                // is skipped entirely and starts no timer.
                if ( startTime != 0 && endTime != 0 ) {
                    addBlockedTime ( new BlockedTime ( startTime, endTime ) );

                    BlockedAdsUtils.startTimer ( startTime );
                    BlockedAdsUtils.startTimer ( endTime );
                }
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLink() {
        return link;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Picks the file name by orientation. The nine-patch file wins when present, otherwise the
     * plain PNG is used, and null is returned when neither exists.
     */
    public Drawable getImage( Context context, boolean isLandscape ) {
        File imageFile;
        if ( !isLandscape ) {
            imageFile = PackageManager.getInstance().getFile( eventIdentifier, packageName, "nine_patch_splash_screen.9.png" );
        } else {
            imageFile = PackageManager.getInstance().getFile( eventIdentifier, packageName, "nine_patch_splash_screen_landscape.9.png" );
        }
        if ( imageFile != null ) {
            // The nine-patch file goes through toDrawable, which checks the decoded bitmap's chunk
            // before building a NinePatchDrawable.
            return toDrawable( context, Utils.getDecodedBitmapFromFile( imageFile.getAbsolutePath() ) );
        } else {
            if ( !isLandscape ) {
                imageFile = PackageManager.getInstance().getFile( eventIdentifier, packageName, "splash_screen.png" );
            } else {
                imageFile = PackageManager.getInstance().getFile( eventIdentifier, packageName, "splash_screen_landscape.png" );
            }
            if ( imageFile == null ) {
                return null;
            }
            return new BitmapDrawable( context.getResources(),
                    Utils.getDecodedBitmapFromFile( imageFile.getAbsolutePath() ) );
        }
    }

    /**
     * Builds a NinePatchDrawable only when the bitmap carries a valid nine-patch chunk, with an
     * empty Rect as padding; any other bitmap becomes a plain BitmapDrawable.
     */
    private Drawable toDrawable( Context context, Bitmap bitmap ) {
        byte[] cheatSheet = bitmap.getNinePatchChunk();
        if ( NinePatch.isNinePatchChunk( cheatSheet ) ) {
            return new NinePatchDrawable( context.getResources(), bitmap, cheatSheet, new Rect(), null );
        }

        return new BitmapDrawable( context.getResources(), bitmap );
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Recreates the list when it is null, so an add never lacks a target.
     */
    void addBlockedTime ( BlockedTime item ) {
        if ( blockedTimes == null ) {
            blockedTimes = new ArrayList<> ();
        }

        blockedTimes.add ( item );
    }

    /**
     * Returns true as soon as any stored span is reported blocked by BlockedAdsUtils; null entries
     * are skipped, and an empty or null list gives false.
     */
    public boolean isBlocked () {
        if ( blockedTimes == null ) {
            return false;
        }

        for ( int j = 0; j < blockedTimes.size(); j++ ) {
            final BlockedTime blockedTime = blockedTimes.get( j );
            if ( blockedTime == null ) {
                continue;
            }

            if ( BlockedAdsUtils.isBlocked( blockedTime.getStartTimestamp(), blockedTime.getEndTimestamp() ) ) {
                return true;
            }
        }

        return false;
    }
}
