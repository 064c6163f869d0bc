/*
 * Static helpers for list screens: LIKE fragments for free-text search, spinner adapters for
 * filter menus, and a parent condition for session queries. Each spinner adapter is a MultiAdapter
 * with fixed title entries first, then a cursor adapter created without a cursor whose rows are
 * styled in getView.
 */
package com.sollezo.listview;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.AdapterFactory;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.MultiAdapter;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.utils.ColorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ListViewFragmentUtils {

	public static int getSpinnerLayout(){
		return R.layout.action_bar_spinner_item;
	}

	/**
	 * Splits on single spaces and emits three fragments per word: lower case, upper case and as
	 * typed. For "Ab" the result is like '%ab%', like '%AB%', like '%Ab%'. Two adjacent spaces
	 * give an empty word and so a like '%%' fragment. The caller must put a column before each
	 * fragment.
	 */
	public static String[] getSearchQueriesArray(String searchText) {
		String[] array = searchText.split(" ");

		List<String> queryFilters = new ArrayList<String>();

		for(String filter : array) {
			queryFilters.add(" like '%" + escapeLiteral(filter.toLowerCase(Locale.getDefault())) + "%'");
			queryFilters.add(" like '%" + escapeLiteral(filter.toUpperCase(Locale.getDefault())) + "%'");
			queryFilters.add(" like '%" + escapeLiteral(filter) + "%'");
		}

		return queryFilters.toArray(new String[queryFilters.size()]);
	}

	/**
	 * Doubles single quotes so the word stays inside the quoted literal, e.g. O'Neil becomes
	 * O''Neil.
	 */
	private static String escapeLiteral(String value) {
		return value.replace("'", "''");
	}

	/** Begin Item spinner adapters **/

	public static MultiAdapter getTextMultiAdapter(Context c, String title) {
		// Returns an empty adapter when the title or its localized string is empty; otherwise the
		// adapter has one entry with the localized text.
		MultiAdapter adapter =  new MultiAdapter(c);

		if(TextUtils.isEmpty(title)){
			return adapter;
		}
		if(TextUtils.isEmpty(LocalizationManager.getString(title))){
			return adapter;
		}
		adapter.addAdapter(AdapterFactory.getArrayAdapterForFilterTitle(c, getSpinnerLayout(), new String[] {LocalizationManager.getString(title)}));

		return adapter;
	}

	public static MultiAdapter getTracksAdapter(final Context c, String title) {
		MultiAdapter multiadapter = new MultiAdapter(c);
		// Unlike getTextMultiAdapter, the title is used as given, without localization.
		multiadapter.addAdapter(AdapterFactory.getArrayAdapterForFilterTitle(c, getSpinnerLayout(), new String[] {title}));
		CustomSimpleCursorAdapter adapter =  new CustomSimpleCursorAdapter(c, getSpinnerLayout(), null, new String[] {EntityColumns.TRACK.TITLE}, new int[] { R.id.spinner_text}) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				view.setBackgroundColor(c.getResources().getColor(R.color.list_filter_background_color));

				Cursor item = (Cursor) getItem(position);

				if (item != null) {
					String text = item.getString(item.getColumnIndex(EntityColumns.TRACK.TITLE));

					final TextView tv = (TextView)view.findViewById(R.id.spinner_text);

					if(tv != null) {

						if(text != null) {
							tv.setText(text);
						}
						tv.setTextColor(ColorUtils.getPrimaryColor());
					}

					String trackColor = item.getString(item.getColumnIndex(EntityColumns.TRACK.COLOR));

					final View colorView = view.findViewById(R.id.spinnerColor);

					if(colorView != null) {

						// The track colour is parsed with Integer.parseInt, so it must be a
						// decimal integer string; any other value throws NumberFormatException.
						if(!TextUtils.isEmpty(trackColor)) {
							colorView.setVisibility(View.VISIBLE);
							view.findViewById(R.id.spinnerColorContainer).setVisibility(View.VISIBLE);
							colorView.setBackgroundColor(Integer.parseInt(trackColor));
						} else {

							colorView.setVisibility(View.GONE);
						}
					}
				}

				return view;
			}
		};
		multiadapter.addAdapter(adapter);
		return multiadapter;
	}

	public static MultiAdapter getBoothLocationsAdapter(final Context c, DatabaseEntityAliases entity) {
		MultiAdapter multiadapter = new MultiAdapter(c);

		multiadapter.addAdapter(AdapterFactory.getArrayAdapterForFilterTitle(c, getSpinnerLayout(), new String[] {LocalizationManager.getString("all_locations")}));
		// The extra "*" entry is offered only when DatabaseUtils reports rows without a location
		// for this entity.
		if (DatabaseUtils.hasEmptyLocations(c, entity)) {
			multiadapter.addAdapter(AdapterFactory.getArrayAdapterForFilterTitle(c, getSpinnerLayout(), new String[] {LocalizationManager.getString("*")}));
		}

		CustomSimpleCursorAdapter adapter =  new CustomSimpleCursorAdapter(c, getSpinnerLayout(), null , new String[] {EntityColumns.ROW_TOP}, new int[] { R.id.spinner_text}) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				view.setBackgroundColor(c.getResources().getColor(R.color.list_filter_background_color));

				Cursor item = (Cursor) getItem(position);

				if (item != null) {
					String text = item.getString(item.getColumnIndex(EntityColumns.ROW_TOP));

					final TextView tv = (TextView)view.findViewById(R.id.spinner_text);

					if(tv != null){

						if(text != null){
							tv.setText(text);
						}
						tv.setTextColor(ColorUtils.getPrimaryColor());
					}
				}

				// Locations carry no colour, so the swatch is hidden on every row, including
				// recycled views.
				final View colorView = view.findViewById(R.id.spinnerColor);

				if(colorView != null) {
					colorView.setVisibility(View.GONE);
				}

				return view;
			}
		};
		multiadapter.addAdapter(adapter);
		return multiadapter;
	}

	/** End Item spinner adapters **/

	public static String getSessionsQuery(String query, boolean onlySessions, boolean onlySubSessions) {
		// Chooses a parent condition from the two flags. Both true matches top-level and
		// sub-sessions, onlySessions alone gives parent is null, and onlySubSessions alone gives
		// parent is not null.
		String parentQuery = null;

		if(onlySubSessions && onlySessions) {
			// combine both toplevel and sub-sessions
			parentQuery = EntityColumns.SESSION.PARENT.concat(" is null ").concat(" or ").concat(EntityColumns.SESSION.PARENT).concat(" is not null ");
		} else if(!onlySubSessions && onlySessions) {
			// top-levels only
			parentQuery = EntityColumns.SESSION.PARENT.concat(" is null ");
		} else if(onlySubSessions && !onlySessions) {
			// sub-sessions only
			parentQuery = EntityColumns.SESSION.PARENT.concat(" is not null ");
		} else if(!onlySubSessions && !onlySessions) {
			// With both flags false, the condition requires parent to be null and not null at
			// once, so no row matches.
			parentQuery = EntityColumns.SESSION.PARENT.concat(" is null ").concat(" and ").concat(EntityColumns.SESSION.PARENT).concat(" is not null ");
		}

		if(!TextUtils.isEmpty(parentQuery)) {
			// Every branch sets parentQuery, so the condition is always added: query "a=1" with
			// top-level only becomes "a=1 AND (<parent> is null )", and an empty query returns the
			// condition alone.
			query = !TextUtils.isEmpty(query) ? query + " AND (" + parentQuery + ")" : parentQuery;
		}

		return query;
	}
}
