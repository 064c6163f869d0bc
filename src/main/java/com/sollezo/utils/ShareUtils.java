/*
 * Builds share and export text for event data (documents, notes, people, products, brands,
 * sessions, booths, scans, attendees and news) and hands text, phone numbers, email addresses and
 * contact details to other apps through intents. The export builders read rows from the event and
 * user databases, close each cursor they open, and join fields with ", ". Most of them return HTML
 * fragments (<P>, <b>, &nbsp;, <h3>), which sendEmail renders with Html.fromHtml. The news and
 * note builders return plain text with newlines instead. Every launcher casts its Context to
 * Activity, so callers must pass an Activity.
 */
package com.sollezo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.sollezo.LocalizationManager;
import com.sollezo.database.ContactDetail;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.Email;
import com.sollezo.database.Phone;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.detailview.DetailViewSectionQueryFactory;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.Note;
import com.sollezo.favorites.NotesManager;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.news.NewsRSSUtils;
import com.sollezo.scan.ScansExportManager;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.user_database.UserDatabaseQueries;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Utility class that manages data formatting and sharing
 */
public class ShareUtils {

    /**
     * Turns a space-separated list of document UUIDs into a localized "Documents:" block with one
     * "\n - url" line for each document that has a shareable URL. A null input returns null. If no
     * URL is found, the result is "" and the header is left out, so callers can check for
     * emptiness to decide whether to append the block.
     */
    public static String getDocumentsShareText(Context context, String documentsString) {
        if (documentsString == null) return null;
        // Splitting "a  b" on single spaces gives "a", "" and "b". The empty token is skipped by
        // the check below.
        String[] documentArray = documentsString.split(" "); // documents are separated by spaces
        String documentsData = "";
        for (String documentUUIDStr : documentArray) {
            if (!TextUtils.isEmpty(documentUUIDStr)) {
                String documentURL = DocumentUtils.getShareableFileUrl(context, documentUUIDStr);
                if (!TextUtils.isEmpty(documentURL)) {
                    // Each URL is prefixed with "\n - ", so the block's first line break comes
                    // from the first entry rather than from the header.
                    documentsData = documentsData.concat("\n - ").concat(documentURL);
                }
            }
        }
        // The header goes on only when at least one URL was collected. The result then reads
        // "<Documents>:\n\n - url1\n - url2\n".
        if (!TextUtils.isEmpty(documentsData)) {
            documentsData = LocalizationManager.getString("documents").concat(":").concat("\n").concat(documentsData).concat("\n");
        }
        return documentsData;
    }

    /**
     * Looks up the note attached to the given entity and UUID through NotesManager. It returns the
     * title and body, each followed by a newline and each omitted when empty. If there is no note,
     * or both fields are empty, the result is "". The scan and attendee exporters rely on that
     * empty result to skip the note block.
     */
    public static String getNoteShareText(Context context, DatabaseEntityHelper.DatabaseEntityAliases type, String elementUUID) {
        Note note = NotesManager.getInstance(context).getNoteForItem(type, elementUUID);
        if (note == null) return "";
        String title = note.getTitle();
        String body = note.getBody();
        String data = "";
        data.concat("\n");
        // If the title is "Call back" and the body is empty, this returns "Call back\n".
        if (!TextUtils.isEmpty(title))
            data = data.concat(title).concat("\n");
        if (!TextUtils.isEmpty(body))
            data = data.concat(body).concat("\n");
        return data;
    }

    /**
     * A position of 0 means an unnumbered entry. Any other value adds a bold prefix, e.g. 3 gives
     * "<P> &nbsp;&nbsp;&nbsp;<b>3.</b> ". The same convention applies to the other export
     * builders.
     */
    public static String getPersonExportData(ContentValues personValues, ContactDetail contactDetail, int position) {
        // The layout is [numbered prefix][name and/or job position][contact details]. The contact
        // text already starts with ", ", so it can follow the name directly.
        StringBuilder personData = new StringBuilder();
        if (position != 0) {
            personData.append("<P>").append(" &nbsp;&nbsp;&nbsp;").append("<b>").append(position).append(".</b> ");
        }

        String fullName = personValues.getAsString(EntityColumns.FULL_NAME);
        String position1 = personValues.getAsString(EntityColumns.POSITION);

        // The three branches cover each non-empty combination. If both values are empty, nothing
        // is written between the prefix and the contact details.
        if (!TextUtils.isEmpty(fullName) && !TextUtils.isEmpty(position1)) {
            personData.append(fullName).append(", ").append(position1);
        } else if (TextUtils.isEmpty(fullName) && !TextUtils.isEmpty(position1)) {
            personData.append(position1);
        } else if (!TextUtils.isEmpty(fullName) && TextUtils.isEmpty(position1)) {
            personData.append(fullName);
        }

        // A null ContactDetail makes the builder return null. TextUtils.isEmpty treats null as
        // empty, so nothing is appended in that case.
        String contactInfo = buildContactDetailsText(contactDetail);
        if (!TextUtils.isEmpty(contactInfo)) {
            personData.append(contactInfo);
        }
        return personData.toString();
    }

    /**
     * Writes the product title, then ", <booth title>" when the product references a booth that
     * exists in the database. Each early return keeps the text built so far.
     */
    public static String getProductExportData(Context context, final ContentValues productValues, int position) {
        StringBuilder productData = new StringBuilder();
        if (position != 0) {
            productData.append("<P>").append(" &nbsp;&nbsp;&nbsp;").append("<b>").append(position).append(".</b> ");
        }

        // The title is appended unconditionally, so a missing title shows up as the literal text
        // "null" in the output.
        String productName = productValues.getAsString(EntityColumns.TITLE);
        productData.append(productName);

        final String boothUUID = productValues.getAsString(EntityColumns.PRODUCT.BOOTH);

        // Without a booth UUID, no query is made and the result is just the numbered title.
        if (TextUtils.isEmpty(boothUUID)) return productData.toString();

        // The booth is looked up by matching its UUID column. Only the first row is read, and the
        // cursor is closed on every path after it has been obtained.
        Cursor cursor = DBQueriesProvider.getBoothQuery(context, boothUUID, EntityColumns.UUID).toCursor(context);
        if (cursor == null)
            return productData.toString();

        if (!cursor.moveToFirst() || cursor.getCount() == 0) {
            cursor.close();
            return productData.toString();
        }

        String boothName = cursor.getString(cursor.getColumnIndex(EntityColumns.TITLE));
        if (!TextUtils.isEmpty(boothName))
            productData.append(", ").append(boothName);

        cursor.close();

        return productData.toString();
    }

    /**
     * Reads the brand from the caller's cursor, which must already sit on the brand row. The
     * cursor is neither moved nor closed here, so the caller keeps ownership of it. The numbered
     * prefix is always written, even for position 0, unlike the other builders.
     */
    public static String getBrandsExportData(Context context, final Cursor cursor, int position) {
        StringBuilder data = new StringBuilder();

        String brandName = cursor.getString(cursor.getColumnIndex(EntityColumns.TITLE));
        data.append("<P>").append(" &nbsp;&nbsp;&nbsp;").append("<b>").append(position).append(".</b> ");
        data.append(brandName);

        String brandUUID = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
        // Fetches every booth linked to this brand. The loop below appends each booth's title
        // followed by " <P> ".
        Cursor boothCursor = DBQueriesProvider.getBoothsForBrandQuery(context, brandUUID).toCursor(context);

        if (boothCursor == null) return data.toString();
        // An empty booth cursor is closed and the brand line is returned without any booth names.
        if (!boothCursor.moveToFirst()) {
            boothCursor.close();
            return data.toString();
        }

        try {
            // moveToFirst only served as the emptiness test. Rewinding to -1 lets the
            // while(moveToNext) loop start again at the first booth.
            boothCursor.moveToPosition(-1);
            while (boothCursor.moveToNext()) {
                // Copying the row into ContentValues lets the title be read by column name, using
                // the same helper as the booth exporter.
                ContentValues values = new ContentValues();
                DatabaseUtils.copyCursorToContentValues(boothCursor, values);
                String boothName = values.getAsString(EntityColumns.TITLE);
                // The booth title is appended right after the previous text with no comma. The "
                // <P> " after it is what separates one booth from the next.
                data.append(boothName);
                data.append(" ").append("<P>").append(" ");
            }
        } catch (Exception e) {
            // An exception while walking the booths is only logged. The text collected up to that
            // point is still returned, and the cursor is closed below.
            e.printStackTrace();
        }
        boothCursor.close();

        return data.toString();
    }

    /**
     * Produces "Title, date, start - end, location" and then a new line for each related person,
     * with the person's category in parentheses. Each part is optional except the title. Three
     * separate queries are made, for the location, the related-people provider and the people
     * rows.
     */
    public static String getSessionExportData(Context context, final ContentValues sessionValues, int position) {
        StringBuilder sessionData = new StringBuilder();
        if (position != 0) {
            sessionData.append("<P>").append(" &nbsp;&nbsp;&nbsp;").append("<b>").append(position).append(".</b> ");
        }

        String sessionName = sessionValues.getAsString(EntityColumns.TITLE);
        sessionData.append(sessionName);

        String startTime = sessionValues.getAsString(EntityColumns.SESSION.START_TIME_EPOCH);
        String endTime = sessionValues.getAsString(EntityColumns.SESSION.END_TIME_EPOCH);

        // Date and times appear only when both epoch strings are present. The date comes from the
        // start time alone, so a session that crosses midnight shows only its start day.
        if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
            Calendar startCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(startTime);
            Calendar endCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(endTime);

            // getFormattedTime is called with false for both ends. An example result is "Keynote,
            // <date>, 09:00 - 10:00".
            String sessionDate = DateTimeUtils.getFormattedDate(context, startCalendar.getTimeInMillis());
            String startTimeStr = DateTimeUtils.getFormattedTime(context, startCalendar, false);
            String endTimeStr = DateTimeUtils.getFormattedTime(context, endCalendar, false);
            sessionData.append(", ").append(sessionDate).append(", ").append(startTimeStr).append(" - ").append(endTimeStr);
        }

        // Returning here also skips the related-people section, so a session without a location
        // lists no speakers.
        final String locationUuid = sessionValues.getAsString(EntityColumns.LOCATION);
        if (TextUtils.isEmpty(locationUuid)) return sessionData.toString();

        // The location's display name is read from the ROW_TOP column of the first row this query
        // returns.
        Cursor cursor = DBQueriesProvider.getLocationFirstRowQuery(context, locationUuid, EntityColumns.UUID, true).toCursor(context);
        if (cursor != null) {
            if (!cursor.moveToFirst() || cursor.getCount() == 0) {
                cursor.close();
            } else {
                String locationName = cursor.getString(cursor.getColumnIndex(EntityColumns.ROW_TOP));
                if (!TextUtils.isEmpty(locationName))
                    sessionData.append(", ").append(locationName);

                cursor.close();
            }
        }

        // The related-people query is built from the same provider as the session detail screen's
        // people section. A null provider means that section does not exist for this session, and
        // nothing is added.
        String sessionUUID = sessionValues.getAsString(EntityColumns.UUID);
        ListQueryProvider peopleProvider = DetailViewSectionQueryFactory.getQueryProviderForRelatedPeopleSection(context, DatabaseEntityHelper.DatabaseEntityAliases.SESSION, sessionUUID);
        if (peopleProvider != null) {
            // The null arguments are passed straight to getQueryForListQueryProvider. Whatever
            // rows it returns are listed in cursor order.
            Cursor personCursor = DBQueriesProvider.getQueryForListQueryProvider(context, peopleProvider, null, null).toCursor(context);
            if (personCursor != null) {
                if (!personCursor.moveToFirst() || personCursor.getCount() == 0) {
                    personCursor.close();
                } else {
                    // Each person starts with ", \n" so they appear on a new line. The category is
                    // localized and appended even when that row has no name.
                    do {
                        String name = personCursor.getString(personCursor.getColumnIndex(EntityColumns.FULL_NAME));
                        if (!TextUtils.isEmpty(name))
                            sessionData.append(", ").append("\n").append(name);

                        String category = personCursor.getString(personCursor.getColumnIndex(EntityColumns.CATEGORY));
                        if (!TextUtils.isEmpty(category))
                            sessionData.append(" (").append(LocalizationManager.getString(category)).append(")");
                    } while (personCursor.moveToNext());
                    personCursor.close();
                }
            }
        }
        return sessionData.toString();
    }

    /**
     * Produces "Title, booth number, location name" followed by the booth's contact details. The
     * location name is only looked up when a booth number exists, because both come from the same
     * booth-location row.
     */
    public static String getBoothExportData(Context context, final ContentValues boothValues, ContactDetail contactDetail, int position) {
        StringBuilder boothData = new StringBuilder();
        if (position != 0) {
            boothData.append("<P>").append(" &nbsp;&nbsp;&nbsp;").append("<b>").append(position).append(".</b> ");
        }

        String boothName = boothValues.getAsString(EntityColumns.TITLE);
        boothData.append(boothName);
        // The UUID is the key for the booth-location query below.
        String uuid = boothValues.getAsString(EntityColumns.UUID);

        // With no UUID, the numbered title is returned alone, and the contact details are skipped
        // as well.
        if (TextUtils.isEmpty(uuid)) {
            return boothData.toString();
        }

        // Booth-location rows are matched on their BOOTH column using this booth's UUID. Only the
        // first match is used.
        Cursor cursor = DBQueriesProvider.getBoothLocationQuery(context, uuid, EntityColumns.BOOTH, null).toCursor(context);
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            ContentValues contentValues = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
            String boothNumber = contentValues.getAsString(EntityColumns.BOOTH_NUMBER);
            if (!TextUtils.isEmpty(boothNumber)) {
                boothData.append(", ").append(boothNumber);
                // The location reference comes from the booth-location row, not from the booth
                // itself. It is resolved to a name through the same first-row query the session
                // exporter uses.
                if (!TextUtils.isEmpty(contentValues.getAsString(EntityColumns.LOCATION))) {
                    Cursor locationCursor = DBQueriesProvider.getLocationFirstRowQuery(context, contentValues.getAsString(EntityColumns.LOCATION), EntityColumns.UUID, true).toCursor(context);
                    if (locationCursor != null && locationCursor.moveToFirst() && locationCursor.getCount() > 0) {
                        String locationName = locationCursor.getString(locationCursor.getColumnIndex(EntityColumns.ROW_TOP));
                        if (!TextUtils.isEmpty(locationName)) {
                            boothData.append(", ").append(locationName);
                        }
                    }
                    if (locationCursor != null) {
                        locationCursor.close();
                    }
                }
            }
        }
        // The outer cursor stays open while the nested location lookup runs. It is closed here,
        // which covers both the matched and the unmatched case.
        if (cursor != null) cursor.close();

        // The contact text begins with ", ", so it continues the same line as the booth and
        // location parts.
        String contactInfo = buildContactDetailsText(contactDetail);
        if (!TextUtils.isEmpty(contactInfo)) {
            boothData.append(contactInfo);
        }
        return boothData.toString();
    }

    /**
     * Reads the document title and UUID from the caller's cursor at its current row and leaves the
     * cursor open. The entry is written only when a shareable URL exists. Otherwise the method
     * returns "" and the caller's numbering still advances.
     */
    public static String getDocumentExportData(Context context, final Cursor cursor, int position) {
        StringBuilder data = new StringBuilder();

        String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
        String downloadURL = DocumentUtils.getShareableFileUrl(context, uuid);

        if (!TextUtils.isEmpty(downloadURL)) {
            String name = cursor.getString(cursor.getColumnIndex(EntityColumns.TITLE));
            data.append("<P>").append(" &nbsp;&nbsp;&nbsp;").append("<b>").append(position).append(".</b> ");
            data.append(name);
            // The two <P> tags followed by six &nbsp; put the URL on its own indented line, deeper
            // than the numbered title.
            data.append("<P>").append("<P>").append(" &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
            data.append(downloadURL);
        }
        return data.toString();
    }

    /**
     * Builds the scans section from the user database's scan table, filtered by the caller's query
     * string. It writes an <h3> header with the localized section name, then a numbered entry for
     * each row with the scan's fields. When a note exists, an indented "Note:" block follows. An
     * empty or missing cursor yields "" with no header.
     */
    public static String getScansExportData(Context context, String query) {
        String section = getSectionNameForEntity(DatabaseEntityHelper.DatabaseEntityAliases.SCAN);

        StringBuilder data = new StringBuilder();

        Cursor cursor = UserDatabaseQueries.getInstance(context).retrieveCursorForQuery("scan", query);
        if (cursor == null) return data.toString();
        if (!cursor.moveToFirst()) {
            cursor.close();
            return data.toString();
        }

        // The header is written only after at least one row is confirmed, so an empty section adds
        // nothing to the export.
        data.append("<br>");
        data.append("<h3>").append(LocalizationManager.getString(section)).append("</h3>");
        data.append("\n");

        // The position counts cursor rows, not written entries. If the scan for row 2 cannot be
        // loaded, the output jumps from "1." to "3.".
        int position = 0;
        cursor.moveToFirst();

        do {
            position++;
            final String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String scanData = "";
            String noteData = "";
            // A row with an empty UUID writes nothing, but its number is still used up.
            if (!TextUtils.isEmpty(uuid)) {
                Scan scan = ScansQueries.getInstance(context).retrieveScanWithDetails(uuid);
                if (scan != null) {
                    // The numbered prefix is only written when the scan loads. A note can still be
                    // added when the scan is missing, and it then has no number in front of it.
                    data.append("<P>").append(" &nbsp;&nbsp;&nbsp;").append("<b>").append(position).append(".</b> ");
                    scanData = getScanExportData(scan);
                    data.append(scanData);
                }

                // The note is plain text with newlines. It is embedded in HTML, so once it is
                // rendered its line breaks fold into spaces.
                noteData = getNoteShareText(context, DatabaseEntityHelper.DatabaseEntityAliases.SCAN, uuid);
                if (!TextUtils.isEmpty(noteData)) {
                    String firstPart = LocalizationManager.getString("note");
                    firstPart = firstPart.concat(":").concat("\n");
                    noteData = firstPart.concat(noteData);
                    data.append("<P>").append(" &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                    data.append(noteData);
                }


            }
        } while (cursor.moveToNext());

        cursor.close();

        return data.toString();
    }

    /**
     * Writes the scan's full name, then each non-empty value in the order of
     * ScansExportManager.scanExportKeys, all separated by ", ". Changing that key array changes
     * both which columns appear and their order.
     */
    public static String getScanExportData(Scan scan) {
        StringBuilder data = new StringBuilder();
        data.append(scan.getScanFullName());
        String[] keysForValues = ScansExportManager.scanExportKeys;
        for (String key : keysForValues) {
            String value = scan.getTextForScanKey(key);
            if (!TextUtils.isEmpty(value))
                data.append(", ").append(value);
        }
        return data.toString();
    }

    /**
     * Formats a news item as plain text rather than HTML, in the order title, date, description,
     * link and enclosure URL. Empty parts are skipped. A null item returns null.
     */
    public static String getEventNewsExportData(Context context, ContentValues newsItem) {
        if (newsItem == null) return null;
        StringBuilder newsData = new StringBuilder();
        String title = newsItem.getAsString(EntityColumns.TITLE);
        String description = newsItem.getAsString(EntityColumns.DESCRIPTION);
        // The raw publication date is converted to display form by NewsRSSUtils. An empty result
        // leaves out the date line.
        String date = NewsRSSUtils.getRssNewsDisplayDateAndTime(context, newsItem.getAsString(EntityColumns.PUB_DATE));
        String link = newsItem.getAsString(EntityColumns.LINK);
        String enclosure = newsItem.getAsString(EntityColumns.ENCLOSURE_URL);

        // Only the title is followed by a single newline. Every later part is followed by a blank
        // line, so the date sits directly under the title.
        if (!TextUtils.isEmpty(title)) {
            newsData.append(title).append("\n");
        }
        if (!TextUtils.isEmpty(date)) {
            newsData.append(date).append("\n\n");
        }
        if (!TextUtils.isEmpty(description)) {
            newsData.append(description).append("\n\n");
        }
        if (!TextUtils.isEmpty(link)) {
            newsData.append(link).append("\n\n");
        }
        if (!TextUtils.isEmpty(enclosure)) {
            newsData.append(enclosure).append("\n\n");
        }
        return newsData.toString();
    }

    /**
     * Joins an attendee's name with each non-empty field, separated by ", ", in this order:
     * position, company, email, phone, each website, Xing, Instagram, YouTube and LinkedIn.
     */
    public static String getAttendeesExportData(Attendee attendee) {
        StringBuilder attendeeData = new StringBuilder();

        // The full name is appended unconditionally, so the line always starts with it even when
        // the other fields are empty.
        attendeeData.append(attendee.getAttendeeFullName());

        if (!TextUtils.isEmpty(attendee.getPosition())) {
            attendeeData.append(", ").append(attendee.getPosition());
        }

        if (!TextUtils.isEmpty(attendee.getCompany())) {
            attendeeData.append(", ").append(attendee.getCompany());
        }

        if (!TextUtils.isEmpty(attendee.getEmail())) {
            attendeeData.append(", ").append(attendee.getEmail());
        }

        if (!TextUtils.isEmpty(attendee.getPhone())) {
            attendeeData.append(", ").append(attendee.getPhone());
        }

        // Each website is checked on its own, so empty entries in the list add no separator.
        for (String webSite : attendee.getWebSites()) {
            if (!TextUtils.isEmpty(webSite)) {
                attendeeData.append(", ").append(webSite);
            }
        }
        if (!TextUtils.isEmpty(attendee.getXing())) {
            attendeeData.append(", ").append(attendee.getXing());
        }
        if (!TextUtils.isEmpty(attendee.getInstagram())) {
            attendeeData.append(", ").append(attendee.getInstagram());
        }
        if (!TextUtils.isEmpty(attendee.getYoutube())) {
            attendeeData.append(", ").append(attendee.getYoutube());
        }
        if (!TextUtils.isEmpty(attendee.getLinkedIn())) {
            attendeeData.append(", ").append(attendee.getLinkedIn());
        }

        return attendeeData.toString();
    }

    /**
     * Mirrors getScansExportData for the attendee table. It writes a localized <h3> header,
     * numbered entries that count every cursor row, and an indented "Note:" block after each
     * attendee that has a note.
     */
    public static String getAttendeesExportData(Context context, String query) {
        String section = getSectionNameForEntity(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);
        StringBuilder data = new StringBuilder();
        Cursor cursor = UserDatabaseQueries.getInstance(context).retrieveCursorForQuery("ATTENDEES", query);
        if (cursor == null) return data.toString();
        if (!cursor.moveToFirst()) {
            cursor.close();
            return data.toString();
        }
        data.append("<br>");
        data.append("<h3>").append(LocalizationManager.getString(section)).append("</h3>");
        data.append("\n");
        // As with scans, the position advances for rows whose attendee cannot be loaded, which
        // leaves gaps in the numbering.
        int position = 0;
        cursor.moveToFirst();
        do {
            position++;
            // This table is read through an upper-case "UUID" column name, while the scan exporter
            // reads "uuid".
            final String uuid = cursor.getString(cursor.getColumnIndex("UUID"));
            String attendeesData = "";
            String noteData = "";
            if (!TextUtils.isEmpty(uuid)) {
                Attendee attendee = AttendeeQueries.getInstance(context).retrieveAttendeeWithDetails(uuid);
                if (attendee != null) {
                    data.append("<P>").append(" &nbsp;&nbsp;&nbsp;").append("<b>").append(position).append(".</b> ");
                    attendeesData = getAttendeesExportData(attendee);
                    data.append(attendeesData);
                }

                noteData = getNoteShareText(context, DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, uuid);
                if (!TextUtils.isEmpty(noteData)) {
                    String firstPart = LocalizationManager.getString("note");
                    firstPart = firstPart.concat(":").concat("\n");
                    noteData = firstPart.concat(noteData);
                    data.append("<P>").append(" &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                    data.append(noteData);
                }
            }
        } while (cursor.moveToNext());

        cursor.close();

        return data.toString();
    }

    /**
     * Maps an entity alias to the localization key of its section title. The exporters pass the
     * result to LocalizationManager.getString. Any alias not listed here returns null.
     */
    public static String getSectionNameForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity) {
        String section = null;
        switch (entity) {
            case SESSION:
                section = "menu_section_your_event_sessions";
                break;
            case BOOTH:
                section = "menu_section_your_event_exhibitors";
                break;
            case PERSON:
                section = "menu_section_meg_persons";
                break;
            case BRAND:
                section = "menu_section_your_event_brands";
                break;
            case PRODUCT:
                section = "menu_section_your_event_products";
                break;
            case DOCUMENT:
                section = "menu_section_your_event_documents";
                break;
            case SCAN:
                section = "scans";
                break;
            case ATTENDEES:
                section = "menu_section_networking_attendees";
                break;
        }
        return section;
    }

    /**
     * Formats address parts, phone numbers, email addresses, websites and social links as a single
     * string in which every part starts with ", ". It can therefore be appended directly after a
     * name or title. A null detail returns null, and a detail with no values returns "".
     */
    private static String buildContactDetailsText(ContactDetail contactDetail) {
        if (contactDetail == null) return null;
        StringBuilder  contactDetailsBuilder = new StringBuilder();

        // Address
        if (contactDetail.getAddress() != null && !TextUtils.isEmpty(contactDetail.getAddress()))
            contactDetailsBuilder.append(", ").append(contactDetail.getAddress());

        // City, zip code and country follow the street in that order, so the result reads like ",
        // Main St 1, Berlin, 10115, Germany".
        if (contactDetail.getCity() != null && !TextUtils.isEmpty(contactDetail.getCity()))
            contactDetailsBuilder.append(", ").append(contactDetail.getCity());

        if (contactDetail.getZip() != null && !TextUtils.isEmpty(contactDetail.getZip()))
            contactDetailsBuilder.append(", ").append(contactDetail.getZip());

        if (contactDetail.getCountry() != null && !TextUtils.isEmpty(contactDetail.getCountry()))
            contactDetailsBuilder.append(", ").append(contactDetail.getCountry());


        // Contact
        if (contactDetail.getPhones() != null &&  contactDetail.getPhones().size() > 0) {
            // Phone numbers are added in list order, and entries with an empty number are skipped.
            for (Phone phone : contactDetail.getPhones()) {
                if (!TextUtils.isEmpty(phone.getNumber()))
                    contactDetailsBuilder.append(", ").append(phone.getNumber());
            }
        }

        if (contactDetail.getEmail() != null && contactDetail.getEmail().size() > 0) {
            for (Email email : contactDetail.getEmail()) {
                if (!TextUtils.isEmpty(email.getAddress())) {
                    contactDetailsBuilder.append(", ").append(email.getAddress());
                }
            }
        }

        // Web
        if (contactDetail.getWebSites() != null && contactDetail.getWebSites().size() > 0) {
            for (String webSite : contactDetail.getWebSites()) {
                if (!TextUtils.isEmpty(webSite)) {
                    contactDetailsBuilder.append(", ").append(webSite);
                }
            }
        }

        // The social links are tested only against null, so an empty string still adds a bare ",
        // ".
        if (contactDetail.getFacebook() != null) {
            contactDetailsBuilder.append(", ").append(contactDetail.getFacebook());
        }
        if (contactDetail.getXing() != null) {
            contactDetailsBuilder.append(", ").append(contactDetail.getXing());
        }
        if (contactDetail.getLinkedIn() != null) {
            contactDetailsBuilder.append(", ").append(contactDetail.getLinkedIn());
        }
        if (contactDetail.getInstagram() != null) {
            contactDetailsBuilder.append(", ").append(contactDetail.getInstagram());
        }
        if (contactDetail.getYoutube() != null) {
            contactDetailsBuilder.append(", ").append(contactDetail.getYoutube());
        }
        if (contactDetail.getTwitter() != null) {
            contactDetailsBuilder.append(", ").append(contactDetail.getTwitter());
        }
        if (contactDetail.getGooglePlus() != null) {
            contactDetailsBuilder.append(", ").append(contactDetail.getGooglePlus());
        }
        // The string is returned whether or not anything was appended, so callers test it with
        // TextUtils.isEmpty.
        return contactDetailsBuilder.toString();
    }

    /* ----------- Methods for sharing given text ------------------- */
    public static void share(Context context, String textBody, String emailSubject) {
        // Opens the system chooser for a plain-text ACTION_SEND. When no subject is given, the
        // name of the current event is used, or "" if there is no current event. The chooser is
        // started for a result with request code 0 from the given Context cast to Activity. A null
        // body returns without doing anything.
        if (textBody == null) return;
        String bodyText = textBody;
        String subject = emailSubject;

        // An explicit empty subject is kept as is. Only null triggers the fallback to the event
        // name.
        if (subject == null) {
            Event event = EventsManager.getInstance().getCurrentEvent();
            if (event != null)
                subject = event.getSelectedEvent(context).getAsString(EntityColumns.NAME);
            else
                subject = "";
        }

        // The text is sent as given. Any HTML markup in it stays literal, unlike in sendEmail.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, bodyText);
        ((Activity) context).startActivityForResult(Intent.createChooser(intent, "Share via"), 0);
    }

    /**
     * Reports whether the string matches Android's Patterns.PHONE expression. Empty input and any
     * exception both give false.
     */
    private static boolean isPhoneNumber(String phoneNumber) {
        boolean isPhoneNumber = false;
        try {
            if(!(TextUtils.isEmpty(phoneNumber)))
                isPhoneNumber= Patterns.PHONE.matcher(phoneNumber).matches();
        } catch (Exception ignored) { }
        return isPhoneNumber;
    }

    /**
     * Opens the dialer prefilled with the number normalized by getPhoneNumber. Every failure is
     * caught and only logged, including a Context that is not an Activity and a missing dialer
     * app.
     */
    public static void callPhone(Context ctx, String phone) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(getPhoneNumber(phone)));
            ((Activity) ctx).startActivityForResult(intent, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a raw phone string into a "tel:" URI string. It trims a trailing slash, removes
     * spaces, and either rewrites a "phone:" or "call:" scheme to "tel" or adds "tel:" in front.
     * All slashes are removed at the end. A null input returns null.
     */
    public static String getPhoneNumber(String number) {
        String phoneNumber = number;
        if (phoneNumber == null) return phoneNumber;

        // Formatting is applied only when the string does not already match the phone pattern. If
        // formatNumber returns null, the original string is kept by the check below.
        try {
            if (!(isPhoneNumber(phoneNumber)))
                phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (phoneNumber != null)
            number = phoneNumber;


        // An empty string makes the substring call throw. The exception is caught, the steps below
        // it are skipped, and "" passes through to the final replaceAll.
        try {
            String last = number.substring(number.length() - 1, number.length());
            if (last.equals("/"))
                number = number.substring(0, number.length() - 1);

            // Spaces are removed before the prefix checks. For example, "tel/0123 456/" becomes
            // "tel/0123456" once the trailing slash has been trimmed.
            number = number.replace(" ", "");

            if (!(number.contains("tel:") || number.contains("call:") || number.contains("phone:"))) {
                // A "tel/", "call/" or "phone/" form keeps everything from the last slash on.
                // "tel/0123456" becomes "tel:/0123456", and the final replaceAll turns that into
                // "tel:0123456".
                if (number.contains("tel/") || number.contains("call/") || number.contains("phone/")) {
                    number = number.substring(number.lastIndexOf("/"), number.length());
                    number = "tel:" + number;
                } else {
                    number = "tel:" + number;
                }

            } else {
                // normalize "phone:" and "call:" prefixes to "tel"
                String prefix = number.substring(0, number.indexOf(":"));
                // String.replace changes every occurrence of the prefix, not only the leading one.
                // "phone:555" becomes "tel:555", and a "tel:" input is left as it was.
                number = number.replace(prefix, "tel");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Remove slash ('/') characters from link
        return number.replaceAll("/", "");
    }

    /**
     * Sends an email with only a recipient and a subject. Any exception from the full overload is
     * logged instead of being passed on.
     */
    public static void sendEmail(Context context, String recipient, String subject) {
        try {
            sendEmail(context, recipient, subject, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts an email intent for one recipient. It removes a scheme such as "mailto:" from the
     * address, renders the HTML body, and attaches zero, one or several URIs. If no app can handle
     * the intent, a localized toast is shown instead.
     */
    public static void sendEmail(Context context, String recipient, String subject, String body,
                                 ArrayList<Uri> multipleAttachmentURIs) {
        if ((recipient != null) && recipient.contains(":")) {
            int endIndex = recipient.indexOf(":");
            String prefix = recipient.substring(0, endIndex+1);
            recipient = recipient.replace(prefix, "");
            recipient = recipient.trim();
        }

        Intent intent;
        // If multiple attachments, we need to send multiple
        if (multipleAttachmentURIs != null && multipleAttachmentURIs.size() > 1) {
            // Two or more attachments need ACTION_SEND_MULTIPLE with an array-list extra. A single
            // attachment uses ACTION_SEND with a single Uri.
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        } else {
            intent = new Intent(Intent.ACTION_SEND);
        }

        intent.setType("text/plain");
        // EXTRA_EMAIL expects an array, so the single recipient is wrapped in one. A null
        // recipient gives an array holding null.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) {
            // The export builders produce <P>, <b> and &nbsp; markup. Html.fromHtml turns it into
            // styled text instead of literal tags.
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        }

        // The size checks here must stay in line with the action choice above. A single Uri sent
        // with ACTION_SEND_MULTIPLE, or a list sent with ACTION_SEND, would not match what the
        // receiving app expects.
        if (multipleAttachmentURIs != null && multipleAttachmentURIs.size() > 0) {
            if (multipleAttachmentURIs.size() == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, multipleAttachmentURIs.get(0));
            } else {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, multipleAttachmentURIs);
            }
        }
        try {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ((Activity) context).startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught here. Other failures, such as a Context
            // that is not an Activity, reach the caller, and the three-argument overload logs
            // them.
            Toast.makeText(context, LocalizationManager.getString("compatible_application_not_found"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a dialog listing the contact's email addresses. Tapping one starts sendEmail with that
     * address and appName as the subject. The dialog is shown only while the Activity is not
     * finishing.
     */
    public static void showMultiEmailsDialog(final Context context, ContactDetail contactDetail, final String appName) {
        // The adapter is backed directly by contactDetail.getEmail(). It uses the two-line system
        // layout, with text1 for the email type and text2 for the address.
        final ArrayAdapter<Email> emailArrayAdapter = new ArrayAdapter<Email>(
                context,
                android.R.layout.simple_list_item_2,
                android.R.id.text1,
                contactDetail.getEmail()) {

            @NonNull
            @Override
            public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
                // super.getView fills text1 with the item's toString(). That text stays in place
                // when the type is null.
                View itemView = super.getView(position, convertView, parent);
                Email email = getItem(position);
                if (email == null) return itemView;
                // The text is set to black explicitly, so the rows stay readable whatever the
                // dialog theme's default text color is.
                if (email.getType() != null) {
                    ((TextView) itemView.findViewById(android.R.id.text1)).setText(email.getType());
                    ((TextView) itemView.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
                }
                if (email.getAddress() != null) {
                    ((TextView) itemView.findViewById(android.R.id.text2)).setText(email.getAddress());
                    ((TextView) itemView.findViewById(android.R.id.text2)).setTextColor(Color.BLACK);
                }
                return itemView;
            }
        };

        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(LocalizationManager.getString("email"))
                .setAdapter(emailArrayAdapter, (dialog, which) -> sendEmailForDialogSelection(emailArrayAdapter, context, appName, dialog, which))
                .create();
        // Calling show() on a finishing Activity can fail with a window error, which this check
        // avoids.
        if (alert != null && !alert.isShowing() && !((Activity)context).isFinishing()) {
            alert.show();
        }
    }
    /**
     * Handles a tap in the email dialog. The position from the click listener selects the Email in
     * the adapter, and a null adapter or item is ignored.
     */
    private static void sendEmailForDialogSelection(ArrayAdapter<Email> emailArrayAdapter,
                                                    Context ctx, String appName,
                                                    DialogInterface dialog, int which) {
        if (emailArrayAdapter == null) return;
        if (emailArrayAdapter.getItem(which) == null) return;
        // No body or attachments are passed, so the compose screen opens with only the recipient
        // and subject filled in.
        String recipient = emailArrayAdapter.getItem(which).getAddress();
        sendEmail(ctx, recipient, appName);
    }

    /**
     * Opens the system contacts screen to insert a new contact or edit an existing one, prefilled
     * from the ContactDetail. It returns without doing anything when AndroidPermissionsUtils
     * reports that the write-contacts permission is not granted.
     */
    public static void exportToAddressBook(Context context, ContactDetail contactDetail, Fragment fragment) {
        if (!AndroidPermissionsUtils.isWriteContactsPermissionGranted(context, fragment))
            return;
        // ACTION_INSERT_OR_EDIT with the contact item type lets the user pick an existing contact
        // to merge into, or create a new one.
        Intent addContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        addContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

        // Names
        if (!TextUtils.isEmpty(contactDetail.getTitle()))
            addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, contactDetail.getTitle());
        if (!TextUtils.isEmpty(contactDetail.getCompany()))
            addContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, contactDetail.getCompany());

        // Each ContentValues entry becomes one data row of the contact, and its MIMETYPE decides
        // what kind of row it is. Insert.DATA carries them all in list order.
        ArrayList<ContentValues> contentValues = new ArrayList<>();

        // Phones
        if (contactDetail.getPhones() != null && contactDetail.getPhones().size() > 0) {
            for (Phone phone : contactDetail.getPhones()) {
                ContentValues contactRow = new ContentValues();
                contactRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                // TYPE_CUSTOM makes the contacts app display the LABEL, which is the phone's own
                // type string, instead of a built-in phone type.
                contactRow.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                contactRow.put(ContactsContract.CommonDataKinds.Phone.LABEL, phone.getType());
                contactRow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getNumber());
                contentValues.add(contactRow);
            }
        }
        // Emails
        if (contactDetail.getEmail() != null && contactDetail.getEmail().size() > 0) {
            for (Email email : contactDetail.getEmail()) {
                ContentValues contactRow = new ContentValues();
                contactRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                contactRow.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                contactRow.put(ContactsContract.CommonDataKinds.Email.DATA, email.getAddress());
                contentValues.add(contactRow);
            }
        }
        // Website
        if (contactDetail.getWebSites() != null && contactDetail.getWebSites().size() > 0) {
            for (String webSite : contactDetail.getWebSites()) {
                ContentValues contactRow = new ContentValues();
                contactRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                contactRow.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
                contactRow.put(ContactsContract.CommonDataKinds.Website.URL, webSite);
                contentValues.add(contactRow);
            }
        }
        // Each social link becomes its own work-type website row, next to the plain websites.
        // These rows are added when the value is not null, even if it is empty.
        if (contactDetail.getFacebook() != null) {
            ContentValues contactRow = new ContentValues();
            contactRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            contactRow.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
            contactRow.put(ContactsContract.CommonDataKinds.Website.URL, contactDetail.getFacebook());
            contentValues.add(contactRow);
        }
        if (contactDetail.getXing() != null) {
            ContentValues contactRow = new ContentValues();
            contactRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            contactRow.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
            contactRow.put(ContactsContract.CommonDataKinds.Website.URL, contactDetail.getXing());
            contentValues.add(contactRow);
        }
        if (contactDetail.getLinkedIn() != null) {
            ContentValues contactRow = new ContentValues();
            contactRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            contactRow.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
            contactRow.put(ContactsContract.CommonDataKinds.Website.URL, contactDetail.getLinkedIn());
            contentValues.add(contactRow);
        }
        if (contactDetail.getYoutube() != null) {
            ContentValues contactRow = new ContentValues();
            contactRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            contactRow.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
            contactRow.put(ContactsContract.CommonDataKinds.Website.URL, contactDetail.getYoutube());
            contentValues.add(contactRow);
        }
        if (contactDetail.getInstagram() != null) {
            ContentValues contactRow = new ContentValues();
            contactRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            contactRow.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
            contactRow.put(ContactsContract.CommonDataKinds.Website.URL, contactDetail.getInstagram());
            contentValues.add(contactRow);
        }
        if (contactDetail.getTwitter() != null) {
            ContentValues contactRow = new ContentValues();
            contactRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            contactRow.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
            contactRow.put(ContactsContract.CommonDataKinds.Website.URL, contactDetail.getTwitter());
            contentValues.add(contactRow);
        }
        if (contactDetail.getGooglePlus() != null) {
            ContentValues contactRow = new ContentValues();
            contactRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            contactRow.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
            contactRow.put(ContactsContract.CommonDataKinds.Website.URL, contactDetail.getGooglePlus());
            contentValues.add(contactRow);
        }

        // Address
        ContentValues contactRow = new ContentValues();
        // The postal row is always added, even when it has no address fields and carries only its
        // MIME type.
        contactRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        if (!TextUtils.isEmpty(contactDetail.getAddress()))
            contactRow.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, contactDetail.getAddress());
        if (!TextUtils.isEmpty(contactDetail.getCity()))
            contactRow.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, contactDetail.getCity());
        if (!TextUtils.isEmpty(contactDetail.getZip()))
            contactRow.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, contactDetail.getZip());
        if (!TextUtils.isEmpty(contactDetail.getCountry()))
            contactRow.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, contactDetail.getCountry());
        // The postal row comes last, after all phone, email and website rows.
        contentValues.add(contactRow);

        // The list goes in as a parcelable array list, the type that Insert.DATA requires.
        addContactIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contentValues);
        ((Activity) context).startActivityForResult(addContactIntent, 0);

    }
}
