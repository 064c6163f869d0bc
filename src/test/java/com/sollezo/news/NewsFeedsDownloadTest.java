package com.sollezo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * attachments; read state survives an update; a changed feed link drops the old items; with the
 * server down the items stay and the update fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class NewsFeedsDownloadTest {

    private static final String NEWS_FEED = "<rss version=\"2.0\"><channel><title>Expo</title>"
            + "<item><title>Registration is open</title><description>Tickets are on sale.</description>"
            + "<link>https://expo.example.com/news/reg</link><guid>reg</guid><pubDate>Mon, 16 Aug 2027 08:00:00 +0000</pubDate></item>"
            + "<item><title>Undated</title><description>A note without date.</description><guid>undated</guid></item>"
            + "</channel></rss>";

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
    private final Map<String, String> feeds = new HashMap<>();
    private final List<BroadcastEvent.BroadcastEventAction> posted = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).get();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feeds/", exchange -> {
            String feed = feeds.get(exchange.getRequestURI().getPath());
            byte[] body = (feed == null ? "" : feed).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(feed == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        feeds.put("/feeds/news.xml", NEWS_FEED);
        feeds.put("/feeds/exhibitors.xml", EXHIBITOR_FEED);

        // The event's content database with the tables the news use.
        database = SQLiteDatabase.openOrCreateDatabase(new File(context.getFilesDir(), "news-test.sqlite"), null);
        database.execSQL("CREATE TABLE MORE_TAB (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, title TEXT, type TEXT, link TEXT, item_order INTEGER)");
        database.execSQL("CREATE TABLE EVENT_NEWS (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, more_tab_uuid TEXT, more_tab_link TEXT,"
                + " title TEXT, pub_date TEXT, description TEXT, summary TEXT, link TEXT, enclosure_url TEXT, image_url TEXT, read INTEGER DEFAULT 0)");
        database.execSQL("CREATE TABLE EVENT_NEWS_ENCLOSURES (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, event_news_uuid TEXT,"
                + " file_url TEXT, file_type TEXT, file_size INTEGER)");
        Field databaseField = MultiEventContentProvider.class.getDeclaredField("database");
        databaseField.setAccessible(true);
        databaseField.set(null, database);

        addMoreTab("mt-news", "news_feed", "link", feedUrl("news.xml"));
        addMoreTab("mt-exhibitors", "Exhibitor News", "newsfeed", feedUrl("exhibitors.xml"));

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
    public void bothFeedsBecomeNewsWithTheirAttachments() {
        assertTrue(runTask());

        assertEquals(3, count("EVENT_NEWS", null));
        assertEquals(2, count("EVENT_NEWS", "more_tab_link = '" + feedUrl("news.xml") + "' and more_tab_uuid is null"));
        assertEquals(1, count("EVENT_NEWS", "more_tab_uuid = 'mt-exhibitors'"));

        ContentValues acme = row("EVENT_NEWS", "title = 'Acme shows RoboArm X2'");
        assertEquals("Premiere at A-101.", acme.getAsString("description").trim());
        assertEquals("http://127.0.0.1/docs/roboarm.pdf", acme.getAsString("enclosure_url"));
        assertEquals("http://127.0.0.1/img/roboarm.png", acme.getAsString("image_url"));
        assertEquals("0", acme.getAsString("read"));
        // The feed's guid is the news uuid, as in the bundled news.
        assertEquals("acme", acme.getAsString("uuid"));
        assertEquals(2, count("EVENT_NEWS_ENCLOSURES", "event_news_uuid = '" + acme.getAsString("uuid") + "'"));
        ContentValues pdf = row("EVENT_NEWS_ENCLOSURES", "file_type = 'application/pdf'");
        assertEquals("482133", pdf.getAsString("file_size"));

        // The item without a date is kept, with date "0", and the list shows no date for it.
        assertEquals("0", row("EVENT_NEWS", "title = 'Undated'").getAsString("pub_date"));

        // Newest first, as the news list sorts them.
        Cursor cursor = database.rawQuery("SELECT title FROM EVENT_NEWS ORDER BY pub_date DESC", null);
        cursor.moveToFirst();
        assertEquals("Acme shows RoboArm X2", cursor.getString(0));
        cursor.close();

        assertEquals(BroadcastEvent.BroadcastEventAction.NEWS_UPDATED, posted.get(posted.size() - 1));
    }

    @Test
    public void anUpdateKeepsTheReadStateAndDropsWhatTheFeedNoLongerHas() {
        runTask();
        database.execSQL("UPDATE EVENT_NEWS SET read = 1 WHERE title = 'Registration is open'");

        feeds.put("/feeds/news.xml", NEWS_FEED.replace("<item><title>Undated</title><description>A note without date.</description><guid>undated</guid></item>", ""));
        assertTrue(runTask());

        assertEquals(2, count("EVENT_NEWS", null));
        assertEquals("1", row("EVENT_NEWS", "title = 'Registration is open'").getAsString("read"));
    }

    @Test
    public void aChangedFeedLinkDropsTheOldItems() {
        runTask();
        String acmeUuid = row("EVENT_NEWS", "title = 'Acme shows RoboArm X2'").getAsString("uuid");

        feeds.put("/feeds/exhibitors-2027.xml", EXHIBITOR_FEED.replace("Acme shows RoboArm X2", "Lumen opens a demo point").replace("<guid>acme</guid>", "<guid>lumen</guid>"));
        database.execSQL("UPDATE MORE_TAB SET link = '" + feedUrl("exhibitors-2027.xml") + "' WHERE uuid = 'mt-exhibitors'");
        assertTrue(runTask());

        assertEquals(0, count("EVENT_NEWS", "title = 'Acme shows RoboArm X2'"));
        assertEquals(1, count("EVENT_NEWS", "title = 'Lumen opens a demo point'"));
        assertEquals(0, count("EVENT_NEWS_ENCLOSURES", "event_news_uuid = '" + acmeUuid + "'"));
    }

    @Test
    public void withTheFeedServerDownTheItemsStayAndTheUpdateFails() {
        runTask();
        server.stop(0);

        assertFalse(runTask());

        assertEquals(3, count("EVENT_NEWS", null));
        assertEquals(BroadcastEvent.BroadcastEventAction.NEWS_UPDATE_FAILED, posted.get(posted.size() - 1));
    }

    @Test
    public void anUnchangedFeedWritesNothing() {
        runTask();
        final int[] changes = {0};
        context.getContentResolver().registerContentObserver(DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS), true,
                new android.database.ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changes[0]++;
                    }
                });

        assertTrue(runTask());
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, changes[0]);
    }

    private boolean runTask() {
        NewsRSSDownloadManagerTask task = new NewsRSSDownloadManagerTask(activity);
        Boolean result = task.doInBackground();
        task.onPostExecute(result);
        return result;
    }

    private String feedUrl(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feeds/" + name;
    }

    private void addMoreTab(String uuid, String title, String type, String link) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("title", title);
        values.put("type", type);
        values.put("link", link);
        database.insert("MORE_TAB", null, values);
    }

    private int count(String table, String where) {
        Cursor cursor = database.rawQuery("SELECT count(*) FROM " + table + (where == null ? "" : " WHERE " + where), null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    private ContentValues row(String table, String where) {
        Cursor cursor = database.rawQuery("SELECT * FROM " + table + " WHERE " + where, null);
        assertTrue(where, cursor.moveToFirst());
        ContentValues values = new ContentValues();
        android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
        cursor.close();
        return values;
    }
}
