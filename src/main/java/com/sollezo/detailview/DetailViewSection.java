/*
 * Defines the string keys that name the sections of a detail view, so every class that builds or
 * matches sections uses one spelling for each. Each value is its constant's name in lower case,
 * and all values are distinct, so they can serve as map keys or switch labels.
 */
package com.sollezo.detailview;

public interface DetailViewSection {
    /**
     * Interface fields are implicitly public, static and final, so these are compile-time
     * constants copied into calling classes; changing a value requires recompiling every class
     * that uses it.
     */
    public static final String HEADER                       = "header";
	public static final String LOCATIONS 					= "locations";
	public static final String COMPANY_PORTRAIT 			= "company_portrait";
	public static final String ABOUT_MY_COMPANY 			= "about_my_company";
	public static final String ABOUT_ME 					= "about_me";
	public static final String CONTACT_DETAILS 				= "contact_details";
	public static final String RELATED_CONTACT_PERSON 		= "related_contact_person";
	public static final String RELATED_BRANDS 				= "related_brands";
	public static final String RELATED_PRODUCTS 			= "related_products";
	public static final String RELATED_COMPANIES 			= "related_companies";
	public static final String RELATED_CATEGORIES 			= "related_categories";
	public static final String RELATED_PEOPLE 				= "related_people";
	public static final String RELATED_DOCUMENTS 			= "related_documents";
	public static final String SHARE						= "share";
	public static final String DELETE                       = "delete";
    public static final String NETWORKING_BUTTONS 			= "networking_buttons";
	public static final String DATE_AND_TIME 				= "date_and_time";
	public static final String NOTE 						= "note";
	public static final String SESSION_TYPE 				= "session_type";
	public static final String CATEGORY 					= "category";
	public static final String DESCRIPTION 					= "description";
	public static final String DESCRIPTION_WEB 				= "description_web";
	public static final String RELATED_SUB_SESSIONS 		= "related_sub_sessions";
	public static final String RELATED_SESSIONS 			= "related_sessions";
	public static final String RELATED_PREVIEW_SESSIONS 	= "related_preview_sessions";
	public static final String ALL_RELATED_SESSIONS 		= "all_related_sessions";
	public static final String RELATED_SUB_PREVIEW_SESSIONS	= "related_sub_preview_sessions";
	public static final String ALL_RELATED_PREVIEW_SESSIONS = "all_related_preview_sessions";
	public static final String RELATED_PARENT_SESSION 		= "related_parent_session";
	public static final String SURVEY 						= "survey";
	public static final String DOWNLOAD 					= "download";
	public static final String TAGS 						= "tags";
	public static final String LOGOUT 						= "logout";
	public static final String ART 							= "art";
	public static final String THEMENSCHWERPUNKTE 			= "themenschwerpunkte";
	/**
	 * The news_ prefix keeps these keys distinct from HEADER and DESCRIPTION, which share the same
	 * base words.
	 */
	public static final String NEWS_HEADER					= "news_header";
	public static final String NEWS_DESCRIPTION				= "news_description";
	public static final String NEWS_LINK					= "news_link";
	public static final String NEWS_ENCLOSURES				= "news_enclosures";
	public static final String DOZENT                      = "dozent";

	/**
	 * Compare keys with equals rather than ==, since a string built at runtime need not be the
	 * same instance as these constants.
	 */
	public static final String OPT_IN_OUT					= "opt_in_out";
	
}
