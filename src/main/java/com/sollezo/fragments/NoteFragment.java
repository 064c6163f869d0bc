/*
 * Edits the note attached to one item, identified by an entity alias and a uuid that
 * newNotesEditor packs into the arguments. onCreateView resolves them, loads any stored note from
 * NotesManager, and shows title and body together in the single visible body field. The save
 * action asks whether to save or discard and then goes back. The delete action, offered only when
 * the note has content, asks for confirmation before removing it. On save, the title is split back
 * off the text, and the note is stored, or removed when nothing is left. Each save and delete logs
 * an event before changing the store.
 */
package com.sollezo.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.favorites.Note;
import com.sollezo.favorites.NotesManager;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseFragment;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.ActionBarUtils;
import com.sollezo.widget.MegTextInputLayout;

import java.util.Locale;

public class NoteFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener {
	/**
	 * The argument keys for the item's uuid and its lowercased entity alias name.
	 */
	public static final String UUID = "uuid";
	public static final String ENTITY = "entity";
	private String body;
	private String title;
	private String uuid;
	/**
	 * Stays null when the fragment has no arguments, and is then passed as is to NotesManager and
	 * MeglinkUtils.
	 */
	private DatabaseEntityHelper.DatabaseEntityAliases entityAlias;
	
	public static BaseFragment newNotesEditor(final String uuid,final DatabaseEntityHelper.DatabaseEntityAliases entityAlias){
		final Bundle bundle = new Bundle();
		bundle.putString(NoteFragment.UUID, uuid);
		// Stores the enum name lowercased. onCreateView turns it back into an alias through
		// resolveToDatabaseEntity.
		bundle.putString(ENTITY, entityAlias.name().toLowerCase(Locale.getDefault()));
		
		final NoteFragment dialog = new NoteFragment();
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		// A note with neither title nor body counts as new, so the body field takes focus and the
		// keyboard opens. onStart runs after onCreateView, so the view exists here.
		final boolean bodyIsEmpty = TextUtils.isEmpty(title) && TextUtils.isEmpty(body);
		if(bodyIsEmpty){
			focusBodyAndShowKeyboard();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = View.inflate(getActivity(), R.layout.notes_fragment, null);

		setHasOptionsMenu(true);

		if(getArguments() != null){
			uuid = getArguments().getString(UUID);
			entityAlias = DatabaseEntityHelper.resolveToDatabaseEntity(getArguments().getString(ENTITY));
		}
		// On API 19 and above, the content is padded down by the status bar height.
		if (Build.VERSION.SDK_INT >= 19)
			view.setPadding(0,ActionBarUtils.getStatusBarHeight(getActivity()),0,0);
		Note currentNote = NotesManager.getInstance(getActivity()).getNoteForItem(entityAlias, uuid);

		// Stored values are read only while the body field is empty, so a body the fragment
		// already holds is not replaced.
		if(TextUtils.isEmpty(body) && currentNote != null){
			title = currentNote.getTitle();
			body = currentNote.getBody();
		}


		MegTextInputLayout inputLayout = (MegTextInputLayout)view.findViewById(R.id.edt_note_title_layout);
		inputLayout.setHint(LocalizationManager.getString("note_title_placeholder"));
		// The title input stays hidden, because the title is shown at the top of the body field.
		inputLayout.setVisibility(View.GONE);
		inputLayout = (MegTextInputLayout)view.findViewById(R.id.edt_note_body_layout);
		inputLayout.setHint(LocalizationManager.getString("note_placeholder"));


		final EditText bodyEditText = (EditText)view.findViewById(R.id.edt_note_body);
		bodyEditText.clearFocus();

		// the title is shown above the body in the same field; a note without a body (one with
		// only a title) shows no "null" under it
		String text = body != null ? body : "";
		if(!TextUtils.isEmpty(title)){
			text =title + "\n\n" + text;
		}

		bodyEditText.setText(text);
		bodyEditText.setOnKeyListener(this);

		final EditText titleEditText = (EditText)view.findViewById(R.id.edt_note_title);
		// This hidden field still holds the stored title, and saveNote uses it to find and strip
		// that title from the body text.
		titleEditText.setText(title);
		titleEditText.setOnKeyListener(this);
		titleEditText.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action bar title is cleared and the drawer indicator turned off while the editor is
		// shown.
		getActivity().setTitle("");

		
		configureDrawerIndicatorVisibility(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// The menu item with the edit_query id is the save action added in onCreateOptionsMenu.
		if (item.getItemId() == R.id.edit_query) {
			showSaveDialog();
		} else if(item.getItemId() == R.id.delete){
			showDeleteDialog();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// On back key-up the keyboard is hidden first, then the base class decides whether the key
		// is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if(getView() != null){
				hideKeyBoard(getView().getWindowToken());
			}
		}
		return super.onKey(v, keyCode, event);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		menu.add(0, R.id.edit_query, 0, LocalizationManager.getString("save"))
		.setIcon(ActionBarUtils.getMenuIconWithFilter(getActivity(), getResources(), R.drawable.action_done, getResources().getColor(android.R.color.white)))
		.setTitle(LocalizationManager.getString("save"))
		.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Delete is offered only if the note had a title or body when the menu was built.
		if(!TextUtils.isEmpty(body) || !TextUtils.isEmpty(title)){
			menu.add(1, R.id.delete, 1, LocalizationManager.getString("settings_delete_button"))
			.setIcon(ActionBarUtils.getMenuIconWithFilter(getActivity(), getResources(), R.drawable.action_delete, getResources().getColor(android.R.color.white)))
			.setTitle(LocalizationManager.getString("settings_delete_button"))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	public void onClick(View v) {
		// Handles edit, save and delete views by id. Edit switches to edit mode and opens the
		// keyboard on the body.
		if (v.getId() == R.id.delete) {
			showDeleteDialog();
		} else if (v.getId() == R.id.edit) {
			showEditMode();
			focusBodyAndShowKeyboard();

		} else if (v.getId() == R.id.save) {
			showSaveDialog();
		}
	}

	@Override
    public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus){
                    showEditMode();
            }
    }

	/**
	 * A value of 1 shows the save-or-discard dialog and 2 the delete confirmation. Any other value
	 * shows nothing.
	 */
	private void showDialog(int which) {

		if(getActivity() == null){
			return;
		}

		if (which == 1) {
			final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog))
			.setMessage(LocalizationManager.getString("save_before_exit"))
			.setPositiveButton(LocalizationManager.getString("save"), (dialog1, which1) -> {
                saveAndExit(dialog1, which1);
			})
			.setNegativeButton(LocalizationManager.getString("discard"), (dialog1, which1) -> {
                discardAndExit(dialog1, which1);
			})
			.create();


			// The dialog is shown only while the activity is present and not finishing.
			if (dialog != null && !dialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
				dialog.show();
			}
		} else if (which == 2) {
			final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog))
			.setMessage(LocalizationManager.getString("settings_delete_mynotes_alert_title"))
			.setPositiveButton(LocalizationManager.getString("yes"), (dialog1, which1) -> {
                deleteNote(dialog1, which1);
			})
			.setNegativeButton(LocalizationManager.getString("no"), (dialog1, which1) -> {
                doNothing(dialog1, which1);
			})
			.create();

			if (dialog != null && !dialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
				dialog.show();
			}
		}
	}
	/**
	 * Has an empty body: the dialog closes on the button press and the note is left unchanged.
	 */
	private static void doNothing(final DialogInterface dialog, final int whichButton) {
	}
	private void saveAndExit(final DialogInterface dialog, final int whichButton) {
		saveNote();
		// Saving happens before the back press, so the note is stored before the editor leaves.
		getActivity().onBackPressed();
	}

	private void discardAndExit(final DialogInterface dialog, final int whichButton) {
		if(getView() != null){
			hideKeyBoard(getView().getWindowToken());
		}
		getActivity().onBackPressed();
	}

	private void deleteNote(final DialogInterface dialog, final int whichButton) {
		if(getView() != null){
			hideKeyBoard(getView().getWindowToken());
		}

		// The logged event carries the fragment's own meglink (or null) as its source and the
		// item's detail-view meglink as its target.
		final String link = MeglinkUtils.getDetailViewMeglink(entityAlias, uuid);
		LoggingUtils.logEvent(getActivity(),
				getMegLink()==null?null:getMegLink().getLink(),
						"my_plan",
						"delete_note",
						link);

		NotesManager.getInstance(getActivity()).removeNoteForItem(entityAlias, uuid, true);
		getActivity().onBackPressed();
	}

	private void saveNote() {
		// The event is logged before the view check, so it is recorded even when nothing gets
		// saved.
		final String link = MeglinkUtils.getDetailViewMeglink(entityAlias, uuid);
		LoggingUtils.logEvent(getActivity(),
                getMegLink() == null ? null : getMegLink().getLink(),
                "my_plan",
                "save_note",
                link);


		if(getView() == null){
			return;
		}

		final EditText title = (EditText) getView().findViewById(R.id.edt_note_title);
		final EditText body = (EditText) getView().findViewById(R.id.edt_note_body);

		hideKeyBoard(body.getWindowToken());

		// The title view may be missing, which gives a null title and skips the prefix handling.
		String titleString = title != null ? title.getText().toString() : null;
		String bodyString = body.getText().toString();
		// The body field shows the title above the body (onCreateView). A title still on top is
		// taken off again, so it is not saved into the body once more on every save; a title the
		// user changed there is part of the text, which is then the whole note.
		if (!TextUtils.isEmpty(titleString)) {
			// With title "Trip" and text "Trip\n\nBring passport" (20 chars), substring(min(20,
			// 6)) leaves "Bring passport". With text "Trip" alone, min(4, 6) leaves "", which
			// avoids an index error.
			if (bodyString.equals(titleString) || bodyString.startsWith(titleString + "\n\n")) {
				bodyString = bodyString.substring(Math.min(bodyString.length(), titleString.length() + 2));
			} else {
				titleString = "";
			}
		}

		// If both parts are empty, the note is removed rather than stored empty. Otherwise it is
		// stored with the current time in milliseconds.
		if(bodyString.length() > 0 || (titleString != null && titleString.length() > 0)){
			NotesManager.getInstance(getActivity()).addNoteForItem(entityAlias, uuid, titleString, bodyString,System.currentTimeMillis(), true);
		} else {
			NotesManager.getInstance(getActivity()).removeNoteForItem(entityAlias, uuid, true);
		}
	}

	private void showSaveDialog() {
		if(getView() != null){
			hideKeyBoard(getView().getWindowToken());
		}

		// The keyboard is hidden first so it does not cover the dialog.
		showDialog(1);
	}


	private void showDeleteDialog() {
		if(getView() != null){
			hideKeyBoard(getView().getWindowToken());
		}
		showDialog(2);
	}

	/**
	 * Switches the buttons to editing: edit and delete are hidden and save is shown.
	 */
	private void showEditMode() {
		if(getView() == null){
			return;
		}
		getView().findViewById(R.id.edit).setVisibility(View.GONE);
		getView().findViewById(R.id.delete).setVisibility(View.GONE);
		getView().findViewById(R.id.save).setVisibility(View.VISIBLE);
	}

	private void focusBodyAndShowKeyboard(){
		if(getView() == null){
			return;
		}

		EditText bodyEditText = (EditText)getView().findViewById(R.id.edt_note_body);
		// Focus goes to the body field, which shows the title too, and the keyboard is requested for it.
		bodyEditText.requestFocus();
		// The keyboard is requested for the same field that just took focus.
		showKeyBoard(bodyEditText);
	}

}
