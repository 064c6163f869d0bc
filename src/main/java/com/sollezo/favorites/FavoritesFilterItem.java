/*
 * Pairs a filter's display label with a position number and a FavoritesFilterType; toString
 * returns the label, so a list of these items shows that label wherever items are read through
 * toString.
 */
package com.sollezo.favorites;

public class FavoritesFilterItem  {

    private String filter;
    /**
     * FavoritesUtils sets this to a fixed slot number, not to the item's list index.
     */
    private int position;
    private FavoritesFilterType filterType;

    public FavoritesFilterItem(String filter, int position, FavoritesFilterType filterType) {
        this.filter = filter;
        this.position = position;
        this.filterType = filterType;
    }

    public int getPosition() {
        return position;
    }

    public String getFilter() {
        return filter;
    }

    public FavoritesFilterType getFilterType() {
        return filterType;
    }

    @Override
    public String toString() {
        return filter;
    }

    public enum FavoritesFilterType {
        BY_LOCATION,
        BY_TRACK,
        BY_CATEGORY,
        BY_DATE,
        ALPHABETICALLY,
    }
}
