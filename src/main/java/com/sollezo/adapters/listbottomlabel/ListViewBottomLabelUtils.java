/*
 * Builds the row of small labels shown under a list or grid cell for a database entity.
 * configureRowBottomViewForEntity is the entry point: it clears the cell's row_bottom_layout, gets
 * the entity's ordered BottomLabel list from the event configuration, and for each label either
 * reads text from the entity cursor through getLabelText and its per-identifier readers, or, for
 * separated PEOPLE labels, runs a person lookup. Each non-empty text becomes a view from
 * createBottomLabelView, which adds the icon and, for DESCRIPTION and LOCATION, further styling
 * through applyLabelStyle. The two mapping helpers turn configuration names into identifiers and
 * identifiers into labels.
 */
package com.sollezo.adapters.listbottomlabel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DBQuery;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.HtmlUtils;
import com.sollezo.widget.HtmlToTextViewTagHandler;
import com.sollezo.widget.URLImageParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Utils for configuring the bottom label displayed in the views grid / list
 *
 */
public class ListViewBottomLabelUtils {
		
	/**
	 * Each constant selects one text reader in getLabelText and one icon in
	 * getBottomLabelFromString; its name() is also the string that
	 * getBottomLabelIdentifierFromString matches.
	 */
	public enum BottomLabelIdentifier
	{
		POSITION, COMPANY, EXHIBITOR, PEOPLE, TIME, LOCATION, DESCRIPTION, ROW_BOTTOM, COUNTRY
	}
	
	/** 
	 * Get BottomLabel object from its identifier
	 * 
	 * @param identifier
	 * @return
	 */
	public static BottomLabel getBottomLabelFromString(BottomLabelIdentifier identifier) {
		// A null identifier yields null instead of a label with a null identifier, whose toString
		// would fail.
		if(identifier == null) {
			return null;
		}
		BottomLabel bottomLabel = null;
		// Every enum constant has a branch below, so any non-null identifier gets a label and the
		// final null only remains for null input.
		if(identifier.equals(BottomLabelIdentifier.TIME)) {
			bottomLabel = new BottomLabel(BottomLabelIdentifier.TIME, R.drawable.list_icon_time);				
		}
		else if(identifier.equals(BottomLabelIdentifier.PEOPLE)) {
			bottomLabel = new BottomLabel(BottomLabelIdentifier.PEOPLE, R.drawable.list_icon_people);
		}
		else if(identifier.equals(BottomLabelIdentifier.LOCATION)) {
			bottomLabel = new BottomLabel(BottomLabelIdentifier.LOCATION, R.drawable.action_location);				
		}
		else if(identifier.equals(BottomLabelIdentifier.COMPANY)) {
			bottomLabel = new BottomLabel(BottomLabelIdentifier.COMPANY, R.drawable.list_icon_company);				
		}
		else if(identifier.equals(BottomLabelIdentifier.POSITION)) {
			bottomLabel = new BottomLabel(BottomLabelIdentifier.POSITION, R.drawable.list_icon_position);				
		}
        else if(identifier.equals(BottomLabelIdentifier.COUNTRY)) {
            // COUNTRY reuses the LOCATION icon rather than having its own drawable.
            bottomLabel = new BottomLabel(BottomLabelIdentifier.COUNTRY, R.drawable.action_location);
        }
		else if(identifier.equals(BottomLabelIdentifier.EXHIBITOR)) {
			bottomLabel = new BottomLabel(BottomLabelIdentifier.EXHIBITOR, R.drawable.list_icon_exhibitor);				
		}
		else if(identifier.equals(BottomLabelIdentifier.DESCRIPTION)) {
			// DESCRIPTION and ROW_BOTTOM use -1, which createBottomLabelView reads as no icon, so
			// these labels show text only.
			bottomLabel = new BottomLabel(BottomLabelIdentifier.DESCRIPTION, -1);				
		}
		else if(identifier.equals(BottomLabelIdentifier.ROW_BOTTOM)) {
			bottomLabel = new BottomLabel(BottomLabelIdentifier.ROW_BOTTOM, -1);				
		}
		
		return bottomLabel;
	}
	
	/**
	 * Get the BottomLabelIdentifier from its string name
	 * 
	 * @param labelIdentifier
	 * @return
	 */
	public static BottomLabelIdentifier getBottomLabelIdentifierFromString(String labelIdentifier) {
		if ( labelIdentifier == null ) {
			return null;
		}
		BottomLabelIdentifier identifier = null;
		// The comparison ignores case, so "time", "Time" and "TIME" all give TIME; a string
		// matching no constant returns null, where Enum.valueOf would throw instead.
		if ( labelIdentifier.equalsIgnoreCase( BottomLabelIdentifier.TIME.name()) ) {
			identifier = BottomLabelIdentifier.TIME;
		}
		else if ( labelIdentifier.equalsIgnoreCase( BottomLabelIdentifier.PEOPLE.name()) ) {
			identifier = BottomLabelIdentifier.PEOPLE;
		}
		else if ( labelIdentifier.equalsIgnoreCase( BottomLabelIdentifier.LOCATION.name()) ) {
			identifier = BottomLabelIdentifier.LOCATION;
		}
		else if ( labelIdentifier.equalsIgnoreCase( BottomLabelIdentifier.COMPANY.name()) ) {
			identifier = BottomLabelIdentifier.COMPANY;
		}
		else if ( labelIdentifier.equalsIgnoreCase( BottomLabelIdentifier.POSITION.name()) ) {
			identifier = BottomLabelIdentifier.POSITION;
		}
        else if ( labelIdentifier.equalsIgnoreCase( BottomLabelIdentifier.COUNTRY.name()) ) {
            identifier = BottomLabelIdentifier.COUNTRY;
        }
		else if ( labelIdentifier.equalsIgnoreCase( BottomLabelIdentifier.EXHIBITOR.name()) ) {
			identifier = BottomLabelIdentifier.EXHIBITOR;
		}
		else if ( labelIdentifier.equalsIgnoreCase( BottomLabelIdentifier.DESCRIPTION.name()) ) {
			identifier = BottomLabelIdentifier.DESCRIPTION;
		}
		else if ( labelIdentifier.equalsIgnoreCase( BottomLabelIdentifier.ROW_BOTTOM.name()) ) {
			identifier = BottomLabelIdentifier.ROW_BOTTOM;
		}
		return identifier;
	}
	
	/**
	 * Get bottom labels list for entity
	 * 
	 * @param databaseEntityAlias
	 * @return
	 */
	public static ArrayList<BottomLabel> getBottomLabelsListForEntity(DatabaseEntityHelper.DatabaseEntityAliases databaseEntityAlias)
	{
		// A null alias gives an empty list rather than null, so a caller can iterate the result
		// without a check.
		if(databaseEntityAlias == null)
			return new ArrayList<BottomLabel>();
		
		// The configured list decides both which labels appear and their order in the row.
		return CurrentEventConfigurationProvider.getCellBottomLabelListForEntity(databaseEntityAlias);
	}
	
	/**
	 * Get the label text for an entity and the identifier
	 * 
	 * @param context
	 * @param cursor
	 * @param databaseEntityAlias
	 * @param identifier
	 * @return
	 */
	private static String getLabelText(Context context, Cursor cursor, DatabaseEntityAliases databaseEntityAlias, BottomLabelIdentifier identifier)
	{
		if(databaseEntityAlias == null) {
			return null;
		}
		
		if(identifier == null) {
			return null;
		}
		
		// Variables
		String labelText = null;
		
		// Each identifier is sent to its own cursor reader; a reader that finds no column or no
		// value returns null, and configureRowBottomViewForEntity then skips that label.
		if(identifier.equals(BottomLabelIdentifier.TIME)) {
			labelText = getSessionTimeText(context, cursor, databaseEntityAlias);					
		}
		else if(identifier.equals(BottomLabelIdentifier.PEOPLE)) {
			labelText = getPeopleText(cursor);			
		}
		else if(identifier.equals(BottomLabelIdentifier.LOCATION)) {
			labelText = getLocationText(cursor);							
		}
		else if(identifier.equals(BottomLabelIdentifier.EXHIBITOR)) {
			labelText = getExhibitorText(cursor, databaseEntityAlias);
		}
		else if(identifier.equals(BottomLabelIdentifier.COMPANY)) {
			// SCAN entities store the company under a different column, so they use
			// getScanCompanyText; the alias is compared by enum name ignoring case.
			if(databaseEntityAlias.name().equalsIgnoreCase(DatabaseEntityAliases.SCAN.name())) {
				labelText = getScanCompanyText(cursor);
			}
			else {
				labelText = getCompanyText(cursor);			
			}
		}
		else if(identifier.equals(BottomLabelIdentifier.POSITION)) {
			labelText = getPositionText(cursor);						
		}
        else if(identifier.equals(BottomLabelIdentifier.COUNTRY)) {
            labelText = getCountryText(cursor);
        }
		else if(identifier.equals(BottomLabelIdentifier.DESCRIPTION)) {
		  labelText = getDescriptionText(context, cursor);			
		}
		else if(identifier.equals(BottomLabelIdentifier.ROW_BOTTOM)) {
		  labelText = getRowBottomText(cursor);			
		}
		return labelText;
	}
	
    
    /**
     * Get Description text
     * @param context
     * @param cursor
     * @return
     */
    private static String getDescriptionText(Context context, Cursor cursor){
        String description = null;
        
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        
        // Get the column index for description
        int descriptionColmnIndex = cursor.getColumnIndex(EntityColumns.DESCRIPTION);
        // A projection without the description column yields no label instead of a failed read.
        if (descriptionColmnIndex == -1) {
            return null;
        }
        
        description = cursor.getString(descriptionColmnIndex);
        
        if(description == null) {
            return null;
        }
        
        // The text stays HTML after these two passes; applyLabelStyle later renders it to plain
        // text for display.
        description = HtmlUtils.getDescriptionToSupportedHtmlFormat(context, description);
        description = HtmlUtils.removeStyleFromDescription(description);

        return description;
    }
    
    /**
     * Get Row bottom text
     * @param cursor
     * @return
     */
    private static String getRowBottomText(Cursor cursor){
        String rowBottomText = null;
        
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        
        // Get the column index for row bottom
        int bottomColmnIndex = cursor.getColumnIndex(EntityColumns.ROW_BOTTOM);
        if (bottomColmnIndex == -1) {
            return null;
        }
        
        rowBottomText = cursor.getString(bottomColmnIndex);
        
        return rowBottomText;
    }
    
    /** 
     * Get Position text
     * 
     * @param cursor
     * @return
     */
    private static String getPositionText(Cursor cursor) {
        String positionText = null;
        
        if (cursor == null || cursor.isClosed()) { return null; }
        
        int positionColmnIndex = cursor.getColumnIndex(EntityColumns.POSITION);
        
        // When the EntityColumns name is not in the projection, the literal column name POSITION
        // is tried before giving up.
        if(positionColmnIndex == -1) {
            positionColmnIndex = cursor.getColumnIndex("POSITION");
        }
        
        if(positionColmnIndex == -1) { return null; }
        
        positionText = cursor.getString(positionColmnIndex);
        
        return positionText;
    }
    
    /** 
     * Get Country text
     * 
     * @param cursor
     * @return
     */
    private static String getCountryText(Cursor cursor) {
        String countryText = null;
        
        if (cursor == null || cursor.isClosed()) { return null; }
        
        int countryColmnIndex = cursor.getColumnIndex(EntityColumns.COUNTRY);
        
        if(countryColmnIndex == -1) { return null; }
        
        countryText = cursor.getString(countryColmnIndex);
        
        return countryText;
    }
    
    /** 
     * Get Company text
     * 
     * @param cursor
     * @return
     */
    private static String getCompanyText(Cursor cursor) {
        String companyText = null;
        
        if (cursor == null || cursor.isClosed()) { return null; }
        
        int companyColumnIndex = cursor.getColumnIndex(EntityColumns.COMPANY);
        
        if(companyColumnIndex == -1) {
        	// Same fallback as for position: the literal column name COMPANY is tried if the
        	// EntityColumns name is absent.
        	companyColumnIndex = cursor.getColumnIndex("COMPANY");
        }
        
        if(companyColumnIndex == -1) { return null; }
        
        companyText = cursor.getString(companyColumnIndex);
        
        return companyText;
    }
    
    /** 
     * Get Scan Company text
     * 
     * @param cursor
     * @return
     */
    private static String getScanCompanyText(Cursor cursor) {
        String companyText = null;
        
        if (cursor == null || cursor.isClosed()) { return null; }
        
        // Scan rows carry the company in the column named company_1, with no fallback column.
        int companyColumnIndex = cursor.getColumnIndex("company_1");
        
        if(companyColumnIndex == -1) { return null; }
        
        companyText = cursor.getString(companyColumnIndex);
        
        return companyText;
    }
    
    /** 
     * Get Location text
     * 
     * @param cursor
     * @return
     */
    private static String getLocationText(Cursor cursor) {
        if (cursor == null) { return null; }
        
        if (cursor.isClosed()) { return null; }
        
        int locationTitleIndex = cursor.getColumnIndex(EntityColumns.LOCATION_TITLE);
        if (locationTitleIndex == -1) { return null; }
        
        String locationText = cursor.getString(locationTitleIndex);
        
        if(locationText == null) { return null; }
        
        // A title of exactly "*" gives no label, like a null or empty title.
        if(locationText.equals("*")) { return null; }
        
        
        if(!TextUtils.isEmpty(locationText)) {

	        // Get the full location string
	        boolean isMoreLocations = false;
	        
	        // The LOCATION column holds the full ';'-separated list; it is only used to count
	        // entries, while the shown text comes from the title.
	        int columnLocationIndex = cursor.getColumnIndex(EntityColumns.LOCATION);
	        if(columnLocationIndex != -1) {
	            String allLocations = cursor.getString(columnLocationIndex);
	            if(allLocations != null) {
	            	// String.split drops trailing empty parts, so "Hall A;" counts as one entry
	            	// and "Hall A;Hall B" as two.
	            	isMoreLocations = allLocations.toUpperCase(Locale.getDefault()).split(";").length > 1;            	
	            }
	        }
	        
	        if(isMoreLocations) {
	        	// Only the part of the title before the first ';' is kept; for title "Hall A;Hall
	        	// B" with two locations, the result is "Hall A " followed by the localized
	        	// more_locations text.
	        	locationText = locationText.split(";")[0] + " " + LocalizationManager.getString("more_locations");
	        }
	        return locationText;
        }
        return null;
    }
	
    
    /** 
     * Get Exhibitor text
     * 
     * @param cursor
     * @param databaseAlias
     * @return
     */
    private static String getExhibitorText(Cursor cursor, DatabaseEntityAliases databaseAlias) {
        String exhibitorText = null;

        if (databaseAlias == null) { return null; }
        
        // Only the aliases listed here show an exhibitor; every other alias returns null, so no
        // EXHIBITOR label appears for it.
        switch(databaseAlias) {
            case SESSION:
            case PRODUCT_CATEGORY:
            case PEOPLE:
            case RELATED_MODERATORS:
            case PERSON:
            case PRODUCT:
            case BRAND:
                exhibitorText = getExhibitorName(cursor);
                break;
            default:
                break;
            
        }
        
        return exhibitorText;
    }
    
    /** 
     * Get People text
     * 
     * @param cursor
     * @return
     */
    private static String getPeopleText(Cursor cursor) {
        String peopleText = null;
        
        if (cursor == null) { return null; }
        
        if (cursor.isClosed()) { return null; }
        
        int peopleColumnIndex = cursor.getColumnIndex(EntityColumns.PEOPLE_TITLES);
        if (peopleColumnIndex == -1) { return null; }
        
        String peopleList = cursor.getString(peopleColumnIndex);
        // Null and empty lists both give null, so the caller adds no empty label.
        if(TextUtils.isEmpty(peopleList)){
        	return null;
        }
        peopleText = peopleList;
        return peopleText;
    }

    /**
     * Get Exhibitor name
     * 
     * @param cursor
     * @return
     */
    private static String getExhibitorName(Cursor cursor)
    {
    	String exhibitorTitle = null;
    	
    	if (cursor == null){
    		return null; 
    	}
    	if (cursor.isClosed()){
    		return null; 
    	}
    	
    	int exhibitorTitlesIndex = cursor.getColumnIndex(EntityColumns.EXHIBITOR);
    	if(exhibitorTitlesIndex == -1) {
    		return null;
    	}
    	String exhibitorString = cursor.getString(exhibitorTitlesIndex);
    	if(TextUtils.isEmpty(exhibitorString)){
    		return null;
    	}
    	exhibitorTitle = exhibitorString;
    	
    	return exhibitorTitle;
    }
    
    /**
     * Get the session time text
     * @param context
     * @param cursor
     * @param databaseAlias
     * @return
     */
    private static String getSessionTimeText(Context context, Cursor cursor, DatabaseEntityAliases databaseAlias) {
        String timeText = null;
        
        if(databaseAlias == null) { return null; }
        
        // Only SESSION rows get a time range; for any other alias the TIME label yields null and
        // is skipped.
        switch(databaseAlias) {
            case SESSION:
                timeText = getSessionTimeRange(context, cursor);
                break;
            default:
                break;
        }
        
        return timeText;
    }
    
    /**
     * Creates session time string range
     * @param context
     * @param cursor
     * @return
     */
    private static String getSessionTimeRange(Context context, Cursor cursor) {
        if(cursor == null) { return null; }
        
        if(cursor.isClosed()) { return null; }

        int startTimeIndex = cursor.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH);
        if (startTimeIndex == -1) {
            return null;
        }
        
        int endTimeIndex = cursor.getColumnIndex(EntityColumns.SESSION.END_TIME_EPOCH);
        if (endTimeIndex == -1) {
            return null;
        }
        
        // Retrieve the start time
        String startTime = cursor.getString(startTimeIndex);
        // Both epoch strings must be present and parseable; any missing piece returns null rather
        // than a half range.
        if(TextUtils.isEmpty(startTime)) { return null; }
        
        // Retrieve the end time
        String endTime = cursor.getString(endTimeIndex);
        if(TextUtils.isEmpty(endTime)) { return null; }
        
        Calendar startDateCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(startTime);
        if(startDateCalendar == null) { return null; }
        
        Calendar endDateCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(endTime);
        if(endDateCalendar == null) { return null; }
        
        // Show the session hour
        StringBuilder hourRangeBuilder = new StringBuilder();
        // Both ends go through the same formatter with the same false flag, and the result reads
        // start, " - ", end.
        String startHour = DateTimeUtils.getFormattedTime(context, startDateCalendar, false);
        String endHour = DateTimeUtils.getFormattedTime(context, endDateCalendar, false);
        hourRangeBuilder.append(startHour);
        hourRangeBuilder.append(" - ");
        hourRangeBuilder.append(endHour);
        
        String hourRange = hourRangeBuilder.toString();
        
        return hourRange;
    }
    
	/** 
     * Configure the Bottom View for an entity
     * 
     * @param cursor	Cursor for entity row
     */
    public static void configureRowBottomViewForEntity( Context context, View cellView, Cursor cursor, DatabaseEntityAliases databaseEntityAlias, ListQueryProvider queryProvider )
    {
        // Without a cursor or alias no label text can be read, so the layout is left as it is, not
        // even cleared.
        if(cursor == null) { return; }
        if(databaseEntityAlias == null) { return; }
        
        // Get the row bottom layout
        LinearLayout rowBottomLayout = (LinearLayout)cellView.findViewById(R.id.row_bottom_layout);
        if(rowBottomLayout == null) { return; }
        
        // Clearing first means calling this again for the same cell view replaces its labels
        // rather than appending copies.
        rowBottomLayout.removeAllViews();
        
        // Get the bottom labels for this entity
        List<BottomLabel> bottomLabelsList = getBottomLabelsListForEntity(databaseEntityAlias);
        if(bottomLabelsList == null) { return; }
        
        // Know the entity type
        boolean isSessionEntity = DatabaseUtils.isSessionEntity(databaseEntityAlias);
        boolean isBoothEntity = DatabaseUtils.isBoothEntity(databaseEntityAlias);
        
        View rowBottomView = null;
        
        // Create each label
        for(BottomLabel bottomLabel : bottomLabelsList) {
            
            // Null entries in the configured list, or labels without an identifier, are skipped
            // rather than ending the loop.
            if(bottomLabel == null) { continue; }
            
            BottomLabelIdentifier labelIdentifier = bottomLabel.getIdentifier();
            if(labelIdentifier == null) { continue; }

        	// Special case: one label per moderator or contact person
        	if(labelIdentifier.equals(BottomLabelIdentifier.PEOPLE) && (CurrentEventConfigurationProvider.isPeopleBottomLabelSeparated() || AppConfigurationProvider.isGlobitApp())) {
                // Separated PEOPLE labels become one view per person: sessions add a view for each
                // moderator entry, booths add one for the contact person, and any other entity
                // adds nothing.
                if(isSessionEntity) {
	        		String moderators = cursor.getString(cursor.getColumnIndex(EntityColumns.MODERATOR));
                    
                    if(TextUtils.isEmpty(moderators)) { continue;}

	        		// Moderator entries are comma-separated; each entry goes to
	        		// createPersonViewByModerator, which resolves its uuid and may return null for
	        		// an unknown person.
	        		String[] speakerArray = moderators.split(",");
	        		for (String speaker : speakerArray) {
	        			rowBottomView = createPersonViewByModerator(context, cursor, speaker, queryProvider, databaseEntityAlias, labelIdentifier, bottomLabel);
	        			if (rowBottomView != null) {
	        				rowBottomLayout.addView(rowBottomView);	        					
	        			}
	        		}	                    
                } else if(isBoothEntity) {
	        		// The contact person column is read as a single person uuid, so booths get at
	        		// most one person view.
	        		String contactPerson = cursor.getString(cursor.getColumnIndex(EntityColumns.CONTACT_PERSON));
	        		rowBottomView = createPersonViewByUuid(context, contactPerson, cursor, queryProvider, databaseEntityAlias, labelIdentifier, bottomLabel);
	        		if (rowBottomView != null) {
	        			rowBottomLayout.addView(rowBottomView);	        					
	        		}
	        	} 
                // A separated PEOPLE label never falls through to the default path, even when no
                // view was added.
                continue;
        	}

        	// Default behavior
            // Get the label text for this entity
            String labelText = getLabelText(context, cursor, databaseEntityAlias, labelIdentifier);
            
            // Null or empty text adds no view, so a missing value leaves no blank row in the
            // layout.
            if(TextUtils.isEmpty(labelText)) { continue; }
            
        	rowBottomView = createBottomLabelView(context, labelText, cursor, queryProvider, databaseEntityAlias, labelIdentifier, bottomLabel);
        	
        	if(rowBottomView != null) {
        		rowBottomLayout.addView(rowBottomView);
        	}
        }
    }
    
	/**
	 * Fill person moderator data
	 * 
	 * @param context
	 * @param cursor
	 * @param speaker
	 * @param queryProvider
	 * @param databaseEntityAlias
	 * @param labelIdentifier
	 * @param bottomLabel
	 * @return
	 */
	private static View createPersonViewByModerator(Context context, Cursor cursor, String speaker, ListQueryProvider queryProvider, DatabaseEntityAliases databaseEntityAlias, BottomLabelIdentifier labelIdentifier, BottomLabel bottomLabel) {
		if(speaker == null) { return null; }
		
		// The uuid is whatever follows the first ';'; for "x;abc" it is "abc", and with no ';'
		// indexOf gives -1, so the whole entry is used.
		String moderatorUuid = speaker.substring(speaker.indexOf(";") + 1);
		// Escape quotes so the uuid cannot break out of the SQL literal
		String selection = EntityColumns.UUID + " = '" + moderatorUuid.replace("'", "''") + "'";
		String[] moderatorColumns = new String[]{EntityColumns.FULL_NAME, EntityColumns.COUNTRY};
		
		// Only full name and country are fetched from the PERSON entity for the matching uuid.
		Cursor moderatorCursor = new DBQuery(DatabaseEntityAliases.PERSON, moderatorColumns, selection, null).toCursor(context);
		if(moderatorCursor == null) { return null; }
		
		// No matching person closes the cursor and gives no view; otherwise only the first row is
		// read.
		if(!moderatorCursor.moveToFirst()) {
			moderatorCursor.close();
			return null;
		}
		
		moderatorCursor.moveToPosition(0);
		
		String name = moderatorCursor.getString(moderatorCursor.getColumnIndex(EntityColumns.FULL_NAME));
		String country = moderatorCursor.getString(moderatorCursor.getColumnIndex(EntityColumns.COUNTRY));
		
        StringBuilder personTypeBuilder = new StringBuilder();
        // Name and country are joined with ", " only when both exist; with one alone that value
        // stands by itself, for example just the country.
        if(!TextUtils.isEmpty(name)) {
        	personTypeBuilder.append(name);
        }
        if(!TextUtils.isEmpty(country)) {
        	if(!TextUtils.isEmpty(name)) {
        		personTypeBuilder.append(", ");
        	}
        	personTypeBuilder.append(country);
        } 
        // The person cursor is closed before the view is built, so only the entity cursor is
        // passed on.
        moderatorCursor.close();
        
        // A person with neither a name nor a country produces no view.
        if(TextUtils.isEmpty(personTypeBuilder.toString())) { return null; }
        
        return createBottomLabelView(context, personTypeBuilder.toString(), cursor, queryProvider, databaseEntityAlias, labelIdentifier, bottomLabel);
        
	}
	
	/**
	 * Create person view by uuid
	 * 
	 * @param context
	 * @param contactPerson
	 * @param cursor
	 * @param queryProvider
	 * @param databaseEntityAlias
	 * @param labelIdentifier
	 * @param bottomLabel
	 * @return
	 */
	private static View createPersonViewByUuid(Context context, String contactPerson, Cursor cursor, ListQueryProvider queryProvider, DatabaseEntityAliases databaseEntityAlias, BottomLabelIdentifier labelIdentifier, BottomLabel bottomLabel) {
		String name = null;
		String country = null;
		String[] columns = new String[]{EntityColumns.FULL_NAME, EntityColumns.COUNTRY};
				
		// Escape quotes so the uuid cannot break out of the SQL literal
		String selection = EntityColumns.UUID + " = '" + String.valueOf(contactPerson).replace("'", "''") + "'";
		
		// The lookup mirrors createPersonViewByModerator but takes the uuid directly, without
		// splitting on ';'.
		Cursor contactPersonCursor = new DBQuery(DatabaseEntityAliases.PERSON, columns, selection, null).toCursor(context);
		if(contactPersonCursor == null) { return null; }  
		
		if(!contactPersonCursor.moveToFirst()) { 
			contactPersonCursor.close();
			return null; 
		}
		
		contactPersonCursor.moveToPosition(0);
		name = contactPersonCursor.getString(contactPersonCursor.getColumnIndex(EntityColumns.FULL_NAME));
		country = contactPersonCursor.getString(contactPersonCursor.getColumnIndex(EntityColumns.COUNTRY));
		// Values are read and the cursor closed before the label text is built, so an early return
		// below leaves nothing open.
		contactPersonCursor.close();
		
        StringBuilder personTypeBuilder = new StringBuilder();
        if(!TextUtils.isEmpty(name)) {
        	personTypeBuilder.append(name);        	
        }
        if(!TextUtils.isEmpty(country)) {
        	if(!TextUtils.isEmpty(name)) {
        		personTypeBuilder.append(", ");
        	}
        	personTypeBuilder.append(country);
        }	            

        if(TextUtils.isEmpty(personTypeBuilder.toString())) { 
        	return null; 
        }
        
        return createBottomLabelView(context, personTypeBuilder.toString(), cursor, queryProvider, databaseEntityAlias, labelIdentifier, bottomLabel);
    }
	
	/**
	 * Create generic bottom label view
	 * 
	 * @param context
	 * @param text
	 * @param cursor
	 * @param queryProvider
	 * @param databaseEntityAlias
	 * @param labelIdentifier
	 * @param bottomLabel
	 * @return
	 */
	private static View createBottomLabelView(Context context, String text, Cursor cursor, ListQueryProvider queryProvider, DatabaseEntityAliases databaseEntityAlias, BottomLabelIdentifier labelIdentifier, BottomLabel bottomLabel) {
		// A new view is inflated for each label with no parent; the caller adds it to
		// row_bottom_layout.
		View bottomLabelView = View.inflate(context, R.layout.list_item_first_row_bottom_layout, null);
		bottomLabelView.setVisibility(View.VISIBLE); 
		
        // Fill text view	        	
		TextView rowBottomTextView = (TextView)bottomLabelView.findViewById(R.id.rowBottom);
		// This plain text stays shown unless applyLabelStyle replaces it for DESCRIPTION.
		rowBottomTextView.setText(text);
        rowBottomTextView.setVisibility(View.VISIBLE);
        
        // Only DESCRIPTION and LOCATION need extra handling; other labels keep the plain text set
        // above.
        if(labelIdentifier.equals(BottomLabelIdentifier.DESCRIPTION) ||
        		labelIdentifier.equals(BottomLabelIdentifier.LOCATION)) {
            applyLabelStyle(context, cursor, queryProvider, databaseEntityAlias, labelIdentifier, rowBottomTextView, text);
        }
    	
    	// Get the icon id
    	int iconId = bottomLabel.getLabelIconID();
    	// -1 leaves the icon view as the layout defines it; any other id makes it visible and sets
    	// the drawable.
    	if(iconId != -1) {
        	ImageView rowBottomIcon = (ImageView)bottomLabelView.findViewById(R.id.row_bottom_icon);
        	rowBottomIcon.setVisibility (View.VISIBLE);
        	// SRC_IN tints the whole icon in the row's font color, so icons match the label text.
        	rowBottomIcon.setColorFilter(context.getResources().getColor(R.color.list_row_bottom_font_color), PorterDuff.Mode.SRC_IN);
        	rowBottomIcon.setImageResource(iconId);
        } 
    	return bottomLabelView;
	}
    
    /** 
     * Apply style to a label
     * 
     * @param labelIdentifier
     * @param labelView
     * @param labelText
     */
    private static void applyLabelStyle(Context context, Cursor cursor, ListQueryProvider queryProvider, DatabaseEntityAliases databaseEntityAlias, BottomLabelIdentifier labelIdentifier, TextView labelView, String labelText) {

        String text = null;
        
        if(labelIdentifier == null) { return; }
        if(labelView == null) { return; }
        
        if(labelIdentifier.equals(BottomLabelIdentifier.DESCRIPTION)) {
            // The description HTML is parsed with an image parser bound to this TextView and a
            // custom tag handler before being turned into plain text.
            Spanned htmlView = Html.fromHtml(labelText, new URLImageParser(context, labelView), new HtmlToTextViewTagHandler());
            Spannable spannable = new SpannableStringBuilder(htmlView);
            // The spans are dropped and the text trimmed, so the label shows plain text, not
            // formatted HTML.
            text = spannable.toString().trim();

            labelView.setText(text);
            labelView.setSingleLine(false);
            // Multi-line mode with at most two lines and an end ellipsis keeps long descriptions
            // from growing the row.
            labelView.setMaxLines(2);
            labelView.setEllipsize(TruncateAt.END);
        }
        else if(labelIdentifier.equals(BottomLabelIdentifier.LOCATION)) {
        	
        	// Only booth entities get location data attached; for other entities the location
        	// label stays plain text.
        	if(!DatabaseUtils.isBoothEntity(databaseEntityAlias)) { return; }
        	
            String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
            
            String[] queryColumnList = new String[]{ EntityColumns._ID, EntityColumns.UUID, EntityColumns.BOOTH_NUMBER, EntityColumns.LOCATION };
            // The booth location query is built from the row's uuid and fetches id, uuid, booth
            // number and location.
            DBQuery query = DBQueriesProvider.getBoothLocationQuery(context, uuid, EntityColumns.BOOTH, queryColumnList);
            
            Cursor locationCursor = query.toCursor(context);
            // The query result is turned into ContentValues so it can travel with the view as a
            // tag.
            ContentValues values = query.fromCursorToContentValues(locationCursor);

            // The entity from the query provider, the booth location values and the row uuid are
            // stored as view tags under R.id.end, R.id.booth_type and R.id.title, for code that
            // reads them from the label view.
            labelView.setTag(R.id.end, queryProvider.entity);
            labelView.setTag(R.id.booth_type, values);
            labelView.setTag(R.id.title, cursor.getString(cursor.getColumnIndex(EntityColumns.UUID)));
        }
    }
}
