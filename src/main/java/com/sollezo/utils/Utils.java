package com.sollezo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.CookieManager;

import com.sollezo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Bitmaps are decoded at most this many pixels on their longer side; larger images are
     * subsampled by powers of two. A 5000x3000 file is decoded at 2500x1500.
     */
    private static final int MAX_DECODED_BITMAP_SIZE = 2048;

    /**
     * Drawables without an intrinsic size (plain colours, shapes) are rendered at this size in dp
     * when a bitmap is asked for.
     */
    private static final int DEFAULT_DRAWABLE_BITMAP_SIZE_DP = 48;

    public static int dpToPx(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Returns null when the key is absent or holds JSON null. Other values come back in their
     * string form, so a number 1500000000 gives "1500000000".
     */
    public static String getStringFromJSON(JSONObject jsonObject, String key) {
        if (jsonObject == null || key == null || jsonObject.isNull(key)) {
            return null;
        }

        Object value = jsonObject.opt(key);
        return value == null ? null : value.toString();
    }

    /**
     * Absent keys and JSON null give false. Besides JSON booleans, the strings "true" and "1" and
     * the number 1 count as true.
     */
    public static boolean getBooleanFromJSON(JSONObject jsonObject, String key) {
        if (jsonObject == null || key == null || jsonObject.isNull(key)) {
            return false;
        }

        Object value = jsonObject.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() == 1;
        }

        String stringValue = value.toString().trim();
        return "true".equalsIgnoreCase(stringValue) || "1".equals(stringValue);
    }

    /**
     * Items are trimmed and empty ones dropped: "a, b,,c" gives [a, b, c]. A null or empty string
     * gives an empty list.
     */
    public static ArrayList<String> getListFromCommaSeparatedString(String commaSeparatedString) {
        return splitToList(commaSeparatedString, ",");
    }

    /**
     * Any run of whitespace separates two items: "expo  hall 4" gives [expo, hall, 4].
     */
    public static List<String> getListFromSpaceSeparatedString(String spaceSeparatedString) {
        return splitToList(spaceSeparatedString, "\\s+");
    }

    /**
     * Joins the items with "," and no spaces. Null items are skipped; a null or empty list gives
     * "".
     */
    public static String getCommaSeparatedListFromString(List<String> items) {
        if (items == null || items.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (String item : items) {
            if (item == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(item);
        }
        return builder.toString();
    }

    private static ArrayList<String> splitToList(String value, String separatorRegex) {
        ArrayList<String> list = new ArrayList<>();
        if (TextUtils.isEmpty(value)) {
            return list;
        }

        for (String item : value.split(separatorRegex)) {
            String trimmed = item.trim();
            if (trimmed.length() > 0) {
                list.add(trimmed);
            }
        }
        return list;
    }

    /**
     * Returns the part after the last "/", ignoring trailing slashes: an url
     * "https://host/docs/guide.pdf" gives "guide.pdf" and a mime type "application/pdf" gives
     * "pdf". A string without "/" is returned unchanged, null stays null.
     */
    public static String splitAndGetLast(String value) {
        if (value == null) {
            return null;
        }

        String[] parts = value.split("/");
        for (int i = parts.length - 1; i >= 0; i--) {
            if (parts[i].length() > 0) {
                return parts[i];
            }
        }
        return value;
    }

    /**
     * Returns null when the path is null, the file does not exist or it is not an image.
     */
    public static Bitmap getDecodedBitmapFromFile(String filePath) {
        if (filePath == null) {
            return null;
        }

        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            return null;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            options.inSampleSize = getSampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory decoding " + filePath, e);
            return null;
        }
    }

    /**
     * Bitmap resources are decoded directly. Other drawables (shapes, colours, vectors) are drawn
     * onto a bitmap of their intrinsic size, or of 48dp square when they have none. Returns null
     * for an unknown resource id.
     */
    public static Bitmap getDecodedBitmapFromResources(Context context, int resourceId) {
        if (context == null || resourceId == 0) {
            return null;
        }

        try {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            if (bitmap != null) {
                return bitmap;
            }

            Drawable drawable = context.getResources().getDrawable(resourceId);
            if (drawable == null) {
                return null;
            }
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                return ((BitmapDrawable) drawable).getBitmap();
            }

            int defaultSize = dpToPx(DEFAULT_DRAWABLE_BITMAP_SIZE_DP, context);
            int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : defaultSize;
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : defaultSize;

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "Could not decode resource " + resourceId, e);
            return null;
        }
    }

    private static int getSampleSize(int width, int height) {
        int sampleSize = 1;
        if (width <= 0 || height <= 0) {
            return sampleSize;
        }

        while (Math.max(width, height) / sampleSize > MAX_DECODED_BITMAP_SIZE) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static float getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Removes the cookies of every WebView, session and persistent ones, and writes the empty
     * store to disk at once.
     */
    public static void clearCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /**
     * Returns the id of the integer resource with that name, e.g. "action_bar_text_height_Bold"
     * gives R.integer.action_bar_text_height_Bold. An unknown name gives R.integer.mediumDefault,
     * so a font style without its own sizes falls back to the default medium size.
     */
    public static int getResourcesInteger(String resourceName) {
        if (resourceName != null) {
            try {
                return R.integer.class.getField(resourceName).getInt(null);
            } catch (Exception e) {
                Log.w(TAG, "No integer resource named " + resourceName);
            }
        }
        return R.integer.mediumDefault;
    }

    /**
     * The store page of this app, named by its package, for the footer of shared texts.
     */
    public static String getAppDownloadUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }
}
