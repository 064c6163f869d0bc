/*
 * Stand-in for com.dalronor.sdk.action.VisitWebsiteAction of the Dalronor beacon SDK, a device SDK
 * that can't be had here: a message (subject, body) whose tap opens a website.
 */
package com.dalronor.sdk.action;

import android.net.Uri;
import android.os.Parcel;

public class VisitWebsiteAction extends InAppAction {

    public VisitWebsiteAction(String uuid, String subject, String body, Uri uri) {
        super(uuid, Type.MESSAGE_WEBSITE, subject, body, uri);
    }

    VisitWebsiteAction(String uuid, Parcel in) {
        super(uuid, Type.MESSAGE_WEBSITE, in);
    }
}
