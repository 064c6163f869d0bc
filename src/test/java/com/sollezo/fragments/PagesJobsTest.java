/*
 * Serves the content's pages from a local HTTP server on a free port and points the event
 * database's more-tab links at that port. It then starts the app as a new user and opens the
 * sample expo, so each test begins on the expo's home screen. Tests open screens through meglinks
 * and wait until the fragment in the main container shows the expected text or web content.
 * Because the web view does not render pages, the tests read the page's HTML from the server and
 * give a link's address to the web view's client, as a tap would. The server runs from setUp until
 * tearDown stops it.
 */
package com.sollezo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import com.sollezo.AppUser;
import com.sollezo.FreshApplication;
import com.sollezo.R;
import com.sollezo.main.MainActivity;
import com.sollezo.utils.StorageUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.PagesApi;

/**
 * The page screens of the sample expo as a user meets them: a web page of the expo's website (from
 * the stand-in's pages) whose mailto link goes to a mail app and whose app link opens the
 * exhibitors; a more-tab item; the about screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class PagesJobsTest {

    /**
     * A new simulated user for each test; webView and tapLink read the screen through it.
     */
    private AppUser user;
    private HttpServer pages;

    @Before
    public void setUp() throws Exception {
        user = AppUser.firstStart();

        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default,
        // so runs never compete for a fixed port.
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The relative path resolves against the working directory, so the tests must run from the
        // module root for the pages to be found.
        pages.createContext(PagesApi.PATH, new PagesApi(new File("src/main/content")));
        pages.start();
        // The event database is edited directly, before any screen reads it.
        File database = new File(StorageUtils.getInstance().getEventContentStoragePath(), "expo/android_data/database.sqlite");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            db.execSQL("UPDATE MORE_TAB SET link = replace(link, ?, ?)",
                    new Object[] {"http://127.0.0.1:8085/pages/", "http://127.0.0.1:" + pages.getAddress().getPort() + "/pages/"});
        } finally {
            // Closed in finally, so a failing update still releases the database before the app
            // opens it.
            db.close();
        }

        user.click("No, thanks");
        user.waitFor("the events list", () -> user.shows("Sample Expo 2027"));
        user.click("Sample Expo 2027");
        user.waitFor("the expo's home screen", () -> user.top() instanceof MainActivity && user.shows("Latest news"));
    }

    @After
    public void tearDown() {
        pages.stop(0);
    }

    @Test
    public void aWebPageHandsItsMailLinkToAMailAppAndOpensItsAppLinkInTheApp() throws Exception {
        user.open("meglink://pages/collection");
        user.waitFor("the more tab", () -> user.shows("Visitor Service"));
        user.click("Visitor Service");
        // webView() is null until the fragment's view exists, so the wait checks that first and
        // then waits for a loaded URL.
        user.waitFor("the page", () -> webView() != null && shadowOf(webView()).getLastLoadedUrl() != null);
        String url = shadowOf(webView()).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/pages/expo/visitor-service.html"));

        // A tap on a link: the browser engine hands its address to the web view's client.
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        tapLink(page, "Write to the visitor service");
        user.idle();
        // tapLink has just run, so the last outgoing intent is the one the mail link produced.
        Intent mail = user.outgoing().get(user.outgoing().size() - 1);
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // The client hands the mailto address on unchanged, with its percent-encoded subject.
        assertEquals("mailto:visitors@expo.example.com?subject=Sample%20Expo%202027", mail.getDataString());

        // An app link is handled inside the app, not by another app, so the exhibitors list
        // appears.
        tapLink(page, "Browse the exhibitors");
        user.waitFor("the exhibitors", () -> user.shows("Acme Robotics") && user.shows("Lumen Labs"));
    }

    @Test
    public void aMoreTabItemAndTheAboutScreensOpen() throws Exception {
        user.open("meglink://pages/collection");
        user.waitFor("the more tab", () -> user.shows("About Sample Expo"));
        user.click("About Sample Expo");
        user.waitFor("the more-tab item", () -> user.shows("Add to contacts"));
        assertTrue(user.shows("+49 40 1234500"));
        assertTrue(user.shows("office@expo.example.com"));

        // About this app: the event's imprint.
        user.open("meglink://general/about_this_app");
        // The imprint arrives through loadDataWithBaseURL rather than a URL, so the wait checks
        // that call's data.
        user.waitFor("the imprint", () -> user.fragment(R.id.fragment_container) instanceof WebviewFragment && webView() != null
                && shadowOf(webView()).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(webView()).getLastLoadDataWithBaseURL().data.contains("Sample Expo GmbH, Messeplatz 1, 20357 Hamburg."));

        // The publisher's about screen.
        user.open("meglink://general/sollezo");
        user.waitFor("the publisher's imprint", () -> user.fragment(R.id.fragment_container) instanceof ImprintFragment);
    }

    /**
     * Returns null if there is no fragment in the container or its view is not created yet;
     * otherwise the view with R.id.webview, which may itself be null.
     */
    private WebView webView() {
        android.app.Fragment fragment = user.fragment(R.id.fragment_container);
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.webview);
    }

    private void tapLink(String page, String text) {
        // Matches an anchor whose only attribute is a double-quoted href, with optional whitespace
        // around the link text, which is quoted so characters like "." match literally; group 1 is
        // the href.
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">\\s*" + Pattern.quote(text) + "\\s*</a>").matcher(page);
        assertTrue(text, link.find());
        WebView webView = webView();
        // true from shouldOverrideUrlLoading means the app took the address itself instead of
        // letting the web view load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1)));
    }
}
