package com.sollezo.meglinks;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.sollezo.LocalizationManager;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.MainActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.FragmentUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * <h1>Utilities used with the Meglinks module</h1>
 * <p/>
 * THis is mostly used to:
 * <ul>
 * <li>construct a meglink from singleevent usage to multi-event usage</li>
 * <li>get a meglink ready to use for a collection view screen</li>
 * <li>construct meglinks with parameters</li>
 * </ul>
 */
public class MeglinkUtils {

    /**
     * Each constant's name() is used as the query key when parameters are read, so renaming a
     * constant changes the key that links must carry.
     */
    public enum MeglinkParams {
        show_recommended_in_section,
        show_parent_sessions,
        show_preview,
        preview,
        show_date_selector,
        show_time_selector,
        show_subsessions,
        show_all,
        all,
        show_upcoming,
        upcoming,
        show_title_banner,
        show_table_banner,
        show_bottom_banner,
        ignore_password,
        open_floor,
        open_annotation,
        open_company,
        show_actions,
        show_fullscreen,
        show_live_sessions,
        restore_state,
        show_loading
    }

    public interface MeglinkActions
    {
        String COLLECTION = "collection";
        String GENERAL = "general";
        String PREVIEW = "preview";
    }

    public static String MEGLINK_LICENCES = "meglink://general/licenses";
    public static String MEGLINK_UPDATE = "meglink://general/update";
    public static String MEGLINK_PDF = "meglink://general/pdf";
    public static String MEGLINK_SUPPORT = "meglink://general/support";
    public static String MEGLINK_SETTINGS = "meglink://general/settings";
    public static String MEGLINK_LEGAL = "meglink://legal";
    public static String MEGLINK_LEGAL_DATA_POLICY = "meglink://legal/data_policy";
    public static String MEGLINK_LEGAL_EMAIL_NOTICE = "meglink://legal/email_notice";
    public static String MEGLINK_LEGAL_TERMS_OF_SERVICE = "meglink://legal/terms_of_service";
    public static String MEGLINK_DEVELOPER_OPTIONS = "meglink://developer_options";

    public static String MEGLINK_INBOX = "meglink://general/inbox";
    /**
     * These values are substring markers for isInboxMeglink. The inbox/... values below exclude
     * the specialised inboxes from that match.
     */
    public static String SUB_MEGLINK_INBOX1 = "general/inbox";
    public static String SUB_MEGLINK_INBOX2 = "messages/collection";
    public static String SUB_MEGLINK_INBOX3 = "message/collection";
    public static String SUB_MEGLINK_INBOX4 = "/messages/";
    public static String SUB_MEGLINK_INBOX5 = "/messages_inbox";

    public static final String NO_LINK_MEGLINK = "http://nolink";

    public static String SUB_MEGLINK_INBOX_CONVERSATION = "inbox/conversations";
    public static String SUB_MEGLINK_INBOX_MEETING = "inbox/meetings";
    public static String SUB_MEGLINK_INBOX_PUSH = "inbox/push";
    public static String SUB_MEGLINK_INBOX_BEACON = "inbox/beacons";
    public static String SUB_MEGLINK_INBOX_SESSION_REMINDER = "inbox/reminders";

    public static final String MEGLINK = "meglink://";
    public static final String MEGLINK_EVENTS_LIST = "meglink://events";
    public static final String BOOTHS_COLLECTION_MEGLINK = "booths/collection";
    public static final String MAPS_COLLECTION_MEGLINK = "meglink://maps/collection";
    public static final String BOOTH_COLLECTION_MEGLINK = "meglink://booths/collection";
    public static final String MEGLINK_HOME = "meglink://home";
    public static final String MEGLINK_HOME_SCREEN = "meglink://home_screen";
    public static final String SESSIONS_DETAIL_VIEW_MEGLINK = "meglink://sessions/";
    public static final String SCAN_DETAIL_VIEW_MEGLINK = "meglink://scans/";
    public static final String NEWS_DETAIL_VIEW_MEGLINK = "meglink://news/";
    public static final String MESSAGE_DETAIL_VIEW_MEGLINK = "meglink://message/";
    public static final String MEGLINK_NAVIGATION = "meglink://navigation";
    public static final String MEGLINK_MAP_HALLS_LIST = "meglink://map_halls_list/";
    public static final String MEGLINK_FAVORITES_NAVIGATION = "meglink://favorites_navigation";
    public static final String MEGLINK_SCHEDULE_VIEW = "meglink://sessions/schedule_view";
    public static final String MEGLINK_HOME_COLLECTION = "meglink://home_screen/collection";
    public static final String MEGLINK_PASSWORD_RESET_SUCCESSFUL = "password-reset-successful";
    /**
     * This must stay above the collection constants. The qualified reference compiles in any
     * order, but if this field were declared below them they would read it before it is
     * initialised and end in "null".
     */
    private static String collectionSegment = "collection";
    public static final String MEGLINK_SESSION_COLLECTION = "meglink://sessions/" + MeglinkUtils.collectionSegment;
    public static final String MEGLINK_CATEGORIES_COLLECTION = "meglink://categories/" + MeglinkUtils.collectionSegment;
    public static final String MEGLINK_TYPES_COLLECTION = "meglink://types/" + MeglinkUtils.collectionSegment;
    public static final String MEGLINK_NEWS_COLLECTION = "meglink://news/" + MeglinkUtils.collectionSegment;
    public static final String MEGLINK_SCAN_COLLECTION = "meglink://scans/" + MeglinkUtils.collectionSegment;
    public static final String MEGLINK_ATTENDEE_COLLECTION = "meglink://attendees/" + MeglinkUtils.collectionSegment;

    //Networking
    public static final String LOGIN_MEGLINK = "meglink://networking/login";
    public static final String PASSWORD_RESEND_MEGLINK = "meglink://networking/password_resend";
    public static final String ABOUT_THIS_APP_MEGLINK = "meglink://general/about_this_app";
    public static final String SIGN_UP_MEGLINK = "meglink://networking/signup";
    public static final String AVAILABILITY_MEGLINK = "meglink://networking/availability";
    public static final String EDIT_PROFILE_MEGLINK = "meglink://networking/edit_profile";
    public static final String EDIT_PROFILE_HEADER_BACKGROUND_MEGLINK = "meglink://networking/edit_header_background";
    public static final String NETWORKING_MY_PROFILE_MEGLINK = "meglink://networking/my_profile";
    public static final String CONVERSATION_MEGLINK = "meglink://networking/conversation";
    public static final String MEETING_DETAIL_MEGLINK = "meglink://networking/meetings";
    public static final String CHANGE_PASSWORD_MEGLINK = "meglink://networking/change_password";
    public static final String EMAIL_AUTHENTICATION_MEGLINK = "meglink://networking/email_authentication";
    public static final String OPT_IN_MEGLINK = "meglink://networking/opt_in";
    public static final String ACCESS_CODE_MEGLINK = "meglink://networking/access_code";
    public static final String ACCESS_CODE_RESEND_MEGLINK = "meglink://networking/access_code_resend";

    public static final String NOTE_MEGLINK = "/note";
    public static final String MEG_UID_PARAMETER = "meg_uid_parameter";

    /************************************** functionality *************************************************************/

    /**
     * Parse the link for parameters
     * This method depends on the key=value string
     *
     * @param ml the link to parse the parameters from
     * @return an ArrayList of parameters
     */
    static ArrayList<MeglinkParameter> parseParameters(Meglink ml) {
        ArrayList<MeglinkParameter> parameters = new ArrayList<>();
        if (ml == null) return null;
        if (ml.getLink() == null) return null;
        int index = ml.getLink().indexOf('?');

        if (index == -1) {
            return null;
        }
        String parametersPart = ml.getLink().substring(index + 1);
        try {

            //explode by &
            String[] array = parametersPart.split("&");
            for (String paramSet : array) {
                // Only the parts before and after the first '=' are kept, so a value holding '='
                // is cut there. A pair with no '=' is skipped, and an empty value is kept as "".
                String[] paramsArray = paramSet.split("=", -1);
                if (paramsArray.length < 2) continue;
                parameters.add(new MeglinkParameter(paramsArray[0], paramsArray[1]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parameters;
    }

    /**
     * get link with appended parameters
     *
     * @param link       - main link - NON NULL
     * @param parameters - the parameters to append to the main link - CAN BE NULL
     * @return the link with the parameters appended as a string
     */
    public static String getLinkWithParameters(String link, Hashtable<String, String> parameters) {
        // A null or empty link gives null. Null or empty parameters give the link unchanged.
        if (TextUtils.isEmpty(link)) {
            return null;
        }

        StringBuilder linkBuilder = new StringBuilder();
        linkBuilder.append(link);

        if (parameters == null) {
            return linkBuilder.toString();
        }

        if (parameters.size() == 0) {
            return linkBuilder.toString();
        }

        // Hashtable iteration order is unspecified, so the parameter order in the result need not
        // match insertion order.
        linkBuilder.append("?");
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            linkBuilder.append(key);
            linkBuilder.append("=");
            linkBuilder.append(value);
            linkBuilder.append("&");
        }
        // Drops the trailing '&', e.g. "x?a=1&b=2&" becomes "x?a=1&b=2". Parameters is non-empty
        // here, so a trailing '&' always exists.
        linkBuilder.replace(linkBuilder.lastIndexOf("&"), linkBuilder.lastIndexOf("&") + 1, "");
        return linkBuilder.toString();
    }

    /**
     * get link with appended meglink parameters
     *
     * @param link          - Main link - NON NULL
     * @param meglinkParams - the parameters to be used with the link - CAN BE NULL
     * @return the main link with the appended parameters as a string
     */
    public static String getLinkWithMeglinkParameters(String link, ArrayList<MeglinkParameter> meglinkParams) {
        if (TextUtils.isEmpty(link)) {
            return null;
        }

        if (meglinkParams == null) {
            return link;
        }

        if (meglinkParams.size() == 0) {
            return link;
        }

        StringBuilder linkBuilder = new StringBuilder();
        linkBuilder.append(link);
        linkBuilder.append("?");
        // Unlike the Hashtable variant, parameters keep their list order.
        for (MeglinkParameter param : meglinkParams) {
            String key = param.getKey();
            String value = param.getValue();
            linkBuilder.append(key);
            linkBuilder.append("=");
            linkBuilder.append(value);
            linkBuilder.append("&");
        }
        linkBuilder.replace(linkBuilder.lastIndexOf("&"), linkBuilder.lastIndexOf("&") + 1, "");
        return linkBuilder.toString();
    }

    /**
     * Start up the navigation to another screen using the meglink as an object
     *
     * @param linkWithEventIdentifier the raw meglink (unparsed); the event identifier is added if it is missing
     */
    public static void redirectToMeglink(Context context, String linkWithEventIdentifier) {
        // Adds the event segment first so the Meglink can report its event identifier. An unknown
        // identifier falls back to the default event, and with no event nothing is opened.
        String link = MeglinkUtils.constructMeglinkWithEventIdentifier(linkWithEventIdentifier);
        if (TextUtils.isEmpty(link)) return;
        Meglink ml = new Meglink(link);
        String eventIdentifier = ml.getEventIdentifier();
        Event event = EventsManager.getInstance().getEventWithIdentifier(eventIdentifier);
        if (event == null) {
            event = EventsManager.getInstance().getDefaultEvent();
        }

        // if there is no event, return
        if (event == null) return;

        // Only EventsListActivity and MainActivity contexts are handled; for any other context
        // this method does nothing.
        if (context instanceof EventsListActivity) {

            // With the events list disabled, the list screen is closed before the event opens. The
            // restricted and accessible checks are separate, and each acts on its own result.
            if (!AppConfigurationProvider.isEventsListEnabled()) {
                ((EventsListActivity) context).finish();
            }
            if (PermissionsManager.getInstance(context).isEventRestricted(event)) {
                FragmentUtils.handleRestrictedEvent(event, context, ml);
            }
            if (PermissionsManager.getInstance(context).isEventAccessible(event)) {
                FragmentUtils.launchEvent(event, context, ml, null);
            }


        } else if (context instanceof MainActivity) {

            // launch the meglink
            if (ml.isCurrentEventMeglink()) {

                // Links for the current event are handled in place.
                FragmentLauncher.handleMeglink((Activity) context, ml);
            }
            // launch events list
            else {
                // Links for other events go out as a broadcast so the events list can switch
                // events.
                BroadcastUtils.sendBroadcastEvent(new BroadcastEvent(BroadcastEvent.BroadcastEventAction.MULTI_EVENT_LAUNCH_EVENTS_LIST, ml));
            }
        }
    }

    /**
     * will check if the link points to the inbox (excluding the conversation, meeting, push, beacon and reminder inboxes)
     *
     * @param link the link to check
     * @return true if it is an inbox meglink, false otherwise
     */
    public static boolean isInboxMeglink(String link) {
        if (link == null) return false;

        boolean isInbox = link.contains(SUB_MEGLINK_INBOX1) || link.contains(SUB_MEGLINK_INBOX2) || link.contains(SUB_MEGLINK_INBOX3)
                || link.contains(SUB_MEGLINK_INBOX4) || link.contains(SUB_MEGLINK_INBOX5);

        return isInbox
                && !link.contains(SUB_MEGLINK_INBOX_CONVERSATION) && !link.contains(SUB_MEGLINK_INBOX_MEETING)
                && !link.contains(SUB_MEGLINK_INBOX_PUSH) && !link.contains(SUB_MEGLINK_INBOX_BEACON)
                && !link.contains(SUB_MEGLINK_INBOX_SESSION_REMINDER);
    }

    /**
     * Check if we should add the meglink prefix;
     * If the link lacks meglink:// it is added back on;
     * Links with a "meg-" prefix are stripped of everything before the link and the current event identifier is used;
     *
     * @param ml - meglink to contruct
     * @return the repaired meglink (if needed)
     */
    public static String constructMeglinkWithEventIdentifier(String ml) {

        if (ml == null) return null;

        // Links with neither "meglink" nor "meg-" anywhere in them are returned untouched, so
        // plain web links pass through.
        if (!ml.contains("meglink") && !ml.contains("meg-")) {

            // bail out for non-meglink links
            return ml;
        }

        if (!ml.startsWith("meglink") && !ml.startsWith("meg-")) {
            ml = MEGLINK + ml;
        }

        // replace the "meg-" prefix up to the first "/" and the following character with "meglink://"
        if (ml.startsWith("meg-") && !ml.contains("meglink")) {
            String oldEventIdentifier = ml.substring(0, ml.indexOf("/") + 2);
            ml = ml.replace(oldEventIdentifier, "meglink://");
        }

        if (ml.startsWith("meg-") && ml.contains("meglink")) {
            String oldEventIdentifier = ml.substring(0, ml.indexOf("/") + 2);
            ml = ml.replace(oldEventIdentifier, "");
        }

        String eventIdentifier = "";

        if (
                (ml.startsWith("meglink://") && !ml.contains("meglink://events"))
                        ||
                        (ml.startsWith("meg-") && !ml.contains("meglink://events"))) {

            Event e = EventsManager.getInstance().getCurrentEvent();
            if (e != null) {
                eventIdentifier = e.getIdentifier();
            }

            // fallback
            if (e == null) {
                // Without a current event, an identifier is taken only when exactly one event
                // exists and the events list is disabled. Otherwise the link stays without an
                // event segment.
                ArrayList<Event> events = EventsManager.getInstance().getEvents();
                if (events != null && events.size() == 1 && !AppConfigurationProvider.isEventsListEnabled()) {
                    eventIdentifier = events.get(0).getIdentifier();
                }
            }

            if (!TextUtils.isEmpty(eventIdentifier)) {
                ml = ml.replace(MEGLINK, MEGLINK + "events" + "/" + eventIdentifier + "/");
            }
        }

        return ml;
    }

    /**
     * will reconstruct a meglink with social parameters
     *
     * @param uri the entire uri to be parsed for parameters
     * @return a meglink string
     */
    public static String reconstructMeglinkWithSocialParametersFromUri(Uri uri) {
        // uri must be non-null. getQueryParameter returns null for an absent key, and
        // String.format then writes the text "null" into the link. Decoded values are reinserted
        // without encoding.
        String eventIdentifier = uri.getQueryParameter("EVENT_IDENTIFIER");
        String service = uri.getQueryParameter("service");
        String redirectScreen = uri.getQueryParameter("redirectScreen");
        String oauthToken = uri.getQueryParameter("oauth_token");
        String oauthVerifier = uri.getQueryParameter("oauth_verifier");
        String authorizationCode = uri.getQueryParameter("code");
        String redirectMeglink = uri.getQueryParameter("REDIRECT_MEGLINK");
        // The OAuth state goes on too: the login checks it against the stored one.
        String state = uri.getQueryParameter("state");

        // REDIRECT_MEGLINK keeps the name FragmentLauncher.createAuthenticationFragment reads.
        String socialAuthentication = "?eventIdentifier=%s&redirectScreen=%s&service=%s&oauth_token=%s&oauth_verifier=%s&REDIRECT_MEGLINK=%s&authorizationCode=%s&state=%s";

        String meglink = "meglink://networking/" + redirectScreen;
        // The event-scoped form is chosen whenever any current event exists, but the identifier
        // comes from the uri's EVENT_IDENTIFIER, not from that event.
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            meglink = String.format("meglink://events/%s/networking/%s", eventIdentifier, redirectScreen);
        }

        meglink += String.format(socialAuthentication, eventIdentifier, redirectScreen, service, oauthToken, oauthVerifier, redirectMeglink, authorizationCode, state);
        return meglink;
    }

    /**
     * will get a title for a particular database entity
     *
     * @param entity the database entity for which we want to retrieve the title
     * @param title  the title (if set)
     * @return a title that takes the db entity into account
     */
    public static String getTitleForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity, String title) {
        // A non-empty title always wins. A null entity, or one not listed below, returns the title
        // as given, which may be null or empty.
        if (entity != null && TextUtils.isEmpty(title)) {
            switch (entity) {
                case SESSION:
                    title = LocalizationManager.getString("menu_section_your_event_sessions");
                    break;
                case BOOTH:
                case TOP_SPONSOR:
                    title = LocalizationManager.getString("menu_section_your_event_exhibitors");
                    break;
                case MAP:
                case LOCATION:
                case SESSION_LOCATION:
                    title = LocalizationManager.getString("menu_section_your_event_maps");
                    break;
                case NOTES_ONLY:
                    title = LocalizationManager.getString("menu_section_your_event_notes");
                    break;
                case FAVORITES_ONLY:
                case FAVORITES_AND_NOTES:
                    title = LocalizationManager.getString("menu_section_your_event_favorites");
                    break;
                case PEOPLE:
                case PERSON:
                    title = LocalizationManager.getString("menu_section_meg_persons");
                    break;
                case DOCUMENT:
                    title = LocalizationManager.getString("menu_section_your_event_documents");
                    break;
                case SPEAKER:
                    title = LocalizationManager.getString("menu_section_your_event_speakers");
                    break;
                case BRAND:
                    title = LocalizationManager.getString("menu_section_your_event_brands");
                    break;
                case PRODUCT_CATEGORY:
                    title = LocalizationManager.getString("menu_section_your_event_categories");
                    break;
                case PRODUCT:
                case PRODUCT_SPECIAL:
                    title = LocalizationManager.getString("menu_section_your_event_products");
                    break;
                case ATTENDEES:
                    title = LocalizationManager.getString("menu_section_networking_attendees");
                    break;
                default:
                    break;
            }
        }
        return title;
    }

    /**
     * will check if the meglink is accessible based on the set restrictions for the given meglink
     *
     * @param context - context used for lookup in the databse
     * @param meglink the meglink object to check
     * @return true if it is accessible, false if it is restricted - default to true of there no result or parameters can not be obtained from the database
     */
    public static boolean isMeglinkAccessible(Context context, Meglink meglink) {
        // A null context, link or entity counts as not accessible, while NONE is always
        // accessible. The String overload below defaults the other way.
        if (context == null) return false;
        if (meglink == null) return false;
        DatabaseEntityHelper.DatabaseEntityAliases entity = meglink.getEntity();
        if (entity == null) return false;
        if (entity.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.NONE.name())) {
            return true;
        }

        // resolve back to the table entity
        String tableName = DatabaseEntityHelper.getTableName(entity);
        // Aliases that share a table resolve to that table's entity, so the lookup runs against
        // the right table. An alias without a table name is used as is.
        if (tableName != null) {
            entity = DatabaseEntityHelper.resolveToTableEntity(tableName);
        }

        String uuid = meglink.getUuid();
        // if it does not exist in the database, it is accessible
        boolean meglinkExists = DatabaseUtils.uuidForEntityExistsInDB(context, entity, uuid);
        // A uuid absent from the database counts as accessible; only a stored row can restrict
        // access.
        if (meglinkExists) {
            return DatabaseUtils.uuidIsAccessible(context, entity, uuid);
        }
        return true;
    }

    /**
     * will check if the meglink is accessible based on the set restrictions for the given meglink
     *
     * @param context the application context used for lookup
     * @param meglink the meglink object to check
     * @return true if it is accessible, false if it is restricted - default to true of there no result or parameters can not be obtained from the database
     */
    public static boolean isMeglinkAccessible(Context context, String meglink) {
        // Defaults to accessible for a null context or an empty link, the opposite of the Meglink
        // overload's null handling.
        if (context == null) return true;
        if (TextUtils.isEmpty(meglink)) return true;
        return isMeglinkAccessible(context, new Meglink(meglink));
    }

    /**
     * construct generic meglink to be used with the collection entity for the last subscreen
     *
     * @param entity the db entity
     * @return the constructed meglink for collection entities
     */
    public static String getCollectionMeglink(DatabaseEntityHelper.DatabaseEntityAliases entity) {
        StringBuilder builder = new StringBuilder();
        builder.append("meglink://");
        builder.append(DatabaseEntityHelper.resolveToDatabaseEntityToPlural(entity).name().toLowerCase(Locale.getDefault()));
        builder.append("/");
        builder.append(MeglinkUtils.collectionSegment);
        return builder.toString();
    }

    /**
     * construct generic meglink to be used with the detail view of an entity
     *
     * @param entity       the db entity
     * @param placeholders the placeholders to append to the entity - these placeholders have no identifier or event identifier
     * @return the constructed meglink for the detail view
     */
    public static String getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases entity, String placeholders) {
        // The placeholders are appended verbatim after the plural name. No event segment is added,
        // unlike the method below.
        StringBuilder builder = new StringBuilder();
        builder.append("meglink://");
        builder.append(DatabaseEntityHelper.resolveToDatabaseEntityToPlural(entity).name().toLowerCase(Locale.getDefault()));
        builder.append("/");
        builder.append(placeholders);
        return builder.toString();
    }

    /**
     * construct generic meglink to be used with the detail view of an entity in a given event
     *
     * @param entity             the db entity
     * @param eventIdentifier    the event identifier to use
     * @param entityPlaceholders the placeholders to append to the entity - these placeholders have no identifier
     * @return the constructed meglink for the detail view
     */
    public static String getDetailViewWithIdentifierMeglink(String eventIdentifier, DatabaseEntityHelper.DatabaseEntityAliases entity, String entityPlaceholders) {
        StringBuilder builder = new StringBuilder();
        builder.append("meglink://events/");
        builder.append(eventIdentifier).append("/");
        builder.append(DatabaseEntityHelper.resolveToDatabaseEntityToPlural(entity).name().toLowerCase(Locale.getDefault()));
        builder.append("/");
        builder.append(entityPlaceholders);
        return builder.toString();
    }

    /**
     * Will check if a link should display parent sessions;
     * if the meglink does not have the parameter, true is returned
     *
     * @param meglink    - parsed meglink
     * @return TRUE if the setting should be enabled in a module, FALSE if not
     */
    public static boolean isMeglinkParentSessionEnabled(Meglink meglink) {
        // Defaults to shown when the link or parameter is missing. Boolean.parseBoolean is true
        // only for "true" in any case, so a value like "yes" or "1" switches it off.
        if (meglink == null) {
            return true;
        }
        if (meglink.hasParameter(MeglinkParams.show_parent_sessions.name())) {
            return Boolean.parseBoolean(meglink.getMeglinkParameterValue(MeglinkParams.show_parent_sessions.name()));
        }
        return true;
    }

    /**
     * Will check if a link should display subsessions
     *
     * @param meglink - parsed meglink
     * @return TRUE if the setting should be enabled in a module, FALSE if not
     */
    public static boolean isMeglinkSubSessionEnabled(Meglink meglink) {
        // Defaults to hidden; only an explicit "true" turns subsessions on.
        if (meglink == null) {
            return false;
        }
        if (meglink.hasParameter(MeglinkParams.show_subsessions.name())) {
            return Boolean.parseBoolean(meglink.getMeglinkParameterValue(MeglinkParams.show_subsessions.name()));
        }
        return false;
    }

    /**
     * Will check if we show the recommended button in the section header
     *
     * @param meglink - parsed meglink
     * @return TRUE if the setting should be enabled in a module, FALSE if not
     */
    public static boolean isShowRecommendedInSection(Meglink meglink) {
        // Without the parameter, the current event's configuration decides; an explicit value in
        // the link overrides it either way.
        boolean appDefault = CurrentEventConfigurationProvider.isShowRecommendedInSectionsEnabled();
        if (meglink == null) {
            return appDefault;
        }

        ArrayList<MeglinkParameter> parameters = meglink.getParameters();
        if (parameters == null) {
            return appDefault;
        }

        if (MeglinkParameterUtils.hasParameter(parameters, MeglinkParams.show_recommended_in_section.name())) {
            return Boolean.parseBoolean(MeglinkParameterUtils.getParameter(parameters, MeglinkParams.show_recommended_in_section.name()));
        }

        return appDefault;
    }

    /**
     * will check if we display the meglink as fullscreen (no header)
     *
     * @param meglink - parsed meglink
     * @return is is set for fullscreen, false otherwise
     */
    public static boolean isFullscreen(Meglink meglink) {
        // Off unless the link carries show_fullscreen=true.
        if (meglink == null) {
            return false;
        }

        ArrayList<MeglinkParameter> parameters = meglink.getParameters();
        if (parameters == null) {
            return false;
        }

        if (MeglinkParameterUtils.hasParameter(parameters, MeglinkParams.show_fullscreen.name())) {
            return Boolean.parseBoolean(MeglinkParameterUtils.getParameter(parameters, MeglinkParams.show_fullscreen.name()));
        }

        return false;
    }

    /**
     * will check if actions can be shown for the meglink
     *
     * @param meglink - parsed meglink
     * @return false if the show_actions parameter is set to false, true otherwise
     */
    public static boolean canShowActions(Meglink meglink) {
        // Actions stay shown unless the parameter is present with a value other than "true".
        if (meglink == null) {
            return true;
        }

        ArrayList<MeglinkParameter> parameters = meglink.getParameters();
        if (parameters == null) {
            return true;
        }

        if (MeglinkParameterUtils.hasParameter(parameters, MeglinkParams.show_actions.name())) {
            return Boolean.parseBoolean(MeglinkParameterUtils.getParameter(parameters, MeglinkParams.show_actions.name()));
        }

        return true;
    }

    /**
     * method to check if a meglink can show live sessions
     * @param meglink - parsed meglink
     * @return false if the show_live_sessions parameter is set to false, true otherwise
     */
    public static boolean isShowLiveSessionsEnabled(Meglink meglink) {
        // Shown by default; any value other than "true" hides live sessions.
        if (meglink == null) {
            return true;
        }
        if (meglink.hasParameter(MeglinkParams.show_live_sessions.name())) {
            return Boolean.parseBoolean(meglink.getMeglinkParameterValue(MeglinkParams.show_live_sessions.name()));
        }
        return true;
    }

}
