/*
 * Concrete inbox message that adds display rules on top of the stored fields: which icon, list
 * title and detail title to show per type, and which meglink a list cell opens. Titles fall back
 * to localized strings when the stored title is empty or the literal "null". getUrl turns an empty
 * URL into null for every caller.
 */
package com.sollezo.inbox.message;

import android.database.Cursor;
import android.text.TextUtils;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.Event;

public class Message extends GenericMessage {

    /**
     * Short form for messages without long text or images: not deleted, displayed, and with no
     * table or detail image.
     */
    public Message(String uuid, int type, long date, String title, String text, String url, boolean read, Event event) {
        this.uuid = uuid;
        this.type = type;
        this.date = date;
        this.title = title;
        this.text = text;
        this.longText = null;
        this.url = url;
        this.isRead = read;
        this.isDeleted = false;
        this.isDisplayed = true;
        this.tableImage = null;
        this.detailImage = null;
        this.event = event;
    }

    /**
     * Adds the deleted and displayed flags and the list image; long text and detail image stay
     * null.
     */
    public Message(String uuid, int type, long date, String title, String text, String url, boolean read, boolean deleted, boolean displayed, String tableImage, Event event) {
        this.uuid = uuid;
        this.type = type;
        this.date = date;
        this.title = title;
        this.text = text;
        this.longText = null;
        this.url = url;
        this.isRead = read;
        this.isDeleted = deleted;
        this.isDisplayed = displayed;
        this.tableImage = tableImage;
        this.detailImage = null;
        this.event = event;
    }

    public Message(String uuid, int type, long date, String title, String text, String longText, String url, boolean read, boolean deleted, boolean displayed, String tableImage, String detailImage, Event event) {
        this.uuid = uuid;
        this.type = type;
        this.date = date;
        this.title = title;
        this.text = text;
        this.longText = longText;
        this.url = url;
        this.isRead = read;
        this.isDeleted = deleted;
        this.isDisplayed = displayed;
        this.tableImage = tableImage;
        this.detailImage = detailImage;
        this.event = event;
    }

    /**
     * Fills every field from the cursor's current row through initFromCursor.
     */
    public Message(Cursor c) {
        initFromCursor(c);
    }

    @Override
    public int getCellLayoutId() {
        return R.layout.inbox_generic_list_item;
    }

    /**
     * Returns 0 for conversation, meeting and untyped messages, since only push, beacon and
     * session reminder have an icon here.
     */
    public int getIconLayoutId() {
        int layoutResId = 0;

        switch (type) {
            case TYPE_PUSH:
                layoutResId = R.drawable.list_push_notification;
                break;
            case TYPE_BEACON:
                layoutResId = R.drawable.menu_icons_ibeacons_normal;
                break;
            case TYPE_SESSION_REMINDER:
                layoutResId = R.drawable.menu_icons_sessions_normal;
                break;
        }

        return layoutResId;

    }

    /**
     * Uses the stored title unless it is empty or, after trimming, equals "null" in any letter
     * case. Otherwise it uses the type's localized label, or an empty string for types without
     * one.
     */
    public String getListViewTitle() {
        if (!TextUtils.isEmpty(getTitle()) && !getTitle().trim().equalsIgnoreCase("null")) {
            return getTitle();
        }

        String title = "";

        switch (type) {
            case TYPE_PUSH:
                title = LocalizationManager.getString("detail_view_title_push_message");
                break;
            case TYPE_BEACON:
                title = LocalizationManager.getString("detail_view_title_beacon_message");
                break;
            case TYPE_SESSION_REMINDER:
                title = LocalizationManager.getString("message_cell_title_session_reminder");
                break;
        }

        return title;
    }

    /**
     * Session reminders open their own URL, which may be null; every other type opens this
     * message's detail screen.
     */
    public String getCellMeglink() {
        if (getType() == TYPE_SESSION_REMINDER) {
            return getUrl();
        } else {
            return getDetailViewMeglink();
        }
    }


    /**
     * Makes the same choice as the list title, plus a final fallback: when the type has no
     * localized label, any non-empty stored title is returned, so a conversation titled "null"
     * shows that text.
     */
    public String getDetailViewTitle() {
        if (!TextUtils.isEmpty(getTitle()) && !getTitle().trim().equalsIgnoreCase("null")) {
            return getTitle();
        }

        String detailViewTitle = "";

        switch (type) {
            case TYPE_PUSH:
                detailViewTitle = LocalizationManager.getString("detail_view_title_push_message");
                break;
            case TYPE_BEACON:
                detailViewTitle = LocalizationManager.getString("detail_view_title_beacon_message");
                break;
            case TYPE_SESSION_REMINDER:
                detailViewTitle = LocalizationManager.getString("message_cell_title_session_reminder");
                break;
        }

        if (TextUtils.isEmpty(detailViewTitle)) {
            if (!TextUtils.isEmpty(getTitle())) {
                detailViewTitle = getTitle();
            }
        }

        return detailViewTitle;
    }

    /**
     * The detail screen recovers the id as the text after the last slash, so the id must not
     * contain one.
     */
    public String getDetailViewMeglink() {
        return "meglink://message/" + getUuid();
    }

    /**
     * Empty and null both come back as null, so callers need only a null check.
     */
    @Override
    public String getUrl() {
        return TextUtils.isEmpty(url) ? null : url;
    }
}
