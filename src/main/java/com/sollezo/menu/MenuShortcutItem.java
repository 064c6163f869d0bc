/*
 * Holds one menu shortcut parsed from JSON: its uuid, title, meglink location, style and icon
 * name, plus an optional restriction record. Two items are equal when their uuids match ignoring
 * case, and hashCode folds case the same way so such items hash alike.
 */
package com.sollezo.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.meglinks.RestrictedItem;

public class MenuShortcutItem {

	private String uuid;
	// The item title
	private String title;

	// An id that should uniquely identify the location you want the user to jump to when they press the button.
	private String location;

	// This property defines the style of the button
	private String style;

	// This property defines the icon of the button
	private String imageNormal;
	// The restricted item
	private RestrictedItem restrictedItem = null;

	public MenuShortcutItem(String uuid, String title, String location, String style, String imageNormal) {
		this.uuid = uuid;
		this.title = title;
		this.location = location;
		this.style = style;
		this.imageNormal = imageNormal;
	}

	public String getUuid() {

		return this.uuid;

	}

	public String getTitle() {

		return this.title;

	}

	public String getLocation() {

		return this.location;

	}

	public String getStyle() {
		return this.style;

	}

	String getImageNormal() {
		return this.imageNormal;

	}

	public Drawable getShortcutNormalDrawable(Context context){

		// The icon is resolved from the image name through the current event's configuration.
		return CurrentEventConfigurationProvider.getMenuItemIcon(context, getImageNormal());

	}

	/**
	 * Items with no restriction record count as unrestricted.
	 */
	public boolean isRestricted(){
		if (getRestrictedItem() == null) {
			return false;
		} else {
			return getRestrictedItem().isRestricted();
		}	
	}

	/**
	 * Replaces the restriction record rather than changing it, keeping any existing location and
	 * message and swapping only the flag.
	 */
	public void setRestricted(boolean restricted){    	
		if (getRestrictedItem() == null) {
			setRestrictedItem(new RestrictedItem(uuid, restricted, null, null));
		} else {
			RestrictedItem restrictedItem = getRestrictedItem();
			setRestrictedItem(new RestrictedItem(uuid, restricted, restrictedItem.getLocation(), restrictedItem.getMessage()));
		}

	}

	public RestrictedItem getRestrictedItem() {
		return restrictedItem;
	}

	void setRestrictedItem(RestrictedItem restrictedItem) {
		this.restrictedItem = restrictedItem;
	}



	

	@Override
    public int hashCode() {
    	
    	int a = 0;
    	
    	if(!(uuid == null) ){
    	
    		// Must agree with equals(), which compares uuids ignoring case.
    		for (int i = 0; i < uuid.length(); i++) {
    			// Upper- then lower-casing each char mirrors equalsIgnoreCase's per-char test;
    			// e.g. "Ab" and "aB" both fold to "ab", giving 31 * 97 + 98 = 3105.
    			a = 31 * a + Character.toLowerCase(Character.toUpperCase(uuid.charAt(i)));
    		}
    		return a;
    	
    	}else{
    	
    		return 0;
    	
    	}
    	
    }
 

    @Override
    public boolean equals(Object obj) {

        
	    if (obj == null)
	       return false;
		    
	    if(obj == this)
	    	return true;
	    
	    if (!(obj instanceof MenuShortcutItem))  {
	    	
		        return false;
	    
	    }
	    
	    MenuShortcutItem contact = (MenuShortcutItem) obj;
	    
	    // An item with a null uuid equals only itself, since a null uuid on either side makes the
	    // comparison false.
	    if(contact.getUuid() == null)
	    	return false;
	    
	    return(contact.getUuid().equalsIgnoreCase(this.uuid));
	
    }

}
