/*
 * Pairs a more-tab UUID with a feed URL, both set only in the constructor; the main feed entry
 * from NewsRSSUtils has a null UUID.
 */
package com.sollezo.news;

public class NewsUrlItem {

    private String moreTabUuid;
    private String newsFeedUrl;

    public NewsUrlItem(String moreTabUuid, String newsFeedUrl) {
        this.moreTabUuid = moreTabUuid;
        this.newsFeedUrl = newsFeedUrl;
    }

    public String getMoreTabUuid() {
        return moreTabUuid;
    }

    public String getNewsFeedUrl() {
        return newsFeedUrl;
    }
}
