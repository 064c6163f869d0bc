/*
 * Handles taps on rows of the shared list screens and turns each row into the next screen, based
 * on the entity of the adapter that owns the row. onItemClick resolves the tapped position through
 * the wrapped MEGAdapter to a CustomSimpleCursorAdapter row, reads its UUID and switches on the
 * entity. Most branches build a fragment and a meglink that the common tail pushes onto the back
 * stack. Some branches open a map, a document, a dialog or a launcher meglink themselves and
 * return early. The static brand helpers pick between opening one booth directly and letting the
 * user choose from a dialog.
 */
package com.sollezo.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;

import com.sollezo.adapters.AdapterFactory;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.MEGAdapter;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DBQuery;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.detailview.DetailViewFragment;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.fragments.WebviewFragment;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.map.MapUtils;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.HtmlUtils;

public class ListViewItemClickListenerImpl implements ListViewItemClickListener {

    /**
     * Meglink prefix used by showBoothOnMap; when set, a tapped booth location becomes a
     * navigation destination instead of being shown on the map.
     */
    private String navigationDestination = null;

    public ListViewItemClickListenerImpl() {}

    public ListViewItemClickListenerImpl(String type) {
        navigationDestination = type;
    }

    @Override
    public void onItemClick(Activity activity, AdapterView<?> parent, View view, int position,
                            String[] searchQueryForList, boolean isOnFullScreen) {
        // Callers may pass no activity, so the list's own context is used, which must then be an
        // Activity or the cast fails.
        if (activity==null){
            activity=(Activity)parent.getContext();
        }
        // The list adapter must be a HeaderViewListAdapter wrapping a MEGAdapter. These casts run
        // before the try, so a different adapter throws to the caller instead of being caught.
        MEGAdapter megAdapter = ((MEGAdapter) ((HeaderViewListAdapter) parent
                .getAdapter()).getWrappedAdapter());
        MEGAdapter adapter = megAdapter.getAdapterWithItemIndex(position);

        // Only rows backed by a cursor adapter carry entity columns, so rows from any other
        // sub-adapter are ignored.
        if (adapter == null || !(adapter instanceof CustomSimpleCursorAdapter)) {
            return;
        }

        // decodeAdapterIndex turns the list position, which still counts header rows and other
        // sub-adapters, into the index used on cursorAdapter.getItem below.
        int newPosition = ((MEGAdapter) ((HeaderViewListAdapter) parent
                .getAdapter()).getWrappedAdapter()).decodeAdapterIndex(position);
        CustomSimpleCursorAdapter cursorAdapter = ((CustomSimpleCursorAdapter) adapter);
        ListQueryProvider cursorAdapterFLP = cursorAdapter.getQueryProvider();

        try {
            // this is the "map" where all columns are located
            Cursor mapCursor = (Cursor) cursorAdapter.getItem(newPosition);

            // The entity comes from the owning adapter's query provider, not from the row, so
            // every row of one adapter takes the same branch.
            DatabaseEntityAliases detailsEntity = cursorAdapterFLP.entity;
            String onClickUuidValueForDetails = mapCursor.getString(mapCursor
                    .getColumnIndex(EntityColumns.UUID));

            // Holds the fragment chosen by the switch. It stays null when a branch navigates by
            // itself or has nothing to push, and the null check after the switch then skips the
            // push.
            BaseFragment frags[] = new BaseFragment[1];
            frags[0] = null;
            Meglink meglinkDetails = null;

            Bundle bundle = new Bundle();

            switch (detailsEntity) {
                case TRACK:
                String query;
                    // This probe only asks whether any session row has a track UUID at all. The
                    // cursor is closed right after the check.
                    Cursor sessionCursor = DBQueriesProvider.getSessionQuery(activity,
                            new String[] { EntityColumns._ID },
                            null, EntityColumns.SESSION.TRACK_UUID+" NOT NULL").toCursor(
                            activity);
                boolean hasTrackSessions = sessionCursor != null && sessionCursor.moveToFirst() && sessionCursor.getCount()>0;
                if (sessionCursor != null) {
                    sessionCursor.close();
                }
                if (hasTrackSessions) {
                    // With a tapped UUID of abc, the filter becomes the track-UUID column ='abc'.
                    // An empty UUID gives a null query, which lists sessions unfiltered.
                    query=TextUtils.isEmpty(onClickUuidValueForDetails) ? null
                            : EntityColumns.SESSION.TRACK_UUID + "=" + "'"
                            + onClickUuidValueForDetails + "'";
                    frags[0] = ListViewFragmentFactory.getListViewFragment(
                            activity, DatabaseEntityAliases.SESSION, query, true, MeglinkUtils.MEGLINK_TYPES_COLLECTION);
                    meglinkDetails = new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityAliases.SESSION, onClickUuidValueForDetails));
                } else {
                    // When no session has a track UUID, the session list is built unfiltered and
                    // the track is passed through setTracksQuery. The factory must return a
                    // SessionsListViewFragment for this cast to hold.
                    SessionsListViewFragment fragment = (SessionsListViewFragment) ListViewFragmentFactory.getListViewFragment(
                            activity, DatabaseEntityAliases.SESSION, null, true, MeglinkUtils.MEGLINK_SESSION_COLLECTION);
                    frags[0] = fragment;
                    fragment.setTracksQuery(onClickUuidValueForDetails);
                    meglinkDetails = new Meglink(MeglinkUtils.MEGLINK_SESSION_COLLECTION);
                }
                break;
                case PRODUCT_CATEGORY:
                    meglinkDetails = new Meglink(
                            MeglinkUtils.MEGLINK_CATEGORIES_COLLECTION);
                    // The category list query is derived from the current list's query plus the
                    // active search terms, so the sub-list keeps the user's filter.
                    String baseQuery = DBQueriesProvider.getOnClickProductCategoryQuery(
                            DatabaseEntityAliases.PRODUCT_CATEGORY,
                            cursorAdapterFLP.query, searchQueryForList);
                    String categoryTitle = mapCursor
                            .getString(mapCursor
                                    .getColumnIndex(EntityColumns.TITLE));
                    // The booth UUID is read from the row's booths column and handed to the
                    // category list along with the category UUID.
                    String boothUuid = mapCursor.getString(mapCursor
                            .getColumnIndex(EntityColumns.BOOTHS));
                    frags[0] = CategoriesListViewFragment
                            .newInstance(meglinkDetails,
                                    baseQuery, onClickUuidValueForDetails,
                                    boothUuid);
                    frags[0].setTitle(categoryTitle);
                    break;
                case BRAND:
                    // Brands open a booth or a booth picker dialog themselves, so this branch
                    // returns before the common back-stack push.
                    handleBrandsListClickListener(activity,
                            onClickUuidValueForDetails, isOnFullScreen);
                    return;
                case MORE_TAB:
                    meglinkDetails = new Meglink(
                            MeglinkUtils.getDetailViewMeglink(
                                    detailsEntity, onClickUuidValueForDetails));
                    // ADD_TO_BACKSTACK is false because the fragment returned by handleMeglink is
                    // pushed below by the common tail instead.
                    bundle.putParcelable("MEGLINK_BUNDLE",
                            meglinkDetails);
                    bundle.putBoolean("ADD_TO_BACKSTACK", false);
                    BaseFragment baseFragment = FragmentLauncher
                            .handleMeglink(activity,
                                    bundle);
                    frags[0] = baseFragment;
                    baseFragment.setDrawerIndicatorVisible(false);
                    break;
                case DOCUMENT:
                    String detailViewFullMeglink = MeglinkUtils.getDetailViewMeglink(detailsEntity, onClickUuidValueForDetails);
                    // Documents are logged as a screen switch and downloaded directly, and no
                    // fragment is pushed.
                    LoggingUtils.logEvent(activity, detailViewFullMeglink, "navigation", "switch_to_screen", detailViewFullMeglink);
                    DocumentUtils.downloadDocumentFromUuid(activity, true, null, onClickUuidValueForDetails, null);
                    return;
                case EVENT_NEWS:
                    meglinkDetails = new Meglink(MeglinkUtils.MEGLINK_NEWS_COLLECTION);
                    // Building the news fragment also marks the news row as read in the database.
                    frags[0] = createNewsFragment(activity, mapCursor);
                    break;
                case LOCATION:
                    // The catch at the end swallows this, so tapping a location row only prints
                    // the stack trace.
                    throw new NullPointerException(
                            "No Detail View assigned to this view");
                case MAP:
                case PRODUCT_SPECIAL:
                case RELATED_MODERATORS:
                case PERSON:
                case SESSION:
                case EVENT:
                case PRODUCT:
                case SPEAKER:
                case BOOTH:
                case MODERATOR:
                    meglinkDetails = new Meglink(
                            MeglinkUtils.getDetailViewMeglink(detailsEntity,
                                    onClickUuidValueForDetails));
                    frags[0] = DetailViewFragment
                            .getInstance(meglinkDetails);
                    break;
                // Booth locations go to the map or to navigation in showBoothOnMap, so nothing is
                // pushed here.
                case BOOTH_LOCATION:
                    showBoothOnMap(activity, mapCursor);
                    return;

                case SESSION_LOCATION:
                    // This usually returns null after opening the map itself. It returns the
                    // detail fragment only when the session has no location row, and then
                    // meglinkDetails stays null for the push.
                    frags[0] = createSessionLocationFragment(activity, onClickUuidValueForDetails, detailsEntity);
                    break;
                case LISTS:
                    meglinkDetails = new Meglink(MeglinkUtils.getDetailViewMeglink(detailsEntity, onClickUuidValueForDetails));
                    // The list screen is launched as a sub-screen with an empty title, and the
                    // early return keeps it off this class's back-stack push.
                    bundle.putString("TITLE_BUNDLE", "");
                    bundle.putParcelable("MEGLINK_BUNDLE", meglinkDetails);
                    bundle.putBoolean("SUB_SCREEN", true);
                    FragmentLauncher.handleMeglink(activity, bundle);
                    return; //Do not push to back stack
            }

            if (frags[0] == null) {
                return;
            }

            // On a split layout (not full screen), the fragment opens in the sub container, which
            // is cleared first.
            frags[0].setShowSubFragment(!isOnFullScreen);
            frags[0].setClearSubContainer(!isOnFullScreen);

            // meglinkDetails can be null here, for example in the session location branch, so only
            // a present meglink gets the full-screen flag.
            if (meglinkDetails != null) {
                meglinkDetails.setShowAsFullScreen(isOnFullScreen);
            }

            FragmentUtils.pushFragmentToBackStack(activity, frags[0], meglinkDetails, true);

        } catch (Exception e) {
            // Any failure in reading the row or building the screen is only printed, so the tap
            // silently does nothing.
            e.printStackTrace();
        }

    }

    /**
     * Snapshots the row into ContentValues, flags the news as read, then picks a view. The summary
     * HTML is shown when a summary exists and the event enables full-content-only. A bare external
     * link is shown when there is no description. Otherwise the news detail view is used.
     */
    private BaseFragment createNewsFragment(Activity activity, Cursor cursor){
        ContentValues values = new ContentValues();
        DatabaseUtils.copyCursorToContentValues(cursor, values);

        String title = values.getAsString(EntityColumns.EVENT_NEWS.TITLE);
        final String link = values.getAsString(EntityColumns.EVENT_NEWS.LINK);
        final String description = values.getAsString(EntityColumns.EVENT_NEWS.DESCRIPTION);
        String summary = values.getAsString(EntityColumns.EVENT_NEWS.SUMMARY);
        String uuid = values.getAsString(EntityColumns.EVENT_NEWS.UUID);

        final String newsUuid = uuid;

        ContentValues filledValues = new ContentValues();
        // READ is set to 1 before any view is chosen, so the row counts as read even if building
        // the fragment fails later.
        filledValues.put(EntityColumns.EVENT_NEWS.READ, 1);
        String where = EntityColumns.UUID + "='" + newsUuid + "'";
        activity.getContentResolver().update(DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS), filledValues, where, null);

        boolean showContentOnly = CurrentEventConfigurationProvider.isNewsFullContentOnlyEnabled();

        if(!TextUtils.isEmpty(summary) && showContentOnly){

            String html = HtmlUtils.getDescriptionToSupportedHtmlFormat(activity, summary);

            WebviewFragment webviewFragment = WebviewFragment.newInstance(title);

            webviewFragment.setDrawerIndicatorVisible(false);
            // The webview gets the whole row and the entity, and its link button is hidden because
            // only the summary is displayed.
            webviewFragment.setContentValues(values);
            webviewFragment.setEntity(DatabaseEntityAliases.EVENT_NEWS);
            webviewFragment.setShowLinkFloatingButton(false);
            webviewFragment.setHtmlString(html);

            return webviewFragment;
        } else if(TextUtils.isEmpty(description) && !TextUtils.isEmpty(link)){

            // Open webview for external link

            WebviewFragment webviewFragment = WebviewFragment.newInstance(null);
            // With no description, the news is just its link, so the webview loads that link
            // directly under a null title.
            webviewFragment.setLink(new Meglink(link));

            return webviewFragment;
        } else {
            Meglink meglink = new Meglink("meglink://news/"
                    + newsUuid);

            return DetailViewFragment
                    .getInstance(meglink);
        }
    }

    /**
     * With no navigationDestination, the general map collection opens with booth locations.
     * Otherwise the destination meglink is the prefix followed by the UUID of the map node linked
     * to the row's annotation. For example, prefix P and node n1 give Pn1, which is logged and
     * launched.
     */
    private void showBoothOnMap(Activity activity, Cursor boothLocationCursor) {
        final ContentValues values = new ContentValues();
        DatabaseUtils.copyCursorToContentValues(boothLocationCursor, values);

        if(navigationDestination == null) {
            Meglink meglink = new Meglink("meglink://maps/collection");

            MapUtils.showInMap(activity, meglink, DatabaseEntityAliases.BOOTH_LOCATION, null, null);
        } else {
            String annotationUuid = boothLocationCursor.getString(boothLocationCursor.getColumnIndex(EntityColumns.ANNOTATION));

            // getNodeForAnnotation must find a node for this annotation. A null result would throw
            // here, and the throw is caught in onItemClick.
            String destination = navigationDestination + DatabaseUtils.getNodeForAnnotation(activity, annotationUuid).getUuid();
            LoggingUtils.logEvent(activity, null, "maps", "set_as_navigation_destination", destination);
            FragmentLauncher.handleMeglink(activity, new Meglink(destination));
        }
    }

    /**
     * Looks up the first location row of the session, then its annotation, then that annotation's
     * map location, and opens the map focused on that booth and annotation. Missing annotation
     * data still opens the map, with null arguments.
     */
    private BaseFragment createSessionLocationFragment(Activity activity, String uuid,
                                                       DatabaseEntityAliases detailsEntity ){
        BaseFragment detailsFragment = DetailViewFragment
                .getInstance(new Meglink(MeglinkUtils
                        .getDetailViewMeglink(detailsEntity, uuid)));

        // A null result means the session has no location row. In that case the session detail
        // view is returned for the caller to push instead of a map.
        ContentValues sessionLocationValues = DBQueriesProvider.getSessionLocationFirstRowQuery(activity,
                uuid).toContentValues(
                activity);

        if (sessionLocationValues == null) {
            return detailsFragment;
        }

        String annotation = sessionLocationValues
                .getAsString(EntityColumns.ANNOTATION);

        ContentValues annotationValues = null;

        if (!TextUtils.isEmpty(annotation)) {
            annotationValues = DBQueriesProvider.getAnnotationQuery(annotation,
                    EntityColumns.UUID, false).toContentValues(
                    activity);
        }

        String boothUuid = null;

        if (annotationValues != null) {
            boothUuid = annotationValues
                    .getAsString(EntityColumns.MAP_LOCATION);
        }

        MapUtils.showInMap(activity, new Meglink("meglink://maps/collection"),
                DatabaseEntityAliases.SESSION_LOCATION, boothUuid, annotation);

        // The map has already been opened, so returning null tells onItemClick to skip the
        // back-stack push.
        return null;
    }

    /**
     * Queries the booths linked to a brand. No booths does nothing, exactly one opens that booth's
     * detail view, and two or more show a picker dialog. The context must be an Activity, because
     * it is cast for FragmentLauncher and the dialog.
     */
    public static void handleBrandsListClickListener(Context activity, String uuid,
                                                     boolean isOnFullScreen) {
        DBQuery boothsForBrandQuery = DBQueriesProvider.getBoothsForBrandQuery(activity, uuid);
        Cursor boothsCursor = boothsForBrandQuery.toCursor(activity);

        if (boothsCursor == null) {
            return;
        }

        int cursorCount = boothsCursor.getCount();
        String boothUUID;

        // getCount is checked before moveToFirst, so an empty result closes the cursor and returns
        // without navigating.
        if (cursorCount <= 0 || !boothsCursor.moveToFirst()) {
            boothsCursor.close();
            return;
        }

        if (cursorCount == 1) {
            ContentValues boothValue = boothsForBrandQuery
                    .fromCursorToContentValues(boothsCursor);

            if (boothValue == null) {
                return;
            }

            String uuidInCursor = boothValue.getAsString(EntityColumns.UUID);
            boothsCursor.close();
            boothUUID = uuidInCursor;
            if (!TextUtils.isEmpty(boothUUID)) {
                Meglink meglink = new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityAliases.BOOTH, boothUUID));
                // The booth opens with the full-screen flag set opposite to the calling list's.
                meglink.setShowAsFullScreen(!isOnFullScreen);
                FragmentLauncher.handleMeglink((android.app.Activity) activity, meglink);
            }

        } else {
            // In the many-booths case the cursor stays open, because it is handed to the dialog's
            // adapter.
            showBoothsDialog(activity, boothsCursor, boothsForBrandQuery, isOnFullScreen);
        }
    }

    /**
     * Builds a list dialog over the booths cursor, using a query provider derived from the same
     * query. It quietly returns if either the provider or the adapter cannot be built.
     */
    private static void showBoothsDialog(final Context context, Cursor boothsCursor, final DBQuery boothsForBrandQuery, final boolean isOnFullScreen) {

        ListQueryProvider boothsFLP = DBQueriesProvider.getListQueryProviderFromDBQuery(boothsForBrandQuery);

        if (boothsFLP == null) {
            return;
        }

        final CustomSimpleCursorAdapter boothAdapter = AdapterFactory.getBoothsDialogueAdapter(context, boothsFLP, boothsCursor);

        if (boothAdapter == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setAdapter(boothAdapter, (dialog, which) -> onBoothDialogItemClick(boothAdapter, isOnFullScreen, context, dialog, which))
                .create();


        // The dialog is shown only while the host Activity is not finishing, since showing a
        // window for a finishing Activity fails.
        if (alertDialog != null
                && !alertDialog.isShowing()
                && !((android.app.Activity) context).isFinishing()) {
            alertDialog.show();
        }

    }

    /**
     * Reads the UUID of the picked row through the dialog adapter and opens that booth's detail
     * view, again with the full-screen flag set opposite to the calling list's.
     */
    private static void onBoothDialogItemClick(CustomSimpleCursorAdapter boothAdapter, boolean isOnFullScreen, Context context, DialogInterface dialog, int which) {
        Cursor clickedItemCursor = (Cursor) boothAdapter.getItem(which);
        String boothUUID;

        if (clickedItemCursor != null) {
            String uuidInCursor = clickedItemCursor
                    .getString(clickedItemCursor
                            .getColumnIndex(EntityColumns.UUID));
            clickedItemCursor.close();
            boothUUID = uuidInCursor;

            if (!TextUtils.isEmpty(boothUUID)) {
                Meglink meglink = new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityAliases.BOOTH, boothUUID));
                meglink.setShowAsFullScreen(!isOnFullScreen);
                FragmentLauncher
                        .handleMeglink((android.app.Activity) context, meglink);
            }
        }
    }
    
}
