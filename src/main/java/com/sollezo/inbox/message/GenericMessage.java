/*
 * Base inbox message model holding the persisted fields. toContentValues writes them and
 * initFromCursor reads them back under the same column names, so the two must be changed together.
 * The event is stored only as its id and is resolved through EventsManager on reading. getUuid
 * assigns a random id on first use when none is set, so saving a message without one gives it a
 * fresh id that stays the same afterwards.
 */
package com.sollezo.inbox.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.interfaces.Inboxable;
import com.sollezo.utils.DateTimeUtils;

import java.util.TimeZone;
import java.util.UUID;

public abstract class GenericMessage implements Inboxable {

    /**
     * Type codes stored in the TYPE column and compared against by Message and the detail screen;
     * NO_TYPE is zero.
     */
    public static final int TYPE_CONVERSATION = 1;
    public static final int TYPE_MEETING = 2;
    public static final int TYPE_PUSH = 3;
    public static final int TYPE_BEACON = 4;
    public static final int TYPE_SESSION_REMINDER = 5;
    public static final int NO_TYPE = 0;

    protected String uuid;
    protected String title;
    protected String text;
    protected String longText;
    protected long date;
    protected boolean isRead;
    protected boolean isDeleted;
    protected boolean isDisplayed;
    protected String tableImage;
    protected String detailImage;
    protected Event event;
    protected int type;
    protected String url;

    /**
     * Only read and written through its accessors here and not part of the stored columns.
     */
    boolean eventUuidAvailable = false;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getLongText() {
        return longText;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public boolean isEventUuidAvailable() {
        return eventUuidAvailable;
    }

    public void setEventUuidAvailable(boolean eventUuidAvailable) {
        this.eventUuidAvailable = eventUuidAvailable;
    }

    /**
     * The date is written as the decimal text of its milliseconds and the flags as booleans.
     * EVENT_UUID is left out entirely when no event is set, and the uuid comes from getUuid, which
     * creates one if needed.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("UUID", this.getUuid());
        contentValues.put("TEXT", this.text);
        contentValues.put("LONG_TEXT", this.longText);
        contentValues.put("DATE", String.valueOf(this.date));
        contentValues.put("READ", this.isRead);
        contentValues.put("DELETED", this.isDeleted);
        contentValues.put("DISPLAYED", this.isDisplayed);
        contentValues.put("TABLE_IMAGE", this.tableImage);
        contentValues.put("DETAIL_IMAGE", this.detailImage);
        contentValues.put("TYPE", this.type);
        contentValues.put("TITLE", this.title);
        contentValues.put("URL", this.url);

        if (getEvent() != null) {
            contentValues.put("EVENT_UUID", getEvent().getUuid());
        }

        return contentValues;
    }

    @Override
    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }

    @Override
    public boolean isDeleted() {
        return isDeleted;
    }

    public boolean isDisplayed() {
        return isDisplayed;
    }

    public String getTableImage() {
        return tableImage;
    }

    public String getDetailImage() {
        return detailImage;
    }

    @Override
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public void initFromCursor(Cursor c) {
        this.uuid = c.getString(c.getColumnIndex("UUID"));
        this.title = c.getString(c.getColumnIndex("TITLE"));
        this.text = c.getString(c.getColumnIndex("TEXT"));
        this.longText = c.getString(c.getColumnIndex("LONG_TEXT"));
        // A flag is true only when the stored value is exactly 1; any other value reads as false.
        this.isRead = (c.getShort(c.getColumnIndex("READ")) == 1);
        this.isDeleted = (c.getShort(c.getColumnIndex("DELETED")) == 1);
        this.isDisplayed = (c.getShort(c.getColumnIndex("DISPLAYED")) == 1);
        this.tableImage = c.getString(c.getColumnIndex("TABLE_IMAGE"));
        this.detailImage = c.getString(c.getColumnIndex("DETAIL_IMAGE"));
        this.date = c.getLong(c.getColumnIndex("DATE"));
        String eventUuid = c.getString(c.getColumnIndex("EVENT_UUID"));
        // Only the event's id lives in the row, so the event object is looked up from it here.
        this.event = EventsManager.getInstance().getEventWithUuid(eventUuid);
        this.type = c.getShort(c.getColumnIndex("TYPE"));
        this.url = c.getString(c.getColumnIndex("URL"));
    }

    @Override
    public int getType() {
        return type;
    }

    /**
     * Lazily creates the id when it is null or empty and keeps it in the field, so later calls
     * return the same value.
     */
    @Override
    public String getUuid() {
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
        }

        return uuid;
    }

    /**
     * Both timestamps are rendered as yyyyMMdd in the device's default time zone and parsed as
     * integers, so equal values mean the same calendar day. Same-day messages show only the time;
     * any other day gets the date, a comma and the time.
     */
    @Override
    public String getFormattedDate(Context context) {

        int currentDay = Integer.parseInt(DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString());
        int messageDay = Integer.parseInt(DateFormat.format("yyyyMMdd", date).toString());

        if (currentDay == messageDay) {
            return DateTimeUtils.getTimezoneFormattedTime(context, date, TimeZone.getDefault());
        } else {
            return DateTimeUtils.getFormattedDate(context, date) + ", " + DateTimeUtils.getTimezoneFormattedTime(context, date, TimeZone.getDefault());
        }
    }

	public void setType(int type) {
		this.type = type;
	}
}
