/*
 * Static helpers for the scan list and the scanner. One launches the QR scanner activity, and
 * several read scan IDs, categories, day buckets or whole Scan objects from database cursors.
 * Others build the styled spinner adapters for the category filter and sort order, and fill Scan
 * objects from server JSON. Category order comes from getDefaultCategoriesList, and
 * retrieveAvailableCategoriesFromCursor reuses it to sort the categories found. Category strings
 * pass through toCategoryType, which maps null or unknown text to new_contact. Cursor helpers
 * differ on closing: only getDateSpinnerList closes its cursor.
 */
package com.sollezo.scan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.adapters.MEGArrayAdapter;
import com.sollezo.adapters.MultiAdapter;
import com.sollezo.listview.DateSpinnerItem;
import com.sollezo.listview.ListViewFragmentUtils;
import com.sollezo.listview.TimeSpinnerItem;
import com.sollezo.main.ScannerActivity;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.scan.list.ScanCategory;
import com.sollezo.scan.list.ScanCategory.CategoryType;
import com.sollezo.scan.list.ScanSort;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanUtils {

    /**
     * The context is cast to Activity, so a non-Activity context throws ClassCastException. The
     * result comes back to that activity's onActivityResult with request code 123, and the extra
     * asks the scanner for QR-code mode.
     */
    public static void startScanner(Context context) {
        Intent i = new Intent(context, ScannerActivity.class);
        i.putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE", "QR_CODE_MODE");

        ((Activity) context).startActivityForResult(i, 123);
    }

    /**
     * A null cursor yields an empty list. Inside the do-while, continue jumps to the moveToNext
     * condition, so rows with a null scan_id are skipped without ending the loop. The cursor is
     * left open and positioned past the last row.
     */
    public static List<String> scanCursorToIDsList(Cursor cursor) {
        List<String> result = new ArrayList<>();
        if (cursor == null) return result;
        if (cursor.moveToFirst()) {
            do {
                String uuid = cursor.getString(cursor.getColumnIndex("scan_id"));
                if (uuid == null) continue;
                result.add(uuid);
            } while (cursor.moveToNext());
        }

        //Ensure closing of cursor in the calling code!
        return result;
    }

    /**
     * Rows with null or empty category text are skipped, and unknown text counts as new_contact.
     * Duplicates are dropped by ScanCategory equality, and the result follows the default order.
     * Example: rows "other", "client", "", "client" give available [other, client] and return
     * [client, other]. An empty cursor returns an empty list, and the cursor is not closed here.
     */
    public static ArrayList<ScanCategory> retrieveAvailableCategoriesFromCursor(Context context, Cursor cursor) {
        ArrayList<ScanCategory> availableCategories = new ArrayList<>();
        ArrayList<ScanCategory> defaultCategories = getDefaultCategoriesList(context);
        ArrayList<ScanCategory> availableCategoriesOrderedAsDefault = new ArrayList<>();

        if (!cursor.moveToFirst()) return availableCategories;
        // moveToFirst already moved to row 0, so the cursor is rewound to -1 to let the first
        // moveToNext land on row 0 rather than skip it.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String category = cursor.getString(cursor.getColumnIndex("category"));
            if (TextUtils.isEmpty(category)) continue;
            ScanCategory cat = new ScanCategory(context, ScanUtils.toCategoryType(category));
            if (availableCategories.contains(cat)) continue;
            availableCategories.add(cat);
        }

        //order categories according to default order
        for (ScanCategory cat : defaultCategories) {
            if (availableCategories.contains(cat)) availableCategoriesOrderedAsDefault.add(cat);
        }

        return availableCategoriesOrderedAsDefault;
    }

    /**
     * The insertion order here is the display order that retrieveAvailableCategoriesFromCursor
     * applies to categories found in the database.
     */
    public static ArrayList<ScanCategory> getDefaultCategoriesList(Context context) {
        ArrayList<ScanCategory> categoryArrayList = new ArrayList<>();
        categoryArrayList.add(new ScanCategory(context, CategoryType.new_contact));
        categoryArrayList.add(new ScanCategory(context, CategoryType.follow_up));
        categoryArrayList.add(new ScanCategory(context, CategoryType.client));
        categoryArrayList.add(new ScanCategory(context, CategoryType.competitor));
        categoryArrayList.add(new ScanCategory(context, CategoryType.other));
        return categoryArrayList;
    }

    /**
     * Matching is exact and case-sensitive, so "Client" or "" falls through the switch and keeps
     * the new_contact default, the same result as null.
     */
    public static ScanCategory.CategoryType toCategoryType(String category) {
        CategoryType cat = CategoryType.new_contact;
        if (category == null) return cat;
        switch (category) {
            case "new_contact":
                cat = CategoryType.new_contact;
                break;
            case "follow_up":
                cat = CategoryType.follow_up;
                break;
            case "client":
                cat = CategoryType.client;
                break;
            case "competitor":
                cat = CategoryType.competitor;
                break;
            case "other":
                cat = CategoryType.other;
                break;
        }

        return cat;
    }

    /**
     * Builds one spinner item per distinct day among the scans, reducing each scan_timestamp to
     * its start of day. Example: scans at 09:00 and 17:30 on the same day share one start-of-day
     * value, and the second is skipped as a duplicate by DateSpinnerItem equality. Items keep the
     * cursor's row order, and the cursor is closed before returning.
     */
    public static ArrayList<DateSpinnerItem> getDateSpinnerList(Context context) {
        ArrayList<DateSpinnerItem> spinnerItems = new ArrayList<>();

        Cursor cursor = ScansQueries.getInstance(context).retrieveScanCursorForQuery(null, null);

        if (cursor == null) return spinnerItems;
        // An empty result closes the cursor and returns an empty list; otherwise iteration
        // restarts from row 0 below.
        if (!cursor.moveToFirst()) {
            if (cursor.getCount() == 0) {
                cursor.close();
                return spinnerItems;
            }
        }

        cursor.moveToPosition(0);
        do {
            long timestamp = DateTimeUtils.getStartOfDay(cursor.getLong(cursor.getColumnIndex("scan_timestamp")));
            DateSpinnerItem item = new DateSpinnerItem(context, timestamp, new ArrayList<TimeSpinnerItem>());
            // In a do-while, continue goes to the moveToNext condition, so a duplicate day is
            // skipped and the loop still advances.
            if (spinnerItems.contains(item)) continue;
            spinnerItems.add(item);
        } while (cursor.moveToNext());
        cursor.close();

        return spinnerItems;
    }

    /**
     * Each row view returned by the superclass gets the filter background color and
     * primary-colored text. Its color swatch view is hidden when the layout has one, since
     * categories are shown here by text only.
     */
    public static MEGArrayAdapter getScanCategoriesArrayAdapter(final Context context, ArrayList<ScanCategory> categories) {
        return new MEGArrayAdapter(context, ListViewFragmentUtils.getSpinnerLayout(), R.id.spinner_text, categories) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setBackgroundColor(context.getResources().getColor(R.color.list_filter_background_color));
                TextView textView = (TextView) view.findViewById(R.id.spinner_text);
                textView.setTextColor(ColorUtils.getPrimaryColor());
                View color = view.findViewById(R.id.spinnerColor);
                if (color != null) {
                    color.setVisibility(View.GONE);
                }

                return view;
            }
        };
    }

    /**
     * The three sort options appear in this fixed order: newest first, oldest first, then
     * alphabetical. They are styled like the category spinner and wrapped as the only adapter in a
     * MultiAdapter.
     */
    public static MultiAdapter getScanSortArrayAdapter(final Context context) {
        MultiAdapter ma = new MultiAdapter(context);

        ScanSort[] types = {new ScanSort(ScanSort.SortType.by_date_desc),
                new ScanSort(ScanSort.SortType.by_date_asc),
                new ScanSort(ScanSort.SortType.a_to_z)};

        MEGArrayAdapter switchTypeAdapter = new MEGArrayAdapter(context, ListViewFragmentUtils.getSpinnerLayout(), R.id.spinner_text, types) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setBackgroundColor(context.getResources().getColor(R.color.list_filter_background_color));
                TextView textView = (TextView) view.findViewById(R.id.spinner_text);
                textView.setTextColor(ColorUtils.getPrimaryColor());
                View color = view.findViewById(R.id.spinnerColor);
                if (color != null) {
                    color.setVisibility(View.GONE);
                }

                return view;
            }
        };

        ma.addAdapter(switchTypeAdapter);
        return ma;
    }

    /**
     * Reads the cursor's current row without moving it, so the caller must position the cursor
     * first. Null or closed cursors give null. The deleted flag is true only when the column holds
     * exactly 1; any other value means not deleted. The full name is not read from the cursor.
     */
    public static Scan getScanFromCursor(Cursor cursor) {
        if (cursor == null) return null;
        if (cursor.isClosed()) return null;
        Scan scan = new Scan();

        scan.setScanID(cursor.getString(cursor.getColumnIndex("scan_id")));
        scan.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
        scan.setScanTimestamp(cursor.getLong(cursor.getColumnIndex("scan_timestamp")));
        scan.setSyncCategoryTimestamp(cursor.getLong(cursor.getColumnIndex("sync_category_timestamp")));
        scan.setSyncDeletionTimestamp(cursor.getLong(cursor.getColumnIndex("sync_deletion_timestamp")));
        scan.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")) == 1);
        scan.setCategory(cursor.getString(cursor.getColumnIndex("category")));
        scan.setFirstLetter(cursor.getString(cursor.getColumnIndex("first_letter")));
        scan.setAcademicDegree(cursor.getString(cursor.getColumnIndex("academic_degree")));
        scan.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
        scan.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
        scan.setCompany1(cursor.getString(cursor.getColumnIndex("company_1")));
        scan.setCompany2(cursor.getString(cursor.getColumnIndex("company_2")));
        scan.setCompany3(cursor.getString(cursor.getColumnIndex("company_3")));
        scan.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        scan.setWebSite(cursor.getString(cursor.getColumnIndex("website")));
        scan.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
        scan.setFax(cursor.getString(cursor.getColumnIndex("fax")));
        scan.setStreet(cursor.getString(cursor.getColumnIndex("street")));
        scan.setZip(cursor.getString(cursor.getColumnIndex("zip")));
        scan.setCity(cursor.getString(cursor.getColumnIndex("city")));
        scan.setCountry(cursor.getString(cursor.getColumnIndex("country")));
        scan.setEtag(cursor.getString(cursor.getColumnIndex("etag")));

        return scan;
    }

    /**
     * Updates the stored scan with the same scan_id when one exists, so fields not touched here,
     * such as category, keep their local values. Only a brand-new scan, or one whose category is
     * still null, gets new_contact. The server timestamp is in seconds and becomes milliseconds.
     * Example: "1500" becomes 1500000. Non-numeric text makes Long.parseLong throw
     * NumberFormatException.
     */
    public static Scan getNewScanFromJSON(Context context, JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) return null;
        String uuid = Utils.getStringFromJSON(jsonObject, "scan_id");
        Scan sc = ScansQueries.getInstance(context).getScanFromID(uuid);
        if (sc == null) {
            sc = new Scan();
        }
        sc.setScanID(uuid);
        sc.setUuid(Utils.getStringFromJSON(jsonObject, "uuid"));
        long ts = Long.parseLong(Utils.getStringFromJSON(jsonObject, "scan_timestamp")) * 1000;
        sc.setScanTimestamp(ts);
        sc.setFirstLetter(Utils.getStringFromJSON(jsonObject, "first_letter"));

        sc.setFullName(Utils.getStringFromJSON(jsonObject, "FULL_NAME"));
        sc.setFirstName(Utils.getStringFromJSON(jsonObject, "first_name"));
        sc.setLastName(Utils.getStringFromJSON(jsonObject, "last_name"));

        sc.setCompany1(Utils.getStringFromJSON(jsonObject, "company_1"));

        if (sc.getCategory() == null) {
            sc.setCategory(CategoryType.new_contact.name());
        }
        return sc;
    }

    /**
     * Fills every contact field from the JSON over the stored scan with the same scan_id, or over
     * a new Scan. The timestamp is converted from seconds to milliseconds as in
     * getNewScanFromJSON. Category is set to new_contact only when still null. A null etag leaves
     * the stored etag unchanged.
     */
    public static Scan getScanFromJSON(Context context, JSONObject jsonObject, String etag) throws JSONException {
        if (jsonObject == null) return null;
        String uuid = Utils.getStringFromJSON(jsonObject, "scan_id");
        Scan sc = ScansQueries.getInstance(context).getScanFromID(uuid);
        if (sc == null) {
            sc = new Scan();
        }
        sc.setScanID(uuid);
        sc.setUuid(Utils.getStringFromJSON(jsonObject, "uuid"));
        long ts = Long.parseLong(Utils.getStringFromJSON(jsonObject, "scan_timestamp")) * 1000;
        sc.setScanTimestamp(ts);
        sc.setFirstLetter(Utils.getStringFromJSON(jsonObject, "first_letter"));
        sc.setAcademicDegree(Utils.getStringFromJSON(jsonObject, "academic_degree"));
        sc.setFirstName(Utils.getStringFromJSON(jsonObject, "first_name"));
        sc.setLastName(Utils.getStringFromJSON(jsonObject, "last_name"));
        sc.setFullName(Utils.getStringFromJSON(jsonObject, "FULL_NAME"));

        sc.setCompany1(Utils.getStringFromJSON(jsonObject, "company_1"));
        sc.setCompany2(Utils.getStringFromJSON(jsonObject, "company_2"));
        sc.setCompany3(Utils.getStringFromJSON(jsonObject, "company_3"));
        sc.setEmail(Utils.getStringFromJSON(jsonObject, "email"));
        sc.setWebSite(Utils.getStringFromJSON(jsonObject, "website"));
        sc.setPhone(Utils.getStringFromJSON(jsonObject, "phone"));
        sc.setFax(Utils.getStringFromJSON(jsonObject, "fax"));
        sc.setStreet(Utils.getStringFromJSON(jsonObject, "street"));
        sc.setZip(Utils.getStringFromJSON(jsonObject, "zip"));
        sc.setCity(Utils.getStringFromJSON(jsonObject, "city"));
        sc.setCountry(Utils.getStringFromJSON(jsonObject, "country"));
        if (sc.getCategory() == null) {
            sc.setCategory(CategoryType.new_contact.name());
        }
        if (etag != null) {
            sc.setEtag(etag);
        }
        return sc;
    }
}
