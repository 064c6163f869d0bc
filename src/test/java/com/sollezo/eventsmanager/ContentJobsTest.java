/*
 * Runs the app through AppUser against the content server to check how events and their data
 * packages arrive: the events list refresh, an event's first download through its link, the data
 * package update from the menu or the home logo, the server's permissions, and a server that is
 * down. Most tests begin with startAtTheEventsList, which creates the shared user; the summit
 * tests continue through openSummit, which also waits out the check an opened event starts by
 * itself. Assertions read state from the EventsManager singleton, the recorded HTTP requests and
 * the toasts shown.
 */
package com.sollezo.eventsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.sollezo.AppUser;
import com.sollezo.FreshApplication;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.fragments.VideoFragment;
import com.sollezo.main.MainActivity;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.FragmentUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ContentApi;
import stubs.server.ContentStore;
import stubs.server.PrivateAssetsApi;

/**
 * The content from the server as a user meets it, against the content server stand-in
 * (stubs.server): pulling the events list brings the server's new event; its link downloads and
 * unpacks it and opens the screen it names, also under an identifier with ".tar" inside; a
 * bundled event gets the newer data package from the "Update" menu entry or a long press on its
 * logo, and shows the renamed session once installed;
 * the server's permissions hide a session and a menu entry; with the server down the content
 * stays and the failed update is told.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class ContentJobsTest {

    /**
     * Key in every content API path of the app; the request assertions are built from it.
     */
    private static final String APP_KEY = "47859627-949b-4473-a92d-895c139a9c8e";
    /**
     * Server-side identifiers of the summit and the forum, used in their content and package
     * paths.
     */
    private static final String SUMMIT = "5e2bc404-b98a-45dc-8417-59b439b20cc3";
    private static final String FORUM = "9c1d7e52-3f4a-4b8e-a6d2-71f05c3be418";

    /**
     * Created by startAtTheEventsList in each test.
     */
    private AppUser user;

    @Test
    public void pullingTheEventsListBringsTheServersNewEvent() throws Exception {
        startAtTheEventsList();
        // Before a refresh only the events already on the device are listed.
        assertFalse(user.shows("Sample Forum 2027"));

        user.pullToRefresh();
        user.waitFor("the forum in the list", () -> user.shows("Sample Forum 2027"));
        assertTrue(user.shows("Sample Expo 2027"));
        assertTrue(user.shows("Sample Summit 2027"));
        // The refresh only adds the forum to the list; its content is still not downloaded.
        assertEquals(Event.EventContentStatus.ContentNotOnDevice, EventsManager.getInstance().getEventWithIdentifier("forum").getContentStatus());
    }

    @Test
    public void theNewEventsLinkDownloadsItAndOpensTheScreenItNames() throws Exception {
        startAtTheEventsList();
        user.pullToRefresh();
        user.waitFor("the forum in the list", () -> user.shows("Sample Forum 2027"));

        // The link names an event not yet on the device and a screen in it, so the event must be
        // downloaded before the speakers can show.
        user.open("meglink://events/forum/speakers/collection");
        // The screen waits behind the forum's start gates (StartGatesTest) and its welcome video.
        user.waitFor("the EULA", () -> user.shows("Accept"));
        user.click("Accept");
        user.waitFor("the password", () -> user.dialog() != null && user.shows("OK"));
        user.type("forum2027");
        user.click("OK");
        user.waitFor("the welcome video", () -> FragmentUtils.getLastFragmentFromStack(user.top()) instanceof VideoFragment);
        // Back leaves the welcome video, after which the linked speakers screen appears.
        user.back();
        user.waitFor("the forum's speakers", () -> user.top() instanceof MainActivity && user.shows("Samuel Adeyemi"));
        Event forum = EventsManager.getInstance().getEventWithIdentifier("forum");
        assertEquals(Event.EventContentStatus.ContentOnDevice, forum.getContentStatus());
        // Opening through the link also makes the forum the current event.
        assertEquals(forum, EventsManager.getInstance().getCurrentEvent());
        assertTrue(user.requests().toString(), user.requests().contains("GET /v1/apps/" + APP_KEY + "/events/" + FORUM + "/content"));
    }

    @Test
    public void theUpdateMenuEntryInstallsTheNewerDataPackage() throws Exception {
        openSummit();
        // Starts from data package version 1 so the step to 2 can be seen.
        assertEquals(1, summitDataVersion());
        // The automatic check at the start waits for wifi (the test device is on mobile data).
        assertFalse(user.requests().toString(), user.requests().stream().anyMatch(request -> request.contains("/packages")));
        // A favourite added before the update, to check below that it carries over into the new
        // database.
        FavoritesManager.getInstance(user.top()).addItemToFavorites(DatabaseEntityHelper.DatabaseEntityAliases.SESSION, "smt-ses-opening");

        user.openMenu();
        user.click("Update");
        // Waits on the version the summit's android_data configuration reports.
        user.waitFor("the new data package installed", () -> summitDataVersion() == 2);

        user.open("meglink://sessions/smt-ses-opening");
        // The renamed title comes only with version 2 of the data.
        user.waitFor("the renamed keynote", () -> user.shows("Opening Keynote: Software that Lasts a Lifetime"));
        // The user's favourites go along into the new database.
        assertTrue(FavoritesManager.getInstance(user.top()).isFavorited(DatabaseEntityHelper.DatabaseEntityAliases.SESSION, "smt-ses-opening"));
    }

    @Test
    public void aLongPressOnTheHomeLogoForcesACheck() throws Exception {
        openSummit();
        // No package check has run yet, so the one asserted below comes from the long press.
        assertFalse(user.requests().stream().anyMatch(request -> request.contains("/packages")));

        user.longClick(R.id.home_screen_event_logo);
        user.waitFor("the new data package installed", () -> summitDataVersion() == 2);
        // The check first lists the event's packages, then fetches android_data.
        assertTrue(user.requests().stream().anyMatch(request -> request.startsWith("GET /v1/apps/" + APP_KEY + "/events/" + SUMMIT + "/packages?")));
        assertTrue(user.requests().contains("GET /v1/apps/" + APP_KEY + "/events/" + SUMMIT + "/packages/android_data"));

        // Asked again, nothing is newer.
        ShadowToast.reset();
        user.longClick(R.id.home_screen_event_logo);
        user.waitFor("the answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals("The content is up to date.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServersPermissionsHideADocumentAndAMenuEntry() throws Exception {
        startAtTheEventsList();
        // Permissions are already fetched at the first start.
        assertTrue(user.requests().contains("GET /v1/apps/" + APP_KEY + "/permissions"));

        user.click("Sample Expo 2027");
        user.waitFor("the expo", () -> user.top() instanceof MainActivity && user.fragment(R.id.fragment_container) != null);
        user.open("meglink://documents/collection");
        user.waitFor("the documents list", () -> user.shows("Venue Guide"));
        // The hidden document is absent while others of the list show.
        assertFalse(user.shows("Internal Floor Plan"));

        user.back();
        // Two backs leave the documents list and the event for the events list.
        user.back();
        user.waitFor("the events list", () -> user.shows("Sample Summit 2027") && !(user.top() instanceof MainActivity));
        user.click("Sample Summit 2027");
        user.waitFor("the summit", () -> user.top() instanceof MainActivity && user.fragment(R.id.fragment_container) != null);
        user.openMenu();
        user.waitFor("the summit's menu", () -> user.shows("Partners"));
        // The menu is read only after Partners shows, so a missing Products is not just a menu
        // still filling.
        assertFalse(user.shows("Products"));
    }

    @Test
    public void withTheServerDownTheContentStaysAndTheFailedUpdateIsTold() throws Exception {
        startAtTheEventsList();
        // The server is taken down before any refresh.
        user.serverDown();

        user.pullToRefresh();
        user.waitFor("the failure told", () -> ShadowToast.showedToast("The update failed."));
        assertTrue(user.shows("Sample Expo 2027"));
        assertTrue(user.shows("Sample Summit 2027"));
        // The list keeps what it had; the forum, known only to the server, never arrives.
        assertFalse(user.shows("Sample Forum 2027"));

        ShadowToast.reset();
        user.click("Sample Summit 2027");
        user.waitFor("the summit", () -> user.top() instanceof MainActivity && user.fragment(R.id.fragment_container) != null);
        // The manual update is asked only once the automatic check has ended, since a request made
        // during it is not checked again.
        waitForTheAutomaticCheck();
        user.openMenu();
        user.click("Update");
        user.waitFor("the failure told", () -> ShadowToast.showedToast("The update failed."));
        // The data stays at version 1 and its session still opens.
        assertEquals(1, summitDataVersion());
        user.open("meglink://sessions/smt-ses-opening");
        user.waitFor("the keynote as it was", () -> user.shows("Opening Keynote: Software that Lasts"));
    }

    @Test
    public void anEventNamedWithTarInsideIsDownloadedAndUnpacked() throws Exception {
        // The content server's forum under the identifier "forum.tarifa": the app keeps its
        // download as forum.tarifa.tar.
        File main = Files.createTempDirectory("tarifa").toFile();
        // Port 0 lets the system pick a free port, read back from getAddress for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try {
            // A private copy of the app's content, assets and res folders, so the renaming below
            // leaves the sources untouched.
            for (String folder : new String[] {"content", "assets", "res"}) {
                FileUtils.copyFolder(new File("src/main", folder), new File(main, folder));
            }
            File content = new File(main, "content");
            // Renaming the forum's server folder gives it the identifier forum.tarifa.
            assertTrue(new File(content, "server/events/forum").renameTo(new File(content, "server/events/forum.tarifa")));
            // Each edit is file, old text, new text: the app config's identifier and the
            // placeholder paths follow the new name.
            for (String[] edit : new String[][] {{"server/app/android_app_config/config.json", "\"identifier\": \"forum\"", "\"identifier\": \"forum.tarifa\""},
                    {"server/placeholders.txt", "events/forum/", "events/forum.tarifa/"}}) {
                Path file = new File(content, edit[0]).toPath();
                Files.writeString(file, Files.readString(file).replace(edit[1], edit[2]));
            }
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // The store is built from the edited copy, with addresses pointing at this server.
            ContentStore store = ContentStore.build(content, url);
            // Both the content API and the private assets API serve from the same store.
            server.createContext(ContentApi.PATH, new ContentApi(store));
            server.createContext(PrivateAssetsApi.PATH, new PrivateAssetsApi(store));
            server.start();

            startAtTheEventsList();
            // Makes the app fetch its content from this server.
            user.pointContentAt(url);
            user.pullToRefresh();
            user.waitFor("the forum in the list", () -> user.shows("Sample Forum 2027"));
            user.click("Sample Forum 2027");
            // Ends on either success or a toast, so a failure stops the wait early; that toast's
            // text then becomes the assertion's message.
            user.waitFor("the forum's content", () -> forumTarifaStatus() == Event.EventContentStatus.ContentOnDevice
                    || ShadowToast.getLatestToast() != null);
            assertEquals(ShadowToast.getTextOfLatestToast(), Event.EventContentStatus.ContentOnDevice, forumTarifaStatus());
        } finally {
            // Stops at once and removes the copy, also when an assertion failed.
            server.stop(0);
            FileUtils.deleteRecursive(main);
        }
    }

    /**
     * Looks the event up by its new identifier.
     */
    private static Event.EventContentStatus forumTarifaStatus() {
        return EventsManager.getInstance().getEventWithIdentifier("forum.tarifa").getContentStatus();
    }

    /* HELPERS */

    private void openSummit() throws Exception {
        startAtTheEventsList();
        user.click("Sample Summit 2027");
        user.waitFor("the summit's home", () -> user.top() instanceof MainActivity && user.fragment(R.id.fragment_container) != null
                && user.top().findViewById(R.id.home_screen_event_logo) != null);
        waitForTheAutomaticCheck();
    }

    /**
     * The check that an opened event starts by itself: while it runs, an update asked for is not
     * checked again.
     */
    private void waitForTheAutomaticCheck() throws InterruptedException {
        // An idle AsyncTask thread pool means the check started on opening has finished; the cast
        // relies on THREAD_POOL_EXECUTOR being a ThreadPoolExecutor.
        user.waitFor("the automatic check", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
    }

    private static int summitDataVersion() {
        // The version field of the summit's android_data configuration.
        return EventsManager.getInstance().getEventWithIdentifier("summit").getConfiguration("android_data").version;
    }


    private void startAtTheEventsList() throws Exception {
        // Starts the app as on its first run and declines the first prompt before the events list
        // shows.
        user = AppUser.firstStart();
        user.click("No, thanks");
        user.waitFor("the events list", () -> user.shows("Sample Summit 2027"));
    }
}
