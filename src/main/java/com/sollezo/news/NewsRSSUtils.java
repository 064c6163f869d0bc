/*
 * Collects the news feed URLs from more-tab rows in the database. It remembers the main feed's
 * link in the event's shared preferences and deletes stored event news when that link changes.
 * parseDateToMillis turns an RSS date string into epoch milliseconds by trying a series of
 * patterns. The display methods turn either those milliseconds or a raw date string into formatted
 * date and time text.
 */
package com.sollezo.news;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.sollezo.LocalizationManager;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.utils.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NewsRSSUtils {

    /**
     * Used both as the title value that picks the main feed's more-tab row and as the preference
     * key holding the last saved link.
     */
    public static final String RRS_FEED = "news_feed";

    /**
     * Reads the LINK column of the first more-tab row titled RRS_FEED. Returns null when the query
     * gives no cursor or no rows, and saves a non-empty link, which may clear stored news.
     */
    private static String getNewsFeedLink(Context context) {
        Cursor moreTabQuery = DBQueriesProvider.getMoreTabQuery(context, EntityColumns.TITLE, RRS_FEED, null, true, true).toCursor(context);
        if (moreTabQuery == null) {
            return null;
        }
        if (moreTabQuery.getCount() == 0 || !moreTabQuery.moveToFirst()) {
            if (moreTabQuery != null) moreTabQuery.close();
            return null;
        } else {
            ContentValues moreTabFirstProfileInfoItemValues = new ContentValues();
            moreTabQuery.moveToFirst();
            DatabaseUtils.copyCursorToContentValues(moreTabQuery, moreTabFirstProfileInfoItemValues);
            final String link = moreTabFirstProfileInfoItemValues.getAsString(EntityColumns.MORE_TAB.LINK);
            moreTabQuery.close();
            if (!TextUtils.isEmpty(link)) {
                saveNewsFeedLink(context, link);
            }
            return link;
        }
    }

    /**
     * The list always starts with the main feed entry, which has a null UUID and a link that may
     * be null, followed by one entry per more-tab row of type "newsfeed". If that second query
     * yields no cursor, null is returned instead of the list.
     */
    public static ArrayList<NewsUrlItem> getNewsFeedUrls(Context context) {
        ArrayList<NewsUrlItem> urlItems = new ArrayList<>();
        urlItems.add(new NewsUrlItem(null, getNewsFeedLink(context)));

        Cursor moreTabQuery = DBQueriesProvider.getMoreTabQuery(context, EntityColumns.MORE_TAB.TYPE, "newsfeed", null, false, true).toCursor(context);
        if (moreTabQuery == null) {
            return null;
        }
        if (moreTabQuery.getCount() == 0 || !moreTabQuery.moveToFirst()) {
            if (moreTabQuery != null) moreTabQuery.close();
            return urlItems;
        } else {
            // moveToFirst above already sits on row 0; rewinding to -1 lets the moveToNext loop
            // visit every row, starting with the first.
            moreTabQuery.moveToPosition(-1);

            while (moreTabQuery.moveToNext()) {
                ContentValues moreTabFirstProfileInfoItemValues = new ContentValues();
                DatabaseUtils.copyCursorToContentValues(moreTabQuery, moreTabFirstProfileInfoItemValues);
                final String moreTabUuid = moreTabFirstProfileInfoItemValues.getAsString(EntityColumns.MORE_TAB.UUID);
                final String newsLink = moreTabFirstProfileInfoItemValues.getAsString(EntityColumns.MORE_TAB.LINK);

                urlItems.add(new NewsUrlItem(moreTabUuid, newsLink));
            }
            moreTabQuery.close();
            return urlItems;
        }
    }

    /**
     * When the link differs from the stored one, including the first save when nothing is stored,
     * every EVENT_NEWS row is deleted before the new link is kept. apply updates the preferences
     * in memory at once and writes to disk in the background.
     */
    private static void saveNewsFeedLink(Context context, String link) {
        String currentNewsFeedLink = EventsManager.getEventSharedPreferences(context).getString(RRS_FEED, null);
        if (link != null && !link.equals(currentNewsFeedLink)) { //link modified, empty database
            context.getContentResolver().delete(DatabaseUtils.getContentUri(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS), null, null);
        }
        EventsManager.getEventSharedPreferences(context).edit().putString(RRS_FEED, link).apply();
    }


    /**
     * Tries three patterns, each first with Locale.US and then with the app's locale, and returns
     * the first successful parse in milliseconds, or 0 when all six attempts fail. The quoted 'Z'
     * is matched as literal text, so those times are read in the formatter's default time zone.
     */
    static long parseDateToMillis(@NonNull String date, @NonNull Context context) {
        Date pubDate = null;

        try {
            // Day and month names under EEE and MMM are locale-dependent, so English names parse
            // here and localized names only in the next attempt.
            SimpleDateFormat pubDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            pubDate = pubDateFormat.parse(date.trim());
        } catch (Exception e0) {
            try {
                SimpleDateFormat pubDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", LocalizationManager.getLocale(context));
                pubDate = pubDateFormat.parse(date.trim());
            } catch (Exception ignored) {
                try {
                    SimpleDateFormat pubDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    pubDate = pubDateFormat.parse(date.trim());
                } catch (Exception ignored1) {
                    try {
                        SimpleDateFormat pubDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", LocalizationManager.getLocale(context));
                        pubDate = pubDateFormat.parse(date.trim());
                    } catch (Exception ignored2) {
                        try {
                            SimpleDateFormat pubDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                            pubDate = pubDateFormat.parse(date.trim());
                        } catch (Exception ignored3) {
                            try {
                                SimpleDateFormat pubDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", LocalizationManager.getLocale(context));
                                pubDate = pubDateFormat.parse(date.trim());
                            } catch (Exception ignored4) {
                            }
                        }
                    }
                }
            }
        }
        return (pubDate != null ? pubDate.getTime() : 0);
    }

    /**
     * Null or "0" give null. Otherwise date D and time T combine as "D, T", and if only one of
     * them is non-empty it is returned alone.
     */
    public static String getRssNewsDisplayDateAndTime(Context context, String rssRawDate) {
        String extractedFormattedDate = null;
        String extractedFormattedTime = null;
        if (rssRawDate == null) {
            return null;
        }
        if (rssRawDate.equalsIgnoreCase("0")) {
            return null;
        }
        extractedFormattedDate = getRssNewsDisplayDate(context, rssRawDate);
        extractedFormattedTime = getRssNewsDisplayTime(context, rssRawDate);
        if (!TextUtils.isEmpty(extractedFormattedDate) && !TextUtils.isEmpty(extractedFormattedTime)) {
            return extractedFormattedDate.concat(", ").concat(extractedFormattedTime);
        } else if (TextUtils.isEmpty(extractedFormattedDate) && !TextUtils.isEmpty(extractedFormattedTime)) {
            return extractedFormattedTime;
        } else if (!TextUtils.isEmpty(extractedFormattedDate)) {
            return extractedFormattedDate;
        } else {
            return null;
        }
    }

    /**
     * Accepts either epoch milliseconds as text, as stored from pubDate, or a raw date string that
     * goes through parseDateToMillis. A result of 0 or any exception gives an empty string.
     */
    private static String getRssNewsDisplayTime(Context context, String rssRawDate) {
        String extractedFormattedTime = "";
        if (rssRawDate == null) {
            return extractedFormattedTime;
        }
        if (rssRawDate.equals("0")) {
            return extractedFormattedTime;
        }
        try {
            long pubDateLong = 0;
            try {
                pubDateLong = Long.valueOf(rssRawDate);
            } catch (NumberFormatException ex) {
                pubDateLong = parseDateToMillis(rssRawDate, context);
            }
            if (pubDateLong == 0) {
                return extractedFormattedTime;
            }
            extractedFormattedTime = DateTimeUtils.getFormattedTime(context, pubDateLong);
        } catch (Exception ex) {
            extractedFormattedTime = "";
        }
        return extractedFormattedTime;
    }

    /**
     * Works like getRssNewsDisplayTime, but when formatting throws it returns the trimmed raw
     * string instead of an empty one.
     */
    public static String getRssNewsDisplayDate(Context context, String rssRawDate) {
        String extractedFormattedDate = "";
        if (rssRawDate == null) {
            return extractedFormattedDate;
        }
        if (rssRawDate.equals("0")) {
            return extractedFormattedDate;
        }
        try {
            long pubDateLong = 0;
            try {
                pubDateLong = Long.valueOf(rssRawDate);
            } catch (NumberFormatException ex) {
                pubDateLong = parseDateToMillis(rssRawDate, context);
            }
            if (pubDateLong == 0) {
                return extractedFormattedDate;
            }
            extractedFormattedDate = DateTimeUtils.getFormattedDate(context, pubDateLong);
        } catch (Exception ex) {
            extractedFormattedDate = rssRawDate.trim();
        }
        return extractedFormattedDate;
    }

}
