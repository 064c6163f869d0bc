/*
 * Builds list adapters for the app's database entities. adapterForId maps an entity alias to the
 * cursor columns to show, the row views they fill, a layout, and a ListQueryProvider holding join,
 * projection, filter, sort, grouping and section settings. It then attaches that provider to the
 * adapter. Most aliases get a plain CustomSimpleCursorAdapter, while some get subclasses whose
 * getView fills rows by hand. The other factories build detail, filter-spinner and dialogue
 * adapters; only getLocationDialogueAdapter runs its query up front, and getBoothsDialogueAdapter
 * reuses the BOOTH setup with a caller's provider and cursor.
 */
package com.sollezo.adapters;

import static com.sollezo.database.DatabaseEntityHelper.getSortOrder;
import static com.sollezo.database.DatabaseEntityHelper.getTableName;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.database.generated.EntityColumns.LOCATION;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.main.OmniSearchUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.StylesAndThemesUtils;
import com.sollezo.utils.Utils;

public class AdapterFactory {

	/**
	 * Returns a configured adapter for one entity alias. Each case fills from and to, which pair
	 * by position, so from[i] feeds the view with id to[i]. A case either sets a styleable index
	 * in listLayoutResourceToUse or builds the adapter itself. The flags chosen in the switch and
	 * the query provider are applied after it, so they reach custom adapters as well.
	 */
	public static CustomSimpleCursorAdapter adapterForId(Activity activity, DatabaseEntityAliases entityAlias) {
		ListQueryProvider queryProvider = new ListQueryProvider();
		queryProvider.entity = entityAlias;
		// These are the default search columns for the alias; PERSON and SPEAKER replace them
		// below.
		queryProvider.filterColumns = OmniSearchUtils.getFilterColumnsForEntity(entityAlias);
		String[] from = null;
		int[] to = null;
		
		// Holds a SollezoAppList styleable index, not a layout id, until it is resolved through
		// StylesAndThemesUtils.getAppListResourceId. It stays 0 for aliases that have no case.
		int listLayoutResourceToUse = 0;
		
		// Defaults for the flags applied to every adapter after the switch; only DOCUMENT,
		// SESSION, MORE_TAB and NODE assign them.
		boolean isDocument = false;
		boolean showStarInList = true;
		boolean isMoreTabIconEnabled = false;
		boolean isLocationListItem = false;
		
		CustomSimpleCursorAdapter adapter = null;
		
		switch (entityAlias) {
		case SESSION_LOCATION:
			from = new String[] {
					LOCATION.ROW_TOP
			};
			
			to = new int[] {
					R.id.rowTitle,
			};
			
			String locationTable = getTableName(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION);
			String sessionTable = getTableName(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
			// Limits locations to those referenced by a session's location column. With table
			// names L and S the clause reads " join S on S.<location column>=L.<uuid column>".
			String join = " join " + sessionTable + " on " + sessionTable + "." + EntityColumns.SESSION.LOCATION + "=" +
					locationTable + "." + LOCATION.UUID;
			
			queryProvider.join = join;
			queryProvider.entity = entityAlias;
			// Uses a fixed layout, so listLayoutResourceToUse stays 0 and is never resolved for
			// this case.
			adapter = adapterForSessionLocations(activity, from, to);
			
			break;
		case BOOTH_LOCATION:
			from = new String[] {
					LOCATION.ROW_TOP,
					EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER
			};
			
			to = new int[] {
					R.id.rowTitle,
					R.id.rowBottom,
			};
			
			String locationTable1 = getTableName(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION);
			String boothLocationTable = getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
			// Joins each booth location row to its location so that LOCATION.ROW_TOP is available
			// beside the booth number.
			String join1 = " join " + locationTable1 + " on " + boothLocationTable + "." + EntityColumns.BOOTH_LOCATION.LOCATION + "=" +
					locationTable1 + "." + LOCATION.UUID;
			
			queryProvider.entity = entityAlias;
			queryProvider.join = join1;
			
			adapter = adapterForBoothLocations(activity, from, to);
			
			break;
		case PERSON:
		case SPEAKER:
			// SPEAKER falls through to share the person layout, the columns and the PERSON sort
			// order.
			listLayoutResourceToUse = R.styleable.SollezoAppList_PersonListLayout;
			
			from = new String[] {
					EntityColumns.ROW_TOP,
					EntityColumns.POSITION
			};
			to = new int[] {
					R.id.rowTitle,
					R.id.rowBottom
			};
			
			// Replaces the default filter columns so a search matches name, position, title or
			// company.
			queryProvider.filterColumns = new String[] {EntityColumns.FULL_NAME, EntityColumns.POSITION, EntityColumns.TITLE, EntityColumns.COMPANY};
			queryProvider.sortOrder = getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.PERSON);	
			break;
		case MAP:
			listLayoutResourceToUse = R.styleable.SollezoAppList_LocationListLayout;
			
			from = new String[] {
					EntityColumns.ROW_TOP
				};
			
			to = new int[] {
					R.id.rowTitle
			};
			
			// Keeps only rows whose display-as-map column equals 1.
			queryProvider.query = EntityColumns.DISPLAY_AS_MAP +"=1";
			
			break;
		case DOCUMENT:
			listLayoutResourceToUse = R.styleable.SollezoAppList_DocumentListLayout;
			from = new String[] {
					EntityColumns.DOCUMENT.ROW_TOP
				};
			
			to = new int[] {
					R.id.rowTitle
				};
			
			queryProvider.sortOrder = getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);		
			// Passed to setIsDocument after the switch.
			isDocument = true;
			break;
		case TRACK:
			from = new String[] {
					EntityColumns.TRACK.TITLE
				};
			
			queryProvider.sortOrder = getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.TRACK);
			to = new int[] {
					R.id.rowTitle,
				};
			
			
			// queryProvider.entity is still TRACK here from the start of the method, so the
			// projection selects every column of the track table, including the color column that
			// adapterForTracks reads per row.
			String table = DatabaseEntityHelper.getTableName(queryProvider.entity);
			queryProvider.projection =  new String[] {table+ ".*"};

			adapter = adapterForTracks(activity, from, to);
			break;
		case BRAND:
			listLayoutResourceToUse = R.styleable.SollezoAppList_BrandListLayout;
			from = new String[] {
				EntityColumns.BRAND.TITLE
			};
			
			to = new int[] {
				R.id.rowTitle,
			};
			
			break;
		case PRODUCT:
			listLayoutResourceToUse = R.styleable.SollezoAppList_ProductListLayout;

			from = new String[] {
					EntityColumns.TITLE
				};

			to = new int[] {
					R.id.rowTitle
				};
			
			queryProvider.sortOrder = getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);		

			break;			
		case RELATED_MODERATORS:
			
			// Resolved here rather than after the switch, because this case builds its own adapter
			// and so skips the fallback that would resolve it.
			listLayoutResourceToUse = StylesAndThemesUtils.getAppListResourceId(activity, R.styleable.SollezoAppList_PersonListLayout);
			
			from = new String[] {
					EntityColumns.ROW_TOP, EntityColumns.POSITION
				};
			to = new int[] {
					R.id.rowTitle,
					R.id.rowBottom,
				};
			
			String moderatorTable = getTableName(DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR);
			String personTable = getTableName(DatabaseEntityHelper.DatabaseEntityAliases.PERSON);
			
			// Reuses the join variable declared in SESSION_LOCATION; all cases of a Java switch
			// share one scope, and the variable is assigned fresh here.
			join = " join " + moderatorTable + " on " + personTable + "." + EntityColumns.UUID + "=" + moderatorTable + "." + EntityColumns.PERSON;
			
			queryProvider.join = join;
			
			// Every column is qualified with its table because both tables are joined. The full
			// name is aliased as ROW_TOP so the from mapping finds it.
			queryProvider.projection = new String[] {
					personTable+"." + EntityColumns.POSITION,
					personTable+"." + EntityColumns._ID,
					personTable+"." + EntityColumns.UUID,
					personTable+"." + EntityColumns.MEG_TABLE_IMAGE_FULL_URL,
					personTable+"." + EntityColumns.FULL_NAME + " as " + EntityColumns.ROW_TOP,
					moderatorTable+"." + EntityColumns.CATEGORY,
				};
			
			queryProvider.sectionColumnName = EntityColumns.CATEGORY;
			
			// SQL IS NOT also keeps rows whose category is null, which != would drop.
			queryProvider.query = EntityColumns.CATEGORY + " is not 'organizer'";
			
			adapter = new CustomSimpleCursorAdapter(activity, listLayoutResourceToUse, null, from, to) {
				
				@Override
				public String convertSectionValue(String text) {
					// Section headers show the localized text for the raw category value before
					// the base formatting runs.
					text = LocalizationManager.getString(text);
					return super.convertSectionValue(text);
				}
			};

			break;
		case NODE:
			

			// Resolved at once because this case builds its own adapter and skips the fallback.
			listLayoutResourceToUse = StylesAndThemesUtils.getAppListResourceId(activity, R.styleable.SollezoAppList_LocationItemListLayout);
			
			from = new String[] {
					EntityColumns.NODE.LABEL
			};
			to = new int[] {
					R.id.rowTitle
				};
			
			queryProvider.entity = DatabaseEntityAliases.NODE;
			
			// Restricts nodes to entrances, so every row carries the same node type value.
			queryProvider.query = EntityColumns.NODE.NODE_TYPE + "='entrance'";
			
			queryProvider.sortOrder = EntityColumns.LABEL + " ASC";
			
			// Sets the single filterColumn field, not the filterColumns array filled from
			// OmniSearchUtils at the start.
			queryProvider.filterColumn = EntityColumns.LABEL;
			
			adapter = new CustomSimpleCursorAdapter(activity, listLayoutResourceToUse, null, from, to) {
				@Override
				public String convertSectionValue(String text) {
					// Ignores the raw value and always shows the localized entrances header,
					// matching the single node type the query allows.
					return LocalizationManager.getString("entrances");
				};
			};
			// Must be set before setDisplaySection, which receives this column name.
			queryProvider.sectionColumnName = EntityColumns.NODE.NODE_TYPE;
			adapter.setDisplaySection(true, queryProvider.sectionColumnName);
			isLocationListItem = true;
			break;
		case PRODUCT_SPECIAL:
			listLayoutResourceToUse = R.styleable.SollezoAppList_ProductSpecialListLayout;

			from = new String[] {
					EntityColumns.TITLE
				};

			to = new int[] {
					R.id.rowTitle
				};
			queryProvider.sortOrder = getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_SPECIAL);		

			break;
		case PRODUCT_CATEGORY:
			listLayoutResourceToUse = R.styleable.SollezoAppList_CategoryListLayout;
			
			queryProvider.sortOrder = getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY);		
			from = new String[] {
				EntityColumns.PRODUCT_CATEGORY.ROW_TOP
			};
			
			to = new int[] {
				R.id.rowTitle,
			};
			
			break;
		case EVENT_NEWS: {
			// Resolved immediately since the news adapter is built in this case and skips the
			// fallback.
			listLayoutResourceToUse = StylesAndThemesUtils.getAppListResourceId(activity, R.styleable.SollezoAppList_EventNewsListLayout);
			
			from = new String[] {
				EntityColumns.EVENT_NEWS.TITLE,
				EntityColumns.EVENT_NEWS.PUB_DATE
			};
			
			to = new int[] {
				R.id.rowTitle,
				R.id.rowTop
			};
			
			queryProvider.sectionColumnName = EntityColumns.EVENT_NEWS.PUB_DATE;
			// Sorts newest dates first and breaks ties by title, so rows with the same publication
			// date stay together under their date section header.
			queryProvider.sortOrder = EntityColumns.EVENT_NEWS.PUB_DATE + " DESC, " + EntityColumns.EVENT_NEWS.TITLE + " ASC";
			
			adapter = new EventNewsCustomSimpleCursorAdapter(activity, listLayoutResourceToUse, null, from, to);
			
			// The icon column is chosen from the event configuration each time an adapter is
			// built.
			if (CurrentEventConfigurationProvider.isNewsListIconsEnabled()) {
				adapter.setIconColumnName(EntityColumns.EVENT_NEWS.IMAGE_URL);
			} else {
				// Remove the icon column for News
				adapter.setIconColumnName(null);
			}
			
			adapter.setDisplaySection(true, queryProvider.sectionColumnName);
			break;
		}
		case EVENT_NEWS_ENCLOSURES:
			// Both mappings are empty because the enclosure getView fills every view itself from
			// the cursor.
			from = new String[] {};
			
			to = new int[] {};
			adapter = adapterForEnclosures(activity, from, to);
			adapter.setDetailSectionEntity(entityAlias);
			break;
		case BOOTH:
			listLayoutResourceToUse = R.styleable.SollezoAppList_BoothListLayout;
			from = new String[] {
					EntityColumns.ROW_TOP
			};
			to = new int[] {
					R.id.rowTitle
				};
			
			// Special case for Booths: they are joined with Tracks
			// The Columns of interest from Booth are the same
			// The Columns of interest from Tracks are: Track Name and Track Color
			String boothEntity = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH);
			String trackEntity = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.TRACK);
			
			// booth.* keeps every booth column, and the track's short title and color get the
			// separate names trackName and trackColor beside them.
			queryProvider.projection = new String[] {
					boothEntity + ".*",
					trackEntity + "." + EntityColumns.TRACK.SHORT_TITLE + " as trackName",
					trackEntity + "." + EntityColumns.TRACK.COLOR + " as trackColor"
			};
			
			// A left join keeps booths that have no track, leaving trackName and trackColor null
			// for them.
			queryProvider.join = "left join " + trackEntity  + " on " + trackEntity + ".uuid = " + boothEntity +  ".track_uuid";
			// Grouping by booth uuid yields one row per booth even if several track rows match.
			queryProvider.groupBy = boothEntity + "." + EntityColumns.UUID;
			queryProvider.sortOrder = getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);		
			break;
			
		case SESSION: {
			listLayoutResourceToUse = StylesAndThemesUtils.getAppListResourceId(activity, R.styleable.SollezoAppList_SessionListLayout);
			
			from = new String[] {
				EntityColumns.SESSION.ROW_TOP
			};
			to = new int[] {
				R.id.rowTitle
			};
			
			// Special case for Sessions: they are joined with Tracks
			// The Columns of interest from Session are the same
			// The Columns of interest from Tracks are: Track Name and Track Color
			String sessionEntity = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.SESSION);
			String trackEntity1 = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.TRACK);
			
			queryProvider.projection = new String[] {
				sessionEntity + ".*",
				trackEntity1 + "." + EntityColumns.TRACK.SHORT_TITLE + " as trackName",
				trackEntity1 + "." + EntityColumns.TRACK.COLOR + " as trackColor"
			};
			
			// Same left join as for booths, so sessions without a track still appear, with null
			// track columns.
			queryProvider.join = "left join " + trackEntity1  + " on " + trackEntity1 + "." + EntityColumns.UUID + " = " + sessionEntity +  "." + EntityColumns.TRACK_UUID;
			queryProvider.groupBy = sessionEntity + "." + EntityColumns.UUID;
			queryProvider.sortOrder = getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);		
			// Sections follow the session start time in its epoch form.
			queryProvider.sectionColumnName = EntityColumns.SESSION.START_TIME_EPOCH;
			
			// Only SESSION reads the star setting from the event configuration; every other case
			// here keeps the default true.
			showStarInList = CurrentEventConfigurationProvider.isShowStarInListEnabled();
			adapter = new SessionCustomSimpleCursorAdapter(activity, listLayoutResourceToUse, null, from, to);
			adapter.setDisplaySection(true, queryProvider.sectionColumnName);
			
			break;
		}
		case MORE_TAB:
			// MORE_TAB and LISTS reuse the booth list layout with only a title column.
			listLayoutResourceToUse = R.styleable.SollezoAppList_BoothListLayout;
			from = new String[] {
					EntityColumns.TITLE
			};
			to = new int[] {
					R.id.rowTitle
				};
			isMoreTabIconEnabled = true;
			break;
		case LISTS:
			listLayoutResourceToUse = R.styleable.SollezoAppList_BoothListLayout;
			from = new String[] {
					EntityColumns.TITLE
			};
			to = new int[] {
					R.id.rowTitle
				};
			break;
		}
		
		// Only the cases that left the adapter null pass through here. For them,
		// listLayoutResourceToUse still holds an SollezoAppList styleable index, so it is turned
		// into a layout id first. Cases that build their own adapter must resolve the index
		// themselves, as RELATED_MODERATORS, NODE, EVENT_NEWS and SESSION do.
		if(adapter == null) {
			listLayoutResourceToUse = StylesAndThemesUtils.getAppListResourceId(activity, listLayoutResourceToUse);
			adapter = new CustomSimpleCursorAdapter(activity, listLayoutResourceToUse, null, from, to);
		}
		
		// These run for fallback and custom adapters alike, using the per-case flag values chosen
		// in the switch.
		adapter.setIsDocument(isDocument);
		adapter.setStarInListEnabled(showStarInList);
		adapter.setIsLocationListItem(isLocationListItem);
		
		// Attaching the provider hands the adapter the join, projection, filters, sort, grouping
		// and section settings built above.
		adapter.setQueryProvider(queryProvider);
		adapter.setMoreTabIconEnabled(isMoreTabIconEnabled);
		
		return adapter;
	}

	/**
	 * Track rows use the tracks list layout and paint the trackColor view with each row's stored
	 * color integer.
	 */
	private static CustomSimpleCursorAdapter adapterForTracks(
			Activity activity, String[] from, int [] to) {
		
		int listLayoutResourceToUse = StylesAndThemesUtils.getAppListResourceId(activity, R.styleable.SollezoAppList_TracksListLayout);
		
		CustomSimpleCursorAdapter adapter = new CustomSimpleCursorAdapter(activity, listLayoutResourceToUse, null, from, to) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				convertView = super.getView(position, convertView, parent);
				View trackColor = convertView.findViewById(R.id.trackColor);
				Cursor cursor = (Cursor) this.getItem(position);
				// Skips painting when there is no open cursor row or when the layout has no
				// trackColor view.
				if(cursor != null && !cursor.isClosed() && trackColor != null) {
					trackColor.setBackgroundColor(cursor.getInt(cursor.getColumnIndex(EntityColumns.TRACK.COLOR)));
				}
				return convertView;
			}
		};
		
		return adapter;
	}
	
	/**
	 * Booth location rows use a fixed layout and show the location name and booth number together
	 * in the title view.
	 */
	private static CustomSimpleCursorAdapter adapterForBoothLocations(
			Activity activity, String[] from, int[] to) {
		
		int listLayoutResourceToUse = R.layout.km_detail_view_location_section_item;

		CustomSimpleCursorAdapter adapter = new CustomSimpleCursorAdapter(activity, listLayoutResourceToUse, null, from, to) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				convertView = super.getView(position, convertView, parent);
				View location_holder = convertView.findViewById(R.id.location_holder);
				Cursor cursor = (Cursor) this.getItem(position);
				if(cursor != null && !cursor.isClosed()) {
					// Both text views are hidden first because recycled row views keep the
					// previous row's visibility. Only the title is shown again, so rowBottom stays
					// hidden even though the booth number is mapped to it.
					TextView rowTitleView = (TextView) location_holder.findViewById(R.id.rowTitle);
					rowTitleView.setVisibility(View.GONE);
					
					TextView rowBottomView = (TextView) location_holder.findViewById(R.id.rowBottom);
					rowBottomView.setVisibility(View.GONE);
					
					// For example, a name "Hall A" and a number "12" give "Hall A / 12". With only
					// one present that one is shown, and with neither the title stays hidden.
					try {
						// if name and number are exists -> show both
						int indexOfRowTitle = cursor.getColumnIndex(EntityColumns.ROW_TOP);
						int indexOfNumber = cursor.getColumnIndex(EntityColumns.BOOTH_NUMBER);
						
						String resultString = null;
						String firstString = cursor.getString(indexOfRowTitle);
						String secondString = cursor.getString(indexOfNumber);
						
						if(!TextUtils.isEmpty(firstString) && !TextUtils.isEmpty(secondString)) {
							resultString = firstString.concat(" / ").concat(secondString);
						} 
						// if only name exists -> show name
						else if(!TextUtils.isEmpty(firstString) && TextUtils.isEmpty(secondString)){
							resultString = firstString;
						} 
						// if only number exists -> show number
						else if(TextUtils.isEmpty(firstString)  && !TextUtils.isEmpty(secondString)){
							resultString = secondString;
						}
						
						if(!TextUtils.isEmpty(resultString)) {
							rowTitleView.setText(resultString);
							rowTitleView.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					
					// The first row hides its divider and later rows show it, resetting state that
					// a recycled view may carry.
					if(position == 0) {
						View itemDivider = convertView.findViewById(R.id.item_divider);
						if(itemDivider != null) {
							convertView.findViewById(R.id.item_divider).setVisibility(View.GONE);
						}
					} else if(convertView.findViewById(R.id.item_divider) != null) {
						convertView.findViewById(R.id.item_divider).setVisibility(View.VISIBLE);
					}
				}
				return convertView;
			}
		};
		
		return adapter;
	}
	
	/**
	 * Session location rows show only the title, hidden when the location's ROW_TOP value is
	 * empty.
	 */
	private static CustomSimpleCursorAdapter adapterForSessionLocations(
			Activity activity, String[] from, int[] to) {
		
		int listLayoutResourceToUse = R.layout.km_detail_view_location_section_item;

		CustomSimpleCursorAdapter adapter = new CustomSimpleCursorAdapter(activity, listLayoutResourceToUse, null, from, to) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				convertView = super.getView(position, convertView, parent);
				View location_holder = convertView.findViewById(R.id.location_holder);
				Cursor cursor = (Cursor) this.getItem(position);
				if(cursor != null && !cursor.isClosed()) {
					
					TextView rowTitleView = (TextView) location_holder.findViewById(R.id.rowTitle);
					if(TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(EntityColumns.ROW_TOP)))) {
						rowTitleView.setVisibility(View.GONE);
					} else {
						rowTitleView.setVisibility(View.VISIBLE);
					}
				}
				
				// Runs even when the cursor is null or closed, so rowBottom is hidden on every
				// row.
				TextView rowBottomView = (TextView) location_holder.findViewById(R.id.rowBottom);
				rowBottomView.setVisibility(View.GONE);
				return convertView;
			}
		};
		
		return adapter;
	}

	/**
	 * Enclosure rows are bound entirely here: the shown name and format are the last parts of the
	 * stored file URL and file type, as split by Utils.splitAndGetLast. As in the other detail
	 * rows, the first row hides its divider.
	 */
	private static CustomSimpleCursorAdapter adapterForEnclosures(
			Activity activity, String[] from, int[] to) {
		
		int listLayoutResourceToUse = R.layout.km_detail_view_document_list_item;
		
		CustomSimpleCursorAdapter adapter = new CustomSimpleCursorAdapter(activity, listLayoutResourceToUse, null, from, to) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				convertView = super.getView(position, convertView, parent);
				Cursor enclosuresCursor = (Cursor) getItem(position);
				
				String itemString = enclosuresCursor.getString(enclosuresCursor.getColumnIndex(EntityColumns.EVENT_NEWS_ENCLOSURES.FILE_URL));
				
				String title = Utils.splitAndGetLast(itemString);
				
				TextView valueView = (TextView) convertView.findViewById(R.id.value);
				valueView.setText(title);
				
				ImageView document_icon = (ImageView) convertView.findViewById(R.id.document_icon);
				document_icon.setImageResource(R.drawable.action_download);
				// The download icon is tinted with the event's primary color on each bind.
				document_icon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
				
				itemString = enclosuresCursor.getString(enclosuresCursor.getColumnIndex(EntityColumns.EVENT_NEWS_ENCLOSURES.FILE_TYPE));
				itemString = Utils.splitAndGetLast(itemString);
				
				TextView fileFormatView = (TextView) convertView.findViewById(R.id.file_format);
				fileFormatView.setText(itemString);
				
				if(position == 0) {
					convertView.findViewById(R.id.item_divider).setVisibility(View.GONE);
				} else {
					convertView.findViewById(R.id.item_divider).setVisibility(View.VISIBLE);
				}
				
				return convertView;
			}
		};
			
		return adapter;
	}
	
	/**
	 * Spinner adapter for filter titles. Every getView restyles the row with the filter background
	 * color and the primary text color, so recycled rows always look the same. The context
	 * parameter is captured by the anonymous subclass.
	 */
	public static MEGArrayAdapter getArrayAdapterForFilterTitle(final Context context, int layoutId, String[] entitiesArray) {
		MEGArrayAdapter adapter = new MEGArrayAdapter(context, layoutId, R.id.spinner_text, entitiesArray) { 
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				
				convertView = super.getView(position, convertView, parent);
				convertView.setBackgroundColor(context.getResources().getColor(R.color.list_filter_background_color));
				
				TextView textView = (TextView) convertView.findViewById(R.id.spinner_text);
				textView.setTextColor(ColorUtils.getPrimaryColor());
				
				return convertView;
			};
		};
		
		return adapter;
	}

	/**
	 * Related-documents adapter with its own DOCUMENT query provider; it sets none of the list
	 * flags that adapterForId applies.
	 */
	public static CustomSimpleCursorAdapter getRelatedDocumentsKMAdapter(
			Context context) {

		int layout = R.layout.km_detail_view_document_list_item;
		
		String[] from = {
			EntityColumns.DOCUMENT.ROW_TOP
		};
		
		int[] to = {
			R.id.rowTitle
		};
		
		ListQueryProvider queryProvider = new ListQueryProvider();
		queryProvider.entity = DatabaseEntityAliases.DOCUMENT;
		queryProvider.sortOrder = getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);		
			
		CustomSimpleCursorAdapter adapter = new CustomSimpleCursorAdapter(context, layout, null, from, to) {		

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				convertView = super.getView(position, convertView, parent);

				Cursor filesCursor = (Cursor) getItem(position);
				// The document title goes into the value view rather than rowTitle, as in the
				// enclosure rows.
				String title = filesCursor.getString(filesCursor.getColumnIndex(EntityColumns.TITLE));

				TextView valueView = (TextView) convertView
						.findViewById(R.id.value);
				valueView.setText(title);

				ImageView document_icon = (ImageView) convertView
						.findViewById(R.id.document_icon);
				document_icon.setImageResource(R.drawable.action_download);
				document_icon.setColorFilter(CurrentEventConfigurationProvider
						.getEventPrimaryColor());

				// Unlike in the enclosure rows, the file type is shown as stored, without
				// splitting.
				String fileFormat = filesCursor.getString(filesCursor
						.getColumnIndex(EntityColumns.FILETYPE));

				TextView fileFormatView = (TextView) convertView
						.findViewById(R.id.file_format);
				fileFormatView.setText(fileFormat);

				if (position == 0) {
					convertView.findViewById(R.id.item_divider).setVisibility(
							View.GONE);
				} else {
					convertView.findViewById(R.id.item_divider).setVisibility(
							View.VISIBLE);
				}

				return convertView;
			}
		};
		
		adapter.setQueryProvider(queryProvider);
		return adapter;
	}
	
	/**
	 * Runs the provider's query at once and hands the resulting cursor to the adapter, whereas the
	 * other factories construct with a null cursor.
	 */
	public static CustomSimpleCursorAdapter getLocationDialogueAdapter(Context context,
			ListQueryProvider queryProvider) {
		
		Cursor cursor = DBQueriesProvider.getQueryForListQueryProvider(context, queryProvider, null, null).toCursor(context);
		int layoutResourceId = R.layout.list_item_common; 
		
		String[] from = new String[] {EntityColumns.ROW_TOP};
		int[] to = new int[] {R.id.rowTitle};
		
		CustomSimpleCursorAdapter adapter = new CustomSimpleCursorAdapter(context, layoutResourceId, cursor , from, to) {
			
			private void bindLocationRow(int position, View convertView) {
				// Lookup view for data population
				Cursor cursor = (Cursor) getItem(position);
	            TextView nameView = (TextView) convertView.findViewById(R.id.rowTitle);
				// Always writes the name and booth number as "name / number", for example "Hall A
				// / 12", without the empty checks used for booth location rows.
				nameView.setText(cursor.getString(cursor.getColumnIndex(EntityColumns.ROW_TOP)) +
						" / " +
						cursor.getString(cursor.getColumnIndex(EntityColumns.BOOTH_NUMBER)));
				nameView.setVisibility(View.VISIBLE);
			}
			
			@Override
		    public View getView(int position, View convertView, ViewGroup parent) {
				convertView = super.getView(position, convertView, parent);
		        // Populate the data into the template view using the data object
		        bindLocationRow(position, convertView);
		        return convertView;
		    }
		};

		adapter.setQueryProvider(queryProvider);
		adapter.setIsLocationListItem(true);
		adapter.setStarInListEnabled(false);
		
		return adapter;
	}

	/**
	 * Reuses the BOOTH configuration, then swaps in the caller's query provider and cursor and
	 * turns off location styling and stars. context must be an Activity, or the cast throws
	 * ClassCastException.
	 */
	public static CustomSimpleCursorAdapter getBoothsDialogueAdapter(Context context,
			ListQueryProvider queryProvider, Cursor cursor) {

		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId((Activity)context, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
		adapter.setQueryProvider(queryProvider);
		adapter.changeCursor(cursor);
		adapter.setIsLocationListItem(false);
		adapter.setStarInListEnabled(false);
		
		return adapter;
	}
}
