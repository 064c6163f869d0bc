/*
 * Defines a shared set of name strings and groups them per entity kind. The top-level static
 * String fields near the end each hold one literal name, and each value is its field name in lower
 * case. Each nested class copies the subset one entity uses by reading EntityColumns.NAME in its
 * own static initializer, so editing one top-level value changes every group that copies it. The
 * Entities enum lists entity kinds by constant name only and is not linked to the strings. Nothing
 * here holds instance state and there are no methods.
 */
package com.sollezo.database.generated;

/**
 * All members are static and no constructor is declared, so the compiler supplies a public
 * no-argument one that gives nothing useful, since every field is reached through the class. The
 * fields are public and not final, so any code can reassign them at run time.
 */
public class EntityColumns {
    /**
     * _ID is the only name string declared above the nested classes. Every nested class copies it
     * except VERSION and EDGE.
     */
    public static String _ID = "_id";

    /**
     * The constants carry no fields and no link to the name strings or the nested classes.
     * Twenty-three of the 25 share a spelling with a nested class below, so Entities.valueOf on
     * such a class's simple name finds a constant, but ATTENDEES and SCAN have no same-named
     * nested class.
     */
    public enum Entities {
        /**
         * Ordinals follow declaration order, from ATTENDEES at 0 to VERSION at 24, so inserting or
         * reordering constants shifts ordinal() and compareTo results for any code that relies on
         * them.
         */
        ATTENDEES,
        SCAN,
        ANNOTATION,
        BOOTH,
        BOOTH_LOCATION,
        BRAND,
        CONTACT_DETAIL,
        DOCUMENT,
        EDGE,
        EVENT,
        EVENT_NEWS,
        EVENT_NEWS_ENCLOSURES,
        LISTS,
        LOCATION,
        MAP_ANNOTATION,
        MODERATOR,
        MORE_TAB,
        NODE,
        PERSON,
        PRODUCT,
        PRODUCT_CATEGORY,
        SESSION,
        SHORTEST_PATH,
        TRACK,
        VERSION,
    }

    /**
     * The only group with neither _ID nor UUID. Its single field shares the class's own name,
     * which Java allows because fields and types are looked up separately.
     */
    public static class VERSION {
        /**
         * Inside this class the simple name VERSION means this very field, so the initializer has
         * to qualify it. EntityColumns.VERSION resolves to the top-level String, because in an
         * expression a field wins over a same-named class.
         */
        public static String VERSION = EntityColumns.VERSION;
    }

    /**
     * Every nested class follows this pattern. Its initializers run when the class is first used,
     * and that use first finishes initializing EntityColumns, so the copies receive the literal
     * strings declared further down rather than null, even though those declarations come later in
     * the text.
     */
    public static class TRACK {
        /**
         * The qualifier is required, because _ID = _ID would refer to this field in its own
         * initializer and fails to compile.
         */
        public static String _ID = EntityColumns._ID;
        public static String UUID = EntityColumns.UUID;
        /**
         * Resolves to the top-level String "event", not the nested EVENT class. The same holds
         * wherever EntityColumns.LOCATION, BOOTH, ANNOTATION, MODERATOR, PERSON or CONTACT_DETAIL
         * are read as values.
         */
        public static String EVENT = EntityColumns.EVENT;
        public static String TITLE = EntityColumns.TITLE;
        public static String SHORT_TITLE = EntityColumns.SHORT_TITLE;
        /**
         * Only TRACK copies track_order. Other groups use separate ordering names: session_order,
         * item_order and moderator_order.
         */
        public static String TRACK_ORDER = EntityColumns.TRACK_ORDER;
        public static String COLOR = EntityColumns.COLOR;
    }

    /**
     * This group has no title or name field. Apart from the identifiers and access, it holds only
     * the source, destination, weight and edges names.
     */
    public static class SHORTEST_PATH {
        public static String _ID = EntityColumns._ID;
        public static String UUID = EntityColumns.UUID;
        /**
         * SOURCE and DESTINATION are copied by no other group.
         */
        public static String SOURCE = EntityColumns.SOURCE;
        public static String DESTINATION = EntityColumns.DESTINATION;
        public static String WEIGHT = EntityColumns.WEIGHT;
        /**
         * "edges" is a different string from the EDGE class name, and from the node_a and node_b
         * names that the EDGE group copies.
         */
        public static String EDGES = EntityColumns.EDGES;
        public static String ACCESS = EntityColumns.ACCESS;
    }

    /**
     * With 49 fields this is the largest group. TITLE, DESCRIPTION, LOCATION and DOCUMENTS come
     * from the same top-level strings that PRODUCT and BOOTH copy, so editing one of those values
     * renames it in all three groups together.
     */
    public static class SESSION {
        public static String _ID = EntityColumns._ID;
        public static String UUID = EntityColumns.UUID;
        public static String EXTERNAL_ID = EntityColumns.EXTERNAL_ID;
        public static String FIRST_LETTER = EntityColumns.FIRST_LETTER;
        public static String TITLE = EntityColumns.TITLE;
        public static String ROW_TOP = EntityColumns.ROW_TOP;
        public static String ROW_BOTTOM = EntityColumns.ROW_BOTTOM;
        /**
         * Each of the four day and time names has an _EPOCH partner. For example, START_DAY is
         * "start_day" and START_DAY_EPOCH is "start_day_epoch". The two members of a pair are
         * distinct strings, so removing one leaves the other in place.
         */
        public static String START_DAY_EPOCH = EntityColumns.START_DAY_EPOCH;
        public static String START_DAY = EntityColumns.START_DAY;
        public static String START_TIME_EPOCH = EntityColumns.START_TIME_EPOCH;
        public static String START_TIME = EntityColumns.START_TIME;
        public static String END_DAY_EPOCH = EntityColumns.END_DAY_EPOCH;
        public static String END_DAY = EntityColumns.END_DAY;
        public static String END_TIME_EPOCH = EntityColumns.END_TIME_EPOCH;
        public static String END_TIME = EntityColumns.END_TIME;
        /**
         * TYPE ("type") and SESSION_TYPE ("session_type") are separate names, not aliases. BOOTH
         * and MORE_TAB copy only TYPE.
         */
        public static String TYPE = EntityColumns.TYPE;
        public static String DESCRIPTION = EntityColumns.DESCRIPTION;
        /**
         * PARENT is "parent", a different value from the "parent_uuid" that PRODUCT_CATEGORY and
         * LOCATION copy.
         */
        public static String PARENT = EntityColumns.PARENT;
        public static String SPONSORED_BY = EntityColumns.SPONSORED_BY;
        /**
         * Holds the string "moderator", the same value as the top-level MODERATOR field. The
         * nested MODERATOR class is a separate group with its own fields.
         */
        public static String MODERATOR = EntityColumns.MODERATOR;
        public static String PEOPLE_TITLES = EntityColumns.PEOPLE_TITLES;
        public static String MODERATOR_TITLES = EntityColumns.MODERATOR_TITLES;
        public static String LOCATION = EntityColumns.LOCATION;
        public static String LOCATION_TITLE = EntityColumns.LOCATION_TITLE;
        public static String DOCUMENTS = EntityColumns.DOCUMENTS;
        /**
         * "track_uuid" and "track_title" are also copied by BOOTH. They are unrelated to the TRACK
         * class's own UUID field, which holds "uuid".
         */
        public static String TRACK_UUID = EntityColumns.TRACK_UUID;
        public static String TRACK_TITLE = EntityColumns.TRACK_TITLE;
        public static String EXHIBITOR_UUID = EntityColumns.EXHIBITOR_UUID;
        public static String EXHIBITOR = EntityColumns.EXHIBITOR;
        public static String RECURRING_SESSION = EntityColumns.RECURRING_SESSION;
        /**
         * SURVEY_LINK and RATING_LINK also appear in PERSON. QUESTION_LINK, STREAMING_LINK and
         * VOTING_LINK appear only in this group.
         */
        public static String SURVEY_LINK = EntityColumns.SURVEY_LINK;
        public static String RATING_LINK = EntityColumns.RATING_LINK;
        public static String QUESTION_LINK = EntityColumns.QUESTION_LINK;
        public static String STREAMING_LINK = EntityColumns.STREAMING_LINK;
        public static String VOTING_LINK = EntityColumns.VOTING_LINK;
        public static String SHARING_CONTENT = EntityColumns.SHARING_CONTENT;
        public static String SESSION_TYPE = EntityColumns.SESSION_TYPE;
        /**
         * These three KM_ names are copied as they stand, and only this group has them. EVENT
         * copies two different KM_ names.
         */
        public static String KM_DOZENT = EntityColumns.KM_DOZENT;
        public static String KM_ART = EntityColumns.KM_ART;
        public static String KM_THEMENSCHWERPUNKT = EntityColumns.KM_THEMENSCHWERPUNKT;
        /**
         * SESSION copies three of the MEG image names. PRODUCT, LOCATION, BRAND, BOOTH and
         * DOCUMENT copy other subsets, so one group can lack a variant that another group has.
         */
        public static String MEG_TABLE_IMAGE_FULL_URL = EntityColumns.MEG_TABLE_IMAGE_FULL_URL;
        public static String MEG_BASIC_DETAIL_IMAGE_FULL_URL = EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL;
        public static String MEG_DETAIL_IMAGE_FULL_URL = EntityColumns.MEG_DETAIL_IMAGE_FULL_URL;
        public static String SESSION_ORDER = EntityColumns.SESSION_ORDER;
        /**
         * RANK appears in no other group.
         */
        public static String RANK = EntityColumns.RANK;
        public static String RECOMMENDED = EntityColumns.RECOMMENDED;
        public static String PREVIEW_SESSION = EntityColumns.PREVIEW_SESSION;
        public static String MY_PLAN = EntityColumns.MY_PLAN;
        public static String ACCESS = EntityColumns.ACCESS;
    }

    /**
     * Copies PARENT_UUID rather than SESSION's PARENT, so the two groups use different strings for
     * similarly named fields.
     */
    public static class PRODUCT_CATEGORY {
        public static String _ID = EntityColumns._ID;
        public static String UUID = EntityColumns.UUID;
        public static String EVENT = EntityColumns.EVENT;
        public static String FIRST_LETTER = EntityColumns.FIRST_LETTER;
        public static String TITLE = EntityColumns.TITLE;
        public static String ROW_TOP = EntityColumns.ROW_TOP;
        public static String ROW_BOTTOM = EntityColumns.ROW_BOTTOM;
        public static String PARENT_UUID = EntityColumns.PARENT_UUID;
        /**
         * BOOTHS ("booths") and PRODUCTS ("products") are copied only here. The singular "booth"
         * string is a different value.
         */
        public static String BOOTHS = EntityColumns.BOOTHS;
        public static String PRODUCTS = EntityColumns.PRODUCTS;
        public static String EXHIBITOR_UUID = EntityColumns.EXHIBITOR_UUID;
        public static String EXHIBITOR = EntityColumns.EXHIBITOR;
        public static String ACCESS = EntityColumns.ACCESS;
    }

    /**
     * Shares most of its names with SESSION and BOOTH. A top-level edit to any of those shared
     * names reaches all three groups.
     */
    public static class PRODUCT {
        public static String _ID = EntityColumns._ID;
        public static String UUID = EntityColumns.UUID;
        public static String EVENT = EntityColumns.EVENT;
        public static String FIRST_LETTER = EntityColumns.FIRST_LETTER;
        public static String TITLE = EntityColumns.TITLE;
        /**
         * TITLE_SECONDARY, like DESCRIPTION_SECONDARY below, exists only in this group.
         */
        public static String TITLE_SECONDARY = EntityColumns.TITLE_SECONDARY;
        public static String ROW_TOP = EntityColumns.ROW_TOP;
        public static String ROW_BOTTOM = EntityColumns.ROW_BOTTOM;
        public static String DESCRIPTION = EntityColumns.DESCRIPTION;
        public static String DESCRIPTION_SECONDARY = EntityColumns.DESCRIPTION_SECONDARY;
        public static String LOCATION = EntityColumns.LOCATION;
        public static String LOCATION_TITLE = EntityColumns.LOCATION_TITLE;
        /**
         * Resolves to the string "booth", not the nested BOOTH class. BOOTH_LOCATION copies the
         * same value.
         */
        public static String BOOTH = EntityColumns.BOOTH;
        public static String EXHIBITOR_UUID = EntityColumns.EXHIBITOR_UUID;
        public static String EXHIBITOR = EntityColumns.EXHIBITOR;
        public static String DOCUMENTS = EntityColumns.DOCUMENTS;
        /**
         * PRODUCTCATEGORIES has no underscore and holds "productcategories". Its value has nothing
         * to do with the PRODUCT_CATEGORY class name. BOOTH copies it too.
         */
        public static String PRODUCTCATEGORIES = EntityColumns.PRODUCTCATEGORIES;
        public static String SHARING_CONTENT = EntityColumns.SHARING_CONTENT;
        public static String MEG_TABLE_IMAGE_FULL_URL = EntityColumns.MEG_TABLE_IMAGE_FULL_URL;
        public static String MEG_BASIC_DETAIL_IMAGE_FULL_URL = EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL;
        public static String MEG_DETAIL_IMAGE_FULL_URL = EntityColumns.MEG_DETAIL_IMAGE_FULL_URL;
        /**
         * MEG_FULL_IMAGE_FULL_URL appears only in PRODUCT.
         */
        public static String MEG_FULL_IMAGE_FULL_URL = EntityColumns.MEG_FULL_IMAGE_FULL_URL;
        public static String EXTERNAL_ID = EntityColumns.EXTERNAL_ID;
        /**
         * PREMIUM appears only in PRODUCT.
         */
        public static String PREMIUM = EntityColumns.PREMIUM;
        public static String MY_PLAN = EntityColumns.MY_PLAN;
        public static String RECOMMENDED = EntityColumns.RECOMMENDED;
        public static String ACCESS = EntityColumns.ACCESS;
    }

    /**
     * The top-level PERSON String shares this class's name, so an expression such as
     * EntityColumns.PERSON.UUID reads UUID on a String and does not compile. The group's fields
     * are reached by importing this nested class.
     */
    public static class PERSON {
        public static String _ID = EntityColumns._ID;
        public static String UUID = EntityColumns.UUID;
        public static String FIRST_LETTER = EntityColumns.FIRST_LETTER;
        /**
         * FULL_NAME, FIRST_NAME and LAST_NAME are copied by no other group.
         */
        public static String FULL_NAME = EntityColumns.FULL_NAME;
        public static String TITLE = EntityColumns.TITLE;
        public static String FIRST_NAME = EntityColumns.FIRST_NAME;
        public static String LAST_NAME = EntityColumns.LAST_NAME;
        public static String POSITION = EntityColumns.POSITION;
        public static String COMPANY = EntityColumns.COMPANY;
        public static String RECOMMENDED = EntityColumns.RECOMMENDED;
        public static String ROW_TOP = EntityColumns.ROW_TOP;
        public static String ROW_BOTTOM = EntityColumns.ROW_BOTTOM;
        public static String DESCRIPTION = EntityColumns.DESCRIPTION;
        /**
         * Holds the string "contact_detail", not a reference to the nested CONTACT_DETAIL class or
         * its fields.
         */
        public static String CONTACT_DETAIL = EntityColumns.CONTACT_DETAIL;
        public static String DOCUMENTS = EntityColumns.DOCUMENTS;
        public static String SURVEY_LINK = EntityColumns.SURVEY_LINK;
        public static String RATING_LINK = EntityColumns.RATING_LINK;
        /**
         * "country" is also copied by CONTACT_DETAIL.
         */
        public static String COUNTRY = EntityColumns.COUNTRY;
        public static String EXHIBITOR_UUID = EntityColumns.EXHIBITOR_UUID;
        public static String EXHIBITOR = EntityColumns.EXHIBITOR;
        public static String MEG_TABLE_IMAGE_FULL_URL = EntityColumns.MEG_TABLE_IMAGE_FULL_URL;
        public static String MEG_BASIC_DETAIL_IMAGE_FULL_URL = EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL;
        public static String MY_PLAN = EntityColumns.MY_PLAN;
        /**
         * ISMODERATOR is the single-word "ismoderator". It differs from both "moderator" and the
         * MODERATOR class.
         */
        public static String ISMODERATOR = EntityColumns.ISMODERATOR;
        public static String ACCESS = EntityColumns.ACCESS;
    }

    /**
     * Only NODE copies the X and Y names, their _NORMALIZED forms, NODE_TYPE, LOCATION_UUID and
     * ANNOTATION_UUID.
     */
    public static class NODE {
        public static String _ID = EntityColumns._ID;
        public static String UUID = EntityColumns.UUID;
        public static String LABEL = EntityColumns.LABEL;
        public static String NODE_TYPE = EntityColumns.NODE_TYPE;
        /**
         * "location_uuid" is a different string from the "locationuuid" that MAP_ANNOTATION
         * copies, so the two cannot be swapped.
         */
        public static String LOCATION_UUID = EntityColumns.LOCATION_UUID;
        public static String ANNOTATION_UUID = EntityColumns.ANNOTATION_UUID;
        /**
         * X_NORMALIZED, Y_NORMALIZED, X and Y are four separate strings. Their values are
         * "x_normalized", "y_normalized", "x" and "y".
         */
        public static String X_NORMALIZED = EntityColumns.X_NORMALIZED;
        public static String Y_NORMALIZED = EntityColumns.Y_NORMALIZED;
        public static String X = EntityColumns.X;
        public static String Y = EntityColumns.Y;
        public static String ACCESS = EntityColumns.ACCESS;
    }

    /**
     * WEBSITE, PHONE and EMAIL come from the same strings as CONTACT_DETAIL's fields of the same
     * names.
     */
    public static class MORE_TAB {
        public static String _ID = EntityColumns._ID;
        public static String UUID = EntityColumns.UUID;
        public static String EVENT = EntityColumns.EVENT;
        public static String TITLE = EntityColumns.TITLE;
        public static String TYPE = EntityColumns.TYPE;
        /**
         * VALUE_FULL_URL appears only here.
         */
        public static String VALUE_FULL_URL = EntityColumns.VALUE_FULL_URL;
        public static String DESCRIPTION = EntityColumns.DESCRIPTION;
        public static String LINK = EntityColumns.LINK;
        /**
         * ICON ("icon") and ICON_URL ("icon_url") are separate names.
         */
        public static String ICON = EntityColumns.ICON;
        public static String ICON_URL = EntityColumns.ICON_URL;
        public static String PHONE = EntityColumns.PHONE;
        public static String EMAIL = EntityColumns.EMAIL;
        public static String WEBSITE = EntityColumns.WEBSITE;
        /**
         * ITEM_ORDER appears only here.
         */
        public static String ITEM_ORDER = EntityColumns.ITEM_ORDER;
        public static String ACCESS = EntityColumns.ACCESS;
    }

    /**
     * Has _ID but no UUID. The top-level MODERATOR String shares this class's name, so
     * EntityColumns.MODERATOR.PERSON does not compile and the class's fields are reached by
     * importing the nested class.
     */
    public static class MODERATOR {
        public static String _ID = EntityColumns._ID;
        /**
         * SESSIONUUID is the single-word "sessionuuid", with no underscore, unlike the snake-case
         * _uuid names elsewhere.
         */
        public static String SESSIONUUID = EntityColumns.SESSIONUUID;
        /**
         * Resolves to the string "person", not the nested PERSON class.
         */
        public static String PERSON = EntityColumns.PERSON;
        /**
         * CATEGORY appears only in MODERATOR.
         */
        public static String CATEGORY = EntityColumns.CATEGORY;
        public static String MODERATOR_ORDER = EntityColumns.MODERATOR_ORDER;
    }

    /**
     * Has no UUID field. Its multi-word names, such as contentuuid, boothuuid and rawwidth, are
     * written without separators, apart from map_uuid.
     */
    public static class MAP_ANNOTATION {
        public static String _ID = EntityColumns._ID;
        public static String CONTENTUUID = EntityColumns.CONTENTUUID;
        public static String BOOTHUUID = EntityColumns.BOOTHUUID;
        /**
         * Holds "locationuuid", not the "location_uuid" used by NODE.
         */
        public static String LOCATIONUUID = EntityColumns.LOCATIONUUID;
        public static String TITLE = EntityColumns.TITLE;
        /**
         * The four RAW names appear only in this group.
         */
        public static String RAWX = EntityColumns.RAWX;
        public static String RAWY = EntityColumns.RAWY;
        public static String RAWWIDTH = EntityColumns.RAWWIDTH;
        public static String RAWHEIGHT = EntityColumns.RAWHEIGHT;
        public static String MAP_UUID = EntityColumns.MAP_UUID;
    }

    /**
     * Has 29 fields and is the only group with ROW_MIDDLE and the UPPER and LOWER names.
     */
    public static class LOCATION {
        public static String _ID = EntityColumns._ID;
        public static String UUID = EntityColumns.UUID;
        public static String FIRST_LETTER = EntityColumns.FIRST_LETTER;
        public static String UPPER = EntityColumns.UPPER;
        public static String UPPER_SHORT = EntityColumns.UPPER_SHORT;
        public static String LOWER = EntityColumns.LOWER;
        public static String LOWER_SHORT = EntityColumns.LOWER_SHORT;
        public static String ROW_TOP = EntityColumns.ROW_TOP;
        public static String ROW_MIDDLE = EntityColumns.ROW_MIDDLE;
        public static String ROW_BOTTOM = EntityColumns.ROW_BOTTOM;
        public static String DETAIL_TITLE = EntityColumns.DETAIL_TITLE;
        public static String FLOOR_LABEL = EntityColumns.FLOOR_LABEL;
        public static String PARENT_UUID = EntityColumns.PARENT_UUID;
        public static String MAP_WIDTH = EntityColumns.MAP_WIDTH;
        public static String MAP_HEIGHT = EntityColumns.MAP_HEIGHT;
        /**
         * BOUNDING_BOX is shared with ANNOTATION. Only ANNOTATION also copies the _NORMALIZED
         * variant.
         */
        public static String BOUNDING_BOX = EntityColumns.BOUNDING_BOX;
        /**
         * Resolves to the string "annotation". BOOTH_LOCATION copies the same value.
         */
        public static String ANNOTATION = EntityColumns.ANNOTATION;
        public static String MAP_ORIGINAL_FULL_URL = EntityColumns.MAP_ORIGINAL_FULL_URL;
        public static String MAP_URL_FULL_URL = EntityColumns.MAP_URL_FULL_URL;
        public static String MEG_BB10_IMAGE_FULL_URL = EntityColumns.MEG_BB10_IMAGE_FULL_URL;
        public static String MEG_TABLE_IMAGE_FULL_URL = EntityColumns.MEG_TABLE_IMAGE_FULL_URL;
        public static String MEG_BASIC_DETAIL_IMAGE_FULL_URL = EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL;
        public static String MEG_DETAIL_IMAGE_FULL_URL = EntityColumns.MEG_DETAIL_IMAGE_FULL_URL;
        /**
         * Each _BINARY name is a separate string from its base name. For example,
         * "map_original_full_url_binary" differs from "map_original_full_url".
         */
        public static String MAP_ORIGINAL_FULL_URL_BINARY = EntityColumns.MAP_ORIGINAL_FULL_URL_BINARY;
        public static String MEG_BB10_IMAGE_FULL_URL_BINARY = EntityColumns.MEG_BB10_IMAGE_FULL_URL_BINARY;
        /**
         * FLOOR, MAPFLOOR and FLOOR_LABEL are three distinct strings: "floor", "mapfloor" and
         * "floor_label".
         */
        public static String FLOOR = EntityColumns.FLOOR;
        public static String MAPFLOOR = EntityColumns.MAPFLOOR;
        /**
         * DISPLAY_AS_MAP appears only here.
         */
        public static String DISPLAY_AS_MAP = EntityColumns.DISPLAY_AS_MAP;
        public static String ACCESS = EntityColumns.ACCESS;
    }

    public static class LISTS {
        public static String _ID = EntityColumns._ID;
        public static String UUID = EntityColumns.UUID;
        public static String TITLE = EntityColumns.TITLE;
        /**
         * ENTITY_TYPE is only a name string. Nothing here connects it to the Entities enum.
         */
        public static String ENTITY_TYPE = EntityColumns.ENTITY_TYPE;
        public static String ITEMS = EntityColumns.ITEMS;
        public static String ACCESS = EntityColumns.ACCESS;
        /**
         * Coming after ACCESS changes nothing, because field order within a group has no effect on
         * the copied values.
         */
        public static String HIGHLIGHT_ON_MAPS = EntityColumns.HIGHLIGHT_ON_MAPS;
    }

    /**
     * Has no ACCESS field. Its FILE_ names come from strings that no other group copies.
     */
    public static class EVENT_NEWS_ENCLOSURES {
        public static String _ID = EntityColumns._ID;
        public static String UUID = EntityColumns.UUID;
        public static String EVENT_NEWS_UUID = EntityColumns.EVENT_NEWS_UUID;
        public static String FILE_URL = EntityColumns.FILE_URL;
        /**
         * Holds "file_type", which is distinct from the "filetype" that DOCUMENT copies.
         */
        public static String FILE_TYPE = EntityColumns.FILE_TYPE;
        public static String FILE_SIZE = EntityColumns.FILE_SIZE;
    }

    /**
     * Has no ACCESS field. MORE_TAB_UUID, MORE_TAB_LINK, PUB_DATE, SUMMARY, ENCLOSURE_URL,
     * IMAGE_URL and READ appear only here.
     */
    public static class EVENT_NEWS {
        public static String _ID = EntityColumns._ID;
        public static String UUID = EntityColumns.UUID;
        public static String MORE_TAB_UUID = EntityColumns.MORE_TAB_UUID;
        public static String MORE_TAB_LINK = EntityColumns.MORE_TAB_LINK;
        public static String TITLE = EntityColumns.TITLE;
        public static String PUB_DATE = EntityColumns.PUB_DATE;
        public static String DESCRIPTION = EntityColumns.DESCRIPTION;
        public static String SUMMARY = EntityColumns.SUMMARY;
        public static String LINK = EntityColumns.LINK;
        public static String ENCLOSURE_URL = EntityColumns.ENCLOSURE_URL;
        public static String IMAGE_URL = EntityColumns.IMAGE_URL;
        public static String READ = EntityColumns.READ;
    }

    /**
     * The top-level EVENT String shares this class's name and wins in expressions, so this group's
     * fields are reached by importing the nested class rather than through EntityColumns.EVENT.
     */
    public static class EVENT {
        public static String _ID = EntityColumns._ID;
        public static String UUID = EntityColumns.UUID;
        /**
         * Holds "name", the same value that BRAND copies.
         */
        public static String NAME = EntityColumns.NAME;
        public static String SHORT_NAME = EntityColumns.SHORT_NAME;
        public static String START_TIME_EPOCH = EntityColumns.START_TIME_EPOCH;
        public static String END_TIME_EPOCH = EntityColumns.END_TIME_EPOCH;
        /**
         * TIME_ZONE, LANGUAGE and LANGUAGE_SECONDARY appear only in EVENT.
         */
        public static String TIME_ZONE = EntityColumns.TIME_ZONE;
        public static String LANGUAGE = EntityColumns.LANGUAGE;
        public static String LANGUAGE_SECONDARY = EntityColumns.LANGUAGE_SECONDARY;
        public static String IMPRINT = EntityColumns.IMPRINT;
        public static String KM_JAHR = EntityColumns.KM_JAHR;
        public static String KM_VERANSTALTUNGSNUMMER = EntityColumns.KM_VERANSTALTUNGSNUMMER;
    }

    /**
     * Alongside VERSION, one of the two groups without _ID. Its first field is UUID.
     */
    public static class EDGE {
        public static String UUID = EntityColumns.UUID;
        /**
         * NODE_A, NODE_B and DISTANCE appear only in EDGE.
         */
        public static String NODE_A = EntityColumns.NODE_A;
        public static String NODE_B = EntityColumns.NODE_B;
        public static String DISTANCE = EntityColumns.DISTANCE;
    }

    /**
     * The only group with FILE, FILE_FULL_URL and FILETYPE.
     */
    public static class DOCUMENT {
        public static String _ID = EntityColumns._ID;
        public static String UUID = EntityColumns.UUID;
        public static String EXTERNAL_ID = EntityColumns.EXTERNAL_ID;
        public static String FIRST_LETTER = EntityColumns.FIRST_LETTER;
        public static String TITLE = EntityColumns.TITLE;
        public static String ROW_TOP = EntityColumns.ROW_TOP;
        public static String ROW_BOTTOM = EntityColumns.ROW_BOTTOM;
        public static String FILE = EntityColumns.FILE;
        public static String FILE_FULL_URL = EntityColumns.FILE_FULL_URL;
        public static String DESCRIPTION = EntityColumns.DESCRIPTION;
        public static String FILETYPE = EntityColumns.FILETYPE;
        public static String MEG_TABLE_IMAGE_FULL_URL = EntityColumns.MEG_TABLE_IMAGE_FULL_URL;
        public static String MY_PLAN = EntityColumns.MY_PLAN;
        public static String RECOMMENDED = EntityColumns.RECOMMENDED;
        /**
         * SHARE, DOWNLOAD and PUBLIC are copied by no other group.
         */
        public static String SHARE = EntityColumns.SHARE;
        public static String DOWNLOAD = EntityColumns.DOWNLOAD;
        /**
         * PUBLIC is a legal identifier because Java keywords are lower case. Its value is
         * "public".
         */
        public static String PUBLIC = EntityColumns.PUBLIC;
        public static String ACCESS = EntityColumns.ACCESS;
    }

    /**
     * One of the ten groups without ACCESS. ADDRESS, ZIP, CITY and the social names appear only
     * here.
     */
    public static class CONTACT_DETAIL {
        public static String _ID = EntityColumns._ID;
        public static String UUID = EntityColumns.UUID;
        public static String ADDRESS = EntityColumns.ADDRESS;
        public static String ZIP = EntityColumns.ZIP;
        public static String CITY = EntityColumns.CITY;
        public static String COUNTRY = EntityColumns.COUNTRY;
        public static String WEBSITE = EntityColumns.WEBSITE;
        public static String PHONE = EntityColumns.PHONE;
        public static String EMAIL = EntityColumns.EMAIL;
        public static String LINKED_IN = EntityColumns.LINKED_IN;
        public static String FACEBOOK = EntityColumns.FACEBOOK;
        public static String YOUTUBE = EntityColumns.YOUTUBE;
        public static String INSTAGRAM = EntityColumns.INSTAGRAM;
        public static String XING = EntityColumns.XING;
        public static String TWITTER = EntityColumns.TWITTER;
        public static String GOOGLE_PLUS = EntityColumns.GOOGLE_PLUS;
    }

    /**
     * BRAND copies both NAME and TITLE, so the two must stay different strings for its fields to
     * stay apart.
     */
    public static class BRAND {
        public static String _ID = EntityColumns._ID;
        public static String UUID = EntityColumns.UUID;
        public static String FIRST_LETTER = EntityColumns.FIRST_LETTER;
        public static String NAME = EntityColumns.NAME;
        public static String TITLE = EntityColumns.TITLE;
        public static String EXHIBITOR_UUID = EntityColumns.EXHIBITOR_UUID;
        public static String EXHIBITOR = EntityColumns.EXHIBITOR;
        public static String LOCATION = EntityColumns.LOCATION;
        public static String LOCATION_TITLE = EntityColumns.LOCATION_TITLE;
        /**
         * The default, thumb and horizontal MEG names appear only in BRAND.
         */
        public static String MEG_DEFAULT_IMAGE_FULL_URL = EntityColumns.MEG_DEFAULT_IMAGE_FULL_URL;
        public static String MEG_THUMB_IMAGE_FULL_URL = EntityColumns.MEG_THUMB_IMAGE_FULL_URL;
        public static String MEG_HORIZONTAL_IMAGE_FULL_URL = EntityColumns.MEG_HORIZONTAL_IMAGE_FULL_URL;
        public static String MEG_TABLE_IMAGE_FULL_URL = EntityColumns.MEG_TABLE_IMAGE_FULL_URL;
        public static String MEG_BASIC_DETAIL_IMAGE_FULL_URL = EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL;
        public static String MY_PLAN = EntityColumns.MY_PLAN;
        public static String ACCESS = EntityColumns.ACCESS;
    }

    /**
     * BOOTH_NUMBER is also copied by BOOTH. LOCATION, BOOTH and ANNOTATION here are the plain
     * strings, not the nested classes.
     */
    public static class BOOTH_LOCATION {
        public static String _ID = EntityColumns._ID;
        public static String UUID = EntityColumns.UUID;
        public static String BOOTH_NUMBER = EntityColumns.BOOTH_NUMBER;
        public static String LOCATION = EntityColumns.LOCATION;
        public static String BOOTH = EntityColumns.BOOTH;
        public static String ANNOTATION = EntityColumns.ANNOTATION;
        public static String ACCESS = EntityColumns.ACCESS;
    }

    /**
     * Has 32 fields. CONTACT_PERSON, TOP_SPONSOR, BRANDS, FIRST_PRODUCT_CATEGORY, the PORTRAIT
     * names and RECOMMENDATION_PRIORITY appear only in BOOTH.
     */
    public static class BOOTH {
        public static String _ID = EntityColumns._ID;
        public static String UUID = EntityColumns.UUID;
        public static String EXTERNAL_ID = EntityColumns.EXTERNAL_ID;
        public static String FIRST_LETTER = EntityColumns.FIRST_LETTER;
        public static String TITLE = EntityColumns.TITLE;
        public static String ROW_TOP = EntityColumns.ROW_TOP;
        public static String ROW_BOTTOM = EntityColumns.ROW_BOTTOM;
        public static String DESCRIPTION = EntityColumns.DESCRIPTION;
        public static String TYPE = EntityColumns.TYPE;
        public static String CONTACT_PERSON = EntityColumns.CONTACT_PERSON;
        public static String PEOPLE_TITLES = EntityColumns.PEOPLE_TITLES;
        public static String LOCATION = EntityColumns.LOCATION;
        public static String LOCATION_TITLE = EntityColumns.LOCATION_TITLE;
        public static String TRACK_UUID = EntityColumns.TRACK_UUID;
        public static String TRACK_TITLE = EntityColumns.TRACK_TITLE;
        public static String DOCUMENTS = EntityColumns.DOCUMENTS;
        public static String BOOTH_NUMBER = EntityColumns.BOOTH_NUMBER;
        public static String TOP_SPONSOR = EntityColumns.TOP_SPONSOR;
        public static String BRANDS = EntityColumns.BRANDS;
        public static String PRODUCTCATEGORIES = EntityColumns.PRODUCTCATEGORIES;
        public static String FIRST_PRODUCT_CATEGORY = EntityColumns.FIRST_PRODUCT_CATEGORY;
        public static String SHARING_CONTENT = EntityColumns.SHARING_CONTENT;
        public static String MEG_TABLE_IMAGE_FULL_URL = EntityColumns.MEG_TABLE_IMAGE_FULL_URL;
        public static String MEG_BASIC_DETAIL_IMAGE_FULL_URL = EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL;
        public static String MEG_DETAIL_IMAGE_FULL_URL = EntityColumns.MEG_DETAIL_IMAGE_FULL_URL;
        public static String PORTRAIT_IMAGE_FULL_URL = EntityColumns.PORTRAIT_IMAGE_FULL_URL;
        public static String PORTRAIT_SUMMARY = EntityColumns.PORTRAIT_SUMMARY;
        public static String PORTRAIT_TEXT = EntityColumns.PORTRAIT_TEXT;
        public static String MY_PLAN = EntityColumns.MY_PLAN;
        public static String RECOMMENDED = EntityColumns.RECOMMENDED;
        public static String RECOMMENDATION_PRIORITY = EntityColumns.RECOMMENDATION_PRIORITY;
        public static String ACCESS = EntityColumns.ACCESS;
    }

    /**
     * The top-level ANNOTATION String shares this class's name, so EntityColumns.ANNOTATION.UUID
     * does not compile. The group's fields are reached by importing the nested class.
     */
    public static class ANNOTATION {
        public static String _ID = EntityColumns._ID;
        public static String UUID = EntityColumns.UUID;
        public static String LABEL = EntityColumns.LABEL;
        /**
         * MAP_LOCATION ("map_location") and LOCATION ("location") are separate names.
         */
        public static String MAP_LOCATION = EntityColumns.MAP_LOCATION;
        public static String LOCATION = EntityColumns.LOCATION;
        public static String MEGLINK = EntityColumns.MEGLINK;
        /**
         * CENTROID, SVG_PATH and their _NORMALIZED forms, together with MEGLINK and CLICKABLE,
         * appear only here.
         */
        public static String CENTROID = EntityColumns.CENTROID;
        public static String CENTROID_NORMALIZED = EntityColumns.CENTROID_NORMALIZED;
        public static String SVG_PATH = EntityColumns.SVG_PATH;
        public static String SVG_PATH_NORMALIZED = EntityColumns.SVG_PATH_NORMALIZED;
        public static String BOUNDING_BOX = EntityColumns.BOUNDING_BOX;
        public static String BOUNDING_BOX_NORMALIZED = EntityColumns.BOUNDING_BOX_NORMALIZED;
        public static String CLICKABLE = EntityColumns.CLICKABLE;
    }

    /**
     * Each field from here down holds one literal whose value is its field name in lower case. A
     * reassignment at run time reaches only nested classes not yet initialized, while groups
     * already loaded keep their earlier copy.
     */
    public static String VERSION = "version";

    public static String UUID = "uuid";

    /**
     * Shares its name with the nested EVENT class and with Entities.EVENT. A qualified expression
     * EntityColumns.EVENT always means this String.
     */
    public static String EVENT = "event";

    /**
     * CONTENTUUID, BOOTHUUID and LOCATIONUUID are copied only by MAP_ANNOTATION.
     */
    public static String CONTENTUUID = "contentuuid";

    public static String ANNOTATION_UUID = "annotation_uuid";

    public static String FILE = "file";

    public static String FILE_FULL_URL = "file_full_url";

    /**
     * "filetype" has no underscore. FILE_TYPE further down is the separate "file_type".
     */
    public static String FILETYPE = "filetype";

    public static String LOCATION = "location";

    public static String TYPE = "type";

    public static String LOCATIONUUID = "locationuuid";

    public static String CONTACT_PERSON = "contact_person";

    public static String BOOTH = "booth";

    /**
     * Holds "location_uuid". NODE copies it, and it differs from LOCATIONUUID above.
     */
    public static String LOCATION_UUID = "location_uuid";

    public static String BOOTH_NUMBER = "booth_number";

    /**
     * Copied by twelve groups. If it were set to "name", BRAND.TITLE and BRAND.NAME would hold the
     * same string.
     */
    public static String TITLE = "title";

    public static String NAME = "name";

    public static String UPPER = "upper";

    public static String UPPER_SHORT = "upper_short";

    public static String LOWER = "lower";

    public static String LOWER_SHORT = "lower_short";

    /**
     * ROW_TOP and ROW_BOTTOM are copied by SESSION, PRODUCT_CATEGORY, PRODUCT, PERSON, LOCATION,
     * DOCUMENT and BOOTH. Only LOCATION also copies ROW_MIDDLE.
     */
    public static String ROW_TOP = "row_top";

    public static String ROW_MIDDLE = "row_middle";

    public static String ROW_BOTTOM = "row_bottom";

    public static String X = "x";

    public static String X_NORMALIZED = "x_normalized";

    public static String FIRST_NAME = "first_name";

    public static String LAST_NAME = "last_name";

    public static String FULL_NAME = "full_name";

    public static String POSITION = "position";

    public static String COMPANY = "company";

    public static String DESCRIPTION = "description";

    public static String MAPFLOOR = "mapfloor";

    public static String FLOOR = "floor";

    public static String TRACK_ORDER = "track_order";

    public static String LINK = "link";

    public static String PUB_DATE = "pub_date";

    public static String SUMMARY = "summary";

    public static String PARENT = "parent";

    public static String FLOOR_LABEL = "floor_label";

    public static String MAP_LOCATION = "map_location";

    public static String LABEL = "label";

    public static String IMAGE_URL = "image_url";

    public static String ZIP = "zip";

    public static String CITY = "city";

    public static String COUNTRY = "country";

    public static String PHONE = "phone";

    public static String EMAIL = "email";

    public static String SOURCE = "source";

    public static String DESTINATION = "destination";

    public static String WEIGHT = "weight";

    public static String EDGES = "edges";

    public static String BOOTHUUID = "boothuuid";

    public static String RAWX = "rawx";

    public static String RAWY = "rawy";

    public static String RAWWIDTH = "rawwidth";

    public static String RAWHEIGHT = "rawheight";

    public static String MAP_UUID = "map_uuid";

    /**
     * Copied by SESSION, PRODUCT, DOCUMENT and BOOTH.
     */
    public static String EXTERNAL_ID = "external_id";

    public static String MODERATOR = "moderator";

    public static String PARENT_UUID = "parent_uuid";

    public static String BOOTHS = "booths";

    public static String PRODUCTCATEGORIES = "productcategories";

    public static String PRODUCTS = "products";

    /**
     * Copied by SESSION, PRODUCT, PERSON, DOCUMENT and BOOTH.
     */
    public static String RECOMMENDED = "recommended";

    public static String START_DAY = "start_day";

    public static String START_TIME = "start_time";

    public static String START_DAY_EPOCH = "start_day_epoch";

    public static String START_TIME_EPOCH = "start_time_epoch";

    public static String END_DAY = "end_day";

    public static String END_TIME = "end_time";

    public static String END_DAY_EPOCH = "end_day_epoch";

    public static String END_TIME_EPOCH = "end_time_epoch";

    public static String SESSION_TYPE = "session_type";

    public static String PEOPLE_TITLES = "people_titles";

    public static String MODERATOR_TITLES = "moderator_titles";

    public static String DETAIL_TITLE = "detail_title";

    /**
     * Holds "documents", which differs from the DOCUMENT class name. Copied by SESSION, PRODUCT,
     * PERSON and BOOTH.
     */
    public static String DOCUMENTS = "documents";

    public static String TRACK_TITLE = "track_title";

    public static String IMPRINT = "imprint";

    public static String TIME_ZONE = "time_zone";

    public static String EXHIBITOR = "exhibitor";

    public static String MAP_WIDTH = "map_width";

    public static String MAP_HEIGHT = "map_height";

    public static String RECURRING_SESSION = "recurring_session";

    public static String BOUNDING_BOX = "bounding_box";

    public static String ANNOTATION = "annotation";

    public static String MAP_ORIGINAL_FULL_URL = "map_original_full_url";

    /**
     * The two _BINARY names are copied only by LOCATION, next to their base names.
     */
    public static String MAP_ORIGINAL_FULL_URL_BINARY = "map_original_full_url_binary";

    public static String MAP_URL_FULL_URL = "map_url_full_url";

    public static String MEG_BB10_IMAGE_FULL_URL = "meg_bb10_image_full_url";

    public static String MEG_BB10_IMAGE_FULL_URL_BINARY = "meg_bb10_image_full_url_binary";

    public static String MEG_TABLE_IMAGE_FULL_URL = "meg_table_image_full_url";

    public static String MEG_BASIC_DETAIL_IMAGE_FULL_URL = "meg_basic_detail_image_full_url";

    public static String MEG_DETAIL_IMAGE_FULL_URL = "meg_detail_image_full_url";

    public static String MEG_FULL_IMAGE_FULL_URL = "meg_full_image_full_url";

    public static String Y_NORMALIZED = "y_normalized";

    public static String Y = "y";

    public static String FILE_URL = "file_url";

    public static String FILE_TYPE = "file_type";

    public static String FILE_SIZE = "file_size";

    public static String EVENT_NEWS_UUID = "event_news_uuid";

    public static String COLOR = "color";

    public static String ICON_URL = "icon_url";

    public static String SHORT_TITLE = "short_title";

    public static String SPONSORED_BY = "sponsored_by";

    public static String ADDRESS = "address";

    public static String WEBSITE = "website";

    public static String BRANDS = "brands";

    /**
     * Copied together with EXHIBITOR by SESSION, PRODUCT_CATEGORY, PRODUCT, PERSON and BRAND.
     */
    public static String EXHIBITOR_UUID = "exhibitor_uuid";

    public static String MODERATOR_ORDER = "moderator_order";

    public static String ENTITY_TYPE = "entity_type";

    public static String LOCATION_TITLE = "location_title";

    public static String CONTACT_DETAIL = "contact_detail";

    public static String FACEBOOK = "facebook";

    public static String TWITTER = "twitter";

    public static String LINKED_IN = "linked_in";

    public static String YOUTUBE = "youtube";

    public static String INSTAGRAM = "instagram";

    public static String XING = "xing";

    public static String GOOGLE_PLUS = "google_plus";

    public static String ISMODERATOR = "ismoderator";

    public static String TITLE_SECONDARY = "title_secondary";

    public static String LANGUAGE_SECONDARY = "language_secondary";

    public static String KM_JAHR = "km_jahr";

    public static String KM_VERANSTALTUNGSNUMMER = "km_veranstaltungsnummer";

    public static String TOP_SPONSOR = "top_sponsor";

    public static String SURVEY_LINK = "survey_link";

    public static String SESSIONUUID = "sessionuuid";

    /**
     * Shares its name with the nested PERSON class. MODERATOR copies this String, not the class.
     */
    public static String PERSON = "person";

    public static String CATEGORY = "category";

    public static String HIGHLIGHT_ON_MAPS = "highlight_on_maps";

    public static String KM_DOZENT = "km_dozent";

    public static String KM_ART = "km_art";

    public static String KM_THEMENSCHWERPUNKT = "km_themenschwerpunkt";

    public static String ICON = "icon";

    public static String TRACK_UUID = "track_uuid";

    public static String MY_PLAN = "my_plan";

    public static String PREMIUM = "premium";

    public static String MEG_THUMB_IMAGE_FULL_URL = "meg_thumb_image_full_url";

    public static String MEG_HORIZONTAL_IMAGE_FULL_URL = "meg_horizontal_image_full_url";

    public static String MEG_DEFAULT_IMAGE_FULL_URL = "meg_default_image_full_url";

    public static String SHARING_CONTENT = "sharing_content";

    public static String RATING_LINK = "rating_link";

    public static String QUESTION_LINK = "question_link";

    public static String STREAMING_LINK = "streaming_link";

    public static String VOTING_LINK = "voting_link";

    /**
     * Copied by thirteen of the 23 nested classes. TRACK, MODERATOR, MAP_ANNOTATION,
     * EVENT_NEWS_ENCLOSURES, EVENT_NEWS, EVENT, EDGE, CONTACT_DETAIL, ANNOTATION and VERSION have
     * no ACCESS field.
     */
    public static String ACCESS = "access";

    public static String VALUE_FULL_URL = "value_full_url";

    public static String MORE_TAB_UUID = "more_tab_uuid";

    public static String MORE_TAB_LINK = "more_tab_link";

    public static String ENCLOSURE_URL = "enclosure_url";

    public static String READ = "read";

    public static String ITEM_ORDER = "item_order";

    public static String SHORT_NAME = "short_name";

    public static String LANGUAGE = "language";

    public static String MEGLINK = "meglink";

    public static String CENTROID = "centroid";

    public static String CENTROID_NORMALIZED = "centroid_normalized";

    public static String SVG_PATH = "svg_path";

    public static String SVG_PATH_NORMALIZED = "svg_path_normalized";

    public static String BOUNDING_BOX_NORMALIZED = "bounding_box_normalized";

    public static String NODE_A = "node_a";

    public static String NODE_B = "node_b";

    public static String DISTANCE = "distance";

    public static String NODE_TYPE = "node_type";

    public static String CLICKABLE = "clickable";

    public static String DISPLAY_AS_MAP = "display_as_map";

    public static String FIRST_PRODUCT_CATEGORY = "first_product_category";

    public static String ITEMS = "items";

    public static String DESCRIPTION_SECONDARY = "description_secondary";

    public static String SESSION_ORDER = "session_order";

    public static String PREVIEW_SESSION = "preview_session";

    /**
     * Copied by SESSION, PRODUCT_CATEGORY, PRODUCT, PERSON, LOCATION, DOCUMENT, BRAND and BOOTH.
     */
    public static String FIRST_LETTER = "first_letter";

    public static String RANK = "rank";

    public static String RECOMMENDATION_PRIORITY = "recommendation_priority";

    public static String PORTRAIT_IMAGE_FULL_URL = "portrait_image_full_url";

    public static String PORTRAIT_TEXT = "portrait_text";

    public static String PORTRAIT_SUMMARY = "portrait_summary";

    public static String SHARE = "share";

    public static String DOWNLOAD = "download";

    /**
     * Copied only by DOCUMENT. Like every value here, it equals its field name in lower case.
     */
    public static String PUBLIC = "public";

}
