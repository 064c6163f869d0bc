package com.sollezo.constants;

/**
 * Constants class used to represent the different EventsManager configuration components, the used
 * configurations packages and the available FIS files.
 *
 */
public interface EventsManagerConstants {

    /**
     * @value configuration settings for Título Bar's Ads section
     */
    String TITLEBAR_ADS_SECTION = "ads";

    /**
     * @value configuration settings for Título Bar's Ads Enablers legends
     */
    String TITLEBAR_ADS_ENABLED_CONFIG_KEY = "enabled";

    /**
     * @value configuration settings for Título Bar's Ads Hide legends
     */
    String TITLEBAR_ADS_HIDE_ENABLED_CONFIG_KEY = "hide_enabled";

    /**
     * @value configuration settings for Título Bar's Ads Hide for types legends
     */
    String TITLEBAR_ADS_HIDE_FOR_TYPES_KEY = "hide_for_types";

    /**
     * @value configuration settings for Título Bar's Ads Display Order legend
     */
    String TITLEBAR_ADS_DISPLAY_ORDER_CONFIG_KEY = "display_order";

    /**
     * @value configuration settings for Título Bar's Ads Duration legend
     */
    String TITLEBAR_ADS_KEY_DURATION = "duration";

    /**
     * @value configuration settings for Título Bar's Ads link
     */
    String TITLEBAR_ADS_KEY_LINK = "link";

    /**
     * @value configuration settings for Título Bar's Ads File name legend
     */
    String TITLEBAR_ADS_KEY_FILENAME = "filename";

    /**
     * @value configuration settings for Título Bar's Ads Background color legend
     */
    String TITLEBAR_ADS_BACKGROUND_COLOR_KEY = "titlebar_background_color";

    /**
     * @value configuration settings for detail screen special headers
     */
    String DETAIL_SCREEN_ATTENDEES_SECTION_CONFIG_KEY = "section_order_attendee";
    /**
     * The detail screen order keys all follow "section_order_" + type, e.g. "section_order_" +
     * "news" gives "section_order_news". The exhibitor key uses "company" as its type.
     */
    String DETAIL_SCREEN_LOCATION_SECTION_CONFIG_KEY = "section_order_location";
    String DETAIL_SCREEN_MORE_TAB_ITEM_SECTION_CONFIG_KEY = "section_order_moretabitem";
    String DETAIL_SCREEN_NEWS_SECTION_CONFIG_KEY = "section_order_news";
    String DETAIL_SCREEN_PERSON_SECTION_CONFIG_KEY = "section_order_person";
    String DETAIL_SCREEN_SCAN_SECTION_CONFIG_KEY = "section_order_scan";
    /**
     * The constant says exhibitor, but the key text is "section_order_company", so configuration
     * files must use "section_order_company".
     */
    String DETAIL_SCREEN_EXHIBITOR_SECTION_CONFIG_KEY = "section_order_company";
    String DETAIL_SCREEN_SESSION_SECTION_CONFIG_KEY = "section_order_session";
    String DETAIL_SCREEN_PRODUCT_SECTION_CONFIG_KEY = "section_order_product";
    /**
     * These three are on/off flags, not section order lists, though they share the DETAIL_SCREEN_
     * prefix.
     */
    String DETAIL_SCREEN_SECTION_HEADER_SHADING_ENABLED = "section_header_shading_enabled";
    String DETAIL_SCREEN_SECTION_NEWS_FULL_CONTENT_ONLY_ENABLED = "news_full_content_only";
    String DETAIL_SCREEN_SECTION_SHOW_SHARE_BUTTON_ENABLED = "show_share_button";

    /**
     * @value configuration settings for Media List cells
     */
    String LIST_CELL_ATTENDEES_BOTTOM_LABELS_CONFIG_KEY = "bottom_labels_attendees";
    /**
     * The list cell keys follow "bottom_labels_" + type. The conversation, meeting and generic
     * message cells are told apart only by their suffix.
     */
    String LIST_CELL_BOOTHS_BOTTOM_LABELS_CONFIG_KEY = "bottom_labels_booths";
    String LIST_CELL_CONVERSATION_BOTTOM_LABELS_CONFIG_KEY = "bottom_labels_conversation_messages";
    String LIST_CELL_DOCUMENT_BOTTOM_LABELS_CONFIG_KEY = "bottom_labels_documents";
    String LIST_CELL_LISTS_BOTTOM_LABELS_CONFIG_KEY = "bottom_labels_lists";
    String LIST_CELL_MEETING_BOTTOM_LABELS_CONFIG_KEY = "bottom_labels_meeting_messages";
    String LIST_CELL_MESSAGES_BOTTOM_LABELS_CONFIG_KEY = "bottom_labels_generic_messages";
    String LIST_CELL_NEWS_BOTTOM_LABELS_CONFIG_KEY = "bottom_labels_news";
    String LIST_CELL_PEOPLE_BOTTOM_LABELS_CONFIG_KEY = "bottom_labels_people";
    String LIST_CELL_SESSIONS_BOTTOM_LABELS_CONFIG_KEY = "bottom_labels_sessions";
    String LIST_CELL_BRANDS_BOTTOM_LABELS_CONFIG_KEY = "bottom_labels_brands";
    String LIST_CELL_PRODUCT_BOTTOM_LABELS_CONFIG_KEY = "bottom_labels_products";
    String LIST_CELL_PRODUCT_CATEGORIES_BOTTOM_LABELS_CONFIG_KEY = "bottom_labels_productcategories";
    String LIST_CELL_SCAN_BOTTOM_LABELS_CONFIG_KEY = "bottom_labels_scans";

    /**
     * @value configuration settings for Media App Configuration
     */
    String APP_I18N_AVAILABLE_LANGUAGES = "languages";
    /**
     * "default_language" is also the value of DATABASE_DEFAULT_LANGUAGE, so both constants name
     * one key text.
     */
    String APP_I18N_DEFAULT_LANGUAGE = "default_language";
    String APP_TITLE = "app_title";

    /**
     * @value configuration settings for Media General
     */
    String GENERAL_SETTINGS_IN_MENU_ENABLED = "settings_in_menu_enabled";
    String GENERAL_LEGAL_IN_MENU_ENABLED = "legal_in_menu_enabled";
    String GENERAL_UPDATE_IN_MENU_ENABLED = "update_in_menu_enabled";

    /**
     * @value configuration settings for Media General
     */
    String BOTTOM_LABEL_PEOPLE_SEPARATED_ENABLED = "bottom_labels_people_separated_enabled";

    /**
     * @value configuration settings for Media General
     */
    String GENERAL_PRIMARY_EVENT_COLOR_CONFIG_KEY = "primary_event_color";
    String GENERAL_SECONDARY_EVENT_COLOR_CONFIG_KEY = "secondary_event_color";
    String GENERAL_DEFAULT_FAVORITE_HIGHLIGHT_COLOR_CONFIG_KEY = "default_favorite_highlight_color";
    String GENERAL_DEFAULT_NOTE_HIGHLIGHT_COLOR_CONFIG_KEY = "default_note_highlight_color";
    String GENERAL_READ_MODE_ENABLED = "read_mode_enabled";
    String GENERAL_SHORTCUTS_READ_MODE_ENABLED = "shortcuts_read_mode_enabled";
    String GENERAL_DEFAULT_FONT_COLOR_CONFIG_KEY = "default_font_color";
    String GENERAL_SEARCH_IN_DESCRIPTIONS_ENABLED_CONFIG_KEY = "search_in_description_enabled";
    String GENERAL_NEWS_LIST_ICONS_ENABLED_CONFIG_KEY = "news_list_icons_enabled";
    String GENERAL_DOCUMENTS_LIST_ICONS_ENABLED_CONFIG_KEY = "documents_list_icons_enabled";
    /**
     * The value has no exhibitor part, so the configuration key is just "location_filter_enabled".
     */
    String GENERAL_EXHIBITOR_LOCATION_FILTER_ENABLED = "location_filter_enabled";
    String GENERAL_ROUND_IMAGES_FOR_PEOPLE_ENABLED = "round_images_for_people";
    String GENERAL_OPEN_DOCUMENTS_OUTSIDE_APP_ENABLED = "open_documents_outside_app";
    /**
     * The value ends in the singular "section", unlike the constant name, so the configuration key
     * is "show_recommended_in_section".
     */
    String GENERAL_SHOW_RECOMMENDED_IN_SECTIONS = "show_recommended_in_section";
    String GENERAL_NETWORKING_MESSAGES_ENABLED = "messaging_enabled";
    String GENERAL_NETWORKING_MEETINGS_ENABLED = "meetings_enabled";
    /**
     * @value configuration settings of favorites and notes list tab bar
     */
    String GENERAL_FAVORITES_LIST_TAB_ORDER_CONFIG_KEY = "favorites_list_tab_order";
    /**
     * These are separate keys for the favorites tab order and the notes tab order, so each list
     * keeps its own order.
     */
    String GENERAL_NOTES_LIST_TAB_ORDER_CONFIG_KEY = "notes_list_tab_order";

    /**
     * The four GENERAL_NOTIFICATION_* values are the same strings as the NOTIFICATION_* constants
     * further down, so both names look up one entry. If only one of a pair is changed, code using
     * the GENERAL_ name and code using the plain name start reading different keys.
     */
    String GENERAL_NOTIFICATION_DURATION_CONFIG_KEY = "notification_duration";
    String GENERAL_NOTIFICATION_ACTION_COLOR_CONFIG_KEY = "notification_action_color";
    String GENERAL_NOTIFICATION_BACKGROUND_COLOR_CONFIG_KEY = "notification_background_color";
    String GENERAL_NOTIFICATION_TEXT_COLOR_CONFIG_KEY = "notification_text_color";
    String PRIVATE_ASSETS_DOMAIN = "private_assets_domain";

    /**
     * @value configuration settings of Communication
     */
    String NETWORKING_REGISTRATION_TYPE = "registration_type";
    String NETWORKING_APP_LEVEL_LOGIN = "app_level_login";
    String NETWORKING_API_HOST = "api_host";
    /**
     * The key text is "uuid", not "api_key", so the configuration must hold the networking API key
     * under "uuid". It is the same text as the menu uuid keys.
     */
    String NETWORKING_API_KEY = "uuid";
    String NETWORKING_XMPP_HOST = "xmpp_server_host";
    String NETWORKING_XMPP_PORT = "xmpp_server_port";
    String NETWORKING_ATTENDEE_MANAGEMENT = "attendee_management";
    /**
     * The text "enabled" is also the value of the EULA, loading screen, splash screen, banner ads,
     * session timetable, welcome video and title bar ads keys. This key can only be told apart
     * from those by where it is looked up, so a lookup in the wrong scope reads another feature's
     * flag without any error.
     */
    String NETWORKING_ATTENDEE_MANAGEMENT_ENABLED = "enabled";
    String NETWORKING_EMAIL_ENABLED = "email_enabled";
    String NETWORKING_SOLLEZO_ENABLED = "sollezo_enabled";
    /**
     * Each login provider has four keys: an enabled flag, a key, a secret and a callback URL. The
     * sollezo keys use "client_id" and "client_secret" where the others use "consumer_key" and
     * "consumer_secret".
     */
    String NETWORKING_SOLLEZO_CONSUMER_KEY = "sollezo_client_id";
    String NETWORKING_SOLLEZO_CONSUMER_SECRET = "sollezo_client_secret";
    String NETWORKING_SOLLEZO_CALLBACKURL = "sollezo_callback_url";
    String NETWORKING_FACEBOOK_ENABLED = "facebook_enabled";
    String NETWORKING_FACEBOOK_CONSUMER_KEY = "facebook_consumer_key";
    String NETWORKING_FACEBOOK_CONSUMER_SECRET = "facebook_consumer_secret";
    String NETWORKING_FACEBOOK_CALLBACKURL = "facebook_callback_url";
    String NETWORKING_LINKEDIN_ENABLED = "linkedin_enabled";
    String NETWORKING_LINKEDIN_CONSUMER_KEY = "linkedin_consumer_key";
    String NETWORKING_LINKEDIN_CONSUMER_SECRET = "linkedin_consumer_secret";
    String NETWORKING_LINKEDIN_CALLBACKURL = "linkedin_callback_url";
    String NETWORKING_XING_ENABLED = "xing_enabled";
    String NETWORKING_XING_CONSUMER_KEY = "xing_consumer_key";
    String NETWORKING_XING_CONSUMER_SECRET = "xing_consumer_secret";
    String NETWORKING_XING_CALLBACKURL = "xing_callback_url";

    String PUBLIC_NETWORK_API_TOKEN = "public_network_api_token";

    /**
     * @value configuration settings for Maps
     */
    String MAPS_FAVORITES_ENABLED_CONFIG_KEY = "favorites_enabled";
    /**
     * The names and values cross over here. The BOOTH_LOGOS constants hold "exhibitor_logo_*" and
     * the EXHIBITOR_INFO constants hold "booth_info_*". The string on the right is what the
     * configuration file must contain.
     */
    String MAPS_BOOTH_LOGOS_ENABLED_CONFIG_KEY = "exhibitor_logo_enabled";
    String MAPS_BOOTH_LOGOS_ZOOM_LEVEL_CONFIG_KEY = "exhibitor_logo_zoom_level";
    String MAPS_EXHIBITOR_INFO_ENABLED_CONFIG_KEY = "booth_info_enabled";
    String MAPS_NAVIGATION_ENABLED_CONFIG_KEY = "navigation_enabled";
    String MAPS_EXHIBITOR_INFO_TOP_TEXT_COLOR_CONFIG_KEY = "booth_info_top_text_color";
    String MAPS_EXHIBITOR_INFO_BOTTOM_TEXT_COLOR_CONFIG_KEY = "booth_info_bottom_text_color";
    String MAPS_SHORTCUT_MEGLINK_CONFIG_KEY = "shortcut_meglink";
    String MAPS_PIN_COLOR_CONFIG_KEY = "pin_color";

    /**
     * @value configuration settings for Third party shortcuts in Menu
     */
    String MENU_SHORTCUT_ITEM_OR_SECTION_KEY_TITLE = "title";
    /**
     * These three values are shared by shortcut items and sections. Only "style" and the item keys
     * below belong to shortcut items alone.
     */
    String MENU_SHORTCUT_ITEM_OR_SECTION_KEY_VERSION = "version";
    String MENU_SHORTCUT_ITEM_OR_SECTION_KEY_CONFIGURATION = "configuration";
    String MENU_SHORTCUT_ITEM_KEY_STYLE = "style";
    String MENU_SHORTCUT_ITEM_KEY_IMAGE_NORMAL = "image_normal";
    String MENU_SHORTCUT_ITEM_KEY_LOCATION = "location";
    String MENU_SHORTCUT_ITEM_KEY_RESTRICTED_MESSAGE = "restricted_message";
    String MENU_SHORTCUT_ITEM_KEY_RESTRICTED_LOCATION = "restricted_location";
    String MENU_SHORTCUT_ITEM_KEY_UUID = "uuid";

    /**
     * The section keys repeat the shortcut item values "location", "image_normal", "uuid",
     * "restricted_location" and "restricted_message", so either set of constants reads the same
     * entry. Only "expandable" and "expanded" exist for sections alone.
     */
    String MENU_SECTION_KEY_LOCATION = "location";
    String MENU_SECTION_KEY_IMAGE_NORMAL = "image_normal";
    String MENU_SECTION_KEY_UUID = "uuid";
    String MENU_SECTION_KEY_EXPANDABLE = "expandable";
    String MENU_SECTION_KEY_EXPANDED = "expanded";
    String MENU_SECTION_KEY_RESTRICTED_LOCATION = "restricted_location";
    String MENU_SECTION_KEY_RESTRICTED_MESSAGE = "restricted_message";
    String MENU_KEY_ITEMS = "items";

    /**
     * @value configuration settings for remote
     */
    String CUSTOM_USER_AGENT_ENABLED_CONFIG_KEY = "custom_user_agent_enabled";
    String CUSTOM_USER_AGENT_CONFIG_KEY = "custom_user_agent";

    /**
     * @value configuration settings for EULA screen
     */
    String EULA_ENABLED_CONFIG_KEY = "enabled";

    /**
     * @value configuration settings for Loading screen
     */
    String LOADING_SCREEN_DURATION_CONFIG_KEY = "duration";
    /**
     * "background_color" is also the value of BACKGROUND_COLOR_CONFIG_KEY and
     * HOME_SCREEN_BACKGROUND_COLOR_CONFIG_KEY. Only the package it is read from keeps them apart.
     */
    String LOADING_SCREEN_BACKGROUND_COLOR_CONFIG_KEY = "background_color";
    String LOADING_SCREEN_ENABLED_CONFIG_KEY = "enabled";

    /**
     * @value configuration settings for Splash screen
     */
    String SPLASH_SCREEN_DURATION_CONFIG_KEY = "duration";
    String SPLASH_SCREEN_LINK_CONFIG_KEY = "link";
    String SPLASH_SCREEN_ENABLED_CONFIG_KEY = "enabled";

    /**
     * @value configuration settings for Table Banner Ads
     */
    String TABLE_BANNER_ADS_ENABLED_CONFIG_KEY = "enabled";
    /**
     * This is a file name, not a configuration key, even though it sits among the table banner
     * keys. BOTTOM_BANNER_IMAGE below is the same kind of name.
     */
    String TABLE_BANNER_ADS_IMAGE = "table_banner_ad.png";
    String TABLE_BANNER_ADS_FREQUENCY_CONFIG_KEY = "frequency";
    String TABLE_BANNER_ADS_LINK_CONFIG_KEY = "link";

    /**
     * @value configuration settings for Bottom Banner Ads
     */
    String BOTTOM_BANNER_ADS_LINK_CONFIG_KEY = "link";
    String BOTTOM_BANNER_ADS_ENABLED_CONFIG_KEY = "enabled";
    /**
     * This is a file name, not a configuration key.
     */
    String BOTTOM_BANNER_IMAGE = "bottom_banner_ad.png";

    /**
     * @value configuration settings for servers.
     */
    String SERVER_URL_CONFIG_KEY = "server_url";

    /**
     * @value configuration for Beacons.
     */
    String BEACONS_SHOW_INFO_SCREEN_CONFIG_KEY = "beacons_show_info_screen";
    String BEACONS_ENABLED_CONFIG_KEY = "beacons_enabled";
    String BEACONS_SERVICE_CONFIG_KEY = "beacons_service";
    String BEACONS_API_KEY_CONFIG_KEY = "beacons_api_key";
    /**
     * This is a service name, not a key name, unlike the other beacon constants.
     */
    String DALRONOR_BEACONS_SERVICE = "dalronor";

    /**
     * @value configuration settings for general sessions screen shows
     */
    String SESSIONS_SCREEN_SHOW_SUBSESSIONS_IN_LOCATION_CONFIG_KEY = "show_subsessions_in_locations";
    String SESSIONS_SCREEN_ORDER_BY_TITLE_ENABLED_CONFIG_KEY = "sessions_ordered_by_title";
    String SESSIONS_SCREEN_SHOW_STAR_IN_LIST_CONFIG_KEY = "show_star_in_list";
    String SESSIONS_SCREEN_REMINDER_ENABLED_CONFIG_KEY = "reminders_enabled";
    String SESSIONS_SCREEN_REMINDER_INTERVAL_CONFIG_KEY = "reminders_interval";
    String SESSIONS_SCREEN_SHOW_DATE_SELECTOR_CONFIG_KEY = "show_date_selector";
    String SESSIONS_SCREEN_SHOW_TIME_SELECTOR_CONFIG_KEY = "show_time_selector";
    String SESSIONS_SCREEN_COMPLETE_TRACKS_FILTER_LIST_ENABLED_CONFIG_KEY = "complete_sessions_tracks_filter_list_enabled";
    String SESSIONS_SCREEN_SEPARATE_SESSIONS_AND_SUBSESSIONS_CONFIG_KEY = "separate_sessions_and_subsessions";

    /**
     * @value configuration settings for app title bar
     */
    String TITLEBAR_ICON_ENABLED_CONFIG_KEY = "titlebar_icon_enabled";
    String TITLEBAR_FOREGROUND_COLOR_CONFIG_KEY = "titlebar_foreground_color";
    String TITLEBAR_COLOR_CONFIG_KEY = "titlebar_color";

    /**
     * @value configuration settings for background color
     */
    String BACKGROUND_COLOR_CONFIG_KEY = "background_color";

    /**
     * @value configuration settings for primary color
     */
    String PRIMARY_COLOR_CONFIG_KEY = "primary_color";

    /**
     * @value configuration settings for Session Timetable.
     */
    String SESSION_TIMETABLE_SCREEN_ENABLED_CONFIG_KEY = "enabled";

    /**
     * @value configuration settings for notifications.
     */
    String NOTIFICATION_DURATION_CONFIG_KEY = "notification_duration";
    /**
     * These are the same strings as the GENERAL_NOTIFICATION_* constants above, so keep each pair
     * in step.
     */
    String NOTIFICATION_ACTION_COLOR_CONFIG_KEY = "notification_action_color";
    String NOTIFICATION_BACKGROUND_COLOR_CONFIG_KEY = "notification_background_color";
    String NOTIFICATION_TEXT_COLOR_CONFIG_KEY = "notification_text_color";

    String APP_NOTIFICATIONS_DISABLED_DIALOG_FREQUENCY_CONFIG_KEY = "app_notification_disabled_dialog_frequency";

    /**
     * @value configuration settings for Welcome Video.
     */
    String WELCOME_VIDEO_ENABLED_CONFIG_KEY = "enabled";

    /**
     * @value configuration settings for Home screen.
     */
    String HOME_SCREEN_CONTENT_MEGLINK_CONFIG_KEY = "content_meglink";
    /**
     * This is the same text as the loading screen and general background color keys.
     */
    String HOME_SCREEN_BACKGROUND_COLOR_CONFIG_KEY = "background_color";
    String HOME_SCREEN_CONTENT_TITLE_CONFIG_KEY = "home_content_title";
    String HOME_SCREEN_SHORTCUTS_ARRAY_KEY = "shortcuts";
    /**
     * These have the same values as LANDSCAPE_MODE_FOR_PHONE_ENABLED_CONFIG_KEY and
     * LANDSCAPE_MODE_FOR_TABLE_ENABLED_CONFIG_KEY below, so the two pairs of names resolve to the
     * same two keys.
     */
    String HOME_SCREEN_SHORTCUTS_PHONE_LANDSCAPE_MODE_ENABLED_CONFIG_KEY = "landscape_mode_enabled_phone";
    String HOME_SCREEN_SHORTCUTS_TABLET_LANDSCAPE_MODE_ENABLED_CONFIG_KEY = "landscape_mode_enabled_tablet";
    String HOME_SCREEN_SHORTCUTS_MATERIAL_DESIGN_ENABLED_CONFIG_KEY = "shortcuts_material_design_enabled";

    /**
     * @value configuration settings for About screen.
     */
    String ABOUT_SCREEN_CONTENT_CONFIG_KEY = "content";
    String ABOUT_SCREEN_SHOW_FOOTER_CONFIG_KEY = "show_footer";

    /**
     * @value configuration settings for Tablets.
     */
    String LANDSCAPE_MODE_FOR_TABLE_ENABLED_CONFIG_KEY = "landscape_mode_enabled_tablet";

    /**
     * @value configuration settings for Phones.
     */
    String LANDSCAPE_MODE_FOR_PHONE_ENABLED_CONFIG_KEY = "landscape_mode_enabled_phone";

    /**
     * @value configuration settings for event and documents passwords.
     */
    String PASSWORD_EVENT_ENABLED_CONFIG_KEY = "event_password_enabled";
    String PASSWORD_EVENT_VALUE_CONFIG_KEY = "event_password_value";
    String PASSWORD_EVENT_CASE_SENSITIVE_CONFIG_KEY = "event_password_case_sensitive";
    String PASSWORD_DOCUMENT_ENABLED_CONFIG_KEY = "documents_password_enabled";
    String PASSWORD_DOCUMENT_VALUE_CONFIG_KEY = "documents_password_value";
    String PASSWORD_DOCUMENT_CASE_SENSITIVE_CONFIG_KEY = "documents_password_case_sensitive";

    /**
     * @value configuration settings that contains all the events data.
     */
    String SHOW_EVENTS_LIST_CONFIG_KEY = "show_events_list";
    String EVENTS_CONFIG_ARRAY_KEY = "events";

    String EVENTS_TITLE_CONFIG_KEY = "title_text";
    String EVENTS_LOCATION_CONFIG_KEY = "location_text";
    String EVENTS_START_DATE_CONFIG_KEY = "start_date";
    String EVENTS_END_DATE_CONFIG_KEY = "end_date";
    String EVENTS_LIST_IMAGE_FILENAME_CONFIG_KEY = "list_image_filename";    
    String EVENTS_LANDSCAPE_IMAGE_FILENAME_CONFIG_KEY = "landscape_image_filename";
    String EVENTS_IDENTIFIER_CONFIG_KEY = "identifier";
    String EVENTS_PLACEHOLDER_CONFIG_KEY = "is_placeholder";
    String EVENTS_TIMEZONE_CONFIG_KEY = "timezone";
    /**
     * Going by its value, this key is the "show_in_events_list" flag of an event entry.
     */
    String EVENTS_ACCESSIBILITY_STATUS_CONFIG_KEY = "show_in_events_list";
    String EVENTS_API_KEY_CONFIG_KEY = "api_key";

    /**
     * @value configuration settings to block contents between the start and the end time.
     */
    String ADS_BLOCKED_TIMES_CONFIG_KEY = "blocked_time_spans";
    String ADS_BLOCKED_START_TIME_CONFIG_KEY = "start_time";
    String ADS_BLOCKED_END_TIME_CONFIG_KEY = "end_time";

    /**
     * @value configuration settings to control analytics
     */
    String ANALYTICS_GOOGLE_ANALYTICS_CONFIG_KEY = "google_analytics_key";

    /**
     * @value configuration settings for app types
     */
    String APP_TYPE_CONFIG_KEY = "app_type";

    /**
     * @value metadata in menu of the app configuration.
     */
    String GENERAL_DISPLAY_NAME = "display_name";
    /**
     * This is an image file name, not a key, despite the GENERAL_ prefix.
     */
    String GENERAL_ICON = "icon.png";

    /**
     * @value filenames of the database for FIS Downloads.
     */
    String EVENTS_CONTENT_PACKAGE_FILENAME = "android_events_content.tar";
    /**
     * These are names used inside the downloaded content. "files", "default_language" and
     * "available_languages" sit next to the database file name.
     */
    String DATABASE_NAME = "database.sqlite";
    String DATABASE_FILES = "files";
    /**
     * This is the same text as APP_I18N_DEFAULT_LANGUAGE.
     */
    String DATABASE_DEFAULT_LANGUAGE = "default_language";
    String DATABASE_AVAILABLE_LANGUAGES = "available_languages";

    /**
     * @value filename of the different content FIS packages.
     */
    String APP_CONTENT_DIRECTORY = "android_app_content";
    /**
     * This value is APP_CONTENT_DIRECTORY plus ".tar": "android_app_content" + ".tar" gives
     * "android_app_content.tar". Renaming one without the other breaks that match.
     */
    String APP_CONTENT_PACKAGE_FILENAME = "android_app_content.tar";

    /**
     * @param CONFIGURATION_PACKAGES_HIERARCHY value added as prefix for the packages name.
     */
    String CONFIGURATION_PACKAGES_HIERARCHY = "com.sollezo.eventsmanager.configurations.";

    /*
	 * @param CONFIG_FILE_PATH that represent the path to read the configuration file.
	 */
    String CONFIG_FILE_PATH = "config.json";

    /**
     * @param MENU_ARRAY_KEY associated with the key that represent the menu json array.
     */
    String MENU_ARRAY_KEY = "menu";

    /**
     * @value filename of the different package names used for the configuration packages
     */
    String PACKAGE_NAME_HOME_SCREEN = "android_home_screen";
    /**
     * Every package name here starts with ANDROID_PREFIX, so "android_" + "maps" gives
     * "android_maps". Give new entries the same prefix so they follow the pattern.
     */
    String PACKAGE_NAME_ANALYTICS = "android_analytics";
    String PACKAGE_NAME_APP_CONFIG = "android_app_config";
    String PACKAGE_NAME_APP_I18N = "android_app_i18n";
    String PACKAGE_NAME_BOTTOM_BANNER_ADS = "android_bottom_banner_ads";
    String PACKAGE_NAME_DATA = "android_data";
    String PACKAGE_NAME_TABLE_BANNER_ADS = "android_table_banner_ads";
    String PACKAGE_NAME_GENERAL = "android_general";
    String PACKAGE_NAME_TITLEBAR_ADS = "android_titlebar_ads";
    String PACKAGE_NAME_PASSWORDS = "android_passwords";
    String PACKAGE_NAME_LOADING_SCREEN = "android_loading_screen";
    String PACKAGE_NAME_SESSIONS_SCREEN = "android_sessions_screen";
    String PACKAGE_NAME_SESSIONS_TIMETABLE_SCREEN = "android_sessions_timetable_screen";
    String PACKAGE_NAME_SPLASH_SCREEN = "android_splash_screen";
    String PACKAGE_NAME_WELCOME_VIDEO = "android_welcome_video";
    String PACKAGE_NAME_EULA_SCREEN = "android_eula_screen";
    String PACKAGE_NAME_MENU = "android_menu";
    String PACKAGE_NAME_ABOUT_SCREEN = "android_about_screen";
    String PACKAGE_NAME_DETAIL_SCREENS = "android_detail_screens";
    String PACKAGE_NAME_LIST_CELLS = "android_list_cells";
    String PACKAGE_NAME_MAPS = "android_maps";
    String PACKAGE_NAME_I18N = "android_i18n";
    String PACKAGE_NAME_APP_LEGAL = "android_app_legal";
    String PACKAGE_NAME_MENU_ICONS = "android_menu_icons";

    /**
     * @param ANDROID_PREFIX value added as prefix for the FIS packages name.
     */
    String ANDROID_PREFIX = "android_";

    /**
     * @value filename and filepath of the different images available.
     */
    String SPLASH_SCREEN_IMAGE = "splash_screen.png";
    /**
     * The ".9.png" ending follows the Android nine-patch naming. Without it the file name no
     * longer marks the image as nine-patch.
     */
    String SPLASH_SCREEN_NINE_PATCH_IMAGE = "nine_patch_splash_screen.9.png";
    String SPLASH_SCREEN_LANDSCAPE_IMAGE = "splash_screen_landscape.png";
    String SPLASH_SCREEN_NINE_PATCH_LANDSCAPE_IMAGE = "nine_patch_splash_screen_landscape.9.png";

    String LOADING_SCREEN_IMAGE = "loading_screen.png";
    String LOADING_SCREEN_LANDSCAPE_IMAGE = "loading_screen_landscape.png";

    String HOME_SCREEN_EVENT_IMAGE_FILE = "home_screen.png";
    String HOME_SCREEN_EVENT_LANDSCAPE_IMAGE_FILE = "home_screen_landscape.png";

    /**
     * @value filename of the welcome video.
     */
    String WELCOME_VIDEO_FILE = "welcome_video.mp4";

    /**
     * @value filename of the eula documents.
     */
    String EULA_FILE = "eula.html";

    /**
     * Intent for processing the events selection screen.
     */
    String OPEN_EVENTS_LIST_FROM_MAIN_ACTIVITY_INTENT_ACTION = "OPEN_EVENTS_LIST_FROM_MAIN_ACTIVITY_INTENT_ACTION";
    /**
     * Each action string equals its constant name, which keeps them distinct. Intent actions are
     * matched by exact string, so two constants with the same text could not be told apart.
     */
    String SWITCH_EVENT = "SWITCH_EVENT";
    String OPEN_EVENTS_SETTINGS_FROM_APP_LEVEL_INTENT_ACTION = "OPEN_EVENTS_SETTINGS_FROM_APP_LEVEL_INTENT_ACTION";

    /**
     * Intent for processing the meglinks from local notifications.
     */
    String SWITCH_EVENT_MEGLINK = "SWITCH_EVENT_MEGLINK";
    String NOTIFICATION_INTENT = "NOTIFICATION_INTENT";

    /**
     * Intents for receive info from app crash.
     */
    String APP_CRASHED_INTENT_ACTION = "APP_CRASHED_INTENT_ACTION";
    /**
     * The extras follow the same rule: the value equals the name, and each must stay unique within
     * the crash intent.
     */
    String APP_CRASHED_RESTARTED_EXTRA = "APP_CRASHED_RESTARTED_EXTRA";
    String APP_CRASHED_MEGLINK_EXTRA = "APP_CRASHED_MEGLINK_EXTRA";
    String APP_CRASHED_LAST_EXCEPTION_EXTRA = "APP_CRASHED_LAST_EXCEPTION_EXTRA";

    /**
     * @value Official FIS api version supported.
     */
    String FIS_API_VERSION = "/v1";

    /**
     * The Amazon SNS topic ARN to use on the push notifications.
     */
    String GENERAL_AMAZON_SNS_TOPIC_ARN = "amazon_sns_topic_arn";

    /**
     * Android generalized Intent action string.
     */
    String ANDROID_VIEW_INTENT_ACTION = "android.intent.action.VIEW";
}
