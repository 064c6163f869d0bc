/*
 * Holds an event's app-wide settings from the "android_general" package: theme and highlight
 * colours, display name, feature switches, favourites and notes tab orders, and in-app
 * notification styling. populateConfigurationValues reads the "config" object and sets most fields
 * to a default just before checking for their key, so reloading a configuration that lacks a key
 * returns that field to its default. The notification fields and the two tab arrays are the
 * exceptions and keep their current value when their key is absent. Colour strings go through
 * Color.parseColor, so a malformed value throws IllegalArgumentException rather than
 * JSONException.
 */
package com.sollezo.eventsmanager.configurations;

import android.graphics.Color;

import com.sollezo.eventsmanager.Configuration;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.packagemanager.PackageManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralConfiguration extends Configuration {
	
	private int primaryColor;
	private int secondaryColor;
    private int favoriteHighlightColor;
    private int noteHighlightColor;
	private int fontColor;
	private String displayName;
	private String snsTopicArn;
	private boolean documentsListIconsEnabled;
	private boolean searchInDescriptionEnabled;
	private boolean rssImagesEnabled;
    /**
     * Built-in favourites tab order, replaced whole by "favorites_list_tab_order"; the notes list
     * has the same entries except "BRAND".
     */
    private String[] favoritesListTabs = new String[]{"BOOTH","SESSION","PRODUCT","PERSON","DOCUMENT","BRAND","ATTENDEES","SCAN"};
    private String[] notesListTabs = new String[]{"BOOTH","SESSION","PRODUCT","PERSON","DOCUMENT","ATTENDEES","SCAN"};
	private boolean locationFilterEnabled;
	private boolean meetingsEnabled;
	private boolean messagingEnabled;
	private boolean readModeEnabled;
	/**
	 * The initializer gives true before any population; populateConfigurationValues also resets it
	 * to true when the key is missing.
	 */
	private boolean shortcutsReadModeEnabled = true;
	private boolean settingsInMenuEnabled;
	private boolean legalInMenuEnabled;
	private boolean updateInMenuEnabled;
	private boolean roundImagesForPeople;
	private boolean openDocumentsOutsideApp;
    /**
     * The three notification colours stay 0 (Color.TRANSPARENT) unless a usable colour string is
     * supplied, and population never resets them.
     */
    private int notificationBackgroundColor=0;
    private int notificationActionColor=0;
    private int notificationTextColor =0;
    /**
     * Duration defaults to 5 and, like the colours, keeps its last value when the key is absent or
     * empty.
     */
    private int notificationDuration=5;
    private boolean showRecommendedInSection;
    
	public GeneralConfiguration(String eventIdentifier){
		setEventIdentifier(eventIdentifier);
		packageName = "android_general";
	}

	@Override
	public void populateConfigurationValues() throws JSONException {

		if( this.configuration == null )
			return;
		
		JSONObject config = configuration.getJSONObject("config");
		
		// The display name falls back to the empty string, not null, so callers get a non-null
		// name once population has run.
		this.displayName = "";
		if(config.has("display_name"))
			this.displayName = config.getString("display_name");
		
		// The topic stays null when the key is absent, so callers of getSnsTopic must handle null.
		this.snsTopicArn = null;
		if(config.has("amazon_sns_topic_arn"))
			this.snsTopicArn = config.getString("amazon_sns_topic_arn");
		
		this.documentsListIconsEnabled = true;
		if(config.has("documents_list_icons_enabled"))
			this.documentsListIconsEnabled = config.getBoolean("documents_list_icons_enabled");	

		this.searchInDescriptionEnabled = true;
		if(config.has("search_in_description_enabled"))
			this.searchInDescriptionEnabled = config.getBoolean("search_in_description_enabled");		
		
		this.rssImagesEnabled = true;
		if(config.has("news_list_icons_enabled"))
			this.rssImagesEnabled = config.getBoolean("news_list_icons_enabled");
		
		// Color.parseColor accepts "#RRGGBB" or "#AARRGGBB"; a malformed string throws
		// IllegalArgumentException, which is not declared by this method and escapes a
		// JSONException handler.
		this.primaryColor = Color.parseColor("#0074c8");
		if(config.has("primary_event_color"))
			this.primaryColor = Color.parseColor(config.getString("primary_event_color"));
		
		this.secondaryColor = Color.parseColor("#f6ce3c");
		if(config.has("secondary_event_color"))
			this.secondaryColor = Color.parseColor(config.getString("secondary_event_color"));
		
		this.fontColor = Color.parseColor("#ffffff");
		if(config.has("default_font_color"))
			this.fontColor = Color.parseColor(config.getString("default_font_color"));

        this.favoriteHighlightColor = Color.parseColor("#FFDA00");
        if(config.has("default_favorite_highlight_color")) {
            this.favoriteHighlightColor = Color.parseColor(config.getString("default_favorite_highlight_color"));
        }

        // The note highlight default is the Color.YELLOW constant rather than a parsed hex string
        // like the other defaults.
        this.noteHighlightColor = Color.YELLOW;
        if(config.has("default_note_highlight_color")) {
            this.noteHighlightColor = Color.parseColor(config.getString("default_note_highlight_color"));
        }

		// Tab orders pass true to toSegmentsArray, unlike the detail-screen section lists, which
		// pass false.
		if( config.has("favorites_list_tab_order") ){
			favoritesListTabs = toSegmentsArray(config.getString("favorites_list_tab_order"),true);
		}
        if( config.has("notes_list_tab_order") ){
            notesListTabs = toSegmentsArray(config.getString("notes_list_tab_order"),true);
        }
		
		this.locationFilterEnabled = false;
		if( config.has("location_filter_enabled") ){
			locationFilterEnabled = config.getBoolean("location_filter_enabled");
		}

        this.meetingsEnabled = true;
        if( config.has("meetings_enabled") ){
            meetingsEnabled = config.getBoolean("meetings_enabled");
        }

        this.messagingEnabled = true;
        if( config.has("messaging_enabled") ){
            messagingEnabled = config.getBoolean("messaging_enabled");
        }
        
        this.readModeEnabled = false;
        if(config.has("read_mode_enabled")){
        	this.readModeEnabled = config.getBoolean("read_mode_enabled");
        }
        
        this.settingsInMenuEnabled = true;
        if(config.has("settings_in_menu_enabled")){
            this.settingsInMenuEnabled = config.getBoolean("settings_in_menu_enabled");
        }
        
        this.legalInMenuEnabled = true;
        if(config.has("legal_in_menu_enabled")){
            this.legalInMenuEnabled = config.getBoolean("legal_in_menu_enabled");
        }

		this.updateInMenuEnabled = false;
		if(config.has("update_in_menu_enabled")){
			this.updateInMenuEnabled = config.getBoolean("update_in_menu_enabled");
		}
        
        this.roundImagesForPeople = true;
        if(config.has("round_images_for_people")){
            this.roundImagesForPeople = config.getBoolean("round_images_for_people");
        }
        
        this.openDocumentsOutsideApp = false;
        if(config.has("open_documents_outside_app")){
            this.openDocumentsOutsideApp = config.getBoolean("open_documents_outside_app");
        }
        // An explicit JSON null comes back from getString as the text "null", so this check skips
        // it and keeps the previous colour instead of passing "null" to Color.parseColor, which
        // would throw.
        if(config.has("notification_background_color") && config.getString("notification_background_color")!=null && !config.getString("notification_background_color").equalsIgnoreCase("null")){
            this.notificationBackgroundColor= Color.parseColor(config.getString("notification_background_color"));
        }
        if(config.has("notification_action_color") && config.getString("notification_action_color")!=null && !config.getString("notification_action_color").equalsIgnoreCase("null")){
            this.notificationActionColor= Color.parseColor(config.getString("notification_action_color"));
        }
        if(config.has("notification_text_color") && config.getString("notification_text_color")!=null && !config.getString("notification_text_color").equalsIgnoreCase("null")){
            this.notificationTextColor= Color.parseColor(config.getString("notification_text_color"));
        }
        // The extra empty-string check keeps getInt from failing on "". getInt also accepts a
        // numeric string such as "8", giving 8.
        if(config.has("notification_duration") && config.getString("notification_duration")!=null && !config.getString("notification_duration").equalsIgnoreCase("null") && !config.getString("notification_duration").equalsIgnoreCase("")){
            this.notificationDuration= config.getInt("notification_duration");
        }
        this.shortcutsReadModeEnabled = true;
        if( config.has("shortcuts_read_mode_enabled") ){
            this.shortcutsReadModeEnabled = config.getBoolean("shortcuts_read_mode_enabled");
        }
        this.showRecommendedInSection = true;
        if(config.has("show_recommended_in_section")){
            this.showRecommendedInSection= config.getBoolean("show_recommended_in_section");
        }
	}

	/**
	 * Rewrites any "session_related" entry to "SESSION" in the stored array itself. For example,
	 * {"BOOTH","session_related"} becomes {"BOOTH","SESSION"} on the first call, so later calls
	 * and earlier returned references see the rewritten values.
	 */
	public String[] getFavoritesListTabsOrderArray() {
		// map "session_related" entries to SESSION
        for(int counter=0;counter<favoritesListTabs.length;counter++){
            if(favoritesListTabs[counter].equalsIgnoreCase("session_related")){
                favoritesListTabs[counter]="SESSION";
            }
        }

        return favoritesListTabs;
	}

    /**
     * Same in-place rewrite of "session_related" to "SESSION" as for the favourites tabs, applied
     * to the notes tab array.
     */
    public String[] getNotesListTabsOrderArray() {
        // map "session_related" entries to SESSION
        for(int counter=0;counter<notesListTabs.length;counter++){
            if(notesListTabs[counter].equalsIgnoreCase("session_related")){
                notesListTabs[counter]="SESSION";
            }
        }

        return notesListTabs;
    }

	/**
	 * Returns null when the package has no icon.png for this event; otherwise returns the absolute
	 * path of the file PackageManager resolves.
	 */
	public String getEventIconFilePath() {

		File file = PackageManager.getInstance().getFile(eventIdentifier, packageName, "icon.png");
		if( file == null)
			return null;
		
		return file.getAbsolutePath();
	}

	public boolean isDocumentsListIconsEnabled() {
		return documentsListIconsEnabled;
	}

	public boolean isSearchInDescriptionsEnabled() {
		return searchInDescriptionEnabled;
	}

	public boolean isRssImagesEnabled() {
		return rssImagesEnabled;
	}

	public int getPrimaryColor() {
		return primaryColor;
	}

	public int getSecondaryColor() {
		return secondaryColor;
	}

	public int getFontColor() {
		return fontColor;
	}

    public int getFavoriteHighlightColor() {
        return favoriteHighlightColor;
    }

    public int getNoteHighlightColor() {
        return noteHighlightColor;
    }

	public boolean isExhibitorLocationFilterEnabled() {
		return true;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getSnsTopic() {
		return snsTopicArn;
	}

	public boolean isNetworkingMeetingsEnabled() {
		return meetingsEnabled;
	}

	public boolean isNetworkingMessagesEnabled() {
		return messagingEnabled;
	}
    
    public boolean isReadModeEnabled(){
    	return readModeEnabled;
    }
    
    public boolean isShortcutsReadModeEnabled(){
        return shortcutsReadModeEnabled;
    }

    public boolean isSettingsInMenuEnabled(){
        return settingsInMenuEnabled;
    }
    
    public boolean isLegalInMenuEnabled(){
        return legalInMenuEnabled;
    }

	public boolean isUpdateInMenuEnabled(){return updateInMenuEnabled;}
    
    public boolean isRoundImagesForPeopleEnabled(){
    	return roundImagesForPeople;
    }

    public boolean isOpenDocumentsOutsideAppEnabled(){
        return openDocumentsOutsideApp;
    }

    public boolean isShowRecommendedInSectionsEnabled() { return showRecommendedInSection; }

    private int loadConfiguration(){
        int color = CurrentEventConfigurationProvider.getEventPrimaryColor();
        int secondaryColor = CurrentEventConfigurationProvider.getEventSecondaryColor();
        int noteSelectionColor;

        if(secondaryColor!=color){
            noteSelectionColor= secondaryColor;
            if(noteSelectionColor==Color.YELLOW){
                noteSelectionColor=Color.BLUE;
            }
            else if(noteSelectionColor==Color.WHITE){
                noteSelectionColor=Color.YELLOW;
            }
        } else {
            if(color==Color.YELLOW) {

                noteSelectionColor=Color.BLUE;
            }
            else{
                noteSelectionColor=Color.YELLOW;
            }
        }
        return noteSelectionColor;
    }

    /**
     * Returns 0 when no usable colour was configured.
     */
    public int getNotificationBackgroundColor(){
        return notificationBackgroundColor;
    }
    public int getNotificationActionColor(){
        return notificationActionColor;
    }
    public int getNotificationTextColor(){
        return notificationTextColor;
    }
    public int getNotificationDuration(){return notificationDuration;}
}
