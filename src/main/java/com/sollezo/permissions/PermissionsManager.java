/*
 * Loads per-event content permissions from JSON and holds them in a singleton as in-memory maps
 * keyed by event UUID. The JSON comes from a bundled asset, a stored permissions file or a default
 * permissions file. installPermissions and parsePermissions pick a source and rebuild the maps
 * through loadPermissionsInMemoryFromJsonObject, then write the object back to disk. After that,
 * installPermissions starts a server fetch, while parsePermissions writes ACCESS flags for the
 * current event into the entity tables through the content resolver. Query methods read the same
 * maps to filter menu sections and items and to answer accessibility checks, and most of those
 * checks depend on the attendee-management feature flag.
 */
package com.sollezo.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.sollezo.ApplicationManager;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.logging.inapp.OnScreenLogging;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.MainActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.map.MapUtils;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.menu.MenuSection;
import com.sollezo.menu.MenuShortcutItem;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.provider.MultiEventContentProvider;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.StorageUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Annotation from the monitoring agent library; the file writers below also serialize through that
 * library's JSONObjectInstrumentation.toString.
 */
@Instrumented
public class PermissionsManager
{
	/**
	 * Last fetch task started; checkForPermissionsUpdates creates a new one only when this is null
	 * or its status is FINISHED, so calls made while a fetch is pending or running are dropped
	 * rather than queued.
	 */
	private FetchPermissionsFromServerTask permissionsTask;

	/**
	 * Type strings from the JSON are compared case-insensitively against these names; BLACKLIST
	 * removes or denies the listed ids, WHITELIST keeps or allows only the listed ids, and any
	 * other or missing type leaves menus unfiltered by the id lists.
	 */
	public enum ContentPermissionTypes {BLACKLIST, WHITELIST}


	/**
	 * Created lazily by getInstance; the first caller's application context is the one kept for
	 * the life of the process.
	 */
	private static PermissionsManager instance = null;

	/**
	 * Application context captured at construction; file paths, shared preferences, the content
	 * resolver and the networking manager are all reached through it.
	 */
	private final WeakReference<Context> contextRef;

	/**
	 * Raw bundled JSON text read from assets in the constructor; null or empty means no bundled
	 * permissions, which hasBundledPermissions and permissionsExist test.
	 */
	private String bundledPermissionsJson;

	//BUNDLED PERMISSIONS FILE
	private static String BUNDLED_PERMISSIONS_FILE = "bundled_permissions.json";

	//PERMISSIONS FILE (stores fetched permissions locally)
	private static String PERMISSIONS_FILE = "permissions.json";


	//DEFAULT PERMISSIONS FILE
	private static String DEFAULT_PERMISSIONS_FILE = "default_permissions.json";


	//ETAG VALUES
	private String permissionsEtag;

	/**
	 * Both etag fields are only set by their setters; the getters prefer them and otherwise read
	 * shared preferences, which this class never writes.
	 */
	private String defaultPermissionsEtag;


	//PERMISSIONS ROOT KEY
	private static String PERMISSIONS_KEY = "permissions";

	//EVENT SECTION KEY
	private static String EVENTS_KEY = "events";

	//RESTRICTED EVENTS SECTION KEY
	private static String RESTRICTED_EVENTS_KEY = "restricted_events";

	//ENTITIES SECTION KEY
	private static String ENTITIES_KEY = "entities";

	//ITEM TYPE KEY
	private static String ITEM_TYPE_KEY = "type";

	//ITEM IDS KEY
	private static String ITEM_IDS_KEY = "ids";

	//ITEM RESTRICTED IDS KEY
	private static String ITEM_RESTRICTED_IDS_KEY = "restricted_ids";

	//MENU SECTION KEY
	private static String MENU_KEY = "menu";

	//SECTION SECTIONS KEY
	private static String SECTIONS_KEY = "sections";

	//SECTIONS ITEMS KEY
	private static String ITEMS_KEY = "items";

	//SECTIONS TYPE KEY
	private static String SECTION_TYPE_KEY = "type";

	//SECTIONS IDS KEY
	private static String SECTION_IDS_KEY = "ids";

	//SECTIONS RESTRICTED IDS KEY
	private static String SECTION_RESTRICTED_IDS_KEY = "restricted_ids";


	/**
	 * UUIDs exempt from blacklist and whitelist removal and from empty-section removal in the menu
	 * filters; they can still be marked restricted, and items among them are still removed when
	 * their meglink is inaccessible.
	 */
	private ArrayList<String> alwaysAccessibleUuids = new ArrayList<>(
			Arrays.asList("all_events_uuid", "home_uuid", "settings_uuid", "legal_uuid", "update_uuid"));

	//variable to mark for checking if is loading permissions
	private boolean loadingPermissions = false;

	//lists to hold all content related permissions
	private ArrayList<String> accessibleEvents;
	/**
	 * Filled from the restricted_events array after accessibleEvents is filled from the event
	 * keys, so one UUID can appear in both lists.
	 */
	private ArrayList<String> restrictedEvents;

	/**
	 * Event UUID to entity alias to type, ids and restricted ids, filled by loadEntityPermissions;
	 * applyContentPermissions reads the type and id maps.
	 */
	private HashMap<String, HashMap<DatabaseEntityAliases, String>> entityTypesByEvent;
	private HashMap<String, HashMap<DatabaseEntityAliases, ArrayList<String>>> entityIdsByEvent;
	private HashMap<String, HashMap<DatabaseEntityAliases, ArrayList<String>>> entityRestrictedIdsByEvent;

	/**
	 * The menu maps are filled by loadSectionPermissions; an event whose menu lacks "sections" or
	 * "items" gets no entry, so get returns null and the filters skip that level's id rules.
	 */
	private HashMap<String, ArrayList<String>> sectionIdsByEvent;
	private HashMap<String, ArrayList<String>> sectionRestrictedIdsByEvent;
	private HashMap<String, ArrayList<String>> itemIdsByEvent;
	private HashMap<String, ArrayList<String>> itemRestrictedIdsByEvent;
	private HashMap<String, String> sectionTypesByEvent;
	private HashMap<String, String> itemTypesByEvent;

	/**
	 * Double-checked creation under the class lock; contexts passed on later calls are ignored.
	 */
	public static PermissionsManager getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (PermissionsManager.class)
			{
				if (instance == null)
				{
					instance = new PermissionsManager(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	/**
	 * Every map starts empty so loadPermissionsInMemoryFromJsonObject can call clear() and the
	 * lookups can call get() without null checks on the maps themselves.
	 */
	private PermissionsManager(Context context)
	{
		this.contextRef = new WeakReference<Context>(context);

		this.accessibleEvents = new ArrayList<>();
		this.restrictedEvents = new ArrayList<>();
		this.entityTypesByEvent = new HashMap<>();
		this.entityIdsByEvent = new HashMap<>();
		this.entityRestrictedIdsByEvent = new HashMap<>();
		this.sectionIdsByEvent = new HashMap<>();
		this.sectionRestrictedIdsByEvent = new HashMap<>();
		this.itemIdsByEvent = new HashMap<>();
		this.itemRestrictedIdsByEvent = new HashMap<>();
		this.sectionTypesByEvent = new HashMap<>();
		this.itemTypesByEvent = new HashMap<>();

		try
		{
			// Any failure reading the asset, such as a missing file, leaves the bundled JSON null,
			// and permissionsExist then depends on a session token.
			this.bundledPermissionsJson = ApplicationManager.getInstance(context).getApplicationConfigJsonFromAssets(BUNDLED_PERMISSIONS_FILE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.bundledPermissionsJson = null;
		}
	}

	/**
	 * Returns the in-memory etag when it is non-empty, otherwise the "PERMISSIONS_ETAG"
	 * preference, or null when neither is set.
	 */
	public String getPermissionsEtag()
	{
		if (!TextUtils.isEmpty(this.permissionsEtag)) return this.permissionsEtag;
		return ApplicationManager.getInstance(this.contextRef.get()).getAppSharedPreferences().getString("PERMISSIONS_ETAG", null);
	}

	public void setPermissionsEtag(String permissionsEtag)
	{
		this.permissionsEtag = permissionsEtag;
	}

	public String getDefaultPermissionsEtag()
	{
		if (!TextUtils.isEmpty(this.defaultPermissionsEtag)) return this.defaultPermissionsEtag;
		// Same fallback as getPermissionsEtag, but reads the "DEFAULT_PERMISSIONS_ETAG"
		// preference.
		return ApplicationManager.getInstance(this.contextRef.get()).getAppSharedPreferences().getString("DEFAULT_PERMISSIONS_ETAG", null);

	}

	public void setDefaultPermissionsEtag(String etag)
	{
		this.defaultPermissionsEtag = etag;
	}

	/**
	 * Writes to exactly one file: the default file when writeDefault is true, the permissions file
	 * otherwise; null input writes nothing.
	 */
	public void storePermissions(JSONObject permissionsJsonObject, boolean writeDefault)
	{
		if (permissionsJsonObject == null) return;
		if (writeDefault) writeDefaultPermissionsToFile(permissionsJsonObject);
		else storePermissionsToDisk(permissionsJsonObject);
	}

	/**
	 * install permissions immediately
	 * @param useBundledPermissions
	 */
	public void installPermissions(boolean useBundledPermissions)
	{
		// Nothing is loaded unless bundled permissions or a session token exist.
		if (!permissionsExist())
		{
			return;
		}

		// Starts as an empty object so the length test below also works when bundled permissions
		// are not requested.
		JSONObject permissionsObject = new JSONObject();
		if (useBundledPermissions)
		{
			permissionsObject = loadDefaultPermissionsJson();
		}

		// Falls through when bundled is not requested or the default file gave no keys; for
		// example, with useBundledPermissions true and an empty default file, length is 0, so the
		// asset or the stored file is used instead.
		if (permissionsObject.length() == 0 || ( ! useBundledPermissions ))
		{
			// This File is the permissions storage directory path; the bundled asset is chosen
			// only when that path does not exist yet, otherwise the stored permissions.json is
			// read.
			File permissionsFile = new File(StorageUtils.getInstance().getPermissionsStoragePath());
			if (hasBundledPermissions() && !permissionsFile.exists()) permissionsObject = getBundledPersmissionsJSONObject();
			else permissionsObject = getPermissionsJsonObject();
		}

		// Memory is rebuilt before writing, and the chosen object is then written to the default
		// file when bundled was requested, otherwise to the permissions file.
		loadPermissionsInMemoryFromJsonObject(permissionsObject);

		storePermissions(permissionsObject, useBundledPermissions);

		// Ends by starting a server fetch unless one is already running; content permissions are
		// not applied to the database here.
		checkForPermissionsUpdates();
	}

	/**
	 * installs the given permissions, or empty permissions for all events if none are given
	 * @param permissionsObject
	 * @param writeDefaultFile
	 */
	public void parsePermissions(JSONObject permissionsObject, boolean writeDefaultFile)
	{
		if (permissionsObject == null)
		{
			// Builds an object mapping every known event UUID to an empty object, so every event
			// becomes accessible with no entity or menu rules.
			permissionsObject = createEmptyEventPermissions();
		}

		// Always true after the fallback above.
		if (permissionsObject != null)
		{
			loadPermissionsInMemoryFromJsonObject(permissionsObject);

			//write default permissions
			if (writeDefaultFile) writeDefaultPermissionsToFile(permissionsObject);

			//write permissions
			storePermissionsToDisk(permissionsObject);

			//Update content permissions for current event
			applyContentPermissionsToCurrentEvent();
		}
	}


	/**
	 * Fetches latest permissions from server unless a fetch is still running..
	 */
	public void checkForPermissionsUpdates()
	{
		if (!permissionsExist()) return;
		// Whether the session token is missing is handed to the task when it is created.
		boolean sessionTokenMissing = TextUtils.isEmpty(NetworkingManager.getInstance(this.contextRef.get()).getSessionToken());

	   if (permissionsTask != null)
	   {
		   if (permissionsTask.getStatus() == AsyncTask.Status.FINISHED)
		   {
			   // A finished AsyncTask cannot be executed again, so a new instance is needed for
			   // each fetch.
			   permissionsTask = new FetchPermissionsFromServerTask(contextRef.get(), sessionTokenMissing);
			   permissionsTask.execute();
		   }
	   }
	   else
	   {
		   permissionsTask = new FetchPermissionsFromServerTask(contextRef.get(), sessionTokenMissing);
		   permissionsTask.execute();
	   }
	}



	public ArrayList<String> getAccessibleEvents()
	{
		return accessibleEvents;
	}

	public boolean isEventAccessible(Event event)
	{
		// With the feature flag off every event counts as accessible, null included.
		if (!AppConfigurationProvider.isNetworkingAttendeeManagementEnabled()) return true;

		if (event == null) return false;
		else if (event.isPlaceholder()) return true;

		if (getAccessibleEvents() == null) return false;

		// An empty accessible list grants access only when exactly one event is known; for
		// example, an empty list with two events gives false, and with one event gives true.
		return (getAccessibleEvents().size() == 0 && EventsManager.getInstance().getEvents() != null && EventsManager.getInstance().getEvents().size() == 1) ||
				getAccessibleEvents().contains(event.getUuid());
	}

	private boolean isRestrictedEventUuid(String uuid)
	{
		// Unlike isEventRestricted, this exempts placeholder events; a UUID with no matching event
		// is still checked against the list.
		if (!AppConfigurationProvider.isNetworkingAttendeeManagementEnabled()) return false;

		if (uuid == null) return false;

		if (this.restrictedEvents == null) return false;

		if (this.restrictedEvents.size() == 0) return false;

		if (EventsManager.getInstance().getEvents() == null) return false;

		Event event = EventsManager.getInstance().getEventWithUuid(uuid);
		if (event != null && event.isPlaceholder()) return false;

		return this.restrictedEvents.contains(uuid);
	}

	public boolean isEventRestricted(Event event)
	{
		// No placeholder exemption here, unlike isRestrictedEventUuid.
		if (!AppConfigurationProvider.isNetworkingAttendeeManagementEnabled()) return false;

		if (event == null) return false;

		if (this.restrictedEvents == null) return false;

		if (this.restrictedEvents.size() == 0) return false;

		if (EventsManager.getInstance().getEvents() == null) return false;

		return this.restrictedEvents.contains(event.getUuid());
	}



	/**
	 * Checks, in order, event-level, section-level and item-level restriction; the section and
	 * item lists come from the current event, and the first match returns true.
	 */
	public boolean isRestricted(String uuid)
	{
		if (!AppConfigurationProvider.isNetworkingAttendeeManagementEnabled()) return false;

		if (uuid == null) return false;

		if (EventsManager.getInstance().getCurrentEvent() == null) return false;

		String eventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
		if (eventUuid == null) return false;

		boolean restricted;

		//check if is restricted event
		restricted = isRestrictedEventUuid(uuid);
		if (restricted) return restricted;

		//check if is restricted section
		if (this.sectionRestrictedIdsByEvent != null && this.sectionRestrictedIdsByEvent.size() > 0)
		{
			ArrayList<String> sectionRestrictedIds = this.sectionRestrictedIdsByEvent.get(eventUuid);
			// Assigned only when the map has entries, so with empty maps the event-level result
			// (false) carries through.
			restricted = sectionRestrictedIds != null && sectionRestrictedIds.size() > 0 && sectionRestrictedIds.contains(uuid);
		}
		if (restricted) return restricted;

		//check if is restricted item
		if (this.itemRestrictedIdsByEvent != null && this.itemRestrictedIdsByEvent.size() > 0)
		{
			ArrayList<String> itemRestrictedIds = this.itemRestrictedIdsByEvent.get(eventUuid);
			restricted = itemRestrictedIds != null && itemRestrictedIds.size() > 0 && itemRestrictedIds.contains(uuid);
		}

		return restricted;
	}

	public boolean isNetworkingAccessibleForEvent(Event event)
	{
		// Same single-event rule as isEventAccessible, but without the feature flag or placeholder
		// exemptions.
		if (event == null) return false;

		if (getAccessibleEvents() == null) return false;


		return (getAccessibleEvents().size() == 0 && EventsManager.getInstance().getEvents() != null && EventsManager.getInstance().getEvents().size() == 1) ||
				getAccessibleEvents().contains(event.getUuid());
	}

	public boolean permissionsExist()
	{
		// Bundled JSON is enough on its own; otherwise a non-empty session token is required.
		if (hasBundledPermissions()) return true;

		return ! TextUtils.isEmpty(NetworkingManager.getInstance(this.contextRef.get()).getSessionToken());
	}

	public boolean hasBundledPermissions()
	{
		return !TextUtils.isEmpty(this.bundledPermissionsJson);
	}

	/**
	 * Any parse failure, including absent text, returns null rather than throwing.
	 */
	public JSONObject getBundledPersmissionsJSONObject()
	{
		try
		{
			return new JSONObject(this.bundledPermissionsJson);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public File getPermissionsFile()
	{
		File dir = new File(StorageUtils.getInstance().getPermissionsStoragePath());

		// Creates missing parent directories; null is returned only when that fails.
		if (!dir.exists() && (!dir.mkdirs())) return null;

		File file = new File(StorageUtils.getInstance().getPermissionsStoragePath(), PERMISSIONS_FILE);

		if (!file.exists())
		{
			try
			{
				// The File is returned whether or not createNewFile succeeded or threw.
				if (file.createNewFile()) return file;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return file;
	}

	private File getDefaultPermissionsFile()
	{
		// Same on-demand creation as getPermissionsFile, for the default permissions file.
		File dir = new File(StorageUtils.getInstance().getPermissionsStoragePath());

		if (!dir.exists() && (!dir.mkdirs())) return null;

		File file = new File(StorageUtils.getInstance().getPermissionsStoragePath(), DEFAULT_PERMISSIONS_FILE);

		if (!file.exists())
		{
			try
			{
				if (file.createNewFile()) return file;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return file;
	}


	public void applyContentPermissionsToCurrentEvent()
	{
		if (!permissionsExist()) return;

		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if (currentEvent == null) return;
		String eventUuid = currentEvent.getUuid();

		// A false result (no current event, database closed, or no entity permissions for the
		// event) ends silently without the broadcast.
		boolean applySuccess = applyContentPermissions(eventUuid);
		if (!applySuccess) return;

		BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_CONTENT_PERMISSIONS_FINISHED);
	}

	public ArrayList<MenuSection> getAccessibleMenuSections(ArrayList<MenuSection> menuSections)
	{
		// Null input gives a new empty list; with no current event, the input list itself is
		// returned unfiltered.
		if (menuSections == null) return new ArrayList<MenuSection>();

		Event currentEvent = EventsManager.getInstance().getCurrentEvent();

		if (currentEvent == null) return menuSections;

		return filterMenuSections(currentEvent, menuSections);
	}


	private ArrayList<MenuSection> filterMenuSections(Event event, ArrayList<MenuSection> menuSections)
	{
		if (menuSections == null) return new ArrayList<>();

		String eventUuid = event.getUuid();
		// Each lookup may be null when the event's menu JSON had no sections or items key.
		String sectionsType = this.sectionTypesByEvent.get(eventUuid);
		ArrayList<String> sectionUuids = this.sectionIdsByEvent.get(eventUuid);
		ArrayList<String> itemUuids = this.itemIdsByEvent.get(eventUuid);

		//dynamic list to allwo for properly iterating
		ArrayList<MenuSection> allowedList = new ArrayList<>(menuSections);

		// The maps are never null after construction, so these usually take the get branch, whose
		// result can be null and is checked below.
		ArrayList<String> sectionRestrictedUuids = (this.sectionRestrictedIdsByEvent != null) ? this.sectionRestrictedIdsByEvent.get(event.getUuid()) : new ArrayList<String>();
		ArrayList<String> itemRestrictedUuids = (this.itemRestrictedIdsByEvent != null) ? this.itemRestrictedIdsByEvent.get(event.getUuid()) : new ArrayList<String>();

		//loop through list of all
		for (MenuSection section : menuSections)
		{
			//base check for restricted
			section.setRestricted(false);

			//before removing check if should just set restricted
			//allow attendees to see content (restricted) that they were allowed to see before
			//we do this for both sections and items (checks), sections and items arrays are different but ids should be unique
			String uuid = section.getUuid();
			// Restricted sections are kept and only marked, skipping the id-list removal; a match
			// in either the section or the item restricted list counts.
			boolean restricted = (sectionRestrictedUuids != null && uuid != null && sectionRestrictedUuids.contains(uuid)) ||
								 (itemRestrictedUuids != null && uuid != null && itemRestrictedUuids.contains(uuid));
			section.setRestricted(restricted);


			if (!restricted)
			{
				//filter out sections
				if (sectionsType != null && sectionsType.equalsIgnoreCase(ContentPermissionTypes.BLACKLIST.name()))
				{
					//remove sections listed in either the section ids or the item ids
					if (!TextUtils.isEmpty(uuid) && ((sectionUuids != null && sectionUuids.contains(uuid)) ||
						(itemUuids != null && itemUuids.contains(uuid)))
						&& !this.alwaysAccessibleUuids.contains(uuid))
					{
						allowedList.remove(section);
						continue;
					}

				}
				else if (sectionsType != null && sectionsType.equalsIgnoreCase(ContentPermissionTypes.WHITELIST.name()))
				{
					//remove sections listed in neither the section ids nor the item ids
					if (!TextUtils.isEmpty(uuid) && sectionUuids != null && !sectionUuids.contains(uuid) &&
						itemUuids != null && !itemUuids.contains(uuid)
						&& !this.alwaysAccessibleUuids.contains(uuid))
					{
						allowedList.remove(section);
						continue;
					}
				}
			}

			//filter out items of each sections (if any)
			ArrayList<MenuShortcutItem> sectionItems = section.getMenuItems();
			if (sectionItems != null)
			{
				// The filtered items are passed to addItems, and the emptiness test below reads
				// getMenuItems afterwards.
				section.addItems(filterMenuItems(event, sectionItems));
			}

			//sections without items are removed unless always accessible or they have a location
			if (section.getMenuItems() != null && section.getMenuItems().size() == 0 && ! this.alwaysAccessibleUuids.contains(uuid) && section.getLocation() == null)
			{
				allowedList.remove(section);
			}
		}

		return allowedList;
	}

	public ArrayList<MenuShortcutItem> getAccessibleMenuItems(ArrayList<MenuShortcutItem> menuItems)
	{
		if (menuItems == null) return new ArrayList<MenuShortcutItem>();

		Event currentEvent = EventsManager.getInstance().getCurrentEvent();

		if (currentEvent == null) return menuItems;


		return filterMenuItems(currentEvent, menuItems);
	}

	private ArrayList<MenuShortcutItem> filterMenuItems(Event event, ArrayList<MenuShortcutItem> menuItems)
	{
		String eventUuid = event.getUuid();
		// Null type or ids (no items entry for the event) leave every item except those dropped by
		// the meglink check.
		String itemsType = this.itemTypesByEvent.get(eventUuid);
		ArrayList<String> itemUuids = this.itemIdsByEvent.get(eventUuid);

		ArrayList<String> itemRestrictedUuids = (this.itemRestrictedIdsByEvent != null) ? this.itemRestrictedIdsByEvent.get(event.getUuid()) : new ArrayList<String>();

		//dynamic list to allwo for properly iterating
		ArrayList<MenuShortcutItem> allowedList = new ArrayList<>(menuItems);

		for (MenuShortcutItem item : menuItems)
		{
			//base check for restriction
			item.setRestricted(false);

			//remove items whose location is not an accessible meglink
			if ( ! MeglinkUtils.isMeglinkAccessible(this.contextRef.get(), item.getLocation()))
			{
				allowedList.remove(item);
				continue;
			}

			//check if item is restricted
			String uuid = item.getUuid();
			// Restricted items stay in the result and only get the flag; the blacklist or
			// whitelist below applies to unrestricted items.
			boolean restricted = (itemRestrictedUuids != null && uuid != null && itemRestrictedUuids.contains(uuid));
			item.setRestricted(restricted);

			if (!restricted)
			{
				if (itemsType != null && itemsType.equalsIgnoreCase(ContentPermissionTypes.BLACKLIST.name()))
				{
					if (!TextUtils.isEmpty(uuid) && itemUuids != null && itemUuids.contains(uuid) && !this.alwaysAccessibleUuids.contains(uuid))
					{
						allowedList.remove(item);
					}
				}
				else if (itemsType != null && itemsType.equalsIgnoreCase(ContentPermissionTypes.WHITELIST.name()))
				{
					// For example, with a whitelist of ["x"], item "y" is removed unless it is
					// always accessible, while "x" is kept.
					if (!TextUtils.isEmpty(uuid) && itemUuids != null && !itemUuids.contains(uuid) && !this.alwaysAccessibleUuids.contains(uuid))
					{
						allowedList.remove(item);
					}
				}
			}
		}

		return allowedList;
	}



	private void writeDefaultPermissionsToFile(JSONObject permissionsJsonObject)
	{
		File defaultPermissionsFile = getDefaultPermissionsFile();
		if (defaultPermissionsFile == null) return;
		String pathToFile = defaultPermissionsFile.getAbsolutePath();

		if (!TextUtils.isEmpty(pathToFile))
		{
			try
			{
				// FileWriter without append truncates, so each call replaces the whole default
				// file; close runs in finally even if the write throws.
				FileWriter writer = new FileWriter(pathToFile);
				try
				{
					// The parameter is a JSONObject, so the instanceof test is true for any
					// non-null argument and serialization goes through the instrumentation helper.
					writer.write(permissionsJsonObject instanceof JSONObject ? JSONObjectInstrumentation.toString(permissionsJsonObject) : permissionsJsonObject.toString());
					OnScreenLogging.logOnScreen(this.contextRef.get(), "Successfully Copied Default Permissions to File...");
					writer.flush();
				}
				finally
				{
					writer.close();
				}
			}
			catch (IOException e)
			{
				// IO failures are only printed; callers get no signal.
				e.printStackTrace();
			}
		}
		else
		{
			OnScreenLogging.logOnScreen(this.contextRef.get(), "Failed Copying Permissions to File...");
		}
	}

	/**
	 * Returns true only after a completed write; false when the file can't be obtained, the path
	 * is empty, or an IOException occurs.
	 */
	public boolean storePermissionsToDisk(JSONObject permissionsJsonObject)
	{
		File permissionsFile = getPermissionsFile();
		if (permissionsFile == null) return false;
		String pathToFile = permissionsFile.getAbsolutePath();

		if (!TextUtils.isEmpty(pathToFile))
		{
			try
			{
				FileWriter writer = new FileWriter(pathToFile);
				try
				{
					// Same serialization path as the default file writer; the success log is
					// written before flush.
					writer.write((  permissionsJsonObject instanceof JSONObject ) ? JSONObjectInstrumentation.toString(permissionsJsonObject) : permissionsJsonObject.toString());
					OnScreenLogging.logOnScreen(this.contextRef.get(), "Successfully Copied Permissions to File...");
					writer.flush();
				}
				finally
				{
					writer.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		else
		{
			OnScreenLogging.logcat(this.contextRef.get(), "Failed Copying Permissions to File...");
			return false;
		}

		return true;
	}

	/**
	 * loads parsed content permissions into memory
	 * @param permissionsJsonObject
	 */
	public void loadPermissionsInMemoryFromJsonObject(JSONObject permissionsJsonObject)
	{
		// The flag is true while the maps are rebuilt; everything is cleared first, so a failed
		// parse leaves only what was read before the failure.
		this.loadingPermissions = true;
		this.accessibleEvents.clear();
		this.restrictedEvents.clear();
		this.entityTypesByEvent.clear();
		this.entityIdsByEvent.clear();
		this.entityRestrictedIdsByEvent.clear();
		this.itemIdsByEvent.clear();
		this.itemRestrictedIdsByEvent.clear();
		this.sectionIdsByEvent.clear();
		this.sectionRestrictedIdsByEvent.clear();
		this.itemTypesByEvent.clear();
		this.sectionTypesByEvent.clear();

		try
		{
			// Accepts {"permissions":{...}} or a bare object, then an optional "events" level;
			// otherwise each top-level key is taken as an event UUID, which is the shape
			// createEmptyEventPermissions builds.
			JSONObject eventsPermissionsJsonObject = getEventsPermissionsFromJsonObject(permissionsJsonObject);
			if (eventsPermissionsJsonObject.has(EVENTS_KEY)) eventsPermissionsJsonObject = eventsPermissionsJsonObject.getJSONObject(EVENTS_KEY);

			Iterator<String> eventUuidsIter = eventsPermissionsJsonObject.keys();
			while (eventUuidsIter.hasNext())
			{
				String eventUuid = eventUuidsIter.next();
				Event evt = EventsManager.getInstance().getEventWithUuid(eventUuid);
				if (evt != null)
				{
					// Every listed event is reset to unrestricted first; the restricted pass below
					// may set it back to true.
					evt.setRestricted(false);
				}

				try
				{
					// A JSONException here is caught per event, so the other events still load and
					// this one is still added to the accessible list.
					JSONObject eventPermissionValues = (JSONObject) eventsPermissionsJsonObject.get(eventUuid);

					//if has entities
					if (eventPermissionValues.has(ENTITIES_KEY))
					{
						loadEntityPermissions((JSONObject) eventPermissionValues.get(ENTITIES_KEY), eventUuid);
					}

					//if has menu
					if (eventPermissionValues.has(MENU_KEY))
					{
						loadSectionPermissions((JSONObject) eventPermissionValues.get(MENU_KEY), eventUuid);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				//add to accessible list
				this.accessibleEvents.add(eventUuid);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}



		try
		{
			// Runs after the accessible pass, so an event listed in both ends up restricted on its
			// Event object and present in both lists.
			JSONArray restrictedEventsJsonArray = getRestrictedEventsPermissionsFromJsonObject(permissionsJsonObject);

			for (int i = 0; i < restrictedEventsJsonArray.length(); i++)
			{
				String eventUuid = restrictedEventsJsonArray.getString(i);
				Event evt = EventsManager.getInstance().getEventWithUuid(eventUuid);
				if (evt != null)
				{
					evt.setRestricted(true);
				}

				this.restrictedEvents.add(eventUuid);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// The flag reset and the broadcast happen even when parsing failed and was only logged.
		this.loadingPermissions = false;

		BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_PERMISSIONS_FINISHED);
	}

	public boolean isLoadingPermissions()
	{
		return this.loadingPermissions;
	}


	private void loadSectionPermissions(JSONObject menuJsonObject, String eventUuid)
	{
		// Fresh lists per call, so one event's map entries never share lists with another's.
		ArrayList<String> sectionUuids = new ArrayList<>();
		ArrayList<String> sectionRestrictedUuids = new ArrayList<>();
		ArrayList<String> itemUuids = new ArrayList<>();
		ArrayList<String> itemRestrictedUuids = new ArrayList<>();
		String itemsType = null;

		try
		{
			if (menuJsonObject.has(SECTIONS_KEY))
			{
				JSONObject sectionsJsonObject = (JSONObject) menuJsonObject.get(SECTIONS_KEY);
				// A missing "type" stores null, which the menu filters treat as no id rule.
				String sectionsType = sectionsJsonObject.has(SECTION_TYPE_KEY) ? (String) sectionsJsonObject.get(SECTION_TYPE_KEY) : null;
				JSONArray uuidsJsonArray;
				if (sectionsJsonObject.has(SECTION_IDS_KEY))
				{
					uuidsJsonArray = (JSONArray) sectionsJsonObject.get(SECTION_IDS_KEY);
					if (uuidsJsonArray != null)
					{
						for (int i = 0; i < uuidsJsonArray.length(); i++)
						{
							sectionUuids.add(uuidsJsonArray.getString(i));
						}
					}
				}


				if (sectionsJsonObject.has(SECTION_RESTRICTED_IDS_KEY))
				{

					uuidsJsonArray = (JSONArray) sectionsJsonObject.get(SECTION_RESTRICTED_IDS_KEY);
					if (uuidsJsonArray != null)
					{
						for (int i = 0; i < uuidsJsonArray.length(); i++)
						{
							sectionRestrictedUuids.add(uuidsJsonArray.getString(i));
						}
					}
				}

				// Section entries are stored only when "sections" exists; an exception before this
				// point leaves no section entries for the event.
				this.sectionTypesByEvent.put(eventUuid, sectionsType);
				this.sectionIdsByEvent.put(eventUuid, sectionUuids);
				this.sectionRestrictedIdsByEvent.put(eventUuid, sectionRestrictedUuids);
			}

			if (menuJsonObject.has(ITEMS_KEY))
			{
				// Any exception while reading items, including a wrong-type cast, is caught below
				// after the section entries are already stored.
				JSONObject itemsJsonObject = (JSONObject) menuJsonObject.get(ITEMS_KEY);

				//if has type
				if (itemsJsonObject.has(ITEM_TYPE_KEY)) itemsType = (String) itemsJsonObject.get(ITEM_TYPE_KEY);

				//if has uuids
				if (itemsJsonObject.has(ITEM_IDS_KEY))
				{
					JSONArray uuidsJsonArray = (JSONArray) itemsJsonObject.get(ITEM_IDS_KEY);
					if (uuidsJsonArray != null)
					{
						for (int i = 0; i < uuidsJsonArray.length(); i++)
						{
							itemUuids.add(uuidsJsonArray.getString(i));
						}
					}
				}

				//if has restricted uuids
				if (itemsJsonObject.has(ITEM_RESTRICTED_IDS_KEY))
				{
					JSONArray uuidsJsonArray = (JSONArray) itemsJsonObject.get(ITEM_RESTRICTED_IDS_KEY);
					if (uuidsJsonArray != null)
					{
						for (int i = 0; i < uuidsJsonArray.length(); i++)
						{
							itemRestrictedUuids.add(uuidsJsonArray.getString(i));
						}
					}
				}

				// Item entries are stored only when "items" exists, with a null type when "type"
				// is absent.
				this.itemTypesByEvent.put(eventUuid, itemsType);
				this.itemIdsByEvent.put(eventUuid, itemUuids);
				this.itemRestrictedIdsByEvent.put(eventUuid, itemRestrictedUuids);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void loadEntityPermissions(JSONObject entitiesJsonObject, String eventUuid)
	{
		DatabaseEntityHelper.DatabaseEntityAliases currentEntityType;
		String type;
		ArrayList<String> idsList;
		ArrayList<String> restrictedIdsList;
		HashMap<DatabaseEntityHelper.DatabaseEntityAliases, String> typesByEntity = new HashMap<>();
		HashMap<DatabaseEntityHelper.DatabaseEntityAliases, ArrayList<String>> idsByEntity = new HashMap<>();
		HashMap<DatabaseEntityHelper.DatabaseEntityAliases, ArrayList<String>> restrictedIdsByEntity = new HashMap<>();

		try
		{
			//get all the entities
			JSONArray allNames = entitiesJsonObject.names();
			// An empty entities object makes names() return null; the exception is caught, so no
			// entry is stored and applyContentPermissions later returns false for the event.
			for (int i = 0; i < allNames.length(); i++)
			{
				String currentEntityStr = (String) allNames.get(i);

				//get entity
				currentEntityType = DatabaseEntityHelper.resolveToDatabaseEntity(currentEntityStr);

				//clear entity values
				type = null;
				// Lists are recreated per entity so entities never share lists.
				idsList = new ArrayList<>();
				restrictedIdsList = new ArrayList<>();

				//if has values for this entity
				if (entitiesJsonObject.has(currentEntityStr))
				{
					JSONObject currentEntityJsonObject = (JSONObject) entitiesJsonObject.get(currentEntityStr);

					//if has type
					if (currentEntityJsonObject.has(ITEM_TYPE_KEY))
					{
						type = (String) currentEntityJsonObject.get(ITEM_TYPE_KEY);
					}

					//if has uuids
					if (currentEntityJsonObject.has(ITEM_IDS_KEY))
					{
						JSONArray uuidsJsonArray = (JSONArray) currentEntityJsonObject.get(ITEM_IDS_KEY);
						if (uuidsJsonArray != null)
						{
							for (int j = 0; j < uuidsJsonArray.length(); j++)
							{
								idsList.add(uuidsJsonArray.getString(j));
							}
						}
					}

					//if has restricted uuids
					if (currentEntityJsonObject.has(ITEM_RESTRICTED_IDS_KEY))
					{
						JSONArray uuidsJsonArray = (JSONArray) currentEntityJsonObject.get(ITEM_RESTRICTED_IDS_KEY);
						if (uuidsJsonArray != null)
						{
							for (int j = 0; j < uuidsJsonArray.length(); j++)
							{
								restrictedIdsList.add(uuidsJsonArray.getString(j));
							}
						}
					}
				}

				//save info for entity
				typesByEntity.put(currentEntityType, type);
				idsByEntity.put(currentEntityType, idsList);
				restrictedIdsByEntity.put(currentEntityType, restrictedIdsList);
			}

			//save all entities to whole hash map
			this.entityTypesByEvent.put(eventUuid, typesByEntity);
			this.entityIdsByEvent.put(eventUuid, idsByEntity);
			this.entityRestrictedIdsByEvent.put(eventUuid, restrictedIdsByEntity);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public JSONObject getPermissionsJsonObject()
	{
		JSONObject jsonObject = new JSONObject();

		// getPermissionsFile creates an empty file when absent; a read failure keeps the empty
		// object.
		File file = getPermissionsFile();

		if (file != null)
		{
			try
			{
				jsonObject = FileUtils.getJSONObjectFromJSONFile(file);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return jsonObject;
	}

	private JSONObject loadDefaultPermissionsJson()
	{

		JSONObject jsonObject = new JSONObject();

		File file = getDefaultPermissionsFile();

		if (file != null)
		{
			try
			{
				// Any exception from the read keeps the empty object, which installPermissions
				// treats as having no defaults.
				jsonObject = FileUtils.getJSONObjectFromJSONFile(file);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return jsonObject;
	}

	/**
	 * creates permission config for each event (there is no main key or events key).. the events become the main keys
	 * @return
	 */
	private JSONObject createEmptyEventPermissions()
	{
		JSONObject json = new JSONObject();

		//all events should be accessible
		ArrayList<Event> events = EventsManager.getInstance().getEvents();

		try
		{
			// Result is shaped like {"uuid1":{}, "uuid2":{}}, with no wrapper keys.
			for (Event evt : events)
			{
				json.put(evt.getUuid(), new JSONObject());
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return json;
	}


	private boolean applyContentPermissions(String eventUuid)
	{
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if (currentEvent == null) return false;
		// Skips the update when the database is closed.
		if (!MultiEventContentProvider.isDatabaseOpen()) return false;


		HashMap<DatabaseEntityAliases, String> typesByEntity = this.entityTypesByEvent.get(eventUuid);
		// No entity map means loadEntityPermissions stored nothing for this event.
		if (typesByEntity == null) return false; //no entity permissions loaded for this event

		HashMap<DatabaseEntityAliases, ArrayList<String>> idsByEntity = this.entityIdsByEvent.get(eventUuid);
		if (idsByEntity == null) return false;



		//first set all entities in DB to the default of their permission type
		for (Map.Entry<DatabaseEntityHelper.DatabaseEntityAliases, String> entry : typesByEntity.entrySet())
		{
			DatabaseEntityAliases currentEntity = entry.getKey();

			// Tables without an ACCESS column are skipped entirely.
			if (!DatabaseUtils.columnInDBTableExists(this.contextRef.get(), currentEntity, EntityColumns.ACCESS))
			{
				continue;
			}


			// Same value as entry.getValue().
			String type = typesByEntity.get(currentEntity);
			ArrayList<String> ids = idsByEntity.get(currentEntity);

			ContentValues values = new ContentValues();

			//first set all entities to default state and then apply ids
			if (type != null && type.equalsIgnoreCase(ContentPermissionTypes.BLACKLIST.name()))
			{
				//if document we have to do access and share
				values.put(EntityColumns.ACCESS, 1);

				// Documents also carry SHARE, PUBLIC and DOWNLOAD, which follow ACCESS.
				if (currentEntity.name().equalsIgnoreCase(DatabaseEntityAliases.DOCUMENT.name()))
				{
					values.put(EntityColumns.SHARE, 1);
					values.put(EntityColumns.PUBLIC, 1);
					values.put(EntityColumns.DOWNLOAD, 1);
				}
			}
			else if (type != null && type.equalsIgnoreCase(ContentPermissionTypes.WHITELIST.name()))
			{
				//if document we have to do access and share
				values.put(EntityColumns.ACCESS, 0);

				if (currentEntity.name().equalsIgnoreCase(DatabaseEntityAliases.DOCUMENT.name()))
				{
					values.put(EntityColumns.SHARE, 0);
					values.put(EntityColumns.PUBLIC, 0);
					values.put(EntityColumns.DOWNLOAD, 0);
				}
			}

			//update all entities
			this.contextRef.get().getContentResolver().update(
					DatabaseUtils.getContentUri(currentEntity),
					values,
					null,
					null
			);


			//if there are ids we apply them
			if (ids != null && ids.size() > 0)
			{
				// The where clause is built from the type and ids by DBQueriesProvider.
				String queryWhereClause = DBQueriesProvider.getPermissionQuery(type, ids);

				//then set allowed or not allowed for each entity
				//this is opposite of the default set first
				if (type != null && type.equalsIgnoreCase(ContentPermissionTypes.BLACKLIST.name()))
				{
					//block only those specified
					values.put(EntityColumns.ACCESS, 0);

					//if document we have to do access and share
					if (currentEntity.name().equalsIgnoreCase(DatabaseEntityAliases.DOCUMENT.name()))
					{
						values.put(EntityColumns.SHARE, 0);
						values.put(EntityColumns.PUBLIC, 0);
						values.put(EntityColumns.DOWNLOAD, 0);
					}
				}
				else if (type != null && type.equalsIgnoreCase(ContentPermissionTypes.WHITELIST.name()))
				{
					//allow only those specified
					values.put(EntityColumns.ACCESS, 1);

					//if document we have to do access and share
					if (currentEntity.name().equalsIgnoreCase(DatabaseEntityAliases.DOCUMENT.name()))
					{
						values.put(EntityColumns.SHARE, 1);
						values.put(EntityColumns.PUBLIC, 1);
						values.put(EntityColumns.DOWNLOAD, 1);
					}
				}

				//update entities by type
				this.contextRef.get().getContentResolver().update
						(
								DatabaseUtils.getContentUri(currentEntity),
								values,
								queryWhereClause,
								null
						);

			}
		}

		// Returns true once the loop ends, even if every entity was skipped.
		return true;
	}

	public void deletePermissionFile()
	{
		// Only permissions.json is deleted; the default file, the directory and the in-memory maps
		// are untouched.
		File file = new File(StorageUtils.getInstance().getPermissionsStoragePath(), PERMISSIONS_FILE);

		if (!file.exists()) return;

		FileUtils.deleteFile(file);
	}

	public void handleContentPermissionsUpdate(Context context)
	{
		// Only the two listed activity types are handled; any other context is ignored.
		if (context == null) return;

		if (context instanceof EventsListActivity || context instanceof MainActivity)
		{
			// FragmentManager.getFragments exists from API 26; below that the back stack is always
			// cleared.
			if (Build.VERSION.SDK_INT >= 26)
			{
				List<Fragment> fragments = ((Activity) context).getFragmentManager().getFragments();
				if (fragments == null) return;
				for (Fragment f : fragments)
				{
					if (f == null) continue;
					// Each fragment is cast to BaseFragment to reach its meglink and update
					// method.
					BaseFragment fragment = (BaseFragment) f;

					// The first map fragment or fragment with an inaccessible meglink clears the
					// back stack and stops the loop; fragments earlier in the list have already
					// been updated.
					if (MapUtils.isMapFragment(f) || !MeglinkUtils.isMeglinkAccessible(context, fragment.getMegLink()))
					{
						FragmentUtils.clearFragmentBackStack((Activity) context);
						break;
					}
					else
					{
						fragment.updateFragment();
					}
				}
			}
			else
			{
				FragmentUtils.clearFragmentBackStack((Activity) context);
			}
		}
	}

	public static JSONObject getEventsPermissionsFromJsonObject(JSONObject permissionsJsonObject)
	{
		// Null gives an empty object; otherwise the "permissions" level is unwrapped when present.
		if (permissionsJsonObject == null) return new JSONObject();

		JSONObject eventPermissionsJsonObject = permissionsJsonObject;
		try
		{
			if (eventPermissionsJsonObject.has(PERMISSIONS_KEY))
			{
				eventPermissionsJsonObject = eventPermissionsJsonObject.getJSONObject(PERMISSIONS_KEY);
			}
		}
		catch (JSONException e)
		{
			// If "permissions" is not an object, the error is printed and the original object is
			// returned.
			e.printStackTrace();
		}

		return eventPermissionsJsonObject;

	}

	public static JSONArray getRestrictedEventsPermissionsFromJsonObject(JSONObject permissionsJsonObject)
	{
		// Null input gives null; missing keys give an empty array.
		if (permissionsJsonObject == null) return null;

		JSONArray restrictedEventsJsonArray = new JSONArray();
		try
		{
			// When "permissions" exists only its restricted_events is read, and a top-level
			// restricted_events is ignored.
			if (permissionsJsonObject.has(PERMISSIONS_KEY))
			{
				JSONObject permissionsObject = permissionsJsonObject.getJSONObject(PERMISSIONS_KEY);
				if (permissionsObject.has(RESTRICTED_EVENTS_KEY)) restrictedEventsJsonArray = (JSONArray) permissionsObject.get(RESTRICTED_EVENTS_KEY);
			}
			else if (permissionsJsonObject.has(RESTRICTED_EVENTS_KEY))
			{
				restrictedEventsJsonArray = (JSONArray) permissionsJsonObject.get(RESTRICTED_EVENTS_KEY);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return restrictedEventsJsonArray;
	}
}
