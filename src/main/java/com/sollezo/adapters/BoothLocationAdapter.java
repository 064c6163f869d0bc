/*
 * Binds each booth row in a cursor-backed list. The base adapter builds the view, then the booth
 * number goes into the lower line. When the row names a location, the top-row text of that
 * location's first database row replaces the title.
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

public class BoothLocationAdapter extends CustomSimpleCursorAdapter {
    public BoothLocationAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        TextView row1 = (TextView)v.findViewById(R.id.rowTitle);
        TextView row2 =  (TextView)v.findViewById(R.id.rowBottom);
        // rowBottom is made visible on every bind, whatever state a reused view carried, and the
        // cursor row is copied into ContentValues so columns can be read by name.
        row2.setVisibility(View.VISIBLE);
        ContentValues cv = new ContentValues();
        DatabaseUtils.copyCursorToContentValues((Cursor)getItem(position), cv);
        row2.setText(cv.getAsString(EntityColumns.BOOTH_NUMBER));
        String locationUUID=cv.getAsString(EntityColumns.LOCATION);
        // Without a location, or when the lookup returns no row or an empty ROW_TOP, the title
        // keeps the text the base adapter bound.
        if (!TextUtils.isEmpty(locationUUID)){
            // look up the first row of the location
            ContentValues values = DBQueriesProvider.getLocationFirstRowQuery(parent.getContext(),locationUUID,EntityColumns.UUID,false).toContentValues(parent.getContext());
            if (values!=null){
                String rowtitle = values.getAsString(EntityColumns.ROW_TOP);
                if (!TextUtils.isEmpty(rowtitle)) {
                    row1.setText(rowtitle);
                }
            }
        }

        return v;

    }
}
