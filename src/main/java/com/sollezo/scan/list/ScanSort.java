/*
 * Turns a sort choice into an ORDER BY clause over the scan_timestamp, first_letter and last_name
 * columns, and into a localized label that serves as its string form. Both date orders fall back
 * to name order when timestamps are equal. Equality and hashing use only the sort type.
 */
package com.sollezo.scan.list;

import com.sollezo.LocalizationManager;

public class ScanSort {

    public enum SortType {
        by_date_desc,
        by_date_asc,
        a_to_z,
    }

    SortType sortType;

    public ScanSort(SortType sortType){
        this.sortType = sortType;
    }

    public String getSortOrder(){
        String sortOrder = null;
        // Switching on a null sortType throws NullPointerException, so every instance needs a
        // non-null type before either method is called.
        switch (sortType){
            case by_date_desc:
                sortOrder = "scan_timestamp DESC, first_letter ASC, last_name ASC";
                break;
            case by_date_asc:
                sortOrder = "scan_timestamp ASC, first_letter ASC, last_name ASC";
                break;
            case a_to_z:
                // Alphabetical order sorts by first letter, then by the full last name within each
                // letter.
                sortOrder = "first_letter ASC, last_name ASC";
                break;
        }
        return sortOrder;
    }

    private String getSortLabel() {
        String label = null;
        switch (sortType){
            case by_date_desc:
                label = LocalizationManager.getString("scan_order_by_date_desc");
                break;
            case by_date_asc:
                label = LocalizationManager.getString("scan_order_by_date_asc");
                break;
            case a_to_z:
                label = LocalizationManager.getString("scan_order_alphabetically");
                break;
        }
        return label;
    }

    @Override
    public String toString() {
        return getSortLabel();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScanSort sort = (ScanSort) o;
        return sortType == sort.sortType;
    }

    @Override
    public int hashCode() {
        return sortType != null ? sortType.hashCode() : 0;
    }
}
