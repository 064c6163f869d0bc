/*
 * Builds an XMPP IQ query in the message archive namespace that asks for archived messages from a
 * start time onward. It also asks for result pages capped at 5000 items through result set
 * management.
 */
package com.sollezo.nativenetworking.messaging;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.IQ;

public class XEP313 extends IQ {

    private long startTime;

    private Context context;

    /**
     * startTime is in epoch milliseconds and is only formatted when the XML is built.
     */
    protected XEP313(long startTime, Context context) {
        super("query", "urn:xmpp:mam:tmp");
        this.startTime = startTime;
        this.context = context;
    }

    /**
     * Formats the time as UTC seconds with a literal Z suffix; for example, 0 becomes
     * 1970-01-01T00:00:00Z. A new formatter is made on each call.
     */
    private String formatDate(long date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(date));
    }

    /**
     * rightAngleBracket closes the query start tag, so start and set become its children. Smack
     * writes the closing query tag itself.
     */
    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("start").append(this.formatDate(this.startTime)).closeElement("start");
        xml.halfOpenElement("set").attribute("xmlns", "http://jabber.org/protocol/rsm").rightAngleBracket();
        xml.openElement("max").append("5000").closeElement("max");
        xml.closeElement("set");
        return xml;
    }
}
