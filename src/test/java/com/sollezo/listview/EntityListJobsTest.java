/*
 * Opens the sample expo in a new ExpoShell for each test, then drives the drawer, the search
 * field, the filter spinners and the banner ads, and reads back the row titles of the list on
 * screen. Rows load after a list opens, so every check first waits until rows appear. assertList
 * and openList open lists from the drawer. select and entries work the spinners by their displayed
 * text. shownView finds a visible ad view, and assertDetailOf checks which detail screen a tap
 * opened. Checks test that rows are present, hidden rows are absent, and rows come in the expected
 * order after searching and filtering.
 */
package com.sollezo.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollezo.ExpoShell;
import com.sollezo.FreshApplication;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.detailview.DetailViewFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The content lists of the sample expo as a user meets them: each list opens from the drawer menu
 * with its rows (hidden rows left out), the search narrows a list, the track and hall filters
 * narrow the exhibitors, and the exhibitors' banner ads open their links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class EntityListJobsTest {

    private ExpoShell screens;

    @Before
    public void setUp() throws Exception {
        // A new shell for each test, so the search and filter state of one test does not carry
        // over.
        screens = ExpoShell.open();
    }

    @Test
    public void eachEntityListOpensFromTheDrawerWithItsRows() throws Exception {
        // Only a sample of each list's rows is checked, with contains, so extra rows or a
        // different order still pass.
        assertList("Exhibitors", DatabaseEntityAliases.BOOTH, "Exhibitors", "Acme Robotics", "CloudNest Online", "Pixel & Print");
        // Passing the titles as the message shows the whole list when a hidden row shows up.
        assertFalse(screens.rowTitles().toString(), screens.rowTitles().contains("Stealth Startup"));
        assertList("People", DatabaseEntityAliases.PERSON, "People", "Dr. Anna Schmidt", "Ben Okafor", "Greta Larsen");
        assertList("Speakers", DatabaseEntityAliases.SPEAKER, "Speakers", "Chloe Martin", "David Kowalski", "Farid Haddad");
        assertList("Top sponsors", DatabaseEntityAliases.TOP_SPONSOR, "Top sponsors", "Acme Robotics", "Lumen Labs");
        assertList("Products", DatabaseEntityAliases.PRODUCT, "Products", "RoboArm X2", "FleetTracker", "SolarTile S");
        assertList("Categories", DatabaseEntityAliases.PRODUCT_CATEGORY, "Categories", "Automation", "Software", "Logistics");
        assertFalse(screens.rowTitles().contains("Robots"));
        assertFalse(screens.rowTitles().contains("Internal"));
        assertList("Documents", DatabaseEntityAliases.DOCUMENT, "Documents", "Exhibitor Handbook", "Venue Guide", "Press Photos");
        assertFalse(screens.rowTitles().contains("Internal Floor Plan"));
        assertList("Brands", DatabaseEntityAliases.BRAND, "Brands", "Acme Home", "Acme Industrial", "Greenfield Solar");
        assertFalse(screens.rowTitles().contains("Secret Brand"));
        assertList("More", DatabaseEntityAliases.MORE_TAB, "More", "About Sample Expo", "Travel and Hotels", "Visitor Hotline");
        assertFalse(screens.rowTitles().contains("Staff Area"));
        // The more list must not show this name as a row, in addition to its hidden item.
        assertFalse(screens.rowTitles().contains("news_feed"));
        // Editor's Picks lists booths, like Exhibitors, but only some of them: Northwind Freight
        // appears in the full exhibitor list (see the search test) and not here.
        assertList("Editor's Picks", DatabaseEntityAliases.BOOTH, "Editor's Picks", "Acme Robotics", "Lumen Labs", "Greenfield Energy");
        assertFalse(screens.rowTitles().contains("Northwind Freight"));
    }

    /**
     * Opens the entry, checks the fragment's class and entity, waits for rows, then compares the
     * activity title and checks that each row is present.
     */
    private void assertList(String menuEntry, DatabaseEntityAliases entity, String title, String... rows) throws Exception {
        screens.openFromDrawer(menuEntry);
        assertTrue(menuEntry + " opens " + screens.top(), screens.top() instanceof ListViewFragment);
        ListViewFragment list = (ListViewFragment) screens.top();
        assertEquals(entity, list.getEntity());
        // Without this wait the rows could still be empty and every contains check would fail.
        screens.waitFor(() -> !screens.rowTitles().isEmpty());
        assertEquals(title, screens.activity.getTitle().toString());
        List<String> titles = screens.rowTitles();
        for (String row : rows) {
            assertTrue(menuEntry + " lists " + row + ": " + titles, titles.contains(row));
        }
    }
    @Test
    public void theSearchNarrowsAListAndANoMatchSaysSo() throws Exception {
        ListViewFragment list = openList("Exhibitors");

        // The search icon in the title bar, then typing.
        list.searchMenuItem.expandActionView();
        list.searchView.setQuery("acme", false);
        screens.waitFor(() -> screens.rowTitles().size() == 2);
        // The match in the recommended section and under A.
        assertEquals(Arrays.asList("Acme Robotics", "Acme Robotics"), screens.rowTitles());

        list.searchView.setQuery("print", false);
        // Matching ignores case: "print" finds "Pixel & Print".
        screens.waitFor(() -> screens.rowTitles().equals(Arrays.asList("Pixel & Print")));
        assertEquals(Arrays.asList("Pixel & Print"), screens.rowTitles());

        // Only in the description (search_in_description_enabled).
        list.searchView.setQuery("investor", false);
        screens.waitFor(() -> screens.rowTitles().equals(Arrays.asList("Orbit Ventures")));
        assertEquals(Arrays.asList("Orbit Ventures"), screens.rowTitles());

        // A query that matches nothing gives zero rows and shows the localized empty-search text.
        list.searchView.setQuery("zzzq", false);
        screens.waitFor(() -> screens.rowTitles().isEmpty());
        assertTrue(screens.rowTitles().isEmpty());
        assertTrue(screens.texts().toString(), screens.shows(LocalizationManager.getString("empty_search_text")));

        // Closing the search brings every row back.
        list.searchMenuItem.collapseActionView();
        // More than five rows is taken as the full list being back; the same threshold is used in
        // openList.
        screens.waitFor(() -> screens.rowTitles().size() > 5);
        assertTrue(screens.rowTitles().contains("Northwind Freight"));
    }

    @Test
    public void theTrackAndHallFiltersNarrowTheExhibitors() throws Exception {
        openList("Exhibitors");
        // The second spinner holds the halls and the third the tracks.
        Spinner halls = screens.activity.findViewById(R.id.second_spinner);
        Spinner tracks = screens.activity.findViewById(R.id.third_spinner);
        assertEquals(View.VISIBLE, halls.getVisibility());
        assertEquals(View.VISIBLE, tracks.getVisibility());
        // Each hall once, whatever number of booths it has.
        assertEquals(Arrays.asList("All halls", "Hall A", "Hall B", "Hall C"), entries(halls));
        // The first entry of each spinner is the choice that removes that filter.
        assertEquals(Arrays.asList("All categories", "Innovation Stage", "Business Forum", "Sustainability"), entries(tracks));

        select(tracks, "Innovation Stage");
        screens.waitFor(() -> !screens.rowTitles().contains("Northwind Freight"));
        // Each match appears twice, once in each of the list's two sections, as in the search
        // test.
        assertEquals(Arrays.asList("Acme Robotics", "Lumen Labs", "Acme Robotics", "Lumen Labs"), screens.rowTitles());

        select(halls, "Hall B");
        screens.waitFor(() -> !screens.rowTitles().contains("Acme Robotics"));
        // The filters combine: the rows must match both the track and the hall.
        assertEquals(Arrays.asList("Lumen Labs", "Lumen Labs"), screens.rowTitles());

        select(tracks, "All categories");
        screens.waitFor(() -> screens.rowTitles().contains("Greenfield Energy"));
        // Clearing the track keeps Hall B; Greenfield Energy appears in only one section, so it is
        // listed once.
        assertEquals(Arrays.asList("Lumen Labs", "Greenfield Energy", "Lumen Labs"), screens.rowTitles());
    }

    @Test
    public void theExhibitorsBannerAdsOpenTheirLinks() throws Exception {
        openList("Exhibitors");

        // The table banner sits under every fifth row.
        View tableAd = shownView(screens.activity.findViewById(android.R.id.list), R.id.adView);
        assertNotNull("a table banner ad is shown", tableAd);
        tableAd.performClick();
        screens.settle();
        assertDetailOf("expo-bth-lumen");

        // Back returns to the list; the wait lets the fragment change finish before the bottom
        // banner is looked up.
        screens.activity.onBackPressed();
        screens.waitFor(() -> screens.top() instanceof ListViewFragment);
        View bottomAd = screens.activity.findViewById(R.id.adViewBottom);
        assertEquals(View.VISIBLE, bottomAd.getVisibility());
        bottomAd.performClick();
        screens.settle();
        assertDetailOf("expo-bth-acme");
    }

    /**
     * Checks the fragment on top before casting it, so a wrong screen fails with its name instead
     * of a ClassCastException.
     */
    private void assertDetailOf(String uuid) {
        assertTrue(String.valueOf(screens.top()), screens.top() instanceof DetailViewFragment);
        assertEquals(uuid, ((DetailViewFragment) screens.top()).getMegLink().getUuid());
    }

    /**
     * The cast is unchecked, and the list must have more than five rows, or the wait never ends.
     */
    private ListViewFragment openList(String menuEntry) throws Exception {
        screens.openFromDrawer(menuEntry);
        ListViewFragment list = (ListViewFragment) screens.top();
        screens.waitFor(() -> screens.rowTitles().size() > 5);
        return list;
    }

    /**
     * Builds each position's dropdown view without a view to reuse and reads its
     * R.id.spinner_text, giving the labels a user would see; every entry layout must contain that
     * text view.
     */
    private static List<String> entries(Spinner spinner) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            View item = spinner.getAdapter().getDropDownView(i, null, spinner);
            entries.add(((TextView) item.findViewById(R.id.spinner_text)).getText().toString());
        }
        return entries;
    }

    /** A tap on the spinner, then on its entry. */
    private void select(Spinner spinner, String entry) throws Exception {
        // indexOf gives -1 for a missing label, and the assertion stops the test before
        // setSelection receives it.
        int position = entries(spinner).indexOf(entry);
        assertTrue(entry + " in " + entries(spinner), position >= 0);
        // setSelection fires the spinner's listener, and settle lets the list reload before the
        // caller reads rows.
        spinner.setSelection(position);
        screens.settle();
    }

    /**
     * Depth-first search that skips any view that is not VISIBLE together with its children, so a
     * view inside a hidden parent is never returned; the first match in child order wins.
     */
    private static View shownView(View view, int id) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = shownView(((android.view.ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
