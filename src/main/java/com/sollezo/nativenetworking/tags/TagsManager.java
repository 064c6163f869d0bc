/*
 * Turns tag data into views and lists. It builds styled tag chips into a TagViewLayout, parses the
 * JSON of available tags into sorted Tag objects and wraps them in a spinner adapter. Event tag
 * names are read from a JSON object keyed by the current event's UUID and joined with "|", and
 * getAttendeeTagsList splits such a string back into names.
 * configureLiveSessionTagIndicatorForItem builds a separate Tag only while a session's time window
 * contains the current time.
 */
package com.sollezo.nativenetworking.tags;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.listview.ListViewFragmentUtils;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.nativenetworking.list.AttendeeSectionAdapter;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple Tags Manager
 */
public class TagsManager {

    /**
     * Set the tags from the list on the view.
     * Automatically sorts the tags alphabetically
     */
    public static void addTagsToView(Context context, View startView, ArrayList<String> tagsList, final int textSize) {
        // Passing a null observer means taps on the tags notify nobody.
        addTagsToView(context, startView, tagsList, textSize, null);
    }

    public static void addTagsToView(Context context, View startView, ArrayList<String> tagsList, final int textSize, final AttendeeSectionAdapter.OnTagSelectedObserver observer) {
        final int backgroundColor = CurrentEventConfigurationProvider.getEventPrimaryColor();
        // Both colours follow the event's primary colour, with the text colour chosen by
        // ColorUtils to match that background.
        final int textColor = ColorUtils.getMatchingForegroundColorForBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        // Sorts the caller's list in place by String natural order, which is case-sensitive: "Zoo"
        // sorts before "apple", unlike the Collator ordering of Tag.
        Collections.sort(tagsList);
        TagViewLayout layout = startView.findViewById(R.id.tagsView);
        // Clearing first makes a repeat call replace the tags shown instead of adding to them.
        layout.removeAllViews();
        for (String title : tagsList) {
            Tag tag = new Tag(title, backgroundColor, textColor, textSize);
            View tagView = getTagView(context, tag, observer);
            layout.addView(tagView);
        }
    }

    /**
     * Return the parsed tag, styled properly
     */
    public static View getTagView(final Context context, final Tag tag) {
        return getTagView(context, tag, null);
    }

    /**
     * Return the parsed tag, styled properly
     */
    public static View getTagView(final Context context, final Tag tag, AttendeeSectionAdapter.OnTagSelectedObserver observer) {
        View tagView = View.inflate(context, R.layout.nn_tag_layout, null);
        tagView.setBackgroundColor(tag.getBackgroundColor());
        TextView textView = tagView.findViewById(R.id.tag_txt);
        textView.setText(tag.getTitle());
        // The Tag is stored on the TextView so the click handler can recover which tag was tapped.
        textView.setTag(tag);
        // Padding of 4, 1, 4 and 3 dp (left, top, right, bottom) is converted to pixels for the
        // context's screen density.
        textView.setPadding(
                Utils.dpToPx(4, context),
                Utils.dpToPx(1, context),
                Utils.dpToPx(4, context),
                Utils.dpToPx(3, context));
        textView.setTextColor(tag.getTextColor());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.getTextSize());
        // The listener is attached even without an observer; notifyTagSelected then returns
        // without doing anything.
        textView.setOnClickListener(v -> {
            notifyTagSelected(observer, v);
        });
        return tagView;
    }

    /**
     * Forwards the tapped view's Tag to the observer, and does nothing when there is no observer
     * or the view's tag is not a Tag.
     */
    private static void notifyTagSelected(AttendeeSectionAdapter.OnTagSelectedObserver observer, View v) {
        if (observer == null) {
            return;
        }
        if (!(v.getTag() instanceof Tag)) {
            return;
        }
        observer.onTagSelected((Tag) v.getTag());
    }

    /**
     * Makes one default-styled Tag per array entry; an entry whose getString throws is logged and
     * skipped, so the result can be shorter than the array.
     */
    private static ArrayList<Tag> parseTags(JSONArray tags) {
        ArrayList<Tag> allTagsList = new ArrayList<>(tags.length());

        for (int i = 0; i < tags.length(); i++) {
            try {
                String tagName = tags.getString(i);
                Tag newTag = new Tag(tagName);
                allTagsList.add(newTag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return allTagsList;
    }

    /**
     * Returns null when the object is null, has no "available" key, or that value is not an array;
     * otherwise the tags are sorted with Tag.compareTo.
     */
    private static ArrayList<Tag> parseAvailableTags(JSONObject tagsJson) {
        ArrayList<Tag> allTagsList = null;
        if (tagsJson != null) {
            if (tagsJson.has("available")) {
                try {
                    allTagsList = parseTags(tagsJson.getJSONArray("available"));
                    Collections.sort(allTagsList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return allTagsList;
    }

    /**
     * Returns the list of available tags from the json object string
     */
    public static ArrayList<Tag> retrieveAvailableTagsListFromJsonString(String tagsJsonString) {
        // Null input or malformed JSON yields null. Example: {"available":["b","A"]} parses to
        // tags "b" and "A", and the collator sort gives "A", "b".
        if (tagsJsonString == null) {
            return null;
        }
        ArrayList<Tag> list = null;
        try {
            list = parseAvailableTags(new JSONObject(tagsJsonString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static TagsArrayAdapter getTagsArrayAdapter(Context context, ArrayList<Tag> tagsArrayList) {
        // The anonymous subclass restyles every row: a background colour from resources, the tag's
        // title as text and the primary colour for the text.
        return new TagsArrayAdapter(context, ListViewFragmentUtils.getSpinnerLayout(), R.id.spinner_text, tagsArrayList) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                // The cast holds because the items are the Tag objects from tagsArrayList.
                Tag tag = (Tag) getItem(position);

                v.setBackgroundColor(context.getResources().getColor(R.color.list_filter_background_color));
                ((TextView) v.findViewById(R.id.spinner_text)).setText(tag.getTitle());
                ((TextView) v.findViewById(R.id.spinner_text)).setTextColor(ColorUtils.getPrimaryColor());

                return v;
            }
        };
    }

    /**
     * Joins the current event's tag names with "|": ["a", "b"] builds "a|b|", and dropping the
     * last separator gives "a|b"; no names give "".
     */
    public static String getSeparatedTags(String eventTags) {
        StringBuilder tags = new StringBuilder();
        ArrayList<String> strings = getEventTagNames(eventTags);
        for (String tag : strings) {
            tags.append(tag);
            tags.append("|");
        }
        if (tags.length() > 0) {
            tags.deleteCharAt(tags.length() - 1);
        }
        return tags.toString();
    }

    /**
     * Expects JSON such as {"<event uuid>": ["name", ...]} and returns the names under the current
     * event's UUID. The list is empty when the input is null, there is no current event, the key
     * is missing, its value is not an array, or the JSON is malformed. Because the catch is
     * outside the loop, an entry that fails mid-array keeps only the names read before it.
     */
    private static ArrayList<String> getEventTagNames(String eventTags) {
        ArrayList<String> list = new ArrayList<>();
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (eventTags == null || currentEvent == null) {
            return list;
        }
        String eventUuid = currentEvent.getUuid();
        try {
            JSONObject fullJSON = new JSONObject(eventTags);
            if (fullJSON.has(eventUuid)) {
                JSONArray appTags = fullJSON.optJSONArray(eventUuid);
                if (appTags == null) {
                    return list;
                }
                for (int i = 0; i < appTags.length(); i++) {
                    list.add(appTags.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static ArrayList<String> getAttendeeTagsList(String data) {
        ArrayList<String> list = new ArrayList<>();
        // Null or empty input returns an empty list; otherwise the string is split on "|", the
        // format getSeparatedTags produces.
        if (TextUtils.isEmpty(data)) {
            return list;
        }
        return NetworkingUtils.stringToArrayList(data, "|");
    }

    /**
     * Returns a live-session Tag only for session rows whose start and end times both parse and
     * enclose the current time. Any other case returns null, including any exception while reading
     * the cursor.
     */
    public static Tag configureLiveSessionTagIndicatorForItem(Cursor item, DatabaseEntityHelper.DatabaseEntityAliases databaseEntityAlias) {
        if (!DatabaseUtils.isSessionEntity(databaseEntityAlias)) { //this indicator should be displayed only for sessions
            return null;
        }
        try {
            String startTimeString = item.getString(item.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH));
            String endTimeString = item.getString(item.getColumnIndex(EntityColumns.SESSION.END_TIME_EPOCH));
            if ((startTimeString != null) && (endTimeString != null)) {
                Calendar startTimeCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(startTimeString);
                Calendar endTimeCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(endTimeString);
                if ((startTimeCalendar != null) && (endTimeCalendar != null)) {
                    long startTimeLong = startTimeCalendar.getTimeInMillis();
                    long endTimeLong = endTimeCalendar.getTimeInMillis();
                    long currentTime = System.currentTimeMillis();

                    // Both bounds are inclusive, so a session whose end time equals the current
                    // millisecond still counts as live.
                    if ((currentTime >= startTimeLong) && (currentTime <= endTimeLong)) {
                        int backgroundColor = Color.parseColor("#00B642");
                        int textColor = Color.parseColor("#ffffff");
                        // The indicator uses fixed colours and size 10 instead of the event
                        // colours, and its title comes from LocalizationManager under the key
                        // "live_session".
                        int textSize = 10;
                        String title = LocalizationManager.getString("live_session");
                        return new Tag(title, backgroundColor, textColor, textSize);
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception ex) {
            System.out.println("Invalid long");
        }
        return null;
    }
}
