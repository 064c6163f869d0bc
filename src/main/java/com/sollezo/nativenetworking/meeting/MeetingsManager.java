/*
 * Translates meeting state between its server JSON form, an integer code and what a list row
 * shows. statusToInt and statusToString map the state text to codes 1 to 5 and back. The color and
 * text helpers switch on that code. fromJsonObject uses the code while turning one JSON object
 * into a Meeting, and it also works out which side started the meeting from the logged attendee
 * held by NetworkingManager. All members are static, and callers such as MeetingsAdapter pass in a
 * Meeting and, for text, whether it is shown in the inbox.
 */
package com.sollezo.nativenetworking.meeting;

import android.content.Context;
import android.graphics.Color;

import com.sollezo.LocalizationManager;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class MeetingsManager
    {
    /**
     * These are the server state strings, and statusToInt compares against them ignoring case.
     */
    public static final	String STATUS_PENDING	= "pending";
    public static final	String STATUS_ACCEPTED	= "accepted";
    public static final	String STATUS_REJECTED	= "rejected";
    public static final	String STATUS_CANCELLED	= "cancelled";
    public static final	String STATUS_CANCELLED_BY_SYSTEM	= "cancelled_by_system";
    
    public static int getMeetingStatusColor(Meeting meeting)
	    {
	    // A missing meeting gets the same color as the rejected and cancelled codes.
	    if (meeting == null)
	    	return Color.parseColor("#e73b1d");
	    
	    int status = statusToInt(meeting.getStatusString());
	    int statusColor = CurrentEventConfigurationProvider.getEventPrimaryColor();
	    
	    switch (status)
	    	{
	    	case 1:
	    		// A pending meeting gets one color when the other side started it, which means the
	    		// logged attendee must answer, and another color when the logged attendee started
	    		// it.
	    		boolean isInitiatedByRemoteAttendee = meeting.isInitiatedByRemoteAttendee();
	    		statusColor = isInitiatedByRemoteAttendee ? Color.parseColor("#3993db") : Color.parseColor("#dc910a");
	    		break;
	    	case 2:
	    		statusColor = Color.parseColor("#97cb26");
	    		break;
	    	case 3:
	    	case 4:
	    	case 5:
	    		statusColor = Color.parseColor("#e73b1d");
	    		break;
	    	}
	    
	    return statusColor;
	    }
	    
	public static String getMeetingStatusText(Meeting meeting, boolean inboxMeeting)
			{
	    if (meeting == null)
	    	{
	    	// A missing meeting reads as cancelled, in either the inbox wording or the list
	    	// wording.
	    	if (inboxMeeting)
	    		return LocalizationManager.getString("meeting_inbox_status_cancelled");
	    	
	    	return LocalizationManager.getString("meeting_status_cancelled");
	    	}
	    
			int status = statusToInt(meeting.getStatusString());
			String statusText = "";
			
			// Example: state "ACCEPTED" maps to 2, so it shows meeting_status_accepted in the list
			// and meeting_inbox_status_accepted in the inbox.
			switch (status)
				{
				case 1:
					// Outside the inbox, a pending meeting reads as an RSVP prompt when the other
					// side started it and as pending otherwise. The inbox uses a single pending
					// text for both cases.
					if (!inboxMeeting)
						{
						boolean isInitiatedByRemoteAttendee = meeting.isInitiatedByRemoteAttendee();
						
						statusText = isInitiatedByRemoteAttendee ? LocalizationManager.getString("meeting_status_rsvp") : LocalizationManager.getString("meeting_status_pending");
						}
					else
						statusText = LocalizationManager.getString("meeting_inbox_status_pending");
					
					break;
				case 2:
					statusText = inboxMeeting ? LocalizationManager.getString("meeting_inbox_status_accepted") : LocalizationManager.getString("meeting_status_accepted");
					break;
				// Codes 4 and 5 share the cancelled text, so a system cancellation reads the same
				// as a manual one.
				case 4:
				case 5:
					statusText = inboxMeeting ? LocalizationManager.getString("meeting_inbox_status_cancelled") : LocalizationManager.getString("meeting_status_cancelled");
					break;
				case 3:
					statusText = inboxMeeting ? LocalizationManager.getString("meeting_inbox_status_declined") : LocalizationManager.getString("meeting_status_declined");
					break;
				}
			
			return statusText;
			}

      public static Meeting fromJsonObject(Context context, JSONObject meetingJSON)
              {
							Meeting meeting = new Meeting();
              
              // A missing state gives an empty string, which statusToInt turns into 5.
              String status = meetingJSON.optString("state");
              
              JSONObject invitee = meetingJSON.optJSONObject("invitee");
              JSONObject initiator = meetingJSON.optJSONObject("initiator");
              
              NetworkingManager manager = NetworkingManager.getInstance(context);
              Attendee loggedAttendee = manager.getLoggedAttendee();
              
              boolean initiatedByRemoteAttendee = false;
              String remoteAttendeeUuid = null;
              
              // The flag is true when the invitee is the logged attendee, meaning the other party
              // sent the invitation. A logged attendee must exist whenever an invitee is present.
              if (invitee != null)
                      initiatedByRemoteAttendee = invitee.optString("uuid").equals(loggedAttendee.getUuid());

    		  // The remote UUID belongs to whichever side is not the logged attendee. It stays
    		  // null unless both sides are in the JSON.
    		  if (invitee != null && initiator != null)
    				  {
    				  remoteAttendeeUuid = initiatedByRemoteAttendee ?
    						  initiator.optString("uuid")
    						  : invitee.optString("uuid");
    				  }
              
              String location = "";
              
              // Joins the "location_<lang>" fields as "LANG:value" pairs separated by commas
              Iterator<String> keys = meetingJSON.keys();
              StringBuilder builder = new StringBuilder();
              
              while (keys.hasNext())
                      {
                      String originalKey = keys.next();
                      String key = originalKey.toLowerCase(Locale.ROOT);
                      
                      // The bare "location" key is skipped. Example: {"location_en":"Hall
                      // A","location_fr":"Salle B"} gives "EN:Hall A,FR:Salle B", in the order the
                      // object iterates its keys.
                      if (key.startsWith("location") && !key.equals("location"))
                              {
                              String localeString = key.split("location_")[1];
    
                              builder.append(localeString.toUpperCase(Locale.ROOT));
                              builder.append(":");
    
                              String value = meetingJSON.optString(originalKey);
                              builder.append(value);
                              builder.append(",");
                              }
                      }
              
              if (builder.length() > 0)
                      {
                      // Drops the trailing comma. With no localized keys, location stays empty.
                      builder.deleteCharAt(builder.length() - 1);
                      location = builder.toString();
                      }
              
              long endDateSeconds = meetingJSON.optLong("end_time");
              // The server sends seconds and Meeting keeps milliseconds, so 3600 becomes 3600000.
              // A missing time reads as 0.
              long endDateMiliseconds = endDateSeconds * 1000;
              
              long startDateSeconds = meetingJSON.optLong("start_time");
              long startDateMiliseconds = startDateSeconds * 1000;
              
              meeting.endDate = endDateMiliseconds;
              meeting.startDate = startDateMiliseconds;
              meeting.status = MeetingsManager.statusToInt(status);
              meeting.initiatedByRemoteAttendee = initiatedByRemoteAttendee;
              meeting.remoteAttendeeUuid = remoteAttendeeUuid;
              meeting.location = location;
              meeting.uuid = meetingJSON.optString("uuid");
              meeting.eventUuid = meetingJSON.optString("event_uuid");
              meeting.setLocation(meeting.location);

              return meeting;
              }

			public static int statusToInt(String statusString)
			{
				// Anything not matched becomes 5, including null, "cancelled_by_system" and
				// unknown states.
				int statusInteget = 5;
				
				if (STATUS_PENDING.equalsIgnoreCase(statusString))
					statusInteget = 1;
				else if (STATUS_ACCEPTED.equalsIgnoreCase(statusString))
					statusInteget = 2;
				else if (STATUS_REJECTED.equalsIgnoreCase(statusString))
					statusInteget = 3;
				else if (STATUS_CANCELLED.equalsIgnoreCase(statusString))
					statusInteget = 4;
				
				return statusInteget;
			}

			public static String statusToString(int status)
			{
				// Codes outside 1 to 5 return null. Code 5 always comes back as
				// "cancelled_by_system", even when it came from an empty or unknown state.
				String statusString = null;
				
				switch (status)
				{
					case 1:
						statusString = STATUS_PENDING;
						break;
					case 2:
						statusString = STATUS_ACCEPTED;
						break;
					case 3:
						statusString = STATUS_REJECTED;
						break;
					case 4:
						statusString = STATUS_CANCELLED;
						break;
					case 5:
						statusString = STATUS_CANCELLED_BY_SYSTEM;
						break;
				}
				
				return statusString;
			}
	}
