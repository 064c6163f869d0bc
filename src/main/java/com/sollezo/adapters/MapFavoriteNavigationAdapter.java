/*
 * Renders favorite navigation rows from a cursor, showing each row's title, optionally prefixed
 * with its position, and a bottom line made from a hall looked up by location UUID plus the booth
 * number. The superclass builds the base row view first. getView then copies the current cursor
 * row into ContentValues and overwrites the two text views. showPosition and setEnabled only flip
 * flags that take effect the next time the list calls getView or isEnabled.
 */
package com.sollezo.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.map.navigation.favorites.FavoritesNavigationUtils;

public class MapFavoriteNavigationAdapter extends CustomSimpleCursorAdapter {
    
    /**
     * When true, each title is prefixed with its 1-based list position; for example, position 0
     * with title "Stand" shows "1. Stand".
     */
    private boolean positionShown = false;
    /**
     * One flag for all rows, because isEnabled ignores the position it is given.
     */
    private boolean enabled = true;
    
    public MapFavoriteNavigationAdapter(Context context, int layout, Cursor cursor,
            String[] from, int[] to) {
        super(context, layout, cursor, from, to);
    }
    
    @Override
    public View getView(int listItemPosition, View convertView, ViewGroup parent) {
        View view = super.getView(listItemPosition, convertView, parent);
        TextView tvRowTitle = (TextView) view.findViewById(R.id.rowTitle);
        TextView tvRowBottomLocation = (TextView) view.findViewById(R.id.rowBottomLocation);
        
        // getItem returns the adapter's cursor placed on this row. Copying it into ContentValues
        // lets columns be read by name without tracking column indexes.
        Cursor cursor = (Cursor) getItem(listItemPosition);
        ContentValues itemContentValues = new ContentValues();
        DatabaseUtils.copyCursorToContentValues(cursor, itemContentValues);
        
        String title = itemContentValues.getAsString(EntityColumns.TITLE);
        String orderNumber = Integer.toString(listItemPosition + 1);
        tvRowTitle.setText(positionShown ? orderNumber.concat(". ").concat(title) : title);
        
        String boothNumber = itemContentValues.getAsString(EntityColumns.BOOTH_NUMBER);
        String textToBeDisplayed;
        String locationUuid = itemContentValues.getAsString(FavoritesNavigationUtils.LOCATION_UUID_COLUMN);
        // The bottom text is written only when the row has a location UUID and the lookup returns
        // values. Otherwise this method leaves that text view as it was before the call.
        if (!TextUtils.isEmpty(locationUuid)) {
            // Fetches the first location row whose UUID column matches. Its ROW_TOP value is used
            // as the hall text.
            ContentValues locationContentValues = DBQueriesProvider.getLocationFirstRowQuery(parent.getContext(),
                    locationUuid, EntityColumns.UUID, false).toContentValues(parent.getContext());
            if (locationContentValues != null) {
                String locationHall = locationContentValues.getAsString(EntityColumns.ROW_TOP);
                textToBeDisplayed = joinTexts(locationHall, boothNumber);
                tvRowBottomLocation.setText(textToBeDisplayed);
            }
        }
        return view;
    }
    
    @Override
    public boolean isEnabled(int listItemPosition) {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public void showPosition(boolean positionShown) {
        this.positionShown = positionShown;
    }
    
    /**
     * Joins the two parts with " / " and skips empty or null ones. For example, ("Hall A","12")
     * gives "Hall A / 12", (null,"12") gives "12", ("Hall A","") gives "Hall A", and two empty
     * values give "".
     */
    private String joinTexts(String text1, String text2) {
        StringBuilder builder = new StringBuilder();
        if (text1 != null && !TextUtils.isEmpty(text1)) {
            builder.append(text1);
        }
        if (text2 != null && !TextUtils.isEmpty(text2)) {
            if (!TextUtils.isEmpty(text1)) {
                builder.append(" / ");
                builder.append(text2);
            } else {
                builder.append(text2);
            }
        }
        return builder.toString();
    }
}
