/*
 * Backs an expandable navigation menu in which each MenuSection is a group and its menu items are
 * the children. getGroupView and getChildView inflate layouts chosen by the theme when no recycled
 * view is passed in, then hand the view to bindGroupView or bindChildView to fill in the title,
 * icon, lock icon, badge, separators and backgrounds. Both binders share resolveTextColor,
 * applyMenuIcon, applyRestrictedIcon and setSelectedState. setSelectedState highlights a row when
 * its location matches the shortcut meglink that ShortcutsManager reports as selected. The section
 * list is copied at construction and afterwards changed only through addSection and clear.
 */
package com.sollezo.menu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.ShortcutsManager;
import com.sollezo.utils.StylesAndThemesUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class MenuAdapter extends BaseExpandableListAdapter {

	/**
	 * Group positions index straight into this list, which is a Vector copy, so later edits to the
	 * caller's list do not reach the menu.
	 */
	private List<MenuSection> sections;
	private Context context;
	
	MenuAdapter(Context context, List<MenuSection> sections) {
		this.context = context;
		// The Vector copy constructor throws NullPointerException for a null list, so callers must
		// pass a list, even an empty one.
		this.sections = new Vector<MenuSection>(sections);
	}
	
	@Override
	public int getGroupCount() {
		return this.sections == null ? 0 : this.sections.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Counts every item in the section whether or not the section is expandable; bindGroupView
		// reads the same size to decide on the indicator.
		MenuSection sec = (MenuSection) this.getGroup(groupPosition);
		return sec.getMenuItems().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.sections.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		MenuSection sec = (MenuSection) this.getGroup(groupPosition);
		return sec.getMenuItems().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every id is 0 and hasStableIds is false, so the list view cannot use ids to track rows
		// across data changes.
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			
		if (convertView == null) {
			// The header layout comes from the theme's SollezoAppList attributes and is inflated
			// only when no recycled view is passed in.
			int resource = StylesAndThemesUtils.getAppListResourceId(this.context, R.styleable.SollezoAppList_MenuHeaderLayout);
			convertView = View.inflate(this.context, resource, null);			
		}
		 
		MenuSection sec = (MenuSection) this.getGroup(groupPosition);
		return bindGroupView(groupPosition, sec, convertView, isExpanded);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			int resource = StylesAndThemesUtils.getAppListResourceId(this.context, R.styleable.SollezoAppList_MenuItemLayout);
			convertView = View.inflate(this.context, resource, null);
		}
		
		// Assumes every entry in a section's item list is a MenuShortcutItem; any other type
		// throws ClassCastException here.
		MenuShortcutItem item = (MenuShortcutItem) this.getChild(groupPosition, childPosition);
		return bindChildView(item, convertView, groupPosition, childPosition);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are always selectable, while bindGroupView disables every header view.
		return true;
	}

	//Overrides
	
	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list view ask about each item's enabled state rather than
		// assume all rows are enabled.
		return false;
	}
	
	@Override
	public boolean isEmpty() {
		// Reports non-empty even when there are no sections, so an empty view attached to the list
		// is not shown.
		return false;
	}
	
	//Public API
	
	void addSection(MenuSection section) {
		// Appends without notifying observers; the list does not rebind until something else
		// notifies.
		this.sections.add(section);
	}
	
	/** clear menu */
	public void clear() {
		if (this.sections != null) {
			this.sections.clear();
		}
		// The sections are cleared before this adapter, wrapped alone in a list, is passed to
		// MainUtils.notifyAdapters, so that call sees the empty menu.
		List<Object> adapters = Arrays.asList((Object)this);
		MainUtils.notifyAdapters(this.context, adapters);
	}

	//Private Aux Methods
	
	private View bindGroupView(int groupPosition, MenuSection section, View convertView, boolean isExpanded) {
		
		String title = section.getTitle();
		// With an empty title the header content and separators are hidden, and none of the steps
		// below run.
		if (TextUtils.isEmpty(title)) {
			// With an empty title the header content and separators are hidden, and none of
			// the steps below run.
			convertView.findViewById(R.id.menuHeaderLayout).setVisibility(View.GONE);
			convertView.findViewById(R.id.section_top_separator).setVisibility(View.GONE);
			convertView.findViewById(R.id.section_bottom_separator).setVisibility(View.GONE);
			return convertView;
		}
						
		//show title
		convertView.setVisibility(View.VISIBLE);
		
		//show menu header view
		convertView.findViewById(R.id.menuHeaderLayout).setVisibility(View.VISIBLE);
		
		//set text color
		int textColor = resolveTextColor(section.isRestricted(), section);
		
		//menu icon
		String background = section.getImageNormal();
		// The icon uses the same color as the title; applyMenuIcon first clears any icon left on a
		// recycled view.
		applyMenuIcon(convertView, background, textColor);
				
		//hide restricted icon
		ImageView imageViewRestrictedIcon = (ImageView) convertView.findViewById(R.id.restrictedIcon);
		// Recycled headers may still show the lock from a restricted section, so it is hidden
		// first and only restricted sections show it again.
		if (imageViewRestrictedIcon != null) {
			imageViewRestrictedIcon.setVisibility(View.GONE);
		}
		
		//user is restricted to this section
		if (section.isRestricted()) {
			
			applyRestrictedIcon(convertView, textColor);
		}
		
		//set MenuSection title
		TextView tv = (TextView) convertView.findViewById(android.R.id.title);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		// The stored title is a key that goes through LocalizationManager before display.
		tv.setText(LocalizationManager.getString(title));
        tv.setTextColor(textColor);
        
        //All Events section
    	if (section.isAllEventsMenuSection()) {
    		// Separator rules: All Events shows only the bottom line, Settings only the top, Legal
    		// only the top unless the section before it is Settings, and any other section shows
    		// neither.
    		convertView.findViewById(R.id.section_top_separator).setVisibility(View.GONE);
    		convertView.findViewById(R.id.section_bottom_separator).setVisibility(View.VISIBLE);
    	} 		
    	//Settings
        else if (section.isSettingsMenuSection()) {
    		convertView.findViewById(R.id.section_top_separator).setVisibility(View.VISIBLE);
    		convertView.findViewById(R.id.section_bottom_separator).setVisibility(View.GONE);
    	} 
        //Legal
        else if (section.isLegalMenuSection()) {
        	
        	// Example: with Settings at position 3 and Legal at 4, Legal checks position 3, finds
        	// Settings and hides both lines, so no extra line is drawn between the two sections.
        	// The groupPosition > 0 test keeps the index from being -1.
        	if (groupPosition > 0 && sections.size() > 0 && sections.get(groupPosition-1).isSettingsMenuSection()) {
        		convertView.findViewById(R.id.section_top_separator).setVisibility(View.GONE);
        		convertView.findViewById(R.id.section_bottom_separator).setVisibility(View.GONE);
        	} else {
        		convertView.findViewById(R.id.section_top_separator).setVisibility(View.VISIBLE);
        		convertView.findViewById(R.id.section_bottom_separator).setVisibility(View.GONE);
        	}
    	} 
        //Regular section
        else {
    		convertView.findViewById(R.id.section_top_separator).setVisibility(View.GONE);		
    		convertView.findViewById(R.id.section_bottom_separator).setVisibility(View.GONE);
    	}
    		
        //section header is never enabled
        convertView.setEnabled(false);
        // Headers cannot be enabled or focused; only child rows take selection.
        convertView.setFocusable(false);
        		
		//expandable indicator
        ImageView imageViewGroupIndicator = (ImageView) convertView.findViewById(R.id.groupIndicator);
		if (imageViewGroupIndicator != null) {
			
			// Example: an expandable section with no items hides the indicator, and one with items
			// shows arrow_up when expanded and arrow_down when collapsed.
			boolean hasItems = (section.getMenuItems().size() > 0);			
			
			if (hasItems && section.isExpandable()) {
				imageViewGroupIndicator.setVisibility(View.VISIBLE);
				imageViewGroupIndicator.setImageResource(isExpanded ? R.drawable.arrow_up : R.drawable.arrow_down);			
			}
			else {
				imageViewGroupIndicator.setVisibility(View.GONE);
			}		
		}
		
		//set background
		convertView.findViewById(R.id.menuHeaderLayout).setBackground(createBackgroundDrawable());
		
		//set selected
		setSelectedState(convertView.findViewById(R.id.menuHeaderLayout), section.getLocation());
		
		// With a null location the view keeps whatever content description it already had.
		if (section.getLocation() != null) {
			convertView.setContentDescription(section.getLocation());
		}
		
		return convertView;
	}
	
	/**
	 * Group and child positions are stored as tags under R.id.groupPosition and
	 * R.id.childPosition, and are set again on every bind so they follow recycling.
	 */
	private View bindChildView(MenuShortcutItem item, View convertView, int groupPosition, int childPosition) {
		
		//assign positions
		convertView.setTag(R.id.groupPosition, groupPosition);
		convertView.setTag(R.id.childPosition, childPosition);
		
		//set MenuSection title
		String title = LocalizationManager.getString(item.getTitle());
		
		String location = item.getLocation();
		if (location != null) {
			convertView.setContentDescription(location);
		}
        
		//menu icon
		String background = item.getImageNormal();
		
		//style
		String style = item.getStyle();
		
        //set text color
        int textColor = resolveTextColor(item.isRestricted(), null);
        		
		//menu icon tinted with the text color
		applyMenuIcon(convertView, background, textColor);
        
        //user is restricted to this section
        if (item.isRestricted()) {
        	
        	//hide badge
        	TextView badgeTextView = (TextView) convertView.findViewById(R.id.badgeText);
        	if (badgeTextView != null) {
        		badgeTextView.setVisibility(View.GONE);
        	}
        	
        	// The lock and the badge are mutually exclusive: restricted rows hide the badge and
        	// show the lock, and all other rows hide the lock and may show a badge.
        	applyRestrictedIcon(convertView, textColor);
        }
        else {
        	
        	//hide restricted icon
            ImageView imageViewRestrictedIcon = (ImageView) convertView.findViewById(R.id.restrictedIcon);
            if (imageViewRestrictedIcon != null) {
            	imageViewRestrictedIcon.setVisibility(View.GONE);
            }
            
            //show badges
		    applyBadge(convertView, style, location);
        }
        
        // setTitleText passes the value through LocalizationManager again, after the lookup above.
        setTitleText(convertView, title);

		//apply cell background
		applyCellBackground(convertView, location);
		
		return convertView;
	}
	
	/**
	 * A new drawable is built on each call because one StateListDrawable shared by several views
	 * would share its state.
	 */
	private StateListDrawable createBackgroundDrawable() {
        
        int pressedColor = this.context.getResources().getColor(R.color.menu_item_background_color_pressed);
        int normalColor = this.context.getResources().getColor(R.color.menu_item_background_color_normal);
        StateListDrawable drawable = new StateListDrawable();
        new ShapeDrawable(new RectShape()).getPaint().setColor(pressedColor);
        // StateListDrawable uses the first matching entry, so pressed, selected and focused all
        // use the pressed color; the empty state set matches anything and must stay last, or it
        // would hide the others.
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        drawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(pressedColor));
        drawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(pressedColor));
        drawable.addState(new int[0], new ColorDrawable(normalColor));
        return drawable;
	}
	
	private void applyCellBackground(View convertView, String location) {
		
		View cellView = convertView.findViewById(R.id.cell_holder);
		Drawable background = createBackgroundDrawable();
        cellView.setBackground(background);
        
        //selected state
        setSelectedState(cellView, location);
	}
	
	private void setTitleText(View convertView, String title) {
		
		//Display title
		TextView tv = (TextView) convertView.findViewById(android.R.id.title);
		tv.setText(LocalizationManager.getString(title));		
	}
	
	private void applyRestrictedIcon(View convertView, int textColor) {
		
		//find image view
		ImageView imageViewRestrictedIcon = (ImageView) convertView.findViewById(R.id.restrictedIcon);
        // Layouts without a restrictedIcon view are left untouched.
        if (imageViewRestrictedIcon == null) {
        	return;
        }
        
        // Made visible before it is tinted. SRC_IN keeps the icon's shape and fills it with the
        // row's text color.
        imageViewRestrictedIcon.setVisibility(View.VISIBLE);
        
        //set icon
		imageViewRestrictedIcon.setImageResource(R.drawable.action_lock);
		
		//set color
		imageViewRestrictedIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}
	
	private void applyBadge(View convertView, String style, String location) {
		
		//badge label
    	TextView badgeTextView = (TextView) convertView.findViewById(R.id.badgeText);
    	if (badgeTextView == null) {
    		return;
    	}
    
    	// Hidden by default, and shown only when MenuManager returns non-empty badge text for this
    	// location and style.
    	badgeTextView.setVisibility(View.GONE);
    	
    	//get badge text for this meglink
    	String badgeText = MenuManager.getInstance(context).getBadgeTextForMeglink(location, style);
    	
    	if (!TextUtils.isEmpty(badgeText)) {
    		
    		//show view
    		badgeTextView.setVisibility(View.VISIBLE);
    		
    		//set label
    		badgeTextView.setText(LocalizationManager.getString(badgeText));
    		
    		//set color
    		badgeTextView.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
    	}
	}
	
	/**
	 * A null section means the row is a child. Order: an All Events section always gets the app
	 * primary color, even when restricted. Otherwise a section starts with the event primary color
	 * and a child with menu_item_color, and restriction replaces either with
	 * menu_footer_text_color. For example, a restricted child gets the footer color.
	 */
	private int resolveTextColor(boolean isRestricted, MenuSection section) {
		
	    if (section != null && section.isAllEventsMenuSection()) {
			return AppConfigurationProvider.getPrimaryColor();
	    }
		
		int color = (section != null ? CurrentEventConfigurationProvider.getEventPrimaryColor() : this.context.getResources().getColor(R.color.menu_item_color));
		
	    if (isRestricted) {
	    	color = this.context.getResources().getColor(R.color.menu_footer_text_color);
	    }
		
		return color;
	}
	
	private void applyMenuIcon(View convertView, String background, int textColor) {
		
		if (convertView == null) {
			return;
		}
		
		ImageView imageViewMenuIcon = (ImageView) convertView.findViewById(R.id.menu_icon);
		if (imageViewMenuIcon == null) {
			return;
		}
		
		// Cleared and hidden first, so a recycled view shows no stale icon when the lookup below
		// returns null.
		imageViewMenuIcon.setImageDrawable(null);
		imageViewMenuIcon.setVisibility(View.GONE);
				
		Drawable icon = CurrentEventConfigurationProvider.getMenuItemIcon(this.context, background);
		if (icon == null) {
			return;
		}
		
		//mutate before tinting
		icon.mutate();
		
		//if it isn't the default icon, set color
		if (!background.equals("icon.png")) {
			// The mutate call just above gives this drawable its own state, so the filter does not
			// tint other users of the same icon; the default icon.png keeps its own colors.
			icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		
		//show icon
		imageViewMenuIcon.setVisibility(View.VISIBLE);
		// The icon is shown only after a drawable was found.
		imageViewMenuIcon.setImageDrawable(icon);		
	}
	
	private void setSelectedState(View cell, String location) {
		
		if (cell == null) {
			return;
		}
		
		//get selected meglink
		Meglink shortcutSelected = ShortcutsManager.getInstance(this.context).getShortcutMeglinkSelected();
		// Builds a meglink from the row's location, which may be null, to compare with the current
		// selection.
		Meglink shortcutLink = new Meglink(location);
		
		// Selection is computed again on every bind, so rebinding after the selected shortcut
		// changes moves the highlight.
		boolean isSelected = ShortcutsManager.getInstance(this.context).isShortcutMeglinkSelected(shortcutSelected, shortcutLink);
		cell.setSelected(isSelected);
	}
}
