/*
 * Applies custom typefaces to TextViews. A font reference is either an asset path or an
 * "@string/name" resource holding that path, and fonts are loaded from assets once per path and
 * then kept in a process-wide cache. Any failure leaves the TextView's typeface unchanged.
 */
package com.sollezo.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.sollezo.R;

import java.util.Hashtable;

public class FontUtils {

	/**
	 * Static, keyed by the resolved asset path. It lives for the whole process, and Hashtable
	 * synchronizes each get and put.
	 */
	private static Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

	public static void setCustomTypeFace(Context context, TextView textView, String typefaceSource, int style) {
		if (typefaceSource != null) {
			Typeface typeface = FontUtils.resolveTypeface(context, typefaceSource);
			if (typeface != null) {
				textView.setTypeface(typeface, style);
			}
		}
	}

	private static Typeface resolveTypeface(Context context, String typefaceString) {
		Typeface typeface = null;
		if (typefaceString != null) {

			try {
				if (typefaceString.startsWith("@string")) {
					// Looks up the R.string field named after "@string/" by reflection and reads
					// its resource id. An unknown name throws, the stack trace is printed, and
					// null is returned.
					typefaceString = context.getResources().getString(R.string.class.getField(typefaceString.replace("@string/", "")).getInt(null));
				}
				typeface = createTypeface(typefaceString, context);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		return typeface;
	}

	private static Typeface createTypeface(String fontString, Context context) {
		Typeface typeface = typefaceCache.get(fontString);
		if (typeface == null) {
			try {
				// A failed load is not cached, so the same path is retried on every later call and
				// returns null each time it fails.
				typeface = Typeface.createFromAsset(context.getAssets(), fontString);
				typefaceCache.put(fontString, typeface);
			} catch (Exception e) {

			}
		}
		return typeface;
	}
}
