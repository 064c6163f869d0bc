/*
 * Drives the contextual action bar for selecting several scans at once, in one of three modes
 * chosen before the action mode starts: delete, export or category edit. Creating the mode
 * inflates that mode's menu, clears any old selection and puts the adapter into edit state, while
 * hiding the fragment's navigation, floating buttons and sync bar; destroying it reverses this.
 * Check changes and select-all are forwarded to the adapter, which owns the selection, and the
 * title is rebuilt from its count. The mode's action item opens a confirmation, format or category
 * dialog, and the positive choice calls the adapter and then finishes the action mode.
 */
package com.sollezo.scan.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.interfaces.EditScanListener;
import com.sollezo.main.BaseFragment;
import com.sollezo.scan.ScansExportManager;
import com.sollezo.utils.FragmentUtils;

import java.util.Arrays;
import java.util.List;

public class ScanMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {
    public enum ScanMultiChoiceMode {DELETE_MODE, EXPORT_MODE, EDIT_MODE};

    /**
     * Records whether the last select-all press checked every row. It is flipped after each press
     * and reset to false whenever a new action mode starts.
     */
    private boolean selectAll = false;
    private Context context;
    /**
     * Held so that setAllChecked can refresh the title. It is null outside an active action mode,
     * which makes setTitle return without doing anything.
     */
    private ActionMode actionMode;

    private ScansAdapter adapter;
    private BaseFragment fragment;

    /**
     * Localization key of the category picked in the edit dialog. It is reset to new_contact each
     * time the dialog opens, so pressing OK without picking a row applies new_contact.
     */
    private String selectedCategory;

    private EditScanListener editScanListener;

    private ScanMultiChoiceMode mode;

    /**
     * The export dialog's row index is used directly as an index into this array, so this order is
     * the order shown in the dialog.
     */
    private String[] exportOptions = new String[]{ScansExportManager.JSON_OPTION, ScansExportManager.XML_OPTION, ScansExportManager.XLS_OPTION};

    ScanMultiChoiceModeListener(Context context, BaseFragment fragment, ScansAdapter adapter) {
        this.adapter = adapter;
        this.context = context;
        this.fragment = fragment;
    }

    /**
     * Must be called before the action mode starts, because onCreateActionMode reads the mode only
     * at that point. If no mode was set, it falls back to DELETE_MODE.
     */
    void setMode(ScanMultiChoiceMode mode){
        this.mode = mode;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        this.actionMode = actionMode;
        if (mode==null) mode = ScanMultiChoiceMode.DELETE_MODE;
        if(mode.equals(ScanMultiChoiceMode.EXPORT_MODE)){
            this.actionMode.getMenuInflater().inflate(R.menu.export_edit_mode, menu);
            this.actionMode.getMenu().findItem(R.id.export).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        } else if (mode.equals(ScanMultiChoiceMode.DELETE_MODE)) {
            this.actionMode.getMenuInflater().inflate(R.menu.scan_delete_mode, menu);
            this.actionMode.getMenu().findItem(R.id.delete).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        } else if (mode.equals(ScanMultiChoiceMode.EDIT_MODE)) {
            this.actionMode.getMenuInflater().inflate(R.menu.scan_edit_mode, menu);
            this.actionMode.getMenu().findItem(R.id.edit).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
        // select_all is looked up whatever the mode, so each of the three menus must contain that
        // item.
        this.actionMode.getMenu().findItem(R.id.select_all).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        setTitle(actionMode);
        FragmentUtils.removeSubContainerAndUpdateViews(context);
        // Clears a selection left over from an earlier action mode, so the new mode starts with
        // nothing checked.
        if(adapter != null && adapter.getSelectedIds() != null && adapter.getSelectedIds().size() > 0) adapter.clearSelection();
        selectAll = false;
        adapter.setEditStateEnabled(true);
        if(fragment != null) {
            fragment.hideNavigationUI();
            fragment.handleFloatingActionsMenuVisibility(View.GONE);
            fragment.handleFloatingButtonVisibility(View.GONE);
            fragment.hideLastSyncLayout();
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        // With nothing selected, delete, export and edit just close the action mode instead of
        // opening a dialog.
        final boolean isActionPerformable = adapter.getSelectedCount() > 0;

        if (item.getItemId() == R.id.delete) {
            if(isActionPerformable) showDeleteDialog(actionMode);
            else actionMode.finish();
            return true;
        } else if (item.getItemId() == R.id.export) {
            if(isActionPerformable) showExportDialog(actionMode);
            else actionMode.finish();
            return true;
        } else if(item.getItemId() == R.id.edit){
            if(isActionPerformable) showCategoryDialog(actionMode);
            else actionMode.finish();
            return true;
        } else if (item.getItemId() == R.id.select_all){
            // The first press after the mode opens checks every row, because selectAll starts
            // false; the next press unchecks them all.
            setAllChecked(!selectAll);
            selectAll=!selectAll;
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        this.actionMode = null;
        adapter.setEditStateEnabled(false);
        adapter.clearSelection();
        if(fragment != null) fragment.showNavigationUI(true);
        // The listener's onScanDeleted runs on every close, including export, category edit and
        // plain cancel.
        if(editScanListener != null) editScanListener.onScanDeleted();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
        // The list view's checked state is mirrored into the adapter, which holds the selection
        // that every action reads.
        adapter.setItemChecked(position, checked);
        setTitle(actionMode);
    }

    void setEditScanListener(EditScanListener editScanListener){
        this.editScanListener = editScanListener;
    }

    /**
     * Checks or unchecks rows 0 to count-1 by position. Each setItemChecked call notifies the
     * adapters, so a list of 20 rows triggers 20 notifications.
     */
    private void setAllChecked(boolean checked) {
        if(adapter == null) return;

        int totalItems = adapter.getCount();

        for(int i = 0; i < totalItems; i++)
            adapter.setItemChecked(i, checked);

        setTitle(actionMode);
    }

    private void showDeleteDialog(final ActionMode actionMode) {
        if(context == null) return;

        // The dialog uses a Holo light dialog theme wrapped around the stored context. The
        // finishing check below casts this.context, so it must be an Activity.
        Context context = new ContextThemeWrapper(this.context, android.R.style.Theme_Holo_Light_Dialog);
        AlertDialog deleteDialog;
        deleteDialog = new AlertDialog.Builder(context).setMessage(LocalizationManager.getString("delete_all_scans"))
                        .setPositiveButton(LocalizationManager.getString("yes"), (dialog, which) -> {
                            dialog.dismiss();
                            onDeleteConfirmed(actionMode, dialog, which);
                        })
                        .setNegativeButton(LocalizationManager.getString("no"), (dialog, which) -> {
                            dismissDeleteDialog(dialog, which);
                        }).create();

        // The dialog is shown only while the hosting Activity is not finishing.
        if(deleteDialog != null && !deleteDialog.isShowing())
            if(!((Activity)this.context).isFinishing()) deleteDialog.show();
    }

    /**
     * The order of these steps matters. deleteSelected reads the checked positions, and finish
     * runs onDestroyActionMode, which clears them.
     */
    private void onDeleteConfirmed(ActionMode actionMode, DialogInterface dialog, int which) {
        adapter.deleteSelected();
        actionMode.finish();
    }

    private void dismissDeleteDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private void showExportDialog(final ActionMode actionMode) {
        Context context = new ContextThemeWrapper(this.context, android.R.style.Theme_Holo_Light_Dialog);
        AlertDialog exportDialog;

        exportDialog = new AlertDialog.Builder(context).setCancelable(true).setTitle(LocalizationManager.getString("select_option"))
                .setItems(exportOptions, (dialog, which) -> {
                    onExportOptionChosen(actionMode, dialog, which);
                })
                .setNegativeButton(LocalizationManager.getString("cancel"), (dialog, which) -> {
                    dismissExportDialog(dialog, which);
                }).create();

        if(exportDialog != null && !exportDialog.isShowing())
            if(!((Activity)this.context).isFinishing()) exportDialog.show();
    }

    /**
     * which is the tapped row index, so 1 picks XML_OPTION. The adapter's selected scan ids are
     * read before finish clears them.
     */
    private void onExportOptionChosen(ActionMode actionMode, DialogInterface dialog, int which) {
        String exportOption = exportOptions[which];
        ScansExportManager scansExportManager = ScansExportManager.getInstance(context);
        scansExportManager.exportToFile(exportOption, adapter.getSelectedScanIds());
        actionMode.finish();
    }

    private void dismissExportDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private void showCategoryDialog(final ActionMode actionMode) {
        if(context == null) return;

        selectedCategory = ScanCategory.CategoryType.new_contact.name();
        AlertDialog categoryDialog = null;

        // Builds parallel arrays in enum order: options holds the localized labels shown in the
        // dialog, and values holds the constant names. A row index therefore maps straight to its
        // key.
        List<ScanCategory.CategoryType> categories = Arrays.asList(ScanCategory.CategoryType.values());

        String[] options = new String[categories.size()];
        final String[] values = new String[categories.size()];

        int count = 0;

        for(ScanCategory.CategoryType category: categories) {
            String value = String.valueOf(category);
            options[count] = LocalizationManager.getString(value);
            values[count] = value;

            count++;
        }

        Context context = new ContextThemeWrapper(this.context, android.R.style.Theme_Holo_Light_Dialog);

        categoryDialog = new AlertDialog.Builder(context).setTitle(LocalizationManager.getString("select_scan_category")).setCancelable(true)
                .setSingleChoiceItems(options, -1, (dialog, which) -> {
                    onCategoryChosen(values, dialog, which);
                })
                .setPositiveButton(LocalizationManager.getString("ok"), (dialog, which) -> {
                    onCategoryConfirmed(actionMode, dialog, which);
                })
                .setNegativeButton(LocalizationManager.getString("cancel"), (dialog, which) -> {
                    dismissCategoryDialog(dialog, which);
                }).create();

        if(categoryDialog != null && !categoryDialog.isShowing())
            if(!((Activity)this.context).isFinishing()) categoryDialog.show();
    }

    private void onCategoryChosen(String[] values, DialogInterface dialog, int which) {
        String chosenCategory = values[which];
        selectedCategory = chosenCategory;
    }

    /**
     * Applies the last recorded category to every selected scan, then finishes the mode, which
     * clears the selection.
     */
    private void onCategoryConfirmed(ActionMode actionMode, DialogInterface dialog, int which) {
        dialog.dismiss();
        adapter.changeCategoryOfSelected(selectedCategory);
        actionMode.finish();
    }

    private void dismissCategoryDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Fills the localized count template with the selected count, so 3 checked rows give the
     * template formatted with 3. When the count is zero it shows the no-item text instead.
     */
    public void setTitle(ActionMode mode) {
        if(mode == null) return;

        final boolean isActionPerformable = adapter.getSelectedCount() > 0;
        String selectedItemsFormatString = LocalizationManager.getString("number_of_selected_items");
        String mTitle = String.format(selectedItemsFormatString, adapter.getSelectedCount());

        mode.setTitle(isActionPerformable ? mTitle : LocalizationManager.getString("no_item_selected"));
    }
}
