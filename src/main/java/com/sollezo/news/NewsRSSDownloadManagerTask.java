package com.sollezo.news;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.sollezo.ApplicationManager;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.provider.MultiEventContentProvider;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.DocumentUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import unnamed.NewsAttachment;

/**
 * Brings the event's news up to date from its RSS feeds: the link of the "news_feed" more tab and
 * every more tab of type "newsfeed" (NewsRSSUtils.getNewsFeedUrls). Each feed is downloaded and
 * parsed with NewsRSSParser; its items become EVENT_NEWS rows (tagged with the feed's more tab and
 * link) and their enclosures EVENT_NEWS_ENCLOSURES rows. An item keeps its read state across
 * updates; items a feed no longer has are removed, and so are the items of a more tab whose link
 * changed or that is gone (the news_feed link is handled by NewsRSSUtils.saveNewsFeedLink). Only
 * rows that change are written, so the loaders watching the news table are not woken for nothing.
 * Posts NEWS_UPDATED when every feed was read, NEWS_UPDATE_FAILED when one could not be (its items
 * stay as they were). When another event was opened meanwhile, nothing is stored or posted.
 */
public class NewsRSSDownloadManagerTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "NewsRSSDownload";

    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    private final Context context;

    /**
     * Number of feeds with a link; nothing is posted when the event has none.
     */
    private int feedsCount = 0;

    /**
     * The event whose menu started the download.
     */
    private final Event event;

    public NewsRSSDownloadManagerTask(Activity activity) {
        this.context = activity.getApplicationContext();
        this.event = EventsManager.getInstance().getCurrentEvent();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        ArrayList<NewsUrlItem> feeds;
        try {
            feeds = NewsRSSUtils.getNewsFeedUrls(context);
        } catch (Exception e) {
            Log.w(TAG, "News feed links not readable: " + e);
            return false;
        }
        if (feeds == null) {
            return false;
        }

        boolean allFeedsRead = true;
        Map<NewsUrlItem, ArrayList<NewsRSSItem>> feedItems = new LinkedHashMap<>();
        for (NewsUrlItem feed : feeds) {
            if (TextUtils.isEmpty(feed.getNewsFeedUrl())) {
                continue;
            }
            feedsCount++;
            try {
                feedItems.put(feed, downloadAndParse(feed));
            } catch (Exception e) {
                Log.w(TAG, "News feed " + feed.getNewsFeedUrl() + " not updated: " + e);
                allFeedsRead = false;
            }
        }

        // The items go into the database of the event whose menu started the download, or nowhere
        // once another event is opened: an event is switched (FragmentUtils.launchEvent) by making
        // it the current one and then closing and opening the database, which waits while this
        // holds the provider's lock.
        synchronized (MultiEventContentProvider.class) {
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();
            if (!TextUtils.equals(event != null ? event.getIdentifier() : null, currentEvent != null ? currentEvent.getIdentifier() : null)) {
                feedsCount = 0;
                return true;
            }

            removeNewsOfChangedMoreTabs(feeds);
            for (Map.Entry<NewsUrlItem, ArrayList<NewsRSSItem>> feed : feedItems.entrySet()) {
                storeFeedItems(feed.getKey(), feed.getValue());
            }
            removeOrphanEnclosures();
        }
        return allFeedsRead;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (feedsCount == 0 && success != null && success) {
            return;
        }
        BroadcastUtils.sendBroadcastEvent(success != null && success
                ? BroadcastEvent.BroadcastEventAction.NEWS_UPDATED
                : BroadcastEvent.BroadcastEventAction.NEWS_UPDATE_FAILED);
    }

    /* DOWNLOAD */

    private ArrayList<NewsRSSItem> downloadAndParse(NewsUrlItem feed) throws Exception {
        ArrayList<NewsRSSItem> items = new ArrayList<>();

        HttpURLConnection connection = open(feed.getNewsFeedUrl());
        try {
            InputStream in = connection.getInputStream();
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // The parser matches elements by local name ("encoded" of content:encoded).
                factory.setNamespaceAware(true);
                SAXParser parser = factory.newSAXParser();
                parser.parse(new InputSource(in), new FeedParser(context, items, feed));
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        return items;
    }

    private HttpURLConnection open(String url) throws IOException {
        // Only spaces are encoded, as for the other downloads (FileUtils.copyUrlToFile).
        HttpURLConnection connection = (HttpURLConnection) new URL(url.trim().replaceAll(" ", "%20")).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        connection.setUseCaches(false);
        if (AppConfigurationProvider.isCustomUserAgentEnabled() && !TextUtils.isEmpty(AppConfigurationProvider.getCustomUserAgent())) {
            connection.setRequestProperty("User-Agent", AppConfigurationProvider.getCustomUserAgent());
        }
        // Feeds under the private assets domain need the app's asset token, as documents do.
        String token = ApplicationManager.getInstance(context).getAssetsAuthorizationToken();
        String privateDomain = AppConfigurationProvider.getPrivateAssetsDomain();
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(privateDomain) && DocumentUtils.isUnderDomain(url, privateDomain)) {
            connection.setRequestProperty("Authorization", "Token " + token);
        }

        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("GET " + url + " answered " + status);
        }
        return connection;
    }

    /**
     * NewsRSSParser, which keeps only the first image and pdf of an item, extended to keep every
     * enclosure as an attachment. Enclosures and thumbnails outside an item, or enclosures without
     * a type, are not handed to it.
     */
    private static class FeedParser extends NewsRSSParser {

        private final ArrayList<NewsRSSItem> items;
        private boolean inItem = false;

        FeedParser(Context context, ArrayList<NewsRSSItem> items, NewsUrlItem feed) {
            super(context, items, feed);
            this.items = items;
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
            if (localName.equalsIgnoreCase("item")) {
                inItem = true;
            } else if (localName.equalsIgnoreCase("enclosure")) {
                if (!inItem || items.isEmpty()) {
                    return;
                }
                String url = atts.getValue("url");
                String type = atts.getValue("type");
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                if (TextUtils.isEmpty(type)) {
                    type = URLConnection.guessContentTypeFromName(url);
                }
                items.get(items.size() - 1).addAttachment(new NewsAttachment(url, type, parseLength(atts.getValue("length"))));
                if (type == null) {
                    return;
                }
            } else if (localName.equalsIgnoreCase("thumbnail") && (!inItem || items.isEmpty())) {
                return;
            }
            super.startElement(uri, localName, name, atts);
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            super.endElement(uri, localName, name);
            if (localName.equalsIgnoreCase("item")) {
                inItem = false;
            }
        }

        private static long parseLength(String length) {
            if (TextUtils.isEmpty(length)) {
                return 0;
            }
            try {
                return Long.parseLong(length.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /* STORE */

    private void storeFeedItems(NewsUrlItem feed, List<NewsRSSItem> items) {
        ContentResolver resolver = context.getContentResolver();
        Uri newsUri = DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS);

        Set<String> feedUuids = new HashSet<>();
        for (NewsRSSItem item : items) {
            String uuid = getItemUuid(feed, item);
            // A feed that lists an item twice keeps the first.
            if (!feedUuids.add(uuid)) {
                continue;
            }

            ContentValues values = toContentValues(feed, item, uuid);
            ContentValues stored = queryFirstRow(resolver, newsUri, EntityColumns.UUID + " = ?", new String[]{uuid});
            if (stored == null) {
                values.put(EntityColumns.EVENT_NEWS.READ, 0);
                resolver.insert(newsUri, values);
            } else if (!sameValues(values, stored)) {
                // The read state is the user's and stays as it is.
                resolver.update(newsUri, values, EntityColumns.UUID + " = ?", new String[]{uuid});
            }

            storeAttachments(resolver, uuid, item.getAttachments());
        }

        removeItemsNoLongerInFeed(resolver, newsUri, feed, feedUuids);
    }

    private static ContentValues toContentValues(NewsUrlItem feed, NewsRSSItem item, String uuid) {
        ContentValues values = new ContentValues();
        values.put(EntityColumns.EVENT_NEWS.UUID, uuid);
        values.put(EntityColumns.EVENT_NEWS.MORE_TAB_UUID, feed.getMoreTabUuid());
        values.put(EntityColumns.EVENT_NEWS.MORE_TAB_LINK, feed.getNewsFeedUrl());
        values.put(EntityColumns.EVENT_NEWS.TITLE, getTitle(item));
        // Milliseconds as text, "0" for an item without (readable) date: the news views show no
        // date for it and list it last.
        values.put(EntityColumns.EVENT_NEWS.PUB_DATE, String.valueOf(item.getPubDate()));
        // The short plain text (the feed's description) is the collapsed text of the news detail
        // and the list row; the full HTML (content:encoded) is what "read more" shows.
        values.put(EntityColumns.EVENT_NEWS.DESCRIPTION, item.getDescription());
        values.put(EntityColumns.EVENT_NEWS.SUMMARY, item.getContent());
        values.put(EntityColumns.EVENT_NEWS.LINK, stringOrNull(item.getLink()));
        values.put(EntityColumns.EVENT_NEWS.ENCLOSURE_URL, item.getPdfUrl());
        values.put(EntityColumns.EVENT_NEWS.IMAGE_URL, item.getImageUrl());
        return values;
    }

    /**
     * NewsRSSItem.getTitle converts the stored HTML on every read and fails on an item that had no
     * title element.
     */
    private static String getTitle(NewsRSSItem item) {
        try {
            return item.getTitle();
        } catch (NullPointerException e) {
            return null;
        }
    }

    private static String stringOrNull(String value) {
        return TextUtils.isEmpty(value) ? null : value.trim();
    }

    /**
     * The item's guid (NewsRSSItem keeps its last path segment), which feeds and the bundled news
     * share; an item without guid gets a uuid made from its feed link and its link, else its
     * title. Either way the same item keeps its row (and read state) from one update to the next.
     */
    private static String getItemUuid(NewsUrlItem feed, NewsRSSItem item) {
        String guid = item.getGuid();
        if (!TextUtils.isEmpty(guid) && !TextUtils.isEmpty(guid.trim())) {
            return guid.trim();
        }
        String key = item.getLink();
        if (TextUtils.isEmpty(key)) {
            key = getTitle(item);
        }
        String source = feed.getNewsFeedUrl() + "\n" + (key == null ? "" : key.trim());
        return UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private void storeAttachments(ContentResolver resolver, String newsUuid, List<NewsAttachment> attachments) {
        Uri enclosuresUri = DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS_ENCLOSURES);

        List<ContentValues> wanted = new ArrayList<>();
        for (int i = 0; i < attachments.size(); i++) {
            NewsAttachment attachment = attachments.get(i);
            ContentValues values = new ContentValues();
            values.put(EntityColumns.EVENT_NEWS_ENCLOSURES.UUID, newsUuid + "-" + i);
            values.put(EntityColumns.EVENT_NEWS_ENCLOSURES.EVENT_NEWS_UUID, newsUuid);
            values.put(EntityColumns.EVENT_NEWS_ENCLOSURES.FILE_URL, attachment.getUrl());
            values.put(EntityColumns.EVENT_NEWS_ENCLOSURES.FILE_TYPE, attachment.getType());
            values.put(EntityColumns.EVENT_NEWS_ENCLOSURES.FILE_SIZE, attachment.getSize());
            wanted.add(values);
        }

        List<ContentValues> stored = new ArrayList<>();
        Cursor cursor = resolver.query(enclosuresUri, null, EntityColumns.EVENT_NEWS_ENCLOSURES.EVENT_NEWS_UUID + " = ?",
                new String[]{newsUuid}, EntityColumns._ID);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
                stored.add(values);
            }
            cursor.close();
        }

        if (stored.size() == wanted.size()) {
            boolean same = true;
            for (int i = 0; i < wanted.size() && same; i++) {
                same = sameValues(wanted.get(i), stored.get(i));
            }
            if (same) {
                return;
            }
        }

        DBQueriesProvider.deleteEventNewsEnclosures(context, newsUuid);
        for (ContentValues values : wanted) {
            resolver.insert(enclosuresUri, values);
        }
    }

    /* CLEAN UP */

    /**
     * Items of a feed's earlier download that it no longer lists.
     */
    private void removeItemsNoLongerInFeed(ContentResolver resolver, Uri newsUri, NewsUrlItem feed, Set<String> feedUuids) {
        List<String> staleUuids = new ArrayList<>();
        Cursor cursor = resolver.query(newsUri, new String[]{EntityColumns.UUID},
                EntityColumns.MORE_TAB_LINK + " = ?", new String[]{feed.getNewsFeedUrl()}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String uuid = cursor.getString(0);
                if (!feedUuids.contains(uuid)) {
                    staleUuids.add(uuid);
                }
            }
            cursor.close();
        }
        deleteNews(resolver, newsUri, staleUuids);
    }

    /**
     * Items of "newsfeed" more tabs whose link changed or that are gone from the content: they
     * belong to a feed the event no longer shows.
     */
    private void removeNewsOfChangedMoreTabs(List<NewsUrlItem> feeds) {
        ContentResolver resolver = context.getContentResolver();
        Uri newsUri = DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS);

        List<String> staleUuids = new ArrayList<>();
        Cursor cursor = resolver.query(newsUri, new String[]{EntityColumns.UUID, EntityColumns.MORE_TAB_UUID, EntityColumns.MORE_TAB_LINK},
                EntityColumns.MORE_TAB_UUID + " is not null and " + EntityColumns.MORE_TAB_UUID + " != ''", null, null);
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String moreTabUuid = cursor.getString(1);
            String moreTabLink = cursor.getString(2);
            boolean current = false;
            for (NewsUrlItem feed : feeds) {
                if (moreTabUuid.equals(feed.getMoreTabUuid()) && Objects.equals(moreTabLink, feed.getNewsFeedUrl())) {
                    current = true;
                    break;
                }
            }
            if (!current) {
                staleUuids.add(cursor.getString(0));
            }
        }
        cursor.close();

        deleteNews(resolver, newsUri, staleUuids);
    }

    private void deleteNews(ContentResolver resolver, Uri newsUri, List<String> uuids) {
        for (String uuid : uuids) {
            DBQueriesProvider.deleteEventNewsEnclosures(context, uuid);
            resolver.delete(newsUri, EntityColumns.UUID + " = ?", new String[]{uuid});
        }
    }

    /**
     * Enclosures left behind by news rows deleted elsewhere (saveNewsFeedLink empties the news
     * table when the news_feed link changes).
     */
    private void removeOrphanEnclosures() {
        context.getContentResolver().delete(DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS_ENCLOSURES),
                EntityColumns.EVENT_NEWS_ENCLOSURES.EVENT_NEWS_UUID + " not in (select " + EntityColumns.UUID
                        + " from " + DatabaseEntityHelper.getTableName(DatabaseEntityAliases.EVENT_NEWS)
                        + " where " + EntityColumns.UUID + " is not null)", null);
    }

    /* HELPERS */

    private static ContentValues queryFirstRow(ContentResolver resolver, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = resolver.query(uri, null, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        } finally {
            cursor.close();
        }
    }

    /**
     * True when stored holds every value of wanted, compared as text (the database gives numbers
     * back as text or numbers depending on the column).
     */
    private static boolean sameValues(ContentValues wanted, ContentValues stored) {
        for (String key : wanted.keySet()) {
            Object wantedValue = wanted.get(key);
            Object storedValue = stored.get(key);
            String wantedText = wantedValue == null ? null : String.valueOf(wantedValue);
            String storedText = storedValue == null ? null : String.valueOf(storedValue);
            if (!Objects.equals(wantedText, storedText)) {
                return false;
            }
        }
        return true;
    }
}
