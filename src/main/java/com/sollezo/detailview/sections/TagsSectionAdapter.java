/*
 * Shows one row of tag views for an attendee. The tags come from, in order of precedence, a list
 * set on the adapter, a string set on the adapter, or the TAGS column of the cursor's first row.
 * getCount and getView apply the same precedence, so the row is counted only when getView would
 * have tags to draw. TagsManager parses a tag string and adds the views.
 */
package com.sollezo.detailview.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.nativenetworking.tags.TagsManager;

import java.util.ArrayList;

public class TagsSectionAdapter extends MegCursorAdapter {

    Context context;
    int layoutResId;

    ContentValues values;
    /**
     * Raw tag string that takes the place of the cursor's TAGS column when non-empty; it is parsed
     * by TagsManager.
     */
    String attendeeTags;
    /**
     * When set, this list is used as is and no tag string is parsed; an empty list hides the row
     * even if the cursor has tags.
     */
    ArrayList<String> attendeeTagsList;

    public TagsSectionAdapter(Context context, int layoutResId, Cursor c, String[] from, int[] to, int flags) {
        super(context, layoutResId, c, from, to, flags);
        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public int getCount() {

        // A set list decides alone; otherwise the row appears when the string or the cursor has tags.
        if (attendeeTagsList != null) {
            return attendeeTagsList.size() > 0 ? 1 : 0;
        }
        Cursor cursor = getCursor();
        // moveToFirst also leaves the cursor on its first row, which the TAGS read below depends
        // on.
        if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
            return 0;
        }
        if (!TextUtils.isEmpty(attendeeTags)) {
            return 1;
        }
        // A cursor without a TAGS column gives index -1 and no row.
        int tagsIndex = cursor.getColumnIndex("TAGS");
        return tagsIndex >= 0 && !TextUtils.isEmpty(cursor.getString(tagsIndex)) ? 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        View view = View.inflate(context, layoutResId, null);

        Cursor cursor = getCursor();

        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {

            if (cursor.moveToFirst()) {

                values = new ContentValues();

                DatabaseUtils.copyCursorToContentValues(cursor, values);

                // A non-empty string set on the adapter wins over the cursor's TAGS value.
                String tags = !TextUtils.isEmpty(attendeeTags) ? attendeeTags : values.getAsString("TAGS");

                // The list set on the adapter, when present, skips parsing entirely, so the tag
                // strings are not consulted.
                ArrayList<String> tagsArray = attendeeTagsList == null ? TagsManager.getAttendeeTagsList(tags) : attendeeTagsList;

                TagsManager.addTagsToView(context, view, tagsArray, 14);
            }
        }

        return view;

    }

    /**
     * @param attendeeTagsList the attendeeTagsList to set
     */
    public void setAttendeeTagsList(ArrayList<String> attendeeTagsList) {
        this.attendeeTagsList = attendeeTagsList;
    }

    /**
     * @param attendeeTags the attendeeTags to set
     */
    public void setAttendeeTags(String attendeeTags) {
        this.attendeeTags = attendeeTags;
    }

}
