/*
 * Parses the titlebar ad options and builds an ordered list of ad items from the "config" object.
 * populateConfigurationValues reads the flags, colour and display order. When ads are enabled and
 * an order is given, it walks the order, looks each id up in the "ads" object, loads its bitmap
 * through PackageManager and attaches its blocked time spans before appending the item to a
 * TitlebarAdsList. Each TitlebarAdItem answers isBlocked by asking BlockedAdsUtils about its own
 * spans. getHiddenEntityTypesList turns the configured hidden type strings into
 * DatabaseEntityAliases values.
 */
package com.sollezo.eventsmanager.configurations;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.Configuration;
import com.sollezo.packagemanager.PackageManager;
import com.sollezo.utils.Utils;
import com.sollezo.utils.blockedtimes.BlockedAdsUtils;
import com.sollezo.utils.blockedtimes.BlockedTime;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which handles the titlebar ads configuration package
 */
public class TitlebarAdsConfiguration extends Configuration {

    // If title bar ads are enabled
    private boolean enabled;

    // If hiding the title bar is enabled
    private boolean hideTitleBar;

    // Background color for the title bar
    private int backgroundColor;

    // Order in which the items are displayed in the title bar
    private String [] displayOrder;

    // Types hidden in the titlebar
    private String [] hiddenTypes = new String[]{};

    // List of titlebar ads items
    private TitlebarAdsList titlebarAdsList;

    /**
     * Constructor
     */
    public TitlebarAdsConfiguration( String eventIdentifier ) {
        super();
        setEventIdentifier( eventIdentifier );
        packageName = "android_titlebar_ads";
    }

    @Override
    public void populateConfigurationValues() throws JSONException {
        if ( configuration == null ) {
            return;
        }

        JSONObject jsonObject = configuration.getJSONObject( "config" );

        // enabled has no default; a missing key throws JSONException.
        enabled = jsonObject.getBoolean( "enabled" );

        hideTitleBar = false;
        if ( jsonObject.has( "hide_enabled" ) ) {
            hideTitleBar = jsonObject.getBoolean( "hide_enabled" );
        }

        // Defaults to an empty array, so the check before the ad loop skips building ads when
        // "display_order" is absent.
        displayOrder = new String[]{};
        if ( jsonObject.has( "display_order" ) ) {
            String displayOrderString = jsonObject.getString( "display_order" );
            displayOrder = toSegmentsArray( displayOrderString, true );
        }

        backgroundColor = Color.WHITE;
        // The colour is parsed only when the key exists, is non-empty and is not the text "null"
        // in any case. "NULL" or "" keep white, while "#336699" is parsed.
        if ( jsonObject.has( "titlebar_background_color" ) && !TextUtils.isEmpty( jsonObject.getString( "titlebar_background_color" ) ) &&
                !jsonObject.getString( "titlebar_background_color" ).equalsIgnoreCase( "null" ) ) {
            backgroundColor = Color.parseColor( jsonObject.getString( "titlebar_background_color" ) );
        }

        // When the key is absent, hiddenTypes is left unchanged; it starts as an empty array.
        if ( jsonObject.has( "hide_for_types" ) ) {
            hiddenTypes = toSegmentsArray(jsonObject.getString("hide_for_types"), true);
        }

        // A fresh list on each call keeps ads from a previous read out of this one.
        titlebarAdsList = new TitlebarAdsList();

        // Ads are built only when enabled is true and the first display order entry is non-empty;
        // with enabled false the list stays empty even if "ads" is present.
        if ( enabled && displayOrder.length > 0 && !displayOrder[0].equals( "" ) ) {
            // getJSONObject throws JSONException when "ads" is missing at this point.
            JSONObject adsObjects = jsonObject.getJSONObject( "ads" );
            // The local list shadows the field; it wraps the parsed array held in
            // this.displayOrder.
            List<String> displayOrder = Arrays.asList( this.displayOrder );
            for ( String item : displayOrder ) {
                // Ids already added and empty entries are skipped, so an order of a, b, a yields
                // two items, a then b.
                if ( titlebarAdsList.getIds().contains( item ) || TextUtils.isEmpty( item ) ) {
                    continue;
                }
                // get throws JSONException when the id has no entry in "ads", and the cast throws
                // ClassCastException if the entry is not an object.
                JSONObject adObject = (JSONObject) adsObjects.get( item );
                Bitmap adFile = null;
                if ( adObject.has( "filename" ) ) {
                    // A missing filename key leaves the bitmap null; a filename with no matching
                    // file also gives null through loadAdBitmap.
                    adFile = loadAdBitmap( adObject.getString( "filename" ) );
                }
                String link = "";
                if ( adObject.has( "link" ) ) {
                    link = adObject.getString( "link" );
                }
                int duration = 0;
                if ( adObject.has( "duration" ) ) {
                    // duration is read as a string and parsed, so "5" gives 5, and non-numeric
                    // text throws NumberFormatException.
                    duration = Integer.parseInt( adObject.getString( "duration" ) );
                }
                TitlebarAdItem adItem = new TitlebarAdItem( item, adFile, link, duration );
                if ( adObject.has ( "blocked_time_spans" ) ) {
                    final JSONArray jsonBlockedTimeArray = adObject.getJSONArray ( "blocked_time_spans" );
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

                        // Spans with a zero start or end are ignored and start no timer.
                        if ( startTime != 0 && endTime != 0 ) {
                            adItem.addBlockedTime ( new BlockedTime ( startTime, endTime ) );

                            BlockedAdsUtils.startTimer ( startTime );
                            BlockedAdsUtils.startTimer ( endTime );
                        }
                    }
                }

                // The id and the item are appended together so both lists keep the same order; ids
                // is what the duplicate check above consults.
                titlebarAdsList.addId( item );
                titlebarAdsList.addItem( adItem );
            }
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String[] getDisplayOrder() { return displayOrder; }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isHideTitleBarEnabled() {
        return hideTitleBar;
    }

    public TitlebarAdsList getTitlebarAdsList() {
        return titlebarAdsList;
    }

    /**
     * Loads the ad file as bitmap
     * @param adName - Name of the ad file
     * @return bitmap of the file, or null if the file is missing
     */
    private Bitmap loadAdBitmap( String adName ) {
        File imageFile = PackageManager.getInstance().getFile( eventIdentifier, packageName, adName );
        if ( imageFile == null ) {
            return null;
        }

        return Utils.getDecodedBitmapFromFile( imageFile.getAbsolutePath() );
    }

    /**
     * Represents a titlebar ads item
     */
    public class TitlebarAdItem {
        private String id; // Ad ID
        private Bitmap adFile; // Ad file as bitmap
        private String link; // Link to open
        private int duration; // Ad duration

        private ArrayList<BlockedTime> blockedTimes = new ArrayList<>();

        /**
         * Stores the values as given; the bitmap may be null, and blocked spans are added
         * afterwards through addBlockedTime.
         */
        TitlebarAdItem( String id, Bitmap adFile, String link, int duration ) {
            this.id = id;
            this.adFile = adFile;
            this.link = link;
            this.duration = duration;
        }

        void addBlockedTime ( BlockedTime item ) {
            if ( blockedTimes == null ) {
                blockedTimes = new ArrayList<> ();
            }

            blockedTimes.add ( item );
        }

        public String getId() {
            return id;
        }

        public Bitmap getAdFile() {
            return adFile;
        }

        public String getLink() {
            return link;
        }

        public int getDuration() {
            return duration;
        }

        /**
         * Returns true when any of this item's spans is reported blocked; an item with no spans is
         * never blocked.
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

    /**
     * Class which contains the list of titlebar ads items
     */
    public class TitlebarAdsList {
        private ArrayList<TitlebarAdItem> items;
        private ArrayList<String> ids;

        TitlebarAdsList(){
            items = new ArrayList<>();
            ids = new ArrayList<>();
        }

        /**
         * Private, yet callable from the enclosing configuration because Java gives an outer class
         * access to inner private members; only populateConfigurationValues adds items.
         */
        private void addItem( TitlebarAdItem item ) {
            items.add( item );
        }

        private void addId( String item ) {
            ids.add( item );
        }

        /**
         * Returns the backing list itself, so changes a caller makes show up in this
         * configuration.
         */
        public ArrayList<TitlebarAdItem> getTitleBarAdItems () {
            return items;
        }

        ArrayList<String> getIds() {
            return ids;
        }
    }

    /**
     * Returns the types specified to be hidden in the titlebar of the lists
     */
    public ArrayList<DatabaseEntityHelper.DatabaseEntityAliases> getHiddenEntityTypesList () {

        // Each hidden type string is resolved to an alias, and results whose name matches NONE,
        // ignoring case, are dropped; a new list is returned on every call.
        ArrayList<DatabaseEntityHelper.DatabaseEntityAliases> types = new ArrayList<>();
        for(String type: hiddenTypes){
            DatabaseEntityHelper.DatabaseEntityAliases aliasEntity = DatabaseEntityHelper.resolveToDatabaseEntity(type);
            if(!(aliasEntity.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.NONE.name()))){
                types.add(aliasEntity);
            }
        }
        return types;
    }
}
