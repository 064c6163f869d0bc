/*
 * Runs the contextual action mode for a document list whose MultiAdapter holds one or two cursor
 * adapters, treated as a first and a last section. Checking a row maps its flat list position to a
 * document uuid and toggles it in the MultiAdapter, which holds the selection; the title is then
 * refreshed. Download, share and delete are handed to the EditDocumentsListener and close the
 * mode, while select all and deselect all keep it open. Starting the mode enables the adapter's
 * edit state and clears leftover selections; ending it disables edit state, clears the selection
 * and shows the fragment's navigation UI again.
 */
package com.sollezo.documents;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.MultiAdapter;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.interfaces.EditDocumentsListener;
import com.sollezo.listview.ListViewFragment;
import com.sollezo.main.BaseFragment;
import com.sollezo.utils.FragmentUtils;

/**
 * MultiChoiceModeListener that allows you to select multiple documents and delete them, download them or share them.
 */
public class DocumentsMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

	private Context context;
	private MultiAdapter adapter;
	/**
	 * Set only through setEditDocumentsListener; while it is null the action buttons just close
	 * the mode.
	 */
	private EditDocumentsListener listener;
	/**
	 * May be null; each use checks it first.
	 */
	private BaseFragment fragment;

	// --------- Constructor ----------

	/**
	 * Constructor of DocumentsMultiChoiceModeListener
	 *
	 * @param context Host context.
	 * @param fragment Fragment whose navigation UI is hidden while selecting.
	 * @param adapter MultiAdapter that will be linked with ListView
	 */
	public DocumentsMultiChoiceModeListener(Context context, BaseFragment fragment, MultiAdapter adapter) {
		this.context = context;
		this.adapter = adapter;
		this.fragment = fragment;
	}

	// --------- Callbacks ----------

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.documents_edit_mode, menu);

		// Set title
		mode.setTitle(LocalizationManager.getString("no_documents_selected"));

		// Set icon's color to white
		mode.getMenu().findItem(R.id.delete).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		mode.getMenu().findItem(R.id.download).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

		// Check Share Button Setting //
		mode.getMenu().findItem(R.id.share).setVisible(false);
		// Share starts hidden and is shown and tinted only when the event configuration enables
		// the share button.
		if (CurrentEventConfigurationProvider.isShowShareButtonEnabled()) {
			mode.getMenu().findItem(R.id.share).setVisible(true);
			mode.getMenu().findItem(R.id.share).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		}

		mode.getMenu().findItem(R.id.select_all).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		mode.getMenu().findItem(R.id.deselect_all).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

		// Enable edit state

		getMultiAdapter().setEditStateEnabled(true);

		// Remove Sub Container frame if visible
		FragmentUtils.removeSubContainerAndUpdateViews(context);

		// remove selected items if any selected
		if (getSelectedCount() > 0) setAllItemsSelected(false);

		// Returning true lets the framework create the action mode; false would abort it.
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		if (item.getItemId() == R.id.download) {

			// The listener runs before mode.finish because finishing calls onDestroyActionMode,
			// which clears the selected uuids, so the listener still sees the selection.
			if (listener != null) {
				listener.onDocumentAction(ListViewFragment.DocumentsAction.DOWNLOAD);
			}

			mode.finish();
		}
		else if (item.getItemId() == R.id.share) {

			if (listener != null) {
				listener.onDocumentAction(ListViewFragment.DocumentsAction.SHARE);
			}

			mode.finish();
		}
		else if (item.getItemId() == R.id.delete) {

			if (listener != null) {
				listener.onDocumentAction(ListViewFragment.DocumentsAction.DELETE);
			}

			mode.finish();
		}
		else if (item.getItemId() == R.id.select_all) {
			// Unlike the action buttons, select all keeps the mode open and only refreshes the
			// title.
			setAllItemsSelected(true);
			updateTitle(mode);

		}
		else if (item.getItemId() == R.id.deselect_all) {
			setAllItemsSelected(false);
			updateTitle(mode);
		}
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		if (getMultiAdapter() != null) {
			// Reset edit state //
			getMultiAdapter().setEditStateEnabled(false);
			// Clearing here means every way of leaving the mode, whether an action or Back, leaves
			// no selection behind.
			getMultiAdapter().removeSelectedItems();
		}

		if (fragment != null) {
			fragment.showNavigationUI(true);
		}
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

		if (fragment != null) fragment.hideNavigationUI();

		// The position spans both sections in order, so it is first turned into a uuid; the
		// selection is toggled rather than set from checked.
		getMultiAdapter().toggleSelectedItem(getUuidAt(position));
		updateTitle(mode);
	}

	/**
	 * Returns uuid of Document at position.
	 *
	 * @param position Position in the combined list.
	 * @return The uuid, or null if no item was found.
	 */
	private String getUuidAt(int position) {
		// Rows are taken to be the first section's items followed by the last section's, with no
		// extra rows between. Example: first has 3 items and last 5; position 4 is not below 3, so
		// item 4 - 3 = 1 of the last adapter is read.
		String uuid = null;
		CustomSimpleCursorAdapter firstAdapter = getFirstAdapter();
		CustomSimpleCursorAdapter lastAdapter = getLastAdapter();

		// With one adapter getFirstAdapter returns null, so this is the single section case and
		// the position is used as is.
		if (lastAdapter != null && firstAdapter == null) {
			// Single section listing needs no offset
			Cursor cursor = (Cursor)lastAdapter.getItem(position);
			if (cursor != null)
				uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
		}
		else if (lastAdapter == null && firstAdapter != null) {

			Cursor cursor = (Cursor)firstAdapter.getItem(position);
			if (cursor != null)
				uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
		}
		else if (lastAdapter != null) {

			// Get cursorAdapter from position //
			int sizeOfFirstAdapter = firstAdapter.getCount();

			if (position < sizeOfFirstAdapter) {
				Cursor cursor = (Cursor)firstAdapter.getItem(position);
				if (cursor != null)
					uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
			}
			else {
				Cursor cursor = (Cursor)lastAdapter.getItem(position - sizeOfFirstAdapter);
				if (cursor != null)
					uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
			}
		}
		return uuid;
	}

	// --------- Helpers ----------

	/**
	 * @return The MultiAdapter of the list.
	 */
	private MultiAdapter getMultiAdapter() {
		return adapter;
	}

	/**
	 * Selects all items of the last adapter, or deselects all items.
	 */
	private void setAllItemsSelected(boolean allSelected) {
		CustomSimpleCursorAdapter lastAdapter = getLastAdapter();

		// With no adapters even deselect all does nothing.
		if (lastAdapter == null) return;

		if (allSelected) {

			CustomSimpleCursorAdapter firstAdapter = getFirstAdapter();
			if (getMultiAdapter() == null) {
				return;
			}

			// Clearing first matters because toggling an already selected uuid would deselect it.
			getMultiAdapter().removeSelectedItems();

			int lastAdapterSize = lastAdapter.getCount();
			int firstAdapterSize = firstAdapter == null ? 0 : firstAdapter
					.getCount();

			// Only the last section is selected: with 3 first and 5 last items, i runs 3 to 7,
			// which getUuidAt maps to last items 0 to 4.
			for (int i = firstAdapterSize; i < lastAdapterSize + firstAdapterSize; i++) {
				getMultiAdapter().toggleSelectedItem(getUuidAt(i));

			}
		}
		else getMultiAdapter().removeSelectedItems();
	}

	private void updateTitle(ActionMode mode) {
		if (mode == null) return;

		CustomSimpleCursorAdapter lastAdapter = getLastAdapter();

		if (lastAdapter == null) return;

		String title;
		// Whether anything is selected comes from the MultiAdapter's uuid set, but the number
		// shown is the last adapter's own selected item count.
		int multiAdapterSelectedCount = getMultiAdapter().getSelectedUuidItems().size();
		boolean isSelected = multiAdapterSelectedCount > 0;
		int selectedCount = lastAdapter.getSelectedItems().size();
		title = String.format(LocalizationManager.getString("number_of_selected_items"), selectedCount);
		mode.setTitle(isSelected ? title : LocalizationManager.getString("no_item_selected"));
	}

	private int getSelectedCount() {

		if (getLastAdapter() == null) return 0;

		// Counts uuids across both sections, unlike the number in the title.
		return getMultiAdapter().getSelectedUuidItems().size();
	}

	/**
	 * @return The first CustomSimpleCursorAdapter when there are two sections, else null.
	 */
	private CustomSimpleCursorAdapter getFirstAdapter() {

		// Two adapters is the only case with a first section; zero, one or more than two give
		// null.
		if (getMultiAdapter() == null) {
			return null;
		}

		if (getMultiAdapter().getAdapters().size() == 0) {
			return null;
		}

		if (getMultiAdapter().getAdapters().size() == 1) {
			return null;
		}

		if (getMultiAdapter().getAdapters().size() == 2) {
			return (CustomSimpleCursorAdapter)getMultiAdapter().getAdapters()
					.get(0);
		}

		return null;
	}

	/**
	 * @return The last CustomSimpleCursorAdapter of the list.
	 */
	private CustomSimpleCursorAdapter getLastAdapter() {

		// One adapter counts as the last section, two give the second one, and more than two give
		// null, which every caller treats as having no adapters.
		if (getMultiAdapter() == null) {
			return null;
		}

		if (getMultiAdapter().getAdapters().size() == 0) {
			return null;
		}

		if (getMultiAdapter().getAdapters().size() == 1) {
			return (CustomSimpleCursorAdapter)getMultiAdapter().getAdapters()
					.get(0);
		}

		if (getMultiAdapter().getAdapters().size() == 2) {
			return (CustomSimpleCursorAdapter)getMultiAdapter().getAdapters()
					.get(1);
		}

		return null;
	}

	// --------- Public Methods ----------

	public void setEditDocumentsListener(EditDocumentsListener listener) {
		this.listener = listener;
	}

}
