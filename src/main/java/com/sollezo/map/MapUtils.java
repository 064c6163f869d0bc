/*
 * Static helpers for the map screens. They choose between image and PDF map assets, read location
 * and annotation rows, and build the Bundles or fragments that open a map focused on an item or
 * start turn-by-turn navigation. showInMap tries three targets in turn: the linked annotation,
 * then the location, then the general maps section. The two write methods copy stored map binaries
 * out of the database into event assets storage, through saveBinaryIfValid and then
 * writeBytesToFile.
 */
package com.sollezo.map;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollezo.ApplicationManager;
import com.sollezo.LocalizationManager;
import com.sollezo.MultiEventsApplication;
import com.sollezo.R;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.map.navigation.favorites.FavoriteNavigationPath;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.StorageUtils;
import com.sollezo.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Pattern;

public class MapUtils {

	/**
	 * Bundle keys that the launch helpers below write into map fragment arguments. The navigation
	 * and favorites flags are always set as a pair.
	 */
	public static final String KEY_ENABLE_NAVIGATION = "navigationEnabled";
    public static String KEY_MAP_DETAIL_VIEW = "KEY_MAP_DETAIL_VIEW";
    public static String KEY_FOCUSING_ANNOTATION = "KEY_FOCUSING_ANNOTATION";
    public static String KEY_FOCUSING_LOCATION = "KEY_FOCUSING_LOCATION";
    public static String KEY_MAP_MODE = "KEY_MAP_MODE";
    public static String KEY_SELECTED_FLOOR_INDEX = "KEY_SELECTED_FLOOR_INDEX";
    public static String KEY_START_BOOTH_LOCATION_UUID = "KEY_START_BOOTH_LOCATION_UUID";
    public static String KEY_START_NODE_UUID = "KEY_START_NODE_UUID";
    public static String KEY_END_BOOTH_LOCATION_UUID = "KEY_END_BOOTH_LOCATION_UUID";
    public static String KEY_END_NODE_UUID = "KEY_END_NODE_UUID";
    public static final String NAVIGATION_NODE_NOT_SET = "none";
    public static final String KEY_FAVORITES_NAVIGATION = "favoritesNavigation";
    public static final String KEY_FAVORITES_NAVIGATION_LIST = "favoritesNavigationList";

    /**
     * Maps are shown as images instead of PDFs in testing mode or when the PDF library can't be loaded.
     */
    public static boolean showMapsImages(Context context) {
        return ApplicationManager.getInstance(context).isInTestingMode()
                || !ApplicationManager.getInstance(context).canLoadPdfLibrary();
    }

	/**
	 * Reads the ROW_TOP column of the first location row whose UUID matches. It returns null when
	 * no row is found.
	 */
	public static String getFloorLabel(Context context, String locationUuid) {
		ContentValues locationData = DBQueriesProvider
				.getLocationFirstRowQuery(context, locationUuid, EntityColumns.UUID, true)
				.toContentValues(context);
		if (locationData == null) {
			return null;
		}
		return locationData.getAsString(EntityColumns.ROW_TOP);
	}

    /**
     * Wraps one RectShape filled with the given color in a single-layer LayerDrawable.
     * MapVenueView uses it to set a transparent background.
     */
    public static LayerDrawable getLayoutBackgroundColor(int color) {
        Drawable[] layers = new Drawable[1];
        ShapeDrawable rectShapeDrawable = new ShapeDrawable(new RectShape());
        rectShapeDrawable.getPaint().setColor(color);
        layers[0] = rectShapeDrawable;

        return new LayerDrawable(layers);
    }

    /**
     * Turns the event's configured map shortcut string into a Meglink and hands it to
     * FragmentLauncher to open.
     */
    static void openMapShortcut(Activity context) {
        Meglink meglink = new Meglink(CurrentEventConfigurationProvider.getMapShortcutMeglink());
        FragmentLauncher.handleMeglink(context, meglink);
    }

	/**
	 * True only for the two map fragment types. Any other fragment, or null, gives false because
	 * instanceof is false for null.
	 */
	public static boolean isMapFragment(Fragment currentFragment) {
		return currentFragment instanceof MapParentViewFragment
				|| currentFragment instanceof MapViewFragment;
	}

	/**
	 * The column choice follows showMapsImages: the image URL in image mode, otherwise the
	 * original map URL. These are the same URL columns whose binaries writeMapImageBinariesToFile
	 * and writeMapPdfBinariesToFile store as files.
	 */
	static String getMapImageUrl(Context context, ContentValues itemData) {
		if (itemData == null) {
			return null;
		}

		if (showMapsImages(context)) {
			return itemData.getAsString(EntityColumns.MEG_BB10_IMAGE_FULL_URL);
		} else {
			return itemData.getAsString(EntityColumns.MAP_ORIGINAL_FULL_URL);
		}
	}

    /**
     * Returns null for a null UUID, a null cursor or a query with no rows. Otherwise it copies the
     * first row into ContentValues before closing the cursor, because the cursor's data can't be
     * read after close.
     */
    public static AnnotationWrapper getAnnotationWrapperFromUuid(Context context, String annotationUuid) {
        if (annotationUuid == null) {
            return null;
        }
        Cursor cursor = DBQueriesProvider.getAnnotationQuery(annotationUuid, EntityColumns.UUID, true).toCursor(context);
        if(cursor == null){
            return null;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        ContentValues selectedItemData = new ContentValues();
        DatabaseUtils.copyCursorToContentValues(cursor, selectedItemData);
        AnnotationWrapper annotationWrapper = new AnnotationWrapper(selectedItemData);
        cursor.close();
        return annotationWrapper;
    }

    /**
     * Picks the most specific target it can open. A usable annotation is focused on its own map
     * location. Failing that, a location with DISPLAY_AS_MAP "1" is focused without an annotation;
     * a location without it opens that location's detail view. With no location UUID, the maps
     * section opens.
     */
    public static void showInMap(Activity activity, Meglink meglink, DatabaseEntityHelper.DatabaseEntityAliases entityAlias,
                                 String locationUuid, String annotationUuid) {

        AnnotationWrapper annotationWrapper = getAnnotationWrapperFromUuid(activity, annotationUuid);

        // Only allow opening a map focus view if the annotation's
        // centroid, boundingBox and svgPath are not empty
        if (annotationWrapper != null &&
                annotationWrapper.getCentroidNormalized()!=null &&
                annotationWrapper.getBoundingBoxNormalized() != null &&
                annotationWrapper.getSvgPathNormalized() != null) {

            meglink.setShowAsFullScreen(meglink.showAsFullScreen());
            launchMapFocus(activity, meglink, annotationWrapper, annotationWrapper.getMapLocation());
        } else {

            // If no annotation is linked to the item, try launching focusing on the location
            // only
            if (locationUuid != null) {
                ContentValues locationData = DBQueriesProvider
                        .getLocationFirstRowQuery(activity, locationUuid, EntityColumns.UUID, true)
                        .toContentValues(activity);

                // The stored value must equal the String "1". A missing row, a missing key or any
                // other value sends the user to the detail view instead of the map.
                if (locationData == null || !locationData.containsKey(EntityColumns.DISPLAY_AS_MAP) || !locationData.get(EntityColumns.DISPLAY_AS_MAP).equals("1")) {
                    // Location of the annotation is not to be displayed as a map
                    // so launch the item's detail view
                    Meglink locationDetailMeglink =
                            new Meglink(MeglinkUtils.getDetailViewMeglink(entityAlias, locationUuid));
                    locationDetailMeglink.setShowAsFullScreen(meglink.showAsFullScreen());
                    FragmentLauncher.handleMeglink(activity, locationDetailMeglink);
                } else {
                    meglink.setShowAsFullScreen(meglink.showAsFullScreen());
                    launchMapFocus(activity, meglink, null, locationUuid);
                }
            } else {
                // Otherwise open the event maps section
                meglink.setShowAsFullScreen(meglink.showAsFullScreen());
                // This bundle has no map mode or focus keys. It carries only a title resource name
                // and the original meglink for the maps section.
                Bundle bundle = new Bundle();
                bundle.putString("TITLE_BUNDLE", "menu_section_your_event_maps");
                bundle.putParcelable("MEGLINK_BUNDLE", meglink);

                FragmentLauncher.handleMeglink(activity, bundle);
            }
        }
    }

    /**
     * Shared by both focus paths in showInMap. mapUuid is either the annotation's map location or
     * the plain location UUID. The annotation may be null, and the "locate_in_map" event is logged
     * only when it is present. CLEAN_SUB_BACKSTACK false is passed to the launcher with the other
     * arguments.
     */
    private static void launchMapFocus(Activity activity, Meglink meglink, AnnotationWrapper annotationWrapper, String mapUuid) {

        if (annotationWrapper != null) {
            LoggingUtils.logEvent(activity, null, "maps", "locate_in_map",
                    MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION,
                            annotationWrapper.getUuid()));
        }

        Bundle bundle = new Bundle();
        bundle.putString(KEY_MAP_MODE, MapParentViewFragment.MapMode.MAP_VIEW.name());
        bundle.putParcelable(KEY_FOCUSING_ANNOTATION, annotationWrapper);
        bundle.putString(KEY_FOCUSING_LOCATION, mapUuid);
        bundle.putParcelable("MEGLINK_BUNDLE", meglink);
        bundle.putBoolean("CLEAN_SUB_BACKSTACK", false);

        FragmentLauncher.handleMeglink(activity, bundle);
    }
    /**
     * Logs the navigation request, then returns a new MapParentViewFragment configured for
     * navigation between the two nodes in MAP_VIEW mode. Nothing here displays it; the caller must
     * show the returned fragment.
     */
    public static MapParentViewFragment openMapAndStartNavigation(Context context,
                                                                   String startNodeUuid,
                                                                   String endNodeUuid){
        // Hashtable rejects null values, so put throws NullPointerException unless both node UUIDs
        // are non-null.
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("origin", startNodeUuid);
        params.put("destination", endNodeUuid);
        LoggingUtils.logEvent(context, null, "maps", "set_as_navigation_destination",
                MeglinkUtils.getLinkWithParameters("meglink://navigation", params));

        MapParentViewFragment navigationFragment = new MapParentViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_MAP_MODE, MapParentViewFragment.MapMode.MAP_VIEW.name());
        bundle.putString(KEY_START_NODE_UUID, startNodeUuid);
        bundle.putString(KEY_END_NODE_UUID, endNodeUuid);
        bundle.putBoolean(KEY_ENABLE_NAVIGATION, true);
        bundle.putBoolean(KEY_FAVORITES_NAVIGATION, false);
        navigationFragment.setParameters(bundle);

        return navigationFragment;
    }

    /**
     * Splits the comma-separated node list and builds a FavoriteNavigationPath with index 0. That
     * path supplies the start and end nodes and booth locations placed in the bundle. The whole
     * list is also stored under KEY_FAVORITES_NAVIGATION_LIST. Unlike openMapAndStartNavigation,
     * nothing is logged.
     */
    public  static MapParentViewFragment openMapAndStartFavoritesNavigation(Activity context,
                                                                  String nodeList){

        ArrayList<String> myFavNodes = Utils.getListFromCommaSeparatedString(nodeList);

        FavoriteNavigationPath path = new FavoriteNavigationPath(context,myFavNodes,0);
        MapParentViewFragment navigationFragment = new MapParentViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_MAP_MODE, MapParentViewFragment.MapMode.MAP_VIEW.name());
        bundle.putString(KEY_START_NODE_UUID, path.getStartNodeUuid());
        bundle.putString(KEY_END_NODE_UUID, path.getEndNodeUuid());
        bundle.putString(KEY_START_BOOTH_LOCATION_UUID,path.getStartBoothLocationUuid());
        bundle.putString(KEY_END_BOOTH_LOCATION_UUID,path.getEndBoothLocationUuid());
        bundle.putBoolean(KEY_ENABLE_NAVIGATION, true);
        bundle.putBoolean(KEY_FAVORITES_NAVIGATION, true);
        bundle.putStringArrayList(KEY_FAVORITES_NAVIGATION_LIST, myFavNodes);
        navigationFragment.setParameters(bundle);
        return navigationFragment;
    }


    /**
     * The label of entrance nodes is a pipe separated string of localized texts
     * (German|English|French). Selects the text matching the device language,
     * falling back to the event's default language.
     */
    public static String getTitleForEntranceNode(String label) {
        // split takes a regex, and a bare "|" is an empty alternation that would split between
        // every character, so it is quoted. Example: "Eingang|Entrance|Entrée" gives de, en and fr
        // entries. "Eingang||" gives only de, because split drops trailing empty strings.
        String[] labels = label.split(Pattern.quote("|"));
        HashMap<String, String> localizedLabels = new HashMap<String, String>();
        if (labels.length > 0) {
            localizedLabels.put("de", labels[0]);
        }

        if (labels.length > 1) {
            localizedLabels.put("en", labels[1]);
        }

        if (labels.length > 2) {
            localizedLabels.put("fr", labels[2]);
        }

        // The device language comes from R.string.language, lowercased. Example: "EN" becomes "en"
        // and selects labels[1]. If that language has no part, the event's default language id is
        // tried, and otherwise null is returned.
        if(localizedLabels.containsKey(MultiEventsApplication.mActivityRef.get().getResources().getString(R.string.language).toLowerCase(Locale.getDefault()))){
            return localizedLabels.get(MultiEventsApplication.mActivityRef.get().getResources().getString(R.string.language).toLowerCase(Locale.getDefault()));
        } else if(localizedLabels.containsKey(LocalizationManager.getEventDefaultLanguageId())){
            return localizedLabels.get(LocalizationManager.getEventDefaultLanguageId());
        } else {
            return null;
        }
    }

    /**
     * Writes the image binary data of the locations to the event assets storage.
     */
    public static void writeMapImageBinariesToFile(Context context, String locationUuid) {

        // With a location UUID, one matching row is read through ContentValues and the method
        // returns. Without one, every location row that has a binary is walked with a cursor.
        Cursor locationsCursor = null;
        try {
            String[] projection = new String[]{EntityColumns.MEG_BB10_IMAGE_FULL_URL, EntityColumns.MEG_BB10_IMAGE_FULL_URL_BINARY};

            // The SQL "not null" filter skips locations whose binary column is empty, so the loop
            // only sees rows that have data to write.
            String selection = EntityColumns.MEG_BB10_IMAGE_FULL_URL_BINARY + " not null";

            if (locationUuid != null) {
                // If a location was specified, a single location will be returned
                selection = selection.concat(" and " + EntityColumns.UUID + " = "
                        + android.database.DatabaseUtils.sqlEscapeString(locationUuid));

                ContentValues contentValues = DBQueriesProvider.getLocationQuery(context, projection, selection, null).toContentValues(context);

                if (contentValues != null) {
                    String url = contentValues.getAsString(EntityColumns.MEG_BB10_IMAGE_FULL_URL);
                    saveBinaryIfValid(contentValues.getAsByteArray(EntityColumns.MEG_BB10_IMAGE_FULL_URL_BINARY), url);
                }

                // Returning here keeps the multi-row pass below from also running for a single
                // requested location.
                return;
            }

            locationsCursor = DBQueriesProvider.getLocationQuery(context, projection, selection, null).toCursor(context);

            //If there are no results to be displayed, exit here
            if (locationsCursor == null) {
                return;
            }

            if (!locationsCursor.moveToFirst()) {
                locationsCursor.close();
                return;
            }

            /**
             * Save the binary data of each location
             */
            do {
                // Indexes 0 and 1 follow the projection order: URL first, then binary.
                String url = locationsCursor.getString(0);
                saveBinaryIfValid(locationsCursor.getBlob(1), url);

            } while (locationsCursor.moveToNext());

            locationsCursor.close();

        } catch (Exception exception) {
            if (locationsCursor != null) {
                locationsCursor.close();
            }
            exception.printStackTrace();
        }
    }

    /**
     * Writes the PDF binary data of the locations to the event assets storage.
     */
    public static void writeMapPdfBinariesToFile(Context context, String locationUuid) {

        Cursor locationsCursor = null;
        try {
            String[] projection = new String[]{EntityColumns.MAP_ORIGINAL_FULL_URL, EntityColumns.MAP_ORIGINAL_FULL_URL_BINARY};

            String selection = EntityColumns.MAP_ORIGINAL_FULL_URL_BINARY + " not null";

            if (locationUuid != null) {
                // If a location was specified, a single location will be returned
                selection = selection.concat(" and " + EntityColumns.UUID + " = "
                        + android.database.DatabaseUtils.sqlEscapeString(locationUuid));

                ContentValues contentValues = DBQueriesProvider.getLocationQuery(context, projection, selection, null).toContentValues(context);

                if (contentValues != null) {
                    String url = contentValues.getAsString(EntityColumns.MAP_ORIGINAL_FULL_URL);
                    saveBinaryIfValid(contentValues.getAsByteArray(EntityColumns.MAP_ORIGINAL_FULL_URL_BINARY), url);
                }

                return;
            }

            locationsCursor = DBQueriesProvider.getLocationQuery(context, projection, selection, null).toCursor(context);

            //If there are no results to be displayed, exit here
            if (locationsCursor == null) {
                return;
            }

            if (!locationsCursor.moveToFirst()) {
                locationsCursor.close();
                return;
            }

            /**
             * Save the binary data of each location
             */
            do {
                // Indexes follow the projection: original URL, then its binary.
                String url = locationsCursor.getString(0);
                saveBinaryIfValid(locationsCursor.getBlob(1), url);

            } while (locationsCursor.moveToNext());

            locationsCursor.close();

        } catch (Exception exception) {
            if (locationsCursor != null) {
                locationsCursor.close();
            }
            exception.printStackTrace();
        }
    }

    /**
     * Skips rows with an empty URL or a null blob. The target file name is derived from the URL by
     * DocumentUtils.getFinalFilePath, so each URL maps to its own file.
     */
    private static void saveBinaryIfValid(byte[] binaryBlob, String url) {
        /**
         * Verify that the binary data is not null and the url is not empty
         */
        if (TextUtils.isEmpty(url) || binaryBlob == null) {
            return;
        }

        String fileName = DocumentUtils.getFinalFilePath(url);
        writeBytesToFile(binaryBlob, fileName);
    }

    /**
     * The path is resolved under event assets storage. A non-empty existing file is kept as is, so
     * repeated calls don't rewrite it even if the database blob changed. A zero-length file is
     * deleted and written again. Parent directories are created first. The stream is closed in
     * finally, and errors are printed, not thrown.
     */
    private static void writeBytesToFile(byte[] byteArray, String pTargetPath) {
        try {

            File targetFile = new File(StorageUtils.getInstance().getEventAssetsStoragePath(), pTargetPath);
            if (targetFile.exists() && targetFile.length() != 0) {
                return;
            } else if (targetFile.exists() && targetFile.length() == 0) {
                targetFile.delete();
            }
            targetFile.getParentFile().mkdirs();
            if (targetFile.isDirectory()) {
                targetFile.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(targetFile.getAbsolutePath());
            try {
                out.write(byteArray);
                out.flush();
            } finally {
                out.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
