/*
 * Shows license notices as a stack of sections built from a JSON raw resource. onCreateView
 * inflates the layout and calls loadLicenses, which reads the resource into a string, parses it
 * into LicenseItem objects and inflates one section view per item into sectionLayout. Any
 * exception from loading or parsing is caught in onCreateView, so a bad resource leaves the screen
 * empty and only prints a stack trace.
 */
package com.sollezo.licenses;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.main.BaseFragment;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.MainUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Instrumented
public class LicenseFragment extends BaseFragment {

	View rootView;
	ViewGroup sectionLayout;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = View.inflate(getActivity(), R.layout.license_fragment_layout, null);
		try {
			sectionLayout = (ViewGroup)rootView.findViewById(R.id.section_layout);
			loadLicenses();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootView;
	}
	@Override
	public void onResume() {
		setTitle(LocalizationManager.getString("licenses"));
		super.onResume();
		configureDrawerIndicatorVisibility(false);
	}
	/**
	 * Clears existing sections first so a repeated call does not duplicate them; a JSON error
	 * propagates to the catch in onCreateView.
	 */
	private void loadLicenses() throws Exception {
		sectionLayout.removeAllViews();
		List<LicenseItem> licenses = parseLicenses(readRawResource(getActivity(), R.raw.licenses));
		if(licenses == null){
			return;
		}
		for(LicenseItem item : licenses) {
			addLicenseSection(item);
		}
	}
	/**
	 * Returns without adding anything when the fragment is detached, since inflation needs the
	 * activity as context.
	 */
	private void addLicenseSection(LicenseItem item) {
		if (getActivity() == null) {
			return;
		}

		View view = View.inflate(getActivity(), R.layout.licenses_section_layout, null);
		TextView licenseTitle = (TextView)view.findViewById(R.id.license_title);
		licenseTitle.setTextColor(ColorUtils.getPrimaryColor());
		licenseTitle.setText(item.getTitle());
		if(!TextUtils.isEmpty(item.getCopyright())) {
			TextView licenseCopyright = (TextView)view.findViewById(R.id.license_copyright);
			licenseCopyright.setVisibility(View.VISIBLE);
			licenseCopyright.setText("Copyright \u00a9 "+item.getCopyright());
		}
		((TextView)view.findViewById(R.id.license_text)).setText(item.getText());
		if(!TextUtils.isEmpty(item.getLink())) {
			TextView licenseLink = (TextView)view.findViewById(R.id.license_link);
			licenseLink.setVisibility(View.VISIBLE);
			licenseLink.setMovementMethod(LinkMovementMethod.getInstance());
			licenseLink.setLinksClickable(true);
			licenseLink.setText(createLinkSpan(item.getLink()));
		}
	    // Each section is inserted at index 0, so the screen shows them in reverse of the JSON
	    // order: entries A, B, C are displayed as C, B, A.
	    sectionLayout.addView(view,0,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	/**
	 * Copies the resource into memory one byte at a time and decodes it with the platform default
	 * charset; on an IOException, whatever was read so far is returned.
	 */
	private String readRawResource(Context context, int resource) {
		ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
		try {
			InputStream inputStream  = context.getResources().openRawResource(resource);

			int content;

			while ((content = inputStream.read()) != -1) {
			    byteArrayOS.write(content);
			}

			inputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteArrayOS.toString();
	}
	private ArrayList<LicenseItem> parseLicenses(String json) throws Exception {

		ArrayList<LicenseItem> licenses = new ArrayList<LicenseItem>();

		if(TextUtils.isEmpty(json)){

			return licenses;
		}

		JSONObject object = JSONObjectInstrumentation.init(json);

		JSONArray array = object.getJSONArray("licences");
		for (int i = 0; i<array.length(); i++) {
			JSONObject licenseObject = array.getJSONObject(i);

			String title = licenseObject.getString("title");
			String copyright = null;
			if(licenseObject.has("copyright")) {
				copyright = licenseObject.getString("copyright");
			}
			String text = licenseObject.getString("text");
			String link = null;
			if(licenseObject.has("link")) {
				link = licenseObject.getString("link");
			}

			licenses.add(new LicenseItem(title, copyright, text, link));
		}

		return licenses;
	}
	/**
	 * Makes the whole string one clickable span; a tap opens it as a URL only when MainUtils
	 * reports Chrome Custom Tabs support, and otherwise does nothing.
	 */
	private SpannableString createLinkSpan(final String text){
		SpannableString spannbleString = new SpannableString(text);

		spannbleString.setSpan(new ClickableSpan(){

			@Override
			public void onClick(View v) {
				if (MainUtils.isChromeCustomTabsSupported(getActivity())) {
					MainUtils.openInBrowser(getActivity(), text);
				}
			}
			@Override
			public void updateDrawState(TextPaint ds) {
				// Default link styling is applied first, then the underline is removed and a fixed
				// colour replaces the default link colour.
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
				ds.setColor(Color.parseColor("#00ae9b"));
			}

		}, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannbleString;
	}
}
