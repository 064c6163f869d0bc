/*
 * Builds the list adapters for the sections of a detail screen, keyed by a section name and by the
 * entity and uuid of the starting meglink. createSectionAdapter sends the six session section
 * names to createRelatedSessionAdapter and every other name to createRelatedSectionAdapter. Most
 * related-list builders start from createEntityAdapter, which fetches a preset adapter from
 * AdapterFactory, sets the base query and sort order, and then lets the caller rewrite the query,
 * join or projection on the adapter's ListQueryProvider. The remaining factory methods build
 * fixed-layout sections such as header, description, buttons, notes and survey. Uuids are quoted
 * into hand-built SQL text through escapeSqlLiteral.
 */
package com.sollezo.detailview;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.sollezo.R;
import com.sollezo.adapters.AdapterFactory;
import com.sollezo.adapters.ContactDetailAdapter;
import com.sollezo.adapters.CustomSimpleCursorAdapter;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.database.generated.EntityColumns.BOOTH;
import com.sollezo.database.generated.EntityColumns.LOCATION;
import com.sollezo.database.generated.EntityColumns.PERSON;
import com.sollezo.detailview.sections.CategoryGridViewSectionAdapter;
import com.sollezo.detailview.sections.DateAndTimeSectionAdapter;
import com.sollezo.detailview.sections.DescriptionSectionAdapter;
import com.sollezo.detailview.sections.DescriptionWebSectionAdapter;
import com.sollezo.detailview.sections.HeaderSectionAdapter;
import com.sollezo.detailview.sections.NetworkingButtonSectionAdapter;
import com.sollezo.detailview.sections.NewsHeaderSectionAdapter;
import com.sollezo.detailview.sections.NoteSectionAdapter;
import com.sollezo.detailview.sections.OptInOutSectionAdapter;
import com.sollezo.detailview.sections.SingleButtonAdapter;
import com.sollezo.detailview.sections.SurveySectionAdapter;
import com.sollezo.detailview.sections.TagsSectionAdapter;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.meglinks.Meglink;
import com.sollezo.scan.database.Scan;

public class DetailViewSectionAdapterFactory {
	
	
	/**
	 * Names are matched case-insensitively. Each session name sets three flags (all sessions,
	 * preview sessions, sub-sessions only); for example "related_sub_preview_sessions" gives
	 * false, true, true. Any other name, including an unknown one, goes to
	 * createRelatedSectionAdapter.
	 */
	static MegCursorAdapter createSectionAdapter(Context context,
			String section, Meglink starterMeglink, String sectionColumnName) {
		if (section.equalsIgnoreCase("all_related_sessions")) {
			return createRelatedSessionAdapter(context, section, starterMeglink, true, false, false, sectionColumnName);
		}
		else if (section.equalsIgnoreCase("related_sessions")) {
			return createRelatedSessionAdapter(context, section, starterMeglink, false, false, false, sectionColumnName);
		}  
		else if (section.equalsIgnoreCase("related_sub_sessions")) {
			return createRelatedSessionAdapter(context, section, starterMeglink, false, false, true, sectionColumnName);
		}  
		else if (section.equalsIgnoreCase("all_related_preview_sessions")) {
				return createRelatedSessionAdapter(context, section, starterMeglink, true, true, false, sectionColumnName);
		}
		else if (section.equalsIgnoreCase("related_preview_sessions")) {
			return createRelatedSessionAdapter(context, section, starterMeglink, false, true, false, sectionColumnName);
		}
		else if (section.equalsIgnoreCase("related_sub_preview_sessions")) {
			return createRelatedSessionAdapter(context, section, starterMeglink, false, true, true, sectionColumnName);
		}		
		else {
			return createRelatedSectionAdapter(context, section, starterMeglink);
		}
	}

	
	/**
	 * Handles the non-session section names; a name matching none of the branches falls through to
	 * null, so callers must cope with a missing adapter.
	 */
	private static MegCursorAdapter createRelatedSectionAdapter(Context context,
			String section, Meglink starterMeglink) {
		
		
		if (section.equalsIgnoreCase("related_products")) {
			return createRelatedProductsAdapter(context);
		}
		else if (section.equalsIgnoreCase("related_contact_person")) {
			return createContactPersonAdapter(context, starterMeglink);
		}		
		else if (section.equalsIgnoreCase("related_parent_session")) {
			return createParentSessionAdapter(context, starterMeglink);
		} 
		else if (section.equalsIgnoreCase("related_brands")) {
				return createRelatedBrandsAdapter(context);
		} 
		else if (section.equalsIgnoreCase("related_documents")) {
			return createRelatedDocumentsAdapter(context);
		}
		
		else if (section.equalsIgnoreCase("related_categories")) {
			return createRelatedCategoriesAdapter(context, starterMeglink);
		}

		else if (section.equalsIgnoreCase("related_companies")) {
			return createRelatedBoothAdapter(context, starterMeglink);
		}

		else if (section.equalsIgnoreCase("related_people")) {
			return createRelatedModeratorsAdapter(context, starterMeglink);
		}		
		else if (section.equalsIgnoreCase("locations")) {
			return createLocationAdapter(context, starterMeglink);
		}
		else if (section.equalsIgnoreCase("news_enclosures")) {
			return createNewsEnclosuresAdapter(context);
		}
		return null;
	}

	/**
	 * Chooses the location alias from the starter's type: SESSION uses SESSION_LOCATION, while
	 * BOOTH and PRODUCT both use BOOTH_LOCATION. Any other starter type leaves the adapter null
	 * and it is returned as null. Switching on the entity throws NullPointerException if the
	 * meglink has no entity.
	 */
	private static CustomSimpleCursorAdapter createLocationAdapter(Context context, Meglink starterMeglink) {

		CustomSimpleCursorAdapter adapter = null;
		
		DatabaseEntityAliases type = starterMeglink.getEntity();
		
		DatabaseEntityAliases entity = null;
		
		switch (type) {
		case SESSION:
			entity = DatabaseEntityAliases.SESSION_LOCATION;
			adapter = createEntityAdapter(context, entity, null);
			adapter.setDetailSectionEntity(entity);
			break;
		case BOOTH:
			entity = DatabaseEntityAliases.BOOTH_LOCATION;
			adapter = createEntityAdapter(context, entity, null);
			adapter.setDetailSectionEntity(entity);
			break;
		case PRODUCT:
			entity = DatabaseEntityAliases.BOOTH_LOCATION;
			adapter = createEntityAdapter(context, entity, null);
			adapter.setDetailSectionEntity(entity);
			break;			

		default:
			break;
		}

		// Only an adapter built by one of the three cases gets the location list flag and the
		// starter meglink.
		if (adapter !=null ){
			adapter.setIsLocationListItem(true);
			// The footer's Navigate reads the starter's uuid from the meglink; the entity stays
			// the location's.
			adapter.setMeglink(starterMeglink);
			adapter.setDetailSectionEntity(entity);
		}
		return adapter;
	}

	/**
	 * Only a SESSION starter gets an adapter; every other type returns null. The list is of
	 * RELATED_MODERATORS rows, but tapping a row opens a PERSON detail.
	 */
	private static CustomSimpleCursorAdapter createRelatedModeratorsAdapter(Context context, Meglink starterMeglink) {
		CustomSimpleCursorAdapter adapter = null;

		DatabaseEntityAliases type = starterMeglink.getEntity();
		String uuid = starterMeglink.getUuid();
		
		switch (type) {
		case SESSION:
			// Filters on the moderator alias's session uuid column; with a uuid of A'B the clause
			// ends in = 'A''B' after escaping.
			String moderatorWhere = DatabaseEntityAliases.MODERATOR + "." + EntityColumns.SESSIONUUID + " = '"
					+ escapeSqlLiteral(uuid) + "'";
			adapter = createEntityAdapter(context, DatabaseEntityAliases.RELATED_MODERATORS, moderatorWhere);
			ListQueryProvider qp = adapter.getQueryProvider();
			// Section headers use the column name that the query provider already carries for this
			// entity.
			adapter.setDisplaySection(true, qp.sectionColumnName);			
			adapter.setDisplaySection(true, qp.sectionColumnName);
			adapter.setQueryProvider(qp);
			adapter.setDetailSectionEntity(DatabaseEntityAliases.PERSON);
			break;
			
		default:			
			break;
		}
		
		return adapter;
	}

	/**
	 * Builds a session list and then replaces its query with a filter chosen by the starter's
	 * type, plus a suffix from DetailViewSectionQueryFactory built from the three flags.
	 */
	private static CustomSimpleCursorAdapter createRelatedSessionAdapter(Context context, String section,
			Meglink starterMeglink, boolean doesIncludeAllSessions, boolean withPreviewSessions, boolean subSessionsOnly, String sectionColumnName) {
		
		DatabaseEntityAliases type = starterMeglink.getEntity();
		String uuid = starterMeglink.getUuid();
		
		CustomSimpleCursorAdapter adapter = createEntityAdapter(context, DatabaseEntityAliases.SESSION, null);

		// Preview sections are grouped by the column name passed in by the caller; non-preview
		// sections are grouped by session start time in epoch form.
		if (withPreviewSessions) {
			if (section.equalsIgnoreCase("all_related_preview_sessions") ||
					section.equalsIgnoreCase("related_preview_sessions") ||
					section.equalsIgnoreCase("related_sub_preview_sessions") 
					) {
				adapter.setDisplaySection(true, sectionColumnName);
			} else {
				adapter.setDisplaySection(false, null);
			}
		} else {				
			adapter.setDisplaySection(true, EntityColumns.SESSION.START_TIME_EPOCH);
		}
		adapter.setIsInDetailView();
		adapter.setIsSubSession(subSessionsOnly);
		
		
		ListQueryProvider qpr = adapter.getQueryProvider();
		// The suffix is appended verbatim with no separator after the type filter.
		String allRelatedWhereQuery = DetailViewSectionQueryFactory.getRelatedSessionQuery(doesIncludeAllSessions, withPreviewSessions, subSessionsOnly)	;
		// Starter types outside these cases leave the query at the null set by
		// createEntityAdapter, and the suffix is not applied.
		switch (type) {
		case BOOTH:
			// A booth starter lists sessions whose sponsor column equals the booth uuid exactly.
			qpr.query = EntityColumns.SESSION.SPONSORED_BY+ "='" + escapeSqlLiteral(uuid) + "'" + allRelatedWhereQuery ;
			break;
			
		case SESSION:
			// Session, person and location starters use a substring match, so a uuid such as S1
			// matches any stored value containing S1, including lists of several uuids.
			qpr.query = EntityColumns.SESSION.PARENT+ " like '%" + escapeSqlLiteral(uuid) + "%'" + allRelatedWhereQuery;
			break;
			
		case PERSON:
		case RELATED_MODERATORS:
			qpr.query = EntityColumns.SESSION.MODERATOR+ " like '%" + escapeSqlLiteral(uuid) + "%'" + allRelatedWhereQuery;
			break;

		case LOCATION:
		case SESSION_LOCATION:

			//show only sessions lead on locations that are not subsessions (except if this feature is explicitly enabled)
			boolean isShowSubsessionsInLocationsEnabled = CurrentEventConfigurationProvider.isShowSubsessionsInLocationEnabled();
			// With the setting off, a location uuid L1 gives the location column like '%L1%' and
			// the parent column is null, so only top-level sessions appear; with it on,
			// sub-sessions are included.
			if (isShowSubsessionsInLocationsEnabled) {
				qpr.query = EntityColumns.SESSION.LOCATION + " like '%" + escapeSqlLiteral(uuid) + "%'";
			} else {
				qpr.query = EntityColumns.SESSION.LOCATION + " like '%" + escapeSqlLiteral(uuid) + "%' and " + EntityColumns.SESSION.PARENT + " is null";
			}
			qpr.query = qpr.query  + allRelatedWhereQuery;
			
			break;
		default:
			break;
		}
		// Setting the provider back after its query was rewritten keeps the adapter's state in
		// step; star display follows the current event's configuration.
		adapter.setQueryProvider(qpr);
		adapter.setStarInListEnabled(CurrentEventConfigurationProvider.isShowStarInListEnabled());
		adapter.setDetailSectionEntity(DatabaseEntityAliases.SESSION);
		return adapter;
	}

	/**
	 * The starter uuid is escaped once up front and reused by both cases. Starters other than
	 * products, special products and sessions return null before the adapter is configured
	 * further.
	 */
	private static CustomSimpleCursorAdapter createRelatedBoothAdapter(Context context, Meglink starterMeglink) {
		DatabaseEntityAliases starterEntity = starterMeglink.getEntity();
		String starterUUId = escapeSqlLiteral(starterMeglink.getUuid());

		CustomSimpleCursorAdapter adapter = createEntityAdapter(context, DatabaseEntityAliases.BOOTH, null);
		ListQueryProvider qpr = adapter.getQueryProvider();
		switch (starterEntity) {			
		case PRODUCT:			
		case PRODUCT_SPECIAL:
			String trackTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.TRACK);
			String boothTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH);
			String productTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.PRODUCT);
					
			// The track join is a left join, so booths without a track still appear; the product
			// join is an inner join that keeps only booths referenced by a product's booth column.
			qpr.join = " left join " + trackTableName + " on "
					+ trackTableName + "." + EntityColumns.TRACK.UUID + " = " + boothTableName + "."
					+ BOOTH.TRACK_UUID + " join " + productTableName + " on "
					+ productTableName + "." + EntityColumns.PRODUCT.BOOTH + " = " + boothTableName + "."
					+ BOOTH.UUID;
			qpr.query = productTableName + "." + EntityColumns.PRODUCT.UUID+ " = '" + starterUUId + "'";
			break;
			
		case SESSION:
			// For a session starter the projection is cleared and the booth list is joined to
			// sessions by sponsor, then narrowed to the one session whose uuid matches the
			// starter.
			qpr.projection = null;
			qpr.join = " join " + DatabaseEntityAliases.SESSION + 
					   " on " + DatabaseEntityAliases.SESSION + "." + EntityColumns.SPONSORED_BY + 
					   " = " + DatabaseEntityAliases.BOOTH + "." + EntityColumns.UUID;
			qpr.query = DatabaseEntityAliases.SESSION + "." + EntityColumns.UUID + " = '" +starterUUId + "'";

			break;

		default:
			return null;
			
		}
		
		adapter.setQueryProvider(qpr);
		adapter.setDetailSectionEntity(DatabaseEntityAliases.BOOTH);
		return adapter;
	}

	/**
	 * Lists product categories whose booths column contains the starter uuid as a substring,
	 * whatever the starter's entity type.
	 */
	private static CustomSimpleCursorAdapter createRelatedCategoriesAdapter(Context context, Meglink starterMeglink) {

		String name = escapeSqlLiteral(starterMeglink.getUuid());
				
		String query = EntityColumns.BOOTHS+ " like '%" + name + "%'";			
		CustomSimpleCursorAdapter adapter = createEntityAdapter(context, DatabaseEntityAliases.PRODUCT_CATEGORY, query);
		
		
		adapter.setDetailSectionEntity(DatabaseEntityAliases.PRODUCT_CATEGORY);
		return adapter;
	}
	

	/**
	 * Uses the preset related-documents adapter from AdapterFactory unchanged apart from the
	 * document flag and the detail entity; no starter filter is added here.
	 */
	private static CustomSimpleCursorAdapter createRelatedDocumentsAdapter(Context context) {
		CustomSimpleCursorAdapter adapter = AdapterFactory.getRelatedDocumentsKMAdapter(context);
		adapter.setIsDocument(true);
		adapter.setDetailSectionEntity(DatabaseEntityAliases.DOCUMENT);
		return adapter;
	}

	/**
	 * The context is cast to Activity, so a non-Activity context throws ClassCastException here
	 * and in the other adapterForId calls.
	 */
	private static CustomSimpleCursorAdapter createRelatedBrandsAdapter(Context context) {
		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId((Activity) context,
				DatabaseEntityAliases.BRAND);
		adapter.setDetailSectionEntity(DatabaseEntityAliases.BRAND);
		return adapter;
		
	}
	
	/**
	 * Marks the news enclosure list as documents; no detail section entity is set on this adapter.
	 */
	private static CustomSimpleCursorAdapter createNewsEnclosuresAdapter(Context context) {
		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(
				(Activity) context, DatabaseEntityAliases.EVENT_NEWS_ENCLOSURES);
		adapter.setIsDocument(true);
		return adapter;
	}
	
	/**
	 * Queries the starter's own entity alias for the row whose uuid equals the starter uuid, with
	 * section headers turned off.
	 */
	private static CustomSimpleCursorAdapter createParentSessionAdapter(Context context, Meglink starterMeglink) {

		DatabaseEntityAliases entity = starterMeglink.getEntity();
		String uuid = starterMeglink.getUuid();
	
		// The alias is rendered through the enum's string form, so the clause reads alias.uuid
		// column = 'escaped uuid'.
		String parentWhere = entity + "." + EntityColumns.UUID + " = '" + escapeSqlLiteral(uuid) +"'";
		
		CustomSimpleCursorAdapter adapter = createEntityAdapter(context, entity, parentWhere);
		ListQueryProvider qpr = adapter.getQueryProvider();
		
		adapter.setDisplaySection(false, null);
		adapter.setQueryProvider(qpr);
		adapter.setDetailSectionEntity(entity);
		return adapter;
	}
	
	

	/**
	 * Only booth starters are handled; every other type returns null. The person list is joined to
	 * booths on the booth's contact person column, and the where clause keeps the single booth
	 * matching the starter uuid.
	 */
	private static CustomSimpleCursorAdapter createContactPersonAdapter(Context context,
			Meglink starterMeglink) {
		CustomSimpleCursorAdapter adapter = null;
		DatabaseEntityAliases type = starterMeglink.getEntity();
		String uuid = starterMeglink.getUuid();
		
		String where;
		ListQueryProvider qpr;
		switch (type) {

		case BOOTH:			
			where = DatabaseEntityAliases.BOOTH + "." + EntityColumns.UUID + " = '" + escapeSqlLiteral(uuid) + "'";
			adapter = createEntityAdapter(context, DatabaseEntityAliases.PERSON, where);

			qpr = adapter.getQueryProvider();
			// The join is written after createEntityAdapter because that call only sets the query
			// and sort order, not the join.
			qpr.join = " join " + DatabaseEntityAliases.BOOTH + "  on " + DatabaseEntityAliases.BOOTH + "."
					+ EntityColumns.CONTACT_PERSON + " = " + DatabaseEntityAliases.PERSON + "." + EntityColumns.UUID;

			adapter.setDisplaySection(true, qpr.sectionColumnName);
			adapter.setQueryProvider(qpr);
			adapter.setDetailSectionEntity(DatabaseEntityAliases.PERSON);

			break;
		default:
			return null;			
		}

		return adapter;
	}

	private static CustomSimpleCursorAdapter createRelatedProductsAdapter(Context context) {
		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId((Activity) context,
				DatabaseEntityAliases.PRODUCT);
		adapter.setDetailSectionEntity(DatabaseEntityAliases.PRODUCT);
		return adapter;

	}

	/**
	 * The empty column and view arrays mean no cursor column is bound by the base adapter; the
	 * content comes from the description string passed as the last argument.
	 */
	static DescriptionWebSectionAdapter createDescriptionWebSectionAdapter(Context context, String description, Cursor cursor, boolean showAsSubFragment) {
		DescriptionWebSectionAdapter adapter = new DescriptionWebSectionAdapter(context, R.layout.detail_view_section_description_web_item,
				cursor,
				new String[] {},
				new int[] {},
				0,
				description);
		adapter.setShowAsSubFragment(showAsSubFragment);		
		return adapter;
	}

	
	/**
	 * The description string is passed both as the single from entry bound to txtDescription and
	 * as the adapter's own description.
	 */
	static DescriptionSectionAdapter createDescriptionSectionAdapter(Context context, String description) {
		return new DescriptionSectionAdapter(context, R.layout.detail_view_section_description_item, null,
				new String[] { description }, new int[] { R.id.txtDescription }, 0, description);
	}
	
	/**
	 * The button text, image, type and sub-fragment flag are set after construction, since the
	 * constructor takes only the layout and empty bindings.
	 */
	static NetworkingButtonSectionAdapter createNetworkingButtonSectionAdapter(Context context,
			String description, String type,int imageID, boolean showAsSubFragment) {
		
		NetworkingButtonSectionAdapter adapter = new NetworkingButtonSectionAdapter(context, R.layout.single_button_section, null,
				new String[] {  },
				new int[] { },
				0
				);
		
		adapter.setButtonText(description);
		adapter.setImageID(imageID);
		adapter.setButtonType(type);
		adapter.setShowAsSubFragment(showAsSubFragment);
				
		return adapter;
	}
	
	
	
	static OptInOutSectionAdapter createOptInOutSectionAdapter(Context context) {
		
		return new OptInOutSectionAdapter(context, R.layout.detail_section_opt_out, null,
				new String[] { },
				new int[] { },
				0);	
	}
	
	
	static TagsSectionAdapter createTagsSectionAdapter(Context context) {
		return new TagsSectionAdapter(context, R.layout.detail_view_section_networking_tags, null,
				new String[] { "TAGS" }, new int[] { }, 0);
	}
	

	/**
	 * Builds the adapter with layout resource 0 and no bindings; the rows shown are decided by
	 * setContactDetailElements from the starter's entity type.
	 */
	public static ContactDetailAdapter getContactDetailsSection(Context context, Meglink starterMeglink) {
		ContactDetailAdapter adapter = new ContactDetailAdapter(context, 0, null,
				new String[] {  },
				new int[] { },
				0);
		adapter.setMeglink(starterMeglink);
		adapter.setContactDetailElements(starterMeglink.getEntity());
		return adapter;
	}
	
	 /**
	  * Shortcut for the header without a rounded image.
	  */
	 static HeaderSectionAdapter createHeaderSectionAdapter(Context context, Meglink starterMeglink) {
		 return getHeaderSection(context, starterMeglink, false);
	 }
	
	
	/**
	 * The from and to arrays are parallel: the value of column from[i] is bound to view to[i], so
	 * person types bind image, full name, position and company to four views. Entity types not
	 * listed keep empty arrays, so nothing is bound by column.
	 */
	public static HeaderSectionAdapter getHeaderSection(Context context, Meglink starterMeglink, boolean withRoundedImage) {
		int resource =  R.layout.km_detail_view_header_section_item;
	
		String[] from = new String[] {};
		int[] to = new int[] {};
		boolean imageEnabled = true;
		DatabaseEntityAliases entity = starterMeglink.getEntity();
		switch (entity) {
		
		case PRODUCT:
		case BOOTH:
			from = new String[] { EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL, EntityColumns.TITLE };
			to = new int[] { R.id.image, R.id.title };		
			break;
	
		case SESSION:
			from = new String[] { EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL, EntityColumns.TITLE };
			to = new int[] { R.id.image, R.id.title };
			break;
		case RELATED_MODERATORS:
		case PERSON:
		case MODERATOR:
		case PEOPLE:
		case SPEAKER:	
			from = new String[] { EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL, PERSON.FULL_NAME,
					PERSON.POSITION, 
					PERSON.COMPANY };
			to = new int[] { R.id.image, R.id.title, R.id.title_bottom, R.id.title_bottom2 };
			break;
		case LOCATION:
			from = new String[] { EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL, LOCATION.DETAIL_TITLE };
			to = new int[] { R.id.image, R.id.title };
			break;

		// Scan headers use literal column names, bind no image view and switch the image off, so
		// the four texts go to title and three bottom lines.
		case SCAN:
			from = new String[] { "full_name", "company_1",
					"company_2", "company_3" };
			to = new int[] { R.id.title, R.id.title_bottom, R.id.title_bottom2, R.id.title_bottom3 };
			imageEnabled = false;
			break;			
	
		// Attendee headers also use literal upper-case column names rather than EntityColumns
		// constants.
		case ATTENDEES:
			from = new String[] { "DETAIL_IMAGE_URL", "FULL_NAME",
					"POSITION", "COMPANY" };
			
			to = new int[] { R.id.image, R.id.title, R.id.title_bottom, R.id.title_bottom2 };
			break;
		case MORE_TAB:
			from = new String[] { EntityColumns.MORE_TAB.VALUE_FULL_URL, EntityColumns.TITLE };
			to = new int[] { R.id.image, R.id.title };
			break;
		default:
			break;
		}
		
		// Every header shares the same layout; only the bindings, meglink, entity, rounded-image
		// and image flags differ.
		HeaderSectionAdapter adapter = new HeaderSectionAdapter(context, resource, null,
				from, to, 0);
		adapter.setMeglink(starterMeglink);
		adapter.setWithRoundedImage(withRoundedImage);
		adapter.setEntity(entity);		
		adapter.setImageEnabled(imageEnabled);
		return adapter;
	}
	
	
	/**
	 * The button section has a blank layout and no bindings; its behaviour depends on the meglink
	 * set afterwards.
	 */
	public static SingleButtonAdapter getSingleButtonSection(Context context, Meglink starterMeglink) {
		int resource = R.layout.detail_view_section_blank_item;
		String[] from = new String[] { };
		int[] to = new int[] { };
		SingleButtonAdapter adapter = new SingleButtonAdapter(context, resource, null, from, to,
				0);
		adapter.setMeglink(starterMeglink);
		return adapter;
	}
	
	public static MegCursorAdapter getNoteSection(Context context, Meglink starterMeglink) {
		NoteSectionAdapter adapter = new NoteSectionAdapter(context);
		adapter.setMeglink(starterMeglink);
		return adapter;
	}

	/**
	 * The category grid is driven by the scan alone, with no meglink.
	 */
	public static MegCursorAdapter getCategoriesSection(Context context, Scan scan) {
		CategoryGridViewSectionAdapter adapter = new CategoryGridViewSectionAdapter(context, scan);
		return adapter;
	}

	/**
	 * Dates and times are not bound from columns; the adapter receives only the meglink after
	 * construction.
	 */
	static DateAndTimeSectionAdapter createDateAndTimeSectionAdapter(Context context, Meglink starterMeglink) {
		int resource = R.layout.km_detail_view_section_session_info_item;
		
		String[] from = new String[] {};
		int[] to = new int[] {};
	
		DateAndTimeSectionAdapter adapter = new DateAndTimeSectionAdapter(context, resource, null,
				from, to, 0);
		adapter.setMeglink(starterMeglink);
		
		return adapter;
	}
	
	
	static NewsHeaderSectionAdapter createNewsHeaderSectionAdapter(Context context, boolean showAsSubFragment) {
		return new NewsHeaderSectionAdapter(context, showAsSubFragment); 
	}
	
	
    /**
     * The description string is passed to setEntityColumn rather than shown as text, unlike the
     * networking button section that shares this layout.
     */
    static MegCursorAdapter  createSurveySectionAdapter(Context context, String description,int imageID, boolean showAsSubFragment) {
		SurveySectionAdapter adapter = new SurveySectionAdapter(context,
				R.layout.single_button_section,
				null,
				new String[] {},
				new int[] {},
				0
				);
		
		adapter.setShowAsSubFragment(showAsSubFragment);
		adapter.setEntityColumn(description);
		adapter.setImageID(imageID);
		
		return adapter;
	}


	
	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal; O'Neil becomes
	 * O''Neil. A null input returns null, which string concatenation then writes as the text null.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Shared starting point for the related lists: fetches the preset adapter for the type, marks
	 * it as shown in a detail view and overwrites its query, so passing null clears any preset
	 * filter.
	 */
	private static CustomSimpleCursorAdapter createEntityAdapter(Context context, DatabaseEntityAliases type, String query) {

		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId((Activity) context, type);
		adapter.setIsInDetailView();

		adapter.getQueryProvider().query = query;

		//set sort order
		if (DatabaseUtils.isSessionEntity(adapter.getQueryProvider().entity)) {
			adapter.getQueryProvider().sortOrder = DatabaseEntityHelper.getSessionSortByOrder();
		} else {
			adapter.getQueryProvider().sortOrder = DatabaseEntityHelper.getSortOrder(type);
		}


		return adapter;
	}	


}
