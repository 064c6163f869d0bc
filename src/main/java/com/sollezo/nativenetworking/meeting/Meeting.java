/*
 * Holds one meeting and converts it between three forms: the object itself, ContentValues for
 * database writes, and rows read back from a Cursor or from ContentValues. The column names
 * written by toContentValues are the same ones read by readFromCursor and initFromContentValues,
 * so renaming a column means changing all three. The location is kept as one raw string and split
 * into a per-language map by setLocation. getLocation then picks from that map, trying the event
 * default language first and the device language second. getUuid assigns a random uuid the first
 * time one is missing.
 */
package com.sollezo.nativenetworking.meeting;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.sollezo.LocalizationManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Meeting {

    public String uuid;
    public String eventUuid;
    long endDate;
    long startDate;
    String remoteAttendeeUuid;
    boolean initiatedByRemoteAttendee;
    /**
     * Raw status code; getStatusString maps it to text through MeetingsManager.
     */
    public int status;
    /**
     * The raw "lang:text,lang:text" string, which is the form written to the database; getLocation
     * reads the parsed map, not this field.
     */
    public String location;
    public boolean read;

    /**
     * Rebuilt by every setLocation call, with the language keys lower-cased.
     */
    private Map<String, String> locationsByLanguage = new HashMap<>();

    public Meeting(){
    }

    /**
     * Expects the cursor to be positioned on a row that holds every meeting column.
     */
    static Meeting fromCursor(Cursor cursor){
        Meeting meeting = new Meeting();
        meeting.readFromCursor(cursor);
        return meeting;
    }

    public String getUuid() {
        // Reading the uuid of a meeting that has none creates and keeps a random one, so later
        // calls and toContentValues all return the same value.
        if(TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public String getRemoteAttendeeUuid() {
        return remoteAttendeeUuid;
    }

    public void setRemoteAttendeeUuid(String remoteAttendeeUuid) {
        this.remoteAttendeeUuid = remoteAttendeeUuid;
    }

    public boolean isInitiatedByRemoteAttendee() {
        return initiatedByRemoteAttendee;
    }

    public void setInitiatedByRemoteAttendee(boolean initiatedByRemoteAttendee) {
        this.initiatedByRemoteAttendee = initiatedByRemoteAttendee;
    }

    @SuppressWarnings("unused")
    public String getStatusString() {
        return MeetingsManager.statusToString(status);
    }

    @SuppressWarnings("unused")
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getLocation() {
        if(locationsByLanguage == null){
            return "";
        }
        // For example, with "en:Hall A,fr:Salle A" and event language "fr", the result is "Salle
        // A". With event language "de" and device language "en", the result is "Hall A". When
        // neither language matches, the result is "".
        String currentLanguage = LocalizationManager.getEventDefaultLanguageId();
        String location = "";
        if (locationsByLanguage.containsKey(currentLanguage)) {
            location = locationsByLanguage.get(currentLanguage);
        }

        if (TextUtils.isEmpty(location)) {
            currentLanguage = LocalizationManager.getDeviceLanguage();
            if (locationsByLanguage.containsKey(currentLanguage)) {
                location = locationsByLanguage.get(currentLanguage);
            }
        }

        return location;
    }

    /**
     * Entries with no colon are dropped, and only the text between the first and second colons is
     * kept, so "en:Room:2" gives "Room". Parts are not trimmed, so in "en:A, fr:B" the second key
     * is " fr". A repeated language keeps its last value.
     */
    public void setLocation(String locations) {
        locationsByLanguage.clear();
        this.location = locations;
        if(TextUtils.isEmpty(locations)){
            return;
        }
        String[] strings = locations.split(",");
        for(String string : strings){
            String[] splitString = string.split(":");
            if(splitString.length > 1){
                locationsByLanguage.put(splitString[0].toLowerCase(Locale.ROOT), splitString[1]);
            }
        }
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getEventUuid() {
        return eventUuid;
    }

    public void setEventUuid(String eventUuid) {
        this.eventUuid = eventUuid;
    }

    /**
     * Booleans are stored as 1 or 0 by SQLite, which is why the readers compare against 1.
     */
    public ContentValues toContentValues(){
        ContentValues cv = new ContentValues();

        cv.put("END_DATE", endDate);
        cv.put("START_DATE", startDate);
        cv.put("STATUS", status);
        cv.put("REMOTE_ATTENDEE_UUID", remoteAttendeeUuid);
        cv.put("INITIATED_BY_REMOTE_ATTENDEE", initiatedByRemoteAttendee);
        // getUuid is used instead of the field, so a meeting without a uuid gets one before it is
        // saved.
        cv.put("UUID", getUuid());
        cv.put("EVENTUUID", eventUuid);
        cv.put("LOCATION", location);
        cv.put("READ", read);

        return cv;
    }

    private void readFromCursor(Cursor cursor){
        endDate = cursor.getLong(cursor.getColumnIndex("END_DATE"));
        startDate = cursor.getLong(cursor.getColumnIndex("START_DATE"));
        status = cursor.getInt(cursor.getColumnIndex("STATUS"));
        remoteAttendeeUuid = cursor.getString(cursor.getColumnIndex("REMOTE_ATTENDEE_UUID"));
        // Any stored value other than 1 reads as false.
        initiatedByRemoteAttendee = (cursor.getInt(cursor.getColumnIndex("INITIATED_BY_REMOTE_ATTENDEE")) == 1);
        location = cursor.getString(cursor.getColumnIndex("LOCATION"));
        read = (cursor.getInt(cursor.getColumnIndex("READ")) == 1);
        uuid = cursor.getString(cursor.getColumnIndex("UUID"));
        eventUuid = cursor.getString(cursor.getColumnIndex("EVENTUUID"));

        // Rebuilds the language map from the raw string just read, because the map itself is not
        // stored.
        setLocation(location);
    }

    @SuppressWarnings("UnusedParameters")
    public void initFromContentValues(String viewPrefix, ContentValues cv){
        if(TextUtils.isEmpty(viewPrefix)){
            viewPrefix = "";
        }

        try {
            endDate = cv.getAsLong(viewPrefix + "END_DATE");
            startDate = cv.getAsLong(viewPrefix + "START_DATE");
            Integer i = cv.getAsInteger(viewPrefix + "STATUS");
            // A missing STATUS becomes 0, and a missing READ becomes false.
            status = (i != null) ? i : 0;
            remoteAttendeeUuid = cv.getAsString(viewPrefix + "REMOTE_ATTENDEE_UUID");
            initiatedByRemoteAttendee = ( cv.getAsInteger(viewPrefix + "INITIATED_BY_REMOTE_ATTENDEE") == 1);
            location = cv.getAsString(viewPrefix + "LOCATION");
            i = cv.getAsInteger(viewPrefix + "READ");
            read = ((i != null ? i : 0) == 1);
            uuid = cv.getAsString(viewPrefix + "UUID");
            eventUuid = cv.getAsString(viewPrefix + "EVENTUUID");

            // Parses the raw location so that getLocation works on a meeting loaded this way.
            setLocation(location);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
