/*
 * Derives the favorites filter choices for an entity alias and the query pieces that go with them.
 * getFavoritesFilterListForEntity picks the filters a session or booth list offers, and
 * getFavoriteTypesAdapterForEntity wraps them in a styled spinner adapter. For a chosen filter,
 * getFavoritesFilterSortOrder builds the SQL ORDER BY text, and
 * getSectionColumnFromFavoriteFilterType names the column that sections are grouped by.
 * addAttendeesToFavorites extends a string array of filter names.
 */
package com.sollezo.favorites;

import static com.sollezo.database.DatabaseEntityHelper.defaultSortOrder;
import static com.sollezo.database.DatabaseEntityHelper.getTableName;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.MEGArrayAdapter;
import com.sollezo.adapters.MultiAdapter;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.database.generated.EntityColumns.Entities;
import com.sollezo.favorites.FavoritesFilterItem.FavoritesFilterType;
import com.sollezo.listview.ListViewFragmentUtils;
import com.sollezo.utils.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FavoritesUtils {

    /**
     * Only SESSION and BOOTH yield items; any other alias returns an empty list, and a null alias
     * throws NullPointerException at the switch. Location, track and category filters appear only
     * when DatabaseUtils reports that column enabled for the alias.
     */
    public static List<FavoritesFilterItem> getFavoritesFilterListForEntity(Context context, DatabaseEntityAliases entityAlias) {

        List<FavoritesFilterItem> items = new ArrayList<>();

        switch (entityAlias) {
            case SESSION:
                // Positions are fixed slots, not list indexes: a session list without a location
                // filter holds positions 0, 2 and 3 at indexes 0, 1 and 2.
                items.add(new FavoritesFilterItem(LocalizationManager.getString("by_date"), 0, FavoritesFilterType.BY_DATE));

                if (DatabaseUtils.isFavoritesFilterForEntityEnabled(context, entityAlias, EntityColumns.LOCATION_TITLE)) {
                    items.add(new FavoritesFilterItem(LocalizationManager.getString("by_location"), 1, FavoritesFilterType.BY_LOCATION));
                }

                if (DatabaseUtils.isFavoritesFilterForEntityEnabled(context, entityAlias, EntityColumns.TRACK_TITLE)) {
                    items.add(new FavoritesFilterItem(LocalizationManager.getString("by_track"), 2, FavoritesFilterType.BY_TRACK));
                }

                items.add(new FavoritesFilterItem(LocalizationManager.getString("alphabetically"), 3, FavoritesFilterType.ALPHABETICALLY));
                break;

            case BOOTH:

                // For booths the alphabetical filter comes first, in slot 0.
                items.add(new FavoritesFilterItem(LocalizationManager.getString("alphabetically"), 0, FavoritesFilterType.ALPHABETICALLY));
                if (DatabaseUtils.isFavoritesFilterForEntityEnabled(context, entityAlias, EntityColumns.LOCATION_TITLE)) {
                    items.add(new FavoritesFilterItem(LocalizationManager.getString("by_location"), 1, FavoritesFilterType.BY_LOCATION));
                }
                if (DatabaseUtils.isFavoritesFilterForEntityEnabled(context, entityAlias, EntityColumns.FIRST_PRODUCT_CATEGORY)) {
                    items.add(new FavoritesFilterItem(LocalizationManager.getString("by_category"), 2, FavoritesFilterType.BY_CATEGORY));
                }
                if (DatabaseUtils.isFavoritesFilterForEntityEnabled(context, entityAlias, EntityColumns.TRACK_TITLE)) {
                    items.add(new FavoritesFilterItem(LocalizationManager.getString("by_track"), 3, FavoritesFilterType.BY_TRACK));
                }
                break;
        }

        return items;
    }

    public static MultiAdapter getFavoriteTypesAdapterForEntity(Context context, List<FavoritesFilterItem> typesList) {

        // Copies the list into an array in its current order for the array adapter.
        FavoritesFilterItem[] favoriteFilterTypes = new FavoritesFilterItem[typesList.size()];
        typesList.toArray(favoriteFilterTypes);

        MultiAdapter spinnerAdapter = new MultiAdapter(context);
        // A single MEGArrayAdapter is added, and each of its rows is restyled below.
        spinnerAdapter.addAdapter(new MEGArrayAdapter(context, ListViewFragmentUtils.getSpinnerLayout(), R.id.spinner_text, favoriteFilterTypes) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter builds and fills the row first; only its colors and the swatch
                // change afterwards.
                View view = super.getView(position, convertView, parent);

                view.setBackgroundColor(context.getResources().getColor(R.color.list_filter_background_color));

                TextView textView = (TextView) view.findViewById(R.id.spinner_text);
                textView.setTextColor(ColorUtils.getPrimaryColor());

                View viewColor = view.findViewById(R.id.spinnerColor);
                // The color swatch is hidden when the spinner layout has one; layouts without it
                // are left as they are.
                if (viewColor != null) {
                    viewColor.setVisibility(View.GONE);
                }

                return view;
            }
        });
        return  spinnerAdapter;
    }

    /**
     * Returns null for any alias the switch does not list. A null filterType keeps each alias's
     * default order, and only SESSION and BOOTH read filterType at all.
     */
    public static String getFavoritesFilterSortOrder(DatabaseEntityAliases databaseEntityAlias, FavoritesFilterType filterType) {

        String sortOrder = null;
        switch (databaseEntityAlias) {
            case SESSION:
                // Default session order is title, then start time, then the row bottom column,
                // each followed by defaultSortOrder().
                sortOrder = Entities.SESSION+"."+ EntityColumns.TITLE + " " + defaultSortOrder() + ", "+
                        "upper("+Entities.SESSION+"."+ EntityColumns.START_TIME_EPOCH +")"+defaultSortOrder()+","+
                        "upper("+Entities.SESSION+"."+ EntityColumns.ROW_BOTTOM+")"+defaultSortOrder();

                if (filterType != null) {
                    if(filterType.equals(FavoritesFilterType.BY_DATE)) {
                        // By date, start time always sorts ascending first, whatever
                        // defaultSortOrder returns.
                        sortOrder = Entities.SESSION+"."+ EntityColumns.START_TIME_EPOCH +" ASC, "+
                                "upper("+Entities.SESSION+"."+ EntityColumns.TITLE+")"+defaultSortOrder()+","+
                                "upper("+Entities.SESSION+"."+ EntityColumns.ROW_BOTTOM+")"+defaultSortOrder();
                    } else if (filterType.equals(FavoritesFilterType.BY_LOCATION)) {
                        String locationColumn = Entities.SESSION + "." + EntityColumns.LOCATION_TITLE;
                        // The leading OR test is a sort key that is false for a filled location
                        // and true for NULL, '' or '*', so with SQL's default ascending order
                        // filled locations come first, then the location itself, then the default
                        // session order. For example, locations 'B', NULL and 'A' sort as 'A',
                        // 'B', NULL.
                        sortOrder = locationColumn + " IS NULL OR " + locationColumn + " ='' OR " + locationColumn + " = '*', " + locationColumn + ", " + sortOrder;

                    } else if (filterType.equals(FavoritesFilterType.BY_TRACK)) {
                        String trackColumn = Entities.SESSION + "." + EntityColumns.TRACK_TITLE;
                        // Empty tracks are placed last in the same way as empty locations.
                        sortOrder = trackColumn + " IS NULL OR " + trackColumn + " ='' OR " + trackColumn + " = '*', " + trackColumn + ", " + sortOrder;
                    }
                }
                break;

            case PRODUCT:
                sortOrder = "upper("+ getTableName(DatabaseEntityAliases.PRODUCT) +"."+ EntityColumns.TITLE+")"+defaultSortOrder();
                break;
            case DOCUMENT:
                sortOrder = "upper("+ getTableName(DatabaseEntityAliases.DOCUMENT)+"."+ EntityColumns.FIRST_LETTER+") ASC";
                break;
            case PERSON:
            case PEOPLE:
                // PERSON and PEOPLE both use the PERSON table, ordered by first letter and then
                // last name.
                sortOrder = "upper("+ DatabaseEntityHelper.getTableName(DatabaseEntityAliases.PERSON)+"."+ EntityColumns.FIRST_LETTER+")"+defaultSortOrder()+", "+
                        "upper("+ DatabaseEntityHelper.getTableName(DatabaseEntityAliases.PERSON)+"."+ EntityColumns.LAST_NAME+")"+defaultSortOrder();
                break;
            case BOOTH:
                String firstLetterColumn = Entities.BOOTH + "." + EntityColumns.FIRST_LETTER;
                String bootshTitleColum = Entities.BOOTH + "." + EntityColumns.TITLE;
                // Booths sort by first letter, then by title ignoring case.
                sortOrder = firstLetterColumn + " ASC, " + bootshTitleColum + " COLLATE NOCASE ASC";
                if (filterType != null) {

                    if (filterType.equals(FavoritesFilterType.BY_LOCATION)) {

                        String locationColumn = Entities.BOOTH + "." + EntityColumns.LOCATION_TITLE;
                        // As for sessions, the test expression puts NULL, '' and '*' values after
                        // filled ones, and the default booth order breaks ties.
                        sortOrder = String.format("%s IS NULL OR %s  = '' OR %s = '*', %s, %s", locationColumn, locationColumn, locationColumn, locationColumn, sortOrder);
                    } else if (filterType.equals(FavoritesFilterType.BY_CATEGORY)) {

                        String categoryColumn = Entities.BOOTH + "." + EntityColumns.FIRST_PRODUCT_CATEGORY;
                        sortOrder = String.format("%s  IS NULL OR %s = '' OR %s = '*', %s, %s", categoryColumn, categoryColumn, categoryColumn, categoryColumn, sortOrder);
                    } else if (filterType.equals(FavoritesFilterType.BY_TRACK)) {

                        String trackColumn = Entities.BOOTH + "." + EntityColumns.TRACK_TITLE;
                        sortOrder = String.format("%s  IS NULL OR %s = '' OR %s = '*', %s, %s", trackColumn, trackColumn, trackColumn, trackColumn, sortOrder);
                    }
                }
                break;
            case BRAND:
                sortOrder = "upper("+getTableName(DatabaseEntityAliases.BRAND)+"."+ EntityColumns.FIRST_LETTER+") ASC";
                break;
        }
        return sortOrder;
    }

    public static String getSectionColumnFromFavoriteFilterType(DatabaseEntityAliases entityAlias, FavoritesFilterType filterType) {

        // FIRST_LETTER is the result for a null filterType, for any alias not listed and for
        // filters an alias does not handle, such as ALPHABETICALLY; with a null filterType the
        // alias is never read.
        String column = EntityColumns.FIRST_LETTER;
        if (filterType != null) {

            // The columns follow the filter branches of getFavoritesFilterSortOrder, so each
            // section column is the one rows are ordered by after the empty-value test. A non-null
            // filter with a null alias throws NullPointerException here.
            switch (entityAlias) {
                case SESSION:
                    column = EntityColumns.FIRST_LETTER;

                    if(filterType.equals(FavoritesFilterType.BY_DATE)) {
                        column = EntityColumns.START_TIME_EPOCH;
                    } else if (filterType.equals(FavoritesFilterType.BY_LOCATION)) {
                        column = EntityColumns.LOCATION_TITLE;
                    } else if (filterType.equals(FavoritesFilterType.BY_TRACK)) {
                        column = EntityColumns.TRACK_TITLE;
                    }
                    break;
                case BOOTH:
                    column = EntityColumns.FIRST_LETTER;
                    if (filterType.equals(FavoritesFilterType.BY_LOCATION)) {
                        column = EntityColumns.LOCATION_TITLE;
                    } else if (filterType.equals(FavoritesFilterType.BY_CATEGORY)) {
                        column = EntityColumns.FIRST_PRODUCT_CATEGORY;
                    } else if (filterType.equals(FavoritesFilterType.BY_TRACK)) {
                        column = EntityColumns.TRACK_TITLE;
                    }
                    break;
                case PRODUCT:
                    column = EntityColumns.FIRST_LETTER;
                    break;
                case DOCUMENT:
                    column = EntityColumns.FIRST_LETTER;
                    break;
                case PERSON:
                case BRAND:
                case PEOPLE:
                    column = EntityColumns.FIRST_LETTER;
                    break;
            }
        }
        return column;
    }

    /**
     * Returns a new array one longer than the input with "ATTENDEES" appended, leaving the input
     * unchanged and adding the value even if it is already there, so {"SESSION"} becomes
     * {"SESSION", "ATTENDEES"}.
     */
    public static String[] addAttendeesToFavorites(String[] favoritesFilter) {
        List<String> favoritesFilterList = new ArrayList<>(Arrays.asList(favoritesFilter));

        favoritesFilterList.add("ATTENDEES");

        String[] item = new String[favoritesFilterList.size()];
        favoritesFilterList.toArray(item);

        return item;
    }
}
