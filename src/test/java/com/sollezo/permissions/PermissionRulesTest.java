/*
 * Loads permission JSON into PermissionsManager under the summit's id, with that event set as
 * current, and checks which menu items and sections getAccessibleMenuItems and
 * getAccessibleMenuSections return. The helpers build items and sections whose uuid is the given
 * string and turn the results back into uuid lists, so each assertion checks both which entries
 * survive and their order. update_uuid stands for an entry the app adds itself: it stays even when
 * a blacklist names it or a whitelist leaves it out.
 */
package com.sollezo.permissions;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.menu.MenuSection;
import com.sollezo.menu.MenuShortcutItem;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The black- and whitelists of the menu in the form the content server sends them (as the
 * server stand-in's permissions/default.json): a blacklist hides what it names, a whitelist hides
 * what it does not name, the sections the app adds itself (update, settings, …) always stay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionRulesTest {

    /**
     * Key under permissions.events in every JSON loaded here, and also the uuid of the event made
     * current in setUp, so the loaded rules apply to that event.
     */
    private static final String SUMMIT = "5e2bc404-b98a-45dc-8417-59b439b20cc3";

    private PermissionsManager permissions;

    @Before
    public void setUp() {
        permissions = PermissionsManager.getInstance(RuntimeEnvironment.getApplication());
        EventsManager.getInstance().setCurrentEvent(new Event("summit", SUMMIT, "", 0, "", 0, null, null, "Sample Summit 2027", "",
                "Europe/Berlin", Event.EventAccessibilityStatus.Accessible));
    }

    @After
    public void tearDown() {
        // The EventsManager singleton outlives the test, so the current event is cleared to keep
        // it out of other tests.
        EventsManager.getInstance().setCurrentEvent(null);
    }

    @Test
    public void aBlacklistHidesTheMenuEntriesItNames() throws Exception {
        // Sections blacklist menu-products, and items blacklist menu-products,
        // menu-networking-meetings and update_uuid. Of the three items, meetings goes and
        // attendees stays, and update_uuid stays even though the blacklist names it.
        load("BLACKLIST", "[\"menu-products\"]", "BLACKLIST", "[\"menu-products\", \"menu-networking-meetings\", \"update_uuid\"]");

        assertEquals(Arrays.asList("menu-networking-attendees", "update_uuid"),
                uuids(permissions.getAccessibleMenuItems(items("menu-networking-attendees", "menu-networking-meetings", "update_uuid"))));
        assertEquals(Arrays.asList("menu-sessions"),
                sectionUuids(permissions.getAccessibleMenuSections(sections("menu-sessions", "menu-products"))));
    }

    @Test
    public void aWhitelistHidesTheMenuEntriesItDoesNotName() throws Exception {
        // Only menu-sessions is a whitelisted section and only menu-networking-meetings a
        // whitelisted item, so attendees and menu-products go, while update_uuid stays though
        // unnamed.
        load("WHITELIST", "[\"menu-sessions\"]", "WHITELIST", "[\"menu-networking-meetings\"]");

        assertEquals(Arrays.asList("menu-networking-meetings", "update_uuid"),
                uuids(permissions.getAccessibleMenuItems(items("menu-networking-attendees", "menu-networking-meetings", "update_uuid"))));
        assertEquals(Arrays.asList("menu-sessions"),
                sectionUuids(permissions.getAccessibleMenuSections(sections("menu-sessions", "menu-products"))));
    }

    @Test
    public void restrictedEntriesStayButAreMarked() throws Exception {
        // An empty whitelist would drop both items, yet the restricted id is kept; this JSON also
        // has no sections key and no restricted_events key.
        permissions.loadPermissionsInMemoryFromJsonObject(new JSONObject("{\"permissions\": {\"events\": {\"" + SUMMIT + "\": {\"menu\": {"
                + "\"items\": {\"type\": \"WHITELIST\", \"ids\": [], \"restricted_ids\": [\"menu-networking-meetings\"]}}}}}}"));

        ArrayList<MenuShortcutItem> accessible = permissions.getAccessibleMenuItems(items("menu-networking-attendees", "menu-networking-meetings"));
        assertEquals(Arrays.asList("menu-networking-meetings"), uuids(accessible));
        assertEquals(true, accessible.get(0).isRestricted());
    }

    private void load(String sectionsType, String sectionIds, String itemsType, String itemIds) throws Exception {
        // sectionIds and itemIds are JSON array text pasted into the document unquoted, so they
        // must be valid JSON.
        permissions.loadPermissionsInMemoryFromJsonObject(new JSONObject("{\"permissions\": {\"events\": {\"" + SUMMIT + "\": {\"menu\": {"
                + "\"sections\": {\"type\": \"" + sectionsType + "\", \"ids\": " + sectionIds + ", \"restricted_ids\": []},"
                + "\"items\": {\"type\": \"" + itemsType + "\", \"ids\": " + itemIds + ", \"restricted_ids\": []}}}},"
                + "\"restricted_events\": []}}"));
    }

    /** Items without a link: no database row can restrict them. */
    private static ArrayList<MenuShortcutItem> items(String... uuids) {
        ArrayList<MenuShortcutItem> items = new ArrayList<>();
        for (String uuid : uuids) {
            items.add(new MenuShortcutItem(uuid, uuid, null, "", null));
        }
        return items;
    }

    private static ArrayList<MenuSection> sections(String... uuids) {
        ArrayList<MenuSection> sections = new ArrayList<>();
        for (String uuid : uuids) {
            sections.add(new MenuSection(uuid, uuid, "meglink://" + uuid, false, false, null));
        }
        return sections;
    }

    private static ArrayList<String> uuids(ArrayList<MenuShortcutItem> items) {
        ArrayList<String> uuids = new ArrayList<>();
        for (MenuShortcutItem item : items) {
            uuids.add(item.getUuid());
        }
        return uuids;
    }

    private static ArrayList<String> sectionUuids(ArrayList<MenuSection> sections) {
        ArrayList<String> uuids = new ArrayList<>();
        for (MenuSection section : sections) {
            uuids.add(section.getUuid());
        }
        return uuids;
    }
}
