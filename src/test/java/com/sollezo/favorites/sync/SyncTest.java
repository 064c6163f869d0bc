/*
 * Runs the favourites and notes sync against the server that SignedInStandIn answers for, signed
 * in as Anna. The test object registers on the default EventBus and records every BroadcastEvent,
 * and sync and lastEvent use that record to wait for a sync's start-to-finish and to read its
 * outcome. serverItem and the offline check read the server's stored state through the same
 * me/sync call another device would make. The last test calls
 * SyncFavoritesDownloadTask.resolveNote directly to pin down how a note's local and server times
 * decide the outcome.
 */
package com.sollezo.favorites.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.sollezo.FreshApplication;
import com.sollezo.LocalizationManager;
import com.sollezo.SignedInStandIn;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.favorites.NotesManager;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.eventbus.BroadcastEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rules of the favourites and notes sync with the attendee API stand-in (me/sync), signed in
 * as Anna: an unstarred item and a deleted note go to the server, the newer state wins, and a
 * sync while offline says so (FavouritesSyncJobTest takes the sync through the screens).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class SyncTest {

    private static final String ACME = "expo-bth-acme";

    private Context application;
    private SignedInStandIn standIn;
    /**
     * Filled by handleBroadcastEvent and read by the test thread; every access locks the list
     * itself.
     */
    private final List<BroadcastEvent> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        standIn = new SignedInStandIn("anna.berg@example.com", "expo-anna");
        // Without registering, handleBroadcastEvent receives nothing and sync would time out.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistered first so this test's object collects no events from the teardown or from
        // later tests.
        EventBus.getDefault().unregister(this);
        // A star starts the sync timer, which would go off in a later test.
        SyncManager.getInstance(application).stopSyncTaskWithTimer();
        // The activity is taken down before the server behind standIn stops.
        standIn.launcher.pause().stop().destroy();
        standIn.stop();
    }

    @Subscribe
    public void handleBroadcastEvent(BroadcastEvent event) {
        // Events can be posted from a thread other than the test's, hence the lock.
        synchronized (events) {
            events.add(event);
        }
    }

    @Test
    public void anUnstarredItemAndADeletedNoteGoToTheServerAndOlderServerStatesDoNotWin() throws Exception {
        FavoritesManager favorites = FavoritesManager.getInstance(application);
        NotesManager notes = NotesManager.getInstance(application);
        favorites.addItemToFavorites(DatabaseEntityAliases.BOOTH, ACME);
        notes.addNoteForItem(DatabaseEntityAliases.BOOTH, ACME, "Acme", "Price list", System.currentTimeMillis() - 5000, true);
        // The first sync puts the star and the note on the server, so the removals below change
        // items the server already knew.
        sync();

        favorites.removeItemFromFavorites(DatabaseEntityAliases.BOOTH, ACME);
        notes.removeNoteForItem(DatabaseEntityAliases.BOOTH, ACME, true);
        // An older star from another device does not bring it back.
        standIn.call("PUT", "me/sync?event_uuid=" + eventUuid(), new JSONObject().put("favorites", new JSONObject().put("booths",
                new JSONObject().put(ACME, new JSONObject().put("timestamp", 1000).put("favorited", true)))).toString());

        // The local removal carries the current time, far newer than the other device's star at
        // 1000, so after this sync the booth stays unstarred here and on the server.
        sync();

        assertFalse(favorites.isFavorited(DatabaseEntityAliases.BOOTH, ACME));
        assertFalse(serverItem("favorites", "booths", ACME).getBoolean("favorited"));
        // The deleted note stays on the server as an entry without a body.
        assertFalse(serverItem("notes", "booths", ACME).has("body"));
        assertNull(notes.getNoteForItem(DatabaseEntityAliases.BOOTH, ACME));
    }

    @Test
    public void aSyncWhileOfflineSaysSo() throws Exception {
        FavoritesManager.getInstance(application).addItemToFavorites(DatabaseEntityAliases.BOOTH, ACME);
        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees itself as offline.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);

        EventsListActivity activity = standIn.launcher.get();
        SyncManager syncManager = SyncManager.getInstance(activity);
        // Returns true when the dialog was shown; its message must be the offline reminder, not
        // the ordinary sync prompt.
        assertTrue(syncManager.showContentSyncDialog(activity, true, false));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(LocalizationManager.getString("content_sync_offline_reminder_message"), message.getText().toString());

        syncManager.startSync(true);
        idle();
        BroadcastEvent failed = lastEvent(BroadcastEvent.BroadcastEventAction.SYNC_FAILED);
        assertNotNull(failed);
        // The failure event's bundle carries true under BROADCAST_PARAM for this run started with
        // true.
        assertTrue(failed.getBundle().getBoolean("BROADCAST_PARAM"));
        // Nothing went to the server.
        assertFalse(new JSONObject(standIn.call("GET", "me/sync?event_uuid=" + eventUuid(), null)).getJSONObject("favorites").has("booths"));
    }

    @Test
    public void theNewerNoteWinsAndANoteMissingHereWasDeletedHereOnlyIfTheServerHadItBefore() {
        // Server note times are compared against this last-sync time when the note is missing
        // here.
        long lastSync = 10_000_000L;

        // With a local note, the newer time wins and a tie goes to the server: 5000 against 6000
        // and 6000 against 6000 take the server, 7000 against 6000 keeps the local one.
        assertEquals(SyncFavoritesDownloadTask.NoteResolution.TAKE_SERVER, SyncFavoritesDownloadTask.resolveNote(5_000L, 6_000L, false, lastSync));
        assertEquals(SyncFavoritesDownloadTask.NoteResolution.TAKE_SERVER, SyncFavoritesDownloadTask.resolveNote(6_000L, 6_000L, false, lastSync));
        assertEquals(SyncFavoritesDownloadTask.NoteResolution.KEEP_LOCAL, SyncFavoritesDownloadTask.resolveNote(7_000L, 6_000L, false, lastSync));
        // With the third argument true, a local note at 5000 older than the server's 6000 still
        // gives way to the server.
        assertEquals(SyncFavoritesDownloadTask.NoteResolution.TAKE_SERVER, SyncFavoritesDownloadTask.resolveNote(5_000L, 6_000L, true, lastSync));

        // With no local note, a server note at 9,000,000 from before the last sync at 10,000,000
        // was deleted here, so the deletion goes to the server; at 11,000,000, after the last
        // sync, it is taken in.
        assertEquals(SyncFavoritesDownloadTask.NoteResolution.DELETE_ON_SERVER, SyncFavoritesDownloadTask.resolveNote(null, 9_000_000L, false, lastSync));
        assertEquals(SyncFavoritesDownloadTask.NoteResolution.TAKE_SERVER, SyncFavoritesDownloadTask.resolveNote(null, 11_000_000L, false, lastSync));
        // A last-sync time of 0 means no earlier sync, so a missing local note is never read as
        // deleted here and the server's note is taken.
        assertEquals(SyncFavoritesDownloadTask.NoteResolution.TAKE_SERVER, SyncFavoritesDownloadTask.resolveNote(null, 9_000_000L, false, 0L));
        // With the third argument true and no local note, the result is KEEP_LOCAL even where
        // false would give DELETE_ON_SERVER.
        assertEquals(SyncFavoritesDownloadTask.NoteResolution.KEEP_LOCAL, SyncFavoritesDownloadTask.resolveNote(null, 9_000_000L, true, lastSync));
    }

    /**
     * Runs one sync as the app starts it and waits for its end.
     */
    private void sync() throws Exception {
        synchronized (events) {
            // Cleared so a SYNC_FINISHED from an earlier sync cannot end this wait at once.
            events.clear();
        }
        SyncManager.getInstance(application).startSync(false);
        // Up to 400 rounds of 25 ms sleep plus main-looper idling, so a sync gets roughly 10
        // seconds before the assertion fails.
        for (int i = 0; i < 400 && lastEvent(BroadcastEvent.BroadcastEventAction.SYNC_FINISHED) == null; i++) {
            Thread.sleep(25);
            idle();
        }
        assertNotNull("the sync did not finish", lastEvent(BroadcastEvent.BroadcastEventAction.SYNC_FINISHED));
    }

    private BroadcastEvent lastEvent(BroadcastEvent.BroadcastEventAction action) {
        BroadcastEvent found = null;
        List<BroadcastEvent> seen;
        synchronized (events) {
            // Iterates a copy taken under the lock, so events added meanwhile cannot disturb the
            // loop.
            seen = new ArrayList<>(events);
        }
        for (BroadcastEvent event : seen) {
            // Keeps overwriting found, so the latest matching event is returned, or null when none
            // was recorded.
            if (event.getBroadcastEventAction() == action) {
                found = event;
            }
        }
        return found;
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, where sync results and dialogs are handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The item as the server keeps it, read as another device of Anna's would. */
    private JSONObject serverItem(String section, String collection, String uuid) throws Exception {
        // getJSONObject throws if the section, collection or item is absent, so a missing server
        // entry fails the test.
        return new JSONObject(standIn.call("GET", "me/sync?event_uuid=" + eventUuid(), null))
                .getJSONObject(section).getJSONObject(collection).getJSONObject(uuid);
    }

    private static String eventUuid() {
        // The uuid of the event EventsManager currently holds, the one the me/sync calls are made
        // for.
        return EventsManager.getInstance().getCurrentEvent().getUuid();
    }
}
