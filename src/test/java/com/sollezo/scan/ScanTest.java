/*
 * Drives the scans screen of MainActivity end to end under Robolectric. Each scenario opens the
 * list through a scans link, then works the scanner, filters, action items and dialogs through the
 * helpers below, and checks both the rows drawn on screen and the server state kept by the
 * ScansAndSyncApiHandler of SignedInStandIn. The shell activity is held in main and every scanner
 * started is added to others, so that tearDown can destroy all of them. Most checks poll with
 * SignedInStandIn.runUntil because loading, syncing and opening the camera finish on other
 * threads. The last rule test skips the UI and calls ScansManager and ScansQueries directly.
 */
package com.sollezo.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollezo.AppUser;
import com.sollezo.FreshApplication;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.SignedInStandIn;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.NotesManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.main.MainActivity;
import com.sollezo.main.ScannerActivity;
import com.sollezo.meglinks.Meglink;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.scan.list.ScansAdapter;
import com.sollezo.scan.list.ScansListFragment;
import com.sollezo.utils.FragmentUtils;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import stubs.camera.CameraFrames;
import stubs.server.ScansAndSyncApiHandler;

/**
 * Badge scanning as a signed-in attendee (Anna) meets it, against the attendee API stand-in: the
 * scans list of the expo (meglink://scans/collection) with the two scans Anna made on another
 * device, the scanner that takes the badges of the event and refuses other codes, the new scans
 * resolved to names, filters, sort and search, a changed category and a deleted scan that reach
 * the server, the export mailed as XLS and JSON, and a scan's detail. Then the rules beneath.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class ScanTest {

    /**
     * Codes in the event's badge format that the scanner accepts; the tests expect both to resolve
     * to new names in the list.
     */
    private static final String INGRID_BADGE = "sollezo_badge_2001";
    private static final String MIA_BADGE = "sollezo_badge_1003";

    /**
     * Set up fresh for each test; it owns the launcher activity, the API handler and the signed-in
     * attendee's uuid that the server checks look up.
     */
    private SignedInStandIn standIn;
    /**
     * Stays null in tests that never call openScans, such as the rule test, which is why tearDown
     * checks it.
     */
    private ActivityController<MainActivity> main;
    /**
     * Every scanner built by startScanner, so that each one is destroyed after the test even if an
     * assertion failed first.
     */
    private final List<ActivityController<?>> others = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The device has a back camera, which the attendee lets the app use.
        Camera.CameraInfo backCamera = new Camera.CameraInfo();
        backCamera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers the back camera under id 0, so the scanner view finds a camera to open.
        ShadowCamera.addCameraInfo(0, backCamera);
        // Granted up front so that opening the scanner raises no permission request, which would
        // leave the scanner with no camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // Each test gets its own signed-in session; tearDown stops it again.
        standIn = new SignedInStandIn("anna.berg@example.com", "expo-anna");
    }

    @After
    public void tearDown() {
        // Destroyed, the screens leave the event bus for the next test.
        for (ActivityController<?> controller : others) {
            // Scanners go first, then the shell, then the launcher, so no screen is left holding a
            // reference to one already destroyed.
            controller.pause().stop().destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
        // The launcher is destroyed in every test, including the ones where main was never opened.
        standIn.launcher.pause().stop().destroy();
        standIn.stop();
        // A note starts the sync timer, which would go off in a later test.
        SyncManager.getInstance(RuntimeEnvironment.getApplication()).stopSyncTaskWithTimer();
    }

    @Test
    public void theScannerTakesTwoBadgesRefusesAnotherCodeAndTheScansAreResolvedToNames() throws Exception {
        ListView list = openScans();
        // Before any scan, the list holds only the two scans the server returned, in the list's
        // default order.
        assertEquals("[Priya Nair, Marco Rossi]", names(list).toString());

        Activity scanner = startScanner();
        // A code that is not a badge is still decoded, so showCode returns true; what is checked
        // is that the app refuses it.
        assertTrue(CameraFrames.showCode(scanner, "https-not-a-badge"));
        SignedInStandIn.runUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(LocalizationManager.getString("scan_not_accepted"), ShadowToast.getTextOfLatestToast());
        // A refused code leaves the scanner open, so the same scanner can take the next badge.
        assertFalse(scanner.isFinishing());
        scan(scanner, INGRID_BADGE);
        scan(startScanner(), MIA_BADGE);

        // Four rows means both new scans were stored and their names were looked up.
        SignedInStandIn.runUntil("the names", () -> names(list).size() == 4);
        assertTrue(names(list).toString(), names(list).containsAll(List.of("Ingrid Hoffmann", "Mia Wagner")));
        // The server keeps them as Anna's scans.
        ScansAndSyncApiHandler.ScansState state = standIn.scansAndSync.getState(SignedInStandIn.NETWORK);
        // Two scans from the server plus the two made here show that both new scans were uploaded.
        assertEquals(4, state.scansOf(standIn.attendeeUuid).size());
    }

    @Test
    public void theListIsFilteredByDayAndCategorySortedAndSearched() throws Exception {
        ListView list = openScans();
        scan(startScanner(), INGRID_BADGE);
        SignedInStandIn.runUntil("the new scan", () -> names(list).size() == 3);
        // The fragment on top of the back stack owns the search menu item and the search view used
        // further down.
        ScansListFragment fragment = (ScansListFragment) FragmentUtils.getLastFragmentFromStack(main.get());

        // selectUntil rather than select: the day choices are rebuilt once the new scan's day
        // arrives, which can undo a selection made too early.
        selectUntil(R.id.first_spinner, "Sep 14, 2027", "one day", () -> names(list).equals(List.of("Marco Rossi")));
        select(R.id.first_spinner, LocalizationManager.getString("all_days"));
        // The day is set back to all days first, so this filter is checked with the category
        // alone.
        select(R.id.second_spinner, LocalizationManager.getString("follow_up"));
        SignedInStandIn.runUntil("one category", () -> names(list).equals(List.of("Priya Nair")));
        select(R.id.second_spinner, LocalizationManager.getString("all_categories"));
        select(R.id.third_spinner, LocalizationManager.getString("scan_order_alphabetically"));
        // The alphabetical sort is by surname, so the expected order is Hoffmann, Nair, Rossi
        // rather than by first name.
        SignedInStandIn.runUntil("A to Z", () -> names(list).equals(List.of("Ingrid Hoffmann", "Priya Nair", "Marco Rossi")));

        // The title bar's search opens a box that stays open while the list reloads for it.
        Cursor shown = cursor(list);
        // The cursor held before expanding is kept, so the wait below can tell when the adapter
        // was given a new one.
        fragment.searchMenuItem.expandActionView();
        SignedInStandIn.runUntil("the reload", () -> cursor(list) != shown);
        // Still expanded after the reload: the list's refresh did not collapse the search box.
        assertTrue(fragment.searchMenuItem.isActionViewExpanded());
        fragment.searchView.setQuery("aurora", false);
        SignedInStandIn.runUntil("a company", () -> names(list).equals(List.of("Marco Rossi")));
        // The full name with the academic degree is searched too.
        fragment.onQueryTextChange("Dr.");
        SignedInStandIn.runUntil("a degree", () -> names(list).equals(List.of("Ingrid Hoffmann")));
    }

    @Test
    public void aDayPickedAfterACategoryShowsAllScansOfThatDay() throws Exception {
        ListView list = openScans();
        // A picked day fills the category choices from the scans.
        selectUntil(R.id.first_spinner, "Sep 14, 2027", "one day", () -> names(list).equals(List.of("Marco Rossi")));
        select(R.id.first_spinner, LocalizationManager.getString("all_days"));
        select(R.id.second_spinner, LocalizationManager.getString("follow_up"));
        SignedInStandIn.runUntil("one category", () -> names(list).equals(List.of("Priya Nair")));

        // Another day puts the category back to all categories: the day's client scan shows.
        select(R.id.first_spinner, "Sep 14, 2027");
        SignedInStandIn.runUntil("the day's scans", () -> names(list).equals(List.of("Marco Rossi")));
    }

    @Test
    public void aChangedCategoryAndADeletedScanReachTheServer() throws Exception {
        ListView list = openScans();

        // Long-pressed, a row is the first of the selection, which the delete takes.
        list.getOnItemLongClickListener().onItemLongClick(list, rowOf(list, "Marco Rossi"), position(list, "Marco Rossi"), 0);
        tapActionItem(R.id.delete);
        // The positive button of the confirm dialog carries out the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedInStandIn.runUntil("the deletion", () -> names(list).equals(List.of("Priya Nair")));

        tapFloatingButton(R.id.edit);
        tapRow(list, "Priya Nair");
        tapActionItem(R.id.edit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Index 3 of the category dialog is the choice that the server check below expects as
        // "competitor".
        dialog.getListView().performItemClick(null, 3, 3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ScansAndSyncApiHandler.ScansState state = standIn.scansAndSync.getState(SignedInStandIn.NETWORK);
        SignedInStandIn.runUntil("the server's scans", () -> {
            // Read under the handler's lock, as it also guards the state while the server applies
            // the phone's changes.
            synchronized (standIn.scansAndSync) {
                return state.scansOf(standIn.attendeeUuid).get("sollezo_badge_2002").deleted
                        && "competitor".equals(state.scansOf(standIn.attendeeUuid).get("sollezo_badge_2003").category);
            }
        });
        // Another device of Anna's lists only the scan that is left.
        JSONArray scans = new JSONObject(standIn.call("GET", "globit_scans", null)).getJSONArray("scans");
        assertEquals(1, scans.length());
        assertEquals("Priya", scans.getJSONObject(0).getString("first_name"));
    }

    @Test
    public void aPullOnTheUnchangedListSendsThePhonesChangeAndEnds() throws Exception {
        ListView list = openScans();
        SwipeRefreshLayout spinner = main.get().findViewById(R.id.swipe_container);
        // The list syncs once as it opens; while that sync's spinner turns, the list takes no pull.
        SignedInStandIn.runUntil("the opening's sync", () -> SyncManager.getInstance(main.get()).getLastSyncTimestamp() > 0 && !spinner.isRefreshing());
        // A category changed on the phone that has not reached the server yet.
        ScansManager.getInstance(main.get()).changeCategory("sollezo_badge_2003", "competitor");

        // The server's list is as the phone has it: the pull's fetch gets 304.
        View root = main.get().getWindow().getDecorView();
        // Sized to the whole window so that drawing it in the pull callback lays out every view,
        // the refresh spinner among them.
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The callback runs pending work and draws the window between the steps of the pull.
        AppUser.pullToRefresh(root, () -> {
            SignedInStandIn.idle();
            root.draw(new Canvas(frame));
        });
        ScansAndSyncApiHandler.ScansState state = standIn.scansAndSync.getState(SignedInStandIn.NETWORK);
        SignedInStandIn.runUntil("the sync and the spinner's end", () -> {
            synchronized (standIn.scansAndSync) {
                // Both must hold: the phone's change reached the server, and the 304 reply still
                // ends the refresh.
                return !spinner.isRefreshing() && "competitor".equals(state.scansOf(standIn.attendeeUuid).get("sollezo_badge_2003").category);
            }
        });
        // A 304 leaves the rows as they were.
        assertEquals("[Priya Nair, Marco Rossi]", names(list).toString());
    }

    @Test
    public void theScansAreMailedAsAnExcelFileAndAsJson() throws Exception {
        ListView list = openScans();
        // The uuid given is that of the server's scan of the company contact; the note must then
        // show up in that contact's export row.
        NotesManager.getInstance(main.get()).addNoteForItem(DatabaseEntityAliases.SCAN, "c1b2c3d4-0001-4c00-8000-000000000001",
                "Marco", "Wants a demo", System.currentTimeMillis(), true);

        // Each export repeats the whole flow: export mode, select all, export item and format
        // choice.
        Intent mail = export(list, "XLS");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Sample Expo 2027 " + LocalizationManager.getString("scans"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is named after the event and served by the app's cached-file provider, so the
        // test reads it back through the content resolver.
        assertEquals("content://com.sollezo.provider.CachedFileProvider/Sample_Expo_2027.xls", attachment.toString());
        try (InputStream in = main.get().getContentResolver().openInputStream(attachment);
             HSSFWorkbook workbook = new HSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // getLastRowNum is zero based: row 0 is the header and rows 1 and 2 are the two scans.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals(LocalizationManager.getString("export_column_first_name"), sheet.getRow(0).getCell(1).getStringCellValue());
            Row marco = row(sheet, "Marco");
            assertEquals("Rossi", marco.getCell(2).getStringCellValue());
            assertEquals("Aurora Robotics", marco.getCell(4).getStringCellValue());
            // Column 15 holds the category key, not its translated text.
            assertEquals("client", marco.getCell(15).getStringCellValue());
            // Column 16 holds the notes, matched with contains because the cell may carry more
            // than the note text.
            assertTrue(marco.getCell(16).getStringCellValue().contains("Wants a demo"));
            assertEquals("follow_up", row(sheet, "Priya").getCell(15).getStringCellValue());
        }

        Uri json = export(list, "JSON").getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = main.get().getContentResolver().openInputStream(json)) {
            JSONArray scans = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("scans");
            // Still two scans: nothing was deleted in this test.
            assertEquals(2, scans.length());
            assertEquals("Priya", scans.getJSONObject(0).getString("first_name"));
            // The JSON export leaves the notes out even though one was added above.
            assertFalse(scans.getJSONObject(0).has("note"));
        }
    }

    @Test
    public void aScanOpensWithTheContactDetailsFromTheServer() throws Exception {
        ListView list = openScans();
        // Tapping a row opens the scan's detail, which fetches the contact data from the server.
        tapRow(list, "Marco Rossi");

        // The page is checked by collecting the text of every TextView in the window.
        SignedInStandIn.runUntil("the details", () -> texts(main.get().getWindow().getDecorView()).contains("marco.rossi@example.com"));
        List<String> texts = texts(main.get().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("https://aurora-robotics.example.com"));
        // The fetched e-mail was also stored in the local scan, found there by its badge code.
        assertEquals("marco.rossi@example.com", ScansQueries.getInstance(main.get()).getScanFromID("sollezo_badge_2002").getEmail());
    }

    // --- the rules ------------------------------------------------------------------------------

    @Test
    public void theNewerCategoryAndDeletionWinAndTheServerWinsATie() throws Exception {
        ScansManager scansManager = ScansManager.getInstance(standIn.launcher.get());
        ScansQueries queries = ScansQueries.getInstance(standIn.launcher.get());
        // A local scan built by hand, with local sync times in milliseconds: 5,000,000 ms matches
        // 5000 s on the server.
        Scan scan = new Scan();
        scan.setScanID("sollezo_badge_1001");
        scan.setUuid("scan-1");
        scan.setCategory("client");
        scan.setSyncCategoryTimestamp(5_000_000L);
        scan.setSyncDeletionTimestamp(5_000_000L);
        // Stored first so that the sync updates below find the scan by its uuid.
        queries.insertOrUpdateScan(scan);

        // Older on the server: the local state stays.
        scansManager.updateCategoriesAfterSync(new JSONObject("{\"scans\":{\"scan-1\":{\"timestamp\":4000,\"value\":\"other\"}}}"));
        scansManager.updateDeletionsAfterSync(new JSONObject("{\"scans\":{\"scan-1\":{\"timestamp\":4000,\"deleted\":true}}}"));
        assertEquals("client", queries.getScanFromUuid("scan-1").getCategory());
        assertFalse(queries.getScanFromUuid("scan-1").isDeleted());
        // As new (seconds on the server, milliseconds here): the server's state is taken.
        scansManager.updateCategoriesAfterSync(new JSONObject("{\"scans\":{\"scan-1\":{\"timestamp\":5000,\"value\":\"competitor\"}}}"));
        // 5000 s equals the local 5,000,000 ms; on a tie the server's category is taken.
        assertEquals("competitor", queries.getScanFromUuid("scan-1").getCategory());
        scansManager.updateDeletionsAfterSync(new JSONObject("{\"scans\":{\"scan-1\":{\"timestamp\":6000,\"deleted\":true}}}"));
        assertTrue(queries.getScanFromUuid("scan-1").isDeleted());
        // The stored deletion time is the server's 6000 s turned into 6,000,000 ms.
        assertEquals(6_000_000L, queries.getScanFromUuid("scan-1").getSyncDeletionTimestamp());
    }

    // --- helpers --------------------------------------------------------------------------------

    /** Opens the expo with the scans link, as the events list does; the list is fetched. */
    private ListView openScans() throws Exception {
        // The link opens the current event, the way the events list does, and asks the launcher to
        // start the shell.
        FragmentUtils.launchEvent(EventsManager.getInstance().getCurrentEvent(), standIn.launcher.get(), new Meglink("meglink://scans/collection"), null);
        // Built from the intent the launcher just started, so the shell gets the scans link in its
        // extras.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(standIn.launcher.get()).getNextStartedActivity()).setup();
        // Waits until the list view exists and shows at least the two scans from the server.
        SignedInStandIn.runUntil("the scans", () -> main.get().findViewById(R.id.listView) != null
                && names(main.get().findViewById(R.id.listView)).size() >= 2);
        return main.get().findViewById(R.id.listView);
    }

    /** Taps the scan button and returns the scanner it starts, with its camera open. */
    private Activity startScanner() throws Exception {
        // Floating buttons are found by their id as a string tag, so findViewById would not find
        // them.
        tapFloatingButton(R.id.camera);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Fails here if the camera button started anything other than the scanner.
        assertEquals(ScannerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup();
        // Kept so that tearDown can destroy the scanner.
        others.add(scanner);
        // The scanner view opens the camera on a thread of its own.
        SignedInStandIn.runUntil("the camera", () -> {
            try {
                // A blank 10 by 10 frame is offered again until CameraFrames.showImage returns
                // true, which the test takes as the camera being open.
                return CameraFrames.showImage(scanner.get(), android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888));
            } catch (Exception e) {
                // Rethrown unchecked, because the condition passed to runUntil cannot throw a
                // checked exception.
                throw new IllegalStateException(e);
            }
        });
        return scanner.get();
    }

    /**
     * Shows the badge to the scanner, which takes it and finishes; as the system does, the shell
     * comes back to the front with the result.
     */
    private void scan(Activity scanner, String badge) throws Exception {
        assertTrue(CameraFrames.showCode(scanner, badge));
        // The scanner finishes by itself once it has taken a badge.
        SignedInStandIn.runUntil("the scanner's result", scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The shell is paused, stopped and restarted as the system does while the scanner is in
        // front.
        main.pause().stop().restart();
        // The result is delivered before resume, in the same order the system uses.
        shadowOf(main.get()).receiveResult(scanner.getIntent(), Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        main.resume();
    }

    private Intent export(ListView list, String format) throws Exception {
        tapFloatingButton(R.id.export);
        tapActionItem(R.id.select_all);
        tapActionItem(R.id.export);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The index follows the order of the format dialog; "JSON" gives 0 and "XLS" gives 2, and
        // any other name gives -1.
        int position = List.of("JSON", "XML", "XLS").indexOf(format);
        dialog.getListView().performItemClick(null, position, position);
        // peek leaves the intent in place, so the get below returns the same mail intent.
        SignedInStandIn.runUntil("the mail", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private void tapFloatingButton(int id) {
        // Searched in the whole window, because the floating buttons are found by their tag.
        View button = main.get().getWindow().getDecorView().findViewWithTag(Integer.toString(id));
        assertNotNull(button);
        button.performClick();
        // Runs what the click queued, such as a new mode or a dialog, before the next step.
        SignedInStandIn.idle();
    }

    /** Taps an item of the selection mode's bar. */
    private void tapActionItem(int id) {
        View item = main.get().getWindow().getDecorView().findViewById(id);
        // Action items only exist while a selection mode is open, so a missing item means the mode
        // did not start.
        assertNotNull("no action item " + id, item);
        item.performClick();
        SignedInStandIn.idle();
    }

    /** Picks the text in the filter (a spinner), once the list has loaded what it offers. */
    private void select(int spinnerId, String text) throws Exception {
        Spinner spinner = main.get().findViewById(spinnerId);
        // Waits for the choice to appear, since the filter's choices are filled from the loaded
        // scans.
        SignedInStandIn.runUntil(text, () -> position(spinner, text) >= 0);
        spinner.setSelection(position(spinner, text));
        SignedInStandIn.idle();
    }

    /** Selects the item, again when the choices reload under it (the new scan's day), until the condition holds. */
    private void selectUntil(int spinnerId, String text, String what, BooleanSupplier condition) throws Exception {
        Spinner spinner = main.get().findViewById(spinnerId);
        SignedInStandIn.runUntil(what, () -> {
            int position = position(spinner, text);
            // Set again only when the choice sits at a new position or the selection was lost, so
            // the spinner does not get the same selection again and again.
            if (position >= 0 && spinner.getSelectedItemPosition() != position) {
                spinner.setSelection(position);
            }
            return condition.getAsBoolean();
        });
    }

    private static int position(Spinner spinner, String text) {
        // The adapter is checked on every pass, so -1 comes back when it is null or when no
        // drop-down row holds the text.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            if (texts(spinner.getAdapter().getDropDownView(i, null, spinner)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private static void tapRow(ListView list, String name) {
        int position = position(list, name);
        // Takes the row view, its position and the adapter's item id, the same values a real tap
        // would pass.
        list.performItemClick(rowOf(list, name), position, list.getItemIdAtPosition(position));
        SignedInStandIn.idle();
    }

    private static int position(ListView list, String name) {
        // Position of the row's view within the whole adapter, headers counted, as the long-press
        // listener expects.
        return list.getPositionForView(rowOf(list, name));
    }

    private static View rowOf(ListView list, String name) {
        // The list only creates rows during layout, so it is measured and laid out at a 720 by
        // 1280 size first.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        // Only rows that fit in that size exist, so a scan further down is not found either.
        throw new AssertionError("no row of " + name);
    }

    private static Cursor cursor(ListView list) {
        // The list's adapter wraps the ScansAdapter because the list has a header or footer, and
        // that wrapped adapter holds the cursor.
        return ((ScansAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getCursor();
    }

    /** The names of the scans in the list, in its order. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Empty while the list is missing or hidden, so that runUntil conditions keep waiting
        // instead of throwing.
        if (list == null || list.getVisibility() != View.VISIBLE) {
            return names;
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.rowTitle);
            // Rows without a visible, non-empty title are skipped, so only scan rows with names
            // are counted.
            if (title != null && title.getVisibility() == View.VISIBLE && title.getText().length() > 0) {
                names.add(title.getText().toString());
            }
        }
        return names;
    }

    private static Row row(Sheet sheet, String firstName) {
        // Starts at 1 to skip the header row and looks at column 1, which holds the first name.
        for (int i = 1; i <= sheet.getLastRowNum(); i++) {
            if (firstName.equals(sheet.getRow(i).getCell(1).getStringCellValue())) {
                return sheet.getRow(i);
            }
        }
        throw new AssertionError("no row of " + firstName);
    }

    /**
     * Collects the text of every TextView under the view, depth first, in the order the children
     * appear.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
