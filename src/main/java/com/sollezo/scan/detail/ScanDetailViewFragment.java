/*
 * Shows the detail screen for one scan, found by the uuid in its meglink, as an expandable list
 * plus the activity's floating action menu. Each group of the list is a section adapter held in
 * ScanDetailViewAdapter at its position in sectionKeys. On resume the share, note and category
 * sections are rebuilt directly, a cursor loader is restarted for each remaining key, and a scan
 * details request is sent. A successful response re-reads the scan and rebuilds again. When a
 * loader delivers the scan row, its values feed actionListenerManager, the header and contact
 * detail sections and the menu, and every group is expanded.
 */
package com.sollezo.scan.detail;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;

import com.android.volley.VolleyError;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.ContactDetailAdapter;
import com.sollezo.adapters.DetailViewWrapperExpandableListAdapter;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.database.ContactDetail;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.detailview.DetailViewActionListenerManager;
import com.sollezo.detailview.DetailViewFloatingGroupExpandableListView;
import com.sollezo.detailview.DetailViewSectionAdapterFactory;
import com.sollezo.detailview.DetailViewSectionManager;
import com.sollezo.detailview.sections.HeaderSectionAdapter;
import com.sollezo.detailview.sections.SingleButtonAdapter;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.NotesManager;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.scan.ScanUtils;
import com.sollezo.scan.ScansManager;
import com.sollezo.scan.communication.ScanDetailsRequest;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.utils.AndroidPermissionsUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.utils.ShareUtils;
import com.sollezo.widget.floatingbutton.CustomFloatingActionsMenu;
import com.sollezo.widget.floatingbutton.FloatingActionMenuUtils;
import com.sollezo.widget.floatingbutton.library.FloatingActionButton;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own loader callback, as the click listener for the floating buttons, and as the
 * child and group click listener of the list.
 */
public class ScanDetailViewFragment extends NetworkingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    /**
     * Ordered section keys for scans; a key's position is its group index and also the loader id
     * used for it.
     */
    private List<String> sectionKeys;
    /**
     * True unless the network state manager reports Offline; refreshed in onResume and
     * handledNetworkStateChange.
     */
    boolean online;
    /**
     * Stored scan read from ScansQueries by uuid; null while no local row exists. Its etag goes
     * with each details request, and it is re-read after each successful response.
     */
    private Scan scan;
    private DetailViewWrapperExpandableListAdapter wrapperAdapter;
    private DetailViewFloatingGroupExpandableListView listView;
    private ScanDetailViewAdapter adapter;
    private String uuid;
    /**
     * Set while a scan details request is pending, so resumes and network changes do not send a
     * second one; cleared by setDetailViewRequestSent on both response and error.
     */
    private boolean requestInFlight;
    private Meglink meglink;
    ContactDetail contactDetail;
    ContentValues contentValues;
    private DatabaseEntityHelper.DatabaseEntityAliases entityAlias;
    DetailViewActionListenerManager actionListenerManager;

    /**
     * Only the link string is stored in the arguments; onCreateView rebuilds the Meglink from it,
     * so a fragment recreated from its bundle gets the same scan.
     */
    public static ScanDetailViewFragment getInstance(Meglink meglink) {
        ScanDetailViewFragment fr = new ScanDetailViewFragment();
        Bundle b = new Bundle();
        b.putString(BUNDLE_MEGLINK, meglink.getLink());
        fr.setArguments(b);
        return fr;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }

        // A forced scan sync runs only for RESULT_OK with non-null data; any other result is
        // ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                ScansManager.getInstance(getActivity()).performSync(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.nn_detail_view_layout, null);
        // meglink, uuid, scan and entityAlias are set only when arguments exist; onCreateLoader
        // and the section builders read meglink later.
        if (getArguments() != null) {
            meglink = new Meglink(getArguments().getString(BUNDLE_MEGLINK));
            uuid = meglink.getUuid();
            scan = ScansQueries.getInstance(getActivity()).getScanFromUuid(uuid);
            entityAlias = DatabaseEntityHelper.DatabaseEntityAliases.SCAN;
        }

        // This list decides which groups can appear and in what order.
        sectionKeys = DetailViewSectionManager.getDetailViewSectionTitlesList(DatabaseEntityHelper.DatabaseEntityAliases.SCAN);
        actionListenerManager = new DetailViewActionListenerManager(getActivity(), isShowSubFragment(), meglink,
                entityAlias, uuid);
        adapter = new ScanDetailViewAdapter(getActivity());
        adapter.setScan(uuid);
        adapter.setActionListenerManager(actionListenerManager);
        wrapperAdapter = new DetailViewWrapperExpandableListAdapter(getActivity(), adapter);
        listView = view.findViewById(R.id.detail_view_list);
        listView.setCacheColorHint(0);
        setListView(listView);
        // The footer is added before setAdapter, which older ListView versions require for
        // footers.
        listView.addFooterView(redirectToEmailAuthentication());
        listView.setAdapter(wrapperAdapter);
        listView.setFastScrollEnabled(true);
        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(this);
        listView.setItemsCanFocus(false);
        listView.setContext(getActivity());

        listView.setFloatingGroupEnabled(false);

        // With no indicator and group clicks consumed in onGroupClick, groups show no arrow and
        // stay as expanded by redirectToAccessCodeScreen.
        listView.setGroupIndicator(null);

        setListView(listView);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        configureDrawerIndicatorVisibility(false);
        getActivity().setTitle(LocalizationManager.getString("menu_section_networking_scans"));
        // Anything but Offline counts as online.
        online = NetworkStateManager.getInstance().getCurrentNetworkState() != NetworkStateManager.NetworkState.Offline;

        // On a first resume contactDetail is still null, so the add-to-contacts and email buttons
        // are left out; onLoadFinished rebuilds the menu once contact details are bound.
        configureFloatingMenu();

        // The order matters: redirectToLogin clears and rebuilds the sections and restarts the
        // loaders before the network request is sent.
        hideLastSyncLayout();
        redirectToLogin();
        redirectToAccessCodeScreenWithLink();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The menu belongs to the activity and outlives this fragment, so the buttons added here,
        // whose listener is this fragment, are removed and the menu hidden.
        CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();
        if (floatingActionsMenu == null) {
            return;
        }

        floatingActionsMenu.reset();
        handleFloatingActionsMenuVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id is not used: every loader of this fragment queries the same uuid, so each
        // id restarted in redirectToLogin yields the same row.
        ScanDetailsLoader loader = new ScanDetailsLoader(getActivity(), meglink.getUuid());
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor leaves the sections as redirectToLogin built them; moveToFirst puts the
        // cursor on the row that the bind methods read.
        if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
            return;
        }
        // Each loader restarted in redirectToLogin delivers here, so with two cursor-backed keys
        // this body runs twice for the same row.
        bindContentValues(cursor);
        bindContactDetails(cursor);
        // Runs after bindContactDetails, so the add-to-contacts and email buttons can now be added
        // when the scan has an email.
        configureFloatingMenu();
        actionListenerManager.setEntity(scan);

        // Mirrors the key's position, matching the indexes redirectToLogin used. For keys [header,
        // contact_details, note], header goes to group 0 and contact details to 1, while note
        // keeps group 2.
        int index = 0;

        for (String section : sectionKeys) {
            String title = DetailViewSectionManager.getSectionTitle(section, entityAlias);

            // Only the header and contact details keys use the cursor; other keys are skipped but
            // still advance index.
            if (section.equalsIgnoreCase("header")) {
                addHeaderSection(cursor, section, index, title);
            } else if (section.equalsIgnoreCase("contact_details")) {
                addContactDetailsSection(cursor, section, index, title);
            }

            index++;
        }

        MainUtils.notifyAdapters(getActivity(), Arrays.asList(new Object[]{wrapperAdapter}));
        // Expands every group now that the cursor-backed sections exist.
        redirectToAccessCodeScreen();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Child clicks react only in contact detail groups; true is returned for every group, so
        // the click counts as handled.
        MegCursorAdapter group = adapter.getGroup(groupPosition);
        DatabaseEntityHelper.DatabaseEntityAliases sectionEntity = group.getDetailSectionEntity();

        if (group instanceof ContactDetailAdapter) {
            handleContactDetailClick(sectionEntity, group, childPosition);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Floating buttons are told apart by their tag, the decimal string of a resource id set
        // when each button was built, so tags are compared to Integer.toString values.
        if (v == null) {
            return;
        }

        if (v.getTag() == null) {
            return;
        }

        if (v.getTag().equals(Integer.toString(R.id.note_indicator))) {
            actionListenerManager.onNotesClickListener();

            CustomFloatingActionsMenu floatingActionMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();
            // After the notes action, the note button's state is flipped locally and redrawn
            // rather than read back from NotesManager.
            floatingActionMenu.setNoteFloatingMenuButtonState(!floatingActionMenu.getNoteFloatingMenuButtonState());
            floatingActionMenu.updateNoteFloatingMenuButton();
            return;
        }

        if (v.getTag().equals(Integer.toString(R.id.email))) {
            actionListenerManager.onEmailClickListener();
            return;
        }

        if (v.getTag().equals(Integer.toString(R.id.share))) {
            actionListenerManager.onShareClickListener();
            return;
        }

        if (v.getTag().equals(Integer.toString(R.id.camera))) {
            // ask camera permission
            boolean hasAppCameraPermission = AndroidPermissionsUtils.isCameraPermissionGranted(getActivity(), null);
            // Without permission nothing starts here; onRequestPermissionsResult starts the
            // scanner once request code 987 is granted.
            if (!hasAppCameraPermission) {
                return;
            }

            ScanUtils.startScanner(getActivity());
            return;
        }

        if (v.getTag().equals(Integer.toString(R.id.add_to_contacts))) {
            // The same call, with this fragment, is repeated from onRequestPermissionsResult after
            // request code 123 is granted.
            actionListenerManager.onAddToContactsClickListener(this);
            return;
        }
    }

    @Override
    public void handleNetworkStateChange(final boolean wasOnline, boolean isOnline) {
        super.handleNetworkStateChange(wasOnline, isOnline);

        // Only a real change of state, in either direction, resends the details request, and
        // requestInFlight still blocks a duplicate.
        if (wasOnline == isOnline) {
            return;
        }

        redirectToAccessCodeScreenWithLink();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request codes 987 (camera) and 123 (contacts) are matched as literals; any other code
        // goes to the superclass.
        switch (requestCode) {

            // camera permission for the scanner
            case 987: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ScanUtils.startScanner(getActivity());
                }

                return;
            }

            // contacts permission for adding the scan to the contacts
            case 123:
                // An empty grantResults, from a cancelled request, is treated as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    actionListenerManager.onAddToContactsClickListener(this);
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void bindContactDetails(Cursor cursor) {
        // Builds the contact details from the current cursor row and shares them with
        // actionListenerManager; addToContactsMenu reads contactDetail.
        contactDetail = ContactDetail.getContactDetailsForEntityFromCursor(cursor, DatabaseEntityHelper.DatabaseEntityAliases.SCAN);
        actionListenerManager.setContactDetails(contactDetail);
    }

    private void bindContentValues(Cursor cursor) {
        // A new ContentValues for each load, so no column from an earlier row is carried over.
        contentValues = new ContentValues();
        DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
        actionListenerManager.setContentValues(contentValues);
    }

    public void setDetailViewRequestSent() {
        // Called from both request callbacks; it only clears requestInFlight so a later resume or
        // network change can send again.
        requestInFlight = false;
    }

    private void redirectToLogin() {
        // All groups are dropped first; the cursor-backed sections come back only when a loader
        // delivers.
        adapter.clearAdapters();

        // sectionKeys is null until onCreateView has run.
        if (sectionKeys == null) {
            return;
        }

        for (String section : sectionKeys) {
            try {
                // indexOf returns the first match, so a duplicate key would reuse the first key's
                // index; for distinct keys it equals the loop position.
                int i = sectionKeys.indexOf(section);

                // With the share button disabled, a share key falls through to the else branch and
                // restarts a loader under its index.
                if (section.equalsIgnoreCase("share") && CurrentEventConfigurationProvider.isShowShareButtonEnabled()) {
                    String title = DetailViewSectionManager.getSectionTitle("share", entityAlias);
                    addSingleButtonSection(section, i, title);
                } else if (section.equalsIgnoreCase("note")) {
                    String title = DetailViewSectionManager.getSectionTitle("note", entityAlias);
                    addNoteSection(section, i, title);
                } else if (section.equalsIgnoreCase("category")) {
                    String title = DetailViewSectionManager.getSectionTitle("category", entityAlias);
                    addCategoriesSection(section, i, title);
                } else {
                    // restartLoader discards any earlier loader with this id, so a fresh query
                    // runs each time.
                    getLoaderManager().restartLoader(i, null, this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void redirectToAccessCodeScreen() {
        // Expands every group; since group clicks are consumed, the user cannot collapse them.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }

    @Override
    public void handledNetworkStateChange() {
        super.handledNetworkStateChange();

        final NetworkStateManager.NetworkState currentNetworkState = NetworkStateManager.getInstance().getCurrentNetworkState();
        final NetworkStateManager.NetworkState previousNetworkState = NetworkStateManager.getInstance().getPreviousNetworkState();

        if (currentNetworkState == NetworkStateManager.NetworkState.Online) {
            online = true;

            // Only an Offline to Online move resends the request; other states leave online
            // unchanged.
            if (previousNetworkState == NetworkStateManager.NetworkState.Offline &&
                    currentNetworkState == NetworkStateManager.NetworkState.Online) {
                redirectToAccessCodeScreenWithLink();
            }
        } else if (currentNetworkState == NetworkStateManager.NetworkState.Offline) {
            online = false;
        }
    }

    private void handleContactDetailClick(DatabaseEntityHelper.DatabaseEntityAliases sectionEntity, MegCursorAdapter group, int childPosition) {
        // The item value is used both as the phone, email or address text and, for link types, as
        // a meglink.
        ContactDetailAdapter.ContactDetailItem item = (ContactDetailAdapter.ContactDetailItem) group.getItem(childPosition);
        // Link to this entity's detail view, logged as the target of each export or navigation
        // event.
        String sharableMeglink = MeglinkUtils.getDetailViewMeglink(sectionEntity, uuid);
        Meglink meglink = new Meglink(item.value);

        switch (item.type) {
            case PHONE:
                String phone = ShareUtils.getPhoneNumber(item.value);
                // If no phone number can be taken from the value, nothing is logged or called.
                if (phone != null) {
                    // The logged source is null when this fragment has no meglink.
                    LoggingUtils.logEvent(getActivity(), getMegLink() != null ? getMegLink().getLink() : null, "export", "phone_call", sharableMeglink);
                    ShareUtils.callPhone(getActivity(), phone);
                }
                break;
            case EMAIL:
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[]{item.value});
                // The entity alias and uuid are written to the event preferences (apply writes
                // asynchronously) before the email activity starts.
                EventsManager.getEventSharedPreferences(getActivity()).edit()
                        .putString("alias", sectionEntity.name())
                        .putString("uuid", uuid)
                        .apply();

                // Started from the activity, so the result reaches the activity's onActivityResult
                // rather than this fragment's.
                getActivity().startActivityForResult(emailIntent, 0);
                break;
            case ADDRESS:
                // Errors, such as no activity able to show the geo URI, are printed and the click
                // is dropped.
                try {
                    LoggingUtils.logEvent(getActivity(), getMegLink() != null ? getMegLink().getLink() : null, "navigation", "view_address", sharableMeglink);
                    // The geo:0,0 URI with a q parameter asks a map app to search the address
                    // text; "Main St 1" is sent as Main%20St%201.
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(item.value)));
                    getActivity().startActivity(mapIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            // All link types are logged as visit_website and opened through FragmentLauncher with
            // the item value as a meglink.
            case WEBSITE:
            case TWITTER:
            case FACEBOOK:
            case XING:
            case LINKEDIN:
            case GOOGLE_PLUS:
                LoggingUtils.logEvent(getActivity(), getMegLink() != null ? getMegLink().getLink() : null, "navigation", "visit_website", sharableMeglink);
                FragmentLauncher.handleMeglink(getActivity(), meglink);
                break;
        }
    }

    /**
     * Builds the share button section and puts it at the key's index in the group adapter.
     */
    private void addSingleButtonSection(String sectionId, int index, String title) {
        SingleButtonAdapter adapter = DetailViewSectionAdapterFactory.getSingleButtonSection(getActivity(), this.meglink);
        adapter.setDetailSectionTitle(title);
        adapter.setDetailSection(sectionId);
        adapter.setMeglink(meglink);
        this.adapter.putAdapter(index, adapter);
    }

    private void addNoteSection(String sectionId, int index, String title) {
        MegCursorAdapter adapter = DetailViewSectionAdapterFactory.getNoteSection(getActivity(), this.meglink);
        adapter.setDetailSectionTitle(title);
        adapter.setDetailSection(sectionId);
        adapter.setMeglink(meglink);
        this.adapter.putAdapter(index, adapter);
    }

    private void addCategoriesSection(String sectionId, int index, String title) {
        // Built from the stored scan, which is null until a local row exists.
        MegCursorAdapter adapter = DetailViewSectionAdapterFactory.getCategoriesSection(getActivity(), this.scan);
        adapter.setDetailSectionTitle(title);
        adapter.setDetailSection(sectionId);
        adapter.setMeglink(meglink);
        this.adapter.putAdapter(index, adapter);
    }

    /**
     * An existing HeaderSectionAdapter at this index is reused, so a repeated load swaps its
     * cursor instead of adding a second header.
     */
    private void addHeaderSection(Cursor cursor, String sectionId, int index, String title) {
        MegCursorAdapter item = null;

        if (adapter.getGroupCount() > index) {
            item = adapter.getGroup(index);
        }

        HeaderSectionAdapter adapter = null;

        if (item != null && item instanceof HeaderSectionAdapter) {
            adapter = (HeaderSectionAdapter) item;
        } else {
            adapter = DetailViewSectionAdapterFactory.getHeaderSection(getActivity(), this.meglink, false);
        }

        adapter.setDetailViewScan(scan);
        adapter.setTitle(null);
        adapter.swapCursor(cursor);
        adapter.setDetailSectionTitle(title);
        adapter.setDetailSection(sectionId);

        // A header with no items is removed, so the list never shows an empty header group.
        if (adapter.getCount() > 0) {
            this.adapter.putAdapter(index, adapter);
        } else {
            this.adapter.removeAdapter(index);
        }
    }

    private void addContactDetailsSection(Cursor cursor, String sectionId, int index, String title) {
        // Unlike the header, a new adapter is built on every load and replaces whatever sits at
        // this index.
        ContactDetailAdapter adapter = DetailViewSectionAdapterFactory.getContactDetailsSection(getActivity(), this.meglink);
        adapter.initContactDetails(cursor, DatabaseEntityHelper.DatabaseEntityAliases.SCAN);
        adapter.setDetailSectionTitle(title);
        adapter.setDetailSection(sectionId);
        // This entity is what onChildClick passes to handleContactDetailClick and then to
        // getDetailViewMeglink.
        adapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.CONTACT_DETAIL);

        if (adapter.getCount() > 0) {
            this.adapter.putAdapter(index, adapter);
        } else {
            this.adapter.removeAdapter(index);
        }
    }

    public void addNotesMenuItem(CustomFloatingActionsMenu multiActionsMenu) {
        NotesManager notesManager = NotesManager.getInstance(getActivity());

        // Entities that cannot have notes get no note button.
        boolean enabled = notesManager.canEntityHaveNotes(this.entityAlias);

        if (!enabled) {
            return;
        }

        String buttonTitle = LocalizationManager.getString("menu_section_meg_mynotes");
        int backgroundColor = CurrentEventConfigurationProvider.getEventPrimaryColor();

        // The button's first state comes from whether a note exists; onClick flips it afterwards.
        boolean objectHasNote = NotesManager.getInstance(getActivity()).objectHasNote(entityAlias, uuid);
        FloatingActionButton button = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.note_indicator),
                buttonTitle, R.drawable.menu_icons_notes_normal, backgroundColor);

        button.setOnClickListener(this);
        // Registered as the note button so the menu can later redraw its state.
        multiActionsMenu.setNoteFloatingMenuButton(button);
        multiActionsMenu.setNoteFloatingMenuButtonState(objectHasNote);
        multiActionsMenu.updateNoteFloatingMenuButton();
        multiActionsMenu.addButton(button);
    }

    public void addShareItem(CustomFloatingActionsMenu multiActionsMenu) {
        String buttonTitle = LocalizationManager.getString("share");
        int iconResource = R.drawable.action_share;

        int backgroundColor = CurrentEventConfigurationProvider.getEventPrimaryColor();

        FloatingActionButton button = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.share),
                buttonTitle, iconResource, backgroundColor);
        button.setOnClickListener(this);
        multiActionsMenu.addButton(button);
        multiActionsMenu.requestLayout();
    }

    public void addScanMenuItem(CustomFloatingActionsMenu multiActionsMenu) {
        String buttonTitle = LocalizationManager.getString("action_title_scan");
        int iconResource = R.drawable.action_scan;
        int backgroundColor = CurrentEventConfigurationProvider.getEventPrimaryColor();
        FloatingActionButton button = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.camera),
                buttonTitle, iconResource, backgroundColor);
        button.setOnClickListener(this);
        multiActionsMenu.addButton(button);
        multiActionsMenu.requestLayout();
    }

    public void addToContactsMenu(CustomFloatingActionsMenu multiActionsMenu) {
        // Both the add-to-contacts and email buttons need contact details with at least one email;
        // details with an empty email list add neither.
        boolean canAddToContacts = contactDetail != null;

        if (!canAddToContacts) {
            return;
        }

        if (contactDetail.getEmail() == null) {
            return;
        }

        if (contactDetail.getEmail().size() == 0) {
            return;
        }

        String buttonTitle = LocalizationManager.getString("add_to_contacts");
        int iconResource = R.drawable.action_add_to_contacts;
        int backgroundColor = CurrentEventConfigurationProvider.getEventPrimaryColor();

        FloatingActionButton button = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.add_to_contacts),
                buttonTitle, iconResource, backgroundColor);

        button.setOnClickListener(this);
        multiActionsMenu.addButton(button);
        multiActionsMenu.requestLayout();

        if (contactDetail.getEmail() == null) {
            return;
        }

        if (contactDetail.getEmail().size() == 0) {
            return;
        }

        String buttonTitle2 = LocalizationManager.getString("email");
        int iconResource2 = R.drawable.action_email;
        FloatingActionButton button2 = FloatingActionMenuUtils.getFloatingActionMenuButton(getActivity(), Integer.toString(R.id.email),
                buttonTitle2, iconResource2, backgroundColor);

        button2.setOnClickListener(this);
        multiActionsMenu.addButton(button2);
        multiActionsMenu.requestLayout();
    }

    private void redirectToAccessCodeScreenWithLink() {
        if (requestInFlight) {
            return;
        }

        requestInFlight = true;
        // The stored scan's etag is sent with the request, or null when no local scan exists.
        String etag = this.scan != null ? this.scan.getEtag() : null;
        ScanDetailsRequest scanDetailsRequest =
                ScanDetailsRequest
                        .newRequest(getActivity(), uuid, etag, this::onScanDetailsResponse, this::onMeProfileError);
        getVolleyNetworkQueue().sendJSONRequest(scanDetailsRequest);
    }

    private void onScanDetailsResponse(JSONObject response) {
        // On success the scan is re-read from the database, which holds the response's data when
        // the request has saved it, and the sections are rebuilt, which restarts the loaders.
        super.onResponse(response);
        setDetailViewRequestSent();
        scan = ScansQueries.getInstance(getActivity()).getScanFromUuid(uuid);
        redirectToLogin();
    }

    private void onMeProfileError(VolleyError response) {
        super.onErrorResponse(response);
        setDetailViewRequestSent();

        // Only an HTTP 404 leaves the screen, popping this fragment and opening the attendees
        // list; other errors just clear requestInFlight.
        if (response.networkResponse != null) {
            if (response.networkResponse.statusCode == 404) {
                FragmentUtils.removeLastFragmentFromStack(getActivity());
                NetworkingFragmentUtils.openAttendeesListScreen(getActivity());
            }
        }
    }

    @Override
    public void configureFloatingMenu() {
        CustomFloatingActionsMenu floatingActionsMenu = ((BaseActivity) getActivity()).getFloatingActionsMenu();

        if (floatingActionsMenu == null) {
            return;
        }

        if (floatingActionsMenu.getListOfFloatingButtons().size() > 0) {
            floatingActionsMenu.reset();
        }
        if (listView != null) {
            // Ties the menu to the list's scroll detector once the list exists.
            floatingActionsMenu.attachToListView(getListViewScrollDetector());
        }

        addNotesMenuItem(floatingActionsMenu);
        addToContactsMenu(floatingActionsMenu);

        if (CurrentEventConfigurationProvider.isShowShareButtonEnabled()) {
            addShareItem(floatingActionsMenu);
        }

        addScanMenuItem(floatingActionsMenu);

        if (floatingActionsMenu.getListOfFloatingButtons().size() == 0) {
            handleFloatingActionsMenuVisibility(View.GONE);
        } else {
            handleFloatingActionsMenuVisibility(View.VISIBLE);
        }
    }

    private View redirectToEmailAuthentication() {
        // Inflates the bottom shadow layout used as the list footer.
        View view = View.inflate(getActivity(), R.layout.list_category_bottom_shadow, null);
        return view;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Consuming every group click keeps the groups expanded.
        return true;
    }
}
