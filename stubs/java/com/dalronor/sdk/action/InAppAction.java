/*
 * Stand-in for com.dalronor.sdk.action.InAppAction of the Dalronor beacon SDK, a device SDK that
 * can't be had here: a message (subject, body) that the app shows itself, with a link to open.
 * The SDK delivers it only while the app is in the foreground.
 */
package com.dalronor.sdk.action;

import android.net.Uri;
import android.os.Parcel;

public class InAppAction extends Action {

    private final String subject;
    private final String body;
    private final Uri uri;

    public InAppAction(String uuid, String subject, String body, Uri uri) {
        this(uuid, Type.IN_APP, subject, body, uri);
    }

    protected InAppAction(String uuid, Type type, String subject, String body, Uri uri) {
        super(uuid, type);
        this.subject = subject;
        this.body = body;
        this.uri = uri;
    }

    InAppAction(String uuid, Parcel in) {
        this(uuid, Type.IN_APP, in);
    }

    InAppAction(String uuid, Type type, Parcel in) {
        this(uuid, type, in.readString(), in.readString(), readUri(in));
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    protected void writeFieldsToParcel(Parcel dest) {
        dest.writeString(subject);
        dest.writeString(body);
        dest.writeString(uri != null ? uri.toString() : null);
    }

    private static Uri readUri(Parcel in) {
        String uri = in.readString();
        return uri != null ? Uri.parse(uri) : null;
    }
}
