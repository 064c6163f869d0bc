/*
 * Tests NewsRSSDownloadManagerTask against RSS that a JDK HttpServer serves on a loopback port.
 * MultiEventContentProvider's static database field is swapped for a local SQLite file holding
 * only MORE_TAB, EVENT_NEWS and EVENT_NEWS_ENCLOSURES. setUp serves the feeds map by path, creates
 * the tables, inserts two more tabs whose links point at the server, and registers for EventBus
 * broadcasts. tearDown unregisters, stops the server, clears the field and closes the database.
 * runTask calls doInBackground and onPostExecute directly on the test thread. This lets each test
 * change the feeds or rows between runs, then check the rows or the content-observer notifications
 * that follow.
 */
package com.sollezo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sollezo.FreshApplication;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.provider.MultiEventContentProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The news download over the event's content database: two feeds (the news_feed more tab and a
 * newsfeed more tab with enclosures) from a small server in the test become news rows with their
 * attachments; read state survives an update and an unchanged feed writes nothing (NewsJobsTest
 * takes the feeds, a changed link and the server down through the screens).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class NewsFeedsDownloadTest {

    /**
     * Two items: one with link, guid and pubDate, and one with only title, description and guid,
     * which the first test later removes.
     */
    private static final String NEWS_FEED = "<rss version=\"2.0\"><channel><title>Expo</title>"
            + "<item><title>Registration is open</title><description>Tickets are on sale.</description>"
            + "<link>https://expo.example.com/news/reg</link><guid>reg</guid><pubDate>Mon, 16 Aug 2027 08:00:00 +0000</pubDate></item>"
            + "<item><title>Undated</title><description>A note without date.</description><guid>undated</guid></item>"
            + "</channel></rss>";

    /**
     * One item with two enclosures, a PDF and a PNG, each with a type and a length in bytes.
     */
    private static final String EXHIBITOR_FEED = "<rss version=\"2.0\"><channel><title>Exhibitors</title>"
            + "<item><title>Acme shows RoboArm X2</title><description>Premiere at A-101.</description>"
            + "<guid>acme</guid><pubDate>Mon, 23 Aug 2027 10:30:00 +0000</pubDate>"
            + "<enclosure url=\"http://127.0.0.1/docs/roboarm.pdf\" type=\"application/pdf\" length=\"482133\"/>"
            + "<enclosure url=\"http://127.0.0.1/img/roboarm.png\" type=\"image/png\" length=\"35120\"/></item>"
            + "</channel></rss>";

    private Application context;
    private Activity activity;
    private HttpServer server;
    private SQLiteDatabase database;
    /**
     * Path to feed body; editing it between runs changes what the next download receives, and a
     * path left out gets a 404.
     */
    private final Map<String, String> feeds = new HashMap<>();
    /**
     * Actions of every BroadcastEvent posted while this test is registered, added by
     * handleBroadcastEvent.
     */
    private final List<BroadcastEvent.BroadcastEventAction> posted = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).get();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feeds/", exchange -> {
            String feed = feeds.get(exchange.getRequestURI().getPath());
            byte[] body = (feed == null ? "" : feed).getBytes(StandardCharsets.UTF_8);
            // An unknown path gets a 404 with no body. sendResponseHeaders reads -1 as no body,
            // whereas 0 would mean a chunked body of any length, so an empty body is sent as -1.
            exchange.sendResponseHeaders(feed == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            // Closing the response stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        feeds.put("/feeds/news.xml", NEWS_FEED);
        feeds.put("/feeds/exhibitors.xml", EXHIBITOR_FEED);

        // The event's content database with the tables the news use.
        database = SQLiteDatabase.openOrCreateDatabase(new File(context.getFilesDir(), "news-test.sqlite"), null);
        // Each table has just the columns the task and asserts touch; EVENT_NEWS.read defaults to
        // 0, so only rows marked read later hold 1.
        database.execSQL("CREATE TABLE MORE_TAB (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, title TEXT, type TEXT, link TEXT, item_order INTEGER)");
        database.execSQL("CREATE TABLE EVENT_NEWS (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, more_tab_uuid TEXT, more_tab_link TEXT,"
                + " title TEXT, pub_date TEXT, description TEXT, summary TEXT, link TEXT, enclosure_url TEXT, image_url TEXT, read INTEGER DEFAULT 0)");
        database.execSQL("CREATE TABLE EVENT_NEWS_ENCLOSURES (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, event_news_uuid TEXT,"
                + " file_url TEXT, file_type TEXT, file_size INTEGER)");
        // MultiEventContentProvider keeps its database in a static field; setting it by reflection
        // puts the provider on this file, and tearDown sets it back to null.
        Field databaseField = MultiEventContentProvider.class.getDeclaredField("database");
        databaseField.setAccessible(true);
        databaseField.set(null, database);

        // The news_feed tab has type link and the exhibitors tab type newsfeed; both links carry
        // the port the server picked.
        addMoreTab("mt-news", "news_feed", "link", feedUrl("news.xml"));
        addMoreTab("mt-exhibitors", "Exhibitor News", "newsfeed", feedUrl("exhibitors.xml"));

        // Registered last, so the broadcasts collected are those of the tests' own runs.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        server.stop(0);
        Field databaseField = MultiEventContentProvider.class.getDeclaredField("database");
        databaseField.setAccessible(true);
        databaseField.set(null, null);
        database.close();
    }

    @Subscribe
    public void handleBroadcastEvent(BroadcastEvent event) {
        posted.add(event.getBroadcastEventAction());
    }

    @Test
    public void anUpdateKeepsTheReadStateAndDropsWhatTheFeedNoLongerHas() {
        runTask();
        // Marks one item read between the runs; the second run must keep this mark.
        database.execSQL("UPDATE EVENT_NEWS SET read = 1 WHERE title = 'Registration is open'");

        // The undated item is cut from the served feed, so news.xml offers one item fewer the
        // second time.
        feeds.put("/feeds/news.xml", NEWS_FEED.replace("<item><title>Undated</title><description>A note without date.</description><guid>undated</guid></item>", ""));
        assertTrue(runTask());

        // The first run stores 3 rows (2 news, 1 exhibitor); after the undated item is dropped, 2
        // remain.
        assertEquals(2, count("EVENT_NEWS", null));
        // row() hands back non-blob values as strings, so read is compared as "1".
        assertEquals("1", row("EVENT_NEWS", "title = 'Registration is open'").getAsString("read"));
    }

    @Test
    public void anUnchangedFeedWritesNothing() {
        runTask();
        // A one-element array lets the anonymous observer count onChange calls from inside its
        // callback.
        final int[] changes = {0};
        // Notify-for-descendants true also catches changes on URIs under the news URI.
        context.getContentResolver().registerContentObserver(DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS), true,
                new android.database.ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changes[0]++;
                    }
                });

        assertTrue(runTask());
        // Idling the main looper lets any notification still queued there arrive before the count
        // is checked.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, changes[0]);
    }

    private boolean runTask() {
        // Runs the task on the test thread, doInBackground then onPostExecute with its result, and
        // returns that result, which the tests expect to be true.
        NewsRSSDownloadManagerTask task = new NewsRSSDownloadManagerTask(activity);
        Boolean result = task.doInBackground();
        task.onPostExecute(result);
        return result;
    }

    private String feedUrl(String name) {
        // Built after the server has started, so the port it picked is known.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feeds/" + name;
    }

    private void addMoreTab(String uuid, String title, String type, String link) {
        // item_order is left out, so it stays null.
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("title", title);
        values.put("type", type);
        values.put("link", link);
        database.insert("MORE_TAB", null, values);
    }

    private int count(String table, String where) {
        // A null where counts every row of the table.
        Cursor cursor = database.rawQuery("SELECT count(*) FROM " + table + (where == null ? "" : " WHERE " + where), null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    private ContentValues row(String table, String where) {
        // Copies the first row matching where into ContentValues and fails, naming the condition,
        // when nothing matches.
        Cursor cursor = database.rawQuery("SELECT * FROM " + table + " WHERE " + where, null);
        assertTrue(where, cursor.moveToFirst());
        ContentValues values = new ContentValues();
        android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
        cursor.close();
        return values;
    }
}
