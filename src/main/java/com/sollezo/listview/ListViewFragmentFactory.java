/*
 * Builds list screens for database entities. Each builder picks a fragment class, attaches one or
 * more cursor adapters and installs a fresh item click listener. Each adapter's query provider
 * holds a where clause, and some also set a sort order and a section column. There are two public
 * entry points: one for regular sections reached through a meglink, and one for favorites lists.
 * Both log the meglink and then switch on the entity alias to pick a private builder. Several
 * builders split a list into a recommended block (column equal to 1) and a second block whose
 * clause comes from getNonRecommendedQuery; adapters are attached in the order of the addAdapter
 * calls.
 */
package com.sollezo.listview;

import android.app.Activity;
import android.text.TextUtils;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.AdapterFactory;
import com.sollezo.adapters.BoothLocationAdapter;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.database.generated.EntityColumns.BOOTH;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.favorites.FavoriteEntity;
import com.sollezo.favorites.FavoriteEntityListViewFragment;
import com.sollezo.favorites.FavoriteEntityUtils;
import com.sollezo.favorites.FavoritesFilterItem;
import com.sollezo.favorites.FavoritesFilterItem.FavoritesFilterType;
import com.sollezo.favorites.FavoritesUtils;
import com.sollezo.favorites.SessionFavoriteListViewFragment;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseFragment;
import com.sollezo.map.MapParentViewFragment;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.list.AttendeesListFragment;
import com.sollezo.scan.list.ScansListFragment;
import com.sollezo.utils.DocumentUtils;

import java.util.List;

/**
 * Has only static methods and no fields, so every call builds new fragments, adapters and
 * listeners, and no state is shared between calls.
 */
public class ListViewFragmentFactory {

    /**
     * Returns a favorites list for the entity behind favoriteEntity, or null for aliases the
     * switch does not cover. The filter type is only read by the booth, product and session
     * builders.
     */
    public static BaseFragment getFavoritesListFragment(final Activity context, FavoriteEntity favoriteEntity, String link, FavoritesFilterType type,
                                                        DatabaseEntityAliases sessionFavoriteListType) {
        Meglink meglink = new Meglink(link);

        // The alias drives both the builder choice and the later setEntity call, so it is read
        // once here.
        DatabaseEntityAliases alias = favoriteEntity.getDatabaseEntityAlias();
        LoggingUtils.logEvent(context, meglink.getLink(), null, null, meglink.getLink());

        // The base where clause that limits rows to the user's favorites of this entity; the
        // document case may narrow it further before any builder sees it.
        String favoritesQuery = FavoriteEntityUtils.getFavoriteListQuery(context, favoriteEntity.getDatabaseEntityAlias(), sessionFavoriteListType);
        BaseFragment fragment = null;
        // Only BOOTH, PRODUCT and SESSION set this, so only those lists can get a filter adapter
        // below.
        boolean shouldShowTypes = false;
        switch (alias) {
            case BOOTH:
                shouldShowTypes = true;
                // The entity alias goes into the builder's sessionFavoriteListAlias parameter, so
                // the section column is looked up per entity here and not per session list type.
                fragment = createBoothFavoritesListFragment(context, favoritesQuery, meglink, type, alias);
                break;
            case DOCUMENT:
                // When documents are locked, the favorites list also has to satisfy the documents
                // query. Example: favorites clause F and documents clause D give "F and D". If the
                // documents query is empty, F stays as it is.
                if (DocumentUtils.documentsLocked(context, meglink)) {
                    String authQuery = DBQueriesProvider.documentsQuery(context);
                    if (!TextUtils.isEmpty(authQuery)) {
                        favoritesQuery += " and " + authQuery;
                    }
                }
                // Arguments are expandable off, favorites on and respectEventHome on. The result
                // is a single adapter whose clause is the favorites query unchanged.
                fragment = createDocumentListFragment(context, favoritesQuery, false, meglink, true, true);
                break;
            case PERSON:
                // With favorites on, expandable off and respectEventHome on, the person builder
                // attaches one adapter that uses the favorites query unchanged.
                fragment = createPersonListFragment(context, favoritesQuery, meglink, true, false, true);
                break;
            case ATTENDEES:
                fragment = createAttendeesFavoritesListFragment(favoritesQuery);
                break;
            case BRAND:
                fragment = createBrandListFragment(context, favoritesQuery, meglink, true);
                break;
            case PRODUCT:
                shouldShowTypes = true;
                fragment = createProductFavoritesListFragment(context, favoritesQuery, meglink, type, alias);
                break;
            case SCAN:
                // Scans have no builder method, so the fragment is set up inline and flagged as a
                // favorites list with the favorites clause.
                fragment = new ScansListFragment();
                fragment.setEntity(DatabaseEntityAliases.SCAN);
                ((ScansListFragment) fragment).setIsFavoriteList(true);
                ((ScansListFragment) fragment).setFavoritesQuery(favoritesQuery);
                break;
            case SESSION:
                shouldShowTypes = true;
                fragment = createSessionFavoritesListFragment(context, favoritesQuery, meglink, type, alias, sessionFavoriteListType);
                break;
        }
        // The session fragment gets its entity and list type inside its own builder, so this step
        // is only needed for FavoriteEntityListViewFragment. A null fragment fails instanceof and
        // skips all of this, so null is returned.
        boolean isFavoriteEntityList = (fragment instanceof FavoriteEntityListViewFragment);
        if (isFavoriteEntityList) {
            fragment.setEntity(alias);
            ((FavoriteEntityListViewFragment) fragment).setFavoriteListType(sessionFavoriteListType);
        }
        if (isFavoriteEntityList || fragment instanceof SessionFavoriteListViewFragment) {
            // sessionFavoriteListType is dereferenced here, so callers that reach a favorites
            // fragment must pass a non-null value. The check compares enum names ignoring case,
            // and NOTES_ONLY selects the notes empty text.
            if (sessionFavoriteListType.name().equalsIgnoreCase(DatabaseEntityAliases.NOTES_ONLY.name())) {
                fragment.setEmptyListText(LocalizationManager.getString("empty_notes_text"));
            } else {
                fragment.setEmptyListText(LocalizationManager.getString("empty_myPlan_text"));
            }
            if (shouldShowTypes) {
                // The filter adapter is attached only when the entity has at least one filter
                // item. An empty list leaves the fragment without a filter.
                List<FavoritesFilterItem> favoritesTypes = FavoritesUtils.getFavoritesFilterListForEntity(context, alias);
                if (favoritesTypes.size() > 0) {
                    if (isFavoriteEntityList) {
                        ((FavoriteEntityListViewFragment) fragment).setFavoritesFilterAdapter(
                                FavoritesUtils.getFavoriteTypesAdapterForEntity(context, favoritesTypes));
                    } else if (fragment instanceof SessionFavoriteListViewFragment) {
                        ((SessionFavoriteListViewFragment) fragment).setFavoritesFilterAdapter(
                                FavoritesUtils.getFavoriteTypesAdapterForEntity(context, favoritesTypes));
                    }
                }
            }
        }
        return fragment;
    }

    /**
     * Wraps the link string in a new Meglink. A constructor never yields null, so on this path the
     * null check in the other overload is never hit.
     */
    public static BaseFragment getListViewFragment(Activity context, DatabaseEntityAliases type, String query, boolean enableExpandableList, String link) {
        Meglink meglink = new Meglink(link);
        return getListViewFragment(context, type, query, enableExpandableList, meglink);
    }

    /**
     * Returns a configured section fragment, or null for a null meglink, for an alias outside the
     * switch, or when locked documents open the authentication dialog instead.
     */
    public static BaseFragment getListViewFragment(Activity context, DatabaseEntityAliases type, String query, boolean enableExpandableList, Meglink meglink) {
        if (meglink == null) {
            return null;
        }
        BaseFragment fragment = null;
        String menuItemTitle = null;
        LoggingUtils.logEvent(context, meglink.getLink(), null, null, meglink.getLink());
        // The recommended-in-section flag is passed on as respectEventHome. Where it is true,
        // getNonRecommendedQuery leaves the second adapter's clause unchanged.
        boolean respectEventHome = MeglinkUtils.isShowRecommendedInSection(meglink);
        switch (type) {
            case BOOTH:
                fragment = createBoothListFragment(context, query, enableExpandableList, meglink, respectEventHome);
                // The section title is set only when the link text does not contain "lists";
                // otherwise the title is null. For example, a link containing "lists/..." gets no
                // exhibitors title.
                menuItemTitle = meglink.getLink() != null && !meglink.getLink().contains("lists") ? LocalizationManager.getString("menu_section_your_event_exhibitors") : null;
                break;
            case BRAND:
                fragment = createBrandListFragment(context, query, meglink, false);
                menuItemTitle = meglink.getLink() != null && !meglink.getLink().contains("lists") ? LocalizationManager.getString("menu_section_your_event_brands") : null;
                break;
            case DOCUMENT:
                menuItemTitle = meglink.getLink() != null && !meglink.getLink().contains("lists") ? LocalizationManager.getString("menu_section_your_event_documents") : null;
                // Locked documents show the authentication dialog, carrying the query and meglink,
                // and return null without building a fragment. The title computed just above is
                // then not used.
                if (DocumentUtils.documentsLocked(context, meglink)) {
                    MegDialogManager manager = new MegDialogManager(context);
                    manager.showDocumentsAuthenticationDialog(query, meglink);
                    return null;
                }
                fragment = createDocumentListFragment(context, query, enableExpandableList, meglink, false, respectEventHome);
                break;
            case EVENT_NEWS:
                fragment = createEventNewsListFragment(context, meglink, query);
                menuItemTitle = LocalizationManager.getString("menu_section_notifications_eventnews");
                break;
            // The title comes from the database row that matches the meglink's uuid under the
            // LISTS alias. TextUtils.isEmpty(null) is true, so this branch always reaches the
            // database lookup.
            case LISTS:
                fragment = createListsListFragment(context, query, meglink);
                menuItemTitle = TextUtils.isEmpty(null) ? DatabaseUtils.getTitleFromDatabase(context, meglink.getUuid(), DatabaseEntityAliases.LISTS) : null;
                break;
            case MAP:
                // The map fragment ignores both query and meglink. It still receives a title, but
                // it only gets an entity below if it is a ListViewFragment.
                fragment = new MapParentViewFragment();
                menuItemTitle = LocalizationManager.getString("menu_section_your_event_maps");
                break;
            case MORE_TAB:
                fragment = createMoreTabListFragment(context, query, meglink);
                menuItemTitle = meglink.getLink() != null && !meglink.getLink().contains("lists") ? LocalizationManager.getString("menu_section_your_event_more_tab") : null;
                break;
            // PEOPLE and PERSON share one case and build the same person list with the same title.
            case PEOPLE:
            case PERSON:
                fragment = createPersonListFragment(context, query, meglink, false, enableExpandableList, respectEventHome);
                menuItemTitle = meglink.getLink() != null && !meglink.getLink().contains("lists") ? LocalizationManager.getString("menu_section_meg_persons") : null;
                break;
            case PRODUCT:
                fragment = createProductListFragment(context, query, enableExpandableList, meglink, respectEventHome);
                menuItemTitle = meglink.getLink() != null && !meglink.getLink().contains("lists") ? LocalizationManager.getString("menu_section_your_event_products") : null;
                break;
            case PRODUCT_CATEGORY:
                menuItemTitle = LocalizationManager.getString("menu_section_your_event_categories");
                fragment = createProductCategoryListFragment(context, query, meglink);
                break;
            case SESSION:
                fragment = SessionsListViewFragment.newInstance(enableExpandableList, meglink, query, respectEventHome);
                menuItemTitle = meglink.getLink() != null && !meglink.getLink().contains("lists") ? LocalizationManager.getString("menu_section_your_event_sessions") : null;
                break;
            case SPEAKER:
                fragment = createPersonListFragment(context, query, meglink, false, enableExpandableList, respectEventHome);
                menuItemTitle = meglink.getLink() != null && !meglink.getLink().contains("lists") ? LocalizationManager.getString("menu_section_your_event_speakers") : null;
                break;
            case LOCATION:
                // For locations the query argument is used as a booth value, not as a where
                // clause.
                fragment = createLocationListFragment(context, query, meglink);
                menuItemTitle = LocalizationManager.getString("multiple_locations");
                break;
            case TOP_SPONSOR:
                // Top sponsors reuse the booth builder with the same arguments and differ only in
                // title.
                fragment = createBoothListFragment(context, query, enableExpandableList, meglink, respectEventHome);
                menuItemTitle = meglink.getLink() != null && !meglink.getLink().contains("lists") ? LocalizationManager.getString("menu_section_your_event_top_sponsors") : null;
                break;
            default:
        }
        // Covers the default branch and any builder that returned null, so the setters below never
        // see null.
        if (fragment == null) {
            return null;
        }
        fragment.setTitle(menuItemTitle);
        // The entity is set only on ListViewFragment instances. Other fragment types, such as the
        // map, keep whatever entity they already had.
        if (fragment instanceof ListViewFragment) {
            ((ListViewFragment) fragment).setEntity(type);
        }
        return fragment;
    }

    /**
     * Prefixes a where clause with the recommended=0 condition unless the flag is true, in which
     * case the clause is returned unchanged. Callers usually pass respectEventHome or a literal
     * true as the flag.
     */
    public static String getNonRecommendedQuery(String baseQuery, boolean enableExpandableList) {

        if (enableExpandableList) {
            return baseQuery;
        }

        StringBuilder builder = new StringBuilder();
        if (TextUtils.isEmpty(baseQuery)) {
            // With an empty or null base, only the condition itself is returned, e.g.
            // "<recommended column>=0".
            builder.append(EntityColumns.SESSION.RECOMMENDED).append("=0");
        } else {
            // The base is wrapped in parentheses so an OR inside it stays inside it. For example,
            // base "a=1 or b=2" gives "<recommended column>=0 and  (a=1 or b=2)", with two spaces
            // before the parenthesis.
            builder.append(EntityColumns.SESSION.RECOMMENDED).append("=0").append(" and " + " (").append(baseQuery).append(")");
        }
        return builder.toString();
    }

    private static BaseFragment createBrandListFragment(final Activity context, String query, final Meglink meglink, boolean isFavorites) {
        // The plain fragment built here is replaced when isFavorites is set.
        // FavoriteEntityListViewFragment is assignable to ListViewFragment, so the same variable
        // holds either.
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        if (isFavorites) {
            fragment = FavoriteEntityListViewFragment.newInstance(meglink);
        }

        // Brands get a single adapter with no recommended block, sectioned by first letter and
        // using the caller's clause as given.
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.BRAND);
        adapter.getQueryProvider().query = query;
        adapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
        fragment.addAdapter(adapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    private static BaseFragment createMoreTabListFragment(final Activity context, String query, final Meglink meglink) {
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.MORE_TAB);
        ListQueryProvider provider = adapter.getQueryProvider();
        provider.query = query;
        // More-tab rows use the recommended sort order and have no section headers.
        provider.sortOrder = DatabaseEntityHelper.getRecommendedSortOrder(DatabaseEntityAliases.MORE_TAB);
        adapter.setDisplaySection(false, null);
        fragment.addAdapter(adapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    private static ListViewFragment createEventNewsListFragment(final Activity context, final Meglink link, String query) {
        ListViewFragment fragment = ListViewFragment.newInstance(link);
        // No sort order or section is set here, so the adapter keeps whatever the factory gave it.
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.EVENT_NEWS);
        adapter.getQueryProvider().query = query;
        fragment.addAdapter(adapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    /**
     * Builds the exhibitor list: an optional recommended block when expandable lists are enabled,
     * followed by a second block whose clause depends on respectEventHome.
     */
    private static ListViewFragment createBoothListFragment(final Activity context, String query, boolean enableExpandableList, final Meglink meglink,
                                                            boolean respectEventHome) {
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        if (enableExpandableList) {
            CustomSimpleCursorAdapter adapter1 = AdapterFactory.adapterForId(context, DatabaseEntityAliases.BOOTH);
            ListQueryProvider provider = adapter1.getQueryProvider();
            // Builds "<recommended column>=1", then adds " and  " plus the caller's clause when
            // one exists. The caller's clause is not wrapped in parentheses here.
            StringBuilder builder = new StringBuilder(EntityColumns.SESSION.RECOMMENDED);
            builder.append("=1");
            if (!TextUtils.isEmpty(query)) {
                builder.append(" and " + " ").append(query);
            }
            provider.query = builder.toString();
            // The section column, display section and sort order are all tied to the recommended
            // column, so this block is grouped and ordered by it.
            provider.sectionColumnName = BOOTH.RECOMMENDED;
            provider.sortOrder = DatabaseEntityHelper.getRecommendedSortOrder(DatabaseEntityAliases.BOOTH);
            adapter1.setDisplaySection(true, BOOTH.RECOMMENDED);

            fragment.addAdapter(adapter1);
        }

        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.BOOTH);
        // When respectEventHome is false, this block is limited to recommended=0 rows. When it is
        // true, the caller's clause is used unchanged.
        adapter.getQueryProvider().query = getNonRecommendedQuery(query, respectEventHome);
        adapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);

        fragment.addAdapter(adapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    private static ListViewFragment createBoothFavoritesListFragment(final Activity context, String query, final Meglink meglink,
                                                                     FavoritesFilterType favoriteType, DatabaseEntityAliases sessionFavoriteListAlias) {
        // A single favorites adapter; the filter adapter, entity and list type are added
        // afterwards by getFavoritesListFragment.
        FavoriteEntityListViewFragment fragment = FavoriteEntityListViewFragment.newInstance(meglink);

        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.BOOTH);
        adapter.setIsFavoritesList();
        // The same FavoritesUtils lookup supplies the display section, the provider's section
        // column and its filter column, so grouping and filtering follow the chosen filter type
        // together.
        adapter.setDisplaySection(true, FavoritesUtils.getSectionColumnFromFavoriteFilterType(sessionFavoriteListAlias, favoriteType));
        ListQueryProvider provider = adapter.getQueryProvider();
        provider.query = query;
        provider.sectionColumnName = FavoritesUtils.getSectionColumnFromFavoriteFilterType(sessionFavoriteListAlias, favoriteType);
        provider.sortOrder = FavoritesUtils.getFavoritesFilterSortOrder(sessionFavoriteListAlias, favoriteType);
        provider.filterColumn = FavoritesUtils.getSectionColumnFromFavoriteFilterType(sessionFavoriteListAlias, favoriteType);
        provider.entity = DatabaseEntityAliases.BOOTH;
        fragment.addAdapter(adapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    private static ListViewFragment createListsListFragment(final Activity context, String query, final Meglink meglink) {
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        // Lists use the caller's clause with the adapter's default sort order and sections.
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.LISTS);
        adapter.getQueryProvider().query = query;
        fragment.addAdapter(adapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    private static ListViewFragment createProductCategoryListFragment(final Activity context, String query, final Meglink meglink) {
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.PRODUCT_CATEGORY);
        ListQueryProvider provider = adapter.getQueryProvider();
        provider.query = query;
        // Categories are sorted by the entity's plain sort order and grouped by first letter on
        // both the provider and the adapter.
        provider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.PRODUCT_CATEGORY);
        provider.sectionColumnName = EntityColumns.FIRST_LETTER;
        adapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
        fragment.addAdapter(adapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    /**
     * Same shape as the booth builder, with one difference: favorites never get the recommended
     * block, even if expandable lists are requested.
     */
    private static ListViewFragment createDocumentListFragment(final Activity context, String query, boolean enableExpandableList, final Meglink meglink,
                                                               boolean isFavorites, boolean respectEventHome) {
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        if (isFavorites) {
            fragment = FavoriteEntityListViewFragment.newInstance(meglink);
        }
        if (enableExpandableList && !isFavorites) {
            CustomSimpleCursorAdapter adapter1 = AdapterFactory.adapterForId(context, DatabaseEntityAliases.DOCUMENT);

            ListQueryProvider provider = adapter1.getQueryProvider();
            StringBuilder builder = new StringBuilder(EntityColumns.SESSION.RECOMMENDED);
            builder.append("=1");
            if (!TextUtils.isEmpty(query)) {
                builder.append(" and " + " ").append(query);
            }
            provider.query = builder.toString();
            provider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.DOCUMENT);
            // The provider's section column and the adapter's display section use two different
            // column constants.
            provider.sectionColumnName = EntityColumns.RECOMMENDED;
            adapter1.setDisplaySection(true, EntityColumns.SESSION.RECOMMENDED);
            fragment.addAdapter(adapter1);
        }

        CustomSimpleCursorAdapter adapter2 = AdapterFactory.adapterForId(context, DatabaseEntityAliases.DOCUMENT);
        ListQueryProvider provider = adapter2.getQueryProvider();
        // The alphabetical block always sets its entity to DOCUMENT and keeps the plain document
        // sort order.
        provider.query = getNonRecommendedQuery(query, respectEventHome);
        provider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.DOCUMENT);
        provider.entity = DatabaseEntityAliases.DOCUMENT;
        adapter2.setDisplaySection(true, EntityColumns.FIRST_LETTER);
        fragment.addAdapter(adapter2);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    /**
     * Builds the sessions favorites list. When the filter is by date, preview adapters come first,
     * then the session adapters. Separated mode gives one session adapter and one sub-session
     * adapter of each kind; otherwise there is one of each kind.
     */
    private static BaseFragment createSessionFavoritesListFragment(final Activity context, String favoritesQuery, final Meglink meglink,
                                                                   FavoritesFilterType favoriteType, DatabaseEntityAliases alias,
                                                                   DatabaseEntityAliases sessionFavoriteListAlias) {
        boolean favoriteByDate = false;
        SessionFavoriteListViewFragment fragment = SessionFavoriteListViewFragment.newInstance(meglink);
        fragment.setEntity(alias);
        fragment.setFavoriteListType(sessionFavoriteListAlias);
        // A null filter type counts as not by date, so only the single plain session adapter at
        // the end is added.
        favoriteByDate = (favoriteType != null && favoriteType.equals(FavoritesFilterType.BY_DATE)) ? true : false;
        if (favoriteByDate) {
            if (CurrentEventConfigurationProvider.isSeparateSessionsAndSubsessionsEnabled()) {
                // The three flags passed to getPreviewSessionsQuery are the only difference
                // between the session and sub-session preview queries. The second adapter is
                // flagged as a sub-session list.
                CustomSimpleCursorAdapter adapter = createPreviewSessionAdapter(context, favoriteType, DBQueriesProvider.getPreviewSessionsQuery(favoritesQuery,
                        false, true, false), true);
                adapter.getQueryProvider().sortOrder = FavoritesUtils.getFavoritesFilterSortOrder(alias, favoriteType);
                fragment.addAdapter(adapter);

                CustomSimpleCursorAdapter adapter2 = createPreviewSessionAdapter(context, favoriteType, DBQueriesProvider.getPreviewSessionsQuery(favoritesQuery,
                        false, false,true), true);
                adapter2.getQueryProvider().sortOrder = FavoritesUtils.getFavoritesFilterSortOrder(alias, favoriteType);
                adapter2.setIsSubSession(true);
                fragment.addAdapter(adapter2);
            } else {
                CustomSimpleCursorAdapter adapter = createPreviewSessionAdapter(context, favoriteType, DBQueriesProvider.getPreviewSessionsQuery(favoritesQuery),
                        true);
                adapter.getQueryProvider().sortOrder = FavoritesUtils.getFavoritesFilterSortOrder(alias, favoriteType);
                fragment.addAdapter(adapter);
            }
        }

        // The configuration check is repeated here. The separated pair is built only when the
        // filter is by date; every other case falls through to the single adapter.
        if (CurrentEventConfigurationProvider.isSeparateSessionsAndSubsessionsEnabled() && favoriteByDate) {
            // The extra query argument goes into createFavoritesSessionAdapter's subSessionQuery.
            // By date, it is ANDed with the favorites clause; the last argument true leaves the
            // result without the recommended condition.
            CustomSimpleCursorAdapter adapter = createFavoritesSessionAdapter(context, alias, favoriteType, favoritesQuery, DBQueriesProvider.getSessionsQuery
                    (favoritesQuery, false, true, false), true);
            adapter.getQueryProvider().sortOrder = FavoritesUtils.getFavoritesFilterSortOrder(alias, favoriteType);
            // Both adapters in the separated pair are marked as detail-view adapters; the single
            // adapter in the else branch is not.
            adapter.setIsInDetailView();
            fragment.addAdapter(adapter);

            CustomSimpleCursorAdapter adapter2 = createFavoritesSessionAdapter(context, alias, favoriteType, favoritesQuery, DBQueriesProvider.getSessionsQuery
                    (favoritesQuery, false, false, true), true);
            adapter2.getQueryProvider().sortOrder = FavoritesUtils.getFavoritesFilterSortOrder(alias, favoriteType);
            adapter2.setIsSubSession(true);
            adapter2.setIsInDetailView();
            fragment.addAdapter(adapter2);
        } else {
            CustomSimpleCursorAdapter adapter = createFavoritesSessionAdapter(context, alias, favoriteType, favoritesQuery, DBQueriesProvider.getSessionsQuery
                    (favoritesQuery), true);
            adapter.getQueryProvider().sortOrder = FavoritesUtils.getFavoritesFilterSortOrder(alias, favoriteType);
            fragment.addAdapter(adapter);
        }

        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    /**
     * Configures one favorites session adapter. Its section and filter type follow favoriteType,
     * and its clause is built from the favorites query.
     */
    static CustomSimpleCursorAdapter createFavoritesSessionAdapter(final Activity context, DatabaseEntityAliases alias, FavoritesFilterType favoriteType,
                                                                   String favoritesQuery, String subSessionQuery, boolean enableExpandableList) {
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.SESSION);
        adapter.setIsFavoritesList();
        adapter.setDisplaySection(true, FavoritesUtils.getSectionColumnFromFavoriteFilterType(alias, favoriteType));
        adapter.setFavoriteFilterType(favoriteType);
        boolean favoriteByDate = favoriteType != null && favoriteType.equals(FavoritesFilterType.BY_DATE);
        ListQueryProvider provider = adapter.getQueryProvider();
        // By date with a non-null favorites query, the clause becomes "(" + favorites + ") and " +
        // subSessionQuery. For example, "x=1" with "y=2" gives "(x=1) and y=2". Otherwise
        // subSessionQuery is ignored and the favorites query is used alone.
        provider.query = getNonRecommendedQuery(favoriteByDate && favoritesQuery != null ? "(" + favoritesQuery + ") and " + subSessionQuery : favoritesQuery,
                enableExpandableList);
        provider.entity = DatabaseEntityAliases.SESSION;
        // The section column is looked up by alias and filter type, the same way as the display
        // section above, so the two stay in step.
        provider.sectionColumnName = FavoritesUtils.getSectionColumnFromFavoriteFilterType(alias, favoriteType);
        return adapter;
    }

    /**
     * A favorites session adapter grouped by the preview-session column, whatever the filter type.
     * Callers pass true for the last flag, so the query is used without the recommended condition.
     */
    static CustomSimpleCursorAdapter createPreviewSessionAdapter(final Activity context, FavoritesFilterType favoriteType, String favoritesQuery,
                                                                 boolean enableExpandableList) {
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.SESSION);
        adapter.setIsFavoritesList();
        adapter.setDisplaySection(true, EntityColumns.SESSION.PREVIEW_SESSION);
        adapter.setFavoriteFilterType(favoriteType);
        ListQueryProvider provider = adapter.getQueryProvider();
        provider.query = getNonRecommendedQuery(favoritesQuery, enableExpandableList);
        provider.entity = DatabaseEntityAliases.SESSION;
        provider.sectionColumnName = EntityColumns.SESSION.PREVIEW_SESSION;
        adapter.setQueryProvider(provider);
        return adapter;
    }

    private static ListViewFragment createLocationListFragment(final Activity context, String booth, final Meglink meglink) {
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        // The inline search box is turned off and toolbar search is turned on for this list only.
        fragment.setShowSearchBox(false);
        fragment.setShowToolbarSearch(true);
        // The location adapter is created directly, with empty column and view arrays, instead of
        // through AdapterFactory. That is why it gets a new provider here and not one taken from
        // the adapter.
        BoothLocationAdapter adapter = new BoothLocationAdapter(context, R.layout.list_item_common, null, new String[0], new int[0]);
        ListQueryProvider provider = new ListQueryProvider();
        provider.entity = DatabaseEntityAliases.BOOTH_LOCATION;
        // quotes in the booth value are doubled so the literal cannot be closed early
        provider.query = EntityColumns.BOOTH_LOCATION.BOOTH + "=\'" + String.valueOf(booth).replace("'", "''") + "\'";
        adapter.setQueryProvider(provider);
        fragment.addAdapter(adapter);
        // This is the only builder that passes an argument to the click listener constructor.
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl(null));
        return fragment;
    }

    private static ListViewFragment createPersonListFragment(final Activity context, String query, final Meglink meglink, boolean favorites,
                                                             boolean enableExpandableList, boolean respectEventHome) {

        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        if (favorites) {
            fragment = FavoriteEntityListViewFragment.newInstance(meglink);
        }
        // The recommended block also filters on full name and groups by the recommended column,
        // which matches the alphabetical block below apart from the section column.
        if (enableExpandableList) {
            CustomSimpleCursorAdapter adapter1 = AdapterFactory.adapterForId(context, DatabaseEntityAliases.PERSON);
            ListQueryProvider provider = adapter1.getQueryProvider();

            StringBuilder builder = new StringBuilder(EntityColumns.SESSION.RECOMMENDED);
            builder.append("=1");
            if (!TextUtils.isEmpty(query)) {
                builder.append(" and " + " ").append(query);
            }
            provider.query = builder.toString();
            provider.filterColumn = EntityColumns.FULL_NAME;
            provider.sectionColumnName = EntityColumns.RECOMMENDED;
            provider.entity = DatabaseEntityAliases.PERSON;
            adapter1.setDisplaySection(true, EntityColumns.SESSION.RECOMMENDED);
            fragment.addAdapter(adapter1);
        }

        CustomSimpleCursorAdapter adapter2 = AdapterFactory.adapterForId(context, DatabaseEntityAliases.PERSON);
        ListQueryProvider provider = adapter2.getQueryProvider();
        // Both person adapters set FULL_NAME as the filter column and PERSON as the entity, so
        // their filtering works the same way in either block.
        provider.query = getNonRecommendedQuery(query, respectEventHome);
        provider.filterColumn = EntityColumns.FULL_NAME;
        provider.entity = DatabaseEntityAliases.PERSON;
        adapter2.setDisplaySection(true, EntityColumns.FIRST_LETTER);
        fragment.addAdapter(adapter2);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    /**
     * Attendee favorites use their own fragment type: it is given the favorites clause and marked
     * as a favorites list. Its title is set from the key text itself.
     */
    private static AttendeesListFragment createAttendeesFavoritesListFragment(String query) {

        AttendeesListFragment fragment = new AttendeesListFragment();

        fragment.setTitle("menu_section_your_event_favorites");
        fragment.setAttendeesQuery(query);
        fragment.enableHideDisableActionBarList(true);
        fragment.setIsFavoritesList(true);
        fragment.setEntity(DatabaseEntityAliases.ATTENDEES);
        return fragment;
    }

    /**
     * Builds the product list with the same two-block shape as the booth builder. Here the
     * recommended block sets a section column but no sort order.
     */
    private static ListViewFragment createProductListFragment(final Activity context, String query, boolean enableExpandableList, final Meglink meglink,
                                                              boolean respectEventHome) {
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        if (enableExpandableList) {
            CustomSimpleCursorAdapter adapter1 = AdapterFactory.adapterForId(context, DatabaseEntityAliases.PRODUCT);
            ListQueryProvider queryProvider = adapter1.getQueryProvider();
            StringBuilder builder = new StringBuilder(EntityColumns.SESSION.RECOMMENDED);
            builder.append("=1");
            if (!TextUtils.isEmpty(query)) {
                builder.append(" and " + " ").append(query);
            }
            queryProvider.query = builder.toString();
            queryProvider.sectionColumnName = EntityColumns.RECOMMENDED;
            adapter1.setDisplaySection(true, EntityColumns.SESSION.RECOMMENDED);
            fragment.addAdapter(adapter1);
        }

        CustomSimpleCursorAdapter adapter2 = AdapterFactory.adapterForId(context, DatabaseEntityAliases.PRODUCT);
        // The second block's clause follows the same respectEventHome rule as the other section
        // builders, and its entity is PRODUCT.
        adapter2.getQueryProvider().query = getNonRecommendedQuery(query, respectEventHome);
        adapter2.getQueryProvider().entity = DatabaseEntityAliases.PRODUCT;
        adapter2.setDisplaySection(true, EntityColumns.FIRST_LETTER);
        fragment.addAdapter(adapter2);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());

        return fragment;
    }

    private static BaseFragment createProductFavoritesListFragment(final Activity context, String query, final Meglink meglink,
                                                                   FavoritesFilterType favoriteType, DatabaseEntityAliases alias) {
        // Mirrors the booth favorites builder for products. The alias argument sets the section,
        // filter column and sort order together.
        FavoriteEntityListViewFragment fragment = FavoriteEntityListViewFragment.newInstance(meglink);

        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.PRODUCT);
        adapter.setIsFavoritesList();
        adapter.setDisplaySection(true, FavoritesUtils.getSectionColumnFromFavoriteFilterType(alias, favoriteType));
        ListQueryProvider provider = adapter.getQueryProvider();
        provider.query = query;
        provider.sectionColumnName = FavoritesUtils.getSectionColumnFromFavoriteFilterType(alias, favoriteType);
        provider.sortOrder = FavoritesUtils.getFavoritesFilterSortOrder(alias, favoriteType);
        provider.filterColumn = FavoritesUtils.getSectionColumnFromFavoriteFilterType(alias, favoriteType);
        provider.entity = DatabaseEntityAliases.PRODUCT;
        fragment.addAdapter(adapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }
}
