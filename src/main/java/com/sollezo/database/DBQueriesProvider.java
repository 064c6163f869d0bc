/*
 * Builds SQL selections for the app's content database and packs them into DBQuery objects that
 * carry an entity alias, a projection, a WHERE text and an ORDER BY text. Most builders pass their
 * condition through getAccessQuery, which ANDs in an access = 1 check when the entity's table has
 * that column. User values go through escapeQuotes before they are placed inside single-quoted
 * literals. Builders that need joins, grouping or DISTINCT put a complete SELECT statement into
 * wherePart and set orderByPart to "raw". The helpers at the end return bare condition strings,
 * and getQueryForListQueryProvider turns a list screen's settings and search text into a DBQuery.
 */
package com.sollezo.database;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.sollezo.database.generated.EntityColumns;
import com.sollezo.favorites.FavoriteItem;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds no state and every member is static, so any builder can be called on its own with its
 * inputs and, where needed, a Context for the column check in getAccessQuery.
 */
public class DBQueriesProvider {

    /**
     * Sets only the EVENT alias; projection, WHERE and ORDER BY stay at whatever DBQuery
     * initializes them to.
     */
    public static DBQuery getDBEventQuery() {
        DBQuery query = new DBQuery();
        query.alias = DatabaseEntityHelper.DatabaseEntityAliases.EVENT;
        return query;
    }

    /**
     * Same pattern as getDBEventQuery for the VERSION alias; it is package-private, so it can only
     * be built from inside this package.
     */
    static DBQuery getVersionQuery() {
        DBQuery query = new DBQuery();
        query.alias = DatabaseEntityHelper.DatabaseEntityAliases.VERSION;
        return query;
    }

    /**
     * Copies only alias, WHERE, projection and sort. The provider's join, groupBy, filter columns
     * and search switch are left at whatever ListQueryProvider initializes them to, so a round
     * trip through getDBQueryFromListQueryProvider keeps only these four fields.
     */
    public static ListQueryProvider getListQueryProviderFromDBQuery(DBQuery dbQuery) {
        ListQueryProvider query = new ListQueryProvider();
        query.entity = dbQuery.alias;
        query.query = dbQuery.wherePart;
        query.projection = dbQuery.selectPart;
        query.sortOrder = dbQuery.orderByPart;
        return query;
    }

    /**
     * Inverse of getListQueryProviderFromDBQuery. listQuery.join and listQuery.groupBy are ignored
     * here; getQueryForListQueryProvider is the path that uses them.
     */
    static DBQuery getDBQueryFromListQueryProvider(ListQueryProvider listQuery) {
        DBQuery query = new DBQuery();
        query.alias = listQuery.entity;
        query.wherePart = listQuery.query;
        query.selectPart = listQuery.projection;
        query.orderByPart = listQuery.sortOrder;
        return query;
    }

    /**
     * Turns a list screen's provider into a DBQuery in four stages: add the search terms, splice
     * in filterAccessSQL, add the access check, then either assemble a full joined SELECT or keep
     * a plain WHERE condition. A null provider returns null. searchText and filterAccessSQL may be
     * null or empty, and are then skipped.
     */
    public static DBQuery getQueryForListQueryProvider(Context context, ListQueryProvider listQuery, String[] searchText, String filterAccessSQL) {

        if (listQuery == null) {
            return null;
        }

        String projection[];
        String query = null;
        String sortOrder = null;
        String table;
        String join;
        String groupBy;
        DatabaseEntityHelper.DatabaseEntityAliases alias;

        alias = listQuery.entity;
        table = DatabaseEntityHelper.getTableName(alias);
        projection = listQuery.projection;
        query = listQuery.query;
        join = listQuery.join;
        groupBy = listQuery.groupBy;
        sortOrder = listQuery.sortOrder;
        // An empty provider sort falls back to the entity's default sort, so the joined SELECT
        // below gets an ORDER BY whenever a default exists.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = DatabaseEntityHelper.getSortOrder(alias);
        }

        // Search runs only when the provider allows it and at least one fragment is given. Each
        // fragment is appended straight after the qualified column name, so it must bring its own
        // operator and operand, for example " like '%ab%'". A non-empty existing condition is
        // kept, and the search block is ANDed to it inside parentheses.
        if (!listQuery.disableSearch && searchText != null && searchText.length > 0) {
            if (!TextUtils.isEmpty(query)) {
                query = query + " and (";
            } else {
                query = "(";
            }

            // Worked example: table T, filterColumn "title" and searchText {" like '%a%'", " like
            // '%b%'"} give "(T.title like '%a%' or T.title like '%b%' or ". The substring call
            // below then cuts the trailing " or ", which is four characters.
            for (String item : searchText) {
                query = query + table + "." + listQuery.filterColumn + item + " or ";
            }
            query = query.substring(0, query.length() - 4);

            // Each extra filter column gets the same set of fragments, so filterColumns {"name"}
            // extends the block with " or T.name like '%a%' or T.name like '%b%'". filterColumns
            // is read without a null check, so it must be a non-null array whenever search runs.
            if (listQuery.filterColumns.length > 0) {
                for (String filterColumn : listQuery.filterColumns) {
                    query = query + " or ";
                    for (String item : searchText) {
                        query = query + table + "." + filterColumn + item + " or ";
                    }
                    query = query.substring(0, query.length() - 4);
                }
            }

            // Closes the parenthesis opened above, so the whole OR group binds as one term against
            // any earlier condition.
            query = query + ")";
        }

        String filterSQL = filterAccessSQL;
        // filterAccessSQL, when present, is ANDed after the current condition. With no current
        // condition it becomes the whole condition.
        if (!TextUtils.isEmpty(filterSQL)) {
            String prefix = "";
            // The removal is a plain text replace. It only matches the exact spelling "and PARENT
            // is null" with single spaces; any other form of the parent test stays in the
            // condition.
            if (!TextUtils.isEmpty(query)) {
                // remove the parent session condition before appending the filter
                prefix = query.replaceAll("and " + EntityColumns.SESSION.PARENT + " is null", "") + " and ";
            }
            query = prefix + filterSQL;
        }

        // The access check comes last so that it wraps search and filter together: a condition c
        // becomes "(c) and ENTITY.ACCESS = 1" when the table has the access column.
        query = getAccessQuery(context, alias, query);

        String tmpQuery = new String();
        // A join is used only when the condition text does not already contain "join". A condition
        // holding its own join, or any word containing those letters, takes the plain branch
        // instead.
        if (!TextUtils.isEmpty(join) && (query == null || !query.contains("join"))) {
            tmpQuery = tmpQuery.concat("select ");
            // With no projection the select list is "T.*", so only the main table's columns come
            // back even though other tables are joined in.
            if (projection != null && projection.length > 0) {
                for (String column : projection) {
                    tmpQuery = tmpQuery.concat(column).concat(",");
                }
                // Drops the trailing comma left by the loop, so {"a","b"} gives "select a,b".
                tmpQuery = tmpQuery.substring(0, tmpQuery.length() - 1);
            } else {
                tmpQuery = tmpQuery.concat(table).concat(".*");
            }
            // Example result: "select T.* from T JOIN where (c) and ENTITY.ACCESS = 1 group by g
            // order by s". Here JOIN stands for the provider's join text, and the where, group by
            // and order by parts appear only when non-empty.
            tmpQuery = tmpQuery.concat(" from ").concat(table).concat(" ").concat(join);
            if (!TextUtils.isEmpty(query)) {
                tmpQuery = tmpQuery.concat(" where ").concat(query);
            }
            if (!TextUtils.isEmpty(groupBy)) {
                tmpQuery = tmpQuery.concat(" group by ").concat(groupBy);
            }
            if (!TextUtils.isEmpty(sortOrder)) {
                tmpQuery = tmpQuery.concat(" order by ").concat(sortOrder);
            }
            // wherePart now holds a complete statement with its own ORDER BY, so orderByPart gets
            // the "raw" marker, as in every other full-statement builder in this class.
            sortOrder = "raw";
        } else {
            // In the plain branch, GROUP BY is carried as text at the end of the WHERE condition
            // instead of in a separate DBQuery field.
            if (!TextUtils.isEmpty(groupBy)) {
                tmpQuery = tmpQuery.concat(query).concat(" group by ").concat(groupBy);
            } else {
                tmpQuery = query;
            }
            // Here wherePart is only a condition, so a "raw" or empty sort is replaced by the
            // entity's default sort.
            if (TextUtils.isEmpty(sortOrder) || sortOrder.equals("raw")) {
                sortOrder = DatabaseEntityHelper.getSortOrder(alias);
            }
        }

        // The projection is stored even when it was already written into the joined SELECT text.
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = tmpQuery;
        dbQuery.orderByPart = sortOrder;
        return dbQuery;
    }

    //region Single entity queries

    /**
     * @param context
     * @param entity
     * @param selectPart:  (String[]) columns array for projection. If null all columns.
     * @param wherePart:   a filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will return all rows for the given URI.
     * @param sortOrder:   how to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself).  Passing null will use the default sort order, which may be unordered.
     */
    public static DBQuery getQueryForEntity(Context context, DatabaseEntityHelper.DatabaseEntityAliases entity,
                                            String[] selectPart, String wherePart, String sortOrder) {

        // Only the WHERE text passes through getAccessQuery. selectPart and sortOrder are stored
        // unchanged, so a null sortOrder stays null in the DBQuery.
        String whereQuery = getAccessQuery(context, entity, wherePart);
        DBQuery query = new DBQuery();
        query.alias = entity;
        query.selectPart = selectPart;
        query.wherePart = whereQuery;
        query.orderByPart = sortOrder;
        return query;
    }

    /**
     * Looks up rows by field = id. With isNew false, only _ID and UUID are projected, which is
     * enough to test whether a row exists. With isNew true the projection stays null, so the full
     * row is read. The entity's default sort decides which row comes first when several match.
     */
    public static DBQuery getFirstRowQueryForEntity(Context context, DatabaseEntityHelper.DatabaseEntityAliases entity, String field, String id, boolean isNew) {

        String selectPart[] = null;

        if (!isNew) {
            selectPart = new String[]{EntityColumns._ID, EntityColumns.UUID};
        }

        // escapeQuotes doubles single quotes, so an id of O'Neil becomes 'O''Neil'. A null id is
        // rendered by string concatenation as the text null inside the quotes.
        String wherePart = field + " = '" + escapeQuotes(id) + "'";

        String querySQL = getAccessQuery(context, entity, wherePart);

        DBQuery query = new DBQuery();
        query.alias = entity;
        query.selectPart = selectPart;
        query.wherePart = querySQL;
        query.orderByPart = DatabaseEntityHelper.getSortOrder(entity);
        return query;
    }

    /**
     * When both otherContraint and uuid are non-empty, otherContraint names a column and the
     * condition is column='uuid'. Otherwise otherContraint itself is the whole condition, null or
     * empty included, so a caller can pass a finished condition with an empty uuid.
     * getSessionQuery, getPersonQuery, getLocationFirstRowQuery, getAnnotationQuery and
     * getBoothLocationQuery build their conditions by the same rule.
     */
    public static DBQuery getBoothQuery(Context context, String uuid, String otherContraint) {
        String wherePart = !TextUtils.isEmpty(otherContraint) && !TextUtils.isEmpty(uuid) ?
                otherContraint + "=" + "'" + escapeQuotes(uuid) + "'" : otherContraint;

        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        String sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        String query = getAccessQuery(context, alias, wherePart);

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = sortOrder;
        return dbQuery;
    }

    public static DBQuery getSessionQuery(Context context, String[] projection, String uuid, String otherContraint) {
        String wherePart = !TextUtils.isEmpty(otherContraint) && !TextUtils.isEmpty(uuid) ?
                otherContraint + "=" + "'" + escapeQuotes(uuid) + "'" : otherContraint;

        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.SESSION;
        // Sessions are sorted by DatabaseEntityHelper.getSessionSortByRank(null) instead of the
        // generic per-entity sort. The caller's projection is passed through and may be null.
        String sortOrder = DatabaseEntityHelper.getSessionSortByRank(null);
        String query = getAccessQuery(context, alias, wherePart);

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = sortOrder;
        return dbQuery;
    }

    /**
     * Selects the sessions of recurrence group groupUuid that fall on a different calendar day
     * from startTime, plus the session sessionUuid itself. No access check is added and no Context
     * is needed.
     */
    public static DBQuery getSessionRecurringSiblingsDifferentDay(String sessionUuid, String groupUuid, String startTime) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.SESSION;
        String wherePart = EntityColumns.RECURRING_SESSION + " = '" + escapeQuotes(groupUuid) + "'";

        // The column is divided by 1000 before the 'unixepoch' modifier, which SQLite reads as
        // seconds. So the column holds milliseconds, while startTime must already be in seconds
        // for both dates to line up. Both dates are computed in UTC.
        wherePart += " AND " + "date(" + EntityColumns.START_TIME_EPOCH + "/1000, 'unixepoch')<>date('" + escapeQuotes(startTime) + "', 'unixepoch')";

        // SQL gives AND higher precedence than OR, so the condition reads (group match AND other
        // day) OR uuid match. The session itself is therefore returned whatever its group or day.
        wherePart += " OR " + EntityColumns.UUID + "=" + "'" + escapeQuotes(sessionUuid) + "'";

        DBQuery query = new DBQuery();
        query.alias = alias;
        query.wherePart = wherePart;
        query.orderByPart = DatabaseEntityHelper.getSessionSortByOrder();
        return query;
    }

    public static DBQuery getSessionRecurringSiblingsDifferentTime(String sessionUuid, String groupUuid, String startTime) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.SESSION;
        String wherePart = EntityColumns.RECURRING_SESSION + " = '" + escapeQuotes(groupUuid) + "'";

        // Works like the day variant but compares hour and minute with strftime('%H%M'): 09:30
        // against 10:00 compares '0930' with '1000'. Seconds are ignored, and both sides are in
        // UTC.
        wherePart += " AND " + "strftime('%H%M', " + EntityColumns.START_TIME_EPOCH + "/1000, 'unixepoch')<>strftime('%H%M', '" + escapeQuotes(startTime) + "', 'unixepoch')";

        wherePart += " OR " + EntityColumns.UUID + "=" + "'" + escapeQuotes(sessionUuid) + "'";

        DBQuery query = new DBQuery();
        query.alias = alias;
        query.wherePart = wherePart;
        query.orderByPart = DatabaseEntityHelper.getSessionSortByOrder();
        return query;
    }

    public static DBQuery getPersonQuery(Context context, String[] projection, String uuid, String field) {
        // field plays the role of otherContraint in getBoothQuery: it is a column name when uuid
        // is given, and the whole condition otherwise.
        String wherePart = !TextUtils.isEmpty(field) && !TextUtils.isEmpty(uuid) ?
                field + "=" + "'" + escapeQuotes(uuid) + "'" : field;

        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.PERSON;
        String sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.PERSON);
        String query = getAccessQuery(context, alias, wherePart);

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = sortOrder;
        return dbQuery;
    }

    public static DBQuery getDocumentFirstRowQuery(Context context, String uuid) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT;
        // Projects five columns (_ID, TITLE, FILE_FULL_URL, SHARE and PUBLIC) and sets no ORDER
        // BY, since the condition matches a single uuid.
        String[] projection = new String[]{EntityColumns._ID, EntityColumns.TITLE, EntityColumns.FILE_FULL_URL,
                EntityColumns.SHARE, EntityColumns.PUBLIC};

        String wherePart = EntityColumns.UUID + " = '" + escapeQuotes(uuid) + "'";

        String query = getAccessQuery(context, entity, wherePart);

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = entity;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = query;
        return dbQuery;
    }

    public static DBQuery getProductCategoriesQuery(Context context, String uuid) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY;

        // Matches one category by uuid and reads the full row. The PRODUCT_CATEGORY default sort
        // still applies if several rows match.
        String wherePart = EntityColumns.UUID + " = '" + escapeQuotes(uuid) + "'";
        String querySQL = getAccessQuery(context, entity, wherePart);

        DBQuery query = new DBQuery();
        query.alias = entity;
        query.wherePart = querySQL;
        query.orderByPart = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY);
        return query;
    }

    //endregion

    //region EventNews queries

    public static DBQuery getEventNewsFirstRowQuery(String uuid) {
        // No access check is added here, unlike most single-row lookups in this class. Matching
        // rows are ordered by publication date.
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS;
        String wherePart = EntityColumns.UUID + "=" + "'" + escapeQuotes(uuid) + "'";
        String orderBy = EntityColumns.EVENT_NEWS.PUB_DATE;
        DBQuery query = new DBQuery();
        query.alias = entity;
        query.wherePart = wherePart;
        query.orderByPart = orderBy;
        return query;
    }

    /**
     * Finds unread news items for one more-tab context. A non-empty moreTabUuid restricts the
     * result to that tab. An empty one restricts it to items whose MORE_TAB_UUID is null or empty.
     * A non-empty moreTabLink further narrows the result by MORE_TAB_LINK.
     */
    public static DBQuery getUnReadEventNewsQuery(String moreTabUuid, String moreTabLink) {

        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS;
        String projection[] = new String[]{EntityColumns.UUID, EntityColumns.MORE_TAB_UUID};

        // READ is compared with the integer 0, so only rows stored as 0 count as unread. In SQL,
        // NULL = 0 is not true, so a null READ does not match.
        String wherePart = EntityColumns.EVENT_NEWS.READ + "= 0";

        if (!TextUtils.isEmpty(moreTabUuid)) {
            wherePart += " and " + EntityColumns.MORE_TAB_UUID + " = '" + escapeQuotes(moreTabUuid) + "'";
        } else {
            // SQLite's IS acts like = for non-null values, so "is ''" catches the empty string
            // while "is null" catches missing values.
            wherePart += " and (" + EntityColumns.MORE_TAB_UUID + " is null or " + EntityColumns.MORE_TAB_UUID + " is '')";
        }

        if (!TextUtils.isEmpty(moreTabLink)) {
            wherePart += " and " + EntityColumns.MORE_TAB_LINK + " = '" + escapeQuotes(moreTabLink) + "'";
        }

        String orderBy = DatabaseEntityHelper.getSortOrder(entity);
        DBQuery query = new DBQuery();
        query.alias = entity;
        query.selectPart = projection;
        query.wherePart = wherePart;
        query.orderByPart = orderBy;
        return query;
    }

    public static void deleteEventNewsEnclosures(Context context, String eventNewsUUID) {

        // Deletes every enclosure row of one news item through the ContentResolver. The row count
        // returned by delete is discarded, so callers cannot tell how many rows were removed.
        String wherePart = EntityColumns.EVENT_NEWS_ENCLOSURES.EVENT_NEWS_UUID + "=" + "'" + escapeQuotes(eventNewsUUID) + "'";
        try {
            context.getContentResolver().delete(
                    DatabaseUtils.getContentUri(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS_ENCLOSURES),
                    wherePart, null);

        } catch (Exception e) {
            // deletion failures are ignored
        }
    }

    //endregion

    public static DBQuery getListsQuery(Context context, String listUuid) {

        DatabaseEntityHelper.DatabaseEntityAliases entityAlias = DatabaseEntityHelper.DatabaseEntityAliases.LISTS;
        // Reads one list definition (title, entity type, items and map highlight flag) by uuid
        // with the access check; no sort is set.
        String[] projection = {EntityColumns._ID, EntityColumns.LISTS.TITLE, EntityColumns.LISTS.ENTITY_TYPE,
                EntityColumns.LISTS.ITEMS, EntityColumns.LISTS.HIGHLIGHT_ON_MAPS};

        String wherePart = EntityColumns.LISTS.UUID + "=" + "'" + escapeQuotes(listUuid) + "'";
        String queryPart = getAccessQuery(context, entityAlias, wherePart);

        DBQuery query = new DBQuery();
        query.alias = entityAlias;
        query.selectPart = projection;
        query.wherePart = queryPart;
        return query;

    }

    /**
     * Builds a MORE_TAB query. With isNew false the projection is limited to UUID and LINK. The
     * boolean projection decides whether the whereName='uuid' condition is built at all; when it
     * is false, rows are filtered by the access check alone. orderBy is passed through unchanged.
     */
    public static DBQuery getMoreTabQuery(Context context, String whereName, String uuid, String orderBy, boolean isNew, boolean projection) {

        DatabaseEntityHelper.DatabaseEntityAliases entityAlias = DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB;
        String[] selectPart = null;
        if (!isNew) {
            selectPart = new String[]{EntityColumns.UUID, EntityColumns.LINK};
        }

        String wherePart = null;
        if (projection) {
            wherePart = whereName + " ='" + escapeQuotes(uuid) + "'";
        }
        wherePart = getAccessQuery(context, entityAlias, wherePart);

        DBQuery query = new DBQuery();
        query.alias = entityAlias;
        query.selectPart = selectPart;
        query.wherePart = wherePart;
        query.orderByPart = orderBy;
        return query;
    }

    public static DBQuery getMoreTabListQuery(Context context, String wherePart) {

        DatabaseEntityHelper.DatabaseEntityAliases entityType = DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB;
        String selectPart[] = null;
        // Lists MORE_TAB rows that match the caller's condition and the access check, ordered by
        // ITEM_ORDER. The null projection reads all columns.
        wherePart = getAccessQuery(context, entityType, wherePart);
        String orderBy = EntityColumns.ITEM_ORDER;

        DBQuery query = new DBQuery();
        query.alias = entityType;
        query.selectPart = selectPart;
        query.wherePart = wherePart;
        query.orderByPart = orderBy;

        return query;
    }

    //region Related

    static DBQuery getProductsByUuidQuery(String boothUUID) {

        // Returns a full SELECT of every contact detail column plus the product title.
        // CONTACT_DETAIL rows are joined where their UUID equals the product's BOOTH column. The
        // product row is chosen by comparing boothUUID with the product table column named by the
        // PERSON UUID constant. The condition from ContactDetail.getContactDetailsSubQuery and the
        // product access check are then ANDed on.
        String query;
        String wherePart;
        String table = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);
        String contactTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.CONTACT_DETAIL);
        String contactSubQuery = ContactDetail.getContactDetailsSubQuery();
        String selectPart = " select " + contactTable + ".*," + table + "." + EntityColumns.PRODUCT.TITLE + " ";
        String fromPart = " from " + table;
        String joinPart = " join " + contactTable + " on " + contactTable + "." + EntityColumns.UUID + "=" + table + "." + EntityColumns.PRODUCT.BOOTH;
        String wherePartWithoutSub = " where " + table + "." + ((EntityColumns.PERSON) null).UUID + " ='" + escapeQuotes(boothUUID) + "'";
        wherePart = wherePartWithoutSub + " and " + contactSubQuery;
        query = selectPart + fromPart + joinPart + wherePart;
        String permissionPart = " and " + table + "." + ((EntityColumns.PERSON) null).ACCESS + " = 1";
        query = query.concat(permissionPart);
        String orderBy = "raw";

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;

        return dbQuery;
    }

    static DBQuery getMoreTabContactQuery(String uuid) {

        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB;
        String table = DatabaseEntityHelper.getTableName(entity);
        // Keeps the row only if at least one contact channel (phone, email or website) has a
        // non-zero length. length() of NULL is NULL, which never counts as true, so a missing
        // value is treated like an empty one.
        String and = EntityColumns.UUID + " ='" + escapeQuotes(uuid) + "' and " + " (length(" + EntityColumns.MORE_TAB.PHONE + ") >0 or  length("
                + EntityColumns.MORE_TAB.EMAIL + ") >0  or  length(" + EntityColumns.WEBSITE + ") >0)";
        String selectPart = " select " + table + ".*  ";
        String sqlPrefix = selectPart + " from " + table + " where " + and;
        // The access check is written by hand here, as a complete statement does not go through
        // getAccessQuery.
        String permissionPart = " and (" + table + "." + EntityColumns.MORE_TAB.ACCESS + " = 1)";
        sqlPrefix = sqlPrefix.concat(permissionPart);
        String orderBy = "raw";

        DBQuery query = new DBQuery();
        query.alias = entity;
        query.wherePart = sqlPrefix;
        query.orderByPart = orderBy;
        return query;
    }

    //region Contact Details Queries

    static DBQuery getContactDetailsForEntityQuery(String uuId, DatabaseEntityHelper.DatabaseEntityAliases entity) {
        // General form of the contact lookup. For any entity table it joins CONTACT_DETAIL on the
        // entity's uuid and selects the contact columns plus the entity's TITLE. Rows must satisfy
        // the contact subquery and the entity's access check. The chosen table must have the
        // columns named by the TITLE, UUID and ACCESS constants used below.
        String subQuery = ContactDetail.getContactDetailsSubQuery();

        String selectPart;
        String table = DatabaseEntityHelper.getTableName(entity);
        String contactTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.CONTACT_DETAIL);
        selectPart = " select " + contactTable + ".*," + table + "." + ((EntityColumns.BOOTH) null).TITLE + " ";
        String fromPart = " from " + table;
        String joinPart = " join " + contactTable + " on " + contactTable + "." + EntityColumns.UUID + "=" + table + "." + ((EntityColumns.BOOTH) null).UUID;
        String wherePartWithoutContact = " where " + table + "." + ((EntityColumns.PERSON) null).UUID + " ='" + escapeQuotes(uuId) + "'";
        String wherePart = wherePartWithoutContact + " and " + subQuery;
        String query = selectPart + fromPart + joinPart + wherePart;
        String permissionPart = " and (" + table + "." + ((EntityColumns.PERSON) null).ACCESS + " = 1)";
        query = query.concat(permissionPart);
        String orderBy = "raw";

        DBQuery sqlPrefix = new DBQuery();
        sqlPrefix.alias = entity;
        sqlPrefix.wherePart = query;
        sqlPrefix.orderByPart = orderBy;
        return sqlPrefix;
    }

    public static ListQueryProvider getAttendeeContactDetailsQuery(String attendeeUUID) {

        // The table name is concatenated into the format string first; String.format then fills
        // the single %s with the escaped uuid.
        String sql = String.format("SELECT * FROM " + DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES.name() + " WHERE UUID = '%s'", escapeQuotes(attendeeUUID));

        // length(LINKEDIN) without "> 0" behaves the same as the other terms: length is never
        // negative, and SQLite treats a non-zero integer as true.
        String contactQuery = "(length(PHONE) >0 or length(EMAIL)" +
                " >0 or length(WEBSITES) >0 or length(TWITTER) >0" +
                " or length(XING) >0 or length(LINKEDIN))";

        String querySQL = sql.concat(" AND ").concat(contactQuery);

        // Only query is set, holding a complete SELECT; the provider's entity and other fields
        // stay at their initial values.
        ListQueryProvider q = new ListQueryProvider();
        q.query = querySQL;
        return q;

    }

    static ListQueryProvider getScanContactDetailsQuery(String attendeeUUID) {

        // Same shape as getAttendeeContactDetailsQuery, but for the table named after the SCAN
        // enum constant.
        String sql = String.format("SELECT * FROM " + DatabaseEntityHelper.DatabaseEntityAliases.SCAN.name() + " WHERE UUID = '%s'", escapeQuotes(attendeeUUID));

        // A wider set of address and company columns counts as contact data here. length(country)
        // without "> 0" acts the same as the others, because a zero length is false.
        String contactQuery = "(length(phone) >0 or length(email) >0"
                + " or length(website) >0"
                + " or length(fax) >0"
                + " or length(street) >0"
                + " or length(country)"
                + " or length(company_1) >0"
                + " or length(company_2) >0"
                + " or length(company_3) >0"
                + " or length(zip) >0"
                + " or length(city) >0" + ")";

        String querySQL = sql.concat(" AND ").concat(contactQuery);

        ListQueryProvider q = new ListQueryProvider();
        q.query = querySQL;
        return q;

    }

    //endregion

    static DBQuery getOrganizersQuery(String sessionUUID) {

        // Full SELECT of contact details for the organizers of one session. MODERATOR rows for the
        // session with CATEGORY 'organizer' are joined to PERSON, then to CONTACT_DETAIL by person
        // uuid. The result has the contact columns plus the person's full name. The access check
        // is on PERSON, and the alias is PERSON although the statement starts from MODERATOR.
        String subQuery = ContactDetail.getContactDetailsSubQuery();

        String table = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR);
        String table1 = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.PERSON);
        String contactTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.CONTACT_DETAIL);
        String query;
        String wherePart;
        String selectPart = " select " + contactTable + ".*," + table1 + "." + ((EntityColumns.PERSON) null).FULL_NAME + " ";
        String fromPart = " from " + table;
        String joinPart = " join " + table1 + " on " + table + "." + ((EntityColumns.MODERATOR) null).PERSON + "=" + table1 + "." + ((EntityColumns.PERSON) null).UUID;
        String joinContatPart = " join " + contactTable + " on " + contactTable + "." + EntityColumns.UUID + "=" + table1 + "." + ((EntityColumns.PERSON) null).UUID;
        String wherePartWithoutSub = " where " + ((EntityColumns.MODERATOR) null).SESSIONUUID + " ='" + escapeQuotes(sessionUUID) + "'";
        String subWithAndCategory = " and " + ((EntityColumns.MODERATOR) null).CATEGORY + " ='organizer'";
        wherePart = wherePartWithoutSub + subWithAndCategory + " and " + subQuery;
        query = selectPart + fromPart + joinPart + joinContatPart + wherePart;
        String permissionPart = " and " + table1 + "." + ((EntityColumns.PERSON) null).ACCESS + " = 1";
        query = query.concat(permissionPart);
        String orderBy = "raw";

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = DatabaseEntityHelper.DatabaseEntityAliases.PERSON;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;

        return dbQuery;
    }

    static DBQuery getPersonContactDetailsQuery(String personUuid) {

        // Same shape as getContactDetailsForEntityQuery, fixed to PERSON. It returns the contact
        // columns plus FULL_NAME for one person, kept only when the contact subquery and the
        // person's access check hold.
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.PERSON;
        String subQuery = ContactDetail.getContactDetailsSubQuery();
        String query;
        String wherePart;
        String table = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.PERSON);
        String contactTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.CONTACT_DETAIL);
        String selectPart = " select " + contactTable + ".*," + table + "." + ((EntityColumns.PERSON) null).FULL_NAME + " ";
        String fromPart = " from " + table;
        String joinPart = " join " + contactTable + " on " + contactTable + "." + EntityColumns.UUID + "=" + table + "." + ((EntityColumns.PERSON) null).UUID;
        String wherePartWithoutSub = " where " + table + "." + ((EntityColumns.PERSON) null).UUID + " ='" + escapeQuotes(personUuid) + "'";
        wherePart = wherePartWithoutSub + " and " + subQuery;
        query = selectPart + fromPart + joinPart + wherePart;
        String permissionPart = " and " + table + "." + ((EntityColumns.PERSON) null).ACCESS + " = 1";
        query = query.concat(permissionPart);
        String orderBy = "raw";

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = entity;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;

        return dbQuery;

    }

    /**
     * Returns the distinct tracks used by the rows of entity that match wherePart.
     */
    public static DBQuery getTracksQueryForEntity(Context context, DatabaseEntityHelper.DatabaseEntityAliases entity, String wherePart) {
        String table = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.TRACK);
        String table1 = DatabaseEntityHelper.getTableName(entity);

        // The access check is applied for the entity table, not for the track table, because the
        // condition filters entity rows.
        wherePart = getAccessQuery(context, entity, wherePart);
        // Format slots: 1 is the track table, 2 the entity table, 3 the entity's TRACK_UUID
        // column, 4 the track UUID column, 5 the condition after access wrapping, and 6 the TRACK
        // default sort. GROUP BY on the track uuid collapses many entity rows into one row per
        // track. For example, sessions S1 and S2 on track A and S3 on track B give two rows, A and
        // B.
        String fmt = "select %1$s.* from %1$s join %2$s on %2$s.%3$s=%1$s.%4$s where " +
                "%5$s group by %1$s.%4$s order by %6$s";
        String query = String.format(fmt,
                table,
                table1,
                EntityColumns.TRACK_UUID,
                EntityColumns.TRACK.UUID,
                wherePart,
                DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.TRACK));

        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.TRACK;
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = "raw";
        return dbQuery;
    }
//endregion

    //region Exhibitors

    public static DBQuery getBoothLocationFilterQuery(Context context, String entityLocation) {

        String selectPart;
        String wherePart = null;
        String query = null;
        String orderBy = null;
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH
                ,entity2=DatabaseEntityHelper.DatabaseEntityAliases.LOCATION;

        // The caller's condition is wrapped twice, once with the BOOTH access check and once with
        // the LOCATION one. When both tables have the column, c becomes "((c) and BOOTH.ACCESS =
        // 1) and LOCATION.ACCESS = 1".
        wherePart = getAccessQuery(context, entity, entityLocation);
        wherePart = getAccessQuery(context, entity2, wherePart);
        // DISTINCT removes duplicate locations when several booths point to the same one.
        selectPart = "select distinct "+ entity2 + "." + EntityColumns.ROW_TOP + ", "+ entity2 + "." + EntityColumns.UUID+ ", "+ entity2 + "." + EntityColumns._ID;
        // A booth matches a location when the booth's LOCATION column contains the location uuid
        // anywhere as a substring, so a booth whose column lists several uuids joins to each of
        // them.
        String fromPart = " from " + entity + " join " + entity2 + " on " + entity + "." + EntityColumns.LOCATION + " like " + "'%' || "+ entity2 + "." + EntityColumns.UUID + "|| '%'";
        wherePart = " where " + wherePart;
        orderBy = " order by " + entity2 + "." + EntityColumns.ROW_TOP;
        query = selectPart + fromPart + wherePart + orderBy;
        orderBy = "raw";

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = entity;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;

        return dbQuery;
    }

    public static DBQuery getDistinctSessionsStartTimeQuery(Context context, String selection) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.SESSION;

        // The selection is wrapped with the access check before the time window is appended.
        String wherePart = getAccessQuery(context, entity, selection);
        long now = System.currentTimeMillis();
        long endOfDay = DateTimeUtils.getEndOfDay(now);
        // Keeps sessions that start after now and no later than DateTimeUtils.getEndOfDay(now):
        // the lower bound is exclusive and the upper bound inclusive. Both bounds are
        // epoch-millisecond literals taken at build time, so the statement must be rebuilt to move
        // the window.
        wherePart += " and "+ EntityColumns.START_TIME_EPOCH + " > " + now + " and " + EntityColumns.START_TIME_EPOCH + " <= " + endOfDay;
        // DISTINCT on the start time gives one row per start time, however many sessions share it.
        String selectPart = "select distinct " + EntityColumns.START_TIME_EPOCH + " from " + entity ;
        String fromPart = " where " + wherePart;
        String orderBy =" order by " + DatabaseEntityHelper.getDefaultSessionSort();
        String query = selectPart + fromPart + orderBy;

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = entity;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = "raw";

        return dbQuery;

    }

    //endregion

    //region Favorites

    public static DBQuery getFavoritesQueryForEntity(Context context, DatabaseEntityHelper.DatabaseEntityAliases entity) {

        FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
        // The favorite condition comes entirely from FavoritesManager and is used as the whole
        // WHERE text, with no access wrapping here. The entity's default sort is applied.
        String select = favoritesManager.getFavoriteUuidsQueryForEntity(entity);

        DBQuery query = new DBQuery();
        query.alias = entity;
        query.wherePart = select;
        query.orderByPart = DatabaseEntityHelper.getSortOrder(entity);
        return query;
    }

    //endregion

    //region Map

    public static DBQuery getFavoriteBoothsInMapQuery(Context context, String view) {

        DatabaseEntityHelper.DatabaseEntityAliases table = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
        // Returns the normalized centroid of each map annotation that holds a favorite booth.
        // ANNOTATION is joined to BOOTH_LOCATION by annotation uuid, then to BOOTH. The
        // FavoritesManager condition filters the booths. GROUP BY on the annotation uuid gives one
        // row per annotation, even when several favorite booths share it.
        String subquery = favoritesManager.getFavoriteUuidsQueryForEntity(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        String selectPart;
        String wherePart = null;
        String query = null;
        String orderBy = null;

        String annotation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION);
        String boothLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        String booth = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        selectPart = "select " + ((EntityColumns.ANNOTATION) null).CENTROID_NORMALIZED;
        String fromPart = " from " + annotation;
        // view is appended after "ANNOTATION_TABLE." as an extra join condition. It must therefore
        // be a column name followed by its own comparison, for example "some_column = 1".
        String joinPart = " join " + boothLocation + " on " + boothLocation + "." + EntityColumns.BOOTH_LOCATION.ANNOTATION + "=" + annotation + "." + ((EntityColumns.ANNOTATION) null).UUID + " " +
                " and " + annotation + "." + view;
        String joinPart2 = " join " + booth + " on " + booth + "." + ((EntityColumns.BOOTH) null).UUID + "=" + boothLocation + "." + EntityColumns.BOOTH_LOCATION.BOOTH;
        wherePart = " where " + subquery;
        String groupBy = " group by " + annotation + "." + ((EntityColumns.ANNOTATION) null).UUID;
        query = selectPart + fromPart + joinPart + joinPart2 + wherePart + groupBy;
        orderBy = "raw";

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = table;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;

        return dbQuery;

    }

    public static DBQuery getAnnotationForBoothLocation(String boothUUID) {

        DatabaseEntityHelper.DatabaseEntityAliases table = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION;
        String selectPart;
        String wherePart = null;
        String query = null;
        String orderBy = null;

        // Returns the ANNOTATION column of the BOOTH_LOCATION row with the given uuid. GROUP BY on
        // that uuid keeps a single row per uuid.
        String boothLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        selectPart = "select " + boothLocation + "." + EntityColumns.ANNOTATION;
        String fromPart = "  from " + boothLocation;

        wherePart = " where " + boothLocation +"."+ EntityColumns.BOOTH_LOCATION.UUID + "= " + "'" + escapeQuotes(boothUUID) + "'";
        String groupBy = " group by " + boothLocation + "." + ((EntityColumns.BOOTH) null).UUID;
        query = selectPart + fromPart  + wherePart + groupBy;
        orderBy = "raw";

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = table;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;

        return dbQuery;

    }

    public static DBQuery getBoothTitleFromBoothLocationUuid(String boothUUID) {

        DatabaseEntityHelper.DatabaseEntityAliases table = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        String table1 = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        String table2 = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        String selectPart;
        String wherePart = null;
        String query = null;
        String orderBy = null;

        // Returns the title of the booth that the BOOTH_LOCATION row with the given uuid points
        // to, grouped to one row per booth.
        selectPart = "select " + table1 + "." + EntityColumns.TITLE;
        String fromPart = "  from " + table2;
        String joinPart = " join " + table1 + " on " + table2 + "." + EntityColumns.BOOTH_LOCATION.BOOTH + "=" + table1 + "." + ((EntityColumns.BOOTH) null).UUID;
        wherePart = " where " + table2+"."+((EntityColumns.BOOTH) null).UUID + "= " + "'" + escapeQuotes(boothUUID) + "'";
        String groupBy = " group by " + table1+"."+((EntityColumns.BOOTH) null).UUID;
        query = selectPart + fromPart + joinPart + wherePart + groupBy;
        orderBy = "raw";

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = table;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;

        return dbQuery;

    }

    public static DBQuery getBoothAnnotationQuery(String boothLocationUuid) {

        DatabaseEntityHelper.DatabaseEntityAliases table = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        String annotation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION);
        String boothLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        String booth = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        String location = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION);
        String selectPart;
        String wherePart = null;
        String query = null;
        String orderBy = null;

        // For one annotation, lists the booths placed on it with the annotation label, the
        // location's ROW_TOP, the booth uuid, the booth's ROW_TOP and its
        // MEG_TABLE_IMAGE_FULL_URL. The select list uses the column constants ANNOTATION, LOCATION
        // and BOOTH as qualifiers.
        selectPart = "select " + EntityColumns.ANNOTATION + "." + EntityColumns.LABEL + ", " + EntityColumns.LOCATION + "." + EntityColumns.ROW_TOP + ", "
                + EntityColumns.BOOTH + "." + EntityColumns.UUID + ", " + EntityColumns.BOOTH + "." + EntityColumns.ROW_TOP + ", "
                + EntityColumns.BOOTH + "." + EntityColumns.MEG_TABLE_IMAGE_FULL_URL;
        String fromPart = " from " + booth;
        String joinPart = " join " + annotation + " on " + annotation + "." + ((EntityColumns.ANNOTATION) null).UUID + "=" + boothLocation + "." + EntityColumns.BOOTH_LOCATION.ANNOTATION;
        String joinPart2 = " join " + location + " on " + location + "." + ((EntityColumns.LOCATION) null).UUID + "=" + annotation + "." + ((EntityColumns.ANNOTATION) null).LOCATION;
        String joinPart3 = " join " + boothLocation + " on " + boothLocation + "." + EntityColumns.BOOTH_LOCATION.BOOTH + "=" + booth + "." + ((EntityColumns.BOOTH) null).UUID;
        // The parameter is compared with BOOTH_LOCATION's ANNOTATION column, so it must be an
        // annotation uuid even though it is named after a booth location.
        wherePart = " where " + boothLocation +"."+EntityColumns.BOOTH_LOCATION.ANNOTATION + "= " + "'" + escapeQuotes(boothLocationUuid) + "'";
        // GROUP BY booth uuid yields one row per booth when a booth has several placements on the
        // same annotation.
        String groupBy = " group by " + booth+"."+((EntityColumns.BOOTH) null).UUID;
        query = selectPart + fromPart + joinPart + joinPart2 + joinPart3 + wherePart + groupBy;
        orderBy = "raw";

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = table;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;

        return dbQuery;

    }

    public static DBQuery getBoothAnnotationQueryFromBoothUuid(String boothUuid) {

        DatabaseEntityHelper.DatabaseEntityAliases table = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        String boothLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        String booth = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        String selectPart;
        String wherePart = null;
        String query = null;
        String orderBy = null;

        // Pairs a booth's _ID with each annotation it is placed on through BOOTH_LOCATION. There
        // is no GROUP BY, so a booth with three placements gives three rows.
        selectPart = "select " + booth+"."+EntityColumns._ID+", "+ boothLocation +"."+EntityColumns.ANNOTATION;
        String fromPart = " from " + booth;
        String joinPart3 = " join " + boothLocation + " on " + boothLocation + "." + EntityColumns.BOOTH_LOCATION.BOOTH + "=" + booth + "." + ((EntityColumns.BOOTH) null).UUID;
        wherePart = " where " + booth+"."+EntityColumns.BOOTH_LOCATION.UUID + "= " + "'" + escapeQuotes(boothUuid) + "'";
        query = selectPart + fromPart + joinPart3 + wherePart;
        orderBy = "raw";

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = table;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;

        return dbQuery;

    }

    public static DBQuery getBoothsWithLogosInMapQuery(String view) {

        DatabaseEntityHelper.DatabaseEntityAliases table = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        String wherePart = null;
        String query = null;
        String orderBy = null;

        // "not LIKE ''" has no wildcards and rejects only the exact empty string. The "is not
        // null" part is needed because LIKE on NULL gives NULL, not true.
        String whereOnlyPart = EntityColumns.BOOTH + "." + EntityColumns.MEG_TABLE_IMAGE_FULL_URL + " is not null and " + EntityColumns.BOOTH + "." + EntityColumns.MEG_TABLE_IMAGE_FULL_URL + " not LIKE ''";

        String annotation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION);
        String boothLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        String booth = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);

        // Lists each placement of a booth that has a non-empty image URL, with the annotation's
        // uuid, map location, label and normalized geometry. No access check is applied, and view
        // acts as in getFavoriteBoothsInMapQuery.
        String selectPartFields = "select " + EntityColumns.ANNOTATION + "." + EntityColumns.UUID + ", " + EntityColumns.ANNOTATION + "." + EntityColumns.MAP_LOCATION + ", "
                + EntityColumns.ANNOTATION + "." + EntityColumns.LABEL + ", "
                + EntityColumns.ANNOTATION + "." + EntityColumns.CENTROID_NORMALIZED + ", " + EntityColumns.ANNOTATION + "." + EntityColumns.SVG_PATH_NORMALIZED + ", "
                + EntityColumns.ANNOTATION + "." + EntityColumns.BOUNDING_BOX_NORMALIZED + ", "
                + EntityColumns.BOOTH + "." + EntityColumns.UUID + ", " + EntityColumns.BOOTH + "." + EntityColumns.MEG_TABLE_IMAGE_FULL_URL;

        String fromPart = " from " + annotation;
        String joinPart = " join " + boothLocation + " on " + boothLocation + "." + EntityColumns.BOOTH_LOCATION.ANNOTATION + "=" + annotation + "." + ((EntityColumns.ANNOTATION) null).UUID + " " +
                " and " + annotation + "." + view;
        String joinPart2 = " join " + booth + " on " + booth + "." + ((EntityColumns.BOOTH) null).UUID + "=" + boothLocation + "." + EntityColumns.BOOTH_LOCATION.BOOTH;

        wherePart = " where " + whereOnlyPart;
        // Ordering by annotation uuid keeps the rows of one annotation next to each other in the
        // cursor.
        String orderPart = " order by " + annotation + "." + ((EntityColumns.ANNOTATION) null).UUID;

        query = selectPartFields + fromPart + joinPart + joinPart2 + wherePart + orderPart;
        orderBy = "raw";

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = table;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;

        return dbQuery;

    }

    public static DBQuery getLocationQuery(Context context, String[] projection, String wherePart, String sortOrder) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.LOCATION;
        // Thin LOCATION wrapper: the caller's condition gets the access check, and the projection
        // and sort are passed through unchanged.
        String query = getAccessQuery(context, alias, wherePart);

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = sortOrder;
        return dbQuery;
    }

    public static DBQuery getLocationFirstRowQuery(Context context, String uuid, String otherContraint, boolean isNew) {

        String selectPart[] = null;

        // With isNew false only _ID and ROW_TOP are read. The condition follows the otherContraint
        // rule described at getBoothQuery.
        if (!isNew) {
            selectPart = new String[]{EntityColumns._ID, EntityColumns.ROW_TOP};
        }

        String wherePart = !TextUtils.isEmpty(otherContraint) && !TextUtils.isEmpty(uuid) ?
                otherContraint + "=" + "'" + escapeQuotes(uuid) + "'" : otherContraint;

        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.LOCATION;
        String sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION);
        String query = getAccessQuery(context, alias, wherePart);

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.selectPart = selectPart;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = sortOrder;
        return dbQuery;
    }

    public static DBQuery getAnnotationQuery(String uuid, String otherContraint, boolean isNew) {

        String selectPart[] = null;

        // Unlike the other otherContraint builders, this adds no access check and no sort. With
        // isNew false the projection is limited to _ID and MAP_LOCATION.
        if (!isNew) {
            selectPart = new String[]{EntityColumns._ID, ((EntityColumns.ANNOTATION) null).MAP_LOCATION};
        }

        String wherePart = !TextUtils.isEmpty(otherContraint) && !TextUtils.isEmpty(uuid) ?
                otherContraint + "=" + "'" + escapeQuotes(uuid) + "'" : otherContraint;

        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION;

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = entity;
        dbQuery.selectPart = selectPart;
        dbQuery.wherePart = wherePart;
        return dbQuery;
    }

    public static DBQuery getBoothLocationQuery(Context context, String uuid, String otherContraint, String[] projection) {

        String wherePart = !TextUtils.isEmpty(otherContraint) && !TextUtils.isEmpty(uuid) ?
                otherContraint + "=" + "'" + escapeQuotes(uuid) + "'" : otherContraint;

        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION;
        String query = getAccessQuery(context, entity, wherePart);

        // Placements are ordered by BOOTH_NUMBER ascending instead of the entity default sort.
        String orderBy = EntityColumns.BOOTH_NUMBER + " ASC";

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = entity;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;
        return dbQuery;
    }

    public static DBQuery getBoothsForBrandQuery(Context context, String brandName) {

        // Substring LIKE on BRANDS, so "Acme" matches "Acme Tools" and "New Acme". SQLite's LIKE
        // ignores case for ASCII letters by default. Quotes are doubled, but % and _ in brandName
        // still act as LIKE wildcards.
        String wherePart = EntityColumns.BRANDS + " like '%" + escapeQuotes(brandName) + "%'";
        String query;
        String orderBy;
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;

        query = getAccessQuery(context, entity, wherePart);
        orderBy = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = entity;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;

        return dbQuery;
    }

    public static DBQuery getSessionLocationFirstRowQuery(Context context, String uuid) {

        String selectPart[];

        // Reads the LOCATION row's _ID and ANNOTATION column for one uuid, with the access check
        // and no sort.
        selectPart = new String[]{EntityColumns._ID, ((EntityColumns.LOCATION) null).ANNOTATION};

        String wherePart = EntityColumns.UUID + " = '" + escapeQuotes(uuid) + "'";

        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.LOCATION;
        String query = getAccessQuery(context, alias, wherePart);

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.selectPart = selectPart;
        dbQuery.wherePart = query;
        return dbQuery;
    }

    public static DBQuery getMapHallsQuery() {

        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.LOCATION;

        String wherePart;
        String query;
        String orderBy;
        String location = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION);
        String boothLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        // query getting location table, join them with booth_location,
        // and group by location uuid, count the total occurrences of each location uuid
        // each location uuid entry represents an element
        wherePart = "select " + location + "._id," + location + "." + ((EntityColumns.LOCATION) null).ROW_TOP + ", count(" + boothLocation + "." + EntityColumns.BOOTH_LOCATION.UUID + ") as " +
                "counted_elements, " + location + "." + ((EntityColumns.LOCATION) null).UUID + " from " + location + " join " + boothLocation +
                " on " + boothLocation + "." + EntityColumns.BOOTH_LOCATION.LOCATION + "=" + location + "." + ((EntityColumns.LOCATION) null).UUID +
                " where " + location + "." + EntityColumns.ACCESS + " = 1" + " group by " + location + "." + ((EntityColumns.LOCATION) null).UUID;
        // The whole statement sits in wherePart. orderByPart is ROW_TOP followed by " raw", not
        // the bare "raw" marker used elsewhere. Only LOCATION's access is checked. The inner join
        // leaves out locations with no booth placements, so counted_elements is at least 1 in
        // every returned row.
        query = wherePart;
        orderBy = EntityColumns.ROW_TOP + " " + "raw";

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = entity;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;

        return dbQuery;
    }

    //endregion

    //region Walkthrough

    public static DBQuery getNodeQuery(Context context, String otherContraint, String uuid, String sortOrder) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.NODE;

        // Unlike the otherContraint builders above, an empty constraint or uuid gives no condition
        // at all. The query then returns every node that passes the access check.
        String wherePart = !TextUtils.isEmpty(otherContraint) && !TextUtils.isEmpty(uuid) ? otherContraint + "=" + "'" + escapeQuotes(uuid) + "'" : null;

        String querySQL = getAccessQuery(context, entity, wherePart);

        DBQuery query = new DBQuery();
        query.alias = entity;
        query.wherePart = querySQL;
        query.orderByPart = sortOrder;
        return query;
    }

    public static DBQuery getTrackQuery(Context context, String otherContraint, String uuid, String sortOrder) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.TRACK;

        // Same rule as getNodeQuery, applied to TRACK, with the caller's sort passed through.
        String wherePart = !TextUtils.isEmpty(otherContraint) && !TextUtils.isEmpty(uuid) ? otherContraint + "=" + "'" + escapeQuotes(uuid) + "'" : null;

        String querySQL = getAccessQuery(context, entity, wherePart);

        DBQuery query = new DBQuery();
        query.alias = entity;
        query.wherePart = querySQL;
        query.orderByPart = sortOrder;
        return query;
    }

    public static DBQuery getEdgesQuery(Context context) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.EDGE;
        // With a null condition, getAccessQuery returns just the access check, or null when EDGE
        // has no access column, so all accessible edges are read.
        String query = getAccessQuery(context, entity, null);

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = entity;
        dbQuery.wherePart = query;
        return dbQuery;
    }

    public static DBQuery getEdgeQuery(Context context, String uuid) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.EDGE;

        // Looks up one edge by uuid with the access check; neither projection nor sort is set.
        String wherePart = EntityColumns.EDGE.UUID + "=" + "'" + escapeQuotes(uuid) + "'";
        String query = getAccessQuery(context, entity, wherePart);

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = entity;
        dbQuery.wherePart = query;
        return dbQuery;
    }

    //endregion

    public static DBQuery getSearchInMapQuery(Context context, String searchPart) {

        String wherePart = null;
        String query = null;
        String orderBy = null;

        DatabaseEntityHelper.DatabaseEntityAliases table = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        String boothTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        String boothLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        String trackTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.TRACK);

        String like;

        if (!TextUtils.isEmpty(searchPart)) {
            // escape single quotes so the search text stays inside the SQL literal
            like = " like '%" + searchPart.replace("'", "''") + "%'";
        } else {
            // For empty search text the pattern is NULL. In SQL, x LIKE NULL is NULL and never
            // true, so no booth matches.
            like = " like null ";
        }

        String name = boothTable + "." + ((EntityColumns.BOOTH) null).TITLE + like;

        wherePart = name;
        // Titles and booth numbers are searched through two separately access-wrapped terms joined
        // by OR. AND binds tighter than OR, so each alternative keeps its own access check, as in
        // "(T.title like '%7%') and BOOTH.ACCESS = 1 or (boothNumber like '%7%') and BOOTH.ACCESS
        // = 1".
        wherePart = getAccessQuery(context, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, wherePart);


        // boothNumber is the alias that the select list below gives to BOOTH_LOCATION's booth
        // number, not a column of the booth table.
        String boothNumberEntity = " boothNumber" + like;
        String boothNumber = getAccessQuery(context, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, boothNumberEntity);
        String multipleSearchFields = wherePart.concat(" or ").concat(boothNumber);

        // Left joins keep booths that have no placement or no track; such rows get NULL
        // boothNumber, trackName and trackColor. A booth with several placements appears once per
        // placement.
        query = "select " + boothTable + ".*,"
                + boothLocation + "." + EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER + " as " + "boothNumber"
                + ", " + trackTable + "." + EntityColumns.TRACK.SHORT_TITLE + " as " + "trackName"
                + ", " + trackTable + "." + EntityColumns.TRACK.COLOR + " as " + "trackColor"
                + " from " + boothTable
                + " left join " + boothLocation + " on " + boothLocation + "." + EntityColumns.BOOTH_LOCATION.BOOTH + "=" + boothTable + "." + ((EntityColumns.BOOTH) null).UUID
                + " left join " + trackTable + " on " + trackTable + "." + EntityColumns.TRACK.UUID + "=" + boothTable + "." + ((EntityColumns.BOOTH) null).TRACK_UUID
                + " where " + multipleSearchFields
                + " order by " + DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);

        orderBy = "raw";

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = table;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;

        return dbQuery;


    }

    //region Access Query

    public static String getAccessQuery(Context context, DatabaseEntityHelper.DatabaseEntityAliases entity, String query) {

        // Adds the access check only when DatabaseUtils reports an ACCESS column on the entity's
        // table; other entities get their condition back unchanged. The qualifier is
        // entity.name(), the enum constant's name. Example: SESSION with "a = 1" gives "(a = 1)
        // and SESSION.ACCESS = 1". A null or empty condition gives just "SESSION.ACCESS = 1".
        // Without the column, a null condition stays null.
        if (DatabaseUtils.columnInDBTableExists(context, entity, EntityColumns.ACCESS)) {
            String accessQuery = entity.name().concat(".").concat(EntityColumns.ACCESS).concat(" = 1");
            if (!TextUtils.isEmpty(query)) {
                // The parentheses stop an OR inside the caller's condition from bypassing the
                // access check.
                query = "(".concat(query).concat(")").concat(" and ").concat(accessQuery);
            } else {
                query = accessQuery;
            }
        }

        return query;
    }

    private static String escapeQuotes(String value) {
        // Doubles each single quote for use inside a SQL string literal, so it's becomes it''s;
        // null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    //endregion

    //region ListQueryUtils

    public static String getPermissionQuery(String id, ArrayList<String> uuids) {

        StringBuilder query = new StringBuilder();

        // Returns "UUID in ('a','b')" for a non-empty list, and null for a null or empty list.
        // Each entry adds at least two quotes and a comma, so the length check below always passes
        // once the loop has run.
        if (uuids != null && uuids.size() > 0) {

            for (String uuid : uuids) {
                query.append("'");
                query.append(escapeQuotes(uuid));
                query.append("',");
            }

            if (query.length() > 0) {
                query.deleteCharAt(query.length() - 1);
                query.insert(0, EntityColumns.UUID + " in (");
                query.append(")");
                return query.toString();
            }
        }

        return null;
    }

    public static String getFavoriteUuidsQueryForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity, ArrayList<String> favoritesUuids) {

        StringBuilder query = new StringBuilder();

        // Example: entity BOOTH with ["a", "", "b"] gives "BOOTH.uuid in ('a','b') and
        // BOOTH.ACCESS = '1'", with empty entries skipped. ATTENDEES uses the upper-case UUID
        // column and gets no access clause. A null entity gives an unqualified " uuid in (...)"
        // without an access clause. A null or all-empty list leaves an empty "in ()" list.
        if (entity == null) {
            query.append(" uuid in (");
        } else {
            if (entity.equals(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES)) {
                query.append(entity + ".UUID in (");
            } else {
                query.append(entity + ".uuid in (");
            }
        }

        if (favoritesUuids != null) {
            for (String username : favoritesUuids) {
                if (!TextUtils.isEmpty(username)) {
                    query.append("'");
                    query.append(escapeQuotes(username));
                    query.append("',");
                }
            }

            // Trims the last comma only when at least one uuid was written; otherwise the builder
            // still ends with "(".
            if (query.toString().substring(query.length() - 1, query.length()).equals(",")) {
                query.deleteCharAt(query.length() - 1);
            }
        }
        query.append(")");

        if (entity == null || entity.equals(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES)) {
            query.append("");
        } else {
            query.append(" and ");
            query.append(entity);
            query.append(".");
            query.append(EntityColumns.ACCESS);
            // The access value is compared with the quoted string '1' here, while getAccessQuery
            // compares with the bare number 1.
            query.append(" = '1'");
        }

        return query.toString();
    }

    /**
     * Returns the favorited uuids of entity as an unquoted comma-separated string, for example
     * "a,b". It returns null when entity, the map or the map's entry for entity is null. Null and
     * unfavorited items are skipped; when none are left, the result is the empty string.
     */
    public static String getFavoriteUuidsStringForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity, HashMap<DatabaseEntityHelper.DatabaseEntityAliases, ArrayList<FavoriteItem>> favoritesByEntityMap) {

        if (entity == null) {
            return null;
        }

        if (favoritesByEntityMap == null) {
            return null;
        }

        StringBuilder query = new StringBuilder();
        ArrayList<FavoriteItem> favorites = favoritesByEntityMap.get(entity);
        if (favorites == null) {
            return null;
        }

        // Iterates a shallow copy made by ArrayList.clone, so the loop walks the list as it stood
        // at this point even if the mapped list changes later.
        ArrayList<FavoriteItem> favoritesClone = (ArrayList<FavoriteItem>) favorites.clone();
        for (FavoriteItem favorite : favoritesClone) {
            if (favorite != null && favorite.isFavorited()) {
                query.append(favorite.getUuid());
                query.append(",");
            }
        }

        if (query.length() > 1) {
            query.deleteCharAt(query.length() - 1);
        }

        return query.toString();

    }

    /**
     * Builds an unqualified "uuid in ('a','b')" condition, using upper-case UUID for ATTENDEES. An
     * empty list gives the empty string, and uuidFavorites must not be null. Unlike
     * getFavoriteUuidsQueryForEntity, empty uuids are kept and no access clause is added.
     */
    public static String getExportFavoritesQuery(DatabaseEntityHelper.DatabaseEntityAliases entity, ArrayList<String> uuidFavorites) {
        StringBuilder sqlQuery = new StringBuilder();
        StringBuilder favoritesUuids = new StringBuilder();

        for (String uuid : uuidFavorites) {
            favoritesUuids.append("'");
            favoritesUuids.append(escapeQuotes(uuid));
            favoritesUuids.append("',");
        }

        if (favoritesUuids.length() > 0) {
            favoritesUuids.deleteCharAt(favoritesUuids.length() - 1);

            if (entity == null) {
                sqlQuery.append("uuid in (");
                sqlQuery.append(favoritesUuids);
                sqlQuery.append(")");
            } else {
                if (entity.equals(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES)) {
                    sqlQuery.append("UUID in (");
                    sqlQuery.append(favoritesUuids);
                    sqlQuery.append(")");
                } else {
                    sqlQuery.append("uuid in (");
                    sqlQuery.append(favoritesUuids);
                    sqlQuery.append(")");
                }
            }
        }

        return sqlQuery.toString();
    }

    /**
     * Matches the LISTS uuid column of the entity resolved from filterValue against the keywords
     * of filterString, giving "ENTITY.uuid in ('k1','k2')". filterValue must be non-null, since it
     * is lower-cased with the default locale. When no keywords come back, the result has an empty
     * "in ()" list.
     */
    public static String getFlexibleListsQuery(String filterValue, String filterString) {
        StringBuilder query = new StringBuilder();

        for (String keyword : Utils.getListFromSpaceSeparatedString(filterString)) {
            query.append("'");
            query.append(escapeQuotes(keyword));
            query.append("',");
        }

        if (query.length() > 0) {
            query.deleteCharAt(query.length() - 1);
        }

        String ref = DatabaseEntityHelper.resolveToDatabaseEntity(filterValue.toLowerCase(Locale.getDefault())) + "." + EntityColumns.LISTS.UUID;
        query.insert(0, ref + " in (");
        query.append(")");

        return query.toString();

    }

    /**
     * Each productCategories element is appended right after "ENTITY.TITLE", so it must bring its
     * own operator and value. Example: query "a = 1", entity BOOTH and elements " = 'X'" and " =
     * 'Y'" give "a = 1 and (BOOTH.TITLE = 'X' or BOOTH.TITLE = 'Y')". With no elements the query
     * comes back as is, and a null query with no elements gives "".
     */
    public static String getOnClickProductCategoryQuery(DatabaseEntityHelper.DatabaseEntityAliases entity, String query, String productCategories[]) {
        StringBuilder dBQuery = new StringBuilder();

        if (!TextUtils.isEmpty(query)) {
            dBQuery.append(query);
        }

        if (productCategories != null && productCategories.length > 0) {

            if (dBQuery.length() > 0) {
                dBQuery.append(" and (");
            } else {
                dBQuery.append("(");
            }

            for (String uuid : productCategories) {
                dBQuery.append(entity);
                dBQuery.append(".");
                dBQuery.append(EntityColumns.TITLE);
                dBQuery.append(uuid);
                dBQuery.append(" or ");
            }

            // Removes the final " or ", four characters, left by the loop.
            dBQuery.delete(dBQuery.length() - 4, dBQuery.length());

            dBQuery.append(")");
        }
        return dBQuery.toString();
    }

    /**
     * Combines the documents-exclusion condition with the caller's query. A non-empty query with
     * an exclusion gives "EXCLUSION and query", with the query not parenthesised, so an OR in it
     * must bring its own parentheses. A non-empty query without an exclusion gives null. An empty
     * query returns the exclusion alone, which may itself be null.
     */
    public static String getDocumentsCollectionQuery(String query, Activity context) {
        String documentsFromEventsQuery = documentsQuery(context);
        if (!TextUtils.isEmpty(query)) {
            if (!TextUtils.isEmpty(documentsFromEventsQuery)) {
                documentsFromEventsQuery = documentsFromEventsQuery.concat(" and ") + query;
            } else {
                documentsFromEventsQuery = null;
            }
        }
        return documentsFromEventsQuery;
    }

    /**
     * Collects the document uuids referenced by booths, sessions, people and products, and returns
     * "UUID not in ('d1','d2')", meaning documents attached to none of them. It returns null when
     * none are referenced. Each helper call ends with a comma, as in "'d1',"+"'d2',", so one
     * deleteCharAt after all four calls removes the last one. A uuid shared by two entities is
     * listed twice, which leaves the NOT IN result unchanged.
     */
    public static String documentsQuery(Context context) {
        String documentsUuid;
        StringBuilder query = new StringBuilder();

        documentsUuid = getDocumentsUuidsForEntity(context, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        query.append(documentsUuid);

        documentsUuid = getDocumentsUuidsForEntity(context, DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        query.append(documentsUuid);

        documentsUuid = getDocumentsUuidsForEntity(context, DatabaseEntityHelper.DatabaseEntityAliases.PERSON);
        query.append(documentsUuid);

        documentsUuid = getDocumentsUuidsForEntity(context, DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);
        query.append(documentsUuid);

        if (query.length() > 0) {
            query.deleteCharAt(query.length() - 1);
            query.insert(0, EntityColumns.UUID + " not in (");
            query.append(")");

            return query.toString();
        }

        return null;
    }

    /**
     * Reads DOCUMENTS from each row of entity that has a non-empty value and passes the access
     * check. Each value is split on single spaces, and each non-empty piece is returned quoted and
     * followed by a comma; double spaces yield empty pieces, which are skipped. A null cursor
     * gives the empty string.
     */
    private static String getDocumentsUuidsForEntity(Context context, DatabaseEntityHelper.DatabaseEntityAliases entity) {

        StringBuilder documentsUuids = new StringBuilder();
        documentsUuids.append("");
        String wherePart = EntityColumns.DOCUMENTS + " is not null and " + EntityColumns.DOCUMENTS + " not LIKE ''";

        DBQuery dbQuery = getQueryForEntity(context, entity,
                new String[]{EntityColumns._ID, EntityColumns.DOCUMENTS},
                wherePart, null);

        Cursor c = dbQuery.toCursor(context);

        if (c == null) {
            return documentsUuids.toString();
        }
        if (c.moveToFirst()) {
            do {
                String entityDocs = c.getString(c.getColumnIndex(EntityColumns.DOCUMENTS));
                if (!TextUtils.isEmpty(entityDocs)) {
                    String[] docsUuids = entityDocs.split(" ");
                    for (String uuid : docsUuids) {
                        if (!TextUtils.isEmpty(uuid)) {
                            documentsUuids.append("'");
                            documentsUuids.append(escapeQuotes(uuid));
                            documentsUuids.append("',");
                        }
                    }
                }
            } while (c.moveToNext());
            // The cursor is closed on both the filled and the empty path, so no branch leaves it
            // open.
            c.close();
        } else {
            c.close();
        }
        return documentsUuids.toString();
    }

    public static String getSpeakersCollectionQuery(String query) {

        // Example: "a = 1 or b = 2" gives "ISMODERATOR = 1 and (a = 1 or b = 2)"; the parentheses
        // keep the OR from widening past the moderator test.
        String wherePart = EntityColumns.ISMODERATOR + " = 1";

        if (!TextUtils.isEmpty(query)) {
            wherePart = wherePart.concat(" and (").concat(query).concat(")");
        }

        return wherePart;

    }

    /**
     * Builds "BOOTH_TABLE.UUID in (...)" from space-separated uuids, adding RECOMMENDED = 1 when
     * recommended is true. String.split always returns at least one element, so the length check
     * always passes: an empty filterString gives "in ('')", and a double space adds an extra ''
     * entry. filterString must not be null.
     */
    public static String getCategoryExhibitorsQuery(String filterString, boolean recommended) {

        StringBuilder query = new StringBuilder();

        String[] keyWords = filterString.split(" ");
        for (String keyword : keyWords) {
            query.append("'");
            query.append(escapeQuotes(keyword));
            query.append("',");
        }

        if (query.length() > 0) {
            query.deleteCharAt(query.length() - 1);
            query.insert(0, DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH) + "." + EntityColumns.UUID + " in (");
            query.append(")");

            if (recommended) {
                query.append(" and " + DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH) + "." + EntityColumns.RECOMMENDED + " = 1");
            }
        }

        return query.toString();

    }

    public static String getSessionsQuery(String query) {
        // Defaults to getAll true, so only the non-preview test is added to query.
        return getSessionsQuery(query, true, true, true);
    }

    /**
     * Adds the non-preview test (PREVIEW_SESSION = 0 or null) to query, then an optional parent
     * test. getAll true returns right after the preview test. Otherwise general limits the result
     * to sessions with a null PARENT and takes priority over child, which limits it to a non-null,
     * non-empty PARENT. With all three false, only the preview test applies.
     */
    public static String getSessionsQuery(String query, boolean getAll, boolean general, boolean child) {
        String wherePart;
        String wherePartGeneral = "(" + DatabaseEntityHelper.DatabaseEntityAliases.SESSION + "." + EntityColumns.PREVIEW_SESSION + " = 0" + " or "
                + DatabaseEntityHelper.DatabaseEntityAliases.SESSION + "." + EntityColumns.PREVIEW_SESSION + " is null)";

        // Only null counts as no condition; an empty string is still wrapped, leaving "()" in the
        // text. Example: "x = 1" with getAll false and general true ends as " (x = 1)  and
        // (SESSION.PREVIEW_SESSION = 0 or ... is null) and (SESSION.PARENT is null)".
        if (query != null) {
            query = " (" + query + ") " + " and " + wherePartGeneral;
        } else {
            query = wherePartGeneral;
        }

        wherePart = query;

        if (getAll) {
            return wherePart;
        } else {
            if (general) {
                wherePart = query + " and " + "(" + DatabaseEntityHelper.DatabaseEntityAliases.SESSION + "." + EntityColumns.PARENT + " is null)";
            } else if (child) {
                wherePart = query + " and " + "(" + DatabaseEntityHelper.DatabaseEntityAliases.SESSION + "." + EntityColumns.PARENT + " is not null and "
                        + DatabaseEntityHelper.DatabaseEntityAliases.SESSION + "." + EntityColumns.PARENT + " is not '')";
            }
        }

        return wherePart;
    }

    public static String getPreviewSessionsQuery(String query) {
        // Defaults to getAll true, so only the preview test is added to query.
        return getPreviewSessionsQuery(query, true, true, true);
    }

    public static String getPreviewSessionsQuery(String query, boolean getAll, boolean general, boolean child) {

        String wherePart;
        // Mirrors getSessionsQuery with PREVIEW_SESSION = 1, so the two methods split sessions
        // into preview and non-preview sets; a NULL PREVIEW_SESSION falls only into the
        // non-preview set.
        String wherePartGeneral = "(" + DatabaseEntityHelper.DatabaseEntityAliases.SESSION + "." + EntityColumns.PREVIEW_SESSION + " = 1" + ")";

        if (query != null) {
            query = " (" + query + ") " + " and " + wherePartGeneral;
        } else {
            query = wherePartGeneral;
        }

        wherePart = query;

        if (getAll) {
            return wherePart;
        } else {
            if (general) {
                wherePart = query + " and " + "(" + DatabaseEntityHelper.DatabaseEntityAliases.SESSION + "." + EntityColumns.PARENT + " is null)";
            } else if (child) {
                wherePart = query + " and " + "(" + DatabaseEntityHelper.DatabaseEntityAliases.SESSION + "." + EntityColumns.PARENT + " is not null and "
                        + DatabaseEntityHelper.DatabaseEntityAliases.SESSION + "." + EntityColumns.PARENT + " is not '')";
            }
        }

        return wherePart;

    }

    //endregion

}
