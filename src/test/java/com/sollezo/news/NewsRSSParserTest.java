/*
 * Runs one hand-written RSS 2.0 document through NewsRSSParser with a namespace-aware SAX parser
 * and checks the NewsRSSItem list it fills. It also checks how NewsRSSUtils reads feed dates and
 * what display text it makes from a stored date. The parse helper hands the parser an empty list
 * and a NewsUrlItem, and the parser appends one item per <item>, so items.get(0), get(1) and
 * get(2) follow the document order. Expected instants come from utcMillis, so the assertions do
 * not depend on the machine's time zone.
 */
package com.sollezo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;

/**
 * NewsRSSParser on a small feed: one item with everything (HTML description, content:encoded,
 * guid, date, a pdf and an image enclosure) and one item without a date. And the date text the
 * news list shows for them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewsRSSParserTest {

    /**
     * The first item's description is entity-escaped HTML, while its content:encoded is raw HTML
     * inside CDATA; the second item has only a title and a description, so it has no guid, no date
     * and no enclosures.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
            + " xmlns:media=\"http://search.yahoo.com/mrss/\">"
            + "<channel><title>Expo news</title><link>https://expo.example.com</link>"
            + "<item>"
            + "<title> Hall A &amp; B open </title>"
            + "<description>&lt;p&gt;Both halls &lt;b&gt;open&lt;/b&gt; at 9.&lt;/p&gt;</description>"
            + "<content:encoded><![CDATA[<p>Both halls open at 9. <a href=\"https://expo.example.com/halls\">Map</a></p>]]></content:encoded>"
            + "<link>https://expo.example.com/news/halls</link>"
            + "<guid>https://expo.example.com/news/halls-1</guid>"
            + "<pubDate>Tue, 24 Aug 2027 08:30:00 +0000</pubDate>"
            + "<enclosure url=\"http://127.0.0.1:8085/assets/expo/documents/venue-guide.pdf\" type=\"application/pdf\" length=\"482133\"/>"
            + "<enclosure url=\"http://127.0.0.1:8085/assets/expo/images/halls.png\" type=\"image/png\" length=\"35120\"/>"
            + "</item>"
            + "<item><title>Undated note</title><description>No date here</description></item>"
            + "</channel></rss>";

    @Test
    public void itemsAreReadWithTheirFields() throws Exception {
        // The NewsUrlItem's two values come back on the item as getMoreTabUuid and getNewsFeedUrl,
        // which tie the item to the tab and the feed it came from.
        ArrayList<NewsRSSItem> items = parse(FEED, new NewsUrlItem("mt-1", "http://127.0.0.1:8085/feed.xml"));

        assertEquals(2, items.size());
        NewsRSSItem item = items.get(0);
        // The spaces around the title are trimmed, and &amp; arrives as a plain ampersand.
        assertEquals("Hall A & B open", item.getTitle());
        // The escaped <p> and <b> tags are removed from the description, leaving only its text;
        // trim allows for leftover whitespace.
        assertEquals("Both halls open at 9.", item.getDescription().trim());
        assertEquals("<p>Both halls open at 9. <a href=\"https://expo.example.com/halls\">Map</a></p>", item.getContent());
        assertEquals("https://expo.example.com/news/halls", item.getLink());
        // The guid is expected as the last path segment of the guid URL: .../news/halls-1 gives
        // halls-1.
        assertEquals("halls-1", item.getGuid());
        assertEquals(utcMillis(2027, Calendar.AUGUST, 24, 8, 30), item.getPubDate());
        assertEquals("http://127.0.0.1:8085/assets/expo/documents/venue-guide.pdf", item.getPdfUrl());
        assertEquals("http://127.0.0.1:8085/assets/expo/images/halls.png", item.getImageUrl());
        assertEquals("mt-1", item.getMoreTabUuid());
        assertEquals("http://127.0.0.1:8085/feed.xml", item.getNewsFeedUrl());
    }

    @Test
    public void anItemWithoutDateHasDateZeroAndShowsNoDate() throws Exception {
        ArrayList<NewsRSSItem> items = parse(FEED, new NewsUrlItem(null, "http://127.0.0.1:8085/feed.xml"));

        NewsRSSItem undated = items.get(1);
        assertEquals("Undated note", undated.getTitle());
        // A missing pubDate leaves the date at 0 instead of failing the item, and a missing guid
        // stays null.
        assertEquals(0L, undated.getPubDate());
        assertNull(undated.getGuid());
        // Stored as "0", the list shows no date rather than a stray comma.
        assertNull(NewsRSSUtils.getRssNewsDisplayDateAndTime(RuntimeEnvironment.getApplication(), String.valueOf(undated.getPubDate())));
    }

    @Test
    public void anEnclosureWithoutTypeDoesNotLoseTheFeed() throws Exception {
        // Inserts an item whose enclosure has no type attribute before the undated item; all three
        // items must still be read, in document order.
        String feed = FEED.replace("<item><title>Undated note</title>",
                "<item><title>Untyped</title><enclosure url=\"https://expo.example.com/a.png\"/></item>"
                        + "<item><title>Undated note</title>");
        ArrayList<NewsRSSItem> items = parse(feed, new NewsUrlItem(null, "https://expo.example.com/feed.xml"));

        assertEquals(3, items.size());
        assertEquals("Untyped", items.get(1).getTitle());
        assertEquals("Undated note", items.get(2).getTitle());
    }

    @Test
    public void anUnreadableDateShowsNoDateEither() {
        assertNull(NewsRSSUtils.getRssNewsDisplayDateAndTime(RuntimeEnvironment.getApplication(), "sometime next week"));
    }

    @Test
    public void feedDatesInTheUsualFormsAreRead() {
        Application context = RuntimeEnvironment.getApplication();
        long expected = utcMillis(2027, Calendar.AUGUST, 24, 8, 30);
        // Ten thirty at +0200 is the same instant as eight thirty at +0000, so both must give the
        // same millis; text that is not a date gives 0, the value an undated item also gets.
        assertEquals(expected, NewsRSSUtils.parseDateToMillis("Tue, 24 Aug 2027 08:30:00 +0000", context));
        assertEquals(expected, NewsRSSUtils.parseDateToMillis("Tue, 24 Aug 2027 10:30:00 +0200", context));
        assertEquals(0L, NewsRSSUtils.parseDateToMillis("not a date", context));
    }

    private static ArrayList<NewsRSSItem> parse(String xml, NewsUrlItem feed) throws Exception {
        ArrayList<NewsRSSItem> items = new ArrayList<>();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness resolves the content: and media: prefixes through the xmlns
        // declarations on the rss element before the handler sees them.
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)),
                new NewsRSSParser(RuntimeEnvironment.getApplication(), items, feed));
        return items;
    }

    private static long utcMillis(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field, milliseconds included, which would otherwise carry over from
        // the current time; month is zero-based, as Calendar.AUGUST is.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, 0);
        return calendar.getTimeInMillis();
    }
}
