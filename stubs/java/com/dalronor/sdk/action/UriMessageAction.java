/*
 * Stand-in for com.dalronor.sdk.action.UriMessageAction of the Dalronor beacon SDK, a device SDK
 * that can't be had here: a message (title, content) whose tap opens a URI, here the app's
 * meglink.
 */
package com.dalronor.sdk.action;

import android.os.Parcel;

public class UriMessageAction extends Action {

    private final String title;
    private final String content;
    private final String uri;

    public UriMessageAction(String uuid, String title, String content, String uri) {
        super(uuid, Type.MESSAGE_URI);
        this.title = title;
        this.content = content;
        this.uri = uri;
    }

    UriMessageAction(String uuid, Parcel in) {
        this(uuid, in.readString(), in.readString(), in.readString());
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUri() {
        return uri;
    }

    @Override
    protected void writeFieldsToParcel(Parcel dest) {
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(uri);
    }
}
