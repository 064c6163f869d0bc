package com.sollezo.favorites.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.sollezo.FreshApplication;
import com.sollezo.LocalizationManager;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.eventsmanager.configurations.AppConfigConfiguration;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.favorites.Note;
import com.sollezo.favorites.NotesManager;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Favourites and notes sync with the attendee API (me/sync), signed in: what is starred and
 * written here reaches the server, what changed on the server comes back, the newer state wins,
 * and a sync while offline says so. The server is a small double of the API's sync route that
 * merges as the API does (newer timestamp wins).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class SyncTest {

    private static final String KEYNOTE = "expo-ses-keynote1";
    private static final String LOGISTICS = "expo-ses-logistics";
    private static final String ACME = "expo-bth-acme";

    private Context application;
    private ActivityController<EventsListActivity> launcher;
    private SyncServer server;
    private final List<BroadcastEvent> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        launcher = Robolectric.buildActivity(EventsListActivity.class).setup();
        Event expo = FreshApplication.waitForBundledEvent(launcher.get(), "expo");
        assertNotNull(expo);
        EventsManager.getInstance().setCurrentEvent(expo);

        server = new SyncServer();
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        Field host = AppConfigConfiguration.class.getDeclaredField("networkApiHost");
        host.setAccessible(true);
        host.set(configuration, "http://127.0.0.1:" + server.getPort());

        NetworkingManager networkingManager = NetworkingManager.getInstance(application);
        networkingManager.setSessionToken("session-of-anna");
        networkingManager.setAttendeeSignedUpSuccessfully(true);
        networkingManager.setAttendeeLoggedInSuccessfully(true);
        networkingManager.setAttendeeEmailAuthenticatedSuccessfully(true);
        networkingManager.setLoggedAttendee(new Attendee("anna", null, "Anna Berg", "Anna", "Berg", null, null, null, null, null, false, false));

        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (server != null) {
            server.stop();
        }
    }

    @Subscribe
    public void handleBroadcastEvent(BroadcastEvent event) {
        events.add(event);
    }

    @Test
    public void starredItemsAndANoteReachTheServerAndItsChangesComeBack() throws Exception {
        FavoritesManager favorites = FavoritesManager.getInstance(application);
        NotesManager notes = NotesManager.getInstance(application);
        favorites.addItemToFavorites(DatabaseEntityAliases.SESSION, KEYNOTE);
        favorites.addItemToFavorites(DatabaseEntityAliases.BOOTH, ACME);
        notes.addNoteForItem(DatabaseEntityAliases.SESSION, KEYNOTE, "Keynote", "Ask about robots", System.currentTimeMillis(), true);

        sync();

        assertTrue(server.item("favorites", "sessions", KEYNOTE).getBoolean("favorited"));
        assertTrue(server.item("favorites", "booths", ACME).getBoolean("favorited"));
        assertEquals("Ask about robots", server.item("notes", "sessions", KEYNOTE).getString("body"));
        assertEquals("session-of-anna", server.lastSessionToken);

        // Changed on the server, a minute later: another device edited the note and starred a
        // session.
        long later = System.currentTimeMillis() / 1000 + 60;
        server.put("notes", "sessions", KEYNOTE, new JSONObject()
                .put("uuid", KEYNOTE).put("title", "Keynote").put("body", "Ask about robots and drones").put("timestamp", later));
        server.put("favorites", "sessions", LOGISTICS, new JSONObject().put("timestamp", later).put("favorited", true));

        sync();

        Note note = notes.getNoteForItem(DatabaseEntityAliases.SESSION, KEYNOTE);
        assertEquals("Ask about robots and drones", note.getBody());
        assertTrue(favorites.isFavorited(DatabaseEntityAliases.SESSION, LOGISTICS));
    }

    @Test
    public void anUnstarredItemAndADeletedNoteGoToTheServerAndOlderServerStatesDoNotWin() throws Exception {
        FavoritesManager favorites = FavoritesManager.getInstance(application);
        NotesManager notes = NotesManager.getInstance(application);
        favorites.addItemToFavorites(DatabaseEntityAliases.BOOTH, ACME);
        notes.addNoteForItem(DatabaseEntityAliases.BOOTH, ACME, "Acme", "Price list", System.currentTimeMillis() - 5000, true);
        sync();

        favorites.removeItemFromFavorites(DatabaseEntityAliases.BOOTH, ACME);
        notes.removeNoteForItem(DatabaseEntityAliases.BOOTH, ACME, true);
        // An older state on the server does not bring the star back.
        server.put("favorites", "booths", ACME, new JSONObject().put("timestamp", 1000).put("favorited", true));

        sync();

        assertFalse(favorites.isFavorited(DatabaseEntityAliases.BOOTH, ACME));
        assertFalse(server.item("favorites", "booths", ACME).getBoolean("favorited"));
        assertFalse(server.item("notes", "booths", ACME).has("body"));
        assertEquals(null, notes.getNoteForItem(DatabaseEntityAliases.BOOTH, ACME));
    }

    @Test
    public void aSyncWhileOfflineSaysSo() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(null);

        EventsListActivity activity = launcher.get();
        SyncManager syncManager = SyncManager.getInstance(activity);
        assertTrue(syncManager.showContentSyncDialog(activity, true, false));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(LocalizationManager.getString("content_sync_offline_reminder_message"), message.getText().toString());

        syncManager.startSync(true);
        idle();
        BroadcastEvent failed = lastEvent(BroadcastEvent.BroadcastEventAction.SYNC_FAILED);
        assertNotNull(failed);
        assertTrue(failed.getBundle().getBoolean("BROADCAST_PARAM"));
        assertEquals(0, server.requests);
    }

    @Test
    public void theNewerNoteWinsAndANoteMissingHereWasDeletedHereOnlyIfTheServerHadItBefore() {
        long lastSync = 10_000_000L;

        assertEquals(SyncFavoritesDownloadTask.NoteResolution.TAKE_SERVER, SyncFavoritesDownloadTask.resolveNote(5_000L, 6_000L, false, lastSync));
        assertEquals(SyncFavoritesDownloadTask.NoteResolution.TAKE_SERVER, SyncFavoritesDownloadTask.resolveNote(6_000L, 6_000L, false, lastSync));
        assertEquals(SyncFavoritesDownloadTask.NoteResolution.KEEP_LOCAL, SyncFavoritesDownloadTask.resolveNote(7_000L, 6_000L, false, lastSync));
        assertEquals(SyncFavoritesDownloadTask.NoteResolution.TAKE_SERVER, SyncFavoritesDownloadTask.resolveNote(5_000L, 6_000L, true, lastSync));

        assertEquals(SyncFavoritesDownloadTask.NoteResolution.DELETE_ON_SERVER, SyncFavoritesDownloadTask.resolveNote(null, 9_000_000L, false, lastSync));
        assertEquals(SyncFavoritesDownloadTask.NoteResolution.TAKE_SERVER, SyncFavoritesDownloadTask.resolveNote(null, 11_000_000L, false, lastSync));
        assertEquals(SyncFavoritesDownloadTask.NoteResolution.TAKE_SERVER, SyncFavoritesDownloadTask.resolveNote(null, 9_000_000L, false, 0L));
        assertEquals(SyncFavoritesDownloadTask.NoteResolution.KEEP_LOCAL, SyncFavoritesDownloadTask.resolveNote(null, 9_000_000L, true, lastSync));
    }

    /**
     * Runs one sync as the app starts it and waits for its end.
     */
    private void sync() throws Exception {
        events.clear();
        SyncManager.getInstance(application).startSync(false);
        for (int i = 0; i < 400 && lastEvent(BroadcastEvent.BroadcastEventAction.SYNC_FINISHED) == null
                && lastEvent(BroadcastEvent.BroadcastEventAction.SYNC_FAILED) == null; i++) {
            Thread.sleep(25);
            idle();
        }
        assertNotNull("the sync did not finish", lastEvent(BroadcastEvent.BroadcastEventAction.SYNC_FINISHED));
    }

    private BroadcastEvent lastEvent(BroadcastEvent.BroadcastEventAction action) {
        BroadcastEvent found = null;
        for (BroadcastEvent event : new ArrayList<>(events)) {
            if (event.getBroadcastEventAction() == action) {
                found = event;
            }
        }
        return found;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * GET and PUT of /v1/networks/{key}/me/sync: the state by section ("favorites", "notes",
     * "categories", "deletions"), collection and uuid; a PUT keeps, per item, the state with the
     * newer timestamp.
     */
    private static class SyncServer {
        private final HttpServer httpServer;
        private final JSONObject state = new JSONObject();
        volatile String lastSessionToken;
        volatile int requests;

        SyncServer() throws Exception {
            httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            httpServer.createContext("/v1/networks/", this::handle);
            httpServer.start();
        }

        int getPort() {
            return httpServer.getAddress().getPort();
        }

        void stop() {
            httpServer.stop(0);
        }

        synchronized JSONObject item(String section, String collection, String uuid) throws Exception {
            return state.getJSONObject(section).getJSONObject(collection).getJSONObject(uuid);
        }

        synchronized void put(String section, String collection, String uuid, JSONObject item) throws Exception {
            JSONObject sectionObject = state.optJSONObject(section);
            if (sectionObject == null) {
                sectionObject = new JSONObject();
                state.put(section, sectionObject);
            }
            JSONObject collectionObject = sectionObject.optJSONObject(collection);
            if (collectionObject == null) {
                collectionObject = new JSONObject();
                sectionObject.put(collection, collectionObject);
            }
            collectionObject.put(uuid, item);
        }

        private void handle(HttpExchange exchange) {
            try {
                requests++;
                lastSessionToken = exchange.getRequestHeaders().getFirst("X-Session-Token");
                if (!exchange.getRequestURI().getPath().endsWith("/me/sync")) {
                    send(exchange, 404, "{}");
                    return;
                }
                if ("PUT".equals(exchange.getRequestMethod())) {
                    merge(new JSONObject(read(exchange.getRequestBody())));
                }
                String body;
                synchronized (this) {
                    body = state.toString();
                }
                send(exchange, 200, body);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    send(exchange, 500, "{}");
                } catch (Exception ignored) {
                    exchange.close();
                }
            }
        }

        private synchronized void merge(JSONObject incoming) throws Exception {
            for (String section : new String[]{"favorites", "notes", "categories", "deletions"}) {
                JSONObject sectionObject = incoming.optJSONObject(section);
                if (sectionObject == null) {
                    continue;
                }
                Iterator<String> collections = sectionObject.keys();
                while (collections.hasNext()) {
                    String collection = collections.next();
                    JSONObject items = sectionObject.getJSONObject(collection);
                    Iterator<String> uuids = items.keys();
                    while (uuids.hasNext()) {
                        String uuid = uuids.next();
                        JSONObject item = items.getJSONObject(uuid);
                        JSONObject stored = state.optJSONObject(section) != null && state.getJSONObject(section).optJSONObject(collection) != null
                                ? state.getJSONObject(section).getJSONObject(collection).optJSONObject(uuid) : null;
                        if (stored == null || item.optLong("timestamp") >= stored.optLong("timestamp")) {
                            put(section, collection, uuid, item);
                        }
                    }
                }
            }
        }

        private static String read(InputStream inputStream) throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }

        private static void send(HttpExchange exchange, int status, String body) throws Exception {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
