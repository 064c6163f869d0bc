/*
 * Static helpers that decide, for each section name of a detail view, whether and how that section
 * is shown, and hold no state of their own. getDetailViewSectionTitlesList picks the configured
 * section names for an entity alias. For each name, getGroupView renders a group header using
 * isSectionVisible, getSectionIcon, isCardViewLayoutFramed and getCardViewLayoutParams, and
 * getSectionTitle supplies its localized title with a fallback key. The switch-based helpers match
 * names exactly, while isSectionVisible, isChildSelectable and getSectionTitle ignore case.
 * Resource and context lookups go through MultiEventsApplication.mActivityRef, so its get() must
 * return a live activity when these methods run.
 */
package com.sollezo.detailview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sollezo.LocalizationManager;
import com.sollezo.MultiEventsApplication;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.utils.Utils;
import com.sollezo.widget.MegTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * This class handles section specific settings and section visibility.
 */
public class DetailViewSectionManager {
    /**
     * Resolves the alias to an entity and reads that entity's section array from
     * CurrentEventConfigurationProvider. Nine entity kinds are handled. Any other entity, an
     * unresolved alias or a null array gives an empty list.
     */
    public static List<String> getDetailViewSectionTitlesList(DatabaseEntityHelper.DatabaseEntityAliases currentDetailViewEntityName) {
        String[] detailSections = null;
        EntityColumns.Entities entity = DatabaseEntityHelper.resolveEntity(currentDetailViewEntityName);
        // resolveEntity can return null here, and a switch on a null enum throws
        // NullPointerException, so the guard is needed before the switch.
        if (entity != null) {
            switch (entity) {
                case EVENT_NEWS:
                    detailSections = CurrentEventConfigurationProvider.getNewsFeedDetailSections();
                    break;
                case BOOTH:
                    detailSections = CurrentEventConfigurationProvider.getExhibitorDetailSections();
                    break;
                case LOCATION:
                    detailSections = CurrentEventConfigurationProvider.getLocationDetailSections();
                    break;
                case PERSON:
                    detailSections = CurrentEventConfigurationProvider.getPersonDetailSections();
                    break;
                case PRODUCT:
                    detailSections = CurrentEventConfigurationProvider.getProductDetailSections();
                    break;
                case SESSION:
                    detailSections = CurrentEventConfigurationProvider.getSessionDetailSections();
                    break;
                case MORE_TAB:
                    detailSections = CurrentEventConfigurationProvider.getMoreTabDetailSections();
                    break;
                case ATTENDEES:
                    detailSections = CurrentEventConfigurationProvider.getAttendeeDetailSections();
                    break;
                case SCAN:
                    detailSections = CurrentEventConfigurationProvider.getScanDetailSections();
                    break;
            }
        }
        // The array is copied into a LinkedList, so callers get a resizable list and can add or
        // remove sections. For example, a configured array of {"header", "tags"} becomes a
        // two-element LinkedList, and a null array becomes a new empty ArrayList.
        return detailSections != null ? new LinkedList<>(Arrays.asList(detailSections)) : new ArrayList<>();
    }

    /**
     * Maps a section name to a drawable and tints it white. A null name, a name in the no-icon
     * group or any unlisted name returns null, and getGroupView then hides the header image.
     */
    private static Drawable getSectionIcon(String sectionName) {
        if (sectionName == null) {
            return null;
        }
        // Zero serves as the "no icon" marker because a valid Android resource id is never 0.
        int iconRef = 0;

        switch (sectionName) {
            case "about_me":
            case "about_my_company":
            case "description_web":
            case "company_portrait":
            case "art":
            case "dozent":
            case "themenschwerpunkte":
            case "session_type":
            case "description":
                iconRef = R.drawable.action_info;
                break;
            case "locations":
                iconRef = R.drawable.action_location;
                break;
            case "contact_details":
                iconRef = R.drawable.add_to_contacts;
                break;
            case "opt_in_out":
                iconRef = R.drawable.menu_icons_networking_ios_normal;
                break;
            case "related_documents":
            case "news_enclosures":
                iconRef = R.drawable.menu_icons_documents_normal;
                break;

            case "date_and_time":
                iconRef = R.drawable.list_icon_time;
                break;
            case "tags":
                iconRef = R.drawable.tags;
                break;
            case "note":
                iconRef = R.drawable.menu_icons_pen_normal;
                break;
            case "related_companies":
                iconRef = R.drawable.menu_icons_exhibitors_normal;
                break;
            case "related_people":
            case "related_contact_person":
                iconRef = R.drawable.menu_icons_person_normal;
                break;
            case "related_sessions":
            case "related_sub_sessions":
            case "related_preview_sessions":
            case "related_sub_preview_sessions":
            case "all_related_sessions":
            case "all_related_preview_sessions":
            case "related_parent_session":
                iconRef = R.drawable.menu_icons_sessions_normal;
                break;
            case "related_products":
                iconRef = R.drawable.menu_icons_products_normal;
                break;
            case "related_categories":
            case "category":
                iconRef = R.drawable.menu_icons_categories_normal;
                break;
            case "related_brands":
                iconRef = R.drawable.menu_icons_brands_normal;
                break;

            // No icons for these cases
            case "header":
            case "news_header":
            case "survey":
            case "share":
            case "delete":
            case "logout":
            case "download":
            case "networking_buttons":
            case "news_link":
                // Breaking here leaves iconRef at 0, which is the same result as an unlisted name.
                // The explicit cases only record that these sections have no icon.
                break;
        }

        if (iconRef == 0) {
            return null;
        }

        // If mActivityRef.get() returns null, this call chain throws NullPointerException.
        Drawable icon = MultiEventsApplication.mActivityRef.get().getResources().getDrawable(iconRef);
        // SRC_IN keeps the icon's alpha shape and replaces every visible pixel with white.
        icon.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_IN);
        return icon;
    }

    /**
     * Builds match-parent RelativeLayout params for a section card. Framed sections get 12dp side
     * margins and unframed ones get 0. paddingTop and paddingBottom are given in dp and converted
     * to pixels with Utils.dpToPx.
     */
    public static ViewGroup.LayoutParams getCardViewLayoutParams(String sectionName, int paddingTop, int paddingBottom) {
        Context context = MultiEventsApplication.mActivityRef.get();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Example: getGroupView passes 18 and 0. For "tags" the margins are 12dp left, 18dp top,
        // 12dp right and 0 bottom. For "header" they are 0, 18dp, 0 and 0.
        if (isCardViewLayoutFramed(sectionName)) {
            layoutParams.setMargins(Utils.dpToPx(12, context), Utils.dpToPx(paddingTop, context),
                    Utils.dpToPx(12, context), Utils.dpToPx(paddingBottom, context));
        } else {
            layoutParams.setMargins(Utils.dpToPx(0, context), Utils.dpToPx(paddingTop, context),
                    Utils.dpToPx(0, context), Utils.dpToPx(paddingBottom, context));
        }

        return layoutParams;
    }

    /**
     * Returns true only for the twelve listed names, and false for any other name. The name must
     * not be null, because a switch on a null String throws NullPointerException.
     */
    public static boolean isCardViewFooterEnabled(String sectionName) {
        boolean isEnabled = false;

        switch (sectionName) {
            case "header":
            case "news_header":
            case "news_description":
            case "share":
            case "news_link":
            case "date_and_time":
            case "note":
            case "logout":
            case "download":
            case "delete":
            case "contact_details":
            case "locations":
                isEnabled = true;
                break;
        }

        return isEnabled;
    }

    /**
     * Starts from true, so null and unlisted names are framed. Only "header" and "news_header" set
     * it to false. Every other listed case, like any unlisted name, keeps true.
     */
    private static boolean isCardViewLayoutFramed(String sectionName) {
        boolean isFramed = true;
        if (sectionName == null) {
            return isFramed;
        }
        switch (sectionName) {
            case "header":
            case "news_header":
                isFramed = false;
                break;
            case "about_me":
            case "about_my_company":
            case "networking_buttons":
            case "opt_in_out":
            case "description":
            case "description_web":
            case "news_description":
            case "locations":
            case "contact_details":
            case "survey":
            case "related_documents":
            case "news_enclosures":
            case "related_companies":
                isFramed = true;
                break;
            case "tags":
            case "related_products":
            case "related_sessions":
            case "related_preview_sessions":
            case "related_sub_sessions":
            case "related_sub_preview_sessions":
            case "all_related_sessions":
            case "all_related_preview_sessions":
            case "related_people":
            case "related_contact_person":
            case "related_parent_session":
            case "related_categories":
            case "category":
            case "related_brands":
                isFramed = true;
                break;
            case "news_link":
                // always framed
                isFramed = true;
                break;
            case "date_and_time":
            case "note":
                isFramed = true;
                break;
            case "logout":
            case "share":
            case "delete":
            case "download":
                isFramed = true;
                break;
            case "art":
            case "company_portrait":
            case "dozent":
            case "themenschwerpunkte":
            case "session_type":
                isFramed = true;
                break;
        }

        return isFramed;
    }

    /**
     * Returns true only for the listed names. "header", "news_header" and any unlisted name give
     * false. A null name throws NullPointerException at the switch.
     */
    public static boolean isCardViewLayoutBottomShadowEnabled(String sectionName) {
        boolean isFooterShadowEnabled = false;

        switch (sectionName) {
            case "about_me":
            case "about_my_company":
            case "networking_buttons":
            case "opt_in_out":
            case "description":
            case "description_web":
            case "news_description":
            case "locations":
            case "contact_details":
            case "survey":
            case "related_documents":
            case "news_enclosures":
            case "related_companies":
            case "related_products":
            case "related_sessions":
            case "related_preview_sessions":
            case "related_sub_sessions":
            case "related_sub_preview_sessions":
            case "all_related_sessions":
            case "all_related_preview_sessions":
            case "related_people":
            case "tags":
            case "date_and_time":
            case "note":
            case "share":
            case "logout":
            case "download":
            case "delete":
            case "related_parent_session":
            case "related_categories":
            case "category":
            case "related_contact_person":
            case "news_link":
            case "related_brands":
            case "art":
            case "company_portrait":
            case "dozent":
            case "themenschwerpunkte":
            case "session_type":
                isFooterShadowEnabled = true;
                break;
        }

        return isFooterShadowEnabled;
    }

    /**
     * Gives one layout resource for every group header, whatever the section.
     */
    public static int getGroupLayout() {
        return R.layout.km_detail_view_group_expandable;
    }

    // Section visibility
    private static boolean isSectionVisible(String sectionName) {
        // Names here are matched ignoring case. For example, "Share" is hidden as well, while the
        // exact-match helpers above would treat "Share" as an unlisted name.
        String[] nonVisibleSections = new String[]{"header", "news_header", "share", "delete", "logout",
                "download", "survey", "networking_buttons", "news_link", "news_description"};

        for (String section : nonVisibleSections) {
            // A null name matches nothing, so the loop ends and the method reports the section as
            // visible.
            if (sectionName != null && sectionName.equalsIgnoreCase(section)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null name is not selectable. The seven names below are compared ignoring case and are not
     * selectable either. Every other name, including unknown ones, is selectable.
     */
    public static boolean isChildSelectable(String sectionName) {
        if (sectionName == null) return false;

        if (sectionName.equalsIgnoreCase("header")
                || sectionName.equalsIgnoreCase("networking_buttons")
                || sectionName.equalsIgnoreCase("news_link")
                || sectionName.equalsIgnoreCase("opt_in_out")
                || sectionName.equalsIgnoreCase("tags")
                || sectionName.equalsIgnoreCase("date_and_time")
                || sectionName.equalsIgnoreCase("related_brands")) {
            // Not selectable if the section name equals one of the above
            return false;
        }
        return true;
    }

    // Expandable group separator handling
    public static View getGroupView(final Context pContext, final View pView,
                                    final String pItemSectionName,
                                    final String pItemSectionTitle, ViewGroup parent) {

        // Hide section if it does not have to be visible
        RelativeLayout rootLayout = pView.findViewById(R.id.layoutGroup);
        // rootLayout, the title view and the header image view are used without null checks, so
        // the passed view must contain those ids. Only the separator image is checked for null.
        MegTextView pTextView = pView.findViewById(R.id.txt_vw_group_title);
        ImageView pImageView = (ImageView) pView.findViewById(R.id.img_vw_group_separator);
        ImageView pHeaderImageView = (ImageView) pView.findViewById(R.id.detail_view_header_image);

        // Hidden sections collapse the root, the title and the separator and return at once. The
        // title, icon, background and margins are never set for them.
        if (!isSectionVisible(pItemSectionName)) {
            rootLayout.setVisibility(View.GONE);
            pTextView.setVisibility(View.GONE);
            if (pImageView != null) {
                pImageView.setVisibility(View.GONE);
            }
            return pView;
        }

        // Set title
        pTextView.setText(pItemSectionTitle);
        // The white text color is read through the parent's context, while the header background
        // below uses pContext.
        pTextView.setTextColor(parent.getContext().getResources().getColor(android.R.color.white));

        // Hide separator of the group section
        if (pImageView != null) {
            pImageView.setVisibility(View.GONE);
        }

        // Set section icons
        Drawable icon = getSectionIcon(pItemSectionName);

        // The tinted icon is applied as the view's background rather than as its image source.
        if (icon != null) {
            pHeaderImageView.setBackground(icon);
        } else {
            pHeaderImageView.setVisibility(View.GONE);
        }

        // set header background
        if (isCardViewLayoutFramed(pItemSectionName)) {
            // Framed sections, which are every name except "header" and "news_header", use the
            // shared header background drawable.
            rootLayout.setBackground(pContext.getResources().getDrawable(R.drawable.km_detail_section_header_background));
        } else {
            // Unframed headers get a plain rectangle filled with detail_view_header_color, wrapped
            // in a one-layer LayerDrawable.
            ShapeDrawable shape = new ShapeDrawable(new RectShape());
            shape.getPaint().setColor(pContext.getResources().getColor(R.color.detail_view_header_color));
            Drawable[] layerlist = new Drawable[]{shape};
            LayerDrawable layerdrawable = new LayerDrawable(layerlist);
            rootLayout.setBackground(layerdrawable);
        }

        // Every visible header gets 18dp above and 0 below. The side margins depend on framing, as
        // worked out in getCardViewLayoutParams.
        rootLayout.setLayoutParams(getCardViewLayoutParams(pItemSectionName, 18, 0));

        return pView;
    }

    /**
     * Looks up a localized title, with the fixed-key cases checked first from top to bottom.
     * sectionName and entityAlias must both be non-null, because methods are called on them
     * directly.
     */
    public static String getSectionTitle(String sectionName, DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        if (sectionName.equalsIgnoreCase("art")) {
            return LocalizationManager.getString("tab_title_km_art");
        } else if (sectionName.equalsIgnoreCase("company_portrait")) {
            return LocalizationManager.getString("tab_title_portrait");
        } else if (sectionName.equalsIgnoreCase("related_contact_person")) {
            return LocalizationManager.getString("tab_title_contact_person");
        } else if (sectionName.equalsIgnoreCase("description_web")) {
            return LocalizationManager.getString("tab_title_description");
        } else if (sectionName.equalsIgnoreCase("dozent")) {
            return LocalizationManager.getString("tab_title_km_dozent");
        } else if (sectionName.equalsIgnoreCase("news_enclosures")) {
            return LocalizationManager.getString("tab_title_related_documents");
        } else if (sectionName.equalsIgnoreCase("related_brands")) {
            return LocalizationManager.getString("tab_title_brands");
        } else if (sectionName.equalsIgnoreCase("themenschwerpunkte")) {
            return LocalizationManager.getString("tab_title_km_themenschwerpunkt");
        } else if (sectionName.equalsIgnoreCase("related_parent_session")) {
            return LocalizationManager.getString("parent_session");
        } else if (sectionName.equalsIgnoreCase("related_documents")) {
            // Lowercasing with Locale.ROOT keeps the key the same in every device locale. Without
            // it, a locale such as Turkish could map "I" to a dotless i and build a key that does
            // not exist.
            return LocalizationManager.getString("detail_view_section_documents_" + entityAlias.toString().toLowerCase(Locale.ROOT));
        } else if (sectionName.equalsIgnoreCase("description") && entityAlias.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.PERSON.name())) {
            return LocalizationManager.getString("tab_title_person_description");
        } else if (sectionName.equalsIgnoreCase("related_companies") && entityAlias.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.SESSION.name())) {
            return LocalizationManager.getString("sponsored_by");
        } else if (sectionName.equalsIgnoreCase("related_sessions") || sectionName.equalsIgnoreCase("all_related_sessions")) {
            return LocalizationManager.getString("tab_title_related_sessions");
        } else if (sectionName.equalsIgnoreCase("related_preview_sessions") || sectionName.equalsIgnoreCase("all_related_preview_sessions")) {
            return LocalizationManager.getString("session_preview_label");
        } else if (sectionName.equalsIgnoreCase("related_sub_preview_sessions")) {
            return LocalizationManager.getString("subsession_preview_label");
        } else if (sectionName.equalsIgnoreCase("related_sub_sessions")) {
            return LocalizationManager.getString("subsessions");
        } else {
            // Builds an entity-specific key, for example "detail_view_section_tags_person" for
            // section "tags" with alias PERSON.
            String title = LocalizationManager.getString("detail_view_section_" + sectionName + "_" + entityAlias.toString().toLowerCase(Locale.ROOT));
            // A result that still starts with the key prefix is treated as an untranslated key, so
            // the generic "tab_title_<section>" key is used instead, for example "tab_title_tags".
            // That fallback result is returned without any further check.
            if (title.startsWith("detail_view_section_")) {
                title = LocalizationManager.getString("tab_title_" + sectionName);
            }
            return title;
        }


    }
}
