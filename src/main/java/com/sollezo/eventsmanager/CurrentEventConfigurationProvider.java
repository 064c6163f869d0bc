/*
 * Exposes the current event's settings as static lookups, so screens can read configuration
 * without handling the event object themselves. Each method asks the EventsManager singleton for
 * the current event, fetches one configuration section by a string key such as "android_general",
 * casts it to the matching configuration class and returns one value from it. When no event is
 * current, each method returns a fixed fallback instead, such as null, an empty list or array,
 * false, true, zero or a fixed color. No state is kept here, and every call goes back to the
 * singleton, so results follow whichever event is current at the time of the call.
 */
package com.sollezo.eventsmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.sollezo.adapters.listbottomlabel.BottomLabel;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.configurations.AboutScreenConfiguration;
import com.sollezo.eventsmanager.configurations.AnalyticsConfiguration;
import com.sollezo.eventsmanager.configurations.BottomBannerAdsConfiguration;
import com.sollezo.eventsmanager.configurations.DataConfiguration;
import com.sollezo.eventsmanager.configurations.DetailScreensConfiguration;
import com.sollezo.eventsmanager.configurations.EulaScreenConfiguration;
import com.sollezo.eventsmanager.configurations.GeneralConfiguration;
import com.sollezo.eventsmanager.configurations.HomeScreenConfiguration;
import com.sollezo.eventsmanager.configurations.ListCellsConfiguration;
import com.sollezo.eventsmanager.configurations.LoadingScreenConfiguration;
import com.sollezo.eventsmanager.configurations.MapsConfiguration;
import com.sollezo.eventsmanager.configurations.MenuConfiguration;
import com.sollezo.eventsmanager.configurations.MenuIconsConfiguration;
import com.sollezo.eventsmanager.configurations.PasswordsConfiguration;
import com.sollezo.eventsmanager.configurations.SessionsScreenConfiguration;
import com.sollezo.eventsmanager.configurations.SessionsTimetableScreenConfiguration;
import com.sollezo.eventsmanager.configurations.SplashScreenConfiguration;
import com.sollezo.eventsmanager.configurations.TableBannerAdsConfiguration;
import com.sollezo.eventsmanager.configurations.TitlebarAdsConfiguration;
import com.sollezo.eventsmanager.configurations.WelcomeVideoConfiguration;
import com.sollezo.menu.MenuSection;
import com.sollezo.menu.MenuShortcutItem;
import com.sollezo.utils.ColorUtils;

import java.util.ArrayList;

/**
 * Has no fields, so it is used only through its static methods. Every method repeats the same
 * guard-then-cast pattern. A new setting must pair its section key with the right configuration
 * class, because a mismatched pair fails at the cast with a ClassCastException at run time. The
 * code also expects getConfiguration to return a non-null object for each key it uses, since the
 * getter is called on the cast result straight away.
 */
public class CurrentEventConfigurationProvider
{

    /*
     * Public methods to access Event Configuration
     */

    public static String getEventDefaultLanguageId() {
        // Reads the default language id from the "android_data" section. It returns null when no
        // event is current, so callers must cope with having no language id before an event is
        // loaded.
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((DataConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_data")).getDefaultLanguage();
        } else {
            return null;
        }
    }

    /**
     * With no current event this returns a new empty list rather than null, so callers can iterate
     * without a null check. With an event, the result is whatever the data configuration returns.
     */
    public static ArrayList<String> getAvailableLanguages() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((DataConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_data")).getAvailableLanguages();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * The about-screen footer flag defaults to true, so with no event loaded the footer reads as
     * enabled. Many flags in this class follow the same rule.
     */
    public static boolean isShowFooterEnabled() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((AboutScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_about_screen")).isShowFooterEnabled();
        } else {
            return (true);
        }
    }

    /**
     * Unlike getAvailableLanguages, this about-screen content list falls back to null, not to an
     * empty list, so callers must check for null before iterating.
     */
    public static ArrayList<String> getContentList() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((AboutScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_about_screen")).getContent();
        } else {
            return null;
        }
    }

    /**
     * Returns the analytics key from the "android_analytics" section, or null when no event is
     * current.
     */
    public static String getGoogleAnalyticsKey() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((AnalyticsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_analytics")).getGoogleAnalyticsKey();
        } else {
            return null;
        }
    }

    /**
     * Returns the bottom banner image from the "android_bottom_banner_ads" section, or null with
     * no event. It is read together with the link, blocked and enabled getters that follow.
     */
    public static Bitmap getBottomBannerAdsImage() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((BottomBannerAdsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_bottom_banner_ads")).getImage();
        } else {
            return null;
        }
    }

    /**
     * Returns the link paired with the bottom banner image, or null when no event is current.
     */
    public static String getBottomBannerAdsLink() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((BottomBannerAdsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_bottom_banner_ads")).getLink();
        } else {
            return null;
        }
    }

    /**
     * The blocked flag falls back to false here, the same as the enabled flag below. With no
     * event, the bottom banner therefore reads as neither blocked nor enabled.
     */
    public static boolean isBottomBannerAdsBlocked() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((BottomBannerAdsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_bottom_banner_ads")).isBlocked();
        } else {
            return false;
        }
    }

    /**
     * Reports whether bottom banner ads are on. It is false with no event, which matches the
     * fallback of isBottomBannerAdsBlocked.
     */
    public static boolean isBottomBannerAdsEnabled() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((BottomBannerAdsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_bottom_banner_ads")).isEnabled();
        } else {
            return false;
        }
    }

    /**
     * Reads a display flag from the "android_detail_screens" section. Like the other detail-screen
     * flags here, it defaults to true when no event is current.
     */
    public static boolean isSectionHeaderShadingEnabled() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((DetailScreensConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens")).isSectionHeaderShadingEnabled();
        } else {
            return true;
        }
    }

    /**
     * The share-button flag from the detail-screens section. It defaults to true with no event.
     */
    public static boolean isShowShareButtonEnabled() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((DetailScreensConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens")).isShowShareButtonEnabled();
        } else {
            return (true);
        }
    }

    /**
     * The news full-content flag from the detail-screens section. It defaults to true with no
     * event.
     */
    public static boolean isNewsFullContentOnlyEnabled() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((DetailScreensConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens")).isNewsFullContentOnlyEnabled();
        } else {
            return (true);
        }
    }

    /**
     * This getter and the eight detail-section getters after it each read one string array from
     * the "android_detail_screens" section. All of them fall back to a new empty array, so callers
     * can loop over the result without a null check. The extra parentheses around the
     * configuration lookup here do not change the result.
     */
    public static String[] getMoreTabDetailSections() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((DetailScreensConfiguration) (EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens"))).getMoreTabsDetailSections();
        } else {
            return new String[]{};
        }
    }

    /**
     * Section list for location detail screens. It returns an empty array when no event is
     * current.
     */
    public static String[] getLocationDetailSections() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((DetailScreensConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens")).getLocationDetailSections();
        } else {
            return new String[]{};
        }
    }

    /**
     * Reads the attendees section list, through getAttendeesDetailSections, even though the public
     * name is singular. It returns an empty array with no event.
     */
    public static String[] getAttendeeDetailSections() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((DetailScreensConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens")).getAttendeesDetailSections();
        } else {
            return new String[]{};
        }
    }

    /**
     * Section list for scan detail screens. It returns an empty array with no event.
     */
    public static String[] getScanDetailSections() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((DetailScreensConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens")).getScanDetailSections();
        } else {
            return new String[]{};
        }
    }

    /**
     * Section list for news feed detail screens. It returns an empty array with no event.
     */
    public static String[] getNewsFeedDetailSections() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((DetailScreensConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens")).getNewsFeedDetailSections();
        } else {
            return new String[]{};
        }
    }

    /**
     * Section list for session detail screens. It returns an empty array with no event.
     */
    public static String[] getSessionDetailSections() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((DetailScreensConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens")).getSessionDetailSections();
        } else {
            return new String[]{};
        }
    }

    /**
     * Section list for product detail screens. It returns an empty array with no event.
     */
    public static String[] getProductDetailSections() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((DetailScreensConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens")).getProductDetailSections();
        } else {
            return new String[]{};
        }
    }

    /**
     * Section list for person detail screens. It returns an empty array with no event.
     */
    public static String[] getPersonDetailSections() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((DetailScreensConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens")).getPersonDetailSections();
        } else {
            return new String[]{};
        }
    }

    /**
     * Section list for exhibitor detail screens. It returns an empty array with no event.
     */
    public static String[] getExhibitorDetailSections() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((DetailScreensConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens")).getExhibitorDetailSections();
        } else {
            return new String[]{};
        }
    }

    /**
     * Both parts of the guard must hold before the path is read: an event must be current, and the
     * "android_eula_screen" section must return a non-null file. The && short-circuits, so
     * getFile() is never called with no event. For example, an event whose EULA configuration has
     * no file returns null, just like the no-event case. The section is fetched a second time in
     * the return to call getPath on the file object.
     */
    public static String getEulaFilePath() {
        if ((EventsManager.getInstance().getCurrentEvent() != null) && (((EulaScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_eula_screen")).getFile() != null)) {
            return (((EulaScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_eula_screen")).getFile().getPath());
        } else {
            return (null);
        }
    }

    /**
     * Because && short-circuits, the EULA configuration is only fetched when an event is current.
     * The result is false with no event, so the EULA reads as disabled before any event is loaded.
     */
    public static boolean isEulaEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((EulaScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_eula_screen")).isEnabled());
    }

    /**
     * Prefers the configured display name and falls back to the event's own title.
     * TextUtils.isEmpty treats both null and "" as empty. So a display name of "" or null gives
     * the event title, while "Expo" gives "Expo". With no current event, the result is "" rather
     * than null, so callers can put it straight into text views.
     */
    public static String getEventDisplayName() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            String displayName = ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).getDisplayName();
            if (TextUtils.isEmpty(displayName)) {
                displayName = EventsManager.getInstance().getCurrentEvent().getEventTitle();
            }

            return displayName;
        } else {
            return "";
        }
    }

    /**
     * Returns the SNS topic string from the "android_general" section, or null with no event.
     */
    public static String getSnsTopic() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).getSnsTopic();
        } else {
            return null;
        }
    }

    /**
     * Returns the event icon's file path from the general section, or null when no event is
     * current.
     */
    public static String getEventIconFilePath() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).getEventIconFilePath();
        } else {
            return null;
        }
    }

    /**
     * With no event, the font color falls back to the value of parsing "#ffffff", which is opaque
     * white. With an event, it is the general section's font color as an int.
     */
    public static int getEventFontColor() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).getFontColor();
        } else {
            return Color.parseColor("#ffffff");
        }
    }

    /**
     * Falls back to a fixed hex color parsed by Color.parseColor. That call returns an ARGB int,
     * the same form as the configured value.
     */
    public static int getFavoriteHighlightColor() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).getFavoriteHighlightColor();
        } else {
            return Color.parseColor("#FFDA00");
        }
    }

    /**
     * The note highlight uses the Color.YELLOW constant as its fallback, instead of a parsed hex
     * string like its neighbors.
     */
    public static int getNoteHighlightColor() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).getNoteHighlightColor();
        } else {
            return Color.YELLOW;
        }
    }

    /**
     * The secondary color falls back to a fixed hex value parsed with Color.parseColor when no
     * event is current.
     */
    public static int getEventSecondaryColor() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).getSecondaryColor();
        } else {
            return Color.parseColor("#f6ce3c");
        }
    }

    /**
     * Unlike the other color getters, the fallback here is not a literal. It comes from
     * ColorUtils.getPrimaryColor, so changing that helper changes what callers get with no event.
     */
    public static int getEventPrimaryColor() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).getPrimaryColor();
        } else {
            return ColorUtils.getPrimaryColor();
        }
    }

    /**
     * Falls back to 0. As an ARGB color int, 0 has zero alpha, meaning fully transparent. The two
     * notification color getters after this one use the same fallback.
     */
    public static int getNotificationBackgroundColor() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).getNotificationBackgroundColor();
        } else {
            return (0);
        }
    }

    /**
     * Notification action color from the general section. It falls back to 0 with no event.
     */
    public static int getNotificationActionColor() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).getNotificationActionColor();
        } else {
            return (0);
        }
    }

    /**
     * Notification text color from the general section. It falls back to 0 with no event.
     */
    public static int getNotificationTextColor() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).getNotificationTextColor();
        } else {
            return (0);
        }
    }

    /**
     * Falls back to 5 when no event is current. The configured value and this fallback are
     * returned as the same plain int, with no conversion here.
     */
    public static int getNotificationDuration() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).getNotificationDuration();
        } else {
            return (5);
        }
    }

    /**
     * Reports the general section's RSS images flag. The && makes it false when no event is
     * current, unlike the true default of the similar document-icons flag below.
     */
    public static boolean isNewsListIconsEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).isRssImagesEnabled());
    }

    /**
     * Whether search also looks in descriptions. It defaults to true with no event.
     */
    public static boolean isSearchInDescriptionsEnabled() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).isSearchInDescriptionsEnabled();
        } else {
            return (true);
        }
    }

    /**
     * Reads isDocumentsListIconsEnabled from the general section and defaults to true with no
     * event.
     */
    public static boolean isDocumentListIconsEnabled() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).isDocumentsListIconsEnabled();
        } else {
            return (true);
        }
    }

    /**
     * Tab order for the favorites list. It falls back to a new empty array, so a caller that
     * builds tabs from it ends up with none before an event loads.
     */
    public static String[] getFavoritesListTabsOrderArray() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).getFavoritesListTabsOrderArray();
        } else {
            return new String[]{};
        }
    }

    /**
     * Tab order for the notes list. It falls back to a new empty array with no event, like the
     * favorites order.
     */
    public static String[] getNotesListTabsOrderArray() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).getNotesListTabsOrderArray();
        } else {
            return new String[]{};
        }
    }

    /**
     * This flag and the general-section flags that follow all return the configured value, or true
     * when no event is current. The exception is isShortcutsReadModeEnabled, which defaults to
     * false.
     */
    public static boolean isExhibitorLocationFilterEnabled() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).isExhibitorLocationFilterEnabled();
        } else {
            return (true);
        }
    }

    /**
     * Networking meetings flag. It is true with no event.
     */
    public static boolean isNetworkingMeetingsEnabled() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).isNetworkingMeetingsEnabled();
        } else {
            return (true);
        }
    }

    /**
     * Networking messages flag. It is true with no event.
     */
    public static boolean isNetworkingMessagesEnabled() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).isNetworkingMessagesEnabled();
        } else {
            return (true);
        }
    }

    /**
     * Read mode defaults to true with no event. Its shortcut counterpart below defaults to false,
     * so the two can disagree before an event is loaded.
     */
    public static boolean isReadModeEnabled() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).isReadModeEnabled();
        } else {
            return (true);
        }
    }

    /**
     * Written as a short-circuit &&, so it is false with no current event and the general section
     * is only read when an event exists.
     */
    public static boolean isShortcutsReadModeEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).isShortcutsReadModeEnabled());
    }

    /**
     * Settings-in-menu flag. It is true with no event.
     */
    public static boolean isSettingsInMenuEnabled() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).isSettingsInMenuEnabled();
        } else {
            return (true);
        }
    }

    /**
     * Legal-in-menu flag. It is true with no event.
     */
    public static boolean isLegalInMenuEnabled() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).isLegalInMenuEnabled();
        } else {
            return (true);
        }
    }

    /**
     * Update-in-menu flag. It is true with no event.
     */
    public static boolean isUpdateInMenuEnabled() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).isUpdateInMenuEnabled();
        } else {
            return (true);
        }
    }

    /**
     * Round images for people. It is true with no event.
     */
    public static boolean isRoundImagesForPeopleEnabled() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).isRoundImagesForPeopleEnabled();
        } else {
            return (true);
        }
    }

    /**
     * Open documents outside the app. It is true with no event.
     */
    public static boolean isOpenDocumentsOutsideAppEnabled() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).isOpenDocumentsOutsideAppEnabled();
        } else {
            return (true);
        }
    }

    /**
     * Show recommended items in sections. It is true with no event.
     */
    public static boolean isShowRecommendedInSectionsEnabled() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((GeneralConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general")).isShowRecommendedInSectionsEnabled();
        } else {
            return (true);
        }
    }

    /**
     * Returns the home screen shortcut items from the "android_home_screen" section, typed as
     * MenuShortcutItem, despite the method name. It falls back to a new empty list, not null.
     */
    public static ArrayList<MenuShortcutItem> getHomeJson() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((HomeScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_home_screen")).getShortcuts();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * False with no current event. The home screen section is only fetched once an event exists.
     */
    public static boolean isShortcutsMaterialDesignEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((HomeScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_home_screen")).isShortcutsMaterialDesignEnabled());
    }

    /**
     * Phone landscape flag for the home screen. It is false when no event is current.
     */
    public static boolean isHomescreenPhoneLandscapeEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((HomeScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_home_screen")).isHomescreenPhoneLandscapeEnabled());
    }

    /**
     * Tablet landscape flag for the home screen. It is false when no event is current.
     */
    public static boolean isHomescreenTabletLandscapeEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((HomeScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_home_screen")).isHomescreenTabletLandscapeEnabled());
    }

    /**
     * Returns the home screen content meglink string, or null with no event.
     */
    public static String getHomeScreenContentMeglink() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((HomeScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_home_screen")).getHomeScreenContentMeglink();
        } else {
            return null;
        }
    }

    /**
     * Returns the home screen content title, or null with no event.
     */
    public static String getHomeScreenContentTitle() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((HomeScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_home_screen")).getHomeScreenContentTitle();
        } else {
            return null;
        }
    }

    /**
     * The home screen background falls back to Color.WHITE. Loading, splash and titlebar
     * backgrounds use the same fallback further down.
     */
    public static int getHomeScreenBackgroundColor() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((HomeScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_home_screen")).getBackgroundColor();
        } else {
            return Color.WHITE;
        }
    }

    /**
     * The tablet flag is passed unchanged to the home screen configuration, which picks the image.
     * With no event, the result is null regardless of the flag.
     */
    public static Bitmap getHomeScreenEventImage(boolean tablet) {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((HomeScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_home_screen")).getHomeScreenImage(tablet);
        } else {
            return null;
        }
    }

    /**
     * The map pin color comes from the "android_maps" section and falls back to Color.RED.
     */
    public static int getMapPinColor() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((MapsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_maps")).getMapPinColor();
        } else {
            return Color.RED;
        }
    }

    /**
     * Returns the map shortcut meglink, or null when no event is current.
     */
    public static String getMapShortcutMeglink() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((MapsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_maps")).getMapShortcutMeglink();
        } else {
            return null;
        }
    }

    /**
     * This "bottom text" color is read from the maps section's exhibitor info location color. It
     * falls back to opaque white from "#ffffff".
     */
    public static int getMapExhibitorInfoBottomTextColor() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((MapsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_maps")).getExhibitorInfoLocationColor();
        } else {
            return Color.parseColor("#ffffff");
        }
    }

    /**
     * This "top text" color is read from the exhibitor info title color. It also falls back to
     * opaque white.
     */
    public static int getMapExhibitorInfoTopTextColor() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((MapsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_maps")).getExhibitorInfoTitleColor();
        } else {
            return Color.parseColor("#ffffff");
        }
    }

    /**
     * Exhibitor info on the map. It is false with no event, thanks to the short-circuit &&.
     */
    public static boolean isMapExhibitorInfoEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((MapsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_maps")).isExhibitorInfoEnabled());
    }

    /**
     * Reads isExhibitorLogoEnabled. It is false with no event.
     */
    public static boolean isMapExhibitorLogosEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((MapsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_maps")).isExhibitorLogoEnabled());
    }

    /**
     * Falls back to a zoom level of 10 when no event is current. Otherwise it returns the maps
     * section's configured level.
     */
    public static int getMapExhibitorLogoZoomLevel() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((MapsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_maps")).getExhibitorLogoZoomLevel();
        } else {
            return 10;
        }
    }

    /**
     * Map favorites. It is false with no event.
     */
    public static boolean isMapFavoritesEnabled() {
        return (EventsManager.getInstance().getCurrentEvent() != null) &&
                ((MapsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_maps")).isFavoritesEnabled();
    }

    /**
     * Map navigation. It is false with no event.
     */
    public static boolean isMapNavigationEnabled() {
        return (EventsManager.getInstance().getCurrentEvent() != null) &&
                ((MapsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_maps")).isNavigationEnabled();
    }

    /**
     * Favorites navigation, read from the maps section. It is false with no event.
     */
    public static boolean isFavoritesNavigationEnabled() {
        return (EventsManager.getInstance().getCurrentEvent() != null) &&
                ((MapsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_maps")).isFavoritesNavigationEnabled();
    }

    /**
     * The menu sections fall back to null, unlike the home shortcuts, which fall back to an empty
     * list. Callers building the menu must check for null.
     */
    public static ArrayList<MenuSection> getMenuSectionsList() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((MenuConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_menu")).getMenuSections();
        } else {
            return null;
        }
    }

    /**
     * Forwards the Context and item name to the "android_menu_icons" configuration, which resolves
     * the Drawable. With no event, the result is null without touching either argument.
     */
    public static Drawable getMenuItemIcon(Context context, String itemName) {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((MenuIconsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_menu_icons")).getMenuItemIcon(context, itemName);
        } else {
            return null;
        }
    }

    /**
     * Case sensitivity of the documents password. It is false with no event, so before an event
     * loads the password reads as not case-sensitive.
     */
    public static boolean isDocumentsPasswordCaseSensitiveEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((PasswordsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_passwords")).isDocumentsPasswordCaseSensitive());
    }

    /**
     * Returns the configured documents password value from the "android_passwords" section, or
     * null with no event.
     */
    public static String getDocumentsPasswordValue() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((PasswordsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_passwords")).getDocumentsPasswordValue();
        } else {
            return null;
        }
    }

    /**
     * False with no current event, so the documents password reads as disabled until an event is
     * loaded.
     */
    public static boolean isDocumentsPasswordEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((PasswordsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_passwords")).isDocumentsPasswordEnabled());
    }

    /**
     * Returns the configured event password value, or null with no event.
     */
    public static String getEventPasswordValue() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((PasswordsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_passwords")).getEventPasswordValue();
        } else {
            return null;
        }
    }

    /**
     * Case sensitivity of the event password. It is false with no event.
     */
    public static boolean isEventPasswordCaseSensitiveEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((PasswordsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_passwords")).isEventPasswordCaseSensitive());
    }

    /**
     * False with no current event, so the event password reads as disabled before an event exists.
     */
    public static boolean isEventPasswordEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((PasswordsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_passwords")).isEventPasswordEnabled());
    }

    /**
     * Reads from the "android_sessions_screen" section. It is false with no event.
     */
    public static boolean isCompleteTracksFilterListEnabled() {
        return (EventsManager.getInstance().getCurrentEvent() != null) &&
                ((SessionsScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_sessions_screen")).isCompleteTracksFilterListEnabled();
    }

    /**
     * Whether sessions are ordered by title, via isOrderByTitleEnabled. It is false with no event.
     */
    public static boolean isSessionOrderByTitleEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((SessionsScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_sessions_screen")).isOrderByTitleEnabled());
    }

    /**
     * Returns the sessions section's getReminderDuration value as the reminder interval. It falls
     * back to 0 with no event.
     */
    public static int getSessionReminderInterval() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((SessionsScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_sessions_screen")).getReminderDuration();
        } else {
            return 0;
        }
    }

    /**
     * Session reminders on or off. It is false with no event, matching the 0 interval fallback
     * above.
     */
    public static boolean isSessionRemindersEnabled() {
        return (EventsManager.getInstance().getCurrentEvent() != null) &&
                ((SessionsScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_sessions_screen")).isReminderEnabled();
    }

    /**
     * Subsessions in the location view. It is false with no event.
     */
    public static boolean isShowSubsessionsInLocationEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((SessionsScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_sessions_screen")).isShowSubsessionsInLocationEnabled());
    }

    /**
     * Star shown in lists. It is false with no event.
     */
    public static boolean isShowStarInListEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((SessionsScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_sessions_screen")).isShowStarInListEnabled());
    }

    /**
     * The date selector defaults to true with no event. The time selector and separation flags
     * below do the same, unlike the false defaults of the session flags above.
     */
    public static boolean isShowDateSelectorEnabled() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((SessionsScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_sessions_screen")).isShowDateSelectorEnabled();
        } else {
            return (true);
        }
    }

    /**
     * Time selector flag. It is true with no event.
     */
    public static boolean isShowTimeSelectorEnabled() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((SessionsScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_sessions_screen")).isShowTimeSelectorEnabled();
        } else {
            return (true);
        }
    }

    /**
     * Separate sessions and subsessions. It is true with no event.
     */
    public static boolean isSeparateSessionsAndSubsessionsEnabled() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((SessionsScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_sessions_screen")).isSeparateSessionsAndSubsessionsEnabled();
        } else {
            return (true);
        }
    }

    /**
     * Reads the "android_sessions_timetable_screen" section, which is separate from the sessions
     * screen section. It is false with no event.
     */
    public static boolean isSessionsTimetableScreenEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((SessionsTimetableScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_sessions_timetable_screen")).isEnabled());
    }

    /**
     * Loading screen on or off, from "android_loading_screen". It is false with no event.
     */
    public static boolean isLoadingScreenEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((LoadingScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_loading_screen")).isEnabled());
    }

    /**
     * Loading screen background. It falls back to Color.WHITE.
     */
    public static int getLoadingScreenBackgroundColor() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((LoadingScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_loading_screen")).getBackgroundColor();
        } else {
            return Color.WHITE;
        }
    }

    /**
     * Loading screen duration. It falls back to 0 with no event.
     */
    public static int getLoadingScreenDuration() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((LoadingScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_loading_screen")).getDuration();
        } else {
            return (0);
        }
    }

    /**
     * The Context and tablet flag are forwarded to the loading screen configuration, which returns
     * the Drawable. The result is null with no event.
     */
    public static Drawable getLoadingScreenImage(Context context, boolean tablet) {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((LoadingScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_loading_screen")).getImage(context, tablet);
        } else {
            return null;
        }
    }

    /**
     * Reads the "android_splash_screen" blocked flag. It is false with no event.
     */
    public static boolean isSplashScreenBlocked() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((SplashScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_splash_screen")).isBlocked();
        } else {
            return false;
        }
    }

    /**
     * Splash background. It falls back to Color.WHITE.
     */
    public static int getSplashScreenBackgroundColor() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((SplashScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_splash_screen")).getBackgroundColor();
        } else {
            return Color.WHITE;
        }
    }

    /**
     * Splash duration. It falls back to 0, the same as the loading screen.
     */
    public static int getSplashScreenDuration() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((SplashScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_splash_screen")).getDuration();
        } else {
            return (0);
        }
    }

    /**
     * Splash screen link. It is null with no event.
     */
    public static String getSplashScreenLink() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((SplashScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_splash_screen")).getLink();
        } else {
            return null;
        }
    }

    /**
     * The Context and tablet flag are passed to the splash configuration to pick the Drawable. The
     * result is null with no event.
     */
    public static Drawable getSplashScreenImage(Context context, boolean tablet) {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((SplashScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_splash_screen")).getImage(context, tablet);
        } else {
            return null;
        }
    }

    /**
     * Splash screen on or off. It is false with no event.
     */
    public static boolean isSplashScreenEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((SplashScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_splash_screen")).isEnabled());
    }

    /**
     * Table banner image from "android_table_banner_ads". It is null with no event.
     */
    public static Bitmap getTableBannerAdsImage() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((TableBannerAdsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_table_banner_ads")).getImage();
        } else {
            return null;
        }
    }

    /**
     * Table banner blocked flag. It is false with no event.
     */
    public static boolean isTableBannerAdBlocked() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((TableBannerAdsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_table_banner_ads")).isBlocked();
        } else {
            return false;
        }
    }

    /**
     * Table banner link. It is null with no event.
     */
    public static String getTableBannerAdsLink() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((TableBannerAdsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_table_banner_ads")).getLink();
        } else {
            return null;
        }
    }

    /**
     * Falls back to -1 rather than 0 when no event is current, so this is the only int getter here
     * whose fallback is negative.
     */
    public static int getTableBannerAdsFrequency() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((TableBannerAdsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_table_banner_ads")).getTableBannerAdsFrequency();
        } else {
            return -1;
        }
    }

    /**
     * Table banner ads on or off. It is false with no event.
     */
    public static boolean isTableBannerAdsEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((TableBannerAdsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_table_banner_ads")).isEnabled());
    }

    /**
     * Returns the welcome video file path from "android_welcome_video", or null with no event.
     */
    public static String getWelcomeVideoFilePath() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((WelcomeVideoConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_welcome_video")).getFilePath();
        } else {
            return null;
        }
    }

    /**
     * Welcome video on or off. It is false with no event.
     */
    public static boolean isWelcomeVideoEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((WelcomeVideoConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_welcome_video")).isEnabled());
    }

    /**
     * Two cases produce an empty list: no current event, and a titlebar ads configuration whose
     * list holder is null. Only when the holder exists are its items returned, so callers never
     * receive null from this method.
     */
    public static ArrayList<TitlebarAdsConfiguration.TitlebarAdItem> getTitleBarAdsList() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            TitlebarAdsConfiguration.TitlebarAdsList titleBarAds = ((TitlebarAdsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_titlebar_ads")).getTitlebarAdsList();
            if (titleBarAds == null) {
                return new ArrayList<>();
            } else {
                return titleBarAds.getTitleBarAdItems();
            }
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * The hidden entity types are read from the "android_titlebar_ads" section, cast to
     * TitlebarAdsConfiguration. The fallback is a new empty list.
     */
    public static ArrayList<DatabaseEntityHelper.DatabaseEntityAliases> getHiddenEntityTypesList() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((TitlebarAdsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_titlebar_ads")).getHiddenEntityTypesList();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Titlebar ads display order. It falls back to a new empty array.
     */
    public static String[] getTitleBarAdsDisplayOrder() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((TitlebarAdsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_titlebar_ads")).getDisplayOrder();
        } else {
            return new String[]{};
        }
    }

    /**
     * Titlebar ads on or off. It is false with no event.
     */
    public static boolean isTitleBarAdsEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((TitlebarAdsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_titlebar_ads")).isEnabled());
    }

    /**
     * Titlebar ads background. It falls back to Color.WHITE.
     */
    public static int getTitleBarAdsBackgroundColor() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((TitlebarAdsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_titlebar_ads")).getBackgroundColor();
        } else {
            return Color.WHITE;
        }
    }

    @Keep
    public static boolean isHideTitleBarEnabled() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((TitlebarAdsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_titlebar_ads")).isHideTitleBarEnabled());
    }

    /**
     * Passes the entity alias through to the "android_list_cells" configuration to get that
     * entity's bottom labels. With no event, the alias is ignored and a new empty list is
     * returned.
     */
    public static ArrayList<BottomLabel> getCellBottomLabelListForEntity(DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            return ((ListCellsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_list_cells")).getBottomLabelListForEntity(entityAlias);
        } else {
            return new ArrayList<>();
        }
    }


    /**
     * Whether people list cells separate their bottom labels. It is false when no event is
     * current.
     */
    public static boolean isPeopleBottomLabelSeparated() {
        return ((EventsManager.getInstance().getCurrentEvent() != null) &&
                ((ListCellsConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_list_cells")).isPeopleBottomLabelSeparated());
    }

}
