/*
 * Shows the default scan categories as tinted icon-and-label tiles and lets a tap assign one of
 * them to a single scan. Each tile's tag holds its ScanCategory, so the shared click handler knows
 * which tile was tapped. assignCategory then writes the category name and a timestamp onto the
 * scan, saves it, flags categories as modified and starts a sync, and the adapter is notified so
 * the tiles are rebound. A scan whose category is null or the text "null" is treated as
 * new_contact, both when the adapter is built and when the highlighted tile is chosen.
 */
package com.sollezo.detailview.sections;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.scan.ScansManager;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.scan.list.ScanCategory;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.MainUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class CategoryGridViewAdapter extends MegCursorAdapter implements View.OnClickListener {

    /**
     * Holds the tile being built. getView sets it before calling bindCategory, which finds its
     * child views through this field, so the two must run in that order.
     */
    View categoryView;
    private ArrayList<ScanCategory> categories;
    private Context context;
    private Scan scan;

    public CategoryGridViewAdapter(Context context, ArrayList<ScanCategory> categories, Scan scan) {
        super(context, R.layout.category_button_layout, null, new String[0], new int[0], 0);
        this.context = context;
        this.categories = categories;
        this.scan = scan;
        String category = scan.getCategory();

        // A missing category is saved as new_contact when the adapter is built, keeping the scan's
        // existing sync timestamp instead of the current time.
        if (category == null || category.equals("null")) {
            assignCategory(new ScanCategory(context, ScanCategory.CategoryType.new_contact), scan.getSyncCategoryTimestamp());
        }
    }


    @Override
    public int getCount() {
        return this.categories.size();
    }

    @Override
    public Object getItem(int position) {
        return this.categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new tile is inflated on every call and convertView is ignored, so categoryView always
        // points at a fresh view.
        categoryView = View.inflate(this.context, R.layout.category_button_layout, null);
        ScanCategory category = this.categories.get(position);

        bindCategory(category);

        int defaultBackgroundColor = context.getResources().getColor(R.color.default_background_color);

        categoryView.setBackgroundColor(defaultBackgroundColor);
        categoryView.setTag(category);
        categoryView.setOnClickListener(this);
        return categoryView;

    }

    private void bindCategory(ScanCategory category) {
        String title = category.getLocalization();
        int defaultBackgroundColor = context.getResources().getColor(R.color.default_background_color);
        // Integer.toHexString gives the ARGB value as hex, and substring(2) drops the alpha pair.
        // For example, 0xFFAABBCC gives "ffaabbcc", which becomes "#aabbcc".
        String defaultBackgroundColorHex = "#"
                + Integer.toHexString(defaultBackgroundColor).substring(2);

        int defaultForegroundColor = ColorUtils.getMatchingForegroundColorForBackgroundColor(defaultBackgroundColorHex);
        int defaultForegroundColorWithAlpha = ColorUtils.getColorWithAlpha(defaultForegroundColor, 0.65f);
        // Unselected tiles use the matching foreground color at 65% alpha. The tile whose type
        // name equals the scan's category, ignoring case, uses the event primary color instead.
        int textColorWhenCategory = defaultForegroundColorWithAlpha;

        String scanCategoryType = scan.getCategory();

        if (scanCategoryType == null || scanCategoryType.equals("null")) {
            scanCategoryType = ScanCategory.CategoryType.new_contact.name();
        }
        if (scanCategoryType.equalsIgnoreCase(category.getCategoryType().name())) {
            textColorWhenCategory = CurrentEventConfigurationProvider.getEventPrimaryColor();
        }

        Drawable drawable = category.getDrawable();
        if (drawable != null) {
            // SRC_IN tints the icon's opaque pixels with the same color as the label.
            drawable.setColorFilter(textColorWhenCategory, PorterDuff.Mode.SRC_IN);
            ((ImageView) categoryView.findViewById(R.id.category_image)).setImageDrawable(drawable);
        }
        ((TextView) categoryView.findViewById(R.id.category_text)).setText(title);
        ((TextView) categoryView.findViewById(R.id.category_text)).setTextColor(textColorWhenCategory);

    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // The tag was set to this tile's ScanCategory in getView.
        ScanCategory category = (ScanCategory) v.getTag();
        assignCategory(category, System.currentTimeMillis());
        // Notifying this adapter rebinds the tiles, so the highlight moves to the newly chosen
        // category.
        MainUtils.notifyAdapters(this.context, Arrays.asList(new Object[]{this}));
    }

    /**
     * A null category or scan leaves everything unchanged.
     */
    private void assignCategory(ScanCategory category, long timestamp) {
        if (category == null) {
            return;
        }
        if (scan == null) {
            return;
        }
        // The scan is saved with the new category before the modified flag is set and a sync is
        // started.
        scan.setCategory(category.getCategoryType().name());
        scan.setSyncCategoryTimestamp(timestamp);
        ScansQueries.getInstance(this.context).insertOrUpdateScan(scan);
        ScansManager.getInstance(this.context).setScansCategoryModified(true);
        ScansManager.getInstance(this.context).performSync(false);
    }
}
