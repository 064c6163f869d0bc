/*
 * A cursor-backed list adapter that binds scan rows and keeps the selection used by the
 * multi-choice action mode. For each row it reads scan_id from the cursor, loads the Scan, and
 * fills the optional date section header, selection toggle, category icon, name, bottom label and
 * note tag; the background is tinted when the row is selected in edit state. The selection is held
 * twice, as checked positions and as scan ids, and updateSelection changes both together. Batch
 * delete and category change walk the checked positions, call ScansManager for each scan, notify
 * the adapters and force a sync.
 */
package com.sollezo.scan.list;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.adapters.listbottomlabel.ListViewBottomLabelUtils;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.favorites.NotesManager;
import com.sollezo.nativenetworking.tags.Tag;
import com.sollezo.nativenetworking.tags.TagViewLayout;
import com.sollezo.nativenetworking.tags.TagsManager;
import com.sollezo.scan.ScansManager;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScansAdapter extends MegCursorAdapter {

    private Context context;
    /**
     * Kept in step by setScanIds and pruned of the ids removed by deleteSelected.
     */
    private List<String> scanIds;
    /**
     * Scan ids of the checked rows, in the order they were checked; the export action reads this
     * list.
     */
    private ArrayList<String> selectedScanIds;
    private int layoutResId;
    private String displaySection;
    /**
     * Cursor column index of displaySection, or -1 when there is no cursor or no section column.
     * It is recomputed on every cursor change.
     */
    private int sectionColumnIndex = -1;
    private String currentSection;
    /**
     * When true, section values are parsed as long timestamps and formatted as dates through
     * DateTimeUtils.
     */
    private boolean showSections = true;
    private boolean editStateEnabled;
    /**
     * Keys are checked row positions. Unchecking deletes the key rather than storing false, so the
     * size equals the number of selected rows.
     */
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();

    public ScansAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, 0);
        this.layoutResId = layout;
        this.context = context;
        scanIds = new ArrayList<>();
        selectedScanIds = new ArrayList<>();
    }

    /**
     * Returns 0 instead of propagating any exception thrown by the base lookup.
     */
    @Override
    public long getItemId(int position) {
        long id;

        try{
            id = super.getItemId(position);
        } catch (Exception e) {
            id = 0;
            e.printStackTrace();
        }

        return id;
    }

    /**
     * If binding fails at any step, a freshly inflated row with nothing bound is returned instead
     * of an exception reaching the list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            View rowView = super.getView(position, convertView, parent);
            Scan scan = null;

            Cursor cursor = (Cursor) getItem(position);
            if(cursor != null){
                String scanUUID = cursor.getString(cursor.getColumnIndex("scan_id"));
                // Each bound row costs one ScansQueries lookup by uuid, and the resulting scan may
                // be null.
                scan = ScansQueries.getInstance(context).getScanFromID(scanUUID);
            }

            // These binders run after the base class has bound the from/to columns. Each one first
            // hides or resets its own view, so a recycled row does not keep state from the row it
            // last showed.
            updateSectionHeader(rowView, position);
            updateFavoriteIndicator(rowView, position);
            bindIcon(rowView, scan, position);
            hideRowTop(rowView);
            bindTitle(rowView, scan);
            bindBottomLabel(rowView, position);
            bindTags(rowView, scan);
            updateRowBackground(rowView, position);

            return rowView;
        } catch (Exception e){
            e.printStackTrace();
            return View.inflate(context, layoutResId, null);
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // The section index depends on the new cursor's columns, so it is recomputed after every
        // swap.
        super.changeCursor(cursor);
        setDisplaySection(displaySection);
    }

    public void setDisplaySection(String sectionColumn) {
        this.displaySection = sectionColumn;
        if (getCursor() != null && !TextUtils.isEmpty(sectionColumn)) {
            sectionColumnIndex = getCursor().getColumnIndex(sectionColumn);
        } else {
            sectionColumnIndex = -1;
        }
    }

    /**
     * Shows a header above a row only where its formatted section text differs, ignoring case,
     * from the previous row's. If rows 4 and 5 format to the same date text, only row 4 gets a
     * header.
     */
    private void updateSectionHeader(View view, int position) {
        View section = view.findViewById(R.id.list_category_item);

        if(section == null) return;

        // The top shadow is hidden on the first row only.
        int topShadowVisibility = position == 0 ? View.GONE : View.VISIBLE;
        if(section.findViewById(R.id.list_category_top_shadow)!= null)
            section.findViewById(R.id.list_category_top_shadow).setVisibility(topShadowVisibility);

        String section_current = null;
        // Starts empty, so on row 0 the comparison below cannot match a non-empty value and the
        // header is kept.
        String section_previous = "";

        if (!TextUtils.isEmpty(displaySection) && sectionColumnIndex >= 0) {
            section_current = ((Cursor) getItem(position)).getString(sectionColumnIndex);

            if (!TextUtils.isEmpty(section_current)) {
                setCurrentSection(section_current);

                section_current = formatSection(section_current);

                if (position > 0) {
                    section_previous = ((Cursor) getItem(position - 1)).getString(sectionColumnIndex);
                    if (!TextUtils.isEmpty(section_previous)) {
                        section_previous = formatSection(section_previous);
                    }
                }
                if (section_current.equalsIgnoreCase(section_previous)) {
                    section_current = null;
                }
            }

        }

        // The header is hidden by default and shown only when a non-empty label remains.
        section.setVisibility(View.GONE);
        if (TextUtils.isEmpty(section_current)) {
            // If row 0 has no section value, the header falls back to the displaySection name
            // itself. A NumberFormatException from parsing it leaves the raw name as the label.
            if (!TextUtils.isEmpty(displaySection) && position == 0) {
                try {
                    section_current = formatSection(displaySection);
                } catch (NumberFormatException e) {
                    section_current = displaySection;
                }
                if (!TextUtils.isEmpty(section_current)) {
                    section.setVisibility(View.VISIBLE);
                    ((TextView) section.findViewById(android.R.id.text1)).setText(section_current);
                }
            }
        } else {
            section.setVisibility(View.VISIBLE);
            ((TextView) section.findViewById(android.R.id.text1)).setText(section_current);
        }
    }

    /**
     * With showSections on, the value must be a decimal long. Otherwise Long.parseLong throws
     * NumberFormatException, which is caught only in the row-0 fallback and otherwise by getView's
     * catch.
     */
    private String formatSection(String value) {
        String formattedValue = value;

        if (showSections) {
            long timestamp = Long.parseLong(value);
            formattedValue = DateTimeUtils.getFormattedDate(context, timestamp);
        }
        return formattedValue;
    }

    private void setCurrentSection(String section) {
        this.currentSection = section;
    }

    void setShowSections(boolean showSections) {
        this.showSections = showSections;
    }

    public boolean isEditStateEnabled() {
        return editStateEnabled;
    }

    void setEditStateEnabled(boolean editStateEnabled){
        this.editStateEnabled = editStateEnabled;
    }

    /**
     * Resets the cell, holder and tags layers to white, stopping at the first one that is missing.
     * In edit state, checked positions then get the selected-item color on all three layers.
     */
    private void updateRowBackground(View view, int position){
        View layoutCell = view.findViewById(R.id.cell_layout);
        if(layoutCell == null) return;

        layoutCell.setBackgroundColor(Color.parseColor("#FFFFFF"));

        View cellHolder = view.findViewById(R.id.cell_holder);
        if(cellHolder == null) return;
        cellHolder.setBackgroundColor(Color.parseColor("#FFFFFF"));

        View tagsView = view.findViewById(R.id.tagsView);
        if(tagsView == null) return;

        tagsView.setBackgroundColor(Color.parseColor("#FFFFFF"));

        if(!isEditStateEnabled()) return;

        int backgroundColor;
        if (getSelectedIds().get(position)){
            backgroundColor = context.getResources().getColor(R.color.edit_mode_selected_item_background);
        }else {
            backgroundColor = Color.parseColor("#FFFFFF");
        }
        layoutCell.setBackgroundColor(backgroundColor);
        cellHolder.setBackgroundColor(backgroundColor);
        tagsView.setBackgroundColor(backgroundColor);
    }

    /**
     * In edit state this slot shows an on or off toggle, tinted with the event's primary color, to
     * match the row's checked state; outside edit state it stays hidden.
     */
    private void updateFavoriteIndicator(View view, int position) {
        ImageView favoriteIndicator = (ImageView) view.findViewById(R.id.favoriteIndicator);
        if(favoriteIndicator == null) return;

        Drawable drawable = null;

        favoriteIndicator.setVisibility(View.GONE);
        if(isEditStateEnabled()){
            if(getSelectedIds().get(position))
                drawable = context.getResources().getDrawable(R.drawable.toggle_on);
            else
                drawable = context.getResources().getDrawable(R.drawable.toggle_off);

            favoriteIndicator.setVisibility(View.VISIBLE);
            favoriteIndicator.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
            favoriteIndicator.setImageDrawable(drawable);
        }
    }

    /**
     * Forces a 40dp square and shows a gray-tinted placeholder first. The placeholder is replaced
     * by the scan's own drawable, given the same tint, only when both the scan and that drawable
     * exist.
     */
    private void bindIcon(View rowView, Scan scan, int position) {
        ImageView iconView;

        if(rowView == null) return;

        iconView = (ImageView) rowView.findViewById(R.id.icon);
        if(iconView == null) return;

        RelativeLayout.LayoutParams parent = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
        parent.height = Utils.dpToPx(40, context);
        parent.width = Utils.dpToPx(40, context);

        iconView.setLayoutParams(parent);
        iconView.setVisibility(View.VISIBLE);
        iconView.setTag(position);

        Drawable drawable =  context.getResources().getDrawable(R.drawable.scan_category_placeholder);

        drawable.setColorFilter(Color.parseColor("#777778"), PorterDuff.Mode.SRC_IN);
        iconView.setImageDrawable(drawable);

        if(scan == null) return;

        drawable = scan.getDrawable(context);

        if(drawable == null) return;

        drawable.setColorFilter(Color.parseColor("#777778"), PorterDuff.Mode.SRC_IN);
        iconView.setImageDrawable(drawable);
    }

    private void hideRowTop(View rowView){
        TextView rowTop = (TextView) rowView.findViewById(R.id.rowTop);
        if(rowTop == null) return;

        rowTop.setVisibility(View.GONE);
    }

    private void bindTitle(View rowView, Scan scan) {
        TextView rowTitle;

        rowTitle = (TextView) rowView.findViewById(R.id.rowTitle);

        if(rowTitle == null) return;

        rowTitle.setVisibility(View.GONE);
        if(scan == null) return;

        String scanFullName = scan.getScanFullName();

        if(TextUtils.isEmpty(scanFullName)) return;

        rowTitle.setText(scanFullName);

        rowTitle.setVisibility(View.VISIBLE);
    }

    /**
     * The note tag is the only tag ever added, so the tags view is visible only for scans that
     * have a note.
     */
    private void bindTags(View rowView, Scan scan) {
        ArrayList<Tag> tags = new ArrayList<>();
        TagViewLayout mTagsView;
        Tag noteTag = buildNoteTag(scan);

        if (noteTag != null) tags.add(noteTag);

        mTagsView = (TagViewLayout) rowView.findViewById(R.id.tagsView);
        if(mTagsView == null) return;

        mTagsView.removeAllViews();
        mTagsView.setVisibility(View.GONE);
        if (tags.size() > 0) {
            mTagsView.setVisibility(View.VISIBLE);
            for (Tag tagObj : tags)
                mTagsView.addView(TagsManager.getTagView(context, tagObj));
        }
    }

    private Tag buildNoteTag(Scan scan) {
        if(scan == null) return null;

        if(NotesManager.getInstance(context).objectHasNote(DatabaseEntityHelper.DatabaseEntityAliases.SCAN, scan.getUuid())){
            int mEventAccentColor;
            int white;
            String noteText;

            mEventAccentColor = context.getResources().getColor(R.color.default_list_tag_background_color);
            white = Color.parseColor("#ffffff");
            // The count in the label is fixed at 1, followed by the localized word for note.
            noteText = String.format("%s %s", "1", LocalizationManager.getString("note"));

            return new Tag(noteText, mEventAccentColor, white, 10);
        }
        return null;
    }

    /**
     * Hands the row's cursor from getItem to the shared bottom-label utility, marked as a scan
     * entity.
     */
    private void bindBottomLabel(View rowView, int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) return;

        ListViewBottomLabelUtils.configureRowBottomViewForEntity(
                context,
                rowView,
                cursor,
                DatabaseEntityHelper.DatabaseEntityAliases.SCAN,
                getQueryProvider()
        );
    }

    /**
     * Reads the key at each index from 0 to the map's size and, for each checked row, marks its
     * scan deleted and removes its id from both id lists. It then notifies the adapters and forces
     * a sync. The position map itself is left as it is; finishing the action mode afterwards
     * clears it.
     */
    void deleteSelected(){
        List<String> deletedIds = new ArrayList<>();

        for (int i = 0; i < getSelectedIds().size(); i++) {
            String id = null;
            int key = selectedPositions.keyAt(i);

            if (selectedPositions.get(key)) {
                Cursor cursor = (Cursor) getItem(key);
                if (cursor != null) {
                    id = cursor.getString(cursor.getColumnIndex("scan_id"));
                    deletedIds.add(id);
                    ScansManager.getInstance(context).markScanAsDeleted(id);
                    if (id != null && selectedScanIds.contains(id)) selectedScanIds.remove(id);
                }
            }
        }

        scanIds.removeAll(deletedIds);

        MainUtils.notifyAdapters(context, Arrays.asList(ScansAdapter.this));

        ScansManager.getInstance(context).performSync(true);
    }

    /**
     * Walks the checked positions the same way as deleteSelected and passes each row's scan_id
     * with the given category key to ScansManager. The adapters are notified and a sync is forced
     * after the loop.
     */
    void changeCategoryOfSelected(String category){
        for (int i = 0; i < getSelectedIds().size(); i++) {
            String id = null;
            int key = selectedPositions.keyAt(i);

            if (selectedPositions.get(key)) {
                Cursor cursor = (Cursor) getItem(key);
                if (cursor != null) {
                    id = cursor.getString(cursor.getColumnIndex("scan_id"));

                    ScansManager.getInstance(context).changeCategory(id, category);

                    if (id != null && selectedScanIds.contains(id)) selectedScanIds.remove(id);
                }
            }
        }

        MainUtils.notifyAdapters(context, Arrays.asList(ScansAdapter.this));

        ScansManager.getInstance(context).performSync(true);
    }

    /**
     * Replaces the tracked ids; null or empty input leaves the list empty.
     */
    void setScanIds(List<String> ids) {
        scanIds.clear();
        if (ids != null && ids.size()>0)
            scanIds.addAll(ids);
    }

    /**
     * Returns the live map of checked positions, not scan ids; updateSelection and the row binders
     * read and change it through this getter.
     */
    public SparseBooleanArray getSelectedIds(){
        return selectedPositions;
    }

    /**
     * Returns the live list, so the export reads the ids that are checked at the moment it runs.
     */
    ArrayList<String> getSelectedScanIds(){
        return selectedScanIds;
    }

    void setItemChecked(int position, boolean value){
        updateSelection(position, value);
    }

    void toggleItemChecked(int position){
        updateSelection(position, !getSelectedIds().get(position));
    }

    void clearSelection(){
        // A new map instance is assigned, so a reference taken earlier from getSelectedIds no
        // longer reflects the selection.
        selectedPositions = new SparseBooleanArray();
        selectedScanIds.clear();
        MainUtils.notifyAdapters(context, Arrays.asList(ScansAdapter.this));
    }

    /**
     * Checking stores true for the position and appends the row's scan_id. Unchecking deletes the
     * key and removes one matching id. Every call notifies the adapters so rows redraw their
     * toggle and background.
     */
    private void updateSelection(int position, boolean value){
        Cursor cursor = (Cursor) getItem(position);

        String scanId = null;

        if (cursor != null)
            scanId = cursor.getString(cursor.getColumnIndex("scan_id"));

        if(value) {
            getSelectedIds().put(position, value);
            if(scanId != null) selectedScanIds.add(scanId);
        } else {
            getSelectedIds().delete(position);
            if (scanId != null && selectedScanIds.contains(scanId)) selectedScanIds.remove(scanId);
        }

        MainUtils.notifyAdapters(context, Arrays.asList(ScansAdapter.this));
    }

    int getSelectedCount(){
        // This equals the number of checked rows, because unchecked positions are removed from the
        // map rather than kept as false.
        return getSelectedIds().size();
    }
}
