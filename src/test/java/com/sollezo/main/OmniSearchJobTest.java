package com.sollezo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollezo.FreshApplication;
import com.sollezo.LocalizationManager;
import com.sollezo.detailview.DetailViewFragment;
import com.sollezo.fragments.HomeScreenFragment;
import com.sollezo.listview.ExpoScreens;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The home screen's search across the event's content (OmniSearchUtils): one group per kind of
 * content with its matches, hidden rows left out, a tap opens the match, a word without match says so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class OmniSearchJobTest {

    @Test
    public void theHomeScreensSearchFindsEveryKindOfContentAndOpensAMatch() throws Exception {
        ExpoScreens screens = ExpoScreens.open();
        assertTrue(screens.top() instanceof HomeScreenFragment);
        HomeScreenFragment home = (HomeScreenFragment) screens.top();

        home.searchMenuItem.expandActionView();
        home.searchView.setQuery("acme", false);
        screens.waitFor(() -> screens.shows("Brands (2)"));

        List<String> texts = screens.texts();
        for (String group : new String[]{"Exhibitors (1)", "Categories (2)", "Products (2)", "People (2)", "Brands (2)"}) {
            assertTrue(group + " in " + texts, texts.contains(group));
        }
        assertTrue(texts.contains("RoboArm X2"));
        assertTrue(texts.contains("Greta Larsen"));
        assertTrue(texts.contains("Acme Home"));

        // The hidden exhibitor and brand are not found.
        home.searchView.setQuery("stealth", false);
        screens.waitFor(() -> screens.shows(LocalizationManager.getString("empty_search_text")));
        assertTrue(screens.shows(LocalizationManager.getString("empty_search_text")));
        assertFalse(screens.shows("Stealth Startup"));

        home.searchView.setQuery("robo", false);
        screens.waitFor(() -> screens.shows("RoboArm X2"));
        screens.tap("RoboArm X2");
        assertTrue(String.valueOf(screens.top()), screens.top() instanceof DetailViewFragment);
        assertEquals("expo-prd-arm", ((DetailViewFragment) screens.top()).getMegLink().getUuid());
    }
}
