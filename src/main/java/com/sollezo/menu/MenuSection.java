package com.sollezo.menu;

import com.sollezo.meglinks.RestrictedItem;

import java.util.ArrayList;

public class MenuSection {

	private String uuid;
	
	// The section title.
	private String title;

	// An id that should uniquely identify the location you want the user to jump to when they press the button.
	private String location;

	// Whether the item dropdown arrow button should be shown (true) or not (false)
	private boolean expandable;

	// Whether the item dropdown arrow button is shown up (true) or down (false)
	private boolean expanded;

	// The menu items belonging to this section
	private ArrayList<MenuShortcutItem> menuItems;

	private String imageNormal;
	
	// Whether the item is for the all event menu section or not
	private boolean allEventsMenuSection;
	
	// Whether the item is for the settings menu section or not
	private boolean settingsMenuSection;
	
	// Whether the item is for the legal menu section or not
	private boolean legalMenuSection;
	
	// The restricted item
	private RestrictedItem restrictedItem = null;

    /**
     * New sections start with an empty item list and with the all-events, settings and legal flags
     * off.
     */
    public MenuSection(String uuid, String title, String location, boolean expandable, boolean expanded, String imageNormal) {

    	this.uuid = uuid;
    	
        this.title = title;

        this.location = location;

        this.expandable = expandable;

        this.expanded = expanded;

        this.menuItems = new ArrayList<MenuShortcutItem>();

        this.imageNormal = imageNormal;
        
        this.allEventsMenuSection = false;
        
        this.settingsMenuSection = false;
        
        this.legalMenuSection = false;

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

    public boolean isExpandable() {

        return this.expandable;

    }

    public boolean isExpanded() {

        return this.expanded;

    }

    String getImageNormal() {

    	return this.imageNormal;

    }

    /**
     * Non-expandable sections ignore toggles and keep their expanded value.
     */
    void toggleExpanded() {

        if(this.expandable) {

            this.expanded = !this.expanded;

        }

    }

    public ArrayList<MenuShortcutItem> getMenuItems() {

        return this.menuItems;

    }

    /**
     * Replaces the current list rather than appending, and stores the given list itself.
     */
    public void addItems(ArrayList<MenuShortcutItem> menuItems) {

        this.menuItems = menuItems;

    }
    
    public void setAllEventsMenuSection(boolean allEventsMenuItem){
    	
    	this.allEventsMenuSection = allEventsMenuItem;
    	
    }
    
    boolean isAllEventsMenuSection(){
    	
    	return this.allEventsMenuSection;
    	
    }
    
    
    public void setSettingsMenuSection(boolean mSettingsMenuSection){
    	
    	this.settingsMenuSection = mSettingsMenuSection;
    	
    }
    
    boolean isSettingsMenuSection(){
    	
    	return this.settingsMenuSection;
    	
    }
    
    public void setLegalMenuSection(boolean mLegalMenuSection){
    	
    	this.legalMenuSection = mLegalMenuSection;
    	
    }
    
    boolean isLegalMenuSection(){
    	
    	return this.legalMenuSection;
    	
    }
    
    /**
     * Keeps any existing restricted location and message, replacing only the flag, and tags the
     * item with this section's uuid.
     */
    public void setRestricted(boolean restricted){    	
    	if (getRestrictedItem() == null) {
    		setRestrictedItem(new RestrictedItem(uuid, restricted, null, null));
    	} else {
    		RestrictedItem restrictedItem = getRestrictedItem();
    		setRestrictedItem(new RestrictedItem(uuid, restricted, restrictedItem.getLocation(), restrictedItem.getMessage()));
    	}	
    }
    
    /**
     * A section with no restriction info counts as unrestricted.
     */
    public boolean isRestricted(){
    	if (getRestrictedItem() == null) {
    		return false;
    	} else {
    		return getRestrictedItem().isRestricted();
    	}	
    }

	public RestrictedItem getRestrictedItem() {
		return restrictedItem;
	}

	public void setRestrictedItem(RestrictedItem restrictedItem) {
		this.restrictedItem = restrictedItem;
	}
	
	
    @Override
    public int hashCode() {
    	
    	int a = 0;
    	
    	if(!(uuid == null) ){
    	
    		// Fold case the same way equalsIgnoreCase does so equal sections share a hash.
    		for (int i = 0; i < uuid.length(); ) {
    			int cp = uuid.codePointAt(i);
    			a = 31 * a + Character.toLowerCase(Character.toUpperCase(cp));
    			i += Character.charCount(cp);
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
	    
	    if (!(obj instanceof MenuSection))  {
	    	
		        return false;
	    
	    }
	    
	    MenuSection contact = (MenuSection) obj;
	    
	    // A section whose uuid is null only equals itself.
	    if(contact.getUuid() == null)
	    	return false;
	    
	    return(contact.getUuid().equalsIgnoreCase(this.uuid));
	
    }
    
}
