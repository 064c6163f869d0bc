/*
 * Holds one parsed RSS entry, filled in by NewsRSSParser and tagged with the feed URL and more-tab
 * UUID it came from. Setters normalise input: title, description and content are stripped of
 * surrounding whitespace. The description is turned from HTML into plain text when it is set, and
 * the title only when it is read. The publication date is kept as epoch milliseconds, with 0 when
 * no format matched.
 */
package com.sollezo.news;

import android.content.Context;
import android.text.Html;

import com.sollezo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import unnamed.NewsAttachment;

public class NewsRSSItem {

    private String title;
    private String description;
    private String guid;
    private String link;
    private long pubDate;
    private String pdfUrl;
    private String imageUrl;
    private String content;

    private String moreTabUuid;
    private String newsFeedUrl;

    /**
     * Starts empty so addAttachment never meets a null list; getAttachments hands out this same
     * list.
     */
    private List<NewsAttachment> attachments = new ArrayList<>();

    public NewsRSSItem() {
    }

    public String getTitle() {
        // Converts HTML on every call, so entities such as &amp; in the stored title read as &.
        return Html.fromHtml(title).toString();
    }

    public void setTitle(String title) {

        // StringUtils.strip trims leading and trailing whitespace and leaves null as null.
        this.title = StringUtils.strip(title);
    }

    String getMoreTabUuid() {
        return moreTabUuid;
    }

    String getNewsFeedUrl() {
        return newsFeedUrl;
    }

    void setNewsFeedUrl(String newsFeedUrl) {
        this.newsFeedUrl = newsFeedUrl;
    }

    void setMoreTabUuid(String moreTabUuid) {
        this.moreTabUuid = moreTabUuid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {

        this.description = StringUtils.strip(description);

        // Stripping runs before HTML conversion, so the stored description is already plain text.
        this.description = Html.fromHtml(this.description).toString();
    }

    String getGuid() {
        return guid;
    }

    void setGuid(String guid) {
        this.guid = Utils.splitAndGetLast(guid);
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    long getPubDate() {
        return pubDate;
    }

    void parsePubDate(Context context, String value) {
        final long timeMillis = NewsRSSUtils.parseDateToMillis(value, context);
        setPubDate(timeMillis);
    }

    void setPubDate(long timeMillis) {
        this.pubDate = timeMillis;
    }

    String getPdfUrl() {
        return pdfUrl;
    }

    void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    String getContent() {
        return content;
    }

    void setContent(String content) {

        this.content = StringUtils.strip(content);
    }

    List<NewsAttachment> getAttachments() {
        return attachments;
    }

    void addAttachment(NewsAttachment mAttachment) {
        this.attachments.add(mAttachment);
    }
}
