/*
 * Holds, per event, the order of sections on each kind of detail screen plus three display
 * switches, all read from the "android_detail_screens" package. Each section list starts with a
 * built-in order and is replaced whole when the package's "config" object carries the matching
 * "section_order_*" string, which the inherited toSegmentsArray turns into an array. The switches
 * fall back to fixed defaults. Until populateConfigurationValues runs on a loaded configuration,
 * the getters return the built-in orders and false for all three switches.
 */
package com.sollezo.eventsmanager.configurations;

import com.sollezo.eventsmanager.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailScreensConfiguration extends Configuration{

	/**
	 * Built-in company detail order, kept until a "section_order_company" value replaces it. The
	 * array's order is the order handed to callers.
	 */
	private String[] exhibitorDetailSections = new String[]{"header","locations","related_contact_person","contact_details","company_portrait","description","related_documents","note","share","related_products","related_categories", "related_brands",	"related_sessions"};
    private boolean sectionHeaderShadingEnabled;
    private boolean showShareButton;
	private String[] sessionDetailSections = new String[]{"header", "survey", "art", "session_type", "date_and_time", "locations", "dozent", "description", "contact_details", "related_documents", "note", "share", "related_people", "related_parent_session", "related_sessions", "related_companies", "themenschwerpunkte"};
	private String[] productDetailSections = new String[]{"header","related_companies","locations","description","contact_details","related_documents","note","share"};
	private String[] personDetailSections = new String[]{"header", "survey", "contact_details", "description", "related_documents", "note", "share", "related_sessions"};
	private String[] locationDetailSections = new String[]{"header","related_sessions"};
	private String[] attendeesDetailSections= new String[]{"header","networking_buttons","opt_in_out","tags","about_me","about_my_company","contact_details","note","share","logout","download","delete"};
	private String[] scanDetailSections= new String[]{"header","contact_details","category","note","share"};
	private String[] newsFeedDetailSections=new String[]{"news_header","news_description","news_link","news_enclosures","share"};
	private String[] moreTabsDetailSections =new String[]{"header","description_web","contact_details"};
    private boolean newsFullContentOnly;
	
	/**
	 * Binds the object to one event and to the "android_detail_screens" package name; nothing is
	 * read until populateConfigurationValues runs.
	 */
	public DetailScreensConfiguration(String eventIdentifier) {
		setEventIdentifier(eventIdentifier);
		packageName = "android_detail_screens";
	}
	
	@Override
	public void populateConfigurationValues() throws JSONException {
		// With no loaded configuration every field is left as it is, so the built-in orders, or
		// values from an earlier call, remain.
		if( this.configuration == null )
			return;

		// getJSONObject throws JSONException when "config" is missing, which aborts population
		// before any field changes.
		JSONObject config = configuration.getJSONObject("config");
		
		// Each override replaces the whole array. An absent key keeps the current array, which
		// after an earlier call may come from that earlier configuration rather than the built-in
		// order. All detail lists pass false here, while the tab lists in GeneralConfiguration
		// pass true.
		if( config.has("section_order_company") ){
			exhibitorDetailSections = toSegmentsArray(config.getString("section_order_company"),false);
		}
		
		if( config.has("section_order_session") ){
			sessionDetailSections = toSegmentsArray(config.getString("section_order_session"),false);
		}
		
		if( config.has("section_order_product") ){
			productDetailSections = toSegmentsArray(config.getString("section_order_product"),false);
		}
		
		if( config.has("section_order_person") ){
			personDetailSections = toSegmentsArray(config.getString("section_order_person"),false);
		}
		
		if( config.has("section_order_location") ){
			locationDetailSections = toSegmentsArray(config.getString("section_order_location"),false);
		}

        if( config.has("section_order_attendee") ){
            attendeesDetailSections = toSegmentsArray(config.getString("section_order_attendee"),false);
        }

        if( config.has("section_order_scan") ){
            scanDetailSections = toSegmentsArray(config.getString("section_order_scan"),false);
        }
        
        if( config.has("section_order_news") ){
            newsFeedDetailSections = toSegmentsArray(config.getString("section_order_news"),false);
        }
        
        if(config.has("section_order_moretabitem")){
            moreTabsDetailSections = toSegmentsArray(config.getString("section_order_moretabitem"),false);
        }

        // Reset to true before the lookup so a reload without this key returns to the default
        // instead of keeping an older value. getBoolean throws JSONException if the value cannot
        // be read as a boolean.
        sectionHeaderShadingEnabled = true;
        if(config.has("section_header_shading_enabled")){
            sectionHeaderShadingEnabled = config.getBoolean("section_header_shading_enabled");
        }

        showShareButton = true;
        if(config.has("show_share_button")){
            showShareButton = config.getBoolean("show_share_button");
        }
        
        // Unlike the two switches above, this one defaults to false when the key is missing.
        newsFullContentOnly = false;
        if(config.has("news_full_content_only")){
            newsFullContentOnly = config.getBoolean("news_full_content_only");
        }
        
	}

	/**
	 * Returns the stored array itself, so a caller that edits it changes the order every later
	 * caller sees.
	 */
	public String[] getExhibitorDetailSections() {
		return exhibitorDetailSections;
	}

	public String[] getSessionDetailSections() {
		return sessionDetailSections;
	}

	public String[] getProductDetailSections() {
		return productDetailSections;
	}

	public String[] getPersonDetailSections() {
		return personDetailSections;
	}

	public String[] getLocationDetailSections() {
		return locationDetailSections;
	}

    public String[] getAttendeesDetailSections() {
        return attendeesDetailSections;
    }

    public String[] getScanDetailSections(){
        return scanDetailSections;
    }
    
    public String[] getMoreTabsDetailSections(){
        return moreTabsDetailSections;
    }
    
    public String[] getNewsFeedDetailSections(){
        return newsFeedDetailSections;
    }

    public boolean isSectionHeaderShadingEnabled() {
        return sectionHeaderShadingEnabled;
    }

    public boolean isShowShareButtonEnabled() { return showShareButton; }

    public boolean isNewsFullContentOnlyEnabled() { return newsFullContentOnly; }
}
