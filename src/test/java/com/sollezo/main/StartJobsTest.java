package com.sollezo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.sollezo.AppUser;
import com.sollezo.ApplicationUtils;
import com.sollezo.FreshApplication;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.beacons.BeaconsManager;
import com.sollezo.fragments.HomeScreenFragment;
import com.sollezo.listview.EventsListFragment;
import com.sollezo.meglinks.Meglink;
import com.sollezo.menu.MenuSection;
import com.sollezo.menu.MenuShortcutItem;
import com.sollezo.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The jobs of the start, as a new user meets them: the consent screen and the events list with its
 * search; an event's home screen with its shortcuts; the drawer menu's entries; links from outside;
 * the device language.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class StartJobsTest {

    private static final java.util.Locale DEVICE_LOCALE = java.util.Locale.getDefault();

    /** The device's language goes back for the tests after this one. */
    @After
    public void restoreTheDeviceLanguage() {
        java.util.Locale.setDefault(DEVICE_LOCALE);
        android.os.LocaleList.setDefault(new android.os.LocaleList(DEVICE_LOCALE));
    }

    @Test
    public void theFirstStartAsksForConsentThenListsBothEventsAndSearchesThem() throws Exception {
        AppUser user = AppUser.firstStart();
        user.waitFor("the consent screen", () -> user.shows("Agree"));
        assertTrue(user.top() instanceof EventsListActivity);
        assertNotNull(user.top().getFragmentManager().findFragmentByTag("WelcomeScreenFragment"));
        assertTrue(user.shows("No, thanks"));

        user.click("Agree");
        user.waitFor("the events list", () -> user.shows("Sample Expo 2027") && user.shows("Sample Summit 2027"));
        assertNull(user.top().getFragmentManager().findFragmentByTag("WelcomeScreenFragment"));
        assertTrue(user.screen() instanceof EventsListFragment);
        assertTrue(ApplicationUtils.isWelcomeScreenDisplayed(user.top()));

        // The toolbar's search icon, then typing filters the list as the user types.
        user.click("Search");
        user.idle();
        user.type("summit");
        assertTrue(user.shows("Sample Summit 2027"));
        assertFalse(user.shows("Sample Expo 2027"));

        user.type("Nothing like this");
        assertFalse(user.shows("Sample Summit 2027"));
        assertFalse(user.shows("Sample Expo 2027"));
        assertTrue(user.shows(LocalizationManager.getString("empty_search_text")));

        // Back closes the search first and the list is whole again; the app stays.
        user.back();
        assertTrue(user.shows("Sample Expo 2027"));
        assertTrue(user.shows("Sample Summit 2027"));
        assertTrue(user.top() instanceof EventsListActivity);
    }

    @Test
    public void anEventOpensOnItsHomeScreenWithItsShortcuts() throws Exception {
        AppUser user = AppUser.withConsent();

        user.click("Sample Expo 2027");
        user.waitFor("the expo's home screen", () -> user.top() instanceof MainActivity && user.screen() instanceof HomeScreenFragment);
        assertEquals("Sample Expo 2027", String.valueOf(user.top().getTitle()));

        // The expo's bar is the classic one: every shortcut shows its icon and its title.
        View bar = user.top().findViewById(R.id.shortcutsBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(Arrays.asList("Sessions", "Speakers", "Exhibitors", "Map", "Favourites"), AppUser.texts(bar));

        user.click(bar, "Speakers");
        user.waitFor("the speakers", () -> "Speakers".contentEquals(user.top().getTitle()));
        assertEquals("meglink://speakers/collection", linkOf(user.screen()));
        // The bar stays, its tapped shortcut selected.
        assertEquals(View.VISIBLE, bar.getVisibility());

        user.click(bar, "Map");
        user.waitFor("the map", () -> "meglink://maps/collection".equals(linkOf(user.screen())));
    }

    @Test
    public void theDrawerOpensTheLinkOfEachOfItsEntries() throws Exception {
        AppUser user = AppUser.withConsent();
        user.click("Sample Expo 2027");
        user.waitFor("the expo's home screen", () -> user.top() instanceof MainActivity && user.screen() instanceof HomeScreenFragment);
        MainActivity shell = (MainActivity) user.top();

        // The entries as the menu lists them: sections, and the items of the sections that have
        // them. "All events" leaves the event, so it comes last.
        List<String[]> entries = new ArrayList<>();
        ExpandableListAdapter menu = ((android.widget.ExpandableListView) shell.findViewById(R.id.menu_list)).getExpandableListAdapter();
        for (int group = 0; group < menu.getGroupCount(); group++) {
            MenuSection section = (MenuSection) menu.getGroup(group);
            entries.add(new String[] {LocalizationManager.getString(section.getTitle()), section.getLocation()});
            for (MenuShortcutItem item : section.getMenuItems()) {
                entries.add(new String[] {LocalizationManager.getString(item.getTitle()), item.getLocation()});
            }
        }
        assertEquals("All events", entries.get(0)[0]);
        entries.add(entries.remove(0));

        int opened = 0;
        for (String[] entry : entries) {
            String title = entry[0];
            String link = entry[1];
            if (link == null || link.isEmpty()) {
                // A heading of items.
                continue;
            }

            openDrawer(user);
            Fragment before = user.screen();
            user.click(shell.findViewById(R.id.menu_container), title);

            if (link.equals("meglink://events")) {
                user.waitFor("the events list", () -> user.top() instanceof EventsListActivity);
                assertTrue(shell.isFinishing());
            } else if (link.endsWith("/general/settings")) {
                user.waitFor("the settings", () -> user.top() instanceof SettingsActivity);
                user.back();
                user.waitFor("the event again", () -> user.top() == shell);
            } else if (link.endsWith("/general/ibeacons") && !BeaconsManager.getInstance(shell).isBeaconServiceAvailable()) {
                // Without the beacon service on the device the entry opens nothing.
                user.idle();
                assertTrue(user.screen() == before);
            } else {
                // As the app reads the link: its flags (e.g. /upcoming) are taken off.
                String expected = pathOf(new Meglink(link).getLink());
                // A settings screen (legal texts) keeps no link: it shows the entry's title.
                user.waitFor(title + " (" + link + ")", () -> user.screen() != before && (expected.equals(pathOf(linkOf(user.screen())))
                        || !(user.screen() instanceof BaseFragment) && title.equals(String.valueOf(shell.getTitle()))));
                if (!link.contains("home_screen")) {
                    assertEquals(title, String.valueOf(shell.getTitle()));
                }
                // The drawer closes itself; a first-time hint over the screen is put away.
                DrawerLayout drawer = shell.findViewById(R.id.drawerLayout);
                user.waitFor("the drawer to close", () -> !drawer.isDrawerOpen(GravityCompat.START));
                if (user.dialog() != null) {
                    user.back();
                }
            }
            opened++;
        }
        assertTrue("entries opened: " + opened, opened >= 20);
    }

    @Test
    public void aLinkFromOutsideOpensItsScreen() throws Exception {
        AppUser user = AppUser.withConsent();

        // The app's own scheme reaches the launcher, which opens the link's event and its screen.
        user.open("meg-sample://events/summit/speakers/collection");
        user.waitFor("the summit's speakers", () -> user.top() instanceof MainActivity
                && "meglink://speakers/collection".equals(pathOf(linkOf(user.screen()))));
        MainActivity shell = (MainActivity) user.top();
        assertEquals("summit", com.sollezo.eventsmanager.EventsManager.getInstance().getCurrentEvent().getIdentifier());

        // Back goes to the event's home screen below it.
        user.back();
        assertTrue(user.screen() instanceof HomeScreenFragment);
        assertEquals("Sample Summit 2027", String.valueOf(shell.getTitle()));

        // A meglink reaches the screen on top, in the event shown.
        user.open("meglink://booths/collection");
        user.waitFor("the summit's exhibitors", () -> "meglink://booths/collection".equals(pathOf(linkOf(user.screen()))));
        assertTrue(user.top() == shell);

        // A link of the other event asks before it switches.
        user.open("meglink://events/expo/sessions/collection");
        user.waitFor("the question", () -> user.shows("Yes"));
        user.click("Yes");
        user.waitFor("the expo's sessions", () -> user.top() instanceof MainActivity && user.top() != shell
                && "meglink://sessions/collection".equals(pathOf(linkOf(user.screen()))));
        assertEquals("expo", com.sollezo.eventsmanager.EventsManager.getInstance().getCurrentEvent().getIdentifier());
    }

    @Test
    public void switchingTheDeviceLanguageSwitchesTheTexts() throws Exception {
        AppUser user = AppUser.withConsent();
        assertTrue(user.shows("Upcoming"));

        // The user switches the device to German: the system changes the configuration and the
        // activity is created again.
        deviceLanguage(user, "de");
        user.waitFor("the German list", () -> user.shows("Bevorstehend") && user.shows("Sample Summit 2027"));

        user.click("Sample Summit 2027");
        user.waitFor("the summit's home screen", () -> user.top() instanceof MainActivity && user.screen() instanceof HomeScreenFragment);
        openDrawer(user);
        View menu = user.top().findViewById(R.id.menu_container);
        // The app's texts, and the event's own word for its exhibitors.
        assertTrue(AppUser.texts(menu).containsAll(Arrays.asList("Programm", "Referenten", "Partner", "Einstellungen")));

        deviceLanguage(user, "en");
        openDrawer(user);
        View englishMenu = user.top().findViewById(R.id.menu_container);
        assertTrue(AppUser.texts(englishMenu).containsAll(Arrays.asList("Sessions", "Speakers", "Partners", "Settings")));
        assertFalse(AppUser.texts(englishMenu).contains("Programm"));
    }

    @Test
    public void withFiveShortcutsInTheMaterialDesignOnlyTheSelectedOneShowsItsTitle() throws Exception {
        AppUser user = AppUser.withConsent();
        user.click("Sample Summit 2027");
        user.waitFor("the summit's home screen", () -> user.top() instanceof MainActivity && user.screen() instanceof HomeScreenFragment);

        View bar = user.top().findViewById(R.id.shortcutsBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(new ArrayList<String>(), AppUser.texts(bar));

        // An icon without its title is described by its link.
        user.click(bar, "meglink://speakers/collection");
        user.waitFor("the speakers", () -> "meglink://speakers/collection".equals(linkOf(user.screen())));
        assertEquals(Arrays.asList("Speakers"), AppUser.texts(bar));
    }

    @Test
    public void aLinkThatStartsTheAppWaitsForTheConsent() throws Exception {
        AppUser user = AppUser.firstStart();
        user.waitFor("the consent screen", () -> user.shows("Agree"));

        user.open("meg-sample://events/summit/speakers/collection");
        user.waitFor("the consent screen", () -> user.shows("Agree"));
        assertTrue(user.top() instanceof EventsListActivity);

        user.click("Agree");
        user.waitFor("the summit's speakers", () -> user.top() instanceof MainActivity
                && "meglink://speakers/collection".equals(pathOf(linkOf(user.screen()))));
    }

    /* HELPERS */

    private static void openDrawer(AppUser user) throws InterruptedException {
        Toolbar toolbar = user.top().findViewById(R.id.toolbar);
        DrawerLayout drawer = user.top().findViewById(R.id.drawerLayout);
        // A drawer still closing from the last tap counts as open: it is let settle first (it
        // moves a quarter of a second at most). A drawer open already stays so.
        for (int i = 0; i < 5 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            user.idle();
        }
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            return;
        }
        // The toolbar's home button, the menu icon.
        user.click(String.valueOf(toolbar.getNavigationContentDescription()));
        user.waitFor("the drawer", () -> drawer.isDrawerOpen(GravityCompat.START));
    }

    private static void deviceLanguage(AppUser user, String language) throws InterruptedException {
        RuntimeEnvironment.setQualifiers(language);
        java.util.Locale locale = new java.util.Locale(language);
        java.util.Locale.setDefault(locale);
        android.os.LocaleList.setDefault(new android.os.LocaleList(locale));
        user.controllerOf(user.top()).recreate();
        user.idle();
    }

    private static String linkOf(Fragment fragment) {
        if (!(fragment instanceof BaseFragment) || ((BaseFragment) fragment).getMegLink() == null) {
            return null;
        }
        return ((BaseFragment) fragment).getMegLink().getLink();
    }

    /** The link without its event: meglink://events/expo/legal and meglink://legal are one screen. */
    private static String pathOf(String link) {
        if (link == null) {
            return null;
        }
        return link.replaceFirst("^meglink://events/[^/]+/", "meglink://");
    }
}
