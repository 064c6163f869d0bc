/*
 * Builds the query descriptions that fill each section of a detail screen from a section type
 * string and the entity and UUID carried by a Meglink. getQueryForDetailViewSection picks one
 * builder per section type, and each builder fills a fresh ListQueryProvider with some of these:
 * query text, entity, projection, join, sort order, section column and filter column. Wherever
 * this class itself puts a UUID into SQL, it first passes through sqlLiteral. A few builders store
 * a whole SELECT statement in query, while most store only a condition and name the table through
 * the entity field. The related-item builders pass their condition through
 * DBQueriesProvider.getAccessQuery, and the class keeps no state between calls.
 */
package com.sollezo.detailview;

import android.content.Context;
import android.text.TextUtils;

import com.sollezo.database.ContactDetail;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DBQuery;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.database.generated.EntityColumns.BOOTH;
import com.sollezo.database.generated.EntityColumns.LOCATION;
import com.sollezo.database.generated.EntityColumns.MODERATOR;
import com.sollezo.database.generated.EntityColumns.PERSON;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.meglinks.Meglink;

/**
 * Helper class for creating {@link ListQueryProvider} instance based on {@link Meglink}
 */
public class DetailViewSectionQueryFactory {

    /**
     * Dispatches on meglinkType, which must not be null because equals is called on it. Most types
     * match exactly, but the six related-session types match ignoring case, so "Related_Sessions"
     * also works. "note" and "share" get the same query. A type that matches no branch falls
     * through to return null, so callers must handle a missing query.
     */
    public static ListQueryProvider getQueryForDetailViewSection(Context context, String meglinkType, Meglink meglink) {
        DatabaseEntityAliases databaseEntity = meglink.getEntity();
        String uuid = meglink.getUuid();
        if (meglinkType.equals("header")) {
            return selectHeaderByUuid(databaseEntity, uuid);
        } else if (meglinkType.equals("note")) {
            return selectByUuidWithTitle(databaseEntity, uuid);
        } else if (meglinkType.equals("share")) {
            return selectByUuidWithTitle(databaseEntity, uuid);
        } else if (meglinkType.equals("art")) {
            return queryArt(databaseEntity, uuid);
        } else if (meglinkType.equals("dozent")) {
            return queryDozent(databaseEntity, uuid);
        } else if (meglinkType.equals("themenschwerpunkte")) {
            return queryThemenschwerpunkte(databaseEntity, uuid);
        } else if (meglinkType.equals("session_type")) {
            return querySessionType(databaseEntity, uuid);
        } else if (meglinkType.equals("date_and_time")) {
            return selectDateAndTimeByUuid(databaseEntity, uuid);
        } else if (meglinkType.equals("description") || meglinkType.equals("description_web") || meglinkType.equals("news_description")) {
            return queryDescription(databaseEntity, uuid);
        } else if (meglinkType.equals("contact_details")) {
            // Comparing enum names ignoring case works here as plain enum equality. Attendees get
            // a ready-made query from DBQueriesProvider, and every other entity goes through
            // ContactDetail.
            if (databaseEntity.name().equalsIgnoreCase(DatabaseEntityAliases.ATTENDEES.name()))
                return attendeeContactDetailsQuery(uuid);
            else
                return queryContactDetails(databaseEntity, uuid);
        } else if (meglinkType.equalsIgnoreCase("all_related_sessions")) {
            // The three flags are isAllRelated, isPreview and isSubSession in that order. For
            // example, "related_sub_preview_sessions" passes (false, true, true).
            return queryRelatedSessions(context, databaseEntity, uuid, true, false, false);
        } else if (meglinkType.equalsIgnoreCase("all_related_preview_sessions")) {
            return queryRelatedSessions(context, databaseEntity, uuid, true, true, false);
        } else if (meglinkType.equalsIgnoreCase("related_sessions")) {
            return queryRelatedSessions(context, databaseEntity, uuid, false, false, false);
        } else if (meglinkType.equalsIgnoreCase("related_sub_sessions")) {
            return queryRelatedSessions(context, databaseEntity, uuid, false, false, true);
        } else if (meglinkType.equalsIgnoreCase("related_preview_sessions")) {
            return queryRelatedSessions(context, databaseEntity, uuid, false, true, false);
        } else if (meglinkType.equalsIgnoreCase("related_sub_preview_sessions")) {
            return queryRelatedSessions(context, databaseEntity, uuid, false, true, true);
        } else if (meglinkType.equals("related_people")) {
            return getQueryProviderForRelatedPeopleSection(context, databaseEntity, uuid);
        } else if (meglinkType.equals("related_contact_person")) {
            return queryRelatedContactPerson(context, databaseEntity, uuid);
        } else if (meglinkType.equals("related_parent_session")) {
            return queryRelatedParentSession(context, databaseEntity, uuid);
        } else if (meglinkType.equals("related_companies")) {
            return queryRelatedCompanies(context, databaseEntity, uuid);
        } else if (meglinkType.equals("related_brands")) {
            return queryRelatedBrands(context, databaseEntity, uuid);
        } else if (meglinkType.equals("related_documents")) {
            return queryRelatedDocuments(context, databaseEntity, uuid);
        } else if (meglinkType.equals("related_products")){
            // The Meglink entity is not passed on: the UUID is always matched against the product
            // BOOTH column.
            return queryRelatedProducts(context, uuid);
        } else if (meglinkType.equals("locations")) {
            return queryLocations(context, databaseEntity, uuid);
        } else if (meglinkType.equals("related_categories")) {
            return queryRelatedCategories(context, databaseEntity, uuid);
        } else if (meglinkType.equals("survey")) {
            return querySurvey(databaseEntity, uuid);
        } else if (meglinkType.equals("networking_buttons")){
            return selectByUuidForNetworking(databaseEntity, uuid);
        } else if (meglinkType.equals("opt_in_out")){
            return selectByUuid(databaseEntity, uuid);
        } else if (meglinkType.equals("about_me")){
            return selectAboutMe(databaseEntity, uuid);
        } else if (meglinkType.equals("tags")){
            return selectTags(databaseEntity, uuid);
        } else if (meglinkType.equals("about_my_company")){
            return selectAboutMyCompany(databaseEntity, uuid);
        } else if (meglinkType.equals("news_header")) {
            return queryNewsHeader(uuid);
        } else if (meglinkType.equals("news_link")) {
            return queryNewsLink(uuid);
        } else if (meglinkType.equals("news_enclosures")) {
            return queryNewsEnclosures(uuid);
        } else if (meglinkType.equals("company_portrait")) {
            return queryCompanyPortrait(uuid);
        }


        return null;
    }

    /**
     * String.valueOf turns a null value into the text "null", so a null UUID becomes the quoted
     * literal 'null' rather than SQL NULL. sqlEscapeString wraps the text in single quotes and
     * doubles any embedded quote, so ab'c becomes 'ab''c'.
     */
    private static String sqlLiteral(String value) {
        return android.database.DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Stores a complete SELECT * statement in query instead of a bare condition, and leaves entity
     * and sortOrder unset. Because the escaped UUID is passed as a format argument rather than
     * being part of the format string, a UUID containing % does not break String.format.
     */
    private static ListQueryProvider selectByUuid(DatabaseEntityAliases databaseEntity, String uuid) {
        String dbQuery;
        String wherePart = "UUID = %s";
        dbQuery = "SELECT * FROM " + databaseEntity.name() + " WHERE " + wherePart;
        dbQuery = String.format(dbQuery, sqlLiteral(uuid));
        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.query = dbQuery;
        return queryProvider;
    }

    /**
     * Produces the same statement as selectByUuid; the two methods are independent, so a change to
     * one does not affect the other.
     */
    private static ListQueryProvider selectByUuidForNetworking(DatabaseEntityAliases databaseEntity, String uuid) {
        String dbQuery;
        String wherePart = "UUID = %s";
        dbQuery = "SELECT * FROM " + databaseEntity.name() + " WHERE " + wherePart;
        dbQuery = String.format(dbQuery, sqlLiteral(uuid));
        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.query = dbQuery;
        return queryProvider;
    }

    private static ListQueryProvider attendeeContactDetailsQuery(String uuid) {
        return DBQueriesProvider.getAttendeeContactDetailsQuery(uuid);
    }

    /**
     * Like selectByUuid this returns a full SELECT statement, but it adds a condition so no row
     * comes back when ABOUT_MY_COMPANY is NULL or an empty string.
     */
    private static ListQueryProvider selectAboutMyCompany(DatabaseEntityAliases databaseEntity, String uuid) {
        String dbQuery;

        String wherePart = "UUID = %s";
        dbQuery = "SELECT * FROM " + databaseEntity.name() + " WHERE " + wherePart;
        dbQuery = String.format(dbQuery, sqlLiteral(uuid));

        String wherePart2 = "ABOUT_MY_COMPANY" + " NOT NULL and " + "ABOUT_MY_COMPANY" + " is not ''";
        // The extra condition is appended after formatting, so the AND joins the finished UUID
        // clause.
        dbQuery = dbQuery.concat(" AND ").concat(wherePart2);

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.query = dbQuery;
        return queryProvider;
    }

    /**
     * Full SELECT by UUID that returns no row when TAGS is NULL or empty.
     */
    private static ListQueryProvider selectTags(DatabaseEntityAliases databaseEntity, String uuid) {
        String dbQuery;

        String wherePart = "UUID = %s";
        dbQuery = "SELECT * FROM " + databaseEntity.name() + " WHERE " + wherePart;
        dbQuery = String.format(dbQuery, sqlLiteral(uuid));

        String wherePart2 = "TAGS" + " NOT NULL and " + "TAGS" + " is not ''";
        dbQuery = dbQuery.concat(" AND ").concat(wherePart2);

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.query = dbQuery;
        return queryProvider;
    }

    /**
     * Full SELECT by UUID that returns no row when ABOUT_ME is NULL or empty.
     */
    private static ListQueryProvider selectAboutMe(DatabaseEntityAliases databaseEntity, String uuid) {
        String dbQuery;

        String wherePart = "UUID = %s";
        dbQuery = "SELECT * FROM " + databaseEntity.name() + " WHERE " + wherePart;
        dbQuery = String.format(dbQuery, sqlLiteral(uuid));

        String wherePart2 = "ABOUT_ME" + " NOT NULL and " + "ABOUT_ME" + " is not ''";
        dbQuery = dbQuery.concat(" AND ").concat(wherePart2);

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.query = dbQuery;
        return queryProvider;
    }

    /**
     * Returns only a condition, with the table given by entity. The row must match the UUID and
     * have a non-empty TITLE. The session sort order is used whatever the entity is.
     */
    private static ListQueryProvider selectByUuidWithTitle(DatabaseEntityAliases databaseEntity, String uuid) {
        String wherePart = EntityColumns.UUID + " = " + sqlLiteral(uuid);

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = databaseEntity;
        queryProvider.query = wherePart.concat(" and ").concat(EntityColumns.TITLE + " is not null and " + EntityColumns.TITLE + " is not ''");
        queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByOrder();

        return queryProvider;
    }

    /**
     * Adds a per-entity "column is not null and not empty" test to the UUID match. SESSION,
     * PRODUCT and BOOTH need TITLE, MORE_TAB needs VALUE_FULL_URL, PERSON and SPEAKER need
     * FULL_NAME, and LOCATION needs DETAIL_TITLE. Any other entity is matched on UUID alone
     * because additionalWhere stays null.
     */
    private static ListQueryProvider selectHeaderByUuid(DatabaseEntityAliases databaseEntity, String uuid) {
        String wherePart = EntityColumns.UUID + " = " + sqlLiteral(uuid);

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = databaseEntity;
        String additionalWhere = null;
        switch (databaseEntity) {
            case SESSION:
            case PRODUCT:
            case BOOTH:
                additionalWhere = EntityColumns.TITLE + " is not null and " + EntityColumns.TITLE + " is not ''";
                break;
            case MORE_TAB:
                additionalWhere = EntityColumns.MORE_TAB.VALUE_FULL_URL + " is not null and " + EntityColumns.MORE_TAB.VALUE_FULL_URL + " is not ''";
                break;
            case PERSON:
            case SPEAKER:
                additionalWhere = EntityColumns.FULL_NAME + " is not null and " + EntityColumns.FULL_NAME + " is not ''";
                break;
            case LOCATION:
                additionalWhere = EntityColumns.DETAIL_TITLE + " is not null and " + EntityColumns.DETAIL_TITLE + " is not ''";
                break;
        }

        if (additionalWhere != null) {
            wherePart = wherePart.concat(" and ").concat(additionalWhere);
        }

        queryProvider.query = wherePart;
        // Unlike the title-based builders, the sort order here comes from the entity itself.
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);


        return queryProvider;
    }

    /**
     * Builds the same condition and sort order as selectByUuidWithTitle: UUID match plus non-empty
     * TITLE.
     */
    private static ListQueryProvider selectDateAndTimeByUuid(DatabaseEntityAliases databaseEntity, String uuid) {
        String wherePart = EntityColumns.UUID + " = " + sqlLiteral(uuid);

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = databaseEntity;
        queryProvider.query = wherePart.concat(" and ").concat(EntityColumns.TITLE + " is not null and " + EntityColumns.TITLE + " is not ''");
        queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByOrder();

        return queryProvider;
    }

    /**
     * Lists the people linked to the viewed item through MODERATOR rows. The result has every
     * PERSON column plus the MODERATOR category. MODERATOR is joined only for rows whose session
     * UUID equals the given UUID. The WHERE part then matches the viewed row by UUID, links
     * PERSON.UUID to MODERATOR.PERSON and drops the organizer category. CATEGORY is set as the
     * section column, so results can be grouped by moderator category.
     */
    public static ListQueryProvider getQueryProviderForRelatedPeopleSection(Context context, DatabaseEntityAliases databaseEntity, String uuid) {

        DatabaseEntityAliases relatedEntity = DatabaseEntityAliases.PERSON;
        String relatedEntityTableName = DatabaseEntityHelper.getTableName(relatedEntity);
        DatabaseEntityAliases junctionEntity = DatabaseEntityAliases.MODERATOR;

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.projection = new String[]{relatedEntity + ".*", junctionEntity + "." + MODERATOR.CATEGORY};
        queryProvider.entity = databaseEntity;
        String joinPart = " join " + relatedEntityTableName;

        String joinPart2 = " join " + junctionEntity;
        // The session UUID test sits in the ON clause of the MODERATOR join, not in the WHERE
        // part, so only that session's MODERATOR rows take part in the join.
        String joinPart3 = " on " + junctionEntity + "." + MODERATOR.SESSIONUUID + " = " + sqlLiteral(uuid);
        joinPart2 = joinPart2 + joinPart3;

        queryProvider.join = joinPart + joinPart2;
        // The access query is built for PERSON around the viewed-row UUID match. The person link
        // and the category test are appended after it, outside whatever getAccessQuery returns.
        String wherePart = DBQueriesProvider.getAccessQuery(context, relatedEntity, databaseEntity + "." + EntityColumns.UUID + " = " + sqlLiteral(uuid));
        String wherePart2 = "" + relatedEntity + "." + PERSON.UUID + " = " + junctionEntity + "." + MODERATOR.PERSON;
        // SQLite IS NOT treats NULL as an ordinary value, so a row with a NULL category still
        // passes, because NULL IS NOT 'organizer' is true.
        String wherePart3 = junctionEntity + "." + MODERATOR.CATEGORY + " is not 'organizer'";
        wherePart = wherePart.concat(" and ").concat(wherePart2);
        wherePart = wherePart.concat(" and ").concat(wherePart3);

        queryProvider.query = wherePart;
        queryProvider.sectionColumnName = EntityColumns.CATEGORY;
        queryProvider.filterColumn = EntityColumns.NAME;
        // The sort order is taken from getRelatedModeratorSortOrder only when that returns
        // non-null; otherwise sortOrder stays unset.
        String relatedModeratorSortOrder = DatabaseEntityHelper.getRelatedModeratorSortOrder(context, queryProvider);
        if (relatedModeratorSortOrder != null) {
            queryProvider.sortOrder = relatedModeratorSortOrder;
        }

        return queryProvider;
    }

    /**
     * Lists sessions related to the viewed item. The shared setup selects all SESSION columns plus
     * the track short title and colour under the aliases trackName and trackColor. TRACK is
     * left-joined, so sessions without a track still appear, with nulls in those columns. The
     * default condition is a UUID match on the viewed entity, and the default sort is the entity
     * order followed by the session order. The switch then replaces join, condition and sometimes
     * entity and sort. For an ordinal with no case, join and query stay unset.
     */
    private static ListQueryProvider queryRelatedSessions(Context context, DatabaseEntityAliases databaseEntity, String uuid, boolean isAllRelated, boolean isPreview, boolean isSubSession) {

        DatabaseEntityAliases sessionEntity = DatabaseEntityAliases.SESSION;
        DatabaseEntityAliases trackEntity = DatabaseEntityAliases.TRACK;

        String trackShortTitlePart = trackEntity + "." + EntityColumns.TRACK.SHORT_TITLE + " as trackName";
        String trackColorPart = trackEntity + "." + EntityColumns.TRACK.COLOR + " as trackColor";
        String wherePart = databaseEntity + "." + EntityColumns.UUID + " = " + sqlLiteral(uuid);
        String joinPart2 = " left join " + trackEntity;
        String joinCondition = DatabaseEntityAliases.SESSION + "." + EntityColumns.SESSION.TRACK_UUID + " = " + trackEntity + "." + EntityColumns.TRACK.UUID;
        joinPart2 = joinPart2 + " on " + joinCondition;

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.projection = new String[]{sessionEntity + ".*", trackShortTitlePart, trackColorPart};
        queryProvider.entity = databaseEntity;
        // The two orders are joined with " , ", for example "A , B", so the session order only
        // breaks ties within the entity order.
        String sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity) + " , " + DatabaseEntityHelper.getSessionSortByOrder();
        queryProvider.sortOrder = sortOrder;

        // This suffix always starts with " and ", so each branch can append it directly to its own
        // condition.
        String query = getRelatedSessionQuery(isAllRelated, isPreview, isSubSession);

        // the cases are ordinals of DatabaseEntityAliases
        switch (databaseEntity.ordinal()) {
            // Matches rows of the viewed entity whose PARENT column equals the UUID, then appends
            // the session filter suffix. Only the TRACK left join is used, the sort is replaced by
            // the session order alone, and no access query is applied.
            case 3:
                wherePart = databaseEntity + "." + EntityColumns.PARENT + " = " + sqlLiteral(uuid);
                wherePart = wherePart.concat(query);
                queryProvider.join = joinPart2;
                queryProvider.query = wherePart;
                queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByOrder();
                break;
            case 22:
            // Joins SESSION on the viewed row's UUID equal to SESSION.LOCATION. Sessions are then
            // kept when their LOCATION contains the UUID anywhere, so u1 gives LOCATION like
            // '%u1%'. Sub-sessions, meaning rows with a PARENT, are dropped unless the event
            // configuration enables showing them. The suffix is appended before the access query,
            // so getAccessQuery receives the complete condition.
            case 15: {
                String joinPart = "";
                String joinCondition2 = databaseEntity + "." + LOCATION.UUID + " = " + sessionEntity + "." + EntityColumns.SESSION.LOCATION;
                joinPart = " join " + sessionEntity;
                joinPart = joinPart + " on " + joinCondition2;

                queryProvider.join = joinPart + " " + joinPart2;

                // The wildcards are added before escaping, so they end up inside the quoted
                // literal.
                wherePart = EntityColumns.SESSION.LOCATION + " like " + sqlLiteral("%" + uuid + "%");
                if (!CurrentEventConfigurationProvider.isShowSubsessionsInLocationEnabled()) {
                    wherePart = wherePart + " and " + EntityColumns.SESSION.PARENT + " is null";
                }

                wherePart = wherePart.concat(query);
                wherePart = DBQueriesProvider.getAccessQuery(context, sessionEntity, wherePart);

                queryProvider.query = wherePart;

                break;
            }
            case 9:
            case 8:
            // Switches the queried entity to MODERATOR and matches rows whose PERSON equals the
            // UUID, then joins each row to its session and to the track. Here the access query is
            // applied before the session suffix is appended, which is the reverse of the location
            // branch. The sort order is rebuilt for MODERATOR to match the new entity.
            case 12: {
                queryProvider.entity = DatabaseEntityAliases.MODERATOR;

                wherePart = DatabaseEntityAliases.MODERATOR + "." + MODERATOR.PERSON + " = " + sqlLiteral(uuid);
                wherePart = DBQueriesProvider.getAccessQuery(context, sessionEntity, wherePart);
                String joinPart = DatabaseEntityAliases.MODERATOR + "." + MODERATOR.SESSIONUUID + " = " + sessionEntity + "." + EntityColumns.SESSION.UUID;
                joinPart = " join " + sessionEntity + " on " + joinPart;

                queryProvider.join = joinPart + " " + joinPart2;
                sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.MODERATOR) + " , " + DatabaseEntityHelper.getSessionSortByOrder();
                queryProvider.sortOrder = sortOrder;


                wherePart = wherePart.concat(query);
                queryProvider.query = wherePart;
                break;
            }
            // Joins SESSION on the viewed row's UUID equal to SESSION.SPONSORED_BY, keeps the
            // default UUID condition, and wraps it in the SESSION access query before appending
            // the suffix.
            case 7: {
                String joinPart = "";
                String joinCondition2 = databaseEntity + "." + BOOTH.UUID + " = " + sessionEntity + "." + EntityColumns.SESSION.SPONSORED_BY;
                joinPart = " join " + sessionEntity;
                joinPart = joinPart + " on " + joinCondition2;

                queryProvider.join = joinPart + " " + joinPart2;

                wherePart = DBQueriesProvider.getAccessQuery(context, sessionEntity, wherePart);
                wherePart = wherePart.concat(query);
                queryProvider.query = wherePart;
                break;
            }
        }

        return queryProvider;
    }

    /**
     * With isAllRelated set, isSubSession is ignored and the one-argument overloads are used,
     * preview or regular. Otherwise each of the four preview and sub-session combinations calls
     * the four-argument overload with flags (false, true, false) for top-level sessions or (false,
     * false, true) for sub-sessions. Every flag combination reaches a branch, so the returned text
     * always begins with " and ".
     */
    public static String getRelatedSessionQuery(boolean isAllRelated, boolean isPreview, boolean isSubSession) {
        String query = "";
        if (isAllRelated) {
            if (isPreview) {
                query = " and ".concat(DBQueriesProvider.getPreviewSessionsQuery(null));
            } else {
                query = " and ".concat(DBQueriesProvider.getSessionsQuery(null));
            }
        } else {
            if (isPreview && !isSubSession) {
                query = " and ".concat(DBQueriesProvider.getPreviewSessionsQuery(null, false, true, false));
            } else if (isPreview && isSubSession) {
                query = " and ".concat(DBQueriesProvider.getPreviewSessionsQuery(null, false, false, true));
            } else if (!isPreview && !isSubSession) {
                query = " and ".concat(DBQueriesProvider.getSessionsQuery(null, false, true, false));
            } else if (!isPreview && isSubSession) {
                query = " and ".concat(DBQueriesProvider.getSessionsQuery(null, false, false, true));
            }
        }
        return query;
    }

    /**
     * Lists booths related to the viewed item, with all BOOTH columns and the booth's track name
     * and colour from a left join on BOOTH.TRACK_UUID. A SESSION is linked through its
     * SPONSORED_BY column and a PRODUCT through its BOOTH column. The BOOTH access query is
     * applied around the viewed-row UUID match.
     */
    private static ListQueryProvider queryRelatedCompanies(Context context, DatabaseEntityAliases databaseEntity, String uuid) {
        DatabaseEntityAliases boothEntity = DatabaseEntityAliases.BOOTH;
        DatabaseEntityAliases trackEntity = DatabaseEntityAliases.TRACK;

        String trackShortTitlePart = trackEntity + "." + EntityColumns.TRACK.SHORT_TITLE + " as trackName";
        String trackColorPart = trackEntity + "." + EntityColumns.TRACK.COLOR + " as trackColor";

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.projection = new String[]{boothEntity + ".*", trackShortTitlePart, trackColorPart};
        queryProvider.entity = databaseEntity;
        String wherePart = DBQueriesProvider.getAccessQuery(context, boothEntity, databaseEntity + "." + EntityColumns.UUID + " = " + sqlLiteral(uuid));
        String joinPart2 = " left join " + trackEntity;
        String joinCondition2 = boothEntity + "." + BOOTH.TRACK_UUID + " = " + trackEntity + "." + EntityColumns.TRACK.UUID;
        joinPart2 = joinPart2 + " on " + joinCondition2;

        String joinCondition = null;
        switch (databaseEntity) {
            case SESSION:
                joinCondition = boothEntity + "." + BOOTH.UUID + " = " + databaseEntity + "." + EntityColumns.SESSION.SPONSORED_BY;
                break;
            case PRODUCT:
                joinCondition = databaseEntity + "." + EntityColumns.PRODUCT.BOOTH + " = " + boothEntity + "." + BOOTH.UUID;
                break;
        }
        String joinPart = " join " + boothEntity;
        joinPart = joinPart + " on " + joinCondition;

        queryProvider.join = joinPart + " " + joinPart2;

        queryProvider.query = wherePart;
        // Session entities sort by the session order; everything else uses its own entity order.
        if (DatabaseUtils.isSessionEntity(queryProvider.entity)) {
            queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByOrder();
        } else {
            queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        }

        return queryProvider;
    }

    /**
     * Lists product categories of the viewed row. The join keeps a category when the viewed row's
     * PRODUCTCATEGORIES text contains that category's UUID: || is SQLite string concatenation, so
     * category c7 is tested as like '%c7%'. Rows come back sorted by the category entity's order,
     * and the NAME column is set as the filter column.
     */
    private static ListQueryProvider queryRelatedCategories(Context context, DatabaseEntityAliases databaseEntity, String uuid) {
        String relatedEntityTableName = DatabaseEntityHelper.getTableName(databaseEntity);
        DatabaseEntityAliases junctionEntity = DatabaseEntityAliases.PRODUCT_CATEGORY;
        String junctionEntityTableName = DatabaseEntityHelper.getTableName(junctionEntity);
        String wherePart = DBQueriesProvider.getAccessQuery(context, junctionEntity, databaseEntity + "." + EntityColumns.UUID + " = " + sqlLiteral(uuid));

        String joinCondition = relatedEntityTableName + "." + BOOTH.PRODUCTCATEGORIES + " like '%' || " + DatabaseEntityAliases.PRODUCT_CATEGORY + "." + EntityColumns.UUID + " || '%' ";

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.projection = new String[]{junctionEntity + ".*"};
        queryProvider.entity = databaseEntity;
        queryProvider.join = " join " + junctionEntityTableName + " on " + joinCondition;
        queryProvider.filterColumn = EntityColumns.NAME;
        queryProvider.query = wherePart;
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(junctionEntity);

        return queryProvider;
    }

    /**
     * Uses the same containment join as the category builder, here on the DOCUMENTS column against
     * DOCUMENT.UUID, returning all document columns. Unlike the category builder, the sort follows
     * the viewed entity, with the session order when that entity is a session.
     */
    private static ListQueryProvider queryRelatedDocuments(Context context, DatabaseEntityAliases databaseEntity, String uuid) {
        String relatedEntityTableName = DatabaseEntityHelper.getTableName(databaseEntity);
        DatabaseEntityAliases junctionEntity = DatabaseEntityAliases.DOCUMENT;
        String junctionEntityTableName = DatabaseEntityHelper.getTableName(junctionEntity);
        String wherePart = DBQueriesProvider.getAccessQuery(context, junctionEntity, databaseEntity + "." + EntityColumns.UUID + " = " + sqlLiteral(uuid));

        String joinCondition = relatedEntityTableName + "." + BOOTH.DOCUMENTS + " like '%' || " + DatabaseEntityAliases.DOCUMENT + "." + EntityColumns.UUID + " || '%' ";


        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.projection = new String[]{junctionEntity + ".*"};
        queryProvider.entity = databaseEntity;
        queryProvider.join = " join " + junctionEntityTableName + " on " + joinCondition;
        queryProvider.filterColumn = EntityColumns.NAME;
        queryProvider.query = wherePart;

        if (DatabaseUtils.isSessionEntity(queryProvider.entity)) {
            queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByOrder();
        } else {
            queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        }

        return queryProvider;
    }

    /**
     * Uses the same containment join on the BRANDS column against BRAND.UUID, returning all brand
     * columns sorted by the viewed entity's order.
     */
    private static ListQueryProvider queryRelatedBrands(Context context, DatabaseEntityAliases databaseEntity, String uuid) {
        String relatedEntityTableName = DatabaseEntityHelper.getTableName(databaseEntity);
        DatabaseEntityAliases junctionEntity = DatabaseEntityAliases.BRAND;
        String junctionEntityTableName = DatabaseEntityHelper.getTableName(junctionEntity);
        String wherePart = DBQueriesProvider.getAccessQuery(context, junctionEntity, databaseEntity + "." + EntityColumns.UUID + " = " + sqlLiteral(uuid));

        String joinCondition = relatedEntityTableName + "." + BOOTH.BRANDS + " like '%' || " + DatabaseEntityAliases.BRAND + "." + EntityColumns.UUID + " || '%' ";


        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.projection = new String[]{junctionEntity + ".*"};
        queryProvider.entity = databaseEntity;
        queryProvider.join = " join " + junctionEntityTableName + " on " + joinCondition;
        queryProvider.filterColumn = EntityColumns.NAME;
        queryProvider.query = wherePart;
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);

        return queryProvider;
    }

    /**
     * PERSON is joined without an ON clause. The link, viewed CONTACT_PERSON equal to PERSON.UUID,
     * is appended to the WHERE part instead, which narrows the join to the one referenced person.
     * A NULL or unmatched CONTACT_PERSON yields no row.
     */
    private static ListQueryProvider queryRelatedContactPerson(Context context, DatabaseEntityAliases databaseEntity, String uuid) {
        DatabaseEntityAliases personEntity = DatabaseEntityAliases.PERSON;
        String wherePart = DBQueriesProvider.getAccessQuery(context, personEntity, databaseEntity + "." + EntityColumns.UUID + " = " + sqlLiteral(uuid));

        String joinCondition = databaseEntity + "." + BOOTH.CONTACT_PERSON + " = " + personEntity + "." + PERSON.UUID;

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.projection = new String[]{personEntity + ".*"};
        queryProvider.entity = databaseEntity;
        queryProvider.join = " join " + personEntity;
        queryProvider.query = wherePart.concat(" and ").concat(joinCondition);
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);

        return queryProvider;

    }

    /**
     * Self-joins the entity's table under an alias made of the entity name followed by "1". The
     * WHERE part ties the viewed row's PARENT to the alias's UUID, and only the alias columns are
     * selected, so the result is the parent row. A row without a parent produces no result.
     */
    private static ListQueryProvider queryRelatedParentSession(Context context, DatabaseEntityAliases databaseEntity, String uuid) {
        String parentEntity = databaseEntity + "1";
        String wherePart = DBQueriesProvider.getAccessQuery(context, databaseEntity, databaseEntity + "." + EntityColumns.UUID + " = " + sqlLiteral(uuid));
        String joinCondition = databaseEntity + "." + EntityColumns.SESSION.PARENT + " = " + parentEntity + "." + EntityColumns.SESSION.UUID;


        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.projection = new String[]{parentEntity + ".*"};
        queryProvider.entity = databaseEntity;
        queryProvider.join = " join " + databaseEntity + " as " + parentEntity;
        queryProvider.query = wherePart.concat(" and ").concat(joinCondition);
        queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByOrder();

        return queryProvider;


    }

    /**
     * Treats the UUID as a booth UUID and lists products whose BOOTH column equals it, wrapped in
     * the PRODUCT access query.
     */
    private static ListQueryProvider queryRelatedProducts(Context context, String uuid) {
        DatabaseEntityAliases productEntity = DatabaseEntityAliases.PRODUCT;

        String wherePart = DBQueriesProvider.getAccessQuery(context, productEntity, EntityColumns.PRODUCT.BOOTH + " =" + sqlLiteral(uuid));

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = productEntity;
        queryProvider.query = wherePart;
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);

        return queryProvider;
    }

    /**
     * Returns the viewed row only when its text column is non-empty. News entities are checked on
     * SUMMARY and all others on DESCRIPTION.
     */
    private static ListQueryProvider queryDescription(DatabaseEntityAliases databaseEntity, String uuid) {
        String descriptionField = EntityColumns.DESCRIPTION;
        if (DatabaseUtils.isEventNewsEntity(databaseEntity)) {
            descriptionField = EntityColumns.SUMMARY;
        }

        String wherePart = EntityColumns.UUID + " = " + sqlLiteral(uuid);
        String wherePart2 = descriptionField + " is not null and " + descriptionField + " is not ''";

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = databaseEntity;
        queryProvider.query = wherePart.concat(" and ").concat(wherePart2);
        if (DatabaseUtils.isSessionEntity(queryProvider.entity)) {
            queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByOrder();
        } else {
            queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        }
        return queryProvider;
    }

    /**
     * Lists the locations of the viewed item. The default join to LOCATION has no ON clause, so
     * each case either adds the link in WHERE or replaces the join. SESSION and BOOTH change the
     * queried entity, and the sort order is chosen afterwards from the final entity. An entity
     * with no case keeps only the bare join and leaves query unset.
     */
    private static ListQueryProvider queryLocations(Context context, DatabaseEntityAliases databaseEntity, String uuid) {
        DatabaseEntityAliases locationEntity = DatabaseEntityAliases.LOCATION;
        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.join = " join " + locationEntity;
        queryProvider.entity = databaseEntity;
        switch (databaseEntity) {
            case SESSION: {
                // The entity's table name is resolved back to an alias, and that alias serves both
                // as the column qualifier and as the queried entity.
                DatabaseEntityAliases sessionEntity = DatabaseEntityHelper.resolveToDatabaseEntity(DatabaseEntityHelper.getTableName(databaseEntity));
                queryProvider.projection = new String[]{locationEntity + ".*"};

                String wherePart = DBQueriesProvider.getAccessQuery(context, locationEntity, sessionEntity + "." + EntityColumns.UUID + " = " + sqlLiteral(uuid));
                queryProvider.entity = sessionEntity;
                // The session-to-location link goes into WHERE because the default join has no ON
                // clause.
                String wherePart2 = sessionEntity + "." + EntityColumns.SESSION.LOCATION + " = " + locationEntity + "." + LOCATION.UUID;

                queryProvider.query = wherePart.concat(" and ").concat(wherePart2);

                break;
            }
            case PRODUCT: {
                DatabaseEntityAliases boothLocationEntity = DatabaseEntityAliases.BOOTH_LOCATION;
                // The first projection entry is one string that holds three comma-separated
                // columns: all LOCATION columns plus the booth number and annotation.
                queryProvider.projection = new String[]{locationEntity + ".*, " + boothLocationEntity + "." + EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER + ", " + DatabaseEntityAliases.BOOTH_LOCATION + "." + EntityColumns.BOOTH_LOCATION.ANNOTATION};

                // The path is product to booth location through the product's BOOTH, then booth
                // location to location, with the LOCATION access query around the product UUID
                // match.
                String joinCondition = boothLocationEntity + "." + EntityColumns.BOOTH_LOCATION.BOOTH + " = " + databaseEntity + "." + EntityColumns.PRODUCT.BOOTH;
                String joinBoothLocation = " join " + boothLocationEntity + " on " + joinCondition;
                String joinCondition2 = boothLocationEntity + "." + EntityColumns.BOOTH_LOCATION.LOCATION + " = " + locationEntity + "." + LOCATION.UUID;
                String joinlocation2 = " join " + locationEntity + " on " + joinCondition2;
                queryProvider.join = joinBoothLocation + " " + joinlocation2;
                queryProvider.query = DBQueriesProvider.getAccessQuery(context, locationEntity, databaseEntity + "." + EntityColumns.UUID + " = " + sqlLiteral(uuid));
                break;
            }
            case BOOTH: {
                DatabaseEntityAliases boothLocationEntity = DatabaseEntityAliases.BOOTH_LOCATION;
                queryProvider.projection = new String[]{
                        locationEntity + "." + LOCATION._ID + "," + locationEntity + "." + LOCATION.UUID + "," + locationEntity + "." + LOCATION.ROW_TOP + "," + boothLocationEntity + "." + EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER + ", " + boothLocationEntity + "." + EntityColumns.BOOTH_LOCATION.ANNOTATION};

                // The UUID is treated as a booth UUID and matched against BOOTH_LOCATION's booth
                // column. Booth location then becomes the queried entity and is linked to LOCATION
                // in WHERE.
                String wherePart = DBQueriesProvider.getAccessQuery(context, locationEntity, boothLocationEntity + "." + EntityColumns.BOOTH + " = " + sqlLiteral(uuid));
                queryProvider.entity = boothLocationEntity;

                String wherePart2 = boothLocationEntity + "." + EntityColumns.BOOTH_LOCATION.LOCATION + " = " + locationEntity + "." + LOCATION.UUID;
                queryProvider.query = wherePart.concat(" and ").concat(wherePart2);

                break;
            }
        }
        if (DatabaseUtils.isSessionEntity(queryProvider.entity)) {
            queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByOrder();
        } else {
            queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        }

        return queryProvider;
    }

    /**
     * Delegates to ContactDetail to build a DBQuery for this entity, then converts it into a
     * ListQueryProvider.
     */
    private static ListQueryProvider queryContactDetails(DatabaseEntityAliases databaseEntity, String uuid) {
        DBQuery dbQuery;

        dbQuery = ContactDetail.getContactDetailDBQueryForEntity(uuid, databaseEntity);

        return DBQueriesProvider.getListQueryProviderFromDBQuery(dbQuery);
    }

    /**
     * Returns the viewed row only when at least one feedback link is present. PERSON and SPEAKER
     * need a survey or rating link. SESSION needs a voting, survey, question or rating link, and
     * the projection is limited to the id and those links. For any other entity, the UUID match
     * alone is used and no projection is set.
     */
    private static ListQueryProvider querySurvey(DatabaseEntityAliases databaseEntity, String uuid) {

        String wherePart = EntityColumns.UUID + " = " + sqlLiteral(uuid);
        String wherePart2 = null;

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = databaseEntity;
        switch (databaseEntity) {
            case PERSON:
            case SPEAKER:
                // In SQLite, length(NULL) is NULL rather than 0, so a NULL link fails the >0 test
                // just like an empty one.
                wherePart2 = " (length(" + EntityColumns.SESSION.SURVEY_LINK + ") " + ">0 " + "or length(" + EntityColumns.SESSION.RATING_LINK + ") " + ">0)";
                queryProvider.projection = new String[]{databaseEntity + "." + EntityColumns._ID, databaseEntity + "." + EntityColumns.SURVEY_LINK, databaseEntity + "." + EntityColumns.RATING_LINK};
                break;
            case SESSION:
                wherePart2 = " (length(" + EntityColumns.SESSION.VOTING_LINK + ") " + ">0 " + "or length(" + EntityColumns.SESSION.SURVEY_LINK + ") " + ">0 or length(" + EntityColumns.SESSION.QUESTION_LINK + ") " + ">0 or length(" + EntityColumns.SESSION.RATING_LINK + ") " + ">0)";
                queryProvider.projection = new String[]{databaseEntity + "." + EntityColumns.SESSION._ID, databaseEntity + "." + EntityColumns.SESSION.VOTING_LINK, databaseEntity + "." + EntityColumns.SESSION.SURVEY_LINK, databaseEntity + "." + EntityColumns.SESSION.QUESTION_LINK, databaseEntity + "." + EntityColumns.SESSION.RATING_LINK};
                break;
        }

        // TextUtils.isEmpty is true for null, so entities that skipped both cases fall back to the
        // UUID match alone.
        if (!TextUtils.isEmpty(wherePart2)) {
            queryProvider.query = wherePart.concat(" and ").concat(wherePart2);
        } else {
            queryProvider.query = wherePart;
        }

        return queryProvider;
    }

    /**
     * Requires only that LINK is not NULL, so an empty-string link still returns the row.
     */
    private static ListQueryProvider queryNewsLink(String uuid) {
        ListQueryProvider queryProvider = new ListQueryProvider();

        queryProvider.entity = DatabaseEntityAliases.EVENT_NEWS;
        String wherePart = EntityColumns.UUID + "=" + sqlLiteral(uuid) + " and " + EntityColumns.EVENT_NEWS.LINK + " is not null";
        queryProvider.query = wherePart;

        return queryProvider;
    }

    /**
     * Matches the news item by UUID with no other condition and no sort order.
     */
    private static ListQueryProvider queryNewsHeader(String uuid) {
        ListQueryProvider queryProvider = new ListQueryProvider();

        queryProvider.entity = DatabaseEntityAliases.EVENT_NEWS;
        String wherePart = EntityColumns.UUID + "=" + sqlLiteral(uuid);
        queryProvider.query = wherePart;

        return queryProvider;
    }

    /**
     * Selects every enclosure whose EVENT_NEWS_UUID equals the UUID, so one news item can yield
     * several rows. No sort order is set.
     */
    private static ListQueryProvider queryNewsEnclosures(String uuid) {
        ListQueryProvider queryProvider = new ListQueryProvider();

        queryProvider.entity = DatabaseEntityAliases.EVENT_NEWS_ENCLOSURES;
        String wherePart = EntityColumns.EVENT_NEWS_ENCLOSURES.EVENT_NEWS_UUID + "=" + sqlLiteral(uuid);
        queryProvider.query = wherePart;

        return queryProvider;
    }

    /**
     * Always queries BOOTH, whatever the Meglink entity is. A row is returned when the portrait
     * text or the portrait image URL is present. AND binds tighter than OR, so each column's NULL
     * and empty tests pair up. The outer parentheses keep the OR from bypassing the UUID match.
     */
    private static ListQueryProvider queryCompanyPortrait(String uuid) {
        String wherePart = EntityColumns.UUID + " = " + sqlLiteral(uuid);
        String docAvail = "("+ BOOTH.PORTRAIT_TEXT + " IS NOT NULL AND " + BOOTH.PORTRAIT_TEXT + " IS NOT ''" +" OR " + BOOTH.PORTRAIT_IMAGE_FULL_URL + " IS NOT NULL AND " + BOOTH.PORTRAIT_IMAGE_FULL_URL + " IS NOT '')";

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = DatabaseEntityAliases.BOOTH;
        queryProvider.query = wherePart.concat(" and ").concat(docAvail);
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);

        return queryProvider;
    }

    /**
     * Returns the row only when KM_DOZENT is non-empty, sorted by the session order.
     */
    private static ListQueryProvider queryDozent(DatabaseEntityAliases databaseEntity, String uuid) {
        String wherePart = EntityColumns.UUID + " = " + sqlLiteral(uuid);
        String dozentAvail = EntityColumns.KM_DOZENT + " is not null and " + EntityColumns.KM_DOZENT + " is not ''";

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = databaseEntity;
        queryProvider.query = wherePart.concat(" and ").concat(dozentAvail);
        queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByOrder();

        return queryProvider;
    }

    /**
     * Returns the row only when KM_ART is non-empty, sorted by the session order.
     */
    private static ListQueryProvider queryArt(DatabaseEntityAliases databaseEntity, String uuid) {
        String wherePart = EntityColumns.UUID + " = " + sqlLiteral(uuid);
        String artAvail = EntityColumns.KM_ART + " is not null and " + EntityColumns.KM_ART + " is not ''";

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = databaseEntity;
        queryProvider.query = wherePart.concat(" and ").concat(artAvail);
        queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByOrder();

        return queryProvider;
    }

    /**
     * Returns the row only when KM_THEMENSCHWERPUNKT is non-empty, sorted by the session order.
     */
    private static ListQueryProvider queryThemenschwerpunkte(DatabaseEntityAliases databaseEntity, String uuid) {
        String wherePart = EntityColumns.UUID + " = " + sqlLiteral(uuid);
        String themeAvail = EntityColumns.KM_THEMENSCHWERPUNKT + " is not null and " + EntityColumns.KM_THEMENSCHWERPUNKT + " is not ''";

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = databaseEntity;
        queryProvider.query = wherePart.concat(" and ").concat(themeAvail);
        queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByOrder();

        return queryProvider;
    }

    /**
     * Returns the row only when SESSION_TYPE is non-empty, sorted by the session order.
     */
    private static ListQueryProvider querySessionType(DatabaseEntityAliases databaseEntity, String uuid) {
        String wherePart = EntityColumns.UUID + " = " + sqlLiteral(uuid);
        String themeAvail = EntityColumns.SESSION_TYPE + " is not null and " + EntityColumns.SESSION_TYPE + " is not ''";

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = databaseEntity;
        queryProvider.query = wherePart.concat(" and ").concat(themeAvail);
        queryProvider.sortOrder = DatabaseEntityHelper.getSessionSortByOrder();

        return queryProvider;
    }
}
