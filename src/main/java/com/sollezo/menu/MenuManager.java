/*
 * Builds the text shown on menu badges and reports whether the current event's menu contains an
 * inbox link. One shared instance holds a weak reference to the application context, refreshed on
 * every getInstance call, plus a map of per-section counts filled by putBadgeCount.
 * getBadgeTextForMeglink picks a badge source from substrings of the item's location: an
 * update-folder check, the stored counts, the inbox message manager or the favorites manager. The
 * hasInbox methods scan section locations, their shortcut items and the home shortcut items for an
 * inbox meglink.
 */
package com.sollezo.menu;

import android.content.Context;
import android.text.TextUtils;

import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.FavoritesManager;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.packagemanager.PackageManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MenuManager {
	
	private static MenuManager instance = null;

	/**
	 * Held weakly so the singleton does not keep the context alive; the inbox and favorites
	 * lookups read it back through get().
	 */
	private WeakReference<Context> context;
	
	/**
	 * Section id to count; created lazily by putBadgeCount or getBadgeCounts, so it stays null
	 * until first used.
	 */
	private HashMap<String, Integer> badgeCounts;
	
	private MenuManager(){
		
	}
	
	/**
	 * Creates the instance on the first call; every call replaces the stored context with the
	 * caller's application context.
	 */
	public static MenuManager getInstance(Context context) {

		if (instance == null) {
			instance = new MenuManager();
			instance.setContext(context.getApplicationContext());
		} else {
			instance.setContext(context.getApplicationContext());
		}

		return instance;

	}
	
	public void setContext(Context context) {

		this.context = new WeakReference<Context>(context);
		
	}
	
	/**
	 * @param section
	 *     the section identifier
	 * @param badgeCount
	 * 		the number to put on the counter
	 */
	void putBadgeCount(String section, int badgeCount){
		
		if(badgeCounts == null)
			badgeCounts = new HashMap<String, Integer>();
		
		// A later put for the same section overwrites the earlier count.
		badgeCounts.put(section, badgeCount);
		
	}
	
	/**
	 * @return badge counts
	 */
	private HashMap<String, Integer> getBadgeCounts(){
		
		if(badgeCounts == null)
			badgeCounts = new HashMap<String, Integer>();
		
		return badgeCounts;
		
	}
	
	/**
	 * @param location
	 *     meglink of the menu item
	 * @param option
	 *     the badge option; only "badge" yields counters
	 */
	public String getBadgeTextForMeglink(String location, String option) {
		
		if(TextUtils.isEmpty(option)){
			
			return null;
			
		}

		
		if(TextUtils.isEmpty(location))
			return null;
		
		Meglink meglink = new Meglink(location);
		
		String text = null;
		
		// The update text is computed first; when option is "badge" and a later branch matches,
		// that branch's result replaces it.
		if(location.contains("update")){
        	text = getUpdateBadgeText();
        }
        
        // Any non-empty option other than "badge" leaves only the update text.
        if(option.equals("badge")){  	
		
			if(location.contains("news") || location.contains("more_tab_items") || 
		    		location.contains("pages") || location.contains("newsfeeds") ||
		    		location.contains("newsfeed")){
		        
				String uuid = meglink.getUuid();
				
				// A news location whose uuid is "collection" is looked up under the "news_feed"
				// key instead.
				if(uuid.equalsIgnoreCase("collection") && location.contains("news")){
		        	uuid = "news_feed";
		        }
		        
				text = getBadgeText(uuid);
		        
			    
		    }
		
			// Checked after the news branch, so a location matching both takes the inbox or
			// favorites text.
			if(location.contains("inbox")){
				
				int messageType = MessageManager.parseMeglinkToInboxMessageType(location);
				text = MessageManager.getInstance(context.get()).getInboxBadgeText(messageType);
		
			}
			
			else if (location.contains("favorite") || location.contains("note")){
				
				 text = getFavoritesBadgeText(context.get(), meglink);
				
			}
        }

		return text;
		
	}


	
	/**
	 * @param section
	 *     section identifier
	 * @return badge text
	 */
	private String getBadgeText(String section) {
		
		String result = null;
		
		try {
			
			HashMap<String, Integer> badgeCollection = getBadgeCounts();
			
			if(badgeCollection == null)
				return null;
			
			// If the section has no stored count, get returns null and unboxing it throws; the
			// catch turns that into a null badge.
			int tempNewsCount = badgeCollection.get(section);
			// Counts below 100 print as-is, e.g. 42 gives "42" and 0 gives "0"; 100 or more gives
			// "99+".
			if(tempNewsCount < 100){
			
				result = Integer.toString(tempNewsCount);
		
			}else{
			
				result = "99+";
			
			}
			
		} catch(Exception e) {
			result = null;
		}
		
		return result;
		
	}
	
	
	/**
	 * @param context
	 * 		the context to determine the count of favorites
	 * @param meglink
	 * @return
	 */
	private String getFavoritesBadgeText(Context context, Meglink meglink){
		
		String badgeText = null;
		
		FavoritesManager favoritesManager = FavoritesManager.getInstance(context);

		int badgeCount = favoritesManager.getFavoritesAndNotesTotalCount(meglink);

		// Unlike getBadgeText, a zero count yields no badge; 5 gives "5" and 150 gives "99+".
		if(badgeCount > 0){
			
			if(badgeCount <= 99){
				
				badgeText = Integer.toString(badgeCount);
				
			}else{
				
				badgeText = "99+";
			}
			
		}
		
		return badgeText;
		
	}
	
	
	
	
	/**
	 * @return "1" if an update directory exists for the current event, otherwise null
	 */
	private String getUpdateBadgeText(){
		
		String text = null;
		
		Event event = EventsManager.getInstance().getCurrentEvent();
		
		if(event != null){
			
			// The badge shows only when the current event's android_data subpackage has an update
			// directory on disk.
			File androidDataFolder = PackageManager.getInstance().getSubpackageUpdateDirectory(event.getIdentifier(), "android_data"); 
			
			if(androidDataFolder != null && androidDataFolder.exists() && androidDataFolder.isDirectory()){
				
				text = "1";
				
			}
			
		}
		
		return text;
		
	}
	
	
	
	/**
	 * @param sections
	 *     the sections to check for inbox meglink
	 */
	public boolean hasInbox(ArrayList<MenuSection> sections){
		
		boolean hasInbox = false;
		
		// A null section list counts as having an inbox.
		if(sections == null){
			
			hasInbox = true;
			
		}else{
			
			for(MenuSection section : sections){
				
				// A section matches either by its own location or by any of its shortcut items.
				if(MeglinkUtils.isInboxMeglink(section.getLocation())){
					
					hasInbox = true;
					break;
					
				}else{
					
					ArrayList<MenuShortcutItem> menuShortcutItems = section.getMenuItems();
					
					if(menuShortcutItems != null){
						
						if(hasInboxInMenuItems(menuShortcutItems)){
					
							hasInbox = true;
							break;
						
						}
						
					}
					
				}
				
			}
			
		}
		
		return hasInbox;
		
	}
	
	
	public boolean hasInboxInMenuItems(ArrayList<MenuShortcutItem> menuShortcutItems){
		
		boolean hasInbox = false;
		
		if(menuShortcutItems == null){
			
			hasInbox = false;
			
		}else{
			
		
			for(MenuShortcutItem menuShortcutItem : menuShortcutItems){
				
				String meglink = menuShortcutItem.getLocation();
				
				if(meglink != null){
					
					if(MeglinkUtils.isInboxMeglink(meglink)){
						
						hasInbox = true;
						break;
						
					}
					
				}
				
				
			}
			
			
		}
		
		return hasInbox;
		
	}

	
	
	public boolean hasInboxItem(){
		
		boolean hasInboxItem = false;
		
		ArrayList<MenuSection> menuSections = CurrentEventConfigurationProvider.getMenuSectionsList();
		
		// The home shortcut items are scanned only when no menu section matched.
		if(hasInbox(menuSections) || hasInboxInMenuItems(CurrentEventConfigurationProvider.getHomeJson())){
			
			hasInboxItem = true;
		}
		
		else{
			
			hasInboxItem = false;
		}
		
		return hasInboxItem;
		
	}
	


}
