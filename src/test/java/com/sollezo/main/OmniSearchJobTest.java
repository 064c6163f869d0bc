package com.sollezo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollezo.ExpoShell;
import com.sollezo.FreshApplication;
import com.sollezo.LocalizationManager;
import com.sollezo.detailview.DetailViewFragment;
import com.sollezo.fragments.HomeScreenFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The home screen's search across the event's content (OmniSearchUtils): one group per kind of
 * content with its matches, hidden rows left out, a tap opens the match, a word without match says
 * so, and the next search lists its groups again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class OmniSearchJobTest {

    @Test
    public void theHomeScreensSearchFindsEveryKindOfContentAndOpensAMatch() throws Exception {
        ExpoShell screens = ExpoShell.open();
        assertTrue(screens.top() instanceof HomeScreenFragment);
        searchFor(screens, "acme", "Brands (2)");

        List<String> texts = screens.texts();
        for (String group : new String[]{"Exhibitors (1)", "Categories (2)", "Products (2)", "People (2)", "Brands (2)"}) {
            assertTrue(group + " in " + texts, texts.contains(group));
        }
        assertTrue(texts.contains("RoboArm X2"));
        assertTrue(texts.contains("Greta Larsen"));
        assertTrue(texts.contains("Acme Home"));

        // The hidden exhibitor and brand are not found.
        searchFor(screens, "stealth", LocalizationManager.getString("empty_search_text"));
        assertTrue(screens.shows(LocalizationManager.getString("empty_search_text")));
        assertFalse(screens.shows("Stealth Startup"));

        searchFor(screens, "robo", "RoboArm X2");
        screens.tap("RoboArm X2");
        assertTrue(String.valueOf(screens.top()), screens.top() instanceof DetailViewFragment);
        assertEquals("expo-prd-arm", ((DetailViewFragment) screens.top()).getMegLink().getUuid());
    }

    @Test
    public void aSearchAfterOneWithoutMatchListsTheGroupsThatComeAfterAnEmptyOne() throws Exception {
        ExpoShell shell = ExpoShell.open();
        HomeScreenFragment home = (HomeScreenFragment) shell.top();
        home.searchMenuItem.expandActionView();
        home.searchView.setQuery("zzzz", false);
        shell.waitFor(() -> shell.shows(LocalizationManager.getString("empty_search_text")));

        // No exhibitor matches; sessions and a person do.
        home.searchView.setQuery("schmidt", false);
        shell.waitFor(() -> shell.shows("People (1)"));
        assertTrue(shell.texts().toString(), shell.shows("Sessions (4)"));
        assertTrue(shell.shows("People (1)"));
    }

    /**
     * Types the query into the home screen's search, again if the screen was refreshed meanwhile
     * (the news update running in the background refreshes it and hides the search).
     */
    private static void searchFor(ExpoShell screens, String query, String shown) throws InterruptedException {
        for (int attempt = 0; attempt < 3 && !screens.shows(shown); attempt++) {
            HomeScreenFragment home = (HomeScreenFragment) screens.top();
            home.searchMenuItem.expandActionView();
            home.searchView.setQuery(query, false);
            screens.waitFor(() -> screens.shows(shown));
        }
    }
}
