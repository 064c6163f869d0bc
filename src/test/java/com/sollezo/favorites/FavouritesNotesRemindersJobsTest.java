/*
 * Drives the sample expo the way a visitor does, through the ExpoShell that setUp opens fresh for
 * each test: deep links open screens, taps go by localized labels, and assertions read the visible
 * texts or ask FavoritesManager and NotesManager directly. The private helpers bundle the repeated
 * steps: star opens a detail and taps its star, openFavouritesOf gets past the one-time login
 * prompt, and writeNoteAndSave and save drive the note editor. Only the scanned-XML test starts a
 * local HttpServer, and tearDown stops it when it exists. Reminder checks go through Robolectric's
 * shadow AlarmManager and NotificationManager rather than real time passing.
 */
package com.sollezo.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.sollezo.ExpoShell;
import com.sollezo.FreshApplication;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.fragments.NoteFragment;
import com.sollezo.main.ScannerActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.server.PagesApi;

/**
 * Favourites, notes and reminders in the sample expo as a visitor uses them: starring sessions and
 * an exhibitor and finding them again, notes on a session, the favourites sent as a mail and taken
 * from a shared XML, and the reminder of a starred session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class FavouritesNotesRemindersJobsTest {

    /**
     * Row titles as the lists show them; LOGISTICS stays starred or noted, while PANEL is the one
     * unstarred, left without a note or kept out of the mail.
     */
    private static final String LOGISTICS = "Smart Logistics in Practice";
    private static final String PANEL = "Panel: Sustainable Events";

    private ExpoShell expo;
    /**
     * Stays null except in favouritesOfAScannedXmlAreStarredOnYes, which is why tearDown checks
     * for null before stopping it.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // A new shell per test, so each test starts from its own screen state.
        expo = ExpoShell.open();
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops the server at once and frees its port before the next test.
            server.stop(0);
        }
    }

    @Test
    public void starredSessionsAndAnExhibitorAreInTheFavouritesAndInMyPlanUntilUnstarred() throws Exception {
        // Each star goes through the item's detail screen, so it takes the same path as a
        // visitor's tap.
        star("meglink://sessions/expo-ses-logistics");
        star("meglink://sessions/expo-ses-panel");
        star("meglink://booths/expo-bth-acme");

        // The favourites-only collection is the overview whose entity titles are each followed by
        // a count, which assertCount reads.
        expo.link("meglink://favorites_only/collection");
        assertCount("menu_section_your_event_sessions", "2");
        assertCount("menu_section_your_event_exhibitors", "1");

        openFavouritesOf("menu_section_your_event_exhibitors");
        assertEquals(Arrays.asList("Acme Robotics"), expo.rowTitles());

        // Linking again returns to the overview, because the exhibitors list opened above is still
        // on top.
        expo.link("meglink://favorites_only/collection");
        openFavouritesOf("menu_section_your_event_sessions");
        assertEquals(Arrays.asList(LOGISTICS, PANEL), expo.rowTitles());

        // Unstarred in its detail, the panel leaves my plan.
        expo.tap(PANEL);
        // Tapped on the panel's detail; the label flips from favorite to unfavorite once starred,
        // so this label exists only while the item is starred.
        expo.tap(LocalizationManager.getString("unfavorite"));
        expo.activity.onBackPressed();
        // Going back alone does not update the list; settle lets the list reload so the unstarred
        // row is gone before rowTitles reads it.
        expo.settle();
        assertEquals(Arrays.asList(LOGISTICS), expo.rowTitles());
        // The manager's count must agree with the screen, 2 starred minus the panel giving 1.
        assertEquals(1, FavoritesManager.getInstance(expo.activity).getFavoritesCountForEntity(DatabaseEntityAliases.SESSION));
    }

    @Test
    public void aNoteIsWrittenEditedAndListedAndAnEmptyOneIsNotKept() throws Exception {
        expo.link("meglink://sessions/expo-ses-logistics");
        // With no note yet the detail offers add_a_note; once a note is saved the same place
        // offers view_note instead, which the next tap relies on.
        expo.tap(LocalizationManager.getString("add_a_note"));
        writeNoteAndSave("Ask about customs");
        assertTrue(expo.shows("Ask about customs"));

        expo.tap(LocalizationManager.getString("view_note"));
        writeNoteAndSave("Ask about customs and crates");
        assertTrue(expo.shows("Ask about customs and crates"));

        // Saved without a word, the note on the panel is not kept.
        expo.link("meglink://sessions/expo-ses-panel");
        expo.tap(LocalizationManager.getString("add_a_note"));
        writeNoteAndSave("");
        // Seeing add_a_note again on the panel shows that the empty save left no note behind.
        assertTrue(expo.shows(LocalizationManager.getString("add_a_note")));
        assertFalse(NotesManager.getInstance(expo.activity).objectHasNote(DatabaseEntityAliases.SESSION, "expo-ses-panel"));

        // The notes-only collection counts 1 session, because the panel's empty note was not kept.
        expo.link("meglink://notes_only/collection");
        assertCount("menu_section_your_event_sessions", "1");
        openFavouritesOf("menu_section_your_event_sessions");
        assertEquals(Arrays.asList(LOGISTICS), expo.rowTitles());
    }

    /**
     * A note with a title (as the sync brings one) shows the title above its text; saving it
     * twice keeps title and text as they were.
     */
    @Test
    public void savingANoteWithATitleKeepsItsTitleOnce() throws Exception {
        // The note is written straight through the manager, with title "Plan", body "Call Ben" and
        // time 1000, instead of through the editor.
        NotesManager.getInstance(expo.activity).addNoteForItem(DatabaseEntityAliases.SESSION, "expo-ses-logistics", "Plan", "Call Ben", 1_000L, false);

        expo.link("meglink://sessions/expo-ses-logistics");
        // Two rounds, because a save that folded the title into the body would show up as
        // "Plan\n\nPlan\n\nCall Ben" on the second opening.
        for (int i = 0; i < 2; i++) {
            expo.tap(LocalizationManager.getString("view_note"));
            EditText body = expo.activity.findViewById(R.id.edt_note_body);
            // The editor shows the title, a blank line, then the body in a single field.
            assertEquals("Plan\n\nCall Ben", body.getText().toString());
            save();
        }

        // After saving, title and body are read back as separate fields, so the editor's text is
        // split again on save.
        Note note = NotesManager.getInstance(expo.activity).getNoteForItem(DatabaseEntityAliases.SESSION, "expo-ses-logistics");
        assertEquals("Plan", note.getTitle());
        assertEquals("Call Ben", note.getBody());
    }

    @Test
    public void myPlanGoesOutAsAMailWithItsNotes() throws Exception {
        star("meglink://sessions/expo-ses-logistics");
        // Still on the logistics detail that star left open, so the note goes onto that session.
        expo.tap(LocalizationManager.getString("add_a_note"));
        writeNoteAndSave("Ask about customs");

        expo.link("meglink://favorites_only/collection");
        openFavouritesOf("menu_section_your_event_sessions");
        expo.tapIcon("+");
        expo.tap(LocalizationManager.getString("export_text"));

        Intent mail = null;
        // The mail intent can take several settles to appear, so up to 100 rounds are tried before
        // the assertion fails.
        for (int i = 0; i < 100 && mail == null; i++) {
            expo.settle();
            mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(mail);
        // The send may be wrapped in a chooser; in that case the intent carried in EXTRA_INTENT is
        // the one checked.
        Intent shown = Intent.ACTION_CHOOSER.equals(mail.getAction()) ? (Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT) : mail;
        assertEquals(Intent.ACTION_SEND, shown.getAction());
        // The subject is the event name, " - ", and the localized title of the exported section.
        assertEquals("Sample Expo 2027 - " + LocalizationManager.getString("menu_section_your_event_sessions"), shown.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = shown.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains(LOGISTICS));
        assertTrue(text, text.contains("Ask about customs"));
        assertFalse(text, text.contains(PANEL));
    }

    @Test
    public void favouritesOfAScannedXmlAreStarredOnYes() throws Exception {
        // The expo's website, as the content stand-in serves it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // PagesApi serves files from src/main/content; the server was bound to port 0 above, so
        // the system picks a free port that is read back below.
        server.createContext(PagesApi.PATH, new PagesApi(new File("src/main/content")));
        server.start();
        // With the camera permission granted, the camera menu item starts ScannerActivity instead
        // of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        expo.link("meglink://favorites_only/collection");
        // clickMenuItem returns true only when the menu item was found and handled.
        assertTrue(shadowOf(expo.activity).clickMenuItem(R.id.camera));
        ShadowActivity.IntentForResult scanner = shadowOf(expo.activity).getNextStartedActivityForResult();
        assertNotNull(scanner);
        assertEquals(ScannerActivity.class.getName(), scanner.intent.getComponent().getClassName());

        // The scanner hands back the address of the code it read.
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/pages/expo/favorites.xml";
        // Delivers the result as if the scanner had finished, with the address under
        // SCANNER_RESULT_KEY.
        shadowOf(expo.activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra(ScannerActivity.SCANNER_RESULT_KEY, address));
        // The question is formatted the way the app formats it, with 3 and 4, so the wait matches
        // only if the app read the XML the way this test expects.
        String question = String.format(LocalizationManager.getString("import_favorites_xml_message_confirm"), 3, 4);
        // The XML is fetched over HTTP before the question appears, so the test waits for it
        // instead of checking once.
        expo.waitFor(() -> expo.shows(question));
        expo.tap(LocalizationManager.getString("yes"));

        // After yes the overview counts 2 sessions and 1 exhibitor, including the two items named
        // below.
        assertCount("menu_section_your_event_sessions", "2");
        assertCount("menu_section_your_event_exhibitors", "1");
        FavoritesManager favorites = FavoritesManager.getInstance(expo.activity);
        assertTrue(favorites.isFavorited(DatabaseEntityAliases.SESSION, "expo-ses-navdemo"));
        assertTrue(favorites.isFavorited(DatabaseEntityAliases.BOOTH, "expo-bth-lumen"));
    }

    @Test
    public void theReminderOfAStarredSessionIsNotifiedWhenItsAlarmGoesOff() throws Exception {
        star("meglink://sessions/expo-ses-logistics");

        AlarmManager alarmManager = (AlarmManager) expo.activity.getSystemService(Context.ALARM_SERVICE);
        // Starring the session is what scheduled this alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertNotNull(alarm);

        // The visitor has left the app when the alarm goes off.
        expo.controller.pause().stop();
        // fireAlarm sends the alarm's pending intent as the system would at its trigger time.
        shadowOf(alarmManager).fireAlarm(alarm);
        expo.settle();

        NotificationManager notificationManager = (NotificationManager) expo.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = null;
        // Only a notification on the session reminder channel counts; if several match, the last
        // one is kept.
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            if ("group_session_reminder_notifications".equals(notification.getChannelId())) {
                reminder = notification;
            }
        }
        assertNotNull(reminder);
        assertEquals("Sample Expo 2027", String.valueOf(reminder.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The expected text is the localized reminder text with the session title and 15, the
        // number of minutes the sample expo reminds ahead.
        assertEquals(String.format(LocalizationManager.getString("session_reminder_text"), LOGISTICS, 15),
                String.valueOf(reminder.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /** Opens the item's detail and taps its star. */
    private void star(String meglink) throws Exception {
        expo.link(meglink);
        expo.tap(LocalizationManager.getString("favorite"));
        // The label flipping to unfavorite confirms the star took effect before the caller goes
        // on.
        assertTrue(expo.shows(LocalizationManager.getString("unfavorite")));
    }

    /** The count the favourites overview shows beside the entity. */
    private void assertCount(String entityTitleKey, String count) {
        List<String> texts = expo.texts();
        // The count is the text right after the entity title, so the index check keeps get(index +
        // 1) in range and prints all texts when it fails.
        int index = texts.indexOf(LocalizationManager.getString(entityTitleKey));
        assertTrue(texts.toString(), index >= 0 && index + 1 < texts.size());
        assertEquals(texts.toString(), count, texts.get(index + 1));
    }

    /**
     * Taps the entity in the favourites overview. A visitor who is not logged in is asked once to
     * log in to keep the favourites, and declines.
     */
    private void openFavouritesOf(String entityTitleKey) throws Exception {
        expo.tap(LocalizationManager.getString(entityTitleKey));
        // The login reminder is shown only once, so later calls find no dialog and skip the
        // cancel.
        if (expo.shows(LocalizationManager.getString("content_sync_login_reminder_title"))) {
            expo.tap(LocalizationManager.getString("cancel"));
        }
    }

    /** In the note editor on the screen: the text typed into the note, then Save and Save again. */
    private void writeNoteAndSave(String text) throws Exception {
        // Fails early if the tap before did not open the note editor.
        assertTrue(expo.top() instanceof NoteFragment);
        EditText body = expo.activity.findViewById(R.id.edt_note_body);
        body.setText(text);
        save();
    }

    private void save() throws Exception {
        // The edit_query menu item leads to the Save button; once saved the note body view is
        // gone, which shows the editor has closed.
        assertTrue(shadowOf(expo.activity).clickMenuItem(R.id.edit_query));
        expo.settle();
        expo.tap(LocalizationManager.getString("save"));
        assertNull(expo.activity.findViewById(R.id.edt_note_body));
    }
}
