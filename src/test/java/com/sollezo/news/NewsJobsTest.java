package com.sollezo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import com.sollezo.AppUser;
import com.sollezo.FreshApplication;
import com.sollezo.PDFActivity;
import com.sollezo.R;
import com.sollezo.fragments.WebviewFragment;
import com.sollezo.main.MainActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.utils.StorageUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The news of the sample events as a user meets them: the expo's two feeds (its news feed, with
 * attachments and an item without date, and its exhibitor news), served from the repo's feed
 * files by a feed server of the test; a news item with its attachment and its full text; the
 * feed server down; the summit's feed link changed by a content update from the content
 * server stand-in; and a link of the other event opened while the summit's news still download
 * or while an expo news item is shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class NewsJobsTest {

    private static final String SAMPLE_SERVER = "http://127.0.0.1:8085";
    private static final File FEEDS = new File("src/main/content/server/assets/expo/feeds");
    private static final File SUMMIT_FEEDS = new File("src/main/content/server/assets/summit/feeds");

    private AppUser user;
    private HttpServer feedServer;
    private final AtomicInteger feedRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        user = AppUser.firstStart();

        // The expo's feeds as the stand-in serves them, their attachments on the user's server.
        feedServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feedServer.createContext("/feeds/", exchange -> {
            feedRequests.incrementAndGet();
            serveFeed(exchange, new File(FEEDS, exchange.getRequestURI().getPath().substring("/feeds/".length())));
        });
        feedServer.start();
        relinkMoreTabs("expo", SAMPLE_SERVER + "/assets/expo/feeds/", "http://127.0.0.1:" + feedServer.getAddress().getPort() + "/feeds/");
        relinkMoreTabs("summit", SAMPLE_SERVER, AppUser.getServerUrl());

        user.click("No, thanks");
        user.waitFor("the events list", () -> user.shows("Sample Expo 2027"));
    }

    @After
    public void tearDown() {
        feedServer.stop(0);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private final List<BroadcastEvent.BroadcastEventAction> posted = new CopyOnWriteArrayList<>();

    @Subscribe
    public void handleBroadcastEvent(BroadcastEvent event) {
        posted.add(event.getBroadcastEventAction());
    }

    @Test
    public void bothFeedsShowTheirItemsNewestFirstWithDatesAndTheUndatedItemLast() throws Exception {
        openExpo();

        user.open("meglink://news/collection");
        user.waitFor("the news list", () -> user.shows("Lost and found"));
        List<String> texts = user.texts();
        assertInOrder(texts, "Aug 16, 2027", "New: find your way with indoor navigation",
                "Jun 1, 2027", "Conference programme published",
                "Apr 6, 2027", "Registration is open", "Lost and found");
        // Each row shows its description once.
        assertEquals(1, Collections.frequency(texts, "Tickets for Sample Expo 2027 are on sale."));
        // The item without date comes last, under no date of its own.
        assertFalse(texts.subList(texts.indexOf("Lost and found"), texts.size()).stream().anyMatch(text -> text.matches("\\w{3} \\d{1,2}, \\d{4}.*")));

        user.open("meglink://pages/expo-mt-feed");
        user.waitFor("the exhibitor news", () -> user.shows("Greenfield Energy powers its booth from the sun"));
        texts = user.texts();
        assertInOrder(texts, "Sep 7, 2027", "Greenfield Energy powers its booth from the sun",
                "Aug 30, 2027", "Lumen Labs opens a demo point in Hall A",
                "Aug 23, 2027", "Acme Robotics shows RoboArm X2");
        assertFalse(texts.contains("Registration is open"));
    }

    @Test
    public void aNewsItemOpensWithItsAttachmentAndReadsMore() throws Exception {
        openExpo();
        user.open("meglink://news/collection");
        user.waitFor("the news list", () -> user.shows("Lost and found"));

        user.click("New: find your way with indoor navigation");
        user.waitFor("the news item", () -> user.shows("venue-guide.pdf"));
        assertTrue(user.shows("The app now guides you from the entrance to any booth."));
        assertTrue(user.shows("news_navigation.png"));

        user.click("venue-guide.pdf");
        user.waitFor("the attachment", () -> user.top() instanceof PDFActivity);
        user.back();
        user.waitFor("the news item again", () -> user.top() instanceof MainActivity && user.shows("Read more"));

        user.click("Read more");
        user.waitFor("the full text", () -> user.fragment(R.id.fragment_container) instanceof WebviewFragment
                && user.fragment(R.id.fragment_container).getView() != null);
        WebView webView = user.fragment(R.id.fragment_container).getView().findViewById(R.id.webview);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Choose an exhibitor, tap Navigate"));
    }

    @Test
    public void withTheFeedServerDownTheListKeepsItsItems() throws Exception {
        openExpo();
        user.open("meglink://news/collection");
        user.waitFor("the news list", () -> user.shows("Lost and found"));

        feedServer.stop(0);
        EventBus.getDefault().register(this);
        // The user leaves the app and comes back: the menu updates the news again.
        ActivityController<? extends Activity> main = controllerOf(user.top());
        main.pause().stop();
        user.idle();
        main.restart().resume();
        user.waitFor("the failed update", () -> posted.contains(BroadcastEvent.BroadcastEventAction.NEWS_UPDATE_FAILED));
        user.idle();

        assertTrue(user.shows("New: find your way with indoor navigation"));
        assertTrue(user.shows("Lost and found"));
    }

    @Test
    public void aFeedLinkChangedByAContentUpdateTakesTheOldItemsAway() throws Exception {
        user.click("Sample Summit 2027");
        user.waitFor("the summit's home screen", () -> user.top() instanceof MainActivity);
        user.open("meglink://news/collection");
        user.waitFor("the summit's news", () -> user.shows("API workshop: bring a laptop"));

        // The server holds version 2 of the summit's data, whose news feed has moved.
        user.open("meglink://general/update");
        user.waitFor("the news of the new feed", () -> user.shows("Room plan for the summit days"));

        user.open("meglink://news/collection");
        user.waitFor("the news list", () -> user.shows("Welcome to Sample Summit 2027"));
        assertFalse(user.shows("API workshop: bring a laptop"));
        assertFalse(user.shows("Tickets on sale"));
    }

    @Test
    public void theSummitsNewsDownloadEndingAfterALinkOpenedTheExpoLeavesTheExposNewsAlone() throws Exception {
        // The summit's feed answers when the test lets it.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        feedServer.createContext("/held/", exchange -> {
            asked.countDown();
            try {
                answer.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            serveFeed(exchange, new File(SUMMIT_FEEDS, exchange.getRequestURI().getPath().substring("/held/".length())));
        });
        relinkMoreTabs("summit", AppUser.getServerUrl() + "/assets/summit/feeds/", "http://127.0.0.1:" + feedServer.getAddress().getPort() + "/held/");

        user.click("Sample Summit 2027");
        user.waitFor("the summit's news download", () -> asked.getCount() == 0);
        user.open("meg-sample://events/expo/people/expo-per-schmidt");
        user.waitFor("the expo's person", () -> user.shows("Dr. Anna Schmidt"));

        // AsyncTasks run one after another: the expo's own news download follows the summit's.
        answer.countDown();
        user.waitFor("the expo's news download", () -> feedRequests.get() > 0);
        user.open("meglink://news/collection");
        user.waitFor("the expo's news", () -> user.shows("Registration is open"));
        assertFalse(user.shows("API workshop: bring a laptop"));
        assertFalse(user.shows("Tickets on sale"));
    }

    @Test
    public void aLinkOfTheSummitOpensItWhileAnExpoNewsItemIsShown() throws Exception {
        openExpo();
        user.click("Registration is open");
        user.waitFor("the news item", () -> user.shows("Read more"));

        // The switch closes the expo's database, which the news item was read from.
        user.open("meg-sample://events/summit/people/smt-per-berg");
        user.waitFor("the summit's person", () -> user.shows("Jonas Berg"));
        assertTrue(user.shows("Data Protection Officer"));
    }

    private void openExpo() throws InterruptedException {
        user.click("Sample Expo 2027");
        user.waitFor("the expo's home screen with the feed's news", () -> user.top() instanceof MainActivity && user.shows("Lost and found"));
    }

    /** The controller of the activity AppUser started, through which Android drives it. */
    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> controllerOf(Activity activity) throws Exception {
        java.lang.reflect.Method method = AppUser.class.getDeclaredMethod("controllerOf", Activity.class);
        method.setAccessible(true);
        return (ActivityController<? extends Activity>) method.invoke(user, activity);
    }

    /** A feed file of the repo, its links to the sample server pointing at the user's server. */
    private static void serveFeed(HttpExchange exchange, File feed) throws IOException {
        byte[] body = feed.isFile()
                ? new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8).replace(SAMPLE_SERVER, AppUser.getServerUrl()).getBytes(StandardCharsets.UTF_8)
                : new byte[0];
        exchange.sendResponseHeaders(feed.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** In the unpacked event's database, as if its content had named these addresses. */
    private static void relinkMoreTabs(String event, String from, String to) {
        File database = new File(StorageUtils.getInstance().getEventContentStoragePath(), event + "/android_data/database.sqlite");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            db.execSQL("UPDATE MORE_TAB SET link = replace(link, ?, ?)", new Object[] {from, to});
        } finally {
            db.close();
        }
    }

    private static void assertInOrder(List<String> texts, String... expected) {
        int last = -1;
        for (String text : expected) {
            int at = texts.indexOf(text);
            assertTrue(text + " after position " + last + " in " + texts, at > last);
            last = at;
        }
    }
}
