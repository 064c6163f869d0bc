/*
 * Builds the omni-search result groups and routes a tap on one of their rows.
 * getOmniSearchAdaptersList asks AdapterFactory for one cursor adapter per searchable entity. It
 * fills each adapter's query provider with a section title, an optional query, filter columns from
 * getFilterColumnsForEntity and, for session entities, the default session sort. Which session and
 * document groups appear depends on the current event configuration and on document locking.
 * handleSearchOnClick reads the tapped row back out of such a group adapter and then downloads a
 * document, opens a brand, or launches a detail view through a meglink bundle.
 */
package com.sollezo.main;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollezo.adapters.AdapterFactory;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.SearchAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.listview.ListViewItemClickListenerImpl;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.DocumentUtils;

import java.util.ArrayList;
import java.util.List;

public class OmniSearchUtils {

    /**
     * Groups are appended in a fixed order: exhibitors, categories, products, the session groups,
     * persons, brands, documents, more-tab items. With separate sessions enabled and documents
     * shown that is 11 adapters, otherwise 9. The count drops by one when locked documents produce
     * an empty query.
     */
    public static ArrayList<CustomSimpleCursorAdapter> getOmniSearchAdaptersList(Context context) {
        ArrayList<CustomSimpleCursorAdapter> adaptersList = new ArrayList<CustomSimpleCursorAdapter>();

        adaptersList.add(createEntityAdapter(context, "menu_section_your_event_exhibitors", null,
                getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH), DatabaseEntityHelper.DatabaseEntityAliases.BOOTH));
        adaptersList.add(createEntityAdapter(context, "menu_section_your_event_categories", null,
                getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY), DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY));
        adaptersList.add(createEntityAdapter(context, "menu_section_your_event_products", null,
                getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT), DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT));
        // Separate mode builds four adapters from the same SESSION entity, distinguished only by
        // the boolean flags passed to the session query builders. They are full sessions, full
        // subsessions, and a preview variant of each.
        if (CurrentEventConfigurationProvider.isSeparateSessionsAndSubsessionsEnabled()) {
            CustomSimpleCursorAdapter sessionsAdapter = createEntityAdapter(context, "menu_section_your_event_sessions", DBQueriesProvider.getSessionsQuery(null, false, true, false),
                    getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.SESSION), DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
            sessionsAdapter.setIsInDetailView();
            adaptersList.add(sessionsAdapter);
            CustomSimpleCursorAdapter subsessionsAdapter = createEntityAdapter(context, "subsessions", DBQueriesProvider.getSessionsQuery(null, false, false, true),
                    getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.SESSION), DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
            subsessionsAdapter.setIsInDetailView();
            subsessionsAdapter.setIsSubSession(true);
            adaptersList.add(subsessionsAdapter);
            CustomSimpleCursorAdapter sessionPreviewAdapter = createEntityAdapter(context, "session_preview_label", DBQueriesProvider.getPreviewSessionsQuery(null, false, true, false),
                    getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.SESSION), DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
            // Preview groups hide their section header, and unlike the combined-mode preview they
            // are not marked as detail view.
            sessionPreviewAdapter.setDisplaySection(false, null);
            adaptersList.add(sessionPreviewAdapter);
            CustomSimpleCursorAdapter subsessionPreviewAdapter = createEntityAdapter(context, "subsession_preview_label", DBQueriesProvider.getPreviewSessionsQuery(null, false, false, true),
                    getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.SESSION), DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
            subsessionPreviewAdapter.setDisplaySection(false, null);
            subsessionPreviewAdapter.setIsSubSession(true);
            adaptersList.add(subsessionPreviewAdapter);
        } else {
            // Combined mode has one preview group and one sessions group, both using the query
            // builders that take only the null argument.
            CustomSimpleCursorAdapter previewAdapter = createEntityAdapter(context, "session_preview_label", DBQueriesProvider.getPreviewSessionsQuery(null),
                    getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.SESSION), DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
            previewAdapter.setDisplaySection(false, null);
            previewAdapter.setIsInDetailView();
            adaptersList.add(previewAdapter);
            CustomSimpleCursorAdapter sessionsAdapter = createEntityAdapter(context, "menu_section_your_event_sessions", DBQueriesProvider.getSessionsQuery(null),
                    getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.SESSION), DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
            sessionsAdapter.setIsInDetailView();
            adaptersList.add(sessionsAdapter);
        }
        adaptersList.add(createEntityAdapter(context, "menu_section_meg_persons", null,
                getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.PERSON), DatabaseEntityHelper.DatabaseEntityAliases.PERSON));
        adaptersList.add(createEntityAdapterWithColumn(context, "menu_section_your_event_brands", null,
                getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.BRAND), DatabaseEntityHelper.DatabaseEntityAliases.BRAND, EntityColumns.FIRST_LETTER));
        // When documents are locked, the group uses a query built for this context and is left out
        // entirely if that query is empty. Otherwise the adapter keeps the query AdapterFactory
        // gave it.
        if (DocumentUtils.documentsLocked(context, null)) {
            String documentsQuery = DBQueriesProvider.documentsQuery(context);
            if (!TextUtils.isEmpty(documentsQuery)) {
                adaptersList.add(createEntityAdapter(context, "menu_section_your_event_documents", documentsQuery,
                        getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT), DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT));
            }
        } else {
            adaptersList.add(createEntityAdapter(context, "menu_section_your_event_documents", null,
                    getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT), DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT));
        }
        // Brands and more-tab items override the ROW_TOP filter-column default, using FIRST_LETTER
        // and TITLE respectively.
        adaptersList.add(createEntityAdapterWithColumn(context, "more_tab_items", null, getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB),
                DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB, EntityColumns.TITLE));

        return adaptersList;
    }

    /**
     * TITLE always comes first. DESCRIPTION follows only when the event enables description search
     * and the entity passes the ordinal check, and the entity-specific columns come last. Example:
     * PRODUCT_CATEGORY with description search off yields TITLE, ROW_TOP, ROW_BOTTOM, EXHIBITOR.
     */
    public static String[] getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity) {
        List<String> filterColumns = new ArrayList<String>();
        filterColumns.add(EntityColumns.TITLE);
        if (CurrentEventConfigurationProvider.isSearchInDescriptionsEnabled() && isDescriptionSearchEntity(entity)) {
            filterColumns.add(EntityColumns.DESCRIPTION);
        }
        filterColumns.addAll(getSearchColumnsForEntity(entity));
        String[] filterColumnsArray = new String[filterColumns.size()];
        filterColumns.toArray(filterColumnsArray);
        return filterColumnsArray;
    }

    private static ArrayList<String> getSearchColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity) {
        ArrayList<String> searchColumns = new ArrayList<String>();
        // A null entity, like any alias without a case below, yields an empty list. TITLE, and
        // possibly DESCRIPTION, then remain the only filter columns.
        if (entity == null) {
            return searchColumns;
        }
        switch (entity) {
            case BOOTH:
            case TOP_SPONSOR:
                searchColumns.add(EntityColumns.ROW_TOP);
                searchColumns.add(EntityColumns.ROW_BOTTOM);
                searchColumns.add(EntityColumns.BRANDS);
                searchColumns.add(EntityColumns.TRACK_TITLE);
                searchColumns.add(EntityColumns.TYPE);
                searchColumns.add(EntityColumns.LOCATION_TITLE);
                searchColumns.add(EntityColumns.PEOPLE_TITLES);
                searchColumns.add(EntityColumns.PRODUCTCATEGORIES);
                searchColumns.add(EntityColumns.FIRST_PRODUCT_CATEGORY);
                break;
            case PERSON:
            case MODERATOR:
            case RELATED_MODERATORS:
            case PEOPLE:
                searchColumns.add(EntityColumns.POSITION);
                searchColumns.add(EntityColumns.COMPANY);
                searchColumns.add(EntityColumns.FULL_NAME);
                searchColumns.add(EntityColumns.ROW_TOP);
                searchColumns.add(EntityColumns.ROW_BOTTOM);
                searchColumns.add(EntityColumns.EXHIBITOR);
                break;
            case PRODUCT:
            case PRODUCT_SPECIAL:
                searchColumns.add(EntityColumns.LOCATION_TITLE);
                searchColumns.add(EntityColumns.EXHIBITOR);
                searchColumns.add(EntityColumns.ROW_TOP);
                searchColumns.add(EntityColumns.ROW_BOTTOM);
                searchColumns.add(EntityColumns.PRODUCTCATEGORIES);
                break;
            case PRODUCT_CATEGORY:
                searchColumns.add(EntityColumns.ROW_TOP);
                searchColumns.add(EntityColumns.ROW_BOTTOM);
                searchColumns.add(EntityColumns.EXHIBITOR);
                break;
            // BRAND has no break and falls into DOCUMENT, yielding EXHIBITOR, NAME,
            // LOCATION_TITLE, ROW_TOP, ROW_BOTTOM in that order. Adding a break here would remove
            // the two row columns from brand search.
            case BRAND:
                searchColumns.add(EntityColumns.EXHIBITOR);
                searchColumns.add(EntityColumns.NAME);
                searchColumns.add(EntityColumns.LOCATION_TITLE);
                // brands also search the row columns added for documents
            case DOCUMENT:
                searchColumns.add(EntityColumns.ROW_TOP);
                searchColumns.add(EntityColumns.ROW_BOTTOM);
                break;
            case SESSION:
                searchColumns.add(EntityColumns.ROW_TOP);
                searchColumns.add(EntityColumns.ROW_BOTTOM);
                searchColumns.add(EntityColumns.PEOPLE_TITLES);
                searchColumns.add(EntityColumns.LOCATION_TITLE);
                searchColumns.add(EntityColumns.TYPE);
                searchColumns.add(EntityColumns.SESSION_TYPE);
                searchColumns.add(EntityColumns.TRACK_TITLE);
                searchColumns.add(EntityColumns.EXHIBITOR);
                break;
        }
        return searchColumns;
    }

    /**
     * The match is on the enum's ordinal position, not on named constants. Inserting, removing or
     * reordering constants in DatabaseEntityAliases therefore changes which entities get
     * DESCRIPTION added, with no compile error.
     */
    private static boolean isDescriptionSearchEntity(DatabaseEntityHelper.DatabaseEntityAliases entity) {
        if (entity == null) {
            return false;
        }
        // ordinals of the entity aliases whose descriptions are searched
        switch (entity.ordinal()) {
            case 20:
            case 7:
            case 28:
            case 11:
            case 12:
            case 10:
            case 9:
            case 6:
            case 5:
            case 3:
                return true;
            default:
                return false;
        }
    }

    /**
     * Convenience form that fixes the filter column to ROW_TOP. Every group except brands and
     * more-tab items is built through it.
     */
    private static CustomSimpleCursorAdapter createEntityAdapter(Context context, String entityTitle, String query, String[] filterColumns,
                                                                 DatabaseEntityHelper.DatabaseEntityAliases entity) {
        return createEntityAdapterWithColumn(context, entityTitle, query, filterColumns, entity, EntityColumns.ROW_TOP);
    }

    private static CustomSimpleCursorAdapter createEntityAdapterWithColumn(Context context, String entityTitle, String query, String[] filterColumns,
                                                                           DatabaseEntityHelper.DatabaseEntityAliases entity, String filterColumn) {
        // AdapterFactory picks the adapter for the entity. The context must be an Activity, or
        // this cast throws ClassCastException.
        CustomSimpleCursorAdapter customAdapter = AdapterFactory.adapterForId((Activity) context, entity);
        // The section title is stored both on the adapter and in its query provider.
        customAdapter.setDetailSectionTitle(entityTitle);
        customAdapter.getQueryProvider().entityTitle = entityTitle;
        // A null query or null filterColumns leaves whatever the factory put on the query
        // provider, so null means the entity's default listing.
        if (query != null) {
            customAdapter.getQueryProvider().query = query;
        }
        customAdapter.getQueryProvider().filterColumn = filterColumn;
        customAdapter.getQueryProvider().entity = entity;
        if (filterColumns != null) {
            customAdapter.getQueryProvider().filterColumns = filterColumns;
        }
        // Entities that DatabaseUtils.isSessionEntity accepts get the default session sort. Other
        // entities keep the factory's sort order.
        if (DatabaseUtils.isSessionEntity(entity)) {
            customAdapter.getQueryProvider().sortOrder = DatabaseEntityHelper.getDefaultSessionSort();
        }
        return customAdapter;
    }

    /**
     * Returns true when a download, the brand handler or a detail launch took over the tap. It
     * returns false when there is no search adapter, group or row at the given positions.
     * extraQueryOnTopLevelColumn holds suffixes that are appended to ROW_TOP and OR-ed together as
     * an extra condition for the launched list.
     */
    public static boolean handleSearchOnClick(Context context, SearchAdapter searchAdapter, String[] extraQueryOnTopLevelColumn,
                                              int searchAdapterGroupPosition, int searchAdapterChildPosition) {
        if (searchAdapter != null) {
            CustomSimpleCursorAdapter groupAdapter = searchAdapter.getGroupAdapter(searchAdapterGroupPosition);
            if (groupAdapter == null) {
                return false;
            }
            DatabaseEntityHelper.DatabaseEntityAliases entity = groupAdapter.getQueryProvider().entity;
            Cursor cursor = (Cursor) groupAdapter.getItem(searchAdapterChildPosition);
            if (cursor == null) {
                return false;
            }
            // The UUID is read before the branches because the detail-view meglink at the end
            // needs it.
            String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
            // Entity names are compared as strings, ignoring case. Documents are downloaded by
            // UUID instead of opening a detail view.
            if (entity != null && entity.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT.name())) {
                Cursor item = (Cursor) groupAdapter.getItem(searchAdapterChildPosition);
                String documentUuid = item.getString(item.getColumnIndex(EntityColumns.UUID));
                DocumentUtils.downloadDocumentFromUuid((Activity) context, false, null, documentUuid, null);
                return true;
            } else if (entity != null && entity.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.BRAND.name())) {
                Cursor item = (Cursor) groupAdapter.getItem(searchAdapterChildPosition);
                if (item != null) {
                    String brandUuid = item.getString(item.getColumnIndex(EntityColumns.UUID));
                    ListViewItemClickListenerImpl.handleBrandsListClickListener(context, brandUuid, false);
                }
                return true;
            }
            // The extra condition is written into a new ListQueryProvider built from the group's
            // provider. The group adapter's own provider field is not reassigned.
            ListQueryProvider queryProvider = new ListQueryProvider(groupAdapter.getQueryProvider());
            if (extraQueryOnTopLevelColumn != null) {
                // An existing query gets " and " appended before the new clause; a null or empty
                // query becomes "" so the clause stands alone.
                if (!TextUtils.isEmpty(queryProvider.query)) {
                    queryProvider.query = queryProvider.query + " and ";
                } else {
                    queryProvider.query = "";
                }
                // Example: with suffixes "='a'" and "='b'" and an existing query Q, the result is
                // Q and (ROW_TOP='a' or ROW_TOP='b'), taking ROW_TOP as the value of
                // EntityColumns.ROW_TOP. Each suffix is concatenated as-is, so it must already be
                // a complete comparison.
                queryProvider.query = queryProvider.query + "(" + EntityColumns.ROW_TOP + TextUtils.join(" or " + EntityColumns.ROW_TOP, extraQueryOnTopLevelColumn) + ")";
            }
            Bundle bundle = new Bundle();
            // The launched fragment receives two bundle entries: the detail meglink for this
            // entity and UUID, and the adjusted query provider.
            bundle.putParcelable("MEGLINK_BUNDLE", new Meglink(MeglinkUtils.getDetailViewMeglink(entity, uuid)));
            bundle.putParcelable("QUERY_PROVIDER_BUNDLE", queryProvider);
            FragmentLauncher.handleMeglink((Activity) context, bundle);
            return true;
        }
        return false;
    }

}
