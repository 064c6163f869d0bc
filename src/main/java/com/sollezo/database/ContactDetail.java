/*
 * Builds a contact record (address parts, websites, phones, emails, social handles, company and a
 * display title) from one database row whose columns depend on the entity kind.
 * getContactDetailDBQueryForEntity picks a query for an alias, and getContactDetailsForEntity runs
 * it. getContactDetailsForEntityFromCursor then reads the first row with the fill method chosen
 * for the same alias, so the two alias switches must stay paired. getContactDetailsSubQuery
 * separately supplies an SQL condition that matches rows holding any contact data at all.
 */
package com.sollezo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.sollezo.database.generated.EntityColumns;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.scan.ScanUtils;
import com.sollezo.scan.database.Scan;
import com.sollezo.utils.Utils;

import java.util.ArrayList;

public class ContactDetail {

    /**
     * Every fill method sets this from the row's own UUID column; it stays null until a fill runs.
     */
    private String uuid;
    /**
     * Address parts start empty rather than null, but the fill methods copy raw column values that
     * may be null, so readers should test them with TextUtils.isEmpty.
     */
    private String country="";
    private String city="";
    private String zip="";
    private String address="";
    /**
     * These lists start empty, yet fill methods can replace them with null when the source text is
     * missing or too short, so the getters may return null.
     */
    private ArrayList<String> webSites = new ArrayList<>();
    private ArrayList<Phone> phones = new ArrayList<>();
    private ArrayList<Email> email = new ArrayList<>();
    /**
     * Social handles stay null unless the alias's fill path reads them; the more-tab and scan
     * paths never set any of them.
     */
    private String xing;
    private String twitter;
    private String linkedIn;
    private String facebook;
    private String googlePlus;
    private String instagram;
    private String youtube;
    /**
     * Set only on the person-like fill path; otherwise it keeps its empty default.
     */
    private String company="";
    /**
     * Display heading: a person's full name, an entity title or a scan's full name, depending on
     * the fill path.
     */
    private String title="";

    /**
     * Private so instances only come from the static factory, which runs a fill method right after
     * construction.
     */
    private ContactDetail() {
    }

    public String getUuid() {
        return uuid;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getZip() {
        return zip;
    }

    public String getAddress() {
        return address;
    }

    public ArrayList<String> getWebSites() {
        return webSites;
    }

    public ArrayList<Phone> getPhones() {
        return phones;
    }

    public ArrayList<Email> getEmail() {
        return email;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getXing() {
        return xing;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getLinkedIn() {
        return linkedIn;
    }

    public String getGooglePlus() {
        return googlePlus;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getYoutube() {
        return youtube;
    }

    public String getCompany() {
        return company;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Joins the non-empty parts in the order address, city, zip, country, with ", " between them,
     * and skips null or empty parts. For example, address "Street 5", city "Town", empty zip and
     * country "XY" give "Street 5, Town, XY"; if every part is empty the result is "".
     */
    @Keep
    public String getFullAddress() {
        StringBuilder fulladr = new StringBuilder();
        if (!TextUtils.isEmpty(getAddress())) {
            // TextUtils.isEmpty on the builder decides whether a separator is needed, so the first
            // part appended carries no leading ", ".
            fulladr.append(TextUtils.isEmpty(fulladr) ? getAddress() : ", " + getAddress());
        }
        if (!TextUtils.isEmpty(getCity())) {
            fulladr.append(TextUtils.isEmpty(fulladr) ? getCity() : ", " + getCity());
        }
        if (!TextUtils.isEmpty(getZip())) {
            fulladr.append(TextUtils.isEmpty(fulladr) ? getZip() : ", " + getZip());
        }
        if (!TextUtils.isEmpty(getCountry())) {
            fulladr.append(TextUtils.isEmpty(fulladr) ? getCountry() : ", " + getCountry());
        }
        return fulladr.toString();
    }

    /**
     * Returns null when the cursor is null or has no rows. The cursor is left open, so the caller
     * keeps ownership and must close it.
     */
    public static ContactDetail getContactDetailsForEntityFromCursor(Cursor cursor, DatabaseEntityHelper.DatabaseEntityAliases alias) {
        if (cursor == null)
            return null;

        ContactDetail contactDetail = null;
        // only the first row is read
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            contactDetail = new ContactDetail();
            // Each alias must be read by the fill method whose column names match the query built
            // for that alias in getContactDetailDBQueryForEntity. Person-like aliases fill company
            // and take the title from the full-name column; booth, product and unlisted aliases
            // take it from the title column.
            switch (alias) {
                case BOOTH:
                case PRODUCT:
                    contactDetail.fillFromEntity(cursor, false);
                    break;
                case SESSION:
                case PERSON:
                case PEOPLE:
                case SPEAKER:
                    contactDetail.fillFromEntity(cursor, true);
                    break;
                case MORE_TAB:
                    contactDetail.fillFromMoreTab(cursor);
                    break;
                case ATTENDEES:
                    contactDetail.fillFromCursor(cursor);
                    break;
                case SCAN:
                    contactDetail.fillFromScan(cursor);
                    break;
                default:
                    contactDetail.fillFromEntity(cursor, false);
                    break;
            }
        }
        return contactDetail;
    }

    /**
     * Closes the cursor after reading. Returns null if no row matches, or if toCursor gives no
     * cursor because the context or its resolver is null.
     */
    public static ContactDetail getContactDetailsForEntity(Context context, String entityUUID, DatabaseEntityHelper.DatabaseEntityAliases alias) {
        Cursor cursor = getContactDetailDBQueryForEntity(entityUUID, alias).toCursor(context);

        ContactDetail contactDetail = getContactDetailsForEntityFromCursor(cursor, alias);
        if (cursor != null) {
            cursor.close();
        }
        return contactDetail;
    }

    /**
     * Builds the query but does not run it. SESSION reads organizer rows, and the fill step treats
     * those rows like person rows. Attendee and scan queries come as list queries and are
     * converted with getDBQueryFromListQueryProvider.
     */
    public static DBQuery getContactDetailDBQueryForEntity(String entityUUID, DatabaseEntityHelper.DatabaseEntityAliases alias) {
        DBQuery query;
        switch (alias) {
            case BOOTH:
                query = DBQueriesProvider.getContactDetailsForEntityQuery(entityUUID, alias);
                break;
            case PRODUCT:
                query = DBQueriesProvider.getProductsByUuidQuery(entityUUID);
                break;
            case SESSION:
                query = DBQueriesProvider.getOrganizersQuery(entityUUID);
                break;
            case PERSON:
            case PEOPLE:
            case SPEAKER:
                query = DBQueriesProvider.getPersonContactDetailsQuery(entityUUID);
                break;
            case MORE_TAB:
                query = DBQueriesProvider.getMoreTabContactQuery(entityUUID);
                break;
            case ATTENDEES:
                query = DBQueriesProvider.getDBQueryFromListQueryProvider(DBQueriesProvider.getAttendeeContactDetailsQuery(entityUUID));
                break;
            case SCAN:
                query = DBQueriesProvider.getDBQueryFromListQueryProvider(DBQueriesProvider.getScanContactDetailsQuery(entityUUID));
                break;
            default:
                query = DBQueriesProvider.getContactDetailsForEntityQuery(entityUUID, alias);
                break;
        }
        return query;
    }

    /**
     * Returns a parenthesised SQL condition over the contact-detail table that is true when at
     * least one address, website, phone, email or social column holds non-empty text, so it can be
     * ANDed into a larger WHERE clause. In SQLite, length of NULL is NULL, so NULL columns count
     * as empty.
     */
    public static String getContactDetailsSubQuery() {
        final String contactDetailTableAlias = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.CONTACT_DETAIL);
        String contactDetailsSubQuery = " (length(" + contactDetailTableAlias + "." + EntityColumns.CITY + ") >0 or length(" + contactDetailTableAlias + "." + EntityColumns.COUNTRY + ") >0 or length(" + contactDetailTableAlias + "." + EntityColumns.ZIP + ") >0 or length(" + contactDetailTableAlias + "." + EntityColumns.ADDRESS + ") >0 " +
                "or length(" + contactDetailTableAlias + "." + EntityColumns.WEBSITE + ") >0 or length(" + contactDetailTableAlias + "." + EntityColumns.PHONE + ") >0 or length(" + contactDetailTableAlias + "." + EntityColumns.EMAIL + ") >0 " +
                "or length(" + contactDetailTableAlias + "." + EntityColumns.FACEBOOK + ") >0 or length(" + contactDetailTableAlias + "." + EntityColumns.XING + ") >0 or length(" + contactDetailTableAlias + "." + EntityColumns.TWITTER + ") >0 " +
                "or length(" + contactDetailTableAlias + "." + EntityColumns.LINKED_IN + ") >0 or length(" + contactDetailTableAlias + "." + EntityColumns.INSTAGRAM + ") >0 or length(" + contactDetailTableAlias + "." + EntityColumns.YOUTUBE + ") >0 " +
                "or length(" + contactDetailTableAlias + "." + EntityColumns.GOOGLE_PLUS + ") >0)";
        return contactDetailsSubQuery;
    }

    private void fillFromScan(Cursor cursor) {
        Scan scan = ScanUtils.getScanFromCursor(cursor);
        uuid = scan.getUuid();
        // Website text is split on "|"; a null value leaves webSites null rather than empty.
        String webSitesSeparatedString = scan.getWebSite();
        if (webSitesSeparatedString != null) {
            webSites = new ArrayList<>(NetworkingUtils.stringToArrayList(webSitesSeparatedString, "|"));
        } else {
            webSites = null;
        }
        // Phone and fax both go to getPhoneVectorFromList, each tagged with its type label.
        ArrayList<Phone> phoneList = new ArrayList<>();
        phoneList.add(new Phone(scan.getPhone(), "phone"));
        phoneList.add(new Phone(scan.getFax(), "fax"));
        phones = Phone.getPhoneVectorFromList(phoneList);

        // A non-empty email becomes a single Email; otherwise the initial empty list stays in
        // place.
        String emailStr = scan.getEmail();
        if (!TextUtils.isEmpty(emailStr)) {
            ArrayList<Email> emails = new ArrayList<>();
            Email email1 = new Email();
            email1.setAddress(emailStr);
            emails.add(email1);
            email = emails;
        }
        country = scan.getCountry();
        city = scan.getCity();
        zip = scan.getZip();
        address = scan.getStreet();
        title = scan.getScanFullName();
    }

    /**
     * Reads fixed upper-case column names instead of EntityColumns constants, so these names must
     * match the result columns of the attendee query. Websites shorter than two characters after
     * trimming become null, and the whole EMAIL value becomes one Email without being split.
     */
    private void fillFromCursor(Cursor cursor) {
        uuid = cursor.getString(cursor.getColumnIndex("UUID"));
        String webSitesSeparatedString = cursor.getString(cursor.getColumnIndex("WEBSITES"));
        if (webSitesSeparatedString != null && webSitesSeparatedString.trim().length() > 1) {
            webSites = new ArrayList<>(NetworkingUtils.stringToArrayList(webSitesSeparatedString, "|"));
        } else {
            webSites = null;
        }
        String allPhones = cursor.getString(cursor.getColumnIndex("PHONE"));
        phones = Phone.getPhoneVector(allPhones);

        String allEmails = cursor.getString(cursor.getColumnIndex("EMAIL"));
        if (!TextUtils.isEmpty(allEmails)) {
            ArrayList<Email> emails = new ArrayList<>();
            Email email1 = new Email();
            email1.setAddress(allEmails);
            emails.add(email1);
            email = emails;
        }

        twitter = cursor.getString(cursor.getColumnIndex("TWITTER"));
        xing = cursor.getString(cursor.getColumnIndex("XING"));
        linkedIn = cursor.getString(cursor.getColumnIndex("LINKEDIN"));
        title = cursor.getString(cursor.getColumnIndex("FULL_NAME"));
        instagram = cursor.getString(cursor.getColumnIndex("INSTAGRAM"));
        youtube = cursor.getString(cursor.getColumnIndex("YOUTUBE"));
    }

    /**
     * Sets only title, uuid, websites, phones and emails; address parts keep their empty defaults
     * and social handles stay null.
     */
    private void fillFromMoreTab(Cursor contactDetailCursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.copyCursorToContentValues(contactDetailCursor, values);
        title = values.getAsString(EntityColumns.TITLE);
        uuid = values.getAsString(EntityColumns.MORE_TAB.UUID);
        webSites = parseWebSites(values.getAsString(EntityColumns.MORE_TAB.WEBSITE));
        phones = parsePhones(values.getAsString(EntityColumns.MORE_TAB.PHONE));
        email = parseEmails(values.getAsString(EntityColumns.MORE_TAB.EMAIL));
    }

    /**
     * Copies the row into ContentValues so each field is read by column name. isPerson switches
     * the title source to FULL_NAME and also fills company.
     */
    private void fillFromEntity(Cursor contactDetailCursor, boolean isPerson) {
        ContentValues values = new ContentValues();
        DatabaseUtils.copyCursorToContentValues(contactDetailCursor, values);
        uuid = values.getAsString(EntityColumns.UUID);
        country = values.getAsString(EntityColumns.COUNTRY);
        city = values.getAsString(EntityColumns.CITY);
        zip = values.getAsString(EntityColumns.ZIP);
        address = values.getAsString(EntityColumns.ADDRESS);
        webSites = parseWebSites(values.getAsString(EntityColumns.WEBSITE));
        phones = parsePhones(values.getAsString(EntityColumns.PHONE));
        email = parseEmails(values.getAsString(EntityColumns.EMAIL));
        if (isPerson) {
            company = values.getAsString(EntityColumns.COMPANY);
            title = values.getAsString(EntityColumns.FULL_NAME);
        } else {
            title = values.getAsString(EntityColumns.TITLE);
        }
        facebook = values.getAsString(EntityColumns.FACEBOOK);
        xing = values.getAsString(EntityColumns.XING);
        linkedIn = values.getAsString(EntityColumns.LINKED_IN);
        twitter = values.getAsString(EntityColumns.TWITTER);
        googlePlus = values.getAsString(EntityColumns.GOOGLE_PLUS);
        instagram = values.getAsString(EntityColumns.INSTAGRAM);
        youtube = values.getAsString(EntityColumns.YOUTUBE);
    }

    /**
     * A value whose trimmed length is 0 or 1 counts as absent and yields null. For example, " x "
     * trims to "x" and returns null, while "12" goes on to Phone.getPhoneVector.
     */
    private ArrayList<Phone> parsePhones(String phone) {
        if (phone != null && phone.trim().length() > 1)
            return Phone.getPhoneVector(phone);
        return null;
    }

    /**
     * Same length rule as parsePhones. Unlike the scan and attendee paths, which split on "|",
     * websites here are split by Utils.getListFromCommaSeparatedString.
     */
    private ArrayList<String> parseWebSites(String website) {
        if (website != null && website.trim().length() > 1)
            return Utils.getListFromCommaSeparatedString(website);
        return null;
    }

    /**
     * Same length rule; splitting the text into several addresses is left to Email.parseEmails.
     */
    private ArrayList<Email> parseEmails(String email) {
        if (email != null && email.trim().length() > 1)
            return Email.parseEmails(email);
        return null;
    }

}
