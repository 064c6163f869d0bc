/*
 * Holds one entity type's summary for a favorites listing: its alias, a localized label and an
 * item count. Instances sort by count, largest first, and the count is shown capped at "99+".
 */
package com.sollezo.favorites;

import androidx.annotation.NonNull;

import com.sollezo.LocalizationManager;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.utils.ImageUtils;

public class FavoriteEntity implements Comparable<FavoriteEntity> {

    private DatabaseEntityHelper.DatabaseEntityAliases entityAlias;
    private String name = null;
    private int count = 0;

    public FavoriteEntity(DatabaseEntityHelper.DatabaseEntityAliases entityAlias, String name, int count) {
        this.entityAlias = entityAlias;
        this.name = name;
        this.count = count;
    }

    /**
     * Maps each listed alias to its localized section title. Any alias not in the switch keeps the
     * empty label, and a null alias throws when the switch reads it.
     */
    static String getAliasLabel(DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        String label = "";
        switch (entityAlias) {
            case SCAN:
                label = LocalizationManager.getString("scans");
                break;
            case SESSION:
                label = LocalizationManager.getString("menu_section_your_event_sessions");
                break;
            case DOCUMENT:
                label = LocalizationManager.getString("menu_section_your_event_documents");
                break;
            case BOOTH:
                label = LocalizationManager.getString("menu_section_your_event_exhibitors");
                break;
            case PRODUCT:
                label = LocalizationManager.getString("menu_section_your_event_products");
                break;
            case PERSON:
                label = LocalizationManager.getString("menu_section_meg_persons");
                break;
            case ATTENDEES:
                label = LocalizationManager.getString("menu_section_networking_attendees");
                break;
            case BRAND:
                label = LocalizationManager.getString("menu_section_your_event_brands");
                break;
        }
        return label;
    }

    /**
     * The icon resource comes from the shared alias-to-icon lookup, so it follows the alias passed
     * at construction.
     */
    int getIconId() {
        return ImageUtils.getIconIdForAlias(this.entityAlias);
    }

    public String getName() {
        return name;
    }

    public DatabaseEntityHelper.DatabaseEntityAliases getDatabaseEntityAlias() {
        return entityAlias;
    }

    /**
     * Counts above 99 collapse to "99+": 150 gives "99+", 99 gives "99" and 0 gives "0".
     */
    String getCountLabel() {
        String countLabel = String.valueOf(count);
        if (count > 99) {
            countLabel = "99+";
        }
        return countLabel;
    }

    @Override
    public int compareTo(@NonNull FavoriteEntity favoriteEntity) {
        // Subtracting this count from the other's gives descending order: this count 3 against 7
        // yields 4, so this entity sorts after the one with 7.
        return favoriteEntity.count - count;
    }
}
