/*
 * Collects networking-layer constants: HTTP request header names, length bounds for account form
 * fields, the portal's login and registration addresses, the NetworkResult outcome enum, and key
 * strings for attendee, meeting, message, attendee-section and scan records and for
 * shared-preference entries. Several record keys in different groups share one string value, such
 * as "UUID", "URL", "ETAG", "READ", "TITLE" and "TYPE". Two differently named constants can
 * therefore address the same field, and a single map keyed by these strings cannot tell them
 * apart.
 */
package com.sollezo.constants;

/**
 * Silences the IDE inspection that suggests narrowing the visibility of these public members.
 */
@SuppressWarnings("WeakerAccess")
public class NetworkingConstants {

    /**
     * The first and third headers use the X- custom prefix: one sends the client's language and
     * the other sends the session token.
     */
    public static final String HTTP_REQUEST_HEADER_CLIENT_LANGUAGE = "X-Client-Language";
    /**
     * Under HTTP rules, If-None-Match carries a previously received ETag. The server can answer
     * 304 Not Modified when the resource's current ETag still matches, so the body need not be
     * downloaded again.
     */
    public static final String HTTP_REQUEST_HEADER_ETAG = "If-None-Match";
    public static final String HTTP_REQUEST_HEADER_SESSION_TOKEN = "X-Session-Token";

    /**
     * Every maximum in this group is 50. The minimums differ: email 5, password 6, username 1,
     * first and last name 2. The access code has only a maximum.
     */
    public static final int ACCESS_CODE_MAX_VALUE_LENGTH = 50;

    public static final int EMAIL_VALUE_MAX_LENGTH = 50;
    public static final int EMAIL_VALUE_MIN_LENGTH = 5;

    public static final int PASSWORD_VALUE_MAX_LENGTH = 50;
    public static final int PASSWORD_VALUE_MIN_LENGTH = 6;

    public static final int USERNAME_VALUE_MAX_LENGTH = 50;
    public static final int USERNAME_VALUE_MIN_LENGTH = 1;

    public static final int FIRST_NAME_VALUE_MAX_LENGTH = 50;
    public static final int FIRST_NAME_VALUE_MIN_LENGTH = 2;

    public static final int LAST_NAME_VALUE_MAX_LENGTH = 50;
    public static final int LAST_NAME_VALUE_MIN_LENGTH = 2;

    /**
     * These are the portal's login and registration page addresses.
     */
    public static final String SOLLEZO_LOGIN = "https://m.portal.example/login.html";
    public static final String SOLLEZO_REGISTER = "https://m.portal.example/register.html";

    /**
     * Ordinals follow declaration order, from Undefined = 0 to AccountTaken = 9. Inserting a
     * constant in the middle shifts the ordinal of every later one, which matters for any stored
     * ordinal() value.
     */
    public enum NetworkResult {
        Undefined,
        RequestFailed,
        Succeeded,
        AlreadyActivated,
        Failed,
        Invalid,
        Unchanged,
        EmailNotFound,
        EmailTaken,
        AccountTaken
    }

    /**
     * In this group each value equals its constant name, except ATTENDEE_ETAG.
     */
    public static final String ABOUT_ME = "ABOUT_ME";
    public static final String ABOUT_MY_COMPANY = "ABOUT_MY_COMPANY";
    /**
     * The value "ETAG" is the same string as ATTENDEE_SECTION_ETAG.
     */
    public static final String ATTENDEE_ETAG = "ETAG";
    public static final String ATTENDEE_UUID = "ATTENDEE_UUID";
    public static final String ATTENDEES = "ATTENDEES";
    public static final String COMPANY = "COMPANY";
    public static final String DETAIL_IMAGE_URL = "DETAIL_IMAGE_URL";
    public static final String DISPLAY_ORDER = "DISPLAY_ORDER";
    public static final String EMAIL = "EMAIL";
    public static final String EVENT_UUID = "EVENT_UUID";
    public static final String FIRST_NAME = "FIRST_NAME";
    public static final String FULL_NAME = "FULL_NAME";
    public static final String HEADER_BACKGROUND_NAME = "HEADER_BACKGROUND_NAME";
    public static final String HEADER_BACKGROUND_URL = "HEADER_BACKGROUND_URL";
    public static final String HIDDEN_IN_APP = "HIDDEN_IN_APP";
    public static final String IMAGE_URL = "IMAGE_URL";
    public static final String INSTAGRAM = "INSTAGRAM";
    public static final String LABEL = "LABEL";
    public static final String LAST_NAME = "LAST_NAME";
    public static final String LINKEDIN = "LINKEDIN";
    public static final String OPTED_OUT = "OPTED_OUT";
    public static final String PHONE = "PHONE";
    public static final String POSITION = "POSITION";
    public static final String TAGS = "TAGS";
    public static final String TWITTER = "TWITTER";
    public static final String URL = "URL";
    public static final String UUID = "UUID";
    public static final String WEBSITES = "WEBSITES";
    public static final String XING = "XING";
    public static final String YOUTUBE = "YOUTUBE";

    /**
     * The available-times keys are lower snake case, unlike the upper-case record keys around
     * them.
     */
    public static final String AVAILABLE_TIMES_AVAILABILITY = "availability";
    public static final String AVAILABLE_TIMES_BLOCKED_TIME_SPANS = "blocked_time_spans";
    public static final String AVAILABLE_TIMES_END_TIME = "end_time";
    public static final String AVAILABLE_TIMES_EVENT_TIME_SPANS = "event_time_spans";
    public static final String AVAILABLE_TIMES_INTERVAL = "interval";
    public static final String AVAILABLE_TIMES_START_TIME = "start_time";

    public static final String DETAILS_FETCHED = "DETAILS_FETCHED";
    public static final String ITEMS_COUNT = "ITEMS_COUNT";
    public static final String ITEMS_FETCHED = "ITEMS_FETCHED";

    /**
     * Meeting values drop the MEETING_ prefix. MEETING_EVENT_UUID is "EVENTUUID" with no
     * underscore, so it differs from EVENT_UUID's "EVENT_UUID".
     */
    public static final String MEETING_END_DATE = "END_DATE";
    public static final String MEETING_EVENT_UUID = "EVENTUUID";
    public static final String MEETING_INITIATED_BY_REMOTE_ATTENDEE = "INITIATED_BY_REMOTE_ATTENDEE";
    public static final String MEETING_LOCATION = "LOCATION";
    public static final String MEETING_READ = "READ";
    public static final String MEETING_REMOTE_ATTENDEE_UUID = "REMOTE_ATTENDEE_UUID";
    public static final String MEETING_START_DATE = "START_DATE";
    public static final String MEETING_STATUS = "STATUS";
    /**
     * "UUID" is also the value of UUID and MESSAGE_UUID.
     */
    public static final String MEETING_UUID = "UUID";

    public static final String ATTENDEE_SECTIONS = "ATTENDEE_SECTIONS";
    /**
     * The value reads "ATTENDEE_SECTION_ATTENDEES" with a singular SECTION, so it does not equal
     * this constant's name.
     */
    public static final String ATTENDEE_SECTIONS_ATTENDEES = "ATTENDEE_SECTION_ATTENDEES";
    /**
     * ATTENDEE_SECTION_ETAG and ATTENDEE_SECTION_URL hold "ETAG" and "URL", the same strings as
     * ATTENDEE_ETAG, URL and MESSAGE_URL.
     */
    public static final String ATTENDEE_SECTION_ETAG = "ETAG";
    public static final String ATTENDEE_SECTION_URL = "URL";
    public static final String ATTENDEE_SECTION_UUID = "ATTENDEE_SECTION_UUID";

    /**
     * Message values also drop their prefix. MESSAGE_EVENT_UUID equals EVENT_UUID, and
     * MESSAGE_READ equals MEETING_READ.
     */
    public static final String MESSAGE_DATE = "DATE";
    public static final String MESSAGE_DELETED = "DELETED";
    public static final String MESSAGE_DELIVERY_STATUS = "DELIVERY_STATUS";
    public static final String MESSAGE_DETAIL_IMAGE = "DETAIL_IMAGE";
    public static final String MESSAGE_DISPLAYED = "DISPLAYED";
    public static final String MESSAGE_EVENT_UUID = "EVENT_UUID";
    public static final String MESSAGE_IS_INCOMING = "IS_INCOMING";
    public static final String MESSAGE_LONG_TEXT = "LONG_TEXT";
    public static final String MESSAGE_MEETING_STATUS = "MEETING_STATUS";
    public static final String MESSAGE_MEETING_UUID = "MEETING_UUID";
    public static final String MESSAGE_READ = "READ";
    public static final String MESSAGE_RELATED_ENTITY_UUID = "RELATED_ENTITY_UUID";
    public static final String MESSAGE_REMOTE_PARTICIPANT_UUID = "REMOTE_PARTICIPANT_UUID";
    public static final String MESSAGE_TABLE_IMAGE = "TABLE_IMAGE";
    public static final String MESSAGE_TEXT = "TEXT";
    public static final String MESSAGE_TITLE = "TITLE";
    public static final String MESSAGE_TYPE = "TYPE";
    public static final String MESSAGE_URL = "URL";
    public static final String MESSAGE_UUID = "UUID";

    /**
     * The value equals its name and is distinct from DEFAULT_PERMISSIONS_ETAG further down.
     */
    public static final String PERMISSIONS_ETAG = "PERMISSIONS_ETAG";

    /**
     * TITLE has the same value as MESSAGE_TITLE.
     */
    public static final String TABLE_IMAGE_URL = "TABLE_IMAGE_URL";
    public static final String TITLE = "TITLE";

    /**
     * These two hold table names, and TYPE has the same value as MESSAGE_TYPE.
     */
    public static final String TABLE_NAME_MEETING = "MEETING";
    public static final String TABLE_NAME_MESSAGES = "MESSAGES";
    public static final String TYPE = "TYPE";

    /**
     * Each shared-preference key's value equals its own constant name, so no two of these keys
     * collide with each other.
     */
    public static final String SHARED_PREFERENCE_KEY_TEMP_SESSION_ID = "SHARED_PREFERENCE_KEY_TEMP_SESSION_ID";
    public static final String SHARED_PREFERENCE_KEY_SESSION_TOKEN = "SHARED_PREFERENCE_KEY_SESSION_TOKEN";

    public static final String SHARED_PREFERENCE_USER_EMAIL_FOR_AUTHENTICATION = "SHARED_PREFERENCE_USER_EMAIL_FOR_AUTHENTICATION";
    public static final String SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS = "SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS";
    public static final String SHARED_PREFERENCE_NETWORKING_AUTHENTICATION_SERVICE = "SHARED_PREFERENCE_NETWORKING_AUTHENTICATION_SERVICE";

    /**
     * The request token and its secret are stored under separate keys next to an in-progress flag.
     */
    public static final String SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN = "SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN";
    public static final String SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN_SECRET = "SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN_SECRET";
    public static final String SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS = "SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS";

    /**
     * Each provider below has its own in-progress flag and state key, and the portal provider adds
     * an access-token key.
     */
    public static final String SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS = "SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS";
    public static final String SHARED_PREFERENCE_LINKEDIN_STATE = "SHARED_PREFERENCE_LINKEDIN_STATE";

    public static final String SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS = "SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS";
    public static final String SHARED_PREFERENCE_SOLLEZO_STATE = "SHARED_PREFERENCE_SOLLEZO_STATE";
    public static final String SHARED_PREFERENCE_SOLLEZO_ACCESS_TOKEN = "SHARED_PREFERENCE_SOLLEZO_ACCESS_TOKEN";

    public static final String SHARED_PREFERENCE_FACEBOOK_AUTHORIZATION_IN_PROGRESS = "SHARED_PREFERENCE_FACEBOOK_AUTHORIZATION_IN_PROGRESS";
    public static final String SHARED_PREFERENCE_FACEBOOK_STATE = "SHARED_PREFERENCE_FACEBOOK_STATE";

    /**
     * These flags and timestamps are kept per outcome, one key each.
     */
    public static final String SHARED_PREFERENCE_LOGIN_SUCCESSFUL = "SHARED_PREFERENCE_LOGIN_SUCCESSFUL";
    public static final String SHARED_PREFERENCE_ACCESS_CODE_SUCCESSFUL = "SHARED_PREFERENCE_ACCESS_CODE_SUCCESSFUL";
    public static final String SHARED_PREFERENCE_EMAIL_AUTHENTICATION_SUCCESSFUL = "SHARED_PREFERENCE_EMAIL_AUTHENTICATION_SUCCESSFUL";
    public static final String SHARED_PREFERENCE_LAST_SYNC_TIMESTAMP = "SHARED_PREFERENCE_LAST_SYNC_TIMESTAMP";
    public static final String SHARED_PREFERENCE_SIGNUP_SUCCESSFUL = "SHARED_PREFERENCE_SIGNUP_SUCCESSFUL";
    public static final String SHARED_PREFERENCE_SYNC_DEVICE = "SHARED_PREFERENCE_SYNC_DEVICE";
    public static final String SHARED_PREFERENCE_SYNC_LOGIN_REMINDER = "SHARED_PREFERENCE_SYNC_LOGIN_REMINDER";
    public static final String SHARED_PREFERENCE_SYNC_OFFLINE_REMINDER = "SHARED_PREFERENCE_SYNC_OFFLINE_REMINDER";
    public static final String SHARED_PREFERENCE_OPT_OUT_SUCCESSFUL = "SHARED_PREFERENCE_OPT_OUT_SUCCESSFUL";
    public static final String SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME = "SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME";

    /**
     * Scan keys are lower snake case. SCAN_TABLE holds the table name "scan", and the others are
     * field names within it.
     */
    public static final String SCAN_ACADEMIC_DEGREE     = "academic_degree";
    public static final String SCAN_TABLE               = "scan";
    public static final String SCAN_CATEGORY            = "category";
    public static final String SCAN_CITY                = "city";
    public static final String SCAN_COMPANY_1           = "company_1";
    public static final String SCAN_COMPANY_2           = "company_2";
    public static final String SCAN_COMPANY_3           = "company_3";
    public static final String SCAN_COUNTRY             = "country";
    public static final String SCAN_DELETED             = "deleted";
    public static final String SCAN_EMAIL               = "email";
    public static final String SCAN_ETAG                = "etag";
    public static final String SCAN_FAX                 = "fax";
    public static final String SCAN_FIRST_LETTER        = "first_letter";
    public static final String SCAN_FIRST_NAME          = "first_name";
    public static final String SCAN_FULL_NAME           = "full_name";
    public static final String SCAN_LAST_NAME           = "last_name";
    public static final String SCAN_ID                  = "scan_id";
    public static final String SCAN_PHONE               = "phone";
    public static final String SCAN_STREET              = "street";
    public static final String SCAN_SYNC_CATEGORY_TIMESTAMP = "sync_category_timestamp";
    public static final String SCAN_SYNC_DELETION_TIMESTAMP = "sync_deletion_timestamp";
    public static final String SCAN_TIMESTAMP           = "scan_timestamp";
    /**
     * "uuid" differs from the upper-case "UUID" used elsewhere only by letter case, so the two
     * match only where the lookup ignores case.
     */
    public static final String SCAN_UUID                = "uuid";
    public static final String SCAN_WEBSITE             = "website";
    public static final String SCAN_ZIP                 = "zip";

    /**
     * These three etag keys also have values equal to their names.
     */
    public static final String DEFAULT_PERMISSIONS_ETAG = "DEFAULT_PERMISSIONS_ETAG";
    public static final String SYNC_PUSH_MESSAGES_ETAG = "SYNC_PUSH_MESSAGES_ETAG";
    public static final String SYNC_SCANS_ETAG = "SYNC_SCANS_ETAG";

}
