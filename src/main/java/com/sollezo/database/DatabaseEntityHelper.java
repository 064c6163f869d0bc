/*
 * Translates loose entity names, menu item ids and alias values into one alias enum, maps those
 * aliases onto generated table entities, and builds SQL ORDER BY text for list queries. Each
 * string resolver matches case-insensitively against fixed spellings, and they differ in how far
 * they fold related kinds together: resolveToDatabaseEntity keeps them apart, while
 * resolveToEntity and resolveToTableEntity fold them toward the kind that owns the data.
 * resolveEntity and getTableName then turn an alias into the table name that the sort builders use
 * as a column prefix. The sort builders return comma-joined terms without the ORDER BY keyword,
 * with defaultSortOrder supplying the locale-aware collation tail, and the session sorts read the
 * current event's title-ordering setting on every call. getRelatedModeratorSortOrder is the only
 * method here that queries the database, building its order from the rows it reads.
 */
package com.sollezo.database;

import android.content.Context;
import android.database.Cursor;

import com.sollezo.R;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.database.generated.EntityColumns.Entities;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.listview.ListQueryProvider;

import java.util.ArrayList;
import java.util.List;

public class DatabaseEntityHelper {
    /**
     * Common key passed between the resolvers and sort builders below. NONE is the no-match result
     * of the string resolvers. In this class the plural members near the end are produced only by
     * resolveToDatabaseEntityToPlural, and resolveEntity maps none of them to a table, so they
     * yield null there.
     */
    public enum DatabaseEntityAliases {
        NONE,
        ATTENDEES,
        SCAN,
        SESSION,
        DOCUMENT,
        PRODUCT,
        PRODUCT_SPECIAL,
        BOOTH,
        SPEAKER,
        PERSON,
        PEOPLE,
        MODERATOR,
        RELATED_MODERATORS,
        TRACK,
        BOOTH_LOCATION,
        SESSION_LOCATION,
        EVENT_NEWS,
        EVENT_NEWS_ENCLOSURES,
        EVENT,
        MAP,
        MORE_TAB,
        VERSION,
        LOCATION,
        PRODUCT_CATEGORY,
        CONTACT_DETAIL,
        ANNOTATION,
        NODE,
        EDGE,
        TOP_SPONSOR,
        FAVORITES_ONLY,
        NOTES_ONLY,
        FAVORITES_AND_NOTES,
        FAVORITES,
        NOTES,
        MAP_ANNOTATION,
        BRAND,
        LISTS,
        SHORTEST_PATH,
        Conversation,
        Message,
        Meeting,
        Inbox,

        //The names in plural
        SESSIONS,
        SCANS,
        BRANDS,
        PAGES,
        DOCUMENTS,
        PRODUCTS,
        BOOTHS,
        LOCATIONS
    }


    /**
     * True when the text resolves to any alias other than NONE. resolveToDatabaseEntity(String)
     * returns NONE rather than null for null or unknown input, so the null check never decides the
     * result. For example, "Exhibitors" gives BOOTH and thus true, while "foo" gives NONE and
     * false.
     */
    public static boolean isEntity(String name) {
        DatabaseEntityAliases value = resolveToDatabaseEntity(name);
        return value != null && !value.name().equalsIgnoreCase(DatabaseEntityAliases.NONE.name());
    }

    /**
     * Maps a singular alias to its plural counterpart. PERSON and PEOPLE both go to PEOPLE, and
     * MORE_TAB goes to PAGES. Null stays null, and any alias without a case here, including those
     * already plural, comes back unchanged; for example, TRACK returns TRACK.
     */
    public static DatabaseEntityAliases resolveToDatabaseEntityToPlural(DatabaseEntityAliases entity) {
        if (entity == null) return null;
        switch (entity) {
            case SESSION:
                return DatabaseEntityAliases.SESSIONS;
            case DOCUMENT:
                return DatabaseEntityAliases.DOCUMENTS;
            case PRODUCT:
                return DatabaseEntityAliases.PRODUCTS;
            case BOOTH:
                return DatabaseEntityAliases.BOOTHS;
            case PEOPLE:
            case PERSON:
                return DatabaseEntityAliases.PEOPLE;
            case MORE_TAB:
                return DatabaseEntityAliases.PAGES;
            case LOCATION:
                return DatabaseEntityAliases.LOCATIONS;
            case BRAND:
                return DatabaseEntityAliases.BRANDS;
            case SCAN:
                return DatabaseEntityAliases.SCANS;
        }
        return entity;
    }

    /**
     * Compares the text case-insensitively against fixed spellings, and the first matching branch
     * wins. This resolver keeps related kinds apart: SPEAKER, MODERATOR and PERSON stay separate,
     * and TOP_SPONSOR stays separate from BOOTH. Null or unmatched text returns NONE, never null.
     */
    public static DatabaseEntityAliases resolveToDatabaseEntity(String entityString) {
        DatabaseEntityAliases resultEntity = DatabaseEntityAliases.NONE;
        if (entityString == null) return resultEntity;

        // This branch is checked before the favorites branches, so "notes" alone means NOTES_ONLY.
        // Plain "favorites" below means FAVORITES_AND_NOTES, and no spelling in this method yields
        // the FAVORITES or NOTES members.
        if (entityString.equalsIgnoreCase("notes") || entityString.equalsIgnoreCase("notes_only") || entityString.equalsIgnoreCase("notesonly")) {
            resultEntity = DatabaseEntityAliases.NOTES_ONLY;
        } else if (entityString.equalsIgnoreCase("favorites_only") || entityString.equalsIgnoreCase("favoritesonly") || entityString.equalsIgnoreCase("favoritesOnly")) {
            resultEntity = DatabaseEntityAliases.FAVORITES_ONLY;
        } else if (entityString.equalsIgnoreCase("favorites") || entityString.equalsIgnoreCase("favorites_and_notes") || entityString.equalsIgnoreCase("favoritesandnotes")) {
            resultEntity = DatabaseEntityAliases.FAVORITES_AND_NOTES;
        } else if (entityString.equalsIgnoreCase("news") || entityString.equalsIgnoreCase("event_news")) {
            resultEntity = DatabaseEntityAliases.EVENT_NEWS;
        } else if (entityString.equalsIgnoreCase("event_news_enclosures")) {
            resultEntity = DatabaseEntityAliases.EVENT_NEWS_ENCLOSURES;
        } else if (entityString.equalsIgnoreCase("booth") || entityString.equalsIgnoreCase("booths")
                || entityString.equalsIgnoreCase("exhibitor") || entityString.equalsIgnoreCase("exhibitors")) {
            // Exhibitor spellings share the booth alias with booth spellings.
            resultEntity = DatabaseEntityAliases.BOOTH;
        } else if (entityString.equalsIgnoreCase("top_sponsor") || entityString.equalsIgnoreCase("top_sponsors")) {
            resultEntity = DatabaseEntityAliases.TOP_SPONSOR;
        } else if (entityString.equalsIgnoreCase("map") || entityString.equalsIgnoreCase("maps")) {
            resultEntity = DatabaseEntityAliases.MAP;
        } else if (entityString.equalsIgnoreCase("location") || entityString.equalsIgnoreCase("locations")
                || entityString.equalsIgnoreCase("session_location") || entityString.equalsIgnoreCase("booth_location")) {
            // The session and booth location spellings collapse to LOCATION, so this method never
            // produces the SESSION_LOCATION or BOOTH_LOCATION members.
            resultEntity = DatabaseEntityAliases.LOCATION;
        } else if (entityString.equalsIgnoreCase("product") || entityString.equalsIgnoreCase("products")) {
            resultEntity = DatabaseEntityAliases.PRODUCT;
        } else if (entityString.equalsIgnoreCase("document") || entityString.equalsIgnoreCase("documents")) {
            resultEntity = DatabaseEntityAliases.DOCUMENT;
        } else if (entityString.equalsIgnoreCase("session") || entityString.equalsIgnoreCase("sessions")) {
            resultEntity = DatabaseEntityAliases.SESSION;
        } else if (entityString.equalsIgnoreCase("person") || entityString.equalsIgnoreCase("persons")
                || entityString.equalsIgnoreCase("people") || entityString.equalsIgnoreCase("related_moderators")) {
            // "related_moderators" resolves to PERSON, not RELATED_MODERATORS, while the speaker
            // and moderator spellings below keep their own aliases.
            resultEntity = DatabaseEntityAliases.PERSON;
        } else if (entityString.equalsIgnoreCase("speaker") || entityString.equalsIgnoreCase("speakers")) {
            resultEntity = DatabaseEntityAliases.SPEAKER;
        } else if (entityString.equalsIgnoreCase("moderator") || entityString.equalsIgnoreCase("moderators")) {
            resultEntity = DatabaseEntityAliases.MODERATOR;
        } else if (entityString.equalsIgnoreCase("track") || entityString.equalsIgnoreCase("tracks")) {
            resultEntity = DatabaseEntityAliases.TRACK;
        } else if (entityString.equalsIgnoreCase("more_tab") || entityString.equalsIgnoreCase("more_tab_item")
                || entityString.equalsIgnoreCase("more_tab_items") || entityString.equalsIgnoreCase("moretabitems")
                || entityString.equalsIgnoreCase("MoreTabItem") || entityString.equalsIgnoreCase("pages") || entityString.equalsIgnoreCase("page")
                || entityString.equalsIgnoreCase("newsfeeds") || entityString.equalsIgnoreCase("newsfeed")) {
            // Page and newsfeed spellings also land on MORE_TAB, alongside the more-tab spellings.
            resultEntity = DatabaseEntityAliases.MORE_TAB;
        } else if (entityString.equalsIgnoreCase("list") || entityString.equalsIgnoreCase("lists")) {
            resultEntity = DatabaseEntityAliases.LISTS;
        } else if (entityString.equalsIgnoreCase("brand") || entityString.equalsIgnoreCase("brands")) {
            resultEntity = DatabaseEntityAliases.BRAND;
        } else if (entityString.equalsIgnoreCase("category") || entityString.equalsIgnoreCase("product_category") || entityString.equalsIgnoreCase("product_categories") || entityString.equalsIgnoreCase("productcategories") || entityString.equalsIgnoreCase("categories")) {
            resultEntity = DatabaseEntityAliases.PRODUCT_CATEGORY;
        } else if (entityString.equalsIgnoreCase("attendee") || entityString.equalsIgnoreCase("attendees")) {
            resultEntity = DatabaseEntityAliases.ATTENDEES;
        } else if (entityString.equalsIgnoreCase("scan") || entityString.equalsIgnoreCase("scans") || entityString.equalsIgnoreCase("coscans")
                || entityString.equalsIgnoreCase("coscan") || entityString.equalsIgnoreCase("co_scans") || entityString.equalsIgnoreCase("co_scan")) {
            // Every co-scan spelling, with or without an underscore, counts as SCAN.
            resultEntity = DatabaseEntityAliases.SCAN;
        }
        return resultEntity;
    }

    /**
     * Resolves text like resolveToDatabaseEntity, but first folds some kinds onto the alias that
     * holds their content: enclosures onto EVENT_NEWS, top sponsors onto BOOTH, every location
     * spelling onto MAP, and speakers and moderators onto PERSON. Everything else falls through
     * unchanged; for example, "tracks" still gives TRACK and "foo" gives NONE.
     */
    public static DatabaseEntityAliases resolveToEntity(String entityString) {
        DatabaseEntityAliases resultEntity = DatabaseEntityAliases.NONE;
        if (entityString == null) {
            return resultEntity;
        }

        if (entityString.equalsIgnoreCase("event_news_enclosures")) {
            return DatabaseEntityAliases.EVENT_NEWS;
        }
        if (entityString.equalsIgnoreCase("top_sponsor") || entityString.equalsIgnoreCase("top_sponsors")) {
            return DatabaseEntityAliases.BOOTH;
        }
        if (entityString.equalsIgnoreCase("location") || entityString.equalsIgnoreCase("locations")
                || entityString.equalsIgnoreCase("session_location") || entityString.equalsIgnoreCase("booth_location")) {
            // Unlike resolveToTableEntity, which sends these spellings to LOCATION, this method
            // returns MAP. resolveEntity later maps both MAP and LOCATION to the same LOCATION
            // table.
            return DatabaseEntityAliases.MAP;
        }
        if (entityString.equalsIgnoreCase("person") || entityString.equalsIgnoreCase("persons")
                || entityString.equalsIgnoreCase("people") || entityString.equalsIgnoreCase("related_moderators")
                || entityString.equalsIgnoreCase("speaker") || entityString.equalsIgnoreCase("speakers")
                || entityString.equalsIgnoreCase("moderator") || entityString.equalsIgnoreCase("moderators")) {
            return DatabaseEntityAliases.PERSON;
        }
        return resolveToDatabaseEntity(entityString);
    }

    /**
     * Maps a navigation menu item id to the alias whose list it opens. The speaker and person ids
     * share PERSON, and the exhibitor and top-sponsor ids share BOOTH. Any id not tested here
     * throws NullPointerException with the id in its message, so this method never returns null.
     */
    public static DatabaseEntityAliases resolveToDatabaseEntity(int entityId) {
        DatabaseEntityAliases entity = null;
        if (entityId == R.id.menu_section_your_event_sessions) {
            entity = DatabaseEntityAliases.SESSION;
        } else if (entityId == R.id.menu_section_your_event_speakers || entityId == R.id.menu_section_meg_persons) {
            entity = DatabaseEntityAliases.PERSON;
        } else if (entityId == R.id.menu_section_your_event_exhibitors || entityId == R.id.menu_section_your_event_top_sponsors) {
            entity = DatabaseEntityAliases.BOOTH;
        } else if (entityId == R.id.menu_section_your_event_products) {
            entity = DatabaseEntityAliases.PRODUCT;
        } else if (entityId == R.id.menu_section_your_event_documents) {
            entity = DatabaseEntityAliases.DOCUMENT;
        } else if (entityId == R.id.menu_section_your_event_categories) {
            entity = DatabaseEntityAliases.PRODUCT_CATEGORY;
        } else {
            throw new NullPointerException("ResolveToDatabaseEntity: error entity not found for input " + entityId);
        }
        return entity;
    }

    /**
     * Maps an alias to the generated table entity that stores it, with several aliases sharing one
     * table. SPEAKER, PEOPLE and RELATED_MODERATORS use PERSON; MAP and SESSION_LOCATION use
     * LOCATION; TOP_SPONSOR uses BOOTH; PRODUCT_SPECIAL uses PRODUCT. Null, NONE, the favorites
     * and notes aliases, Conversation, Message, Meeting, Inbox and every plural alias give null.
     */
    public static Entities resolveEntity(DatabaseEntityAliases entity) {
        if (entity == null) return null;

        Entities entities = null;
        switch (entity) {
            case NONE:
                break;
            case SESSION:
                entities = EntityColumns.Entities.SESSION;
                break;
            case BOOTH:
                entities = EntityColumns.Entities.BOOTH;
                break;
            case PERSON:
            case SPEAKER:
            case PEOPLE:
            case RELATED_MODERATORS:
                entities = EntityColumns.Entities.PERSON;
                break;
            case EVENT:
                entities = EntityColumns.Entities.EVENT;
                break;
            case EVENT_NEWS_ENCLOSURES:
                entities = EntityColumns.Entities.EVENT_NEWS_ENCLOSURES;
                break;
            case EVENT_NEWS:
                entities = EntityColumns.Entities.EVENT_NEWS;
                break;
            case BOOTH_LOCATION:
                entities = EntityColumns.Entities.BOOTH_LOCATION;
                break;
            case MAP:
            case SESSION_LOCATION:
            case LOCATION:
                entities = EntityColumns.Entities.LOCATION;
                break;
            case MODERATOR:
                entities = EntityColumns.Entities.MODERATOR;
                break;
            case VERSION:
                entities = EntityColumns.Entities.VERSION;
                break;
            case PRODUCT:
            case PRODUCT_SPECIAL:
                entities = EntityColumns.Entities.PRODUCT;
                break;
            case PRODUCT_CATEGORY:
                entities = EntityColumns.Entities.PRODUCT_CATEGORY;
                break;
            case CONTACT_DETAIL:
                entities = EntityColumns.Entities.CONTACT_DETAIL;
                break;
            case TOP_SPONSOR:
                entities = EntityColumns.Entities.BOOTH;
                break;
            case ANNOTATION:
                entities = EntityColumns.Entities.ANNOTATION;
                break;
            case NODE:
                entities = EntityColumns.Entities.NODE;
                break;
            case EDGE:
                entities = EntityColumns.Entities.EDGE;
                break;
            case DOCUMENT:
                entities = EntityColumns.Entities.DOCUMENT;
                break;
            case MORE_TAB:
                entities = EntityColumns.Entities.MORE_TAB;
                break;
            case MAP_ANNOTATION:
                entities = EntityColumns.Entities.MAP_ANNOTATION;
                break;
            case BRAND:
                entities = EntityColumns.Entities.BRAND;
                break;
            case LISTS:
                entities = EntityColumns.Entities.LISTS;
                break;
            case SHORTEST_PATH:
                entities = EntityColumns.Entities.SHORTEST_PATH;
                break;
            case SCAN:
                entities = EntityColumns.Entities.SCAN;
                break;
            case ATTENDEES:
                entities = EntityColumns.Entities.ATTENDEES;
                break;
            case TRACK:
                entities = EntityColumns.Entities.TRACK;
                break;
        }
        return entities;
    }

    /**
     * Returns the table entity's enum name, which the sort builders use as a column prefix, or
     * null when resolveEntity has no table for the alias. For example, SPEAKER gives "PERSON"
     * because it resolves to the PERSON constant.
     */
    public static String getTableName(DatabaseEntityAliases entity) {
        Entities databaseEntity = resolveEntity(entity);
        return databaseEntity != null ? databaseEntity.name() : null;
    }

    /**
     * Resolves text straight to the alias whose table holds it, folding spellings harder than
     * resolveToDatabaseEntity. News and enclosures go to EVENT_NEWS, top sponsors to BOOTH, maps
     * and every location spelling to LOCATION, and speakers and moderators to PERSON. Kinds with
     * no branch here, such as tracks, scans, attendees, notes and favorites, return NONE.
     */
    public static DatabaseEntityAliases resolveToTableEntity(String entityString) {
        DatabaseEntityAliases resultEntity = DatabaseEntityAliases.NONE;
        if (entityString == null) return resultEntity;

        if (entityString.equalsIgnoreCase("news") || entityString.equalsIgnoreCase("event_news") || entityString.equalsIgnoreCase("event_news_enclosures")) {
            resultEntity = DatabaseEntityAliases.EVENT_NEWS;
        } else if (entityString.equalsIgnoreCase("booth") || entityString.equalsIgnoreCase("booths")
                || entityString.equalsIgnoreCase("exhibitor") || entityString.equalsIgnoreCase("exhibitors")
                || entityString.equalsIgnoreCase("top_sponsor") || entityString.equalsIgnoreCase("top_sponsors")) {
            resultEntity = DatabaseEntityAliases.BOOTH;
        } else if (entityString.equalsIgnoreCase("map") || entityString.equalsIgnoreCase("maps")
                || entityString.equalsIgnoreCase("location") || entityString.equalsIgnoreCase("locations")
                || entityString.equalsIgnoreCase("session_location") || entityString.equalsIgnoreCase("booth_location")) {
            resultEntity = DatabaseEntityAliases.LOCATION;
        } else if (entityString.equalsIgnoreCase("product") || entityString.equalsIgnoreCase("products")) {
            resultEntity = DatabaseEntityAliases.PRODUCT;
        } else if (entityString.equalsIgnoreCase("document") || entityString.equalsIgnoreCase("documents")) {
            resultEntity = DatabaseEntityAliases.DOCUMENT;
        } else if (entityString.equalsIgnoreCase("session") || entityString.equalsIgnoreCase("sessions")) {
            resultEntity = DatabaseEntityAliases.SESSION;
        } else if (entityString.equalsIgnoreCase("person") || entityString.equalsIgnoreCase("persons")
                || entityString.equalsIgnoreCase("people") || entityString.equalsIgnoreCase("related_moderators")
                || entityString.equalsIgnoreCase("speaker") || entityString.equalsIgnoreCase("speakers")
                || entityString.equalsIgnoreCase("moderator") || entityString.equalsIgnoreCase("moderators")) {
            resultEntity = DatabaseEntityAliases.PERSON;
        } else if (entityString.equalsIgnoreCase("more_tab") || entityString.equalsIgnoreCase("more_tab_item")
                || entityString.equalsIgnoreCase("more_tab_items") || entityString.equalsIgnoreCase("moretabitems")
                || entityString.equalsIgnoreCase("MoreTabItem") || entityString.equalsIgnoreCase("pages") || entityString.equalsIgnoreCase("page")
                || entityString.equalsIgnoreCase("newsfeeds") || entityString.equalsIgnoreCase("newsfeed")) {
            resultEntity = DatabaseEntityAliases.MORE_TAB;
        } else if (entityString.equalsIgnoreCase("list") || entityString.equalsIgnoreCase("lists")) {
            resultEntity = DatabaseEntityAliases.LISTS;
        } else if (entityString.equalsIgnoreCase("brand") || entityString.equalsIgnoreCase("brands")) {
            resultEntity = DatabaseEntityAliases.BRAND;
        } else if (entityString.equalsIgnoreCase("category") || entityString.equalsIgnoreCase("product_category") || entityString.equalsIgnoreCase("product_categories") || entityString.equalsIgnoreCase("productcategories") || entityString.equalsIgnoreCase("categories")) {
            resultEntity = DatabaseEntityAliases.PRODUCT_CATEGORY;
        }
        return resultEntity;
    }

    /**
     * Builds the session ORDER BY text used when no other sort is asked for. Higher
     * PREVIEW_SESSION values come first, then start time, then tie-breakers whose order depends on
     * the event's title-ordering setting, which is read at call time.
     */
    public static String getDefaultSessionSort() {
        String sort;
        sort = Entities.SESSION + "." + EntityColumns.PREVIEW_SESSION + " DESC" + ", ";

        // With title ordering on, sessions at the same start time sort by first letter and title
        // before location. With it off, location comes before first letter and title.
        if (CurrentEventConfigurationProvider.isSessionOrderByTitleEnabled()) {
            sort += Entities.SESSION + "." + EntityColumns.START_TIME_EPOCH + " ASC" + ", ";
            sort += " upper(" + Entities.SESSION + "." + EntityColumns.FIRST_LETTER + ")" + defaultSortOrder() + ", ";
            sort += " upper(" + Entities.SESSION + "." + EntityColumns.TITLE + ")" + defaultSortOrder() + ", ";
            // Putting length() before upper() orders location titles by length first. So "Room 9"
            // (6 characters) sorts ahead of "Room 10" (7 characters), where plain text order would
            // put it after. This term ends the clause, so it has no trailing comma.
            sort += " length(" + Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + "), " + " upper(" + Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + ")" + defaultSortOrder();
        } else {
            sort += Entities.SESSION + "." + EntityColumns.START_TIME_EPOCH + " ASC" + ", ";
            sort += " length(" + Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + "), " + " upper(" + Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + ")" + defaultSortOrder() + ", "
                    + " upper(" + Entities.SESSION + "." + EntityColumns.FIRST_LETTER + ")" + defaultSortOrder() + ", ";
            sort += " upper(" + Entities.SESSION + "." + EntityColumns.TITLE + ")" + defaultSortOrder();
        }
        return sort;
    }

    /**
     * Builds the session ORDER BY text for a chosen sort column. Null, or any value not matched
     * below, returns the default session sort. Each branch appends comma-terminated terms. The
     * shared tail then adds start time where allowed and ends with the title and location
     * tie-breakers, whose last term carries no comma.
     */
    public static String getSessionSortByRank(String sortBy) {
        String sort = "";
        if (sortBy == null) {
            return getDefaultSessionSort();
        }

        //Start time is added as a later order unless sorting by first letter or preview session
        boolean addStartTime = false;

        // When addStartTime is true, the START_TIME_EPOCH term appended after the branches is
        // skipped.
        if (sortBy.equalsIgnoreCase(EntityColumns.PREVIEW_SESSION) || sortBy.equalsIgnoreCase(EntityColumns.FIRST_LETTER)) {
            addStartTime = true;
        }
        //OrderBy preview session first unless sorting by PREVIEW_SESSION OR RECOMMENDED OR FIRSTLETTER
        if (!sortBy.equalsIgnoreCase(EntityColumns.PREVIEW_SESSION) & !sortBy.equalsIgnoreCase(EntityColumns.RECOMMENDED) & !sortBy.equalsIgnoreCase(EntityColumns.FIRST_LETTER)) {
            sort += Entities.SESSION + "." + EntityColumns.PREVIEW_SESSION + " DESC" + ", ";
        }

        // Recommended order sorts by rank ascending, then by start time from the shared tail. With
        // title ordering off, the result runs "…RANK ASC, …START_TIME_EPOCH ASC,
        // length(…LOCATION_TITLE), upper(…LOCATION_TITLE) COLLATE LOCALIZED ASC, …", with no
        // preview term in front.
        if (sortBy.equalsIgnoreCase(EntityColumns.RECOMMENDED)) {
            sort += Entities.SESSION + "." + EntityColumns.RANK + " ASC" + ", ";
        } else if (sortBy.equalsIgnoreCase(EntityColumns.START_TIME_EPOCH)) {
            // A start-time sort goes by day, then time of day, then rank. The shared tail then
            // adds START_TIME_EPOCH as one more key.
            sort += Entities.SESSION + "." + EntityColumns.START_DAY_EPOCH + " ASC" + ", ";
            sort += Entities.SESSION + "." + EntityColumns.START_TIME + " ASC" + ", ";
            sort += Entities.SESSION + "." + EntityColumns.RANK + " ASC" + ", ";
        } else if (sortBy.equalsIgnoreCase(EntityColumns.SESSION.START_DAY_EPOCH)) {
            // A day-only sort orders the sessions within one day by rank, and only then by the
            // start time added below.
            sort += Entities.SESSION + "." + EntityColumns.START_DAY_EPOCH + " ASC" + ", ";
            sort += Entities.SESSION + "." + EntityColumns.RANK + " ASC" + ", ";
        } else if (sortBy.equalsIgnoreCase(EntityColumns.FIRST_LETTER)) {
            // A first-letter sort goes by letter in localized order, then by rank, and no
            // start-time term follows.
            sort += " upper(" + Entities.SESSION + "." + EntityColumns.FIRST_LETTER + ")" + defaultSortOrder() + ", ";
            sort += Entities.SESSION + "." + EntityColumns.RANK + " ASC" + ", ";
            addStartTime = true;
        } else if (sortBy.equalsIgnoreCase(EntityColumns.PREVIEW_SESSION)) {
            // A preview sort gets no leading preview term, so rank leads, then first letter, with
            // no start-time term.
            sort += Entities.SESSION + "." + EntityColumns.RANK + " ASC" + ", ";
            sort += " upper(" + Entities.SESSION + "." + EntityColumns.FIRST_LETTER + ")" + defaultSortOrder() + ", ";
            addStartTime = true;
        } else {
            // Unknown sort keys drop the text built so far and use the default session sort.
            return getDefaultSessionSort();
        }
        if (!addStartTime) {
            sort += Entities.SESSION + "." + EntityColumns.START_TIME_EPOCH + " ASC" + ", ";
        }

        // This is the same tail as in getDefaultSessionSort: the setting decides whether title or
        // location breaks ties first, and the final term has no trailing comma.
        if (CurrentEventConfigurationProvider.isSessionOrderByTitleEnabled()) {
            sort += " upper(" + Entities.SESSION + "." + EntityColumns.FIRST_LETTER + ")" + defaultSortOrder() + ", ";
            sort += " upper(" + Entities.SESSION + "." + EntityColumns.TITLE + ")" + defaultSortOrder() + ", ";
            sort += " length(" + Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + "), " + " upper(" + Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + ")" + defaultSortOrder();
        } else {

            sort += " length(" + Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + "), " + " upper(" + Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + ")" + defaultSortOrder() + ", ";
            sort += " upper(" + Entities.SESSION + "." + EntityColumns.FIRST_LETTER + ")" + defaultSortOrder() + ", ";
            sort += " upper(" + Entities.SESSION + "." + EntityColumns.TITLE + ")" + defaultSortOrder();
        }

        return sort;
    }

    /**
     * Session ORDER BY for an explicit per-session order. Preview sessions come first, then start
     * time, then SESSION_ORDER among sessions that start together. The same setting-dependent tail
     * as the other session sorts follows.
     */
    public static String getSessionSortByOrder() {
        String sort = "";
        sort += Entities.SESSION + "." + EntityColumns.PREVIEW_SESSION + " DESC" + ", ";
        sort += Entities.SESSION + "." + EntityColumns.START_TIME_EPOCH + " ASC" + ", ";
        sort += Entities.SESSION + "." + EntityColumns.SESSION_ORDER + " ASC" + ", ";
        if (CurrentEventConfigurationProvider.isSessionOrderByTitleEnabled()) {
            sort += " upper(" + Entities.SESSION + "." + EntityColumns.FIRST_LETTER + ")" + defaultSortOrder() + ", ";
            sort += " upper(" + Entities.SESSION + "." + EntityColumns.TITLE + ")" + defaultSortOrder() + ", ";
            sort += " length(" + Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + "), " + " upper(" + Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + ")" + defaultSortOrder();
        } else {

            sort += " length(" + Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + "), " + " upper(" + Entities.SESSION + "." + EntityColumns.LOCATION_TITLE + ")" + defaultSortOrder() + ", ";
            sort += " upper(" + Entities.SESSION + "." + EntityColumns.FIRST_LETTER + ")" + defaultSortOrder() + ", ";
            sort += " upper(" + Entities.SESSION + "." + EntityColumns.TITLE + ")" + defaultSortOrder();
        }
        return sort;
    }

    /**
     * Returns the standard ORDER BY text for an alias's list. It returns null for null, MODERATOR,
     * RELATED_MODERATORS and any alias without a case here, such as NONE or SCAN. Terms that use
     * defaultSortOrder rely on its leading space to separate the column from COLLATE.
     */
    public static String getSortOrder(DatabaseEntityAliases entity) {
        String sortOrder = null;
        if (entity != null) {
            switch (entity) {
                case SESSION:
                    sortOrder = getDefaultSessionSort();
                    break;
                case TRACK:
                    // Tracks follow their explicit TRACK_ORDER, and the title breaks ties.
                    sortOrder = getTableName(DatabaseEntityAliases.TRACK) + "." + EntityColumns.TRACK.TRACK_ORDER + " ASC, " + getTableName(DatabaseEntityAliases.TRACK) + "." + EntityColumns.TITLE + defaultSortOrder();
                    break;
                case BOOTH:
                case TOP_SPONSOR:
                    // Booth terms compare columns without upper(), so case handling is left to the
                    // localized collation. UUID comes last to separate booths that have the same
                    // letter and title.
                    sortOrder = Entities.BOOTH + "." + EntityColumns.FIRST_LETTER + defaultSortOrder() + ", "
                            + Entities.BOOTH + "." + EntityColumns.TITLE + defaultSortOrder() + ", "
                            + Entities.BOOTH + "." + EntityColumns.UUID + defaultSortOrder();
                    break;
                case DOCUMENT:
                    // The first letter is upper-cased but has no collation clause, and the title
                    // term names its column without a table prefix.
                    sortOrder = "upper(" + getTableName(DatabaseEntityAliases.DOCUMENT) + "." + EntityColumns.FIRST_LETTER + ")" + ", " + EntityColumns.TITLE + defaultSortOrder();
                    break;

                case PRODUCT:
                    sortOrder = "upper(" + getTableName(DatabaseEntityAliases.PRODUCT) + "." + EntityColumns.TITLE + ") " + defaultSortOrder();
                    break;

                case PERSON:
                case SPEAKER:
                case PEOPLE:
                    // People sort by first letter, then last name, then first name, with ROW_TOP
                    // and UUID as the final tie-breakers. Every term is upper-cased and localized.
                    sortOrder = "upper(" + getTableName(DatabaseEntityAliases.PERSON) + "." + EntityColumns.FIRST_LETTER + ") " + defaultSortOrder() + ", " +
                            "upper(" + getTableName(DatabaseEntityAliases.PERSON) + "." + EntityColumns.LAST_NAME + ")" + defaultSortOrder() + ", " +
                            "upper(" + getTableName(DatabaseEntityAliases.PERSON) + "." + EntityColumns.FIRST_NAME + ")" + defaultSortOrder() + ", " +
                            "upper(" + getTableName(DatabaseEntityAliases.PERSON) + "." + EntityColumns.ROW_TOP + ")" + defaultSortOrder() + ", " +
                            "upper(" + getTableName(DatabaseEntityAliases.PERSON) + "." + EntityColumns.UUID + ")" + defaultSortOrder();
                    break;
                case BOOTH_LOCATION:
                    // Booth numbers are compared as upper-cased text, so "B10" sorts before "B2".
                    sortOrder = "upper(" + getTableName(DatabaseEntityAliases.BOOTH_LOCATION) + "." + EntityColumns.BOOTH_NUMBER + ") ASC ";
                    break;

                case MORE_TAB:
                    // Only the item order column is used, with SQLite's default ascending
                    // direction.
                    sortOrder = EntityColumns.ITEM_ORDER;
                    break;
                case LOCATION:
                case MAP:
                case SESSION_LOCATION:
                    // Multiplying MAPFLOOR by 1 makes SQLite compare floors as numbers, so floor
                    // "2" comes before "10" instead of after it. getTableName(MAP) resolves to the
                    // LOCATION table, which all three aliases share.
                    sortOrder = getTableName(DatabaseEntityAliases.MAP) + "." + EntityColumns.MAPFLOOR + " * 1, " +
                            getTableName(DatabaseEntityAliases.MAP) + "." + EntityColumns.LOWER_SHORT + " ASC";
                    break;
                case BRAND:
                    sortOrder = Entities.BRAND + "." + EntityColumns.NAME + defaultSortOrder();
                    break;
                case LISTS:
                    sortOrder = EntityColumns.TITLE + defaultSortOrder();
                    break;
                case PRODUCT_CATEGORY:
                    sortOrder = getTableName(DatabaseEntityAliases.PRODUCT_CATEGORY) + "." + EntityColumns.FIRST_LETTER + defaultSortOrder() + ", " + getTableName(DatabaseEntityAliases.PRODUCT_CATEGORY) + "." + EntityColumns.TITLE + defaultSortOrder();
                    break;
                case PRODUCT_SPECIAL:
                    // Special products come from the PRODUCT table, with higher PREMIUM values
                    // first and then by title.
                    sortOrder = getTableName(DatabaseEntityAliases.PRODUCT_SPECIAL) + "." + EntityColumns.PREMIUM + " DESC" + ", " + getTableName(DatabaseEntityAliases.PRODUCT_SPECIAL) + "." + EntityColumns.TITLE + defaultSortOrder();
                    break;
                case RELATED_MODERATORS:
                case MODERATOR:
                    break;

            }
        }
        return sortOrder;
    }

    /*
    * Return custom sort order for table ranked recommended event.
    * sessions, booths, products, persons, documents
    *
    * */
    public static String getRecommendedSortOrder(DatabaseEntityAliases entity) {
        // Only SESSION and the two booth aliases get an order of their own here. Every other
        // listed alias takes its standard order from getSortOrder, and any alias not listed, such
        // as NONE or SCAN, returns null.
        String sortOrder = null;
        if (entity != null) {
            switch (entity) {
                case SESSION:
                    sortOrder = getSessionSortByRank(EntityColumns.RECOMMENDED);
                    break;
                case BOOTH:
                case TOP_SPONSOR:
                    // These are the same keys as the booth order in getSortOrder, with higher
                    // RECOMMENDATION_PRIORITY values placed in front.
                    sortOrder = Entities.BOOTH + "." + EntityColumns.RECOMMENDATION_PRIORITY + " DESC" + ", " + Entities.BOOTH + "." + EntityColumns.FIRST_LETTER + defaultSortOrder() + ", "
                            + Entities.BOOTH + "." + EntityColumns.TITLE + defaultSortOrder() + ", "
                            + Entities.BOOTH + "." + EntityColumns.UUID + defaultSortOrder();
                    break;
                case DOCUMENT:
                case PRODUCT:
                case PERSON:
                case SPEAKER:
                case PEOPLE:
                case MORE_TAB:
                case LOCATION:
                case BRAND:
                case LISTS:
                case BOOTH_LOCATION:
                case CONTACT_DETAIL:
                case SESSION_LOCATION:
                case MAP:
                case MAP_ANNOTATION:
                case PRODUCT_SPECIAL:
                case MODERATOR:
                case RELATED_MODERATORS:
                case PRODUCT_CATEGORY:
                case TRACK:
                    // getSortOrder returns null for MODERATOR and RELATED_MODERATORS, so those
                    // aliases still end up with no sort even though they are listed here.
                    sortOrder = getSortOrder(entity);
                    break;

            }
        }
        return sortOrder;
    }

    /**
     * create order by case of data value of column
     * Return custom sort order for related moderator category tab
     */
    public static String getRelatedModeratorSortOrder(Context context, ListQueryProvider provider) {
        // Builds a CASE expression that orders rows by the position at which each moderator
        // category is first seen. Returns null when the query gives no cursor, no rows, or only
        // null categories.
        String column = EntityColumns.MODERATOR + "." + EntityColumns.CATEGORY;
        // The query runs through a new ListQueryProvider built from provider, with its projection
        // narrowed to the single category column.
        ListQueryProvider cursorProvider = new ListQueryProvider(provider);
        cursorProvider.projection = new String[]{column};
        Cursor cursor = DBQueriesProvider.getQueryForListQueryProvider(context, cursorProvider, null, null).toCursor(context);
        if (cursor == null) {
            return null;
        }
        // A cursor with no rows is closed and null is returned, so no clause is built.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        // moveToFirst above has already moved onto the first row, so the cursor is rewound to
        // before it. Otherwise the loop's first moveToNext would skip that row.
        cursor.moveToPosition(-1);
        int categoryInt = 0;
        List<String> categories = new ArrayList<>();
        String categoryCase = "case ";
        while (cursor.moveToNext()) {
            String categoryName = cursor.getString(cursor.getColumnIndex(EntityColumns.CATEGORY));
            // Null and repeated categories are skipped, so each distinct name gets the next number
            // in order of first appearance. For example, rows Panel, Chair, Panel give "when … =
            // 'Panel' then 1 when … = 'Chair' then 2".
            if (categoryName != null && !categories.contains(categoryName)) {
                categories.add(categoryName);
                categoryInt = categoryInt + 1;
                // quotes in the value are doubled so it stays a single SQL literal
                categoryCase = categoryCase.concat("" + " when " + column + " = '" + categoryName.replace("'", "''") + "' then " + Integer.toString(categoryInt));
            }
        }
        // Rows whose category matches no WHEN, including rows with a null category, get NULL from
        // the CASE, and SQLite sorts NULL before all numbers in ascending order.
        categoryCase = categoryCase.concat(" end ASC ");
        cursor.close();
        // When no category was non-null, the CASE would have no WHEN arms, so null is returned
        // instead.
        if (categories.isEmpty()) {
            return null;
        }
        return categoryCase;
    }

    /**
     * Collation tail appended to text sort terms. LOCALIZED is the Android SQLite collation that
     * compares text by the device locale. The leading space lets callers append it directly after
     * a column or expression.
     */
    public static String defaultSortOrder() {
        return " COLLATE LOCALIZED ASC";
    }

}
