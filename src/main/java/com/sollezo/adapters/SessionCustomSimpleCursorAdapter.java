/*
 * Session list adapter that turns a raw section value into header text: a time of day, a date, or
 * in detail view a date prefixed with the localized "sessions on" or "subsessions on" text, chosen
 * by the adapter's flags and the event's date and time selector settings. Any value that fails to
 * parse is shown unchanged. The section text set through setSectionValue is kept in a field and
 * returned by getSectionValue.
 */
package com.sollezo.adapters;

import android.content.Context;
import android.database.Cursor;

import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.utils.DateTimeUtils;

import java.util.Calendar;

public class SessionCustomSimpleCursorAdapter extends CustomSimpleCursorAdapter {
	
	String sectionText;
	Context context;
	
	public SessionCustomSimpleCursorAdapter(Context context, int layout,
			Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		
		this.context = context;
	}
	
	@Override
	public String convertSectionValue(String value) {
		
		// Kept as the result whenever parsing fails below.
		String returnValue = value;
		Calendar calendar = null;
		
		if(isDisplayTimeSection()){
			try{									
				// Parse errors are swallowed; a null calendar leaves the raw value.
				calendar = DateTimeUtils.parseDatabaseTimeToCalendar(value);
			}catch(Exception e){}				
			if(calendar != null){
				returnValue = DateTimeUtils.getFormattedTime(context, calendar, true);
			}
		}else if(( CurrentEventConfigurationProvider.isShowDateSelectorEnabled() || CurrentEventConfigurationProvider.isShowTimeSelectorEnabled() ) && !isFavoritesList() && !isDisplayDaySection()){
			// Used when a date or time selector is enabled and the list is neither favorites nor
			// split by day; detail view gets the prefix with weekday and date, other views get
			// only the time.
			try{									
				calendar = DateTimeUtils.parseDatabaseTimeToCalendar(value);
			}catch(Exception e){}				
			if(calendar != null){
				if(isInDetailView()){
					returnValue = isSubSession() ? LocalizationManager.getString("subsessions_on") : LocalizationManager.getString("sessions_on");
					returnValue += " " + DateTimeUtils.getWeekdayAndMediumFormattedDate(context, calendar.getTimeInMillis());
				}else{
					returnValue = DateTimeUtils.getFormattedTime(context, calendar, true);
				}
			}
		}else{
			try{									
				// Here the value must parse as a long; anything else leaves the raw value.
				long date = Long.parseLong(value);
				String formattedDate = DateTimeUtils.getFormattedDate(context, date);
				if(isInDetailView()){
					returnValue = (isSubSession() ? LocalizationManager.getString("subsessions_on") : LocalizationManager.getString("sessions_on")) + " " + formattedDate;
				}else{
					returnValue = formattedDate;
				}
			}catch(Exception e){
			
			}	
		}
		return returnValue;
	}
	
	@Override
	public void setSectionValue(String sectionValue) {
		this.sectionText = sectionValue;
	}
	
	@Override
	public String getSectionValue() {
		return sectionText;
	}
	
}
