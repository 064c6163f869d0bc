/*
 * Builds the navigation menu of the "android_menu" package. Sections parsed from the "menu" array
 * of "config" are wrapped with fixed entries. A home entry, and an all-events entry when the
 * events list is enabled, go at the front. Update, settings and legal entries go at the end when
 * their current-event flags are on. getMenuSections filters the stored list through
 * PermissionsManager, so callers see only the sections the permissions allow.
 */
package com.sollezo.eventsmanager.configurations;

import com.sollezo.MultiEventsApplication;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Configuration;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.menu.MenuParser;
import com.sollezo.menu.MenuSection;
import com.sollezo.permissions.PermissionsManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuConfiguration extends Configuration {

    private ArrayList<MenuSection> menuSections=new ArrayList<>();

    public MenuConfiguration(String eventIdentifier) {

        super();

        this.setEventIdentifier(eventIdentifier);
        this.packageName ="android_menu";
    }

    @Override
    public void populateConfigurationValues() throws JSONException{

        if(this.configuration ==null){

            return;
        }

        JSONObject jsonObject = this.configuration.getJSONObject("config");

        if (jsonObject == null) {

            return;
        }

        // getJSONArray throws JSONException if "menu" is missing, and in that case none of the
        // fixed sections are added either.
        JSONArray section = jsonObject.getJSONArray("menu");

        if (section == null) {

            return;
        }

        // A parser failure of any kind leaves an empty parsed list, but the home entry and the
        // other fixed sections are still added after it.
        try {

            this.menuSections = MenuParser.parseMenuItems(section);
        }catch(Exception e){

            this.menuSections = new ArrayList<>();

            e.printStackTrace();
        }

        // Order matters here. Home is inserted at index 0 first, then the all-events entry also
        // goes to index 0. With every flag on, this gives [all events, home, parsed sections...,
        // update, settings, legal].
        applyVersion();

        if(AppConfigurationProvider.isEventsListEnabled()){

            loadConfiguration();
        }

        MenuSection updateSection = createUpdateSection();

        if(CurrentEventConfigurationProvider.isUpdateInMenuEnabled()) {

            // contains relies on MenuSection equality, so a parsed section that equals a fixed one
            // keeps the fixed one from being added a second time.
            if (!this.menuSections.contains(updateSection)) {

                // Inserting at size() appends, so update, settings and legal end up at the end in
                // that order.
                this.menuSections.add(this.menuSections.size(), updateSection);
            }
        }

        MenuSection settingsSection = createSettingsSection();

        if(CurrentEventConfigurationProvider.isSettingsInMenuEnabled()) {

            if (!this.menuSections.contains(settingsSection)) {

                this.menuSections.add(this.menuSections.size(), settingsSection);
            }
        }

        MenuSection legalSection = createLegalSection();

        if(CurrentEventConfigurationProvider.isLegalInMenuEnabled()) {

            if (!this.menuSections.contains(legalSection)) {

                this.menuSections.add(this.menuSections.size(), legalSection);
            }
        }
    }

    private void loadConfiguration() {

        MenuSection menuSection = new MenuSection("all_events_uuid",
                "all_events",
                "meglink://events",
                true,
                true,
                "abc_ic_ab_back_mtrl_am_alpha.png");
        menuSection.setAllEventsMenuSection(true);
        menuSection.addItems(new ArrayList<>());
        menuSection.setRestricted(false);
        menuSection.setRestrictedItem(null);

        this.menuSections.add(0, menuSection);
    }

    /**
     * Prepends the home entry, which has no items and is not restricted.
     */
    private void applyVersion(){

        MenuSection menuSection = new MenuSection("home_uuid",
                "home",
                "meglink://home_screen/collection",
                true,
                true,
                "menu_icons_home_normal.png");

        menuSection.addItems(new ArrayList<>());
        menuSection.setRestricted(false);
        menuSection.setRestrictedItem(null);

        this.menuSections.add(0, menuSection);
    }

    /**
     * Settings, legal and update sections link to meglinks built with the event identifier through
     * MeglinkUtils.
     */
    private MenuSection createSettingsSection() {

        MenuSection menuSection = new MenuSection(
                "settings_uuid",
                "settings",
                MeglinkUtils.constructMeglinkWithEventIdentifier(MeglinkUtils.MEGLINK_SETTINGS),
                true,
                true,
                "menu_icons_settings_normal.png");
        menuSection.setSettingsMenuSection(true);
        menuSection.addItems(new ArrayList<>());
        menuSection.setRestricted(false);
        menuSection.setRestrictedItem(null);

        return menuSection;
    }

    private MenuSection createLegalSection() {

        MenuSection menuSection = new MenuSection(
                "legal_uuid",
                "legal",
                MeglinkUtils.constructMeglinkWithEventIdentifier(MeglinkUtils.MEGLINK_LEGAL),
                true,
                true,
                "menu_icons_imprint_normal.png");
        menuSection.setLegalMenuSection(true);
        menuSection.addItems(new ArrayList<>());
        menuSection.setRestricted(false);
        menuSection.setRestrictedItem(null);

        return menuSection;
    }

    private MenuSection createUpdateSection() {

        MenuSection menuSection = new MenuSection(
                "update_uuid",
                "update",
                MeglinkUtils.constructMeglinkWithEventIdentifier(MeglinkUtils.MEGLINK_UPDATE),
                true,
                true,
                "menu_icons_update_normal.png");
        menuSection.addItems(new ArrayList<>());
        menuSection.setRestricted(false);
        menuSection.setRestrictedItem(null);

        return menuSection;
    }

    public ArrayList<MenuSection> getMenuSections() {

        // The permissions manager is obtained with the activity held in
        // MultiEventsApplication.mActivityRef, and the full stored list is passed to it for
        // filtering.
        PermissionsManager manager = PermissionsManager.getInstance(MultiEventsApplication.mActivityRef.get());

        return manager.getAccessibleMenuSections(this.menuSections);
    }
}
