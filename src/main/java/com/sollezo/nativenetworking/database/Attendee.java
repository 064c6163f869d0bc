/*
 * Holds one event attendee's profile and builds it from four sources: a JSON response, a database
 * Cursor row, a ContentValues map with the same uppercase column keys, and a ContentValues row
 * joined with the ATTENDEES table for the inbox. The JSON factory builds a basic profile when no
 * etag is passed and a full profile, with images, contact and social fields, when one is given.
 * The Cursor and ContentValues factories read a full profile, split the stored websites on "|",
 * and treat a missing or empty opted-out or hidden flag as true. Titles longer than eight
 * characters are cut to eight plus "...", both when the JSON factory precomputes fullName and when
 * getTitle is first called.
 */
package com.sollezo.nativenetworking.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.nativenetworking.tags.TagsManager;
import com.sollezo.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Attendee {
    private String uuid;
    private String title;
    private String fullName;
    private String firstName;
    private String lastName;
    private String company;
    private String position;
    private String url;
    private String tableImageUrl;
    /**
     * Tags from JSON are normalised by TagsManager.getSeparatedTags; the database factories store
     * the column text as read.
     */
    private String tags;
    private boolean optedOut;
    private boolean hidden;
    /**
     * Stays null for instances made by the basic constructor, so a null etag marks a profile
     * without the detail fields.
     */
    private String etag;
    private String imageUrl;
    private String detailImageUrl;
    private String aboutMe;
    private String aboutMyCompany;
    private String phone;
    private String email;
    /**
     * Null for basic instances; the full JSON branch and the database factories always supply a
     * list, empty if there is no data.
     */
    private ArrayList<String> webSites;
    private String twitter;
    private String xing;
    private String youtube;
    private String instagram;
    private String linkedIn;
    private String headerBackgroundName;
    private String headerBackgroundUrl;
    /**
     * Only the JSON factory sets this, from "my_plan"; the Cursor, ContentValues and inbox
     * factories leave it false.
     */
    private boolean favorited;

    /**
     * Basic constructor: leaves etag, image URLs, contact, social and webSites fields null and
     * stores title unchanged, so it may be null.
     */
    public Attendee(String uuid, String title, String fullName, String firstName, String lastName,
                    String company, String position, String url, String tableImageUrl, String tags, boolean optedOut, boolean hidden) {
        this.uuid = uuid;
        this.title = title;
        this.fullName = fullName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.company = company;
        this.position = position;
        this.url = url;
        this.tableImageUrl = tableImageUrl;
        this.tags = tags;
        this.optedOut = optedOut;
        this.hidden = hidden;
    }

    /**
     * Full constructor, used for detail data. A null title becomes "", unlike the basic
     * constructor. Note the parameter order: linkedIn, instagram, youtube, then tags last; callers
     * pass positional arguments, so a swap silently mixes up the social fields.
     */
    public Attendee(String uuid, String title, String fullName, String firstName, String lastName, String company, String position, String url, String tableImageUrl, String etag, boolean optedOut, boolean hidden, String imageUrl, String detailImageUrl, String aboutMe, String aboutMyCompany, String phone, String email, ArrayList<String> webSites, String twitter, String xing, String linkedIn, String instagram, String youtube, String tags) {
        this.uuid = uuid;
        this.title = title == null ? "" : title;
        this.fullName = fullName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.tags = tags;
        this.company = company;
        this.position = position;
        this.url = url;
        this.tableImageUrl = tableImageUrl;
        this.etag = etag;
        this.optedOut = optedOut;
        this.hidden = hidden;
        this.imageUrl = imageUrl;
        this.detailImageUrl = detailImageUrl;
        this.aboutMe = aboutMe;
        this.aboutMyCompany = aboutMyCompany;
        this.phone = phone;
        this.email = email;
        this.webSites = webSites;
        this.twitter = twitter;
        this.xing = xing;
        this.linkedIn = linkedIn;
        this.youtube = youtube;
        this.instagram = instagram;
    }

    public static Attendee attendeeFromJSON(JSONObject jsonObject) throws JSONException {
        // Passing a null etag selects the basic profile branch below.
        return attendeeFromJSON(jsonObject, null);
    }

    /**
     * Returns null for null input. The etag decides which constructor is used and whether the
     * detail fields are parsed at all.
     */
    public static Attendee attendeeFromJSON(JSONObject jsonObject, String etag) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        // Accepts both a wrapped {"attendee": {...}} object and the bare attendee object.
        JSONObject item = jsonObject.has("attendee") ? jsonObject.getJSONObject("attendee") : jsonObject;
        String uuid = Utils.getStringFromJSON(item, "uuid");
        String url = Utils.getStringFromJSON(item, "url");
        String title = Utils.getStringFromJSON(item, "title");
        String firstName = Utils.getStringFromJSON(item, "first_name");
        String lastName = Utils.getStringFromJSON(item, "last_name");
        boolean favorited = Utils.getBooleanFromJSON(item, "my_plan");
        // The trim removes the leading space formatFullName adds when the title is empty: title
        // "", first "Ann", last "Lee" gives " Ann Lee", then "Ann Lee". With title "Professor" the
        // result is "Professo... Ann Lee".
        String fullName = formatFullName(title, firstName, lastName).trim();
        String company = Utils.getStringFromJSON(item, "company");
        String position = Utils.getStringFromJSON(item, "position");
        String tags = TagsManager.getSeparatedTags(Utils.getStringFromJSON(item, "tags"));
        boolean isOptedOut = Utils.getBooleanFromJSON(item, "opted_out");
        boolean hiddenInApp = Utils.getBooleanFromJSON(item, "hidden_in_app");
        String tableImageUrl = Utils.getStringFromJSON(item, "meg_table_image_full_url");
        String headerBackgroundName = Utils.getStringFromJSON(item, "header_background");
        String headerBackgroundUrl = Utils.getStringFromJSON(item, "header_background_url");
        // The basic branch reads the header background values but never sets them on the attendee.
        if (etag == null) {
            Attendee attendee = new Attendee(uuid, title, fullName, firstName, lastName, company,
                    position, url, tableImageUrl, tags, isOptedOut, hiddenInApp);
            attendee.setFavorited(favorited);
            return attendee;
        } else {
            String imageUrl = Utils.getStringFromJSON(item, "image_full_url");
            String detailImageUrl = Utils.getStringFromJSON(item, "meg_basic_detail_image_full_url");
            String aboutMe = Utils.getStringFromJSON(item, "about_me");
            String aboutMyCompany = Utils.getStringFromJSON(item, "about_my_company");
            String phone = Utils.getStringFromJSON(item, "phone");
            String email = Utils.getStringFromJSON(item, "email");
            ArrayList<String> webSites;
            // A missing or non-array "websites" key makes getJSONArray throw; the catch leaves an
            // empty list so later reads see a non-null value.
            try {
                webSites = NetworkingUtils.jsonArrayToArrayListOfStrings(item.getJSONArray("websites"));
            } catch (Exception e) {
                e.printStackTrace();
                webSites = new ArrayList<>();
            }
            String twitter = Utils.getStringFromJSON(item, "twitter");
            String xing = Utils.getStringFromJSON(item, "xing");
            String linkedIn = Utils.getStringFromJSON(item, "linkedin");
            String instagram = Utils.getStringFromJSON(item, "instagram");
            String youtube = Utils.getStringFromJSON(item, "youtube");
            Attendee attendee = new Attendee(uuid, title, fullName, firstName, lastName, company, position,
                    url, tableImageUrl, etag, isOptedOut, hiddenInApp, imageUrl, detailImageUrl, aboutMe,
                    aboutMyCompany, phone, email, webSites, twitter, xing, linkedIn, instagram, youtube, tags);
            attendee.setFavorited(favorited);
            attendee.setHeaderBackgroundName(headerBackgroundName);
            attendee.setHeaderBackgroundUrl(headerBackgroundUrl);
            return attendee;
        }
    }

    /**
     * The caller must position the cursor on a row that has every column named here; nothing
     * advances or closes the cursor.
     */
    public static Attendee attendeeFromCursor(Cursor c) {
        String uuid = c.getString(c.getColumnIndex("UUID"));
        String title = c.getString(c.getColumnIndex("TITLE"));
        String fullName = c.getString(c.getColumnIndex("FULL_NAME"));
        String firstName = c.getString(c.getColumnIndex("FIRST_NAME"));
        String lastName = c.getString(c.getColumnIndex("LAST_NAME"));
        String company = c.getString(c.getColumnIndex("COMPANY"));
        String position = c.getString(c.getColumnIndex("POSITION"));
        String url = c.getString(c.getColumnIndex("URL"));
        String tableImageUrl = c.getString(c.getColumnIndex("TABLE_IMAGE_URL"));
        String optedOutStr = c.getString(c.getColumnIndex("OPTED_OUT"));
        // Only "1" (or a null or empty value) gives true: "0" gives false, and any other text such
        // as "true" also gives false.
        boolean isOptedOut = "1".equalsIgnoreCase(optedOutStr) || TextUtils.isEmpty(optedOutStr);
        String hiddenInAppStr = c.getString(c.getColumnIndex("HIDDEN_IN_APP"));
        boolean hiddenInApp = "1".equalsIgnoreCase(hiddenInAppStr) || TextUtils.isEmpty(hiddenInAppStr);

        String imageUrl = c.getString(c.getColumnIndex("IMAGE_URL"));
        String detailImageUrl = c.getString(c.getColumnIndex("DETAIL_IMAGE_URL"));
        String aboutMe = c.getString(c.getColumnIndex("ABOUT_ME"));
        String tags = c.getString(c.getColumnIndex("TAGS"));
        String aboutMyCompany = c.getString(c.getColumnIndex("ABOUT_MY_COMPANY"));
        String phone = c.getString(c.getColumnIndex("PHONE"));
        String email = c.getString(c.getColumnIndex("EMAIL"));
        // The stored value is split on "|" by NetworkingUtils.stringToArrayList, not parsed as
        // JSON.
        String webSitesJsonArrayString = c.getString(c.getColumnIndex("WEBSITES"));
        ArrayList webSites;
        if (!TextUtils.isEmpty(webSitesJsonArrayString)) {
            webSites = NetworkingUtils.stringToArrayList(webSitesJsonArrayString, "|");
        } else {
            // Null or empty column text gives an empty list rather than null.
            webSites = new ArrayList(0);
        }
        String twitter = c.getString(c.getColumnIndex("TWITTER"));
        String xing = c.getString(c.getColumnIndex("XING"));
        String youtube = c.getString(c.getColumnIndex("YOUTUBE"));
        String instagram = c.getString(c.getColumnIndex("INSTAGRAM"));
        String linked_in = c.getString(c.getColumnIndex("LINKEDIN"));
        String etag = c.getString(c.getColumnIndex("ETAG"));
        // favorited is not stored in these columns, so the result always has favorited false.
        Attendee attendee = new Attendee(uuid, title, fullName, firstName, lastName, company, position, url,
                tableImageUrl, etag, isOptedOut, hiddenInApp, imageUrl, detailImageUrl, aboutMe, aboutMyCompany, phone, email,
                webSites, twitter, xing, linked_in, instagram, youtube, tags);
        attendee.setHeaderBackgroundName(c.getString(c.getColumnIndex("HEADER_BACKGROUND_NAME")));
        attendee.setHeaderBackgroundUrl(c.getString(c.getColumnIndex("HEADER_BACKGROUND_URL")));
        return attendee;
    }

    /**
     * Mirrors attendeeFromCursor for a ContentValues map with the same keys. getAsString returns
     * null for an absent key, so missing flags become true and other missing fields null.
     */
    public static Attendee attendeeFromContentValues(ContentValues contentValues) {
        String uuid = contentValues.getAsString("UUID");
        String title = contentValues.getAsString("TITLE");
        String fullName = contentValues.getAsString("FULL_NAME");
        String firstName = contentValues.getAsString("FIRST_NAME");
        String lastName = contentValues.getAsString("LAST_NAME");
        String company = contentValues.getAsString("COMPANY");
        String position = contentValues.getAsString("POSITION");
        String url = contentValues.getAsString("URL");
        String tableImageUrl = contentValues.getAsString("TABLE_IMAGE_URL");
        String optedOutStr = contentValues.getAsString("OPTED_OUT");
        // Same flag rule as the cursor factory: "1", null or "" give true; anything else gives
        // false.
        boolean isOptedOut = "1".equalsIgnoreCase(optedOutStr) || TextUtils.isEmpty(optedOutStr);
        String hiddenInAppStr = contentValues.getAsString("HIDDEN_IN_APP");
        boolean hiddenInApp = "1".equalsIgnoreCase(hiddenInAppStr) || TextUtils.isEmpty(hiddenInAppStr);

        String imageUrl = contentValues.getAsString("IMAGE_URL");
        String detailImageUrl = contentValues.getAsString("DETAIL_IMAGE_URL");
        String aboutMe = contentValues.getAsString("ABOUT_ME");
        String tags = contentValues.getAsString("TAGS");
        String aboutMyCompany = contentValues.getAsString("ABOUT_MY_COMPANY");
        String phone = contentValues.getAsString("PHONE");
        String email = contentValues.getAsString("EMAIL");
        String webSitesJsonArrayString = contentValues.getAsString("WEBSITES");
        ArrayList webSites;
        if (!TextUtils.isEmpty(webSitesJsonArrayString)) {
            // Same pipe split as attendeeFromCursor, so both sources must be written with "|"
            // between sites.
            webSites = NetworkingUtils.stringToArrayList(webSitesJsonArrayString, "|");
        } else {
            webSites = new ArrayList(0);
        }
        String twitter = contentValues.getAsString("TWITTER");
        String xing = contentValues.getAsString("XING");
        String instagram = contentValues.getAsString("INSTAGRAM");
        String youtube = contentValues.getAsString("YOUTUBE");
        String linked_in = contentValues.getAsString("LINKEDIN");
        String etag = contentValues.getAsString("ETAG");
        // As in the cursor path, favorited is left false.
        Attendee attendee = new Attendee(uuid, title, fullName, firstName, lastName,
                company, position, url, tableImageUrl, etag, isOptedOut, hiddenInApp, imageUrl, detailImageUrl, aboutMe, aboutMyCompany,
                phone, email, webSites, twitter, xing, linked_in, instagram, youtube, tags);
        attendee.setHeaderBackgroundName(contentValues.getAsString("HEADER_BACKGROUND_NAME"));
        attendee.setHeaderBackgroundUrl(contentValues.getAsString("HEADER_BACKGROUND_URL"));
        return attendee;
    }

    /**
     * This method will generate a basic Attendee with the info that can be read from the provided
     * contentValues object. Note that the remote participant uuid and jabber id are considered the
     * same.
     *
     * @param contentValues The source ContentValues object that includes the basic info of the attendee
     *                      from the ATTENDEES table.
     * @return An Attendee object containing only the basic info of the attendee: company, position,
     * fullName, title, firstName, lastName, tableImageUrl, tags, opted out and hidden flags and
     * header background
     */
    public static Attendee initForInbox(ContentValues contentValues) {
        // The attendee uuid comes from the conversation row, not from the ATTENDEES columns, since
        // the factory treats it as both uuid and jabber id.
        String uuid = contentValues.getAsString("REMOTE_PARTICIPANT_UUID");
        // Keys carry the "ATTENDEES." prefix because the map comes from a query joined with that
        // table; without it these lookups return null.
        String company = contentValues.getAsString("ATTENDEES." + "COMPANY");
        String position = contentValues.getAsString("ATTENDEES." + "POSITION");
        String tableImageUrl = contentValues.getAsString("ATTENDEES." + "TABLE_IMAGE_URL");
        String fullName = contentValues.getAsString("ATTENDEES." + "FULL_NAME");
        String title = contentValues.getAsString("ATTENDEES." + "TITLE");
        String firstName = contentValues.getAsString("ATTENDEES." + "FIRST_NAME");
        String lastName = contentValues.getAsString("ATTENDEES." + "LAST_NAME");
        String tags = contentValues.getAsString("ATTENDEES." + "TAGS");
        String optedOutStr = contentValues.getAsString("ATTENDEES." + "OPTED_OUT");
        // Same flag rule as the other database factories, so a row with no joined attendee reads
        // as opted out and hidden.
        boolean isOptedOut = "1".equalsIgnoreCase(optedOutStr) || TextUtils.isEmpty(optedOutStr);
        String hiddenInAppStr = contentValues.getAsString("ATTENDEES." + "HIDDEN_IN_APP");
        boolean hiddenInApp = "1".equalsIgnoreCase(hiddenInAppStr) || TextUtils.isEmpty(hiddenInAppStr);
        // The basic constructor is used, so url is null, detail fields are unset and a null title
        // is kept as null.
        Attendee attendee = new Attendee(uuid, title, fullName, firstName, lastName, company, position, null, tableImageUrl,
                tags, isOptedOut, hiddenInApp);
        attendee.setHeaderBackgroundName(contentValues.getAsString("ATTENDEES." + "HEADER_BACKGROUND_NAME"));
        attendee.setHeaderBackgroundUrl(contentValues.getAsString("ATTENDEES." + "HEADER_BACKGROUND_URL"));
        return attendee;
    }

    public void setHeaderBackgroundName(String headerBackgroundName) {
        this.headerBackgroundName = headerBackgroundName;
    }

    /**
     * Private; only the factories set this value.
     */
    private void setHeaderBackgroundUrl(String headerBackgroundUrl) {
        this.headerBackgroundUrl = headerBackgroundUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTableImageUrl(String tableImageUrl) {
        this.tableImageUrl = tableImageUrl;
    }

    public void setDetailImageUrl(String detailImageUrl) {
        this.detailImageUrl = detailImageUrl;
    }

    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }

    /**
     * Builds "title first last" with a leading space before each name part; the caller trims the
     * result. A title over eight characters is cut to eight, trimmed, and given "...": "Professor"
     * gives "Professo...".
     */
    private static String formatFullName(String title, String firstName, String lastName) {
        String result = "";
        if (!TextUtils.isEmpty(title)) {
            // String.format("%s", x) only copies the string here; the length check picks the
            // truncated or original title.
            result = String.format("%s", title.length() > 8 ? title.substring(0, 8).trim() + "..." : title);
        }
        if (!TextUtils.isEmpty(firstName)) {
            result += String.format(" %s", firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            result += String.format(" %s", lastName);
        }
        return result;
    }

    /**
     * Uses getTitle, so the title is truncated the same way, but the result is not trimmed: with
     * no title, first "Ann" and last "Lee" give " Ann Lee".
     */
    public String getAttendeeFullName() {
        String result = "";
        if (!TextUtils.isEmpty(getTitle())) {
            result = String.format("%s", getTitle());
        }
        if (!TextUtils.isEmpty(getFirstName())) {
            result += String.format(" %s", getFirstName());
        }
        if (!TextUtils.isEmpty(getLastName())) {
            result += String.format(" %s", getLastName());
        }
        return result;
    }

    /**
     * The jabber id is the same value as uuid; there is no separate field.
     */
    public String getJabberId() {
        return this.uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Truncation overwrites the field the first time it is called, so later reads, including
     * getAttendeeFullName, see the short form. It is stable: "Professor" becomes "Professo..." (11
     * characters), and a second call cuts that to "Professo" plus "..." again, giving the same
     * string.
     */
    public String getTitle() {
        if (title != null && title.length() > 8) {
            title = title.substring(0, 8).trim() + "...";
        }
        return title;
    }

    public String getFullName() {
        return fullName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompany() {
        return company;
    }

    public String getPosition() {
        return position;
    }

    public String getTableImageUrl() {
        return tableImageUrl;
    }

    public String getEtag() {
        return etag;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDetailImageUrl() {
        return detailImageUrl;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public String getTags() {
        return tags;
    }

    public String getAboutMyCompany() {
        return aboutMyCompany;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns the stored list itself, which is null for basic instances; callers that change it
     * change this attendee.
     */
    public ArrayList<String> getWebSites() {
        return webSites;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getXing() {
        return xing;
    }

    public String getLinkedIn() {
        return linkedIn;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getYoutube() {
        return youtube;
    }

    public String getHeaderBackgroundName() {
        return headerBackgroundName;
    }

    public String getHeaderBackgroundUrl() {
        return headerBackgroundUrl;
    }

    /**
     * From JSON this is the opted_out boolean; from the database, "1", null or empty all read as
     * true.
     */
    public boolean isOptedOut() {
        return optedOut;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * True only when the JSON "my_plan" flag was set; database-built instances report false.
     */
    public boolean isFavorited() {
        return favorited;
    }

    /**
     * Takes the first character of the first name and then of the last name, skipping any part
     * that is empty or the literal text "null" in any case: "Ann", "Lee" give "AL"; null, "Lee"
     * give "L"; both missing give "".
     */
    public String getInitials() {
        String initials = "";
        try {
            initials = !TextUtils.isEmpty(getFirstName()) && !getFirstName().equalsIgnoreCase("null") ?
                    getFirstName().substring(0, 1) : "";
            initials += !TextUtils.isEmpty(getLastName()) && !getLastName().equalsIgnoreCase("null") ?
                    getLastName().substring(0, 1) : "";
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception during extraction, the whole result is replaced by the fixed
            // fallback "NO".
            initials = "NO";
        }
        return initials;
    }
}
