/*
 * Turns menu JSON arrays into MenuSection and MenuShortcutItem objects. parseMenuItems walks the
 * top-level array. For each entry that has an "expandable" key it builds a section with its child
 * items, and it wraps any other entry's shortcut item in a section of its own; both paths go
 * through parseShortcutItem. Titles and restricted messages are resolved by a language fallback
 * chain that reads the device language, then the current event's languages, and finally the
 * database row named by the item's meglink. Any JSON error, such as a missing required key,
 * propagates and aborts the whole parse.
 */
package com.sollezo.menu;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sollezo.LocalizationManager;
import com.sollezo.MultiEventsApplication;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.eventsmanager.configurations.DataConfiguration;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.RestrictedItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuParser {

	public static ArrayList<MenuShortcutItem> parseShortcutItems(JSONArray menuJSONArray) throws Exception{

		return parseShortcutItemsArray(menuJSONArray);


	}


	/**
	 * An array of length 1 or less gives an empty list; entry order is kept in the result.
	 */
	public static ArrayList<MenuSection> parseMenuItems(JSONArray menuJSONArray) throws Exception{

		ArrayList<MenuSection> menuSections = new ArrayList<MenuSection>();

		// First, build the header menu sections, then, their respective items !

		int i = 1; // the first entry is skipped
		while (i < menuJSONArray.length()) {

			JSONObject menuItemDataJsonObject = menuJSONArray.getJSONObject(i);

			boolean isEnabled;
			// Only the key's presence matters here; its value, even false, is read later by
			// parseMenuSection as the section's expandable flag.
			if(menuItemDataJsonObject != null && menuItemDataJsonObject.has("expandable")){

				isEnabled = true;

			}else{

				isEnabled = false;

			}

			if(isEnabled){

				// Create a new MenuSection
				MenuSection menuSection;
				menuSection = parseMenuSection(menuItemDataJsonObject);

				// Update the menu section with its menu items belonging to it
				JSONArray itemsArray = null;
				// Without an "items" key the section keeps the empty list its constructor creates.
				if(menuItemDataJsonObject.has("items")){

					itemsArray = menuItemDataJsonObject.getJSONArray("items");
					ArrayList<MenuShortcutItem> menuShortcutsList = parseShortcutItemsArray(itemsArray);
					menuSection.addItems(menuShortcutsList);

				}

				// Add the menu section to final sections collection
				menuSections.add(menuSection);


			}else if (menuItemDataJsonObject != null ){

				//create a MenuShortcutItem & Menu Section from this object

				MenuShortcutItem menuShortcutItem = parseShortcutItem(menuItemDataJsonObject);


				if(menuShortcutItem != null){

					// A plain entry becomes a section that is expandable and expanded, with the
					// item's uuid, title, location and icon and no child items.
					MenuSection menuSection = new  MenuSection(menuShortcutItem.getUuid(), menuShortcutItem.getTitle(), 
							menuShortcutItem.getLocation(), true, true,
							menuShortcutItem.getImageNormal());

					menuSection.addItems(new ArrayList<MenuShortcutItem>());
					// This first gives the section a restriction record with no location or
					// message. Because parseShortcutItem always attaches a restriction record, the
					// block below then replaces it with one whose flag is recomputed from the
					// item's restricted location and message.
					menuSection.setRestricted(menuShortcutItem.isRestricted());

					if(menuShortcutItem.getRestrictedItem() != null){					
						String restrictedLocation = menuShortcutItem.getRestrictedItem().getLocation();
						String restrictedMessage = menuShortcutItem.getRestrictedItem().getMessage();
						menuSection.setRestrictedItem(new RestrictedItem(menuSection.getUuid(),
								(!TextUtils.isEmpty(restrictedLocation) || !TextUtils.isEmpty(restrictedMessage)),
								restrictedLocation,
								restrictedMessage));
					}

					// Add the menu section to final sections collection
					menuSections.add(menuSection);

				}

			}


			i++;

		}

		return menuSections;

	}

	/**
	 * Reads configuration.version and returns 0 when either key is missing; throws JSONException
	 * if version cannot be read as an int.
	 */
	public static int getMenuShortcutsVersion(JSONObject jsonObject) throws JSONException{

		int version = 0;

		if(jsonObject.has("configuration")){
			JSONObject configurationObj = jsonObject.getJSONObject("configuration");
			if(configurationObj.has("version")){
				version = configurationObj.getInt("version");
			}
		}

		return version;

	}


	/**
	 * Uuid, location, image name and the restricted fields are optional and stay null when absent;
	 * expandable and expanded default to true. The section is restricted when restricted_location
	 * or restricted_message is non-empty.
	 */
	private static MenuSection parseMenuSection(JSONObject menuItemDataJsonObject) throws Exception {

		String uuid = null;
		if(menuItemDataJsonObject.has("uuid")){
			uuid = menuItemDataJsonObject.getString("uuid");
		}

		// Obtain the title
		String title = getMenuSectionOrMenuShortcutItemTitleOrRestrictedMessage(menuItemDataJsonObject, "title");

		// Obtain the expandable attribute
		boolean expandable = true; // default value if not exist
		if(menuItemDataJsonObject.has("expandable")){

			expandable = menuItemDataJsonObject.getBoolean("expandable");

		}

		// Obtain the expanded attribute
		boolean expanded = true; // default value if not exist
		if(menuItemDataJsonObject.has("expanded")){

			expanded = menuItemDataJsonObject.getBoolean("expanded");

		}

		// Obtain the menu section meglink 
		String location = null;
		if(menuItemDataJsonObject.has("location")){

			location = menuItemDataJsonObject.getString("location");

		}
		//Obtain image_normal drawable name
		String imageNormal = null;
		if(menuItemDataJsonObject.has("image_normal")){

			imageNormal = menuItemDataJsonObject.getString("image_normal");

		}
		//Obtain the restricted location meglink 
		String restrictedLocation = null;
		if(menuItemDataJsonObject.has("restricted_location")){

			restrictedLocation = menuItemDataJsonObject.getString("restricted_location");

		}
		//Obtain the restricted message 
		String restrictedMessage = null;
		if(menuItemDataJsonObject.has("restricted_message")){

			restrictedMessage = menuItemDataJsonObject.getString("restricted_message");

		}

		MenuSection menuSection = new MenuSection(uuid, title, location, expandable, expanded, imageNormal);

		menuSection.setRestrictedItem(new RestrictedItem(menuSection.getUuid(),
				(!TextUtils.isEmpty(restrictedLocation) || !TextUtils.isEmpty(restrictedMessage)),
				restrictedLocation,
				restrictedMessage));

		return menuSection;

	}


	/**
	 * Items keep the array's order; a non-object entry makes getJSONObject throw.
	 */
	private static ArrayList<MenuShortcutItem> parseShortcutItemsArray(JSONArray itemsArray) throws Exception{

		ArrayList<MenuShortcutItem> menuShortcutItems = new ArrayList<MenuShortcutItem>();

		int j = 0;
		while (j < itemsArray.length()) {

			JSONObject itemDataJsonObject = itemsArray.getJSONObject(j);

			MenuShortcutItem menuShortcutItem = parseShortcutItem(itemDataJsonObject);
			menuShortcutItems.add(menuShortcutItem);

			j++;

		}

		return menuShortcutItems;

	}

	/**
	 * Unlike sections, items require location, style and image_normal: getString throws
	 * JSONException when any of them is missing. The restricted message goes through the same
	 * language lookup as the title, while restricted_location is read verbatim.
	 */
	private static MenuShortcutItem parseShortcutItem(JSONObject itemDataJsonObject) throws Exception{

		String uuid = null;
		if(itemDataJsonObject.has("uuid")){
			uuid = itemDataJsonObject.getString("uuid");
		}
		// Obtain the menu shortcut item title
		String title = getMenuSectionOrMenuShortcutItemTitleOrRestrictedMessage(itemDataJsonObject, "title");

		// Obtain the menu shortcut item meglink 
		String itemLocation = itemDataJsonObject.getString("location");
		// Obtain the menu shortcut item style
		String itemStyle = itemDataJsonObject.getString("style");
		// Obtain the menu shortcut item image normal drawable name
		String itemImageNormal = itemDataJsonObject.getString("image_normal");
		//Obtain the restricted location meglink
		String itemRestrictedLocation = null;
		if(itemDataJsonObject.has("restricted_location")){

			itemRestrictedLocation = itemDataJsonObject.getString("restricted_location");

		}
		//Obtain the restricted message 
		String itemRestrictedMessage = getMenuSectionOrMenuShortcutItemTitleOrRestrictedMessage(itemDataJsonObject, "restricted_message");

		// Create the menu shortcut item instance
		MenuShortcutItem menuShortcutItem = new MenuShortcutItem(uuid, title, 
				itemLocation, itemStyle, 
				itemImageNormal);

		// Add the restriction info
		menuShortcutItem.setRestrictedItem(new RestrictedItem(menuShortcutItem.getUuid(),
				(!TextUtils.isEmpty(itemRestrictedLocation) || !TextUtils.isEmpty(itemRestrictedMessage)),
				itemRestrictedLocation,
				itemRestrictedMessage));

		return menuShortcutItem;

	}

	/**
	 * Tries keys in order until one gives a non-empty string: key_<device language>, key_<event
	 * default language id>, key_<default language of the current event's android_data
	 * configuration>, then key itself. For example, with key "title" and device language "fr" the
	 * first lookup is "title_fr". An empty string counts as missing and moves on to the next key.
	 */
	public static String getMenuSectionOrMenuShortcutItemTitleOrRestrictedMessage(JSONObject jsonObject, String key) throws Exception {

		String result = null;
		String languageForLookUp = null;

		String deviceLanguage = LocalizationManager.getDeviceLanguage();
		String newkey = null;

		//check device language
		newkey = key.concat("_").concat(deviceLanguage);

		if(jsonObject.has(newkey)){

			result = jsonObject.getString(newkey); 

		}

		if(TextUtils.isEmpty(result)){

			//check this event's default language & use that,
			languageForLookUp = LocalizationManager.getEventDefaultLanguageId();

			if(languageForLookUp != null){

				newkey = key.concat("_").concat(languageForLookUp);

				if(jsonObject.has(newkey))
					result = jsonObject.getString(newkey);

			}

		}

		if(TextUtils.isEmpty(result)){


			//check this event's DEFAULT default language & use that
			Event currentEvent = EventsManager.getInstance().getCurrentEvent();
			if(currentEvent != null){

				DataConfiguration dataConfig = (DataConfiguration)currentEvent.getConfiguration("android_data");

				languageForLookUp = dataConfig.getDefaultLanguage();

				newkey = key.concat("_").concat(languageForLookUp);

				if(jsonObject.has(newkey)){

					result = jsonObject.getString(newkey);

				}
			}
		}

		if(TextUtils.isEmpty(result)){

			if(jsonObject.has(key)){

				result = jsonObject.getString(key);
			}

		}

		// Only titles fall back to the database; this needs a "location" key, and getString throws
		// when it is absent. Other keys return null when nothing matched.
		if(TextUtils.isEmpty(result)){
			//This means, get the title from meglink 
			if(key.equalsIgnoreCase("title")){
				result = getMeglinkTitle(MultiEventsApplication.mActivityRef.get(),jsonObject.getString("location"));
			}

		}

		return result;

	}

	/**
	 * Reads the title column of the row whose uuid matches the meglink's uuid, from the content
	 * URI of the meglink's entity. Returns an empty string when the meglink has no entity, the
	 * query gives no cursor or no row matches; only the first matching row is read.
	 */
	private static String getMeglinkTitle(Context context, String meglinkString){

		String meglinkTitle = "";

		Meglink meglink = new Meglink(meglinkString);

		String uuid = meglink.getUuid();


		String selection = EntityColumns.UUID + " = ?";
		String[] selectionArgs = { uuid };

		String[] projection = {
				EntityColumns._ID,
				EntityColumns.TITLE
		};

		DatabaseEntityHelper.DatabaseEntityAliases entity = meglink.getEntity();

		if(entity != null){

			Uri uri = DatabaseUtils.getContentUri(entity);

			Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

			if (cursor != null) {
				int columnIndex;
				if (cursor.moveToFirst()) {
					columnIndex = cursor.getColumnIndex(EntityColumns.TITLE);
					meglinkTitle = cursor.getString(columnIndex);
				}

				// Closed after reading so the query's resources are released.
				cursor.close();
			}

		}
		
		return meglinkTitle;

	}

}
