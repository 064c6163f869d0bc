/*
 * Applies a typeface loaded from an asset path to spanned text, sharing loaded typefaces across
 * all spans through a static cache.
 */
package com.sollezo.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import androidx.collection.LruCache;

/**
 * Style a {@link android.text.Spannable} with a custom {@link android.graphics.Typeface}
 * loaded from the assets.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	/**
	 * Holds at most 12 typefaces keyed by asset path; adding a thirteenth evicts the least
	 * recently used one.
	 */
	private static final LruCache<String, Typeface> typefaceCache = new LruCache<>(12);

	private Typeface typeface;

	public TypefaceSpan(Context context, String typefaceName) {
		typeface = typefaceCache.get(typefaceName);

		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getApplicationContext()
							.getAssets(), typefaceName
			);
			typefaceCache.put(typefaceName, typeface);
		}
	}

	/**
	 * Measuring and drawing set the same typeface and flags, so the measured widths match the
	 * drawn glyphs.
	 */
	@Override
	public void updateMeasureState(TextPaint p) {
		p.setTypeface(typeface);
		// Enable subpixel text positioning
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setTypeface(typeface);
		// Enable subpixel text positioning
		tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
