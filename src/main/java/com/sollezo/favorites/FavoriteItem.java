/*
 * Holds one favorite's UUID, timestamp and favorited flag, and turns the timestamp and flag into a
 * JSON object under FavoritesManager's key names.
 */
package com.sollezo.favorites;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteItem {

    private String uuid;

    private long timestamp;

    private boolean isFavorited;

    FavoriteItem(String uuid, long timestamp, boolean isFavorited) {
        setUuid(uuid);
        setTimestamp(timestamp);
        setFavorited(isFavorited);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    long getTimestamp() {
        return timestamp;
    }

    public void setFavorited(boolean favorited) {
        isFavorited = favorited;
    }

    public boolean isFavorited() {
        return isFavorited;
    }

    /**
     * Only the timestamp and flag are written, not the UUID. With useTimeInMillis false the stored
     * value is integer-divided by 1000, so 12345 becomes 12. A JSONException is only printed, and
     * the object is returned as far as it was filled.
     */
    JSONObject toJson(boolean useTimeInMillis) {
        JSONObject object = new JSONObject();
        try {
            object.put(FavoritesManager.KEY_TIMESTAMP, useTimeInMillis ? getTimestamp() : getTimestamp()/1000);
            object.put(FavoritesManager.KEY_FAVORITED, isFavorited());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    @Override
    public String toString() {
        return uuid;
    }
}
