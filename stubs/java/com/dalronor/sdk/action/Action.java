/*
 * Stand-in for com.dalronor.sdk.action.Action of the Dalronor beacon SDK, a device SDK that can't
 * be had here. An action is what a beacon campaign does when its beacon comes near: the SDK hands
 * it to the app as the Parcelable extra "com.dalronor.sdk.Action" of a broadcast (see
 * DalronorApplicationBootstrapper). Only the members the app reads are here.
 */
package com.dalronor.sdk.action;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class Action implements Parcelable {

    /**
     * The kinds of action a campaign can hold. MESSAGE_URI and MESSAGE_WEBSITE are messages shown
     * as a notification; IN_APP is shown by the app itself and reaches it only while the app is in
     * the foreground.
     */
    public enum Type {
        MESSAGE_URI,
        MESSAGE_WEBSITE,
        IN_APP
    }

    private final String uuid;
    private final Type type;

    protected Action(String uuid, Type type) {
        this.uuid = uuid;
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public Type getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The type goes first, so CREATOR knows which class to read back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeString(uuid);
        writeFieldsToParcel(dest);
    }

    protected abstract void writeFieldsToParcel(Parcel dest);

    public static final Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel in) {
            Type type = Type.valueOf(in.readString());
            String uuid = in.readString();
            switch (type) {
                case MESSAGE_URI:
                    return new UriMessageAction(uuid, in);
                case MESSAGE_WEBSITE:
                    return new VisitWebsiteAction(uuid, in);
                default:
                    return new InAppAction(uuid, in);
            }
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };
}
