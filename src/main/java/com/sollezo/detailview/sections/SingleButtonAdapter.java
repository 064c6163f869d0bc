/*
 * Shows a fixed button layout, inflated fresh on each getView call, with nothing bound from the
 * cursor; click handling is left to whatever the layout or caller attaches.
 */
package com.sollezo.detailview.sections;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.sollezo.adapters.MegCursorAdapter;

public class SingleButtonAdapter extends MegCursorAdapter {

    Context context;
    int layoutResId;

    public SingleButtonAdapter(Context context, int layoutResId, Cursor c, String[] from, int[] to, int flags) {
        super(context, layoutResId, c, from, to, flags);
        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        // The recycled row is not reused.
        View view = View.inflate(context, layoutResId, null);

        return view;
    }
}
