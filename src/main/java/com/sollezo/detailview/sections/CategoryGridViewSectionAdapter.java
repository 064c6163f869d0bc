/*
 * Wraps the category tile grid as a single list row and sizes it to the screen. On every bind, the
 * row's GridView gets a new CategoryGridViewAdapter, and the column count is derived from the
 * screen width. Columns are widened when there are fewer categories than columns, and the grid
 * height is set so that every row fits.
 */
package com.sollezo.detailview.sections;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.sollezo.R;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.scan.ScanUtils;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.list.ScanCategory;
import com.sollezo.utils.Utils;

import java.util.ArrayList;

public class CategoryGridViewSectionAdapter extends MegCursorAdapter {

    private final ArrayList<ScanCategory> defaultCategories;
    private Context context;
    private GridView gridView;
    private CategoryGridViewAdapter categoryAdapter;
    private Scan scan;
    int screenWidth;
    int columnSpacing;
    float density;

    public CategoryGridViewSectionAdapter(Context context, Scan scan) {

        super(context, R.layout.detail_categories_section, null, new String[0], new int[0], 0);
        this.context = context;
        defaultCategories = ScanUtils.getDefaultCategoriesList(context);
        this.scan = scan;
        // The cast requires the context to be an Activity. screenWidth is in pixels, while
        // columnSpacing is in dp.
        screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
        columnSpacing = 10; //dp
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.detail_categories_section, null);
        }

        gridView = (GridView) convertView.findViewById(R.id.gridView);
        categoryAdapter = new CategoryGridViewAdapter(this.context, defaultCategories, scan);

        gridView.setAdapter(categoryAdapter);

        int columns = computeColumnCount();

        if (defaultCategories != null
                && defaultCategories.size() > 0
                && defaultCategories.size() < columns) {
            // Spreads the categories over the full width. For example, 1080 px at density 3 with 3
            // categories gives 1080 / 9 = 120 dp, minus 10, so 110 dp per column.
            int maxColumnWidthDp = (int) (screenWidth / (defaultCategories.size() * density)) - columnSpacing;

            gridView.setColumnWidth(Utils.dpToPx(maxColumnWidthDp, context));
        }

        updateGridHeight(columns);
        return convertView;
    }

    private void updateGridHeight(int columns) {
        float tileHeight = 60 * density;
        float spacing = 5 * density;

        int totalRowCount = gridView.getAdapter().getCount();
        if (columns != 0) {
            // The row count is rounded up, so 7 tiles in 5 columns need 2 rows.
            totalRowCount = (int) Math.ceil((double) totalRowCount / columns);
        }

        // Rows are 60 dp tall with 5 dp between them. For example, 2 rows at density 3 give 360 +
        // 15 = 375 px.
        int totalHeight = Math.round(totalRowCount * tileHeight + (totalRowCount - 1) * spacing);
        ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
        layoutParams.height = totalHeight;
    }

    private int computeColumnCount() {
        float columnWidthWithSpacing = density * (columnSpacing + 60);
        // Each column needs 70 dp including spacing, so 1080 px at density 3 fits 1080 / 210 = 5
        // columns. A result of 0 or 1 is raised to 2, so at least 2 columns are always returned.
        int columnCount = (int) (screenWidth / columnWidthWithSpacing);
        if (columnCount == 0 || columnCount == 1) {
            columnCount = 2;
        }
        return columnCount;
    }
}
