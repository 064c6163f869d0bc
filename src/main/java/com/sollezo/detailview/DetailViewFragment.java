/*
 * Shows the detail screen for one database entity identified by a meglink. It builds an ordered
 * list of section keys for the entity's alias, loads a cursor per section through the
 * LoaderManager, and binds each cursor into a group adapter inside DetailViewAdapter, which the
 * expandable list shows through a wrapper adapter. A key's position in sectionKeys selects both
 * its loader and its group position, with shifts for survey links and networking buttons, so the
 * list must stay unchanged between restarting loaders and binding their results. Non-attendee
 * entities also load their own row (loader 1000), which fills contentValues, contact details and
 * the floating action menu. Attendees use a single attendee loader that binds all sections in one
 * pass and triggers a server refresh. Networking callbacks drive opt-in/out, profile reload and
 * meeting requests with their result dialogs, and onCreateView must run before onResume, whose
 * delayed updateFragment restarts the section loaders.
 */
package com.sollezo.detailview;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.ContactDetailAdapter;
import com.sollezo.adapters.DetailViewAdapter;
import com.sollezo.adapters.DetailViewWrapperExpandableListAdapter;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.database.ContactDetail;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.database.generated.EntityColumns.LOCATION;
import com.sollezo.detailview.sections.CompanyPortraitSectionAdapter;
import com.sollezo.detailview.sections.DateAndTimeSectionAdapter;
import com.sollezo.detailview.sections.DescriptionSectionAdapter;
import com.sollezo.detailview.sections.DescriptionWebSectionAdapter;
import com.sollezo.detailview.sections.HeaderSectionAdapter;
import com.sollezo.detailview.sections.NetworkingButtonSectionAdapter;
import com.sollezo.detailview.sections.NewsHeaderSectionAdapter;
import com.sollezo.detailview.sections.OptInOutSectionAdapter;
import com.sollezo.detailview.sections.SingleButtonAdapter;
import com.sollezo.detailview.sections.TagsSectionAdapter;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.favorites.NotesManager;
import com.sollezo.interfaces.OnMeetingRequestListener;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.MainActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingLogoutUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.communication.MeRequest;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.nativenetworking.database.MeetingQueries;
import com.sollezo.nativenetworking.detail_view.AttendeeDetailsLoader;
import com.sollezo.nativenetworking.detail_view.AttendeeDetailsRequest;
import com.sollezo.nativenetworking.meeting.CreateMeetingRequest;
import com.sollezo.nativenetworking.meeting.Meeting;
import com.sollezo.nativenetworking.meeting.MeetingsManager;
import com.sollezo.nativenetworking.tags.TagsManager;
import com.sollezo.user_database.UserDatabaseHelper;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.widget.floatingbutton.CustomFloatingActionButton;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;
import com.sollezo.widget.floatingbutton.FloatingActionMenuUtils;
import com.sollezo.widget.floatingbutton.library.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as loader callback for every section cursor, click listener for floating buttons and list
 * rows, and listener for opt-in/out and meeting requests raised by section adapters.
 */
public class DetailViewFragment extends NetworkingBaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener,
        ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener,
        OptInOutSectionAdapter.OnNetworkingOptInOutListener,
        OnMeetingRequestListener {

    /**
     * Inflated only while null, so the same view, list and listeners are reused when onCreateView
     * runs again for this fragment instance.
     */
    View rootView;
    Meglink meglink; // The meglink for this view
    String uuid; // Uuid of the object that this view refers to
    DatabaseEntityHelper.DatabaseEntityAliases entityAlias; // Alias of entity according to meglink
    /**
     * Container adapter holding one child MegCursorAdapter per visible group; bind methods insert
     * groups by position and restartSectionLoaders clears them all before reloading.
     */
    DetailViewAdapter detailViewAdapter;
    DetailViewFloatingGroupExpandableListView listView;
    /**
     * Changed in place by onCreateView: news entities get news_description at index 1, and
     * related_sessions is expanded into several concrete keys.
     */
    List<String> sectionKeys; // List of sections that 'this' detail view should show
    DetailViewWrapperExpandableListAdapter wrapperAdapter;
    DetailViewActionListenerManager actionListenerManager;
    /**
     * True unless the NetworkStateManager reports Offline; it is set on resume and on network
     * changes, and passed to networking button and opt-in/out adapters.
     */
    boolean connected;
    /**
     * Created only when the opt_in_out section is bound for the logged-in attendee, so it stays
     * null on other screens; handledNetworkStateChange checks it before use.
     */
    OptInOutSectionAdapter optInOutAdapter;
    /**
     * Rebuilt from scratch on each row load and null until the first row arrives, which several
     * bind and button methods check before reading it.
     */
    private ContentValues contentValues; // A ContentValues that contains the values for the currently loaded data
    private String title; // Title for this detail view
    /**
     * Result of the booth location query in addNavigationButton; kept open for the navigation
     * click handler, and closed when it is replaced or in onDestroy.
     */
    private Cursor boothLocationCursor;
    private Attendee attendee;
    /**
     * Guards requestAttendeeDetails so that only one details request is in flight; both the
     * response and the error handler clear it.
     */
    private boolean detailViewRequestSent;
    int loaderId = 1000; // Loader id for the entity's own row; section loaders use their index
    /**
     * Stays null until loadContactDetails or updateContactDetailsFromCursor fills it;
     * addContactsAndEmailButtons loads it on demand when still null.
     */
    ContactDetail contactDetail = null;
    /**
     * Set to true on resume when the shown attendee is the logged-in one or the link is the
     * logged-in user's own profile; onResume never sets it back to false.
     */
    boolean drawerIndicatorVisible = false;
    /**
     * Number of survey, question, voting and rating link columns that are filled for this entity;
     * the single survey key expands into this many groups, so later groups move by surveyCount -
     * 1.
     */
    int surveyCount = 0;
    /**
     * Holds every networking button adapter bound since the last loader restart, so network
     * changes can update their connectivity; restartSectionLoaders clears it.
     */
    ArrayList<NetworkingButtonSectionAdapter> networkingButtonAdapters = new ArrayList<>();
    /**
     * Last choice made through the opt-in/out section; it is read when the attendee update
     * finishes to pick the opt-out or opt-in follow-up.
     */
    private boolean optedOut = false;

    /**
     * Puts the meglink, its uuid and its entity name into the arguments so onCreateView can
     * restore them when the fragment is recreated; setMeglink also sets the meglink directly on
     * the new instance.
     */
    public static DetailViewFragment getInstance(Meglink meglink) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(BUNDLE_MEGLINK, meglink);
        arguments.putString(BUNDLE_UUID, meglink.getUuid());
        arguments.putString(BUNDLE_ALIAS, meglink.getEntity().name());

        DetailViewFragment detailViewFragment = new DetailViewFragment();
        detailViewFragment.setMeglink(meglink);
        detailViewFragment.setArguments(arguments);

        return detailViewFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments take precedence over fields set earlier; the alias saved by getInstance is the
        // entity enum name, which is resolved back to a DatabaseEntityAliases value here.
        if (getArguments() != null) {
            meglink = getArguments().getParcelable(BUNDLE_MEGLINK);
            uuid = getArguments().getString(BUNDLE_UUID);
            entityAlias = DatabaseEntityHelper.resolveToDatabaseEntity(getArguments().getString(BUNDLE_ALIAS));
            setEntity(entityAlias);
        }

        int resourceId = R.layout.detail_view_fragment;

        // Attendee entities use their own layout; both layouts must contain detail_view_list for
        // the list lookup below.
        if (DatabaseUtils.isAttendeeEntity(entityAlias))
            resourceId = R.layout.nn_detail_view_layout;

        if (rootView == null)
            rootView = View.inflate(getActivity(), resourceId, null);

        // A new action listener manager is built on each call, so entity, content values and
        // contact details must be set on it again by the next load.
        actionListenerManager = new DetailViewActionListenerManager(getActivity(), isShowSubFragment(), meglink, entityAlias, uuid);
        sectionKeys = DetailViewSectionManager.getDetailViewSectionTitlesList(entityAlias);
        // News entities get news_description as the second key when the configured list lacks it,
        // so the news body follows the first section.
        if (DatabaseUtils.isEventNewsEntity(entityAlias) && (sectionKeys != null && !sectionKeys.contains("news_description"))) {
            sectionKeys.add(1, "news_description");
        }

        // Both run before any loader starts: the related-sessions expansion changes key positions,
        // and the survey count is read by adjustIndexForSurvey when results bind.
        adjustRelatedSessionsSections();
        countSurveySections();

        // Adapters are created once per fragment instance and reused when the view is rebuilt.
        if (detailViewAdapter == null) {
            detailViewAdapter = new DetailViewAdapter(getActivity());
            detailViewAdapter.setOnClickListenersManager(actionListenerManager);
        }

        if (wrapperAdapter == null)
            wrapperAdapter = new DetailViewWrapperExpandableListAdapter(getActivity(), detailViewAdapter);


        // List setup runs only on first inflation, because the list, its adapter and its listeners
        // survive later onCreateView calls.
        if (listView == null) {

            listView = (DetailViewFloatingGroupExpandableListView) rootView.findViewById(R.id.detail_view_list);
            // A cache colour hint of 0 is transparent, which stops the list from drawing a solid
            // background while it scrolls.
            listView.setCacheColorHint(0);
            setListView(listView);
            View v = createBottomShadowView();
            // The footer is added before setAdapter because on older platform levels ListView
            // rejects footers added after an adapter is set.
            listView.addFooterView(v);
            listView.setAdapter(wrapperAdapter);
            listView.setFastScrollEnabled(true);
            listView.setOnChildClickListener(this);
            listView.setOnGroupClickListener(this);
            listView.setItemsCanFocus(false);
            listView.setContext(getActivity());
            // Floating group headers are off and the group arrow is removed; together with
            // onGroupClick returning true, groups act as fixed sections.
            listView.setFloatingGroupEnabled(false);
            listView.setGroupIndicator(null);

            // Only non-attendee entities load their own row here; attendee data arrives through
            // loader 0, which restartSectionLoaders starts.
            if (!DatabaseUtils.isAttendeeEntity(entityAlias))
                getLoaderManager().restartLoader(loaderId, null, this);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Evaluated as (attendee entity and this uuid is the logged attendee) or (some attendee is
        // logged in and the link contains my_profile), because && binds tighter than ||.
        if (DatabaseUtils.isAttendeeEntity(entityAlias) && NetworkingManager.getInstance(getActivity())
                .isLoggedAttendee(uuid) ||
                NetworkingManager.getInstance(getActivity()).isAttendeeLogged() &&
                        meglink.getLink().contains("my_profile")) {
            drawerIndicatorVisible = true;
        }

        // Uses the flag as set above or earlier through setDrawerIndicatorVisible.
        configureDrawerIndicatorVisibility(drawerIndicatorVisible);
        // The overridden setTitle passes the already derived title through getTitleForEntity a
        // second time before storing it.
        setTitle(MeglinkUtils.getTitleForEntity(entityAlias, title));
        getActivity().setTitle(title);
        // Only Offline counts as disconnected; any other state reported by the manager counts as
        // connected.
        connected = NetworkStateManager.getInstance().getCurrentNetworkState() != NetworkStateManager.NetworkState.Offline;
        configureFloatingMenu();

        // Refresh the fragment after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(this::refreshFragmentDelayed, 300L);
    }

    /**
     * Target of the delayed post in onResume.
     */
    private void refreshFragmentDelayed() {
        updateFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        surveyCount = 0;
        // The booth location cursor is kept open for navigation clicks, so it is closed here when
        // the fragment is destroyed.
        if (boothLocationCursor != null)
            boothLocationCursor.close();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The menu belongs to the hosting activity, not to this fragment, so this fragment's
        // buttons are cleared and both floating controls hidden when it pauses; the cast requires
        // a BaseActivity host.
        CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();
        if (floatingActionsMenu == null)
            return;
        floatingActionsMenu.reset();
        handleFloatingActionsMenuVisibility(View.GONE);
        handleFloatingButtonVisibility(View.GONE);
    }

    @Override
    public void setTitle(String title) {
        // Stores the title after passing it through getTitleForEntity; the header section later
        // reads this stored value.
        this.title = MeglinkUtils.getTitleForEntity(entityAlias, title);
        super.setTitle(this.title);
    }

    @Override
    public void updateFragment() {

        // Any exception thrown during the refresh is printed and swallowed, so a failed refresh
        // leaves the screen as it was.
        try {

            // An accessible meglink reloads all sections; otherwise a DetailViewFragment is
            // removed from the sub container and from the top of the back stack, whichever of
            // these currently holds one.
            if (MeglinkUtils.isMeglinkAccessible(getActivity(),meglink)) {

                restartSectionLoaders();
            }
            else {

                if (getActivity().getFragmentManager().findFragmentById(R.id.sub_fragment_container)
                        instanceof DetailViewFragment) {

                    FragmentUtils.removeSubContainerAndUpdateViews(getActivity());
                }

                if (FragmentUtils.getLastFragmentFromStack(getActivity())
                        instanceof DetailViewFragment) {

                    FragmentUtils.removeLastFragmentFromStack(getActivity());
                }
            }
        }

        catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public android.content.Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

        if (DatabaseUtils.isAttendeeEntity(entityAlias))
            return new AttendeeDetailsLoader(getActivity(), uuid);

        if (i == loaderId) {
            return DBQueriesProvider.getFirstRowQueryForEntity(getActivity(),
                    entityAlias, EntityColumns.UUID, uuid, true).toCursorLoader(getActivity());
        }
        else {
            // The id has to be a valid position in sectionKeys, as restartSectionLoaders derives
            // it from the key's place in the list.
            String sectionKey = sectionKeys.get(i);
            // Contact details come from their own query rather than from the section query
            // factory.
            if (sectionKey.equalsIgnoreCase("contact_details"))
                return ContactDetail.getContactDetailDBQueryForEntity(uuid, entityAlias).toCursorLoader(getActivity());

            ListQueryProvider listQueryProvider = DetailViewSectionQueryFactory.getQueryForDetailViewSection(getActivity(), sectionKey, meglink);
            return DBQueriesProvider.getQueryForListQueryProvider(getActivity(), listQueryProvider, null, null).toCursorLoader(getActivity());
        }
    }

    @Override
    public void onLoaderReset(android.content.Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(android.content.Loader<Cursor> loader, Cursor cursor) {

        if (loader == null)
            return;

        int id = loader.getId();

        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

            if (DatabaseUtils.isAttendeeEntity(entityAlias)) {

                if (!cursor.moveToFirst())
                    return;
                attendee = Attendee.attendeeFromCursor(cursor);
                // The drawer indicator is turned on when the loaded attendee is the logged-in
                // user.
                if (NetworkingManager.getInstance(getActivity()).isLoggedAttendee(attendee))
                    configureDrawerIndicatorVisibility(true);

                updateContentValuesFromCursor(cursor);
                updateContactDetailsFromCursor(cursor);
                actionListenerManager.setEntity(attendee);
                configureFloatingMenu();

                // Attendee sections all bind from the same row in key order; bindSection returns
                // the last group index it used, so keys that add several groups push later ones
                // down. Example: keys header, networking_buttons, tags for the logged attendee
                // with meetings on and email authentication off give header at 0, edit at 1,
                // availability at 2, and tags at 3.
                int i = 0;
                for (String key : sectionKeys) {
                    i = bindSection(cursor, key, i) + 1;
                }
            }
            else if (id == loaderId) {

                if (cursor.moveToFirst()) {

                    updateContentValuesFromCursor(cursor);
                    // For non-attendee entities contact details are read with a separate query
                    // rather than from this row.
                    loadContactDetails();
                    configureFloatingMenu();
                }
            }
            else {

                // Here the loader id is the section's position in sectionKeys; a failing bind is
                // printed and does not stop other sections from binding.
                String sectionKey = sectionKeys.get(id);

                try {

                    bindSection(cursor, sectionKey, id);
                }
                catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }

        // Passing true notifies the wrapper too, so added or removed groups are redrawn, not only
        // their child rows.
        updateAdapters(true);

        // Groups are expanded after every load because new groups start collapsed and onGroupClick
        // consumes the taps that would open them.
        expandAllGroups();

        // Each attendee load also asks the server for fresh details; requestAttendeeDetails sends
        // nothing while an earlier request is still pending.
        if (DatabaseUtils.isAttendeeEntity(entityAlias))
            requestAttendeeDetails();
    }

    /**
     * Counts rows for this uuid where the column, qualified with the entity alias, is neither null
     * nor an empty string, and reports whether at least one exists. The uuid goes in as an escaped
     * literal while the column name is inserted as given, so callers pass EntityColumns constants.
     * A null cursor gives false, and the cursor is closed on both other paths.
     */
    private boolean hasNonEmptyColumn(String columnName) {

        String[] projection = new String[]{EntityColumns._ID};

        String selection = EntityColumns.UUID + " = " + sqlLiteral(uuid) + " and "
                + entityAlias + "." + columnName + " is not null and "
                + entityAlias + "." + columnName + " is not ''";

        Cursor cursor = DBQueriesProvider.getQueryForEntity(getActivity(),
                entityAlias, projection, selection, null).toCursor(getActivity());

        if (cursor == null)
            return false;

        if (cursor.getCount() > 0) {

            cursor.close();
            return true;
        }

        else {

            cursor.close();
            return false;
        }
    }

    private static String sqlLiteral(String value) {

        // sqlEscapeString wraps the text in single quotes and doubles embedded quotes, so O'Neil
        // becomes 'O''Neil'; String.valueOf turns a null uuid into the text null instead of
        // throwing.
        return android.database.DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // Looks up the child adapter of the tapped group and lets the action listener manager
        // decide what the row does; its boolean tells the list whether the tap was handled.
        MegCursorAdapter parentAdapter = (detailViewAdapter.getGroup(groupPosition));
        return actionListenerManager.onListChildClickListener(parentAdapter, childPosition);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Code 123 retries add-to-contacts and 456 retries add-to-calendar, but only when the
        // first requested permission was granted; any other code is passed to the superclass.
        switch (requestCode) {

            case 123: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (actionListenerManager != null) {

                        actionListenerManager.onAddToContactsClickListener(this);
                    }
                }
            } break;

            case 456: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (actionListenerManager != null) {

                        actionListenerManager.onAddToCalendarClickListener(entityAlias, this);
                    }
                }
            } break;

            default: {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Dispatches on the view's tag, which the floating button helpers set to the string form
        // of an R.id value; the single floating button copies its tag from the menu button it
        // stands in for, so both reach the same branch.
        if (view == null)
            return;
        if (view.getTag() == null)
            return;

        if (view.getTag().equals(Integer.toString(R.id.favoriteIndicator))) {

            // The favourite and note branches flip the menu button's stored state after the
            // manager acts, instead of reading the new favourite or note status back.
            actionListenerManager.onFavoritesClickListener();
            CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();
            floatingActionsMenu.setFavoriteFloatingMenuButtonState(!floatingActionsMenu.getFavoriteFloatingMenuButtonState());
            floatingActionsMenu.updateFavoriteFloatingMenuButton();
            // Only the favourite branch refreshes the section adapters.
            updateAdapters(false);
        }

        else if (view.getTag().equals(Integer.toString(R.id.note_indicator))) {

            actionListenerManager.onNotesClickListener();
            CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();
            floatingActionsMenu.setNoteFloatingMenuButtonState(!floatingActionsMenu.getNoteFloatingMenuButtonState());
            floatingActionsMenu.updateNoteFloatingMenuButton();
        }

        else if (view.getTag().equals(Integer.toString(R.id.email))) {

            actionListenerManager.onEmailClickListener();
        }

        else if (view.getTag().equals(Integer.toString(R.id.share))) {

            actionListenerManager.onShareClickListener();
        }

        else if (view.getTag().equals(Integer.toString(R.id.export))) {

            // The menu is collapsed before the attendee data download starts.
            collapseFloatingActionsMenu();
            NetworkingManager.getInstance(getActivity()).downloadAttendeeDataTask();
        }

        else if (view.getTag().equals(Integer.toString(R.id.logout))) {

            MegDialogManager megDialogManager = new MegDialogManager(getActivity());
            megDialogManager.showLogoutDialog();
        }

        else if (view.getTag().equals(Integer.toString(R.id.add_to_contacts))) {

            actionListenerManager.onAddToContactsClickListener(this);
        }

        else if (view.getTag().equals(Integer.toString(R.id.add_to_calendar))) {

            actionListenerManager.onAddToCalendarClickListener(entityAlias, this);
        }

        else if (view.getTag().equals(Integer.toString(R.id.navigation_button))) {

            // Needs the cursor left open by addNavigationButton and a known uuid; without either
            // the tap does nothing.
            if (boothLocationCursor != null && uuid != null)
                actionListenerManager.onNavigationClickListener(boothLocationCursor, uuid);
        }

        else if (view.getTag().equals(Integer.toString(R.id.location_holder))) {

            actionListenerManager.showLocationInMap();
        }
    }

    @Override
    public void onMeetingRequest(Attendee attendee) {

        // The attendee passed in by the button adapter is not used; the confirmation reads this
        // fragment's loaded attendee instead.
        showMeetingRequestConfirmation();
    }

    @Override
    public void onOptInOutRequest(Attendee attendee, boolean optOut) {

        // The choice is stored first so the update-finished broadcast, which arrives later, knows
        // whether to run the opt-out or the opt-in handling.
        optedOut = optOut;

        sendAttendeeDetailsUpdateToServer(attendee, null, false, true);

        updateAdapters(false);
    }

    @Override
    public void handleNetworkStateChange(boolean isGlobalNetworkSettings, boolean networkStateChanged) {

        super.handleNetworkStateChange(isGlobalNetworkSettings, networkStateChanged);

        // Attendee details are requested again only when networkStateChanged differs from
        // isGlobalNetworkSettings.
        if (networkStateChanged != isGlobalNetworkSettings)
            requestAttendeeDetails();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {

        // Runs on the main thread through EventBus. A finished package update named android_i18n
        // reloads the sections; a finished attendee update dismisses the progress dialog and, on
        // success, reloads the logged-in profile and applies the opt-out or opt-in handling.
        if (broadcastEvent == null)
            return;

        BroadcastEvent.BroadcastEventAction action = broadcastEvent.getBroadcastEventAction();

        if (action == null)
            return;

        if (action == BroadcastEvent.BroadcastEventAction.EVENT_PACKAGE_UPDATE_INSTALLED) {

            Bundle bundle = broadcastEvent.getBundle();

            if (bundle == null)
                return;

            String param = bundle.getString("BROADCAST_PARAM_PACKAGE_NAME");

            if (param.equals("android_i18n"))
                updateFragment();
        }

        else if (action == BroadcastEvent.BroadcastEventAction.ATTENDEE_DETAILS_UPDATE_FINISHED) {

            dismissProgressDialog();

           Bundle result = broadcastEvent.getBundle();

            if (result == null)
                return;

            NetworkingConstants.NetworkResult networkResult = (NetworkingConstants.NetworkResult) result.getSerializable("BROADCAST_PARAM");

            // Any result other than Succeeded only leaves the dialog dismissed above.
            switch (networkResult) {

                case Succeeded: {

                    requestMeInfo();

                    if (optedOut)
                        NetworkingLogoutUtils.handleNetworkingOptOut(getActivity());
                    else
                        NetworkingLogoutUtils.handleNetworkingOptIn(getActivity());
                }

                break;

                default: {

                    /* do nothing */
                }

                break;
            }
        }

        // Reached by every event that did not return early: the opt-in/out adapter is refreshed
        // before the superclass handles the event.
        MainUtils.notifyAdapters(getActivity(), Collections.singletonList(optInOutAdapter));
        super.handleBroadcastEvent(broadcastEvent);
    }

    // Getters / setters

    public String getUuid() {
        return uuid;
    }

    public Attendee getAttendee() {
        return attendee;
    }

    @Override
    public void setDrawerIndicatorVisible(boolean isVisible) {
        // Only stores the flag; it takes effect when onResume passes it to
        // configureDrawerIndicatorVisibility.
        this.drawerIndicatorVisible = isVisible;
    }

    private void loadContactDetails() {

        // Without a uuid nothing is queried and any earlier contact details stay in place.
        if (TextUtils.isEmpty(uuid))
            return;

        contactDetail = ContactDetail.getContactDetailsForEntity(getActivity(), uuid, entityAlias);
        actionListenerManager.setContactDetails(contactDetail);
    }

    private void updateContactDetailsFromCursor(Cursor cursor) {
        // Attendee contact details are read from the attendee row already loaded, unlike
        // loadContactDetails which runs its own query.
        contactDetail = ContactDetail.getContactDetailsForEntityFromCursor(cursor, entityAlias);
        actionListenerManager.setContactDetails(contactDetail);
    }

    private void updateContentValuesFromCursor(Cursor cursor) {

        // A fresh ContentValues each time means columns absent from the new row do not linger from
        // an earlier load; the action manager receives this same object.
        contentValues = new ContentValues();

        DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
        actionListenerManager.setContentValues(contentValues);
    }

    private void adjustRelatedSessionsSections() {

        // Replaces related_sessions in place with concrete keys: all_related_preview_sessions and
        // all_related_sessions when sessions and subsessions are not separated, otherwise the four
        // related and related_sub keys. Keys already in the list are not added twice. Example:
        // [header, related_sessions, tags] with separation off becomes [header,
        // all_related_preview_sessions, all_related_sessions, tags].
        if (sectionKeys != null && sectionKeys.contains("related_sessions")) {

            int relatedSessionsIndex = sectionKeys.indexOf("related_sessions");
            sectionKeys.remove(relatedSessionsIndex);

            if (!CurrentEventConfigurationProvider.isSeparateSessionsAndSubsessionsEnabled()) {

                if (!sectionKeys.contains("all_related_preview_sessions")) {

                    sectionKeys.add(relatedSessionsIndex, "all_related_preview_sessions");
                }

                if (!sectionKeys.contains("all_related_sessions")) {

                    sectionKeys.add(++relatedSessionsIndex, "all_related_sessions");
                }
            }
            else {

                if (!sectionKeys.contains("related_preview_sessions")) {

                    sectionKeys.add(relatedSessionsIndex++, "related_preview_sessions");
                }

                // related_sessions was removed above, so this check sees the list without it and
                // puts the key back after the preview key.
                if (!sectionKeys.contains("related_sessions")) {

                    sectionKeys.add(relatedSessionsIndex++, "related_sessions");
                }

                if (!sectionKeys.contains("related_sub_preview_sessions")) {

                    sectionKeys.add(relatedSessionsIndex++, "related_sub_preview_sessions");
                }

                if (!sectionKeys.contains("related_sub_sessions")) {

                    sectionKeys.add(relatedSessionsIndex, "related_sub_sessions");
                }
            }
        }
    }

    // Helper methods

    private int adjustIndexForSurvey(int genericIndex) {

        // Converts a key's position into its group position when a survey key comes before it: the
        // survey key expands into surveyCount groups, so later keys move by surveyCount - 1.
        // Example: keys header, survey, description with two filled links put description at group
        // 2 + 2 - 1 = 3. With no filled links later keys move up by one into the survey's slot.
        if (sectionKeys == null)
            return genericIndex;
        if (!sectionKeys.contains("survey"))
            return genericIndex;
        int surveyIndex = sectionKeys.indexOf("survey");

        // Early bail out -- index is the same as the survey
        if (genericIndex == surveyIndex) {

            return genericIndex;
        }

        // Is the index after the position of the survey section? If not, return the same index
        else if (genericIndex > surveyIndex) {

            return genericIndex + getSurveyCount() - 1;
        }

        else {

            return genericIndex;
        }
    }

    private int getSurveyCount() {

        return surveyCount;
    }

    /**
     * Counts filled survey-type link columns with one query per column; the survey branch of
     * bindSection adds a group for each of the same four columns, so the two stay in step as long
     * as the row does not change between them.
     */
    private void countSurveySections() {

        String[] surveyColumns = {
                EntityColumns.SURVEY_LINK,
                EntityColumns.QUESTION_LINK,
                EntityColumns.VOTING_LINK,
                EntityColumns.RATING_LINK};

        int count = 0;

        for (String surveyColumn : new ArrayList<String>(Arrays.asList(surveyColumns))) {

            if (hasNonEmptyColumn(surveyColumn))
                count++;
        }

        surveyCount = count;
    }

    private void restartSectionLoaders() {

        // Clears all groups and the networking button list before loaders run again, so results
        // rebind into an empty container.
        detailViewAdapter.clearAllChildAdapters();
        networkingButtonAdapters.clear();

        if (sectionKeys == null)
            return;

        // Non-attendee entities get one loader per key, keyed by the key's position and shifted
        // past the networking buttons when that key comes earlier; the entity row loader 1000 is
        // not restarted here.
        for (String sectionTitle : sectionKeys) {

            try {

                // indexOf returns the first match, so each key is expected to appear only once in
                // the list.
                int sectionKey = sectionKeys.indexOf(sectionTitle);
                if (sectionKeys.contains("networking_buttons"))
                    sectionKey = adjustIndexForNetworkingButtons(sectionKey);

                if (DatabaseUtils.isAttendeeEntity(entityAlias))
                    continue;

                if (getLoaderManager() != null)
                    getLoaderManager().restartLoader(sectionKey, null, this);
            }

            catch (Exception e) {

                e.printStackTrace();
            }
        }

        // Attendee entities restart only loader 0, which onCreateLoader turns into the attendee
        // details loader whose single result binds all sections.
        if (DatabaseUtils.isAttendeeEntity(entityAlias))
            getLoaderManager().restartLoader(0, null, this);
    }

    private void expandAllGroups() {
        // Expands each group currently in the adapter, since group taps are consumed and cannot
        // expand them.
        for (int i = 0; i < detailViewAdapter.getGroupCount(); i++)
            listView.expandGroup(i);
    }

    private View createBottomShadowView() {

        // Footer view shown below the last group of the list.
        return View.inflate(getActivity(), R.layout.list_category_bottom_shadow, null);
    }

    // Binds one section and returns the last group index it used
    private int bindSection(Cursor cursor, String sectionKey, int sectionIndex) {

        // Dispatches on the key, compared without case, to the matching bind method. Most
        // single-group sections pass their position through adjustIndexForSurvey, while the
        // networking, opt-in/out, logout, download, delete, about, tags and survey branches use it
        // unchanged. The returned index changes only in the share/note branch and in the
        // networking and survey branches, which advance it as they add groups.
        String sectionTitle = DetailViewSectionManager.getSectionTitle(sectionKey, entityAlias);

        // Header section
        if (sectionKey.equalsIgnoreCase("header")) {

            bindHeaderSection(cursor, sectionKey, adjustIndexForSurvey(sectionIndex), sectionTitle);
        }

        // Share and note sections
        else if (sectionKey.equalsIgnoreCase("share") ||
                sectionKey.equalsIgnoreCase("note")) {

            // Share and note come after the networking buttons, so their position is shifted past
            // the extra button groups when networking_buttons occurs earlier in the list.
            if (sectionKeys.contains("networking_buttons"))
                sectionIndex = adjustIndexForNetworkingButtons(sectionIndex);

            // The share key is bound only when the share button is enabled; otherwise it adds no
            // group.
            if (sectionKey.equalsIgnoreCase("share") &&
                    CurrentEventConfigurationProvider.isShowShareButtonEnabled()) {

                String title = DetailViewSectionManager.getSectionTitle("share", entityAlias);
                bindShareSection(sectionKey, adjustIndexForSurvey(sectionIndex), title);
            }

            else if (sectionKey.equalsIgnoreCase("note")) {

                String title = DetailViewSectionManager.getSectionTitle("note", entityAlias);
                bindNoteSection(sectionKey, adjustIndexForSurvey(sectionIndex), title);
            }
        }

        // Networking
        else if (sectionKey.equalsIgnoreCase("networking_buttons")) {

            // For the logged-in attendee the buttons are edit, then availability when meetings are
            // enabled, then change password under email authentication; for another attendee
            // message and/or meeting. Each extra button takes the next group index, so another
            // attendee with both enabled gets message at the section index and meeting one after
            // it.
            boolean meetingsEnabled = CurrentEventConfigurationProvider.isNetworkingMeetingsEnabled();
            boolean messagesEnabled = CurrentEventConfigurationProvider.isNetworkingMessagesEnabled();

            if (NetworkingManager.getInstance(getActivity()).isLoggedAttendee(attendee)) {

                bindNetworkingButtonSection(
                        cursor,
                        sectionKey,
                        sectionIndex,
                        sectionTitle,
                        "attendee_details_button_title_edit",
                        "edit",
                        R.drawable.menu_icons_pen_normal);

                if (meetingsEnabled) {

                    ++sectionIndex;

                    bindNetworkingButtonSection(
                            cursor,
                            sectionKey,
                            sectionIndex,
                            sectionTitle,
                            "attendee_details_button_title_availability",
                            "availability",
                            R.drawable.list_icon_time);
                }

                if (NetworkingManager.getInstance(getActivity()).isEmailUsedAsAuthenticationService()) {

                    if (!AppConfigurationProvider.isGlobitApp()) {

                        ++sectionIndex;

                        bindNetworkingButtonSection(
                                cursor,
                                sectionKey,
                                sectionIndex,
                                sectionTitle,
                                "attendee_details_button_title_change_password",
                                "change_password",
                                R.drawable.action_password);
                    }
                }
            }

            else {

                if (messagesEnabled) {

                    bindNetworkingButtonSection(
                            cursor,
                            sectionKey,
                            sectionIndex,
                            sectionTitle,
                            "attendee_details_button_title_message",
                            "message",
                            R.drawable.menu_icons_inbox_normal);
                }

                if (meetingsEnabled) {

                    if (messagesEnabled)
                        ++sectionIndex;

                    bindNetworkingButtonSection(
                            cursor,
                            sectionKey,
                            sectionIndex,
                            sectionTitle,
                            "attendee_details_button_title_meeting",
                            "meeting",
                            R.drawable.menu_icons_meetings_normal);
                }
            }
        }

        // Opt in/out section
        else if (sectionKey.equalsIgnoreCase("opt_in_out")) {

            // The opt-in/out, logout, download and delete sections appear only on the logged-in
            // attendee's own profile.
            if (NetworkingManager.getInstance(getActivity()).isLoggedAttendee(attendee))
                bindOptInOutSection(cursor, sectionKey, sectionIndex, sectionTitle);
        }

        // Logout section
        else if (sectionKey.equalsIgnoreCase("logout")) {

            if (NetworkingManager.getInstance(getActivity()).isLoggedAttendee(attendee))
                bindNetworkingButtonSection(
                        cursor,
                        sectionKey,
                        sectionIndex,
                        sectionTitle,
                        "logout",
                        "logout",
                        R.drawable.logout);
        }

        // Download section
        else if (sectionKey.equalsIgnoreCase("download")) {

            if (NetworkingManager.getInstance(getActivity()).isLoggedAttendee(attendee))
                bindNetworkingButtonSection(
                        cursor,
                        sectionKey,
                        sectionIndex,
                        sectionTitle,
                        "attendee_download_data",
                        "download",
                        R.drawable.action_download);
        }

        // Delete user profile section
        else if (sectionKey.equalsIgnoreCase("delete")) {

            if (NetworkingManager.getInstance(getActivity()).isLoggedAttendee(attendee))
                bindNetworkingButtonSection(
                        cursor,
                        sectionKey,
                        sectionIndex,
                        sectionTitle,
                        "delete_user_profile",
                        "delete",
                        R.drawable.action_delete);
        }

        // "About me" section
        else if (sectionKey.equalsIgnoreCase("about_me")) {

            bindDescriptionSectionForColumn(cursor, sectionKey, sectionIndex, sectionTitle, "ABOUT_ME");
        }

        // "About my company" section
        else if (sectionKey.equalsIgnoreCase("about_my_company")) {

            bindDescriptionSectionForColumn(cursor, sectionKey, sectionIndex, sectionTitle, "ABOUT_MY_COMPANY");
        }

        // Tags section
        else if (sectionKey.equalsIgnoreCase("tags")) {

            bindTagsSection(cursor, sectionKey, sectionIndex, sectionTitle);
        }

        // Date and time section - not for preview sessions
        else if (sectionKey.equalsIgnoreCase("date_and_time")) {

            // Shown only when the loaded row marks the entity as not a preview session; before the
            // entity row arrives contentValues is null and the section is skipped.
            if (contentValues != null && contentValues.getAsInteger(EntityColumns.PREVIEW_SESSION) == 0) {

                bindDateAndTimeSection(cursor, sectionKey, adjustIndexForSurvey(sectionIndex), sectionTitle);
            }
        }

        // Description section
        else if (sectionKey.equalsIgnoreCase("description")) {

            bindDescriptionSection(cursor, sectionKey, adjustIndexForSurvey(sectionIndex), sectionTitle);
        }

        // Description (web) section and News description section
        else if (sectionKey.equalsIgnoreCase("description_web") ||
                sectionKey.equalsIgnoreCase("news_description")) {

            bindDescriptionWebSection(cursor, sectionKey, adjustIndexForSurvey(sectionIndex), sectionTitle);
        }

        // Contact details section
        else if (sectionKey.equalsIgnoreCase("contact_details")) {

            bindContactDetailsSection(cursor, sectionKey, adjustIndexForSurvey(sectionIndex), sectionTitle);
        }

        // News header section
        else if (sectionKey.equalsIgnoreCase("news_header")) {

            bindNewsHeaderSection(cursor, sectionKey, adjustIndexForSurvey(sectionIndex));
        }

        // Company portrait section
        else if (sectionKey.equalsIgnoreCase("company_portrait")) {

            bindCompanyPortraitSection(cursor, sectionKey, adjustIndexForSurvey(sectionIndex), sectionTitle);
        }

        // Dozent section
        else if (sectionKey.equalsIgnoreCase("dozent")) {

            bindDozentSection(cursor, sectionKey, adjustIndexForSurvey(sectionIndex), sectionTitle);
        }

        // Art section
        else if (sectionKey.equalsIgnoreCase("art")) {

            bindArtSection(cursor, sectionKey, adjustIndexForSurvey(sectionIndex), sectionTitle);
        }

        // Themenschwerpunkte section
        else if (sectionKey.equalsIgnoreCase("themenschwerpunkte")) {

            bindThemenschwerpunkteSection(cursor, sectionKey, adjustIndexForSurvey(sectionIndex), sectionTitle);
        }

        // Session type section
        else if (sectionKey.equalsIgnoreCase("session_type")) {

            bindSessionTypeSection(cursor, sectionKey, adjustIndexForSurvey(sectionIndex), sectionTitle);
        }

        // Link section
        else if (sectionKey.equalsIgnoreCase("news_link")) {

            // The news link button reads its link from contentValues, so bindSingleButtonSection
            // restarts this section's loader when the entity row has not arrived yet.
            bindSingleButtonSection(sectionKey, adjustIndexForSurvey(sectionIndex), sectionTitle);
        }

        // Survey section
        else if (sectionKey.equalsIgnoreCase("survey")) {

            // Each filled link column adds one group at consecutive positions, matching the count
            // from countSurveySections that adjustIndexForSurvey uses for later keys.
            if (hasNonEmptyColumn(EntityColumns.SURVEY_LINK)) {
                bindMegSection(cursor, sectionKey, sectionIndex, sectionTitle, EntityColumns.SURVEY_LINK, R.drawable.menu_icons_q_and_a_normal);
                ++sectionIndex;
            }

            if (hasNonEmptyColumn(EntityColumns.QUESTION_LINK)) {
                bindMegSection(cursor, sectionKey, sectionIndex, sectionTitle, EntityColumns.QUESTION_LINK, R.drawable.menu_icons_q_and_a_normal);
                ++sectionIndex;
            }

            if (hasNonEmptyColumn(EntityColumns.VOTING_LINK)) {
                bindMegSection(cursor, sectionKey, sectionIndex, sectionTitle, EntityColumns.VOTING_LINK, R.drawable.menu_icons_q_and_a_normal);
                ++sectionIndex;
            }

            if (hasNonEmptyColumn(EntityColumns.RATING_LINK)) {
                bindMegSection(cursor, sectionKey, sectionIndex, sectionTitle, EntityColumns.RATING_LINK, R.drawable.menu_icons_q_and_a_normal);
                ++sectionIndex;
            }
        }

        // Generic section
        else {

            // Keys with no dedicated branch go to the section adapter factory, which may return no
            // adapter; the section is then skipped.
            bindGenericSection(cursor, sectionKey, adjustIndexForSurvey(sectionIndex), sectionTitle);
        }

        return sectionIndex;
    }

    // bindContactDetailsSection

    private void bindContactDetailsSection(Cursor cursor, String sectionKey, int sectionIndex, String sectionTitle) {

        // An empty adapter calls removeGroup at the position instead of adding a group; the
        // description, header, opt-in/out and tags sections use the same rule.
        ContactDetailAdapter contactDetailAdapter = DetailViewSectionAdapterFactory.getContactDetailsSection(getActivity(), meglink);
        contactDetailAdapter.initContactDetails(cursor, entityAlias);
        contactDetailAdapter.setDetailSectionTitle(sectionTitle);
        contactDetailAdapter.setDetailSection(sectionKey);
        contactDetailAdapter.setMeglink(meglink);
        contactDetailAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.CONTACT_DETAIL);

        if (contactDetailAdapter.getCount() > 0)
            detailViewAdapter.addGroup(sectionIndex, contactDetailAdapter, this);

        else
            detailViewAdapter.removeGroup(sectionIndex);

        updateAdapters(false);
    }

    // bindDescriptionWebSection

    private void bindDescriptionWebSection(Cursor cursor, String sectionKey, int sectionIndex, String sectionTitle) {

        // News entities show their summary column here and other entities their description; only
        // non-news entities render it in a web view.
        String sumStringColumn = EntityColumns.DESCRIPTION;

        if (DatabaseUtils.isEventNewsEntity(entityAlias))
            sumStringColumn = EntityColumns.SUMMARY;

        DescriptionWebSectionAdapter descriptionWebSectionAdapter = DetailViewSectionAdapterFactory.createDescriptionWebSectionAdapter(
                getActivity(), sumStringColumn, cursor, isShowSubFragment());
        descriptionWebSectionAdapter.displayWebview(!DatabaseUtils.isEventNewsEntity(entityAlias));
        descriptionWebSectionAdapter.setDetailSectionTitle(sectionTitle);
        descriptionWebSectionAdapter.setDetailSection(sectionKey);
        descriptionWebSectionAdapter.setMeglink(meglink);

        detailViewAdapter.addGroup(sectionIndex, descriptionWebSectionAdapter, this);
        updateAdapters(false);
    }

    // bindDescriptionSection

    private void bindDescriptionSection(Cursor cursor, String sectionKey, int sectionIndex, String sectionTitle) {

        bindDescriptionSectionForColumn(cursor, sectionKey, sectionIndex, sectionTitle, EntityColumns.DESCRIPTION);
    }

    /**
     * Shared by description and the about sections: shows the named column from the cursor and
     * adds the group only when the adapter reports rows.
     */
    private void bindDescriptionSectionForColumn(Cursor cursor,
                                                 String sectionKey,
                                                 int sectionIndex,
                                                 String sectionTitle,
                                                 String columnText) {

        DescriptionSectionAdapter descriptionSectionAdapter = DetailViewSectionAdapterFactory.createDescriptionSectionAdapter(getActivity(), columnText);
        descriptionSectionAdapter.swapCursor(cursor);
        descriptionSectionAdapter.setDetailSectionTitle(sectionTitle);
        descriptionSectionAdapter.setDetailSection(sectionKey);
        descriptionSectionAdapter.setMeglink(meglink);

        if (descriptionSectionAdapter.getCount() > 0)
            detailViewAdapter.addGroup(sectionIndex, descriptionSectionAdapter, this);

        else
            detailViewAdapter.removeGroup(sectionIndex);

        updateAdapters(false);
    }

    // bindDateAndTimeSection

    private void bindDateAndTimeSection(Cursor cursor, String sectionKey, int sectionIndex, String sectionTitle) {
        DateAndTimeSectionAdapter dateAndTimeSectionAdapter = DetailViewSectionAdapterFactory.createDateAndTimeSectionAdapter(getActivity(), meglink);
        dateAndTimeSectionAdapter.swapCursor(cursor);
        dateAndTimeSectionAdapter.setDetailSectionTitle(sectionTitle);
        dateAndTimeSectionAdapter.setDetailSection(sectionKey);
        dateAndTimeSectionAdapter.setMeglink(meglink);
        detailViewAdapter.addGroup(sectionIndex, dateAndTimeSectionAdapter, this);
        updateAdapters(false);
    }

    // bindHeaderSection

    private void bindHeaderSection(Cursor cursor, String sectionKey, int sectionIndex, String sectionTitle) {

        HeaderSectionAdapter headerSectionAdapter = DetailViewSectionAdapterFactory.createHeaderSectionAdapter(getActivity(), meglink);

        // Attendees, and people when round images are enabled, get the round-image header in place
        // of the default adapter created above.
        if (DatabaseUtils.isAttendeeEntity(entityAlias) ||
                CurrentEventConfigurationProvider.isRoundImagesForPeopleEnabled() &&
                        DatabaseUtils.isPersonEntity(entityAlias))
            headerSectionAdapter = DetailViewSectionAdapterFactory.getHeaderSection(getActivity(), meglink, true);

        // Attendee profile images come from the attendee queries rather than from the cursor.
        if (DatabaseUtils.isAttendeeEntity(entityAlias))
            headerSectionAdapter.setProfileImage(AttendeeQueries.getInstance(getActivity()).getAttendeeProfileImage(getActivity(), uuid));

        headerSectionAdapter.swapCursor(cursor);

        // Non-person entities show the fragment's stored title in the header.
        if (!(DatabaseUtils.isPersonEntity(entityAlias)))
            headerSectionAdapter.setTitle(title);

        headerSectionAdapter.setDetailSectionTitle(sectionTitle);
        headerSectionAdapter.setDetailSection(sectionKey);
        headerSectionAdapter.setDetailSectionEntity(entityAlias);
        headerSectionAdapter.setMeglink(meglink);

        // In case we have an attendee object, build the image place holder and title
        if (DatabaseUtils.isAttendeeEntity(entityAlias)) {

            // Relies on onLoadFinished having parsed attendee from the same cursor before any
            // section binds.
            headerSectionAdapter.setDetailViewAttende(attendee);
            headerSectionAdapter.setImagePlaceHolderText(attendee.getInitials());
            headerSectionAdapter.setTitle(null);
        }

        if (headerSectionAdapter.getCount() > 0)
            detailViewAdapter.addGroup(sectionIndex, headerSectionAdapter, this);

        else
            detailViewAdapter.removeGroup(sectionIndex);

        updateAdapters(false);
    }

    // bindSingleButtonSection

    private void bindSingleButtonSection(String sectionKey, int sectionIndex, String sectionTitle) {
        // Without the entity row the link is unknown, so this section's loader is restarted to
        // bind again later instead of adding an empty button.
        if (contentValues == null) {
            getLoaderManager().restartLoader(sectionKeys.indexOf(sectionKey), null, this);
            return;
        }

        String link = contentValues.getAsString(EntityColumns.EVENT_NEWS.LINK);
        SingleButtonAdapter singleButtonAdapter = DetailViewSectionAdapterFactory.getSingleButtonSection(getActivity(), meglink);

        singleButtonAdapter.setDetailSectionTitle(sectionTitle);
        singleButtonAdapter.setDetailSection(sectionKey);
        // The adapter receives the news link string as its meglink rather than the screen's own
        // meglink.
        singleButtonAdapter.setMeglink(link);

        detailViewAdapter.addGroup(sectionIndex, singleButtonAdapter, this);
        updateAdapters(false);
    }

    // bindNetworkingButtonSection

    private void bindNetworkingButtonSection(
            Cursor cursor,
            String sectionKey,
            int sectionIndex,
            String sectionTitle,
            String buttonTextKey,
            String buttonType,
            int buttonDrawableId) {

        // Each button is a group of its own with its text key, type and icon; it gets the current
        // connectivity, reports meeting requests to this fragment and is kept in the list for
        // later network changes.
        NetworkingButtonSectionAdapter buttonSectionAdapter =
                DetailViewSectionAdapterFactory.createNetworkingButtonSectionAdapter(getActivity(), buttonTextKey, buttonType, buttonDrawableId, isShowSubFragment());

        buttonSectionAdapter.swapCursor(cursor);
        buttonSectionAdapter.setDetailSectionTitle(sectionTitle);
        buttonSectionAdapter.setDetailSection(sectionKey);
        buttonSectionAdapter.setIsConnected(connected);
        buttonSectionAdapter.setMeetingRequestListener(this);

        networkingButtonAdapters.add(buttonSectionAdapter);

        detailViewAdapter.addGroup(sectionIndex, buttonSectionAdapter, this);
        updateAdapters(false);
    }

    // bindNoteSection

    private void bindNoteSection(String sectionKey, int groupPosition, String sectionTitle) {
        // Note and share groups carry no cursor; unlike most sections they notify the wrapper
        // adapter as well.
        MegCursorAdapter noteSectionAdapter = DetailViewSectionAdapterFactory.getNoteSection(getActivity(), meglink);
        noteSectionAdapter.setDetailSectionTitle(sectionTitle);
        noteSectionAdapter.setDetailSection(sectionKey);
        noteSectionAdapter.setMeglink(meglink);
        detailViewAdapter.addGroup(groupPosition, noteSectionAdapter, this);
        updateAdapters(true);
    }

    // bindShareSection

    private void bindShareSection(String sectionKey, int groupPosition, String sectionTitle) {
        SingleButtonAdapter singleButtonAdapter = DetailViewSectionAdapterFactory.getSingleButtonSection(getActivity(), meglink);
        singleButtonAdapter.setDetailSectionTitle(sectionTitle);
        singleButtonAdapter.setDetailSection(sectionKey);
        singleButtonAdapter.setMeglink(meglink);
        detailViewAdapter.addGroup(groupPosition, singleButtonAdapter, this);
        updateAdapters(true);
    }

    // bindNewsHeaderSection

    private void bindNewsHeaderSection(Cursor cursor, String sectionKey, int sectionIndex) {
        boolean hasNewsSummary = false;

        // The news header is told whether a news_description section exists, which onCreateView
        // inserts for news entities when the list exists.
        if (DatabaseUtils.isEventNewsEntity(entityAlias) &&
                sectionKeys != null && sectionKeys.contains("news_description")) {
            hasNewsSummary = true;
        }

        NewsHeaderSectionAdapter newsHeaderSectionAdapter = DetailViewSectionAdapterFactory.createNewsHeaderSectionAdapter(getActivity(), hasNewsSummary);

        newsHeaderSectionAdapter.swapCursor(cursor);
        newsHeaderSectionAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS);
        newsHeaderSectionAdapter.setDetailSection(sectionKey);
        newsHeaderSectionAdapter.setMeglink(meglink);
        detailViewAdapter.addGroup(sectionIndex, newsHeaderSectionAdapter, this);
        updateAdapters(false);
    }

    // bindCompanyPortraitSection

    private void bindCompanyPortraitSection(Cursor cursor, String sectionKey, int sectionIndex, String sectionTitle) {

        // Created directly with the container adapter and then given the position addGroup
        // returns, so it can refer to its own group later.
        CompanyPortraitSectionAdapter companyPortraitAdapter = new CompanyPortraitSectionAdapter(getActivity(), detailViewAdapter);
        companyPortraitAdapter.swapCursor(cursor);
        companyPortraitAdapter.setDetailSectionTitle(sectionTitle);
        companyPortraitAdapter.setDetailSection(sectionKey);
        companyPortraitAdapter.setMeglink(meglink);

        int groupPosition = detailViewAdapter.addGroup(sectionIndex, companyPortraitAdapter, this);
        companyPortraitAdapter.setGroupPosition(groupPosition);

        updateAdapters(false);
    }

    // bindThemenschwerpunkteSection

    private void bindThemenschwerpunkteSection(Cursor cursor, String sectionKey, int sectionIndex, String sectionTitle) {
        // Shows the KM_THEMENSCHWERPUNKT column through a description adapter.
        DescriptionSectionAdapter dateAndTimeSectionAdapter =
                DetailViewSectionAdapterFactory.createDescriptionSectionAdapter(getActivity(), EntityColumns.KM_THEMENSCHWERPUNKT);
        dateAndTimeSectionAdapter.swapCursor(cursor);
        dateAndTimeSectionAdapter.setDetailSectionTitle(sectionTitle);
        dateAndTimeSectionAdapter.setDetailSection(sectionKey);
        dateAndTimeSectionAdapter.setMeglink(meglink);
        detailViewAdapter.addGroup(sectionIndex, dateAndTimeSectionAdapter, this);
        updateAdapters(false);
    }

    // bindMegSection

    private void bindMegSection(
            Cursor cursor,
            String sectionKey,
            int sectionIndex,
            String sectionTitle,
            String surveyColumn,
            int iconResource) {

        // One group per survey-type link column, each showing that column with the given icon.
        MegCursorAdapter surveySectionAdapter = DetailViewSectionAdapterFactory.createSurveySectionAdapter(getActivity(), surveyColumn, iconResource, showSubFragment);
        surveySectionAdapter.swapCursor(cursor);
        surveySectionAdapter.setDetailSectionTitle(sectionTitle);
        surveySectionAdapter.setDetailSection(sectionKey);
        surveySectionAdapter.setMeglink(meglink);
        detailViewAdapter.addGroup(sectionIndex, surveySectionAdapter, this);
        updateAdapters(false);
    }

    // bindSessionTypeSection

    private void bindSessionTypeSection(Cursor cursor, String sectionKey, int sectionIndex, String sectionTitle) {
        DescriptionSectionAdapter sessionTypeSectionAdapter =
                DetailViewSectionAdapterFactory.createDescriptionSectionAdapter(getActivity(), EntityColumns.SESSION_TYPE);

        sessionTypeSectionAdapter.swapCursor(cursor);
        sessionTypeSectionAdapter.setDetailSectionTitle(sectionTitle);
        sessionTypeSectionAdapter.setDetailSection(sectionKey);
        sessionTypeSectionAdapter.setMeglink(meglink);
        detailViewAdapter.addGroup(sectionIndex, sessionTypeSectionAdapter, this);
        updateAdapters(false);
    }

    // bindArtSection

    private void bindArtSection(Cursor cursor, String sectionKey, int sectionIndex, String sectionTitle) {
        DescriptionSectionAdapter artSectionAdapter = DetailViewSectionAdapterFactory.createDescriptionSectionAdapter(getActivity(), EntityColumns.KM_ART);
        artSectionAdapter.swapCursor(cursor);
        artSectionAdapter.setDetailSectionTitle(sectionTitle);
        artSectionAdapter.setDetailSection(sectionKey);
        artSectionAdapter.setMeglink(meglink);
        detailViewAdapter.addGroup(sectionIndex, artSectionAdapter, this);
        updateAdapters(false);
    }

    // bindDozentSection

    private void bindDozentSection(Cursor cursor, String sectionKey, int sectionIndex, String sectionTitle) {
        DescriptionSectionAdapter speakerSectionAdapter = DetailViewSectionAdapterFactory.createDescriptionSectionAdapter(getActivity(), EntityColumns.KM_DOZENT);
        speakerSectionAdapter.swapCursor(cursor);
        speakerSectionAdapter.setDetailSectionTitle(sectionTitle);
        speakerSectionAdapter.setDetailSection(sectionKey);
        speakerSectionAdapter.setMeglink(meglink);
        detailViewAdapter.addGroup(sectionIndex, speakerSectionAdapter, this);
        updateAdapters(false);
    }

    // bindGenericSection

    private void bindGenericSection(Cursor cursor, String sectionKey, int sectionIndex, String sectionTitle) {
        // The factory receives the preview-session column along with the key; a null adapter skips
        // the section without adding or removing a group.
        MegCursorAdapter genericSectionAdapter = DetailViewSectionAdapterFactory.createSectionAdapter(getActivity(), sectionKey, meglink, EntityColumns.SESSION.PREVIEW_SESSION);

        if (genericSectionAdapter != null) {

            genericSectionAdapter.changeCursor(cursor);
            genericSectionAdapter.setDetailSectionTitle(sectionTitle);
            genericSectionAdapter.setDetailSection(sectionKey);
            genericSectionAdapter.setQueryProvider(genericSectionAdapter.getQueryProvider());
            genericSectionAdapter.setUuidFromMeglink(meglink.getUuid());
            detailViewAdapter.addGroup(sectionIndex, genericSectionAdapter, this);

            updateAdapters(false);
        }
    }

    // bindOptInOutSection

    private void bindOptInOutSection(Cursor cursor, String sectionKey, int sectionIndex, String sectionTitle) {

        // Kept in a field so network changes and broadcasts can refresh it later.
        optInOutAdapter =
                DetailViewSectionAdapterFactory.createOptInOutSectionAdapter(getActivity());
        optInOutAdapter.setAttendee(attendee);
        optInOutAdapter.setIsConnected(connected);
        optInOutAdapter.swapCursor(cursor);
        optInOutAdapter.setDetailSectionTitle(sectionTitle);
        optInOutAdapter.setDetailSection(sectionKey);
        optInOutAdapter.setNetworkingOptInOutListener(this);

        if (optInOutAdapter.getCount() > 0)
            detailViewAdapter.addGroup(sectionIndex, optInOutAdapter, this);

        else
            detailViewAdapter.removeGroup(sectionIndex);

        updateAdapters(false);
    }

    // bindTagsSection

    private void bindTagsSection(Cursor cursor, String sectionKey, int sectionIndex, String sectionTitle) {

        TagsSectionAdapter tagsSectionAdapter = DetailViewSectionAdapterFactory.createTagsSectionAdapter(getActivity());
        tagsSectionAdapter.swapCursor(cursor);

        // The raw TAGS string is passed as it is and also parsed into a list by TagsManager.
        int columnIndex = cursor.getColumnIndex("TAGS");
        String tags = cursor.getString(columnIndex);
        tagsSectionAdapter.setAttendeeTags(tags);
        tagsSectionAdapter.setAttendeeTagsList(TagsManager.getAttendeeTagsList(tags));
        tagsSectionAdapter.setDetailSectionTitle(sectionTitle);
        tagsSectionAdapter.setDetailSection(sectionKey);

        if (tagsSectionAdapter.getCount() > 0)
            detailViewAdapter.addGroup(sectionIndex, tagsSectionAdapter, this);
        else
            detailViewAdapter.removeGroup(sectionIndex);

        updateAdapters(false);
    }

    /**
     * Booth buttons: favourite, note and share, then navigation, contacts and email, then
     * calendar; each helper leaves its button out when its own condition fails.
     */
    private void addBoothButtons(CustomFloatingActionsMenu floatingActionsMenu) {
        addFavoriteNoteShareButtons(floatingActionsMenu);
        addNavigationButton(floatingActionsMenu);
        addContactsAndEmailButtons(floatingActionsMenu);
        addCalendarButton(floatingActionsMenu);
    }

    /**
     * Sessions get favourite, note and share, plus calendar only when the loaded row is not a
     * preview session.
     */
    private void addSessionButtons(CustomFloatingActionsMenu floatingActionsMenu) {
        addFavoriteButton(floatingActionsMenu);
        addNoteButton(floatingActionsMenu);
        addShareButton(floatingActionsMenu);

        if (contentValues != null && contentValues.getAsInteger(EntityColumns.PREVIEW_SESSION) == 0)
            addCalendarButton(floatingActionsMenu);
    }

    private void addProductButtons(CustomFloatingActionsMenu floatingActionsMenu) {
        addFavoriteNoteShareButtons(floatingActionsMenu);
        addContactsAndEmailButtons(floatingActionsMenu);
    }

    private void addPersonButtons(CustomFloatingActionsMenu floatingActionsMenu) {
        addFavoriteNoteShareButtons(floatingActionsMenu);
        addContactsAndEmailButtons(floatingActionsMenu);
    }

    private void addAttendeeButtons(CustomFloatingActionsMenu floatingActionsMenu) {
        // The logged-in attendee's own profile gets only logout and export; any other attendee
        // gets favourite, note, contacts/email and share.
        if (NetworkingManager.getInstance(getActivity()).isLoggedAttendee(attendee)) {
            addLogoutButton(floatingActionsMenu);
            addExportButton(floatingActionsMenu);
        }

        else {
            addFavoriteButton(floatingActionsMenu);
            addNoteButton(floatingActionsMenu);
            addContactsAndEmailButtons(floatingActionsMenu);
            addShareButton(floatingActionsMenu);
        }
    }

    private void addLocationButtons(CustomFloatingActionsMenu floatingActionsMenu) {
        // Location entities get only the location button.
        addLocationButton(floatingActionsMenu);
    }

    private void addFavoriteNoteShareButtons(CustomFloatingActionsMenu floatingActionsMenu) {
        addFavoriteButton(floatingActionsMenu);
        addNoteButton(floatingActionsMenu);
        addShareButton(floatingActionsMenu);
    }

    private void addNoteButton(CustomFloatingActionsMenu floatingActionsMenu) {
        // Added only for entities that support notes; its on state reflects whether this object
        // already has a note.
        if (!NotesManager.getInstance(getActivity()).canEntityHaveNotes(entityAlias))
            return;

        String label = LocalizationManager.getString("menu_section_meg_mynotes");
        int primaryColor = CurrentEventConfigurationProvider.getEventPrimaryColor();
        boolean isFavorited = NotesManager.getInstance(getActivity()).objectHasNote(entityAlias, uuid);

        FloatingActionButton noteButton = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.note_indicator),
                label,
                R.drawable.menu_icons_notes_normal,
                primaryColor);
        noteButton.setOnClickListener(this);
        floatingActionsMenu.setNoteFloatingMenuButton(noteButton);
        floatingActionsMenu.setNoteFloatingMenuButtonState(isFavorited);
        floatingActionsMenu.updateNoteFloatingMenuButton();
        floatingActionsMenu.addButton(noteButton);
    }

    private void addLogoutButton(CustomFloatingActionsMenu floatingActionsMenu) {
        // Logout is handled in onClick by showing the logout dialog.
        String label = LocalizationManager.getString("menu_section_networking_logout");
        int primaryColor = CurrentEventConfigurationProvider.getEventPrimaryColor();

        FloatingActionButton logoutButton = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.logout),
                label,
                R.drawable.logout,
                primaryColor);
        logoutButton.setOnClickListener(this);
        floatingActionsMenu.addButton(logoutButton);
        floatingActionsMenu.requestLayout();
    }

    private void addFavoriteButton(CustomFloatingActionsMenu floatingActionsMenu) {
        // Added only for entities that can be favourited; its on state comes from the favourites
        // manager and onClick flips that stored state.
        if (!FavoritesManager.getInstance(getActivity()).entityCanBeAddedToFavorites(entityAlias))
            return;

        boolean isFavorited = FavoritesManager.getInstance(getActivity()).isFavorited(entityAlias, uuid);
        String label = LocalizationManager.getString("menu_section_meg_myplan");

        FloatingActionButton favoriteButton = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.favoriteIndicator),
                label,
                R.drawable.action_myplan_off,
                CurrentEventConfigurationProvider.getEventPrimaryColor());
        favoriteButton.setOnClickListener(this);

        floatingActionsMenu.setFavoriteFloatingMenuButton(favoriteButton);
        floatingActionsMenu.setFavoriteFloatingMenuButtonState(isFavorited);
        floatingActionsMenu.updateFavoriteFloatingMenuButton();
        floatingActionsMenu.addButton(favoriteButton);
    }

    private void addShareButton(CustomFloatingActionsMenu floatingActionsMenu) {
        // Share needs the share option enabled and the entity row loaded; non-attendee rows must
        // also hold a TITLE value.
        if (!CurrentEventConfigurationProvider.isShowShareButtonEnabled())
            return;

        if (contentValues == null)
            return;

        if (!DatabaseUtils.isAttendeeEntity(entityAlias) && contentValues.get(EntityColumns.TITLE) == null)
            return;

        String label = LocalizationManager.getString("share");
        FloatingActionButton shareButton = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.share),
                label,
                R.drawable.action_share,
                CurrentEventConfigurationProvider.getEventPrimaryColor());

        shareButton.setOnClickListener(this);
        floatingActionsMenu.addButton(shareButton);
        floatingActionsMenu.requestLayout();
    }

    private void addExportButton(CustomFloatingActionsMenu floatingActionsMenu) {
        // Export starts the attendee data download from onClick.
        String label = LocalizationManager.getString("export");
        FloatingActionButton exportButton = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.export),
                label,
                R.drawable.action_download,
                CurrentEventConfigurationProvider.getEventPrimaryColor());

        exportButton.setOnClickListener(this);
        floatingActionsMenu.addButton(exportButton);
        floatingActionsMenu.requestLayout();
    }

    private void addContactsAndEmailButtons(CustomFloatingActionsMenu floatingActionsMenu) {
        // Contact details are loaded on demand; the contacts button is added whenever details
        // exist, the email button only when they contain at least one address.
        if (contactDetail == null)
            loadContactDetails();

        if (contactDetail != null) {
            String label = LocalizationManager.getString("add_to_contacts");
            FloatingActionButton contactsButton = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.add_to_contacts),
                    label,
                    R.drawable.action_add_to_contacts,
                    CurrentEventConfigurationProvider.getEventPrimaryColor());

            contactsButton.setOnClickListener(this);
            floatingActionsMenu.addButton(contactsButton);
            floatingActionsMenu.requestLayout();

            if (contactDetail.getEmail() == null)
                return;
            if (contactDetail.getEmail().size() == 0)
                return;

            label = LocalizationManager.getString("email");
            FloatingActionButton emailButton = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.email),
                    label,
                    R.drawable.action_email,
                    CurrentEventConfigurationProvider.getEventPrimaryColor());

            emailButton.setOnClickListener(this);
            floatingActionsMenu.addButton(emailButton);
            floatingActionsMenu.requestLayout();
        }
    }


    private void addNavigationButton(CustomFloatingActionsMenu floatingActionsMenu) {

        // Navigation needs map navigation enabled and at least one booth location with an
        // annotation for this booth. The count query returns one row whose first column is that
        // count; 0 closes the cursor and adds no button, otherwise the cursor stays open for the
        // tap handler.
        if (!CurrentEventConfigurationProvider.isMapNavigationEnabled())
            return;

        String[] projection = new String[]{"count(uuid), uuid, annotation"};
        String selection = EntityColumns.BOOTH + "=" + sqlLiteral(uuid) + " and " + EntityColumns.BOOTH_LOCATION.ANNOTATION + " not null";
        // The earlier cursor is closed first because each menu rebuild runs this query again.
        if (boothLocationCursor != null)
            boothLocationCursor.close();
        boothLocationCursor = DBQueriesProvider.getBoothLocationQuery(getActivity(), null, selection, projection).toCursor(getActivity());

        if (boothLocationCursor == null)
            return;
        else if (!boothLocationCursor.moveToFirst()) {

            boothLocationCursor.close();
            return;
        }
        else if (boothLocationCursor.getInt(0) == 0) {

            boothLocationCursor.close();
            return;
        }

        FloatingActionButton navigationButton = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.navigation_button),
                LocalizationManager.getString("navigate"),
                R.drawable.action_navigation,
                CurrentEventConfigurationProvider.getEventPrimaryColor());

        navigationButton.setOnClickListener(this);
        floatingActionsMenu.addButton(navigationButton);
        floatingActionsMenu.requestLayout();
    }

    private void addCalendarButton(CustomFloatingActionsMenu floatingActionsMenu) {
        // Calendar is added with no condition of its own; callers decide when it applies.
        String label = LocalizationManager.getString("add_to_calendar");
        FloatingActionButton calendarButton = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.add_to_calendar),
                label,
                R.drawable.action_add_to_calendar,
                CurrentEventConfigurationProvider.getEventPrimaryColor());

        calendarButton.setOnClickListener(this);
        floatingActionsMenu.addButton(calendarButton);
        floatingActionsMenu.requestLayout();
    }

    private void addLocationButton(CustomFloatingActionsMenu floatingActionsMenu) {
        // Added only when the loaded row has a non-empty LOCATION annotation.
        if (contentValues == null)
            return;

        String locationString = contentValues.getAsString(LOCATION.ANNOTATION);
        if (TextUtils.isEmpty(locationString))
            return;

        String label = LocalizationManager.getString("location");
        FloatingActionButton locationButton = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.location_holder),
                label,
                R.drawable.action_location,
                CurrentEventConfigurationProvider.getEventPrimaryColor());

        locationButton.setOnClickListener(this);
        floatingActionsMenu.addButton(locationButton);
        floatingActionsMenu.requestLayout();
    }

    // Adapter manipulation methods

    public void updateAdapters(boolean notifyDetailViewAdapter) {
        // Passing true notifies the wrapper as well as the inner adapter; most bind methods pass
        // false and only refresh the inner adapter.
        if (notifyDetailViewAdapter)
            MainUtils.notifyAdapters(getActivity(), Arrays.asList(wrapperAdapter, detailViewAdapter));
        else
            MainUtils.notifyAdapters(getActivity(), Collections.singletonList(detailViewAdapter));
    }

    @Override
    public void configureFloatingMenu() {
        // Rebuilds the activity's floating menu for this entity: hides both controls, clears old
        // buttons, adds the entity type's buttons, then shows the expanding menu for two or more
        // buttons or the standalone button for exactly one. It runs on resume and after each row
        // load, so conditions that read contentValues take effect once data arrives.
        handleFloatingActionsMenuVisibility(View.GONE);
        handleFloatingButtonVisibility(View.GONE);

        if (getActivity() == null)
            return;

        CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();

        if (floatingActionsMenu == null)
            return;

        // Buttons from an earlier configuration are cleared so repeated calls do not add
        // duplicates.
        if (floatingActionsMenu.getListOfFloatingButtons().size() > 0) {

            if (floatingActionsMenu instanceof CustomFloatingActionsMenu)
                floatingActionsMenu.reset();
        }

        if (listView != null)
            floatingActionsMenu.attachToListView(getListViewScrollDetector());

        EntityColumns.Entities entityType = DatabaseEntityHelper.resolveEntity(entityAlias);

        // An alias that resolves to no entity type leaves the menu empty and both controls hidden.
        if (entityType == null)
            return;

        switch (entityType) {

            case BOOTH:
                addBoothButtons(floatingActionsMenu);
                break;

            case SESSION:
                addSessionButtons(floatingActionsMenu);
                break;

            case PRODUCT:
                addProductButtons(floatingActionsMenu);
                break;

            case PERSON:
                addPersonButtons(floatingActionsMenu);
                break;

            case LOCATION:
                addLocationButtons(floatingActionsMenu);
                break;

            case ATTENDEES:
                addAttendeeButtons(floatingActionsMenu);
                break;

            default:
                break;
        }

        // Both controls are hidden again before the button count picks one; with no buttons both
        // stay hidden.
        handleFloatingActionsMenuVisibility(View.GONE);
        handleFloatingButtonVisibility(View.GONE);

        // With exactly one button the menu stays hidden and the activity's standalone button takes
        // that button's tag, size, tinted icon and colours; its taps come back to onClick through
        // the copied tag. This path needs a MainActivity host.
        if (floatingActionsMenu.getListOfFloatingButtons().size() > 1) {

            handleFloatingActionsMenuVisibility(View.VISIBLE);
            handleFloatingButtonVisibility(View.GONE);
        }

        else if (floatingActionsMenu.getListOfFloatingButtons().size() == 1) {

            handleFloatingActionsMenuVisibility(View.GONE);
            handleFloatingButtonVisibility(View.GONE);
            FloatingActionButton floatingActionButton = floatingActionsMenu.getListOfFloatingButtons().get(0);

            CustomFloatingActionButton customFloatingActionButton =
                    ((MainActivity)getActivity()).getFloatingActionButton();
            if (customFloatingActionButton == null)
                return;

            if (listView != null)
                customFloatingActionButton.attachToListView(getListViewScrollDetector());

            customFloatingActionButton.setOnClickListener(this);
            customFloatingActionButton.setTag(floatingActionButton.getTag());
            customFloatingActionButton.setSize(floatingActionButton.getSize());

            Drawable iconDrawable = floatingActionButton.getIconDrawable();

            if (iconDrawable != null) {

                // SRC_IN keeps the icon's shape and replaces its colour with the event's primary
                // colour.
                iconDrawable.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), android.graphics.PorterDuff.Mode.SRC_IN);
                customFloatingActionButton.setIconDrawable(iconDrawable);
            }

            customFloatingActionButton.setColorNormal(floatingActionButton.getColorNormal());
            customFloatingActionButton.setColorPressed(floatingActionButton.getColorPressed());

            handleFloatingButtonVisibility(View.VISIBLE);
        }
    }

    // Networking overrides

    @Override
    public void handledNetworkStateChange() {

        // Online sets connected and Offline clears it, while any other state leaves it unchanged;
        // the value is then pushed to each networking button adapter and the opt-in/out adapter
        // before all adapters refresh.
        super.handledNetworkStateChange();

        NetworkStateManager.NetworkState networkState =
                NetworkStateManager.
                        getInstance().
                        getCurrentNetworkState();

        NetworkStateManager.NetworkState networkPreviousState =
                NetworkStateManager.
                        getInstance().
                        getPreviousNetworkState();

        if (networkState == NetworkStateManager.NetworkState.Online) {

            connected = true;

            if (networkPreviousState == NetworkStateManager.NetworkState.Offline)
                networkPreviousState = NetworkStateManager.
                        NetworkState.Online;
        }

        else if (networkState == NetworkStateManager.NetworkState.Offline) {

            connected = false;
        }

        // Pass the network state to all network button adapters, then
        // notify all adapters

        if (networkingButtonAdapters != null) {

            for (NetworkingButtonSectionAdapter adapter : networkingButtonAdapters) {

                adapter.setIsConnected(connected);
                MainUtils.notifyAdapters(getActivity(), Collections.singletonList(adapter));
            }
        }

        if (optInOutAdapter != null) {

            optInOutAdapter.setIsConnected(connected);
            MainUtils.notifyAdapters(getActivity(), Collections.singletonList(optInOutAdapter));
        }

        updateAdapters(true);
    }

    // Networking

    private void requestAttendeeDetails() {

        // While a request is pending, further calls return at once; the flag is cleared by both
        // handlers.
        if (detailViewRequestSent) {

            return;
        }

        detailViewRequestSent = true;

        String eTag = null;
        // The loaded attendee's ETag, if any, is sent with the request; before the first load it
        // stays null.
        if (attendee != null)
            eTag = attendee.getEtag();

        AttendeeDetailsRequest attendeeDetailsRequest =
                AttendeeDetailsRequest.newRequest(getActivity(), uuid, eTag,
                        response -> handleAttendeeDetailsResponse(response),
                        error -> handleAttendeeDetailsError(error));
        getVolleyNetworkQueue().sendJSONRequest(attendeeDetailsRequest);
    }

    private void handleAttendeeDetailsResponse(Object response) {

        // The base fragment handles the response before the next details request is allowed.
        super.onResponse(response);

        setDetailViewRequestSent(false);
    }

    private void handleAttendeeDetailsError(VolleyError error) {

        super.onErrorResponse(error);

        setDetailViewRequestSent(false);

        // Only a 404 that carries a network response leaves the screen; other errors just clear
        // the pending flag.
        if (error.networkResponse != null) {

            if (error.networkResponse.statusCode == 404) {

                // The attendee does not exist: leave this screen and open the attendees list
                FragmentUtils.removeLastFragmentFromStack(getActivity());
                NetworkingFragmentUtils.openAttendeesListScreen(getActivity());
            }
        }
    }

    private void requestMeInfo() {

        // Reloads the logged-in user's profile after a successful attendee update; nothing is sent
        // when no request queue is available.
        MeRequest meRequest =
                MeRequest.newRequest(getActivity(), true,
                        response -> handleMeResponse(response),
                        error -> handleMeError(error));

        if (getVolleyNetworkQueue() != null) {

            getVolleyNetworkQueue().sendJSONRequest(meRequest);
        }
    }

    private void handleMeResponse(Object response) {

        super.onResponse(response);
    }

    private void handleMeError(VolleyError error) {

        super.onErrorResponse(error);
    }

    public void setDetailViewRequestSent(boolean isRequestSent) {

        // Lets other code set or clear the pending-request guard.
        this.detailViewRequestSent = isRequestSent;
    }

    private int adjustIndexForNetworkingButtons(int genericIndex) {

        // Shifts a position past the extra groups that networking_buttons adds when that key
        // occurs before it; 0 and positions with no earlier networking key are unchanged. Example:
        // keys header, networking_buttons, share for the logged attendee with meetings and email
        // authentication move share from 2 to 2 + 2 = 4, after edit at 1, availability at 2 and
        // change password at 3.
        if (genericIndex == 0)
            return 0;

        boolean sectionFound = false;

        for (int i=0;i<genericIndex;i++) {

            if (sectionKeys.get(i).equalsIgnoreCase("networking_buttons")) {

                sectionFound = true;
                break;
            }
        }

        if (!sectionFound)
            return genericIndex;

        return genericIndex + getNetworkingButtonsCount();
    }

    private int getNetworkingButtonsCount() {

        // Counts the button groups the networking section adds beyond its first: for the logged
        // attendee one for meetings and one for email authentication, otherwise 1 only when both
        // messages and meetings are enabled.
        boolean meetingsEnabled = CurrentEventConfigurationProvider.isNetworkingMeetingsEnabled();
        boolean messagesEnabled = CurrentEventConfigurationProvider.isNetworkingMessagesEnabled();
        boolean useEmailProtocol = NetworkingManager.getInstance(getActivity()).isEmailUsedAsAuthenticationService();
        boolean isLoggedAttendee = NetworkingManager.getInstance(getActivity()).isLoggedAttendee(attendee);

        int count = 0;

        if (isLoggedAttendee) {

            if (meetingsEnabled)
                ++count;

            if (useEmailProtocol)
                ++count;
        }

        else {

            if (meetingsEnabled && messagesEnabled)
                return 1;

            else
                return 0;
        }

        return count;
    }

    // Meeting request dialogs

    private void showMeetingRequestConfirmation() {

        // Asks for confirmation with the attendee's full name in the localized description; Send
        // triggers the request and Cancel just closes. Nothing is shown without a loaded attendee
        // or activity, or once the activity is finishing.
        if (attendee == null)
            return;

        if (getActivity() == null)
            return;

        String title = attendee.getAttendeeFullName();

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).
                setPositiveButton(
                        LocalizationManager.getString("send"),
                        (dialog1, which) -> onMeetingRequestConfirmed(dialog1, which)).
                setNegativeButton(
                        LocalizationManager.getString("cancel"),
                        null).
                setMessage(String.format(
                        LocalizationManager.getString("meeting_creation_confirmation_description"),
                        title)).
                setTitle(LocalizationManager.getString("meeting_creation_confirmation")).create();

        if (dialog == null)
            return;
        if (dialog.isShowing())
            return;
        if (getActivity().isFinishing())
            return;

        dialog.show();

        // The message view is looked up after show, once the dialog's views exist, and limited to
        // six lines.
        if (dialog.findViewById(android.R.id.message) != null)
            ((TextView) dialog.findViewById(android.R.id.message)).setMaxLines(6);
    }

    private void onMeetingRequestConfirmed(DialogInterface dlgInterface, int which) {

        sendMeetingRequest();
    }

    private void sendMeetingRequest() {

        // Logs the request with this attendee's detail meglink only when a user is logged in, then
        // posts a create-meeting request for this uuid; success stores the meeting and its
        // attendee and shows a sent dialog, failures go to onMeProfileError.
        String linkToLog = null;
        if (NetworkingManager.getInstance(getActivity()).getLoggedAttendee() != null) {
            linkToLog = MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, uuid);
        }
        LoggingUtils.logEvent(getActivity(), null, "networking", "send_meeting_request", linkToLog);

        CreateMeetingRequest createMeetingRequest = CreateMeetingRequest.createRequest(
                getActivity(),
                uuid,
                new Response.Listener() {

                    // Set by handleCreateMeetingResponse and read later when the View button opens
                    // the meeting; this attendee field shadows the fragment's own inside the
                    // listener.
                    private Meeting meeting = null;
                    private Attendee attendee = null;

                    @Override
                    public void onResponse(Object response) {

                        handleCreateMeetingResponse((JSONObject) response);
                    }

                    private Attendee parseAttendeeFromMeeting(Meeting meeting, JSONObject meetingObject) {

                        // The other participant is the initiator when the remote attendee started
                        // the meeting, otherwise the invitee; it is stored together with its
                        // favourite state.
                        JSONObject attendeeJson = meeting.isInitiatedByRemoteAttendee() ?
                                meetingObject.optJSONObject("initiator") :
                                meetingObject.optJSONObject("invitee");

                        Attendee attendee = null;
                        try {
                            attendee = Attendee.attendeeFromJSON(attendeeJson, null);
                            if (attendee != null) {
                                FavoritesManager.getInstance(getActivity()).updateFavoriteState(
                                        DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES,
                                        attendee.getUuid(),
                                        0,
                                        attendee.isFavorited());
                                AttendeeQueries.getInstance(getActivity()).insertOrUpdateAttendee(attendee);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return attendee;
                    }

                    public void handleCreateMeetingResponse(JSONObject response) {

                        // The qualified super call runs the fragment's base response handling, not
                        // the listener's.
                        DetailViewFragment.super.onResponse(response);

                        if (response != null) {

                            JSONObject meetingObject = response.optJSONObject("meeting");

                            // Meeting data is parsed and stored only when a user is logged in;
                            // observers of the meeting uuid and of allMeetings are then notified
                            // on the UI thread.
                            if (NetworkingManager.getInstance(getActivity()).getLoggedAttendee() == null) {
                            }
                            else {
                                meeting = MeetingsManager.fromJsonObject(getActivity(), meetingObject);
                                ContentValues meetingContentValues = meeting.toContentValues();
                                MeetingQueries.getInstance(getActivity()).insertOrUpdateMeeting(meetingContentValues);
                                attendee = parseAttendeeFromMeeting(meeting, meetingObject);
                                UserDatabaseHelper.getInstance(getActivity()).notifyObserversOnUIThread(meeting.getUuid());
                                UserDatabaseHelper.getInstance(getActivity()).notifyObserversOnUIThread("allMeetings");
                            }
                        }
                        // Without both a meeting and its attendee no sent dialog is shown.
                        if (meeting == null || attendee == null)
                            return;
                        // Example: a meeting starting on 5 March at 14:30 (in the event's time
                        // zone, as the meetings list shows it) shows as "Mar. 05" and "14:30".
                        String dateString = DateFormat.format("MMM. dd", DateTimeUtils.parseDatabaseTimeToCalendar(meeting.getStartDate())).toString();
                        String timeString = DateFormat.format("HH:mm", DateTimeUtils.parseDatabaseTimeToCalendar(meeting.getStartDate())).toString();
                        String attendeeFullName = attendee.getAttendeeFullName();

                        AlertDialog alertDialog =
                                new AlertDialog.Builder(getActivity()).setTitle(
                                        LocalizationManager.getString("meeting_request_sent")).
                                        setMessage(String.format(LocalizationManager.getString("meeting_request_sent_description"),
                                                attendeeFullName, dateString, timeString, meeting.getLocation())).
                                        setNegativeButton(LocalizationManager.getString("ok"), null).
                                        setPositiveButton(LocalizationManager.getString("view"), (dialogInterface, which) -> openMeetingDetails(dialogInterface, which)).create();

                        if (alertDialog == null)
                            return;
                        if (alertDialog.isShowing())
                            return;
                        if (getActivity().isFinishing())
                            return;

                        alertDialog.show();
                        if (alertDialog.findViewById(android.R.id.message) != null)
                            ((TextView) alertDialog.findViewById(android.R.id.message)).setMaxLines(6);

                    }

                    private void openMeetingDetails(DialogInterface dlgInterface, int which) {
                        // Uses the meeting stored by this listener; the View button exists only on
                        // the dialog shown after meeting was set.
                        NetworkingFragmentUtils.openMeetingDetailViewScreen(getActivity(), meeting.getUuid(), isShowSubFragment());
                    }

                }, error -> onMeProfileError(error));

        getVolleyNetworkQueue().sendJSONRequest(createMeetingRequest);
    }

    private void onMeProfileError(VolleyError volleyError) {

        // With a server response its status picks what is shown; without one, for example on a
        // connection failure, only the failure toast appears.
        super.onErrorResponse(volleyError);

        if (volleyError.networkResponse != null) {

            handleMeetingRequestResponse(volleyError.networkResponse);
        }

        else {

            showMeetingRequestFailedToast();
        }
    }

    /**
     * Status 422 shows a dialog: already pending, with a View button, when a meeting with this
     * attendee exists locally, otherwise no slot available. 401 and 403 show nothing here, and any
     * other status shows the failure toast.
     */
    private void handleMeetingRequestResponse(NetworkResponse networkResponse) {

        if (networkResponse == null)
            return;

        if (networkResponse.statusCode == 422) {

            // Either a meeting is already pending with this attendee or no slot is available
            String meetingUuid = MeetingQueries.getInstance(getActivity()).getMeetingUuidFromAttendeeUuid(uuid);

            // The prefix is the title key and, with _description appended, the message key, so
            // meeting_already_pending reads its text from meeting_already_pending_description.
            String lockupPrefix = meetingUuid != null ? "meeting_already_pending" : "meeting_no_slot_available";
            boolean hasViewButton = meetingUuid != null;

            // This holds the dialog's title.
            String dialogTitle = LocalizationManager.getString(lockupPrefix);
            // The name comes from the fragment's loaded attendee, not from the error response.
            String attendeeFullName = attendee.getAttendeeFullName();
            String description = String.format(LocalizationManager.getString(lockupPrefix + "_description"), attendeeFullName);

            if (getActivity() == null)
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(dialogTitle).
                    setMessage(description).
                    setNegativeButton(
                            LocalizationManager.getString("ok"),
                            null);

            if (hasViewButton)
                builder.setPositiveButton(
                        LocalizationManager.getString("view"),
                        (dialogInterface, which) -> onViewMeetingClicked(meetingUuid, dialogInterface, which));

            AlertDialog meetingRequestFailedModal = builder.create();

            if (meetingRequestFailedModal == null)
                return;
            if (meetingRequestFailedModal.isShowing())
                return;
            if (getActivity().isFinishing())
                return;

            meetingRequestFailedModal.show();
            if (meetingRequestFailedModal.findViewById(android.R.id.message) != null)
                ((TextView) meetingRequestFailedModal.findViewById(android.R.id.message)).setMaxLines(6);
        }

        // If authentication error, bail out
        else if (networkResponse.statusCode == 401 || networkResponse.statusCode == 403)
            return;

        else
            showMeetingRequestFailedToast();
    }

    private void onViewMeetingClicked(String meetingUuid, DialogInterface dialog, int which) {
        // Opens the meeting found locally for this attendee, in the same sub-fragment mode as this
        // screen.
        NetworkingFragmentUtils.openMeetingDetailViewScreen(getActivity(), meetingUuid, isShowSubFragment());
    }

    private void showMeetingRequestFailedToast() {
        // Short toast for failures without a specific dialog.
        Toast.makeText(getActivity(), LocalizationManager.getString("error_meeting_request_failed"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
        return true; // Consume group clicks so that groups are never collapsed
    }
}
