/*
 * Shows one HTML description with clickable links, taken from the first cursor row. The caller
 * names the column to read, so the same adapter can serve any data set that has a description
 * field. getCount shows the single row only when the superclass reports data to display.
 */
package com.sollezo.detailview.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.utils.HtmlUtils;

public class DescriptionSectionAdapter extends MegCursorAdapter {

    Context context;

    /**
     * Both fields hold the most recently bound row and are replaced on every getView call.
     */
    View itemView;
    TextView descriptionView;

    String descriptionColumn;

    // region Constructors
    public DescriptionSectionAdapter(final Context context, final int layout, final Cursor c, final String[] from, final int[] to, final int flags, String descriptionColumn) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.descriptionColumn = descriptionColumn;
    }
    // endregion

    // region Public -> Methods
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Content is bound every time. A recycled view is reused instead of inflating a new one.
        if (convertView != null) {
            itemView = convertView;
        } else {
            itemView = View.inflate(this.context, R.layout.detail_view_section_description_item, null);
        }
        descriptionView = (TextView) itemView.findViewById(R.id.txtDescription);
        // Clearing the text first keeps a reused view from showing an older description when the
        // cursor has no row.
        descriptionView.setText(null);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        descriptionView.setLinksClickable(true);

        Cursor cursor = getCursor();

        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && cursor.moveToFirst()) {
            ContentValues descriptionContentValues = new ContentValues();
            // The whole first row is copied, but only descriptionColumn is read from it. A column
            // that is not present gives a null description.
            DatabaseUtils.copyCursorToContentValues(cursor, descriptionContentValues);

            String description = descriptionContentValues.getAsString(descriptionColumn);

            HtmlUtils.bindHtmlToTextView(context, description, descriptionView);
        }
        // The text color is set on every bind, whether or not a description was found.
        descriptionView.setTextColor(context.getResources().getColor( R.color.list_row_top_font_color));
        return itemView;
    }

    @Override
    public int getCount() {

        boolean hasDataToDisplay = super.hasDataToDisplay();
        if (!hasDataToDisplay) {
            return 0;
        }
        return 1;
    }
    // endregion

    //region Overriden Methods

    @Override
    public Object getItem(final int i) {
        return null;
    }

    @Override
    public long getItemId(final int i) {
        return 0;
    }

    //endregion
}
