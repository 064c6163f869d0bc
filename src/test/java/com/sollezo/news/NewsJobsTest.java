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
import com.sollezo.utils.StorageUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The news of the sample events as a user meets them: the expo's two feeds (its news feed, with
 * attachments and an item without date, and its exhibitor news), served from the repo's feed
 * files by a feed server of the test; a news item with its attachment and its full text; the
 * feed server down; and the summit's feed link changed by a content update from the content
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class NewsJobsTest {

    private static final String SAMPLE_SERVER = "http://127.0.0.1:8085";
    private static final File FEEDS = new File("src/main/content/server/assets/expo/feeds");

    private AppUser user;
    private HttpServer feedServer;

    @Before
    public void setUp() throws Exception {
        user = AppUser.firstStart();

        // The expo's feeds as the stand-in serves them, their attachments on the user's server.
        feedServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feedServer.createContext("/feeds/", exchange -> {
            File feed = new File(FEEDS, exchange.getRequestURI().getPath().substring("/feeds/".length()));
            byte[] body = feed.isFile()
                    ? new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8).replace(SAMPLE_SERVER, AppUser.getServerUrl()).getBytes(StandardCharsets.UTF_8)
                    : new byte[0];
            exchange.sendResponseHeaders(feed.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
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
    public void withTheFeedServerDownTheListKeepsItsItemsAndSaysTheUpdateFailed() throws Exception {
        openExpo();
        user.open("meglink://news/collection");
        user.waitFor("the news list", () -> user.shows("Lost and found"));

        feedServer.stop(0);
        int toasts = ShadowToast.shownToastCount();
        // The user leaves the app and comes back: the menu updates the news again.
        ActivityController<? extends Activity> main = controllerOf(user.top());
        main.pause().stop();
        user.idle();
        main.restart().resume();
        user.waitFor("the failure told", () -> ShadowToast.shownToastCount() > toasts);

        assertEquals("The update failed.", ShadowToast.getTextOfLatestToast());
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
