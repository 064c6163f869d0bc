/*
 * Holds one note as a uuid, title, body and millisecond timestamp, and converts it to and from an
 * org.json object using the shared key constants. A note written with millisecond timestamps can
 * be read back by the JSON constructor.
 */
package com.sollezo.favorites;

import org.json.JSONException;
import org.json.JSONObject;

public class Note {

    public static String UUID_KEY = "uuid";
    public static String TITLE_KEY = "title";
    public static String BODY_KEY = "body";
    public static String TIMESTAMP_KEY = "timestamp";

    private String uuid;
    private String title;
    private String body;
    private long timestampInMillis;

    public Note(String uuid, String title, String body, long timestampInMillis) {
        setUuid(uuid);
        setTitle(title);
        setBody(body);
        setTimestampInMillis(timestampInMillis);
    }

    /**
     * Missing keys leave that field null, or the timestamp at 0. The timestamp is stored as read,
     * so it is in seconds if it came from toJSONObject(false).
     */
    public Note(JSONObject jsonObject) {
        setUuid(jsonObject.optString(UUID_KEY, null));
        setTitle(jsonObject.optString(TITLE_KEY, null));
        setBody(jsonObject.optString(BODY_KEY, null));
        setTimestampInMillis(jsonObject.optLong(TIMESTAMP_KEY, 0L));
    }

    public void setUuid(String theUuid) {
        this.uuid = theUuid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String theTitle) {
        this.title = theTitle;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String theBody) {
        this.body = theBody;
    }

    public long getTimestampInMillis() {
        return timestampInMillis;
    }

    public void setTimestampInMillis(long theTimestampInMillis) {
        this.timestampInMillis = theTimestampInMillis;
    }

    /**
     * Passing false divides by 1000 with truncation, so 1500 ms is written as 1. A null uuid,
     * title or body removes that key instead of storing a value.
     */
    public JSONObject toJSONObject(boolean timestampInMillis) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(UUID_KEY, getUuid());
            jsonObject.put(TITLE_KEY, getTitle());
            jsonObject.put(BODY_KEY, getBody());
            jsonObject.put(TIMESTAMP_KEY, timestampInMillis ? getTimestampInMillis(): (getTimestampInMillis()/1000L) );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return uuid;
    }
}
