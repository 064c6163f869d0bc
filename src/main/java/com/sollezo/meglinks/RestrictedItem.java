/*
 * Plain value holder pairing an item's uuid with a restricted flag, a location and a message; only
 * the uuid and the flag can change after construction, since location and message have getters but
 * no setters.
 */
package com.sollezo.meglinks;

public class RestrictedItem {

    private String uuid;
    private boolean restricted;
    private String location;
    private String message;

    public RestrictedItem(String uuid, boolean restricted, String location, String message) {
        this.uuid = uuid;
        this.restricted = restricted;
        this.location = location;
        this.message = message;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Overwrites the stored flag, so passing false clears an earlier restriction.
     */
    public void setRestricted(boolean setRestricted) {
        restricted = setRestricted;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public String getLocation() {
        return location;
    }

    public String getMessage() {
        return message;
    }
}
