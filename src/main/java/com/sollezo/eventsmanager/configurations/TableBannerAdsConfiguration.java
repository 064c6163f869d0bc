/*
 * Parses the table banner ad options from the "config" object, including blocked time spans, and
 * loads the banner image from the event's package. populateConfigurationValues rebuilds the span
 * list on each call, adds every span whose two timestamps are non-zero, and passes both boundaries
 * to BlockedAdsUtils.startTimer. isBlocked later checks the stored spans against BlockedAdsUtils.
 * getImage reads table_banner_ad.png through PackageManager using the event identifier and package
 * name.
 */
package com.sollezo.eventsmanager.configurations;

import android.graphics.Bitmap;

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
 * Class which handles the table banner ads configuration package
 */
public class TableBannerAdsConfiguration extends Configuration {

    // If table banner ads are enabled
    private boolean enabled;

    // Frequency of the banners
    private int frequency;

    // Link to launch upon click
    private String link;

    /**
     * populateConfigurationValues replaces the spans on every read. isBlocked checks every
     * stored span.
     */
    private ArrayList<BlockedTime> blockedTimes = new ArrayList<>();

    /**
     * Constructor
     */
    public TableBannerAdsConfiguration( String eventIdentifier ) {
        super();
        setEventIdentifier( eventIdentifier );
        packageName = "android_table_banner_ads";
    }

    @Override
    public void populateConfigurationValues() throws JSONException {
        if ( configuration == null ) {
            return;
        }

        JSONObject jsonObject = configuration.getJSONObject( "config" );
        // Replacing the list first keeps spans from a previous read out of this one.
        blockedTimes = new ArrayList<> ();

        // enabled is required and throws JSONException when missing; link defaults to "" when
        // absent.
        enabled = jsonObject.getBoolean( "enabled" );

        link = "";
        if ( jsonObject.has( "link" ) ) {
            link = jsonObject.getString( "link" );
        }

        // frequency stays -1 when the key is absent, which lets callers of
        // getTableBannerAdsFrequency tell it apart from any non-negative configured value.
        frequency = -1;
        if ( jsonObject.has( "frequency" ) ) {
            frequency = jsonObject.getInt( "frequency" );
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

                // Spans where either timestamp is 0 are dropped without starting a timer.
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

    /**
     * Returns the decoded banner bitmap, or null when the package has no table_banner_ad.png.
     */
    public Bitmap getImage() {
        File imageFile = PackageManager.getInstance().getFile( eventIdentifier, packageName, "table_banner_ad.png" );
        if ( imageFile == null ) {
            return null;
        }

        return Utils.getDecodedBitmapFromFile( imageFile.getAbsolutePath() );
    }

    public int getTableBannerAdsFrequency () {
        return frequency;
    }

    /**
     * Creates the list if it is null before adding to it.
     */
    void addBlockedTime ( BlockedTime item ) {
        if ( blockedTimes == null ) {
            blockedTimes = new ArrayList<> ();
        }

        blockedTimes.add ( item );
    }

    /**
     * True as soon as any stored span is reported blocked; null entries are skipped and an empty
     * list gives false.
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
