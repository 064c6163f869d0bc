/*
 * Turns server HTML descriptions into clickable, styled text for a TextView. bindHtmlToTextView
 * runs three passes in order: it adds a 100% width to images and scales the font size, strips the
 * first style block, and then parses the result. Every link span in the parsed text is swapped for
 * a click handler that opens it as a Meglink inside the app.
 */
package com.sollezo.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.sollezo.ApplicationManager;
import com.sollezo.R;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.ScannerActivity;
import com.sollezo.meglinks.Meglink;
import com.sollezo.widget.HtmlToTextViewTagHandler;
import com.sollezo.widget.URLImageParser;

import java.util.regex.Pattern;

public class HtmlUtils {

	/**
	 * Inserts the 13-character text width="100%" plus a space before each "src" found in the
	 * original message. Each earlier insertion shifts later positions by 13, which is why the
	 * offset is 13 × counter. For example, "src" at 5 and 16 is inserted at 5 and then at 29.
	 */
	private static String addWidthToImages(String message) {
		int counter = 0, index = 0;
		StringBuilder stringBuilder = new StringBuilder(message);
		try {
			while (index != -1) {
				index = message.indexOf("src", index + 1);
				if (index != -1) {
					stringBuilder.insert(index + 13 * counter, "width=\"100%\" ");
				}
				counter++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return message;
		}

		return stringBuilder.toString();

	}

	public static String getDescriptionToSupportedHtmlFormat(Context context, String description) {
		String descriptionToSupportedHtmlFormat;
		if (description == null) {
			return null;
		}
		// The point size comes from the integer resource named "xsmall" followed by the current
		// font style.
		int strokeSize = context.getResources().getInteger(Utils.getResourcesInteger("xsmall".concat(ApplicationManager.getInstance(context).getFontStyle())));
		// Only the first "font-size: 15px;" is rewritten to that point size, and the first two "*"
		// characters become "body".
		descriptionToSupportedHtmlFormat = addWidthToImages(description).replaceFirst(Pattern.quote("font-size: 15px;"), "font-size: " + strokeSize + "pt;")
				.replaceFirst(Pattern.quote("*"), "body").replaceFirst(Pattern.quote("*"), "body");

		return descriptionToSupportedHtmlFormat;
	}

	public static String removeStyleFromDescription(String description) {
		int styleStartIndex = description.indexOf("<style>");
		int styleEndIndex = description.indexOf("</style>", styleStartIndex);

		if (styleStartIndex != -1 && styleEndIndex != -1) {
			// Adds 8, the length of "</style>", so the closing tag is removed as well.
			// String.replace then removes every occurrence of that block text, not just the first.
			styleEndIndex += 8;
			description = description.replace(description.substring(styleStartIndex, styleEndIndex), "");
		}
		return description;
	}

	public static void bindHtmlToTextView(Context context, String html, TextView textView) {
		if (html == null) {
			return;
		}
		SpannableStringBuilder htmlStringSpanned = htmlToSpannable(context, removeStyleFromDescription(getDescriptionToSupportedHtmlFormat(context, html)), textView);
		if (!TextUtils.isEmpty(htmlStringSpanned)) {
			textView.setText(htmlStringSpanned, TextView.BufferType.SPANNABLE);
		}
	}

	private static SpannableStringBuilder htmlToSpannable(final Context context, String html, TextView textView) {

		// URLImageParser supplies the images and HtmlToTextViewTagHandler handles tags that
		// Html.fromHtml does not support.
		CharSequence sequence = Html.fromHtml(html, new URLImageParser(context, textView), new HtmlToTextViewTagHandler());
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);

		URLSpan[] urlSpans = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		for (final URLSpan urlSpan : urlSpans) {
			replaceUrlSpan(context, strBuilder, urlSpan);
		}

		return strBuilder;
	}

	/**
	 * Puts a ClickableSpan over the same range and with the same flags as the URLSpan, then
	 * removes the URLSpan so the default browser handling no longer applies. The context must be
	 * an Activity, because the click handler casts it.
	 */
	private static void replaceUrlSpan(final Context context, SpannableStringBuilder stringBuilder, final URLSpan urlSpan) {
		int start = stringBuilder.getSpanStart(urlSpan);
		int end = stringBuilder.getSpanEnd(urlSpan);
		int flags = stringBuilder.getSpanFlags(urlSpan);
		ClickableSpan clickable = new ClickableSpan() {
			@Override
			public void onClick(View view) {

				String url = urlSpan.getURL();
				Meglink meglink = new Meglink(url);
				// Inside ScannerActivity, the fragment for the link replaces fragment_container
				// and is added to the back stack here. The bundle's ADD_TO_BACKSTACK flag is
				// false, so FragmentLauncher does not push it a second time.
				if (context instanceof ScannerActivity) {
					Bundle bundle = new Bundle();
					bundle.putParcelable("MEGLINK_BUNDLE", meglink);
					bundle.putBoolean("ADD_TO_BACKSTACK", false);
					BaseFragment fragment = FragmentLauncher.handleMeglink((Activity) context, bundle);
					((Activity) context).getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commitAllowingStateLoss();
				} else {
					FragmentLauncher.handleMeglink((Activity) context, meglink);
				}
			}
		};
		stringBuilder.setSpan(clickable, start, end, flags);
		stringBuilder.removeSpan(urlSpan);
	}
}
