package com.sollezo.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.artifex.mupdf.ReaderView;
import com.sollezo.ExpoShell;
import com.sollezo.FreshApplication;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.detailview.DetailViewFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.ScannerActivity;
import com.sollezo.map.logos.MapBoothLogosLayer;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.StorageUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import stubs.server.PagesApi;

/**
 * The venue map of the sample expo as a user meets it: the map opens from the drawer on the ground
 * floor and switches to the first floor, indoor navigation started from an exhibitor's detail runs
 * from an entrance to a booth on the other floor, step by step, and a link to a booth that no edge
 * reaches says so instead of showing steps; a booth tapped or searched on the map shows its bubble,
 * which opens the exhibitor; starred booths are marked on the map and toured in the shortest order;
 * the exhibitors' logos show on their booths once the map is zoomed in to the configured level.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class MapJobsTest {

    private ExpoShell screens;

    private Bitmap frame;

    @Before
    public void setUp() throws Exception {
        screens = ExpoShell.open();
        floorImagesOnTheDevice();
    }

    @Test
    public void theMapOpensOnTheGroundFloorAndSwitchesFloors() throws Exception {
        screens.openFromDrawer("Map");
        screens.waitFor(() -> screens.shows("A-101"));
        assertTrue(String.valueOf(screens.top()), screens.top() instanceof MapParentViewFragment);
        assertTrue(screens.texts().toString(), screens.shows("Ground floor"));

        // The ground floor's booths leave with it.
        selectInSpinner("First floor");
        screens.waitFor(() -> !screens.shows("A-101"));
        assertTrue(screens.texts().toString(), screens.shows("First floor"));
        assertFalse(screens.texts().toString(), screens.shows("Ground floor"));
        assertFalse(screens.texts().toString(), screens.shows("A-101"));
    }

    @Test
    public void navigationFromAnExhibitorsDetailStepsFromAnEntranceToTheOtherFloor() throws Exception {
        screens.openFromDrawer("Exhibitors");
        screens.waitFor(() -> screens.shows("Greenfield Energy"));
        screens.tap("Greenfield Energy");
        screens.waitFor(() -> screens.shows("Navigate"));
        screens.tap("Navigate");
        screens.waitFor(() -> screens.shows("Choose a starting point"));
        screens.tap("Choose a starting point");
        screens.waitFor(() -> screens.shows("Main entrance"));
        screens.tap("Main entrance");
        screens.waitFor(() -> screens.shows("From:  Main entrance"));

        // Start shows the route's overview, Start again begins the guidance.
        screens.tap("Start");
        screens.waitFor(() -> screens.shows("Step 1 of 14"));
        assertTrue(screens.texts().toString(), screens.shows("Route overview"));
        screens.tap("Start");
        screens.waitFor(() -> screens.shows("Next"));
        screens.tap("Next");
        screens.waitFor(() -> screens.shows("Step 2 of 14"));
        assertTrue(screens.texts().toString(), screens.shows("Step 2 of 14"));
        screens.tap("Previous");
        screens.waitFor(() -> screens.shows("Step 1 of 14"));
        assertTrue(screens.texts().toString(), screens.shows("Step 1 of 14"));
    }

    @Test
    public void aNavigationLinkToTheBoothNoEdgeReachesSaysSo() throws Exception {
        FragmentLauncher.handleMeglink(screens.activity, new Meglink("meglink://navigation?origin=expo-nod-main&destination=expo-bl-c301"));
        screens.waitFor(() -> screens.shows("To:  C-301 Pixel & Print"));
        screens.tap("Start");
        screens.waitFor(() -> ShadowToast.showedToast("No route leads there."));
        assertTrue(ShadowToast.showedToast("No route leads there."));
        assertFalse(screens.texts().toString(), screens.texts().stream().anyMatch(text -> text.startsWith("Step 1 of")));
    }

    @Test
    public void aBoothTappedOnTheMapOpensItsExhibitorFromTheBubble() throws Exception {
        screens.openFromDrawer("Map");
        screens.waitFor(() -> drawnShows("A-101"));
        // A-101's centroid in the sample annotations.
        tapOnTheMapAt(0.15f, 0.2f);
        screens.waitFor(() -> drawnShows("Hall A / A-101"));
        screens.tap("Hall A / A-101");
        screens.waitFor(() -> screens.shows("Greta Larsen"));
        assertTrue(String.valueOf(screens.top()), screens.top() instanceof DetailViewFragment);
        assertTrue(screens.texts().toString(), screens.shows("Acme Robotics"));
    }

    @Test
    public void aBoothSearchedOnTheMapIsShownInItsBubble() throws Exception {
        screens.openFromDrawer("Map");
        screens.waitFor(() -> drawnShows("A-101"));
        MenuItem search = shadowOf(screens.activity).getOptionsMenu().findItem(R.id.search_icon);
        search.expandActionView();
        ((androidx.appcompat.widget.SearchView) search.getActionView()).setQuery("Greenfield", false);
        screens.waitFor(() -> screens.shows("Greenfield Energy"));
        screens.tap("Greenfield Energy");
        // Greenfield's booth is on the first floor: the map switches there and shows the bubble.
        screens.waitFor(() -> screens.shows("Hall B / B-210"));
        assertTrue(screens.texts().toString(), screens.shows("First floor"));
    }

    @Test
    public void starredBoothsAreMarkedOnTheMapWithTheBoothTitles() throws Exception {
        screens.openFromDrawer("Map");
        screens.waitFor(() -> drawnShows("A-101"));
        assertTrue(screens.texts().toString(), screens.shows("Acme Robotics") && screens.shows("A-105"));
        assertEquals(0, favouriteMarksDrawn());

        star("expo-bth-acme");
        star("expo-bth-north");
        screens.openFromDrawer("Map");
        screens.waitFor(() -> drawnShows("A-101") && favouriteMarksDrawn() > 0);
        assertTrue(favouriteMarksDrawn() > 0);
    }

    @Test
    public void theBoothLogosShowOnceTheMapIsZoomedToLevelFour() throws Exception {
        screens.openFromDrawer("Map");
        screens.waitFor(() -> drawnShows("A-101"));
        assertEquals(0, logosShown());

        // Zoomed onto the left part of hall A: the page is then between 1200 and 1500 pixels wide.
        ReaderView reader = findReader(screens.root());
        reader.setCenterAndFocusRect(new RectF(0f, 0.1f, 0.55f, 0.35f));
        screens.waitFor(() -> drawnShows("A-101") && logosShown() > 0);
        assertEquals(4, reader.getSelectedView().getWidth() / 300);
        // have logos; A-110's exhibitor has none.
        assertEquals(3, logosShown());
    }

    @Test
    public void theFavouritesTourRunsOverThreeStarredBooths() throws Exception {
        star("expo-bth-acme");
        star("expo-bth-green");
        star("expo-bth-north");
        startTheFavouritesTourAtAcme("Northwind Freight");

        // The shortest tour from Acme takes Northwind next door before Greenfield on the other floor.
        screens.waitFor(() -> screens.shows("Start the tour"));
        assertTrue(screens.texts().toString(), screens.shows("1. Acme Robotics") && screens.shows("2. Northwind Freight")
                && screens.shows("3. Greenfield Energy"));
        screens.tap("Start the tour");
        screens.waitFor(() -> screens.shows("Next stop"));
        assertTrue(String.valueOf(screens.top()), screens.top() instanceof MapParentViewFragment);
        assertTrue(screens.texts().toString(), screens.shows("Northwind Freight"));
        // The step button reads "Start" until the first step's floor is drawn, "Next" after; in a
        // tour both step on.
        screens.tap(screens.shows("Next") ? "Next" : "Start");
        screens.waitFor(() -> screens.texts().stream().anyMatch(text -> text.startsWith("Step 2 of")));
        assertTrue(screens.texts().toString(), screens.shows("Previous"));
    }

    @Test
    public void aBoothUnstarredAfterAnImportAndStarredAgainIsToured() throws Exception {
        // Lumen Labs comes starred from the expo's shared favourites, scanned on the favourites screen.
        HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext(PagesApi.PATH, new PagesApi(new File("src/main/content")));
        pages.start();
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            screens.link("meglink://favorites_only/collection");
            assertTrue(shadowOf(screens.activity).clickMenuItem(R.id.camera));
            ShadowActivity.IntentForResult scanner = shadowOf(screens.activity).getNextStartedActivityForResult();
            shadowOf(screens.activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra(ScannerActivity.SCANNER_RESULT_KEY,
                    "http://127.0.0.1:" + pages.getAddress().getPort() + "/pages/expo/favorites.xml"));
            screens.waitFor(() -> screens.shows(LocalizationManager.getString("yes")));
            screens.tap(LocalizationManager.getString("yes"));
        } finally {
            pages.stop(0);
        }

        // Unstarred and starred again, Lumen's booths are toured once each, with Acme's.
        FragmentLauncher.handleMeglink(screens.activity, new Meglink("meglink://booths/expo-bth-lumen"));
        screens.waitFor(() -> screens.shows("Unfavourite"));
        screens.tap("Unfavourite");
        star("expo-bth-lumen");
        star("expo-bth-acme");
        startTheFavouritesTourAtAcme("Lumen Labs");
        screens.waitFor(() -> screens.shows("Start the tour") || ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast() + " " + screens.texts(), screens.shows("Start the tour")
                && screens.shows("1. Acme Robotics"));
    }

    /**
     * The floors' images and PDFs as downloaded before from the content server (the start's
     * stand-in serves them; a test has none on 8085): a plain picture and a blank page of the
     * floor's size, the booths being the annotations of the database. The map shows the PDFs, as
     * the PDF library loads, and would show the images without it.
     */
    private static void floorImagesOnTheDevice() throws Exception {
        for (String floor : new String[] {"gf", "1f"}) {
            File file = new File(StorageUtils.getInstance().getEventAssetsStoragePath() + "/"
                    + DocumentUtils.getFinalFilePath("http://127.0.0.1:8085/assets/expo/maps/" + floor + ".png"));
            file.getParentFile().mkdirs();
            Bitmap image = Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888);
            image.eraseColor(0xFFF2F0EB);
            try (FileOutputStream out = new FileOutputStream(file)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            File pdf = new File(StorageUtils.getInstance().getEventAssetsStoragePath() + "/"
                    + DocumentUtils.getFinalFilePath("http://127.0.0.1:8085/assets/expo/maps/" + floor + ".pdf"));
            Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj\n<< /Type /Page /MediaBox [0 0 1000 750] >>\nendobj\n%%EOF\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /** Draws the screen once, as a device does on every frame (the map lays its layers out then). */
    private boolean drawnShows(String text) {
        View root = screens.root();
        if (frame == null) {
            frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.RGB_565);
        }
        root.draw(new Canvas(frame));
        return screens.shows(text);
    }

    /** Opens the starred exhibitors, waits for the listed booth and starts their tour at Acme Robotics. */
    private void startTheFavouritesTourAtAcme(String listedBooth) throws Exception {
        FragmentLauncher.handleMeglink(screens.activity, new Meglink("meglink://favorites_only/collection"));
        screens.waitFor(() -> screens.shows("Exhibitors"));
        screens.tap("Exhibitors");
        if (screens.shows("Cancel")) {
            // Declines to log in to keep the favourites.
            screens.tap("Cancel");
        }
        screens.waitFor(() -> screens.shows(listedBooth));
        tapDescribed("+");
        tapDescribed("Favourites tour");
        screens.waitFor(() -> screens.shows("Choose where your tour starts"));
        screens.tap("Acme Robotics");
    }

    /** Opens the exhibitor's detail and taps its star. */
    private void star(String boothUuid) throws Exception {
        FragmentLauncher.handleMeglink(screens.activity, new Meglink("meglink://booths/" + boothUuid));
        screens.waitFor(() -> screens.shows("Favourite"));
        screens.tap("Favourite");
        assertTrue(screens.texts().toString(), screens.shows("Unfavourite"));
    }

    /** Taps the floor's page at the normalised point (an annotation's centroid), as a finger would. */
    private void tapOnTheMapAt(float normalisedX, float normalisedY) throws Exception {
        View page = findReader(screens.root()).getSelectedView();
        int[] at = new int[2];
        page.getLocationInWindow(at);
        float x = at[0] + normalisedX * page.getWidth();
        float y = at[1] + normalisedY * page.getHeight();
        long down = SystemClock.uptimeMillis();
        screens.root().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        screens.root().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        screens.settle();
    }

    private static ReaderView findReader(View view) {
        if (view instanceof ReaderView) {
            return (ReaderView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ReaderView found = findReader(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the icon described so (the floating buttons). */
    private void tapDescribed(String description) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        screens.root().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.removeIf(view -> !view.isShown());
        assertFalse(description + " in " + screens.texts(), found.isEmpty());
        found.get(0).performClick();
        screens.settle();
    }

    /** The logos the map's logo layer shows. */
    private int logosShown() {
        ArrayList<View> layers = new ArrayList<>();
        collectLogoLayers(screens.root(), layers);
        int shown = 0;
        for (View layer : layers) {
            for (int i = 0; i < ((ViewGroup) layer).getChildCount(); i++) {
                if (((ViewGroup) layer).getChildAt(i).isShown()) {
                    shown++;
                }
            }
        }
        return shown;
    }

    private static void collectLogoLayers(View view, ArrayList<View> layers) {
        if (view instanceof MapBoothLogosLayer) {
            layers.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLogoLayers(((ViewGroup) view).getChildAt(i), layers);
            }
        }
    }

    /** The pixels the map's layer of starred booths draws. */
    private int favouriteMarksDrawn() {
        ArrayList<View> layers = new ArrayList<>();
        collectFavouriteLayers(screens.root(), layers);
        int drawn = 0;
        for (View layer : layers) {
            if (layer.getWidth() == 0 || layer.getHeight() == 0) {
                continue;
            }
            Bitmap pixels = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
            layer.draw(new Canvas(pixels));
            for (int y = 0; y < pixels.getHeight(); y += 2) {
                for (int x = 0; x < pixels.getWidth(); x += 2) {
                    if ((pixels.getPixel(x, y) >>> 24) != 0) {
                        drawn++;
                    }
                }
            }
        }
        return drawn;
    }

    private static void collectFavouriteLayers(View view, ArrayList<View> layers) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof MapFavoriteView) {
            layers.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFavouriteLayers(((ViewGroup) view).getChildAt(i), layers);
            }
        }
    }

    /** As a user picks an entry of the spinner that offers it. */
    private void selectInSpinner(String text) throws Exception {
        Spinner spinner = findSpinnerOffering(screens.root(), text);
        assertTrue("a spinner offers " + text, spinner != null);
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (shows(adapter.getDropDownView(i, null, spinner), text)) {
                spinner.setSelection(i);
            }
        }
        screens.settle();
    }

    private static Spinner findSpinnerOffering(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof Spinner && ((Spinner) view).getAdapter() != null) {
            SpinnerAdapter adapter = ((Spinner) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (shows(adapter.getDropDownView(i, null, (Spinner) view), text)) {
                    return (Spinner) view;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = findSpinnerOffering(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
