/*
 * Static read-only accessors for app-wide settings. Each call asks the EventsManager singleton for
 * the configuration registered under "android_app_config", or "android_app_i18n" for the two
 * language methods. It returns that configuration's value, or a hard-coded default when no
 * configuration is available. Nothing is cached or stored here, so every call reflects whatever
 * EventsManager holds at that moment, and no call order is required. Once a configuration object
 * exists its values are passed through as they are. The exceptions are the titlebar, titlebar
 * foreground and background colors, where a configured 0 also selects the default.
 */
package com.sollezo.eventsmanager;

import android.graphics.Color;

import com.sollezo.eventsmanager.configurations.AppConfigConfiguration;
import com.sollezo.eventsmanager.configurations.AppI18nConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class AppConfigurationProvider {
    /**
     * Returns 40 when there is no app configuration; a present configuration's value is returned
     * even if it is 0 or negative.
     */
    public static int getAppNotificationDisabledDialogNoOfUses() {
        int noOfUses = 40;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            noOfUses = configuration.getAppNotificationDisabledDialogNoOfUses();
        }
        return noOfUses;
    }

    /**
     * Landscape defaults to allowed on phones and tablets alike when there is no configuration;
     * the two flags are read independently, so a configuration can allow one and not the other.
     */
    public static boolean isLandscapeModeForPhoneEnabled() {
        boolean enabled = true;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            enabled = configuration.isLandscapeModeForPhoneEnabled();
        }
        return enabled;
    }

    public static boolean isLandscapeModeForTabletEnabled() {
        boolean enabled = true;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            enabled = configuration.isLandscapeModeForTabletEnabled();
        }
        return enabled;
    }

    /**
     * The flags from here through isEventsListEnabled all default to false, so a missing
     * configuration turns these features off.
     */
    public static boolean isGlobitApp() {
        boolean enabled = false;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            enabled = configuration.isGlobitApp();
        }
        return enabled;
    }

    public static boolean isNetworkingAttendeeManagementEnabled() {
        boolean enabled = false;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            enabled = configuration.isNetworkingAttendeeManagementEnabled();
        }
        return enabled;
    }

    /**
     * This flag is read independently of isBeaconsEnabled and nothing here makes it depend on
     * beacons being on, so a configuration can report the info screen as enabled while beacons are
     * off.
     */
    public static boolean isBeaconsShowInfoScreenEnabled() {
        boolean enabled = false;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            enabled = configuration.isBeaconsShowInfoScreenEnabled();
        }
        return enabled;
    }

    public static boolean isBeaconsEnabled() {
        boolean enabled = false;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            enabled = configuration.isBeaconsEnabled();
        }
        return enabled;
    }

    public static boolean isEventsListEnabled() {
        boolean enabled = false;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            enabled = configuration.isEventsListEnabled();
        }
        return enabled;
    }

    /**
     * Returns null when there is no configuration, so callers must handle a missing title; the
     * beacon service and beacon API key getters below behave the same way.
     */
    public static String getAppTitle() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String title = null;
        if (configuration != null) {
            title = configuration.getAppTitle();
        }
        return title;
    }

    public static String getBeaconService() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String service = null;
        if (configuration != null) {
            service = configuration.getBeaconService();
        }
        return service;
    }

    public static String getBeaconApiKey() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String apiKey = null;
        if (configuration != null) {
            apiKey = configuration.getBeaconApiKey();
        }
        return apiKey;
    }

    /**
     * App-level login stays off unless a configuration turns it on.
     */
    public static boolean isAppLevelLoginEnabled() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        boolean appLevelLoginEnabled = false;
        if (configuration != null) {
            appLevelLoginEnabled = configuration.isAppLevelLoginEnabled();
        }
        return appLevelLoginEnabled;
    }

    /**
     * The built-in server URL applies only when the whole configuration is missing; if the
     * configuration exists, whatever its getServerUrl returns, including null, is returned
     * unchanged.
     */
    public static String getServerUrl() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String serverUrl = "https://fis.confhost.example";
        if (configuration != null) {
            serverUrl = configuration.getServerUrl();
        }
        return serverUrl;
    }

    /**
     * The built-in color literal is parsed on every call, even when the configuration then
     * replaces it; unlike the titlebar colors, a configured 0 here is returned as it is rather
     * than replaced.
     */
    public static int getPrimaryColor() {
        int primaryColor = Color.parseColor("#0080C0");
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            primaryColor = configuration.getPrimaryColor();
        }
        return primaryColor;
    }

    public static boolean isTitlebarIconEnabled() {
        boolean titlebarIconEnabled = false;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            titlebarIconEnabled = configuration.isTitlebarIconEnabled();
        }
        return titlebarIconEnabled;
    }

    /**
     * Falls back to getPrimaryColor when the configured titlebar color is 0 or there is no
     * configuration. Example: a configuration with titlebar 0 and primary 0xFF112233 gives
     * 0xFF112233, while no configuration gives the built-in primary literal. Because 0 is also
     * Color.TRANSPARENT, a fully transparent titlebar color cannot be configured.
     */
    public static int getTitlebarColor() {
        int color;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            if (configuration.getTitlebarColor() != 0) {
                color = configuration.getTitlebarColor();
            } else {
                color = getPrimaryColor();
            }
        } else {
            color = getPrimaryColor();
        }
        return color;
    }

    /**
     * Same 0-means-unset rule as getTitlebarColor, but the fallback is a fixed literal rather than
     * another accessor, and the same literal is used both for a configured 0 and for a missing
     * configuration.
     */
    public static int getTitlebarForegroundColor() {
        int color;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            if (configuration.getTitlebarForegroundColor() != 0) {
                color = configuration.getTitlebarForegroundColor();
            } else {
                color = Color.parseColor("#FFFFFF");
            }
        } else {
            color = Color.parseColor("#FFFFFF");
        }
        return color;
    }

    /**
     * Follows getTitlebarForegroundColor's pattern with its own literal; both fallback branches
     * use the same literal, so an absent configuration and an unset color produce the same
     * background.
     */
    public static int getBackgroundColor() {
        int color;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            if (configuration.getBackgroundColor() != 0) {
                color = configuration.getBackgroundColor();
            } else {
                color = Color.parseColor("#F5F5F5");
            }
        } else {
            color = Color.parseColor("#F5F5F5");
        }
        return color;
    }

    /**
     * Unlike the titlebar colors there is no built-in fallback. 0 is returned when the
     * configuration is missing, and the same 0 comes back when the configuration holds 0, so
     * callers cannot tell the two apart. The action and text color getters below work the same
     * way.
     */
    public static int getNotificationBackgroundColor() {
        int color = 0;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            color = configuration.getNotificationBackgroundColor();
        }
        return color;
    }

    public static int getNotificationActionColor() {
        int color = 0;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            color = configuration.getNotificationActionColor();
        }
        return color;
    }

    public static int getNotificationTextColor() {
        int color = 0;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            color = configuration.getNotificationTextColor();
        }
        return color;
    }

    /**
     * Returns 5 when there is no configuration; any configured value, including 0, replaces it.
     */
    public static int getNotificationDuration() {
        int duration = 5;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            duration = configuration.getNotificationDuration();
        }

        return duration;
    }

    /**
     * The fixed agent string is only the fallback for a missing configuration.
     * isCustomUserAgentEnabled is a separate flag defaulting to true, so with no configuration the
     * two getters give the fixed string with the flag on.
     */
    public static String getCustomUserAgent() {
        String customUserAgent = "EventApp";
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            customUserAgent = configuration.getCustomUserAgent();
        }
        return customUserAgent;
    }

    public static boolean isCustomUserAgentEnabled() {
        boolean enabled = true;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            enabled = configuration.isCustomUserAgentEnabled();
        }
        return enabled;
    }

    /**
     * Open defaults to true here while isNetworkingRegistrationClosed defaults to false, so
     * without a configuration both methods agree that registration is open. With a configuration
     * the two flags are read separately, and nothing here keeps them consistent.
     */
    public static boolean isNetworkingRegistrationOpen() {
        boolean enabled = true;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            enabled = configuration.isNetworkingRegistrationOpen();
        }
        return enabled;
    }

    /**
     * Each of the five login-provider flags starting here defaults to true without a configuration
     * and is read on its own, so a configuration can switch off any subset of them.
     */
    public static boolean isNetworkingEmailEnabled() {
        boolean enabled = true;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            enabled = configuration.isNetworkingEmailEnabled();
        }
        return enabled;
    }

    public static boolean isNetworkingFacebookEnabled() {
        boolean enabled = true;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            enabled = configuration.isNetworkingFacebookEnabled();
        }
        return enabled;
    }

    public static boolean isNetworkingSollezoEnabled() {
        boolean enabled = true;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            enabled = configuration.isNetworkingSollezoEnabled();
        }
        return enabled;
    }

    public static boolean isNetworkingLinkedinEnabled() {
        boolean enabled = true;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            enabled = configuration.isNetworkingLinkedinEnabled();
        }
        return enabled;
    }

    public static boolean isNetworkingXingEnabled() {
        boolean enabled = true;
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            enabled = configuration.isNetworkingXingEnabled();
        }
        return enabled;
    }

    /**
     * This and the other consumer key and secret getters return null without a configuration. They
     * are not tied to the matching provider flag, which defaults to true, so a provider can read
     * as enabled while its key is null.
     */
    public static String getXingConsumerKey() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String xingConsumerKey = null;
        if (configuration != null) {
            xingConsumerKey = configuration.getXingConsumerKey();
        }
        return xingConsumerKey;
    }

    public static String getXingConsumerSecretKey() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String xingConsumerSecretKey = null;
        if (configuration != null) {
            xingConsumerSecretKey = configuration.getXingConsumerSecretKey();
        }
        return xingConsumerSecretKey;
    }

    public static String getLinkedinConsumerKey() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String linkedinConsumerKey = null;
        if (configuration != null) {
            linkedinConsumerKey = configuration.getLinkedinConsumerKey();
        }
        return linkedinConsumerKey;
    }

    public static String getLinkedinConsumerSecretKey() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String linkedinConsumerSecretKey = null;
        if (configuration != null) {
            linkedinConsumerSecretKey = configuration.getLinkedinConsumerSecretKey();
        }

        return linkedinConsumerSecretKey;
    }

    public static String getFacebookConsumerKey() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String facebookConsumerKey = null;
        if (configuration != null) {
            facebookConsumerKey = configuration.getFacebookConsumerKey();
        }
        return facebookConsumerKey;
    }

    public static String getFacebookConsumerSecretKey() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String facebookConsumerSecretKey = null;
        if (configuration != null) {
            facebookConsumerSecretKey = configuration.getFacebookConsumerSecretKey();
        }
        return facebookConsumerSecretKey;
    }

    public static String getSollezoConsumerKey() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String sollezoConsumerKey = null;
        if (configuration != null) {
            sollezoConsumerKey = configuration.getSollezoConsumerKey();
        }
        return sollezoConsumerKey;
    }

    public static String getSollezoConsumerSecretKey() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String sollezoConsumerSecretKey = null;
        if (configuration != null) {
            sollezoConsumerSecretKey = configuration.getSollezoConsumerSecretKey();
        }
        return sollezoConsumerSecretKey;
    }

    public static boolean isNetworkingRegistrationClosed() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        boolean networkingRegistrationClosed = false;
        if (configuration != null) {
            networkingRegistrationClosed = configuration.isNetworkingRegistrationClosed();
        }
        return networkingRegistrationClosed;
    }

    /**
     * The callback URL getters likewise return null without a configuration, with no built-in
     * fallback address.
     */
    public static String getNetworkingXingCallBackUrl() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String networkingXingCallBackUrl = null;
        if (configuration != null) {
            networkingXingCallBackUrl = configuration.getNetworkingXingCallBackUrl();
        }
        return networkingXingCallBackUrl;
    }

    public static String getNetworkingLinkedinCallBackUrl() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String networkingLinkedinCallBackUrl = null;
        if (configuration != null) {
            networkingLinkedinCallBackUrl = configuration.getNetworkingLinkedinCallBackUrl();
        }
        return networkingLinkedinCallBackUrl;
    }

    public static String getNetworkingFacebookCallBackUrl() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String networkingFacebookCallBackUrl = null;
        if (configuration != null) {
            networkingFacebookCallBackUrl = configuration.getNetworkingFacebookCallBackUrl();
        }
        return networkingFacebookCallBackUrl;
    }

    public static String getNetworkingSollezoCallBackUrl() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String networkingSollezoCallBackUrl = null;
        if (configuration != null) {
            networkingSollezoCallBackUrl = configuration.getNetworkingSollezoCallBackUrl();
        }
        return networkingSollezoCallBackUrl;
    }

    /**
     * Host defaults apply only when the configuration is missing; the API host default ends with a
     * slash, while the XMPP host default is a bare host name with no scheme or slash.
     */
    public static String getNetworkApiHost() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String networkApiHost = "https://cms.confhost.example/";
        if (configuration != null) {
            networkApiHost = configuration.getNetworkApiHost();
        }
        return networkApiHost;
    }

    /**
     * The API key and the public networking token both return null without a configuration.
     */
    public static String getNetworkApiKey() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String networkApiKey = null;
        if (configuration != null) {
            networkApiKey = configuration.getNetworkApiKey();
        }
        return networkApiKey;
    }

    public static String getNetworkXmppHost() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String networkXmppHost = "xmpp.confhost.example";
        if (configuration != null) {
            networkXmppHost = configuration.getNetworkXmppHost();
        }
        return networkXmppHost;
    }

    /**
     * Defaults to 5222, the standard XMPP client port, when no configuration exists; a configured
     * value, even 0, replaces it.
     */
    public static int getNetworkXmppPort() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        int networkXmppPort = 5222;
        if (configuration != null) {
            networkXmppPort = configuration.getNetworkXmppPort();
        }
        return networkXmppPort;
    }

    public static String getPublicNetworkingApiToken() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String publicNetworkingApiToken = null;
        if (configuration != null) {
            publicNetworkingApiToken = configuration.getPublicNetworkingApiToken();
        }
        return publicNetworkingApiToken;
    }

    /**
     * The assets-domain default ends with a slash, like the API host default.
     */
    public static String getPrivateAssetsDomain() {
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        String privateAssetsDomain = "https://asset-proxy.confhost.example/";
        if (configuration != null) {
            privateAssetsDomain = configuration.getPrivateAssetsDomain();
        }
        return privateAssetsDomain;
    }


    /**
     * Without a configuration the type is the DEFAULT constant's name lower-cased with the device
     * locale, which gives "default"; a configured value is returned as given and is not
     * lower-cased here.
     */
    public static String getAppType() {
        String appType = EventsManager.AppType.DEFAULT.name().toLowerCase(Locale.getDefault());
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        if (configuration != null) {
            appType = configuration.getAppType();
        }
        return appType;
    }

    /**
     * A fresh one-element mutable list holding "de" is built on every call, even when the i18n
     * configuration's list then replaces it, so changing a returned default list never affects
     * later calls.
     */
    public static ArrayList<String> getAppAvailableLanguages() {
        AppI18nConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_i18n");
        ArrayList<String> languages = new ArrayList<>(Arrays.asList("de"));
        languages = configuration != null ? configuration.getAvailableLanguages() : languages;
        return languages;
    }

    public static String getAppDefaultLanguageId() {
        AppI18nConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_i18n");
        // The fallback "de" is the single entry of the fallback list in getAppAvailableLanguages,
        // so with no i18n configuration the default language is among the available ones.
        String defaultLanguage = "de";
        if (configuration != null) {
            defaultLanguage = configuration.getDefaultLanguage();
        }
        return defaultLanguage;
    }

    /**
     * True only when Sollezo is the sole enabled login option. With no configuration all five flags
     * default to true, so this returns false.
     */
    public static boolean isSollezoOnly() {
        return isNetworkingSollezoEnabled() && !isNetworkingXingEnabled() && !isNetworkingLinkedinEnabled()
                && !isNetworkingFacebookEnabled() && !isNetworkingEmailEnabled();
    }
}
