/*
 * Handles the user actions on a detail screen for one database entity: taps on list children,
 * favorite toggling, sharing, notes, email, contacts, calendar, map and navigation. The
 * constructor fixes the context, the alias, the uuid and the embedded flag. The setters supply the
 * row values, contact detail and entity object that the share, email and calendar actions read, so
 * they must be called before those actions. Most actions build a Meglink whose full-screen flag is
 * the inverse of embedded, then hand it to FragmentLauncher or MapUtils. A booth stored in several
 * locations goes through a picker dialog, whose callback finishes the map or navigation step.
 */
package com.sollezo.detailview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollezo.LocalizationManager;
import com.sollezo.adapters.AdapterFactory;
import com.sollezo.adapters.ContactDetailAdapter;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.database.ContactDetail;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DBQuery;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.Email;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.favorites.SessionReminderManager;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.listview.ListViewItemClickListenerImpl;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.map.MapUtils;
import com.sollezo.map.navigation.favorites.MapFavoritesNavigationManager;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.scan.database.Scan;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.ShareUtils;
import com.sollezo.utils.Utils;

import java.util.Calendar;

public class DetailViewActionListenerManager {

    /**
     * Cast to Activity by most actions, so it has to be an Activity instance or those casts throw.
     */
    private Context context;
    private DatabaseEntityHelper.DatabaseEntityAliases aliases;
    private String uuid;
    /**
     * Row values of the shown entity; the actions and export getters that need it return early or
     * return null when it is unset.
     */
    private ContentValues contentValues;
    private ContactDetail contactDetail;
    /**
     * Every opened Meglink gets setShowAsFullScreen(!embedded), so an embedded detail view opens
     * its targets in place rather than full screen.
     */
    private boolean embedded;
    /**
     * Cast to Scan or Attendee by the share export for the matching alias.
     */
    private Object entity;
    private Meglink meglink;

    public DetailViewActionListenerManager(Context context, boolean embedded, Meglink meglink, DatabaseEntityHelper.DatabaseEntityAliases aliases, String uuid) {
        this.context = context;
        this.aliases = aliases;
        this.uuid = uuid;
        this.meglink = meglink;
        this.embedded = embedded;
    }

    public void setContactDetails(ContactDetail contactDetails) {
        this.contactDetail = contactDetails;
    }

    public void setContentValues(ContentValues contentValues) {
        this.contentValues = contentValues;
    }

    public void setEntity(Object entity) {
        this.entity = entity;
    }

    /**
     * Returns true when the tap was dispatched. It returns false on a null context or adapter, a
     * null or closed cursor, or an adapter without a detail section alias.
     */
    public boolean onListChildClickListener(MegCursorAdapter adapter, int position) {
        if (context == null) {
            return false;
        }
        Activity activity = (Activity) context;

        if (adapter == null) {
            return false;
        }

        // This local alias shadows the field and routes the tap by the tapped row's entity type,
        // not by the entity of this screen.
        DatabaseEntityHelper.DatabaseEntityAliases aliases = adapter.getDetailSectionEntity();

        ListQueryProvider queryProvider = adapter.getQueryProvider();

        // Contact detail items are not cursors, so this adapter is handled before the cursor cast
        // below.
        if (adapter instanceof ContactDetailAdapter) {
            onContactDetailItemClick(adapter, position);
            return true;
        } else {
            Cursor cursor = (Cursor) adapter.getItem(position);

            if (cursor == null) {
                return false;
            }
            if (cursor.isClosed()) {
                return false;
            }
            if (aliases == null) {
                return false;
            }

            // The row's own uuid, which shadows the field for the rest of this method.
            String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));

            switch (aliases) {
                case BOOTH_LOCATION:
                case SESSION_LOCATION:

                    String annotation = cursor.getString(cursor.getColumnIndex(EntityColumns.ANNOTATION));

                    // Location rows open the map collection centred on the row's annotation.
                    Meglink meglink = new Meglink("meglink://maps/collection");
                    meglink.setShowAsFullScreen(!embedded);

                    MapUtils.showInMap(activity, meglink, aliases, uuid, annotation);
                    return true;


                case DOCUMENT:
                    // A placeholder meglink that only carries the document uuid for the download
                    // call.
                    Meglink tempMeglink = new Meglink("null");
                    tempMeglink.setUuid(uuid);
                    DocumentUtils.downloadDocumentFromUuid(activity, embedded, tempMeglink, uuid, null);
                    return true;

                case EVENT_NEWS_ENCLOSURES:

                    // An enclosure tap is logged as a switch to its parent news detail, then the
                    // PDF at the row's file URL is downloaded.
                    String newsUuid = cursor.getString(cursor.getColumnIndex(EntityColumns.EVENT_NEWS_ENCLOSURES.EVENT_NEWS_UUID));
                    LoggingUtils.logEvent(activity, null, "navigation", "switch_to_screen", MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS, newsUuid));
                    FileUtils.downloadPdfFile(activity, embedded, cursor.getString(cursor.getColumnIndex(EntityColumns.EVENT_NEWS_ENCLOSURES.FILE_URL)), newsUuid);
                    return true;

                case BRAND:
                    ListViewItemClickListenerImpl.handleBrandsListClickListener(activity, uuid, embedded);
                    return true;

                default:
                    // Any other entity opens its detail view. The bundle carries the localized
                    // title, the meglink and the adapter's query provider for FragmentLauncher.
                    Meglink detailViewMeglink = new Meglink(MeglinkUtils.getDetailViewMeglink(aliases, uuid));
                    detailViewMeglink.setShowAsFullScreen(!embedded);
                    Bundle bundle = new Bundle();
                    bundle.putString("TITLE_BUNDLE", MeglinkUtils.getTitleForEntity(aliases, ""));
                    bundle.putParcelable("MEGLINK_BUNDLE", detailViewMeglink);
                    bundle.putParcelable("QUERY_PROVIDER_BUNDLE", queryProvider);

                    FragmentLauncher.handleMeglink(activity, bundle);

                    return true;
            }
        }
    }

    public void onFavoritesClickListener() {
        // The state is read before toggling, so favorited is the old state. For example, false
        // means the item is being added and a session reminder is created.
        boolean favorited = FavoritesManager.getInstance(context).isFavorited(aliases, uuid);
        //update favorites state
        updateFavoriteState(favorited);

        //handle reminders state if session
        boolean sessionRemindersEnabled = SessionReminderManager.getInstance(context).isSessionRemindersEnabled();

        //session reminder
        if (aliases.name().contains(DatabaseEntityHelper.DatabaseEntityAliases.SESSION.name()) && sessionRemindersEnabled) {
            // Any alias whose name contains SESSION, such as SESSION_LOCATION, qualifies here. The
            // argument !favorited is the new favorite state.
            setSessionReminder(!favorited);
        }


    }

    public void onNewsEventLinkClickListener() {
        // Without content values the link is null, and it is still passed to the launcher.
        String link = contentValues != null ? contentValues.getAsString(EntityColumns.LINK) : null;
        Meglink meglink = new Meglink(link);
        meglink.setShowAsFullScreen(!embedded);

        FragmentLauncher.handleMeglink((Activity) context, meglink);
    }

    public void onShareClickListener() {
        // The body is built in this order: entity text, event header, note, document list, footer.
        // Each addition after the entity text happens only when the body so far is non-empty. A
        // null or empty entity text therefore leaves the whole body without header, note,
        // documents or footer.
        String meglink = MeglinkUtils.getDetailViewMeglink(aliases, uuid);
        LoggingUtils.logEvent(context, null, "export", "share_info", meglink);
        String text = "";
        // Aliases not listed keep text as "".
        switch (aliases) {
            case BOOTH:
                text = getBoothExportText();
                break;
            case SESSION:
                text = getSessionExportText();
                break;
            case PRODUCT:
                text = getProductExportText();
                break;
            case PERSON:
            case SPEAKER:
                text = getPersonExportText();
                break;
            case ATTENDEES:
                text = getAttendeesExportText();
                break;
            case SCAN:
                text = getScanExportText();
                break;
            case EVENT_NEWS:
                text = getEventNewsExportText();
                break;
        }
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event != null && !TextUtils.isEmpty(text)) {
            // The localized header is filled with the event title and followed by a blank line,
            // giving "header\n\nbody".
            String header = String.format(LocalizationManager.getString("share_email_body_header"), event.getEventTitle());
            header = header.concat("\n\n");
            text = header.concat(text);
        }

        // Attach the note text to the share
        String noteText = ShareUtils.getNoteShareText(context, aliases, uuid);
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(noteText)) {
            // The note is titled with the localized "note" label plus ":" and a newline, then
            // joined after a blank line.
            String noteTitle = LocalizationManager.getString("note").concat(":").concat("\n");
            noteText = noteTitle.concat(noteText);
            text = text.concat("\n\n").concat(noteText);
        }

        // Attach the documents text
        String documents = contentValues != null ? contentValues.getAsString(EntityColumns.DOCUMENTS) : null;
        String documentsText = ShareUtils.getDocumentsShareText(context, documents);
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(documentsText)) {
            text = text.concat("\n\n").concat(documentsText);
        }

        // Attach the app title and download link
        String appTitle = MainUtils.getAppTitle();
        // The footer format receives the app title and the app download URL.
        String footer = String.format(LocalizationManager.getString("share_email_body_footer"), appTitle, Utils.getAppDownloadUrl(context));
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(footer)) {
            text = text.concat("\n\n").concat(footer);
        }

        // The subject is built even when the body is empty, and the share is sent either way.
        String subject = String.format(LocalizationManager.getString("share_email_subject"), appTitle);
        ShareUtils.share(context, text, subject);
    }

    public void onNotesClickListener() {
        if (contentValues == null) {
            return;
        }

        // ATTENDEES rows are read under the key "UUID" and SCAN rows under "uuid"; every other
        // alias uses the EntityColumns.UUID column.
        String uuid = contentValues.getAsString(EntityColumns.UUID);

        if (aliases.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES.name())) {
            uuid = contentValues.getAsString("UUID");
        } else if (aliases.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.SCAN.name())) {
            uuid = contentValues.getAsString("uuid");
        }

        onNotesClickListener(uuid);
    }

    public void onNotesClickListener(String uuid) {
        // The note screen is the entity's detail meglink with "/note" appended.
        String megLink = MeglinkUtils.getDetailViewMeglink(aliases, uuid) + "/note";

        Meglink meglink = new Meglink(megLink);
        meglink.setShowAsFullScreen(!embedded);

        FragmentLauncher.handleMeglink((Activity) context, meglink);
    }

    public void onEmailClickListener() {
        // Acts only when content values, contact detail and its email list are all present. A
        // single address opens an email directly; several addresses open a chooser dialog.
        if (!(contentValues == null || contactDetail == null || contactDetail.getEmail() == null)) {
            String megLink = MeglinkUtils.getDetailViewMeglink(aliases, uuid);
            LoggingUtils.logEvent(context, null, "export", "send_email", megLink);

            String emailAddress = contactDetail.getEmail().get(0).getAddress();
            String title = contentValues.getAsString(EntityColumns.TITLE);
            // Stays empty without a current event or its selected row, giving a subject like ":
            // Title".
            String eventName = "";
            Event event = EventsManager.getInstance().getCurrentEvent();
            if (event != null) {
                ContentValues eventCV = event.getSelectedEvent(context);
                if (eventCV != null) {
                    eventName = eventCV.getAsString(EntityColumns.NAME);
                }
            }
            if (contactDetail.getEmail().size() == 1) {
                ShareUtils.sendEmail(context, emailAddress, eventName + ": " + title);
            } else {
                ShareUtils.showMultiEmailsDialog(context, contactDetail, eventName + ": " + title);
            }
        }
    }

    public void onAddToContactsClickListener(Fragment fragment) {
        if (contactDetail == null) {
            return;
        }

        // The export is logged before the address book export starts.
        String megLink = MeglinkUtils.getDetailViewMeglink(aliases, uuid);
        LoggingUtils.logEvent(context, null, "export", "add_to_contacts", megLink);

        ShareUtils.exportToAddressBook(context, contactDetail, fragment);
    }

    public void onNavigationClickListener(Cursor bl, String boothNumber) {
        // The caller's cursor is closed at the end in every branch. More than one row opens the
        // picker with the navigation prefix, one row navigates straight away, and zero rows do
        // nothing.
        int blCount = bl.getCount();

        String megString = "meglink://navigation?origin=" + "none" + "&destination=";

        if (blCount > 1) {
            showLocationPicker(boothNumber, megString);
        } else if (blCount == 1) {

            bl.moveToFirst();

            String annotation = bl.getString(bl.getColumnIndex(EntityColumns.ANNOTATION));

            // The destination is the uuid of the map node for the row's annotation, appended after
            // "destination=".
            String megl = megString + DatabaseUtils.getNodeForAnnotation(context, annotation).getUuid();
            Meglink meglink = new Meglink(megl);
            meglink.setShowAsFullScreen(!embedded);

            FragmentLauncher.handleMeglink((Activity) context, meglink);
        }
        bl.close();
    }

    /**
     * The parameter alias shadows the field and picks the calendar fields, while the field uuid is
     * still used for the logged meglink.
     */
    public void onAddToCalendarClickListener(DatabaseEntityHelper.DatabaseEntityAliases aliases, Fragment fragment) {
        if (aliases == null) {
            return;
        }

        if (contentValues == null) {
            return;
        }

        String megLink = MeglinkUtils.getDetailViewMeglink(aliases, uuid);
        LoggingUtils.logEvent(context, null, "export", "add_to_calendar", megLink);

        Calendar start = null;
        Calendar end = null;
        String location = null;
        String description = null;

        String title = contentValues.getAsString(EntityColumns.TITLE);

        // SESSION fills start, end, location and description. BOOTH fills only the description.
        // Other aliases pass just the title, with nulls for the rest.
        switch (aliases) {
            case SESSION:
                String startTime = contentValues.getAsString(EntityColumns.SESSION.START_TIME_EPOCH);
                String endTime = contentValues.getAsString(EntityColumns.SESSION.END_TIME_EPOCH);

                start = DateTimeUtils.parseDatabaseTimeToCalendar(startTime);
                end = DateTimeUtils.parseDatabaseTimeToCalendar(endTime);

                // The session's location is taken from the ROW_BOTTOM column.
                location = contentValues.getAsString(EntityColumns.ROW_BOTTOM);
                description = getSessionExportText();
                break;

            case BOOTH:
                description = getBoothExportText();
                break;

        }

        DateTimeUtils.addToCalendar(context, start, end, title, location, description, fragment);
    }

    /**
     * Acts only for LOCATION and SESSION_LOCATION, and only when content values are set.
     */
    void showLocationInMap() {
        switch (aliases) {
            case LOCATION:
            case SESSION_LOCATION:

                if (contentValues != null) {
                    String annotation = contentValues.getAsString(EntityColumns.ANNOTATION);
                    ContentValues annotationValues = null;
                    if (!TextUtils.isEmpty(annotation)) {
                        // The annotation row is looked up to get its MAP_LOCATION uuid. An empty
                        // annotation skips the lookup, and the map is then opened with a null
                        // location uuid.
                        DBQuery queryProvider = DBQueriesProvider.getAnnotationQuery(annotation, EntityColumns.UUID, false);
                        annotationValues = queryProvider.toContentValues(context);
                    }

                    String locUuid = annotationValues != null ? annotationValues.getAsString(EntityColumns.MAP_LOCATION) : null;

                    Meglink meglink = new Meglink("meglink://maps/collection");
                    meglink.setShowAsFullScreen(!embedded);
                    MapUtils.showInMap((Activity) context, meglink, aliases, locUuid, annotation);
                }
                break;
        }
    }

    public void onShowSessionInMapClickListener(String sessionUuid) {
        // Only the first session-location row is used; no row means nothing is shown.
        DBQuery listQueryProvider = DBQueriesProvider.getSessionLocationFirstRowQuery(context, sessionUuid);
        ContentValues sessionLocationCV = listQueryProvider.toContentValues(context);

        if (sessionLocationCV == null) {
            return;
        }

        String annotation = sessionLocationCV.getAsString(EntityColumns.ANNOTATION);

        Meglink meglink = new Meglink("meglink://maps/collection");
        meglink.setShowAsFullScreen(!embedded);

        // Passes the session uuid, not a location uuid, together with the first row's annotation.
        MapUtils.showInMap((Activity) context, meglink, DatabaseEntityHelper.DatabaseEntityAliases.SESSION_LOCATION, sessionUuid, annotation);
    }

    public void onShowBoothInMapClickListener(String boothNumber) {
        // This works like onNavigationClickListener but for the map. The cursor is opened here and
        // closed at the end.
        Cursor bl = DBQueriesProvider.getBoothLocationQuery(context, boothNumber, EntityColumns.BOOTH, null).toCursor(context);

        int boothLocationCount = bl.getCount();

        // Several rows open the picker with a null prefix, which makes the picker show the chosen
        // location in the map.
        if (boothLocationCount > 1) {
            //stand in multiple locations.. user should choose one
            showLocationPicker(boothNumber, null);
        } else if (boothLocationCount == 1) {

            bl.moveToFirst();
            ContentValues cv = new ContentValues();
            // The single row is copied out so its annotation and LOCATION column can be read. The
            // LOCATION column is passed to the map as the booth-location identifier.
            DatabaseUtils.copyCursorToContentValues(bl, cv);

            String annotation = cv.getAsString(EntityColumns.ANNOTATION);
            String booth = cv.getAsString(EntityColumns.LOCATION);

            Meglink meglink = new Meglink("meglink://maps/collection");
            meglink.setShowAsFullScreen(!embedded);
            MapUtils.showInMap((Activity) context, meglink, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION, booth, annotation);
        }
        bl.close();
    }

    private void onContactDetailItemClick(MegCursorAdapter adapter, int position) {
        ContactDetailAdapter.ContactDetailItem item = (ContactDetailAdapter.ContactDetailItem) adapter.getItem(position);
        String megLink = MeglinkUtils.getDetailViewMeglink(aliases, uuid);

        // The item's value serves as the meglink for the web-type cases and as the address or
        // number for the others.
        Meglink meglink = new Meglink(item.value);

        Intent intent;

        switch (item.type) {
            case EMAIL:
                LoggingUtils.logEvent(context, null, "export", "send_email", megLink);

                // The chooser target is addressed to the tapped email only; subject and body are
                // left unset.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/html");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{item.value});

                // Store the current alias and uuid before launching the email client
                EventsManager.getEventSharedPreferences(context).edit().putString("alias", aliases.name()).putString("uuid", uuid).apply();
                ((Activity) context).startActivityForResult(intent, 0);
                break;

            case PHONE:
                String number = ShareUtils.getPhoneNumber(item.value);
                // The call is placed only when a number can be extracted from the item value.
                if (item.value != null && number != null) {
                    LoggingUtils.logEvent(context, null, "export", "phone_call", megLink);
                    ShareUtils.callPhone(context, number);
                }
                break;

            case ADDRESS:
                try {
                    LoggingUtils.logEvent(context, null, "navigation", "view_address", megLink);


                    // A geo URI with 0,0 coordinates and the encoded address as query lets the map
                    // app search the address text. Exceptions such as a missing handler activity
                    // are caught and printed.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(item.value)));

                    ((Activity) context).startActivityForResult(intent, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case FACEBOOK:
            case TWITTER:
            case INSTAGRAM:
            case LINKEDIN:
            case XING:
            case WEBSITE:
            case GOOGLE_PLUS:
            case YOUTUBE:
                // Every web and social type opens its value as a meglink.
                LoggingUtils.logEvent(context, null, "navigation", "visit_website", megLink);
                meglink.setShowAsFullScreen(!embedded);
                FragmentLauncher.handleMeglink((Activity) context, meglink);
        }
    }

    /**
     * return exhibitor share text
     */
    private String getBoothExportText() {
        // Each export getter returns null without content values, and onShareClickListener treats
        // null like empty text.
        if (contentValues == null) {
            return null;
        }

        return ShareUtils.getBoothExportData(context, contentValues, contactDetail, 0);
    }

    /**
     * return session share text
     */
    private String getSessionExportText() {
        if (contentValues == null) {
            return null;
        }

        return ShareUtils.getSessionExportData(context, contentValues, 0);
    }

    /**
     * return person share text
     */
    private String getPersonExportText() {
        if (contentValues == null) {
            return null;
        }

        return ShareUtils.getPersonExportData(contentValues, contactDetail, 0);
    }

    /**
     * return scan share text
     */
    private String getScanExportText() {
        if (contentValues == null) {
            return null;
        }
        // Scan and attendee exports also need setEntity, and the cast assumes the entity's class
        // matches the alias.
        if (entity == null) {
            return null;
        }
        return ShareUtils.getScanExportData((Scan) entity);
    }

    private String getEventNewsExportText() {
        if (contentValues == null) {
            return null;
        }
        return ShareUtils.getEventNewsExportData(context, contentValues);
    }

    private String getAttendeesExportText() {
        if (contentValues == null) {
            return null;
        }
        if (entity == null) {
            return null;
        }
        return ShareUtils.getAttendeesExportData((Attendee) entity);
    }

    private String getProductExportText() {
        if (contentValues == null) {
            return null;
        }
        return ShareUtils.getProductExportData(context, contentValues, 0);
    }

    /**
     * True creates the reminder for the field uuid, false deletes it.
     */
    private void setSessionReminder(boolean set) {
        if (set) {
            SessionReminderManager.getInstance(context).createSessionReminder(uuid);
        } else {
            SessionReminderManager.getInstance(context).deleteSessionReminder(uuid);
        }
    }

    private void updateFavoriteState(boolean favorited) {
        // favorited is the state before the toggle. For example, true logs remove_from_favorites
        // and removes the item.
        String action = !favorited ? "add_to_favorites" : "remove_from_favorites";
        String megLink = MeglinkUtils.getDetailViewMeglink(aliases, uuid);
        LoggingUtils.logEvent(context, null, "my_plan", action, megLink);

        boolean favoriting = favorited;

        if (!favoriting) {
            FavoritesManager.getInstance(context).addItemToFavorites(aliases, uuid);
        } else {
            FavoritesManager.getInstance(context).removeItemFromFavorites(aliases, uuid);
        }

        if (MapFavoritesNavigationManager.getInstance(context).canCalculateShortestPaths(aliases)) {
            // The shortest-path task receives the prior state, not the new one.
            MapFavoritesNavigationManager.getInstance(context).calculateMapFavoritesNavigationShortestPathsTask(favoriting, uuid);
        }

        Bundle bundle = new Bundle();
        bundle.putString("UUID_BUNDLE", uuid);

        // The change is broadcast as ITEM_FAVORITED_STATE_CHANGED with the uuid under UUID_BUNDLE.
        BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.ITEM_FAVORITED_STATE_CHANGED, bundle);
    }

    /**
     * Queries this booth's booth-location rows, joined to the location table for ROW_TOP, into a
     * dialog list. The prefix megString is captured for the selection callback: non-null means
     * navigate, null means show in map.
     */
    private void showLocationPicker(String boothNumber, final String megString) {
        String locations = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION);
        String bl = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION;
        queryProvider.projection = new String[]{
                bl + "._id",
                bl + "." + EntityColumns.UUID,
                bl + "." + EntityColumns.BOOTH_NUMBER,
                bl + "." + EntityColumns.ANNOTATION,
                bl + "." + EntityColumns.LOCATION,
                locations + "." + EntityColumns.ROW_TOP};

        // Escape quotes so the booth number cannot break out of the literal
        queryProvider.query = EntityColumns.BOOTH_LOCATION.BOOTH + "='" + (boothNumber != null ? boothNumber.replace("'", "''") : null) + "'";
        // The join links the booth-location LOCATION column to the location table's UUID.
        queryProvider.join = "JOIN " + locations + " ON " + EntityColumns.LOCATION + " = " + locations + "." + EntityColumns.UUID;

        final CustomSimpleCursorAdapter adapter = AdapterFactory.getLocationDialogueAdapter(context, queryProvider);

        // The lambda forwards the same adapter and prefix, so the chosen index maps back to the
        // queried rows.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> DetailViewActionListenerManager.this.onLocationChosen(adapter, megString, dialog, which);

        new AlertDialog.Builder(context).setAdapter(adapter, dialogClickListener).create().show();
    }

    /**
     * Callback fired when a location is chosen in location picker dialog
     *
     * @param adapter    Adapter (the same adapter passed to showLocationPicker)
     * @param megString  If null, then show location in map, otherwise open
     *                   the navigation meglink built from it
     * @param dialog     Dialog
     * @param which      Index of chosen location in the  adapter
     */
    private void onLocationChosen(CustomSimpleCursorAdapter adapter, String megString, DialogInterface dialog, int which) {
        // The index which positions the adapter's cursor on the chosen row; its LOCATION column
        // comes from the picker's projection.
        Cursor cursor = (Cursor) adapter.getItem(which);
        String annotation = cursor.getString(cursor.getColumnIndex(EntityColumns.ANNOTATION));
        String bnUuid = cursor.getString(cursor.getColumnIndex(EntityColumns.LOCATION));

        if (megString != null) {
            // Same destination building as the single-row branch of onNavigationClickListener.
            String megl = megString + DatabaseUtils.getNodeForAnnotation(context, annotation).getUuid();

            Meglink meglink = new Meglink(megl);
            meglink.setShowAsFullScreen(!embedded);

            FragmentLauncher.handleMeglink((Activity) context, meglink);
        } else {
            Meglink meglink = new Meglink("meglink://maps/collection");
            meglink.setShowAsFullScreen(!embedded);

            MapUtils.showInMap((Activity) context, meglink, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION, bnUuid, annotation);
        }
    }
}
