package com.sollezo.eventsmanager.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.sollezo.ApplicationManager;
import com.sollezo.FreshApplication;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.packagemanager.PackageManager;
import com.sollezo.permissions.FetchPermissionsFromServerTask;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.StorageUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.ContentApi;
import stubs.server.ContentStore;
import stubs.server.PrivateAssetsApi;

/**
 * The content jobs against the content server stand-in, with the app's own application and the
 * bundled content unpacked as on a first start: the app content update brings the server's new
 * event; that event downloads and extracts; a bundled event gets its newer data package, installs
 * it and shows the renamed session; ETags make the second asking cheap; the server's permissions
 * arrive; with the server down the content stays and the failure is told. Background work runs
 * inline; the main looper is idled after each step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class ContentServerJobsTest {

    private static final String SUMMIT = "5e2bc404-b98a-45dc-8417-59b439b20cc3";
    private static final String FORUM = "9c1d7e52-3f4a-4b8e-a6d2-71f05c3be418";

    private HttpServer server;
    private Application app;
    private final List<BroadcastEventAction> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ContentStore store = ContentStore.build(new File("src/main/content"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(ContentApi.PATH, new ContentApi(store));
        server.createContext(PrivateAssetsApi.PATH, new PrivateAssetsApi(store));
        server.start();

        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        EventBus.getDefault().register(this);

        // the first start: bundled app and events content, pointed at this server
        EventsManager.getInstance().setContext(app);
        assertTrue(EventsManager.getInstance().extractAppContentPackageFromBundle());
        pointAppContentAt("http://127.0.0.1:" + server.getAddress().getPort());
        EventsManager.getInstance().loadAllAppConfigurations();
        EventsManager.getInstance().prepareEvents();
        assertTrue(EventsManager.getInstance().extractBundledEventsContentPackages());
        EventsManager.getInstance().updateEventsContentStatusFlag();
        idle();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        EventsManager.getInstance().setCurrentEvent(null);
        if (server != null) {
            server.stop(0);
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        broadcasts.add(broadcastEvent.getBroadcastEventAction());
    }

    /**
     * The tasks one after the other on the same device content, each starting from what the one
     * before left (ContentJobsTest takes the same jobs through the screens).
     */
    @Test
    public void theContentJobsRunAgainstTheServer() throws Exception {
        theAppContentUpdateBringsTheServersNewEvent();
        broadcasts.clear();
        anEventOnlyTheServerHoldsIsDownloadedAndExtracted();
        broadcasts.clear();
        aBundledEventGetsTheNewerPackageOfTheServer();
        broadcasts.clear();
        theServersPermissionsArriveOnceAndThenCost304();
        broadcasts.clear();
        withTheServerDownTheContentStaysAndTheFailureIsTold();
    }

    private void theAppContentUpdateBringsTheServersNewEvent() throws Exception {
        assertNull(EventsManager.getInstance().getEventWithIdentifier("forum"));

        assertTrue(new CheckAndDownloadAppConfigurationTask(app, true, false).start());
        idle();

        assertTrue(broadcasts.contains(BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED));
        assertTrue(broadcasts.contains(BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED));
        Event forum = EventsManager.getInstance().getEventWithIdentifier("forum");
        assertNotNull(forum);
        assertEquals(Event.EventContentStatus.ContentNotOnDevice, forum.getContentStatus());
        assertEquals(Event.EventContentStatus.ContentOnDevice, EventsManager.getInstance().getEventWithIdentifier("summit").getContentStatus());

        // the same content again: 304, nothing to install
        broadcasts.clear();
        pointAppContentAt("http://127.0.0.1:" + server.getAddress().getPort());
        EventsManager.getInstance().loadDynamicAppConfiguration();
        assertTrue(new CheckAndDownloadAppConfigurationTask(app, true, false).start());
        idle();
        assertTrue(broadcasts.contains(BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_NO_UPDATE_FINISHED));
    }

    private void anEventOnlyTheServerHoldsIsDownloadedAndExtracted() throws Exception {
        Event forum = EventsManager.getInstance().getEventWithIdentifier("forum");

        new DownloadAndExtractEventContentTask(app, forum, null).execute();
        idle();

        assertEquals(Event.EventContentStatus.ContentOnDevice, forum.getContentStatus());
        assertEquals(1f, forum.getContentDownloadProgress(), 0f);
        File database = new File(StorageUtils.getInstance().getEventContentStoragePath(), "forum/android_data/database.sqlite");
        assertTrue(database.exists());
        assertFalse(new File(StorageUtils.getInstance().getEventContentStoragePath(), "forum.download").exists());
        assertEquals(BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_STARTED, broadcasts.get(0));
        assertTrue(broadcasts.contains(BroadcastEventAction.DOWNLOAD_EVENT_CONTENT_PROGRESS_INFO));
        assertTrue(broadcasts.contains(BroadcastEventAction.EXTRACT_EVENT_CONTENT_PROGRESS_INFO));
        assertEquals(BroadcastEventAction.DOWNLOAD_AND_EXTRACT_EVENT_CONTENT_FINISHED, broadcasts.get(broadcasts.size() - 1));
    }

    private void aBundledEventGetsTheNewerPackageOfTheServer() throws Exception {
        Event summit = EventsManager.getInstance().getEventWithIdentifier("summit");
        EventsManager.getInstance().setCurrentEvent(summit);

        summit.checkForContentUpdates(app, true);
        idle();

        assertTrue(broadcasts.contains(BroadcastEventAction.EVENT_PACKAGE_UPDATE_READY_TO_INSTALL));
        assertEquals(2, CheckForEventContentUpdatesTask.getDownloadedUpdateVersion("summit", "android_data"));
        assertFalse(summit.isPackageUpdatesInProgress());

        assertTrue(summit.applyDownloadedUpdateForPackage(app, "android_data"));
        assertEquals(2, summit.getConfiguration("android_data").version);
        File database = new File(PackageManager.getInstance().getSubpackageDirectory("summit", "android_data"), "database.sqlite");
        assertEquals("Opening Keynote: Software that Lasts a Lifetime", sessionTitle(database, "smt-ses-opening"));
        assertTrue(broadcasts.contains(BroadcastEventAction.EVENT_PACKAGE_UPDATE_INSTALLED));

        // nothing newer now; the answer's ETag is kept for the next check
        FileUtils.deleteRecursive(PackageManager.getInstance().getSubpackageUpdateDirectory("summit", "android_data"));
        broadcasts.clear();
        summit.checkForContentUpdates(app, true);
        idle();
        assertFalse(broadcasts.contains(BroadcastEventAction.EVENT_PACKAGE_UPDATE_READY_TO_INSTALL));
        assertNotNull(CheckForEventContentUpdatesTask.getEventPreferences(app, summit).getString(CheckForEventContentUpdatesTask.PACKAGES_ETAG_KEY, null));
    }

    private void theServersPermissionsArriveOnceAndThenCost304() throws Exception {
        PermissionsManager permissions = PermissionsManager.getInstance(app);

        new FetchPermissionsFromServerTask(app, true).execute();
        idle();

        assertTrue(permissions.getAccessibleEvents().contains(FORUM));
        String etag = ApplicationManager.getInstance(app).getAppSharedPreferences().getString(NetworkingConstants.DEFAULT_PERMISSIONS_ETAG, null);
        assertNotNull(etag);
        JSONObject stored = permissions.getPermissionsJsonObject();
        assertTrue(stored.toString().contains("smt-ses-panel"));

        broadcasts.clear();
        new FetchPermissionsFromServerTask(app, true).execute();
        idle();
        assertFalse(broadcasts.contains(BroadcastEventAction.UPDATE_PERMISSIONS_FINISHED));
    }

    private void withTheServerDownTheContentStaysAndTheFailureIsTold() throws Exception {
        server.stop(0);
        server = null;
        File appConfig = new File(StorageUtils.getInstance().getAppConfigurationStoragePath(), "config.json");
        String before = FileUtils.getJSONObjectFromJSONFile(appConfig).toString();

        assertTrue(new CheckAndDownloadAppConfigurationTask(app, true, false).start());
        idle();

        assertTrue(broadcasts.contains(BroadcastEventAction.CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED));
        assertEquals(before, FileUtils.getJSONObjectFromJSONFile(appConfig).toString());
        assertNotNull(EventsManager.getInstance().getEventWithIdentifier("forum"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pointAppContentAt(String serverUrl) throws Exception {
        File configFile = new File(StorageUtils.getInstance().getAppConfigurationStoragePath(), "config.json");
        JSONObject config = FileUtils.getJSONObjectFromJSONFile(configFile);
        config.getJSONObject("config").put("server_url", serverUrl);
        try (FileWriter writer = new FileWriter(configFile)) {
            writer.write(config.toString());
        }
    }

    private static String sessionTitle(File database, String uuid) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT title FROM SESSION WHERE uuid = ?", new String[] {uuid})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            db.close();
        }
    }
}
