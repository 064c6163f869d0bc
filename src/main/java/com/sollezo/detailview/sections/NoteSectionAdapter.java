/*
 * Shows the user's note for the item identified by the adapter's Meglink, as one always-counted
 * row. The row is hidden unless a Meglink, a stored note and some note text all exist. The lookup
 * goes through the NotesManager instance, using the link's entity and UUID.
 */
package com.sollezo.detailview.sections;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.favorites.Note;
import com.sollezo.favorites.NotesManager;
import com.sollezo.meglinks.Meglink;

public class NoteSectionAdapter extends MegCursorAdapter {

	Context context;

	public NoteSectionAdapter(Context ctx) {
		super(ctx, R.layout.km_detail_view_note_section_layout, null, new String[] {}, new int[] {}, 0);
		this.context = ctx;

	}

	@Override
	public int getCount() {
		// Always one row; an item with no note gets a hidden view rather than zero rows.
		return 1;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {

		if (row == null) {
			row = View.inflate(context, R.layout.km_detail_view_note_section_layout, null);
		}

		// Hidden by default, so every early return below leaves an empty, invisible row.
		row.setVisibility(View.GONE);

		Meglink link = getMeglink();

		if (link == null) {
			return row;
		}

		DatabaseEntityHelper.DatabaseEntityAliases entity = link.getEntity();
		String uuid = link.getUuid();

		NotesManager notesManager = NotesManager.getInstance(context);

		Note note = notesManager.getNoteForItem(entity, uuid);

		if (note == null) {
			return row;
		}

		String title = note.getTitle();
		String text = note.getBody();

		// The title and body each get their own line when non-empty. For example, title "Agenda"
		// with an empty body gives "Agenda\n", and no title with no body leaves the row hidden.
		String noteContent = "";

		if (!TextUtils.isEmpty(title)) {
			noteContent = noteContent.concat(title).concat("\n");
		}
		if (!TextUtils.isEmpty(text)) {
			noteContent = noteContent.concat(text).concat("\n");
		}

		TextView textView = (TextView) row.findViewById(R.id.note_text);
		textView.setText(noteContent);

		if (!TextUtils.isEmpty(noteContent)) {
			row.setVisibility(View.VISIBLE);
		}

		return row;
	}

}
