package com.sollezo.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sollezo.FreshApplication;
import com.sollezo.LocalizationManager;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.EventsListActivity;
import com.sollezo.utils.FragmentUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Exporting the favourites of an entity as a mail, and importing favourites from a scanned XML
 * address, in the sample expo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class FavoritesExportImportTest {

    private static final String FAVORITES_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<favorites>\n"
            + "    <favorite type=\"sessions\" uuid=\"expo-ses-assistants\"/>\n"
            + "    <booth uuid=\"expo-bth-acme\"/>\n"
            + "    <favorite type=\"sessions\" uuid=\"no-such-session\"/>\n"
            + "    <note>not an item</note>\n"
            + "</favorites>\n";

    private Activity activity;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ActivityController<EventsListActivity> launcher = Robolectric.buildActivity(EventsListActivity.class).setup();
        activity = launcher.get();
        Event expo = FreshApplication.waitForBundledEvent(launcher.get(), "expo");
        assertNotNull(expo);
        // Opens the event as a tap on it in the events list does.
        FragmentUtils.launchEvent(expo, activity, null, null);
        // The event's shell comes on top; the events list, which has no current event, goes to
        // the background.
        launcher.pause().stop();
        idle();
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void theFavouritesOfAnEntityGoOutAsAMailWithTheirNotes() throws Exception {
        FavoritesManager.getInstance(activity).addItemToFavorites(DatabaseEntityAliases.SESSION, "expo-ses-plenary1");
        FavoritesManager.getInstance(activity).addItemToFavorites(DatabaseEntityAliases.SESSION, "expo-ses-logistics");
        NotesManager.getInstance(activity).addNoteForItem(DatabaseEntityAliases.SESSION, "expo-ses-plenary1", "Keynote", "Ask about robots", System.currentTimeMillis(), true);

        new ExportFavoritesTask(activity, DatabaseEntityAliases.SESSION).execute();
        Intent mail = waitForStartedActivity();

        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("Opening Keynote: The Next Decade of Trade Fairs"));
        assertTrue(text, text.contains("Smart Logistics in Practice"));
        assertTrue(text, text.contains("Ask about robots"));
        assertFalse(text, text.contains("AI Assistants for Exhibitors"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Sample Expo 2027"));
    }

    @Test
    public void withoutFavouritesNoMailGoesOut() throws Exception {
        new ExportFavoritesTask(activity, DatabaseEntityAliases.BOOTH).execute();
        for (int i = 0; i < 750 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(LocalizationManager.getString("export_favorites_empty"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouritesFromAScannedXmlAreOfferedAndStarredOnYes() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/favorites.xml", exchange -> {
            byte[] bytes = FAVORITES_XML.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();

        new ImportFavoritesXmlScannerTask(activity).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/favorites.xml");
        AlertDialog dialog = null;
        for (int i = 0; i < 750 && dialog == null; i++) {
            Thread.sleep(20);
            idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(String.format(LocalizationManager.getString("import_favorites_xml_message_confirm"), 2, 3), message.getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(FavoritesManager.getInstance(activity).isFavorited(DatabaseEntityAliases.SESSION, "expo-ses-assistants"));
        assertTrue(FavoritesManager.getInstance(activity).isFavorited(DatabaseEntityAliases.BOOTH, "expo-bth-acme"));
        assertFalse(FavoritesManager.getInstance(activity).isFavorited(DatabaseEntityAliases.SESSION, "no-such-session"));
    }

    @Test
    public void everyElementWithAUuidIsAnItemOfItsTypeOrElementName() throws Exception {
        List<ImportFavoritesXmlScannerTask.ImportItem> items = ImportFavoritesXmlScannerTask.parseItems(
                new ByteArrayInputStream(FAVORITES_XML.getBytes(StandardCharsets.UTF_8)));

        assertEquals(3, items.size());
        assertEquals(DatabaseEntityAliases.SESSION, items.get(0).entity);
        assertEquals("expo-ses-assistants", items.get(0).uuid);
        assertEquals(DatabaseEntityAliases.BOOTH, items.get(1).entity);
    }

    private Intent waitForStartedActivity() throws Exception {
        for (int i = 0; i < 750; i++) {
            idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no activity was started");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
