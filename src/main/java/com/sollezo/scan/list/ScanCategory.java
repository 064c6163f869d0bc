/*
 * Wraps one scan category so it can be shown in lists and dialogs. The enum constant's name serves
 * as the localization key for the category's label and as part of the icon file name, which is
 * looked up through the current event configuration. Equality and hashing depend only on the
 * category type, so two instances built with different contexts compare equal.
 */
package com.sollezo.scan.list;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;

public class ScanCategory {

    public enum CategoryType {
        new_contact,
        follow_up,
        client,
        competitor,
        other
    }

    private Context context;

    private CategoryType categoryType;

    public ScanCategory(Context context, CategoryType type) {
        this.context = context;
        this.categoryType = type;
    }

    public CategoryType getCategoryType() {
        return categoryType;
    }

    public Drawable getDrawable() {
        // For client the name is scan_client.png, because the lowercase constant name is used
        // unchanged.
        String iconFileName = "scan_"+getCategoryType().name()+".png";
        Drawable icon;
        icon = CurrentEventConfigurationProvider.getMenuItemIcon(context, iconFileName);
        return icon;
    }

    public String getLocalization() {
        return LocalizationManager.getString(categoryType.name());
    }

    @Override
    public String toString() {
        // Lists and adapters that call toString show the localized label.
        return getLocalization();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScanCategory that = (ScanCategory) o;

        return categoryType.equals(that.categoryType);

    }

    @Override
    public int hashCode() {
        return categoryType != null ? categoryType.hashCode() : 0;
    }
}
