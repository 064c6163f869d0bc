/*
 * Parses the app-wide "config" object into typed fields: colors, title bar and notification
 * styling, orientation, beacon settings, sign-in providers, chat, attendee management and user
 * agent. Until populateConfigurationValues runs, fields hold their initializers or Java defaults.
 * A few keys are required; a missing one throws out of populate at that point, so fields after it
 * keep whatever they held before. Most optional keys get a default assigned just before their
 * has() check. Some getters derive their answer from several fields or from EventsManager's event
 * list instead of returning one stored value.
 */
package com.sollezo.eventsmanager.configurations;

import android.graphics.Color;
import android.text.TextUtils;

import com.sollezo.eventsmanager.Configuration;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.nativenetworking.NetworkingManager;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class AppConfigConfiguration extends Configuration {

    //Primary and Background Colors
    private int primaryColor;
    /**
     * An int of 0 in these color fields means no color came from the config; the getters return it
     * unchanged.
     */
    private int backgroundColor = 0;

    //Titlebar related properties
    private String appTitle;
    private int titlebarForegroundColor = 0;
    private int titlebarColor = 0;
    private boolean titlebarIconEnabled = false;

    //Notification content
    private int notificationBackgroundColor = 0;
    private int notificationActionColor = 0;
    private int notificationTextColor = 0;
    /**
     * Stays 5 unless populate reads a notification_duration that is neither JSON null nor empty.
     */
    private int notificationDuration = 5;

    //Landscape modes
    private boolean landscapeModeForPhoneEnabled = false;
    /**
     * Tablet landscape is on by default and phone landscape is off; populate changes them only
     * when the matching key is present.
     */
    private boolean landscapeModeForTabletEnabled = true;


    private int appNotificationDisabledDialogNoOfUses;

    private boolean showEventsList;
    private String serverUrl;

    private String appType;

    private boolean beaconsEnabled;
    private String beaconApiKey;
    private String beaconService;
    private boolean beaconsShowInfoScreen;

    private String networkApiKey;
    private String networkApiHost;
    private boolean networkingEmailEnabled;

    private boolean networkingXingEnabled;
    /**
     * Provider keys and secrets start empty and are only overwritten when the config has them, so
     * a later config that omits them keeps earlier values. The enabled flags and callback URLs are
     * reset on every populate.
     */
    private String xingConsumerKey = "";
    private String xingConsumerSecretKey = "";
    private String networkingXingCallBackUrl = "";

    private boolean networkingLinkedinEnabled;
    private String linkedinConsumerKey = "";
    private String linkedinConsumerSecretKey = "";
    private String networkingLinkedinCallBackUrl = "";

    private boolean networkingFacebookEnabled;
    private String facebookConsumerKey = "";
    private String facebookConsumerSecretKey = "";
    private String networkingFacebookCallBackUrl = "";

    private boolean networkingSollezoEnabled;
    private String sollezoConsumerKey = "";
    private String sollezoConsumerSecretKey = "";
    private String networkingSollezoCallBackUrl = "";

    private String networkXmppHost;
    private int networkXmppPort;

    private boolean networkingAttendeeManagementFlag;

    private String publicNetworkingApiToken;
    private String privateAssetsDomain;

    /**
     * Forced to false at the end of populate whenever attendee_management is absent, even if
     * app_level_login was true.
     */
    private boolean appLevelLogin;

    private String registrationType;

    private boolean customUserAgentEnabled;
    private String customUserAgent;

    /**
     * The user-agent defaults are set here rather than in populate, so they still apply when a
     * config lacks the custom_user_agent keys.
     */
    public AppConfigConfiguration() {

        super();

        customUserAgentEnabled = true;

        customUserAgent = "EventApp";

        this.packageName = "android_app_config";
    }

    @Override
    public void populateConfigurationValues() throws Exception {

        // With no configuration loaded, every field keeps its current value.
        if (configuration == null) {
            return;
        }

        JSONObject configJSON = configuration.getJSONObject("config");
        // These keys are required: getString and getBoolean throw JSONException for a missing key,
        // and Color.parseColor throws IllegalArgumentException for text it cannot parse. Either
        // one ends populate before any later field is read.
        this.serverUrl = configJSON.getString("server_url");
        this.appType = configJSON.getString("app_type");
        this.showEventsList = configJSON.getBoolean("show_events_list");
        this.primaryColor = Color.parseColor(configJSON.getString("primary_color"));

        // app_title has no default, so it stays null until a config sets it, and it keeps an
        // earlier title if a later config omits it.
        if (configJSON.has("app_title")) {
            this.appTitle = configJSON.getString("app_title");
        }

        // Android's org.json getString returns a JSON null as the text "null", so that text is
        // treated as absent and the color stays 0. Other text goes to parseColor; for example
        // "#FF0000" gives 0xFFFF0000.
        if (configJSON.has("titlebar_foreground_color") && configJSON.getString("titlebar_foreground_color") != null && !configJSON.getString("titlebar_foreground_color").equalsIgnoreCase("null")) {
            this.titlebarForegroundColor = Color.parseColor(configJSON.getString("titlebar_foreground_color"));
        }

        if (configJSON.has("titlebar_color") && configJSON.getString("titlebar_color") != null && !configJSON.getString("titlebar_color").equalsIgnoreCase("null")) {
            this.titlebarColor = Color.parseColor(configJSON.getString("titlebar_color"));
        }

        // The title bar icon stays off unless the config enables it.
        if (configJSON.has("titlebar_icon_enabled")) {
            this.titlebarIconEnabled = configJSON.getBoolean("titlebar_icon_enabled");
        }

        if (configJSON.has("background_color")) {
            this.backgroundColor = Color.parseColor(configJSON.getString("background_color"));
        }

        if (configJSON.has("notification_background_color") && configJSON.getString("notification_background_color") != null && !configJSON.getString("notification_background_color").equalsIgnoreCase("null")) {
            this.notificationBackgroundColor = Color.parseColor(configJSON.getString("notification_background_color"));
        }

        if (configJSON.has("notification_action_color") && configJSON.getString("notification_action_color") != null && !configJSON.getString("notification_action_color").equalsIgnoreCase("null")) {
            this.notificationActionColor = Color.parseColor(configJSON.getString("notification_action_color"));
        }

        if (configJSON.has("notification_text_color") && configJSON.getString("notification_text_color") != null && !configJSON.getString("notification_text_color").equalsIgnoreCase("null")) {
            this.notificationTextColor = Color.parseColor(configJSON.getString("notification_text_color"));
        }
        // The empty-string check is extra here because getInt cannot convert "". A numeric string
        // such as "8" is still accepted, because getInt coerces strings.
        if (configJSON.has("notification_duration") && configJSON.getString("notification_duration") != null && !configJSON.getString("notification_duration").equalsIgnoreCase("null") && !configJSON.getString("notification_duration").equalsIgnoreCase("")) {
            this.notificationDuration = configJSON.getInt("notification_duration");
        }

        // Defaults to 40 when app_notification_disabled_dialog_frequency is absent, and is reset
        // on every populate.
        this.appNotificationDisabledDialogNoOfUses = 40;
        if (configJSON.has("app_notification_disabled_dialog_frequency")) {
            this.appNotificationDisabledDialogNoOfUses = configJSON.getInt("app_notification_disabled_dialog_frequency");
        }

        if (configJSON.has("landscape_mode_enabled_phone")) {
            this.landscapeModeForPhoneEnabled = configJSON.getBoolean("landscape_mode_enabled_phone");
        }

        if (configJSON.has("landscape_mode_enabled_tablet")) {
            this.landscapeModeForTabletEnabled = configJSON.getBoolean("landscape_mode_enabled_tablet");
        }


        // beacons_enabled is required, like the keys at the top of the method; the other beacon
        // keys fall back to defaults.
        this.beaconsEnabled = configJSON.getBoolean("beacons_enabled");

        this.beaconApiKey = "";
        if (configJSON.has("beacons_api_key")) {
            this.beaconApiKey = configJSON.getString("beacons_api_key");
        }

        // Falls back to a fixed service name when beacons_service is absent.
        this.beaconService = "dalronor";
        if (configJSON.has("beacons_service")) {
            this.beaconService = configJSON.getString("beacons_service");
        }

        this.beaconsShowInfoScreen = false;
        if (configJSON.has("beacons_show_info_screen")) {
            this.beaconsShowInfoScreen = configJSON.getBoolean("beacons_show_info_screen");
        }

        // Email networking and each sign-in provider below are enabled unless their *_enabled key
        // says otherwise. Each provider's callback URL falls back to the same fixed sign-in host.
        this.networkingEmailEnabled = true;
        if (configJSON.has("email_enabled")) {
            this.networkingEmailEnabled = configJSON.getBoolean("email_enabled");
        }

        this.networkingXingCallBackUrl = "https://signin.sample.example";
        if (configJSON.has("xing_callback_url")) {
            this.networkingXingCallBackUrl = configJSON.getString("xing_callback_url");
        }

        this.networkingXingEnabled = true;
        if (configJSON.has("xing_enabled")) {
            this.networkingXingEnabled = configJSON.getBoolean("xing_enabled");
        }

        if (configJSON.has("xing_consumer_key")) {
            this.xingConsumerKey = configJSON.getString("xing_consumer_key");
        }

        if (configJSON.has("xing_consumer_secret")) {
            this.xingConsumerSecretKey = configJSON.getString("xing_consumer_secret");
        }

        this.networkingFacebookCallBackUrl = "https://signin.sample.example";
        if (configJSON.has("facebook_callback_url")) {
            this.networkingFacebookCallBackUrl = configJSON.getString("facebook_callback_url");
        }

        this.networkingFacebookEnabled = true;
        if (configJSON.has("facebook_enabled")) {
            this.networkingFacebookEnabled = configJSON.getBoolean("facebook_enabled");
        }

        if (configJSON.has("facebook_consumer_key")) {
            this.facebookConsumerKey = configJSON.getString("facebook_consumer_key");
        }

        if (configJSON.has("facebook_consumer_secret")) {
            this.facebookConsumerSecretKey = configJSON.getString("facebook_consumer_secret");
        }

        this.networkingLinkedinCallBackUrl = "https://signin.sample.example";
        if (configJSON.has("linkedin_callback_url")) {
            this.networkingLinkedinCallBackUrl = configJSON.getString("linkedin_callback_url");
        }

        this.networkingLinkedinEnabled = true;
        if (configJSON.has("linkedin_enabled")) {
            this.networkingLinkedinEnabled = configJSON.getBoolean("linkedin_enabled");
        }

        if (configJSON.has("linkedin_consumer_key")) {
            this.linkedinConsumerKey = configJSON.getString("linkedin_consumer_key");
        }

        if (configJSON.has("linkedin_consumer_secret")) {
            this.linkedinConsumerSecretKey = configJSON.getString("linkedin_consumer_secret");
        }

        this.networkingSollezoCallBackUrl = "https://signin.sample.example";
        if (configJSON.has("sollezo_callback_url")) {
            this.networkingSollezoCallBackUrl = configJSON.getString("sollezo_callback_url");
        }

        this.networkingSollezoEnabled = true;
        if (configJSON.has("sollezo_enabled")) {
            this.networkingSollezoEnabled = configJSON.getBoolean("sollezo_enabled");
        }

        // For this provider the client id and client secret keys fill the same consumer key and
        // secret fields the other providers use.
        if (configJSON.has("sollezo_client_id")) {
            this.sollezoConsumerKey = configJSON.getString("sollezo_client_id");
        }

        if (configJSON.has("sollezo_client_secret")) {
            this.sollezoConsumerSecretKey = configJSON.getString("sollezo_client_secret");
        }

        // Read here but can be overwritten at the end of the method: without an
        // attendee_management object it ends up false.
        if (configJSON.has("app_level_login")) {
            this.appLevelLogin = configJSON.getBoolean("app_level_login");
        }

        // The chat host and port both get fixed defaults when their keys are absent.
        this.networkXmppHost = "chat.sample.example";
        if (configJSON.has("xmpp_server_host")) {
            this.networkXmppHost = configJSON.getString("xmpp_server_host");
        }


        // 5222 is the standard XMPP client port, used when the config names none.
        this.networkXmppPort = 5222;
        if (configJSON.has("xmpp_server_port")) {
            this.networkXmppPort = configJSON.getInt("xmpp_server_port");
        }

        // Stored as text and compared case-insensitively by the registration getters; it defaults
        // to the REGISTRATION_CLOSED name.
        this.registrationType = NetworkingManager.NetworkingRegistrationType.REGISTRATION_CLOSED.name();
        if (configJSON.has("registration_type")) {
            this.registrationType = configJSON.getString("registration_type");
        }

        // Set to null on every call, so a token exists only while the current config carries one.
        this.publicNetworkingApiToken = null;
        if (configJSON.has("public_network_api_token")) {
            this.publicNetworkingApiToken = configJSON.getString("public_network_api_token");

        }

        this.privateAssetsDomain = "https://assets.sample.example/";
        if (configJSON.has("private_assets_domain")) {
            this.privateAssetsDomain = configJSON.getString("private_assets_domain");
        }

        // Only overridden when present, so the constructor's values apply otherwise.
        if (configJSON.has("custom_user_agent_enabled")) {
            this.customUserAgentEnabled = configJSON.getBoolean("custom_user_agent_enabled");
        }
        if (configJSON.has("custom_user_agent")) {
            this.customUserAgent = configJSON.getString("custom_user_agent");
        }

        // This object supplies the networking API key (its uuid) and the API host. enabled and
        // uuid are only updated when present, so earlier values can carry over. The host is reset
        // to its default each time.
        if(configJSON.has("attendee_management")){
            JSONObject attendeeManagementObject = configJSON.getJSONObject("attendee_management");
            if(attendeeManagementObject.has("enabled")) {
                this.networkingAttendeeManagementFlag =attendeeManagementObject.getBoolean("enabled");
            }
            if(attendeeManagementObject.has("uuid")) {
                this.networkApiKey =attendeeManagementObject.getString("uuid");
            }
            this.networkApiHost = "https://api.sample.example/";
            if(attendeeManagementObject.has("api_host")) {
                this.networkApiHost =attendeeManagementObject.getString("api_host");
            }
        } else {
            //Disable if does not have attendee management specified
            this.networkingAttendeeManagementFlag = false;
            // This must run after app_level_login is read; moving it earlier would let that key
            // turn login on without attendee management.
            this.appLevelLogin = false;
        }
    }

    public String getServerUrl() {
        // TextUtils.isEmpty covers both null and "", so either one falls back to a fixed
        // configuration host.
        return TextUtils.isEmpty(serverUrl) ? "https://config.sample.example" : serverUrl;
    }

    public String getAppType() {
        // Before populate sets app_type, this returns the DEFAULT enum name in lowercase, using
        // the device locale.
        return appType == null ? EventsManager.AppType.DEFAULT.name().toLowerCase(Locale.getDefault()) : appType;
    }

    public boolean isGlobitApp() {
        // The comparison ignores case, so an app_type of "globit" matches the GLOBIT enum name.
        return getAppType().equalsIgnoreCase(EventsManager.AppType.GLOBIT.name());
    }

    public int getAppNotificationDisabledDialogNoOfUses() {
        return appNotificationDisabledDialogNoOfUses;
    }

    public boolean isLandscapeModeForPhoneEnabled() {
        return landscapeModeForPhoneEnabled;
    }

    public boolean isLandscapeModeForTabletEnabled() {
        return landscapeModeForTabletEnabled;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTitlebarForegroundColor() {
        return titlebarForegroundColor;
    }

    public int getTitlebarColor() {
        return titlebarColor;
    }

    public boolean isTitlebarIconEnabled() {
        return titlebarIconEnabled;
    }

    public boolean isEventsListEnabled() {

        // The list is shown unless the config hides it and exactly one event exists. For example,
        // show_events_list false with one event gives false; with zero or two events it gives
        // true, and a null event list also gives true.
        ArrayList<Event> events = EventsManager.getInstance().getEvents();

        if (isShowEventsListEnabled() == true || events == null || events.size() != 1) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isShowEventsListEnabled() {
        return this.showEventsList;
    }

    public String getNetworkApiHost() {
        return networkApiHost;
    }

    public String getNetworkApiKey() {
        return networkApiKey;
    }

    public boolean isNetworkingEmailEnabled() {
        return networkingEmailEnabled;
    }

    public boolean isBeaconsEnabled() {
        return beaconsEnabled;
    }

    public String getBeaconApiKey() {
        return beaconApiKey;
    }

    public String getBeaconService() {
        return beaconService;
    }

    public boolean isBeaconsShowInfoScreenEnabled() {
        return beaconsShowInfoScreen;
    }

    public boolean isNetworkingXingEnabled() {
        return networkingXingEnabled;
    }

    public String getXingConsumerKey() {
        return xingConsumerKey;
    }

    public String getXingConsumerSecretKey() {
        return xingConsumerSecretKey;
    }

    public String getNetworkingXingCallBackUrl() {
        return networkingXingCallBackUrl;
    }

    public boolean isNetworkingLinkedinEnabled() {
        return networkingLinkedinEnabled;
    }

    public String getLinkedinConsumerKey() {
        return linkedinConsumerKey;
    }

    public String getLinkedinConsumerSecretKey() {
        return linkedinConsumerSecretKey;
    }

    public String getNetworkingLinkedinCallBackUrl() {
        return networkingLinkedinCallBackUrl;
    }

    public boolean isNetworkingFacebookEnabled() {
        return networkingFacebookEnabled;
    }

    public String getFacebookConsumerKey() {
        return facebookConsumerKey;
    }

    public String getFacebookConsumerSecretKey() {
        return facebookConsumerSecretKey;
    }

    public String getNetworkingFacebookCallBackUrl() {
        return networkingFacebookCallBackUrl;
    }

    public boolean isNetworkingSollezoEnabled() {
        return networkingSollezoEnabled;
    }

    public String getSollezoConsumerKey() {
        return sollezoConsumerKey;
    }

    public String getSollezoConsumerSecretKey() {
        return sollezoConsumerSecretKey;
    }

    public String getNetworkingSollezoCallBackUrl() {
        return networkingSollezoCallBackUrl;
    }

    public String getNetworkXmppHost() {
        return networkXmppHost;
    }

    public int getNetworkXmppPort() {
        return networkXmppPort;
    }

    public boolean isNetworkingAttendeeManagementEnabled() {
        // Needs both the enabled flag and a non-empty uuid; enabled true with no uuid gives false.
        return this.networkingAttendeeManagementFlag && !TextUtils.isEmpty(this.networkApiKey) && this.networkApiKey.length() > 0;
    }

    public String getPublicNetworkingApiToken() {
        return publicNetworkingApiToken;
    }

    public String getPrivateAssetsDomain() {
        return privateAssetsDomain;
    }

    public boolean isAppLevelLoginEnabled() {
        return appLevelLogin;
    }

    public boolean isNetworkingRegistrationClosed() {
        // Null counts as closed, so before populate this is true. A value that is neither closed
        // nor open makes both this and isNetworkingRegistrationOpen return false.
        return registrationType == null || (registrationType != null && registrationType.equalsIgnoreCase(NetworkingManager.NetworkingRegistrationType.REGISTRATION_CLOSED.name()));
    }

    public boolean isNetworkingRegistrationOpen() {
        return registrationType != null && registrationType.equalsIgnoreCase(NetworkingManager.NetworkingRegistrationType.REGISTRATION_OPEN.name());
    }

    public String getAppTitle() {
        return appTitle;
    }

    public int getNotificationBackgroundColor() {
        return notificationBackgroundColor;
    }

    public int getNotificationActionColor() {
        return notificationActionColor;
    }

    public int getNotificationTextColor() {
        return notificationTextColor;
    }

    public int getNotificationDuration() {
        return notificationDuration;
    }

    public boolean isCustomUserAgentEnabled() {
        return customUserAgentEnabled;
    }

    public String getCustomUserAgent() {
        return customUserAgent;
    }

}
