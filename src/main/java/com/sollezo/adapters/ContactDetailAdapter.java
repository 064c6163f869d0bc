/*
 * Turns one database entity's contact data into clickable detail rows: company, address, phones,
 * faxes, e-mails, websites and social profiles. setContactDetailElements picks, from the entity
 * alias, which kinds appear and in what order. initContactDetails must run after it: it reads a
 * ContactDetail from the cursor and fills the items list in that order. The list is backed by
 * items rather than the cursor, so getCount and getItem read it, and getView inflates a row and
 * binds its text, label and tinted icon. Row taps reach the listener manager with the row's
 * position.
 */
package com.sollezo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.ContactDetail;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.Email;
import com.sollezo.database.Phone;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.utils.MainUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class ContactDetailAdapter extends MegCursorAdapter implements View.OnClickListener {

	/**
	 * types of contact details
	 */
	public static enum KeyValue {
		NONE, COMPANY, ADDRESS, EMAIL, WEBSITE, PHONE, FAX, TWITTER, XING, LINKEDIN, FACEBOOK, GOOGLE_PLUS, INSTAGRAM,YOUTUBE
	}

	/**
	 * One display row: its kind, its text, an optional raw type used for a label, and the entity
	 * and uuid taken from meglink when the row was added.
	 */
	public static class ContactDetailItem {
		public KeyValue type;
		public String value;
        /**
         * Raw type from the Phone or Email record; bindPhoneType turns it into a localized label.
         * Being private, only this adapter fills it.
         */
        private String phoneType;
		public DatabaseEntityHelper.DatabaseEntityAliases entity;
		public int icon;
		public String uuid;
	}

	/**
	 * context
	 */
	Context context;

	/**
	 * Rows built by initContactDetails; getCount, getItem and getView read this list instead of
	 * the cursor.
	 */
	private Vector<ContactDetailItem> items;

	/**
	 * Ordered kinds to show, chosen by setContactDetailElements and null until that runs;
	 * initContactDetails walks it in order, so this order is the display order.
	 */
	private KeyValue[] detailTypes;

	private ArrayList<KeyValue> socialTypes = new ArrayList<KeyValue>() {
		{
			add(KeyValue.TWITTER);
			add(KeyValue.XING);
			add(KeyValue.LINKEDIN);
			add(KeyValue.FACEBOOK);
			add(KeyValue.GOOGLE_PLUS);
			add(KeyValue.INSTAGRAM);
			add(KeyValue.YOUTUBE);
		}
	};

	public ContactDetailAdapter(Context context, int layout, Cursor c,
			String[] form, int[] fields, int arg5) {
		super(context, layout, c, form, fields, arg5);

		items = new Vector<ContactDetailItem>();
		this.context = context;
	}

	public int getCount() {
		return items.size();
	}

	public long getItemId(int position) {
		return 0;
	}

	/** returns the item at the given position */
	public Object getItem(int position) {
		return this.items.elementAt(position);
	}

	/** creates a new view */
	public View getView(int position, View arg1, ViewGroup arg2) {

		// A new row is inflated on every call and convertView is ignored, so each row starts from
		// the layout defaults and the bind methods only change what differs.
		View v = View.inflate(context,
				R.layout.km_detail_view_contact_details_section_item, null);

		// The position tag is what onClick reads back to identify the tapped row.
		v.setTag(position);
		v.setOnClickListener(this);

        ContactDetailItem item = items.elementAt(position);

		bindValue(v, item);
        bindPhoneType(v,item);
		bindIcon(v, item);

        // Only the first row hides item_divider, and only when the inflated layout contains one.
        if (position==0) {
            if (v.findViewById(R.id.item_divider) != null) {
                v.findViewById(R.id.item_divider).setVisibility(View.GONE);
            }
        }

		return v;
	}

	@Override
	public void onClick(View v) {
		// The tag was set in getView; with no listener manager attached the tap does nothing.
		int position = (Integer) v.getTag();
		if (this.getListenerManager() != null) {
			this.getListenerManager().onListChildClickListener(this, position);
		}

	}

	/**
	 * get the contact detail elements for the entity alias
	 * 
	 * @param entityAlias
	 */
	public void setContactDetailElements(DatabaseEntityAliases entityAlias) {

		// Alias names are compared case-insensitively, and each branch fixes which kinds appear
		// and their order. For example, MORE_TAB shows only phone, e-mail and website, BOOTH has
		// no company row, ATTENDEES has no FACEBOOK, GOOGLE_PLUS or FAX, and any unmatched alias
		// gets address, phone, fax, e-mail and website.
		if (entityAlias.name().equalsIgnoreCase(
				DatabaseEntityAliases.MORE_TAB.name())) {

			this.detailTypes = new KeyValue[] { KeyValue.PHONE, KeyValue.EMAIL, KeyValue.WEBSITE };

		} else if (entityAlias.name().equalsIgnoreCase(
				DatabaseEntityAliases.ATTENDEES.name())) {


			this.detailTypes = new KeyValue[] { KeyValue.PHONE, KeyValue.EMAIL, KeyValue.WEBSITE, KeyValue.TWITTER, KeyValue.XING, KeyValue.LINKEDIN, KeyValue.INSTAGRAM, KeyValue.YOUTUBE };

		} else if (entityAlias.name().equalsIgnoreCase(
				DatabaseEntityAliases.SESSION.name())) {

			this.detailTypes = new KeyValue[] { KeyValue.COMPANY, KeyValue.ADDRESS, KeyValue.PHONE, KeyValue.FAX, KeyValue.EMAIL, KeyValue.WEBSITE };

		} else if (entityAlias.name().equalsIgnoreCase(
				DatabaseEntityAliases.PERSON.name())
				|| entityAlias.name().equalsIgnoreCase(
						DatabaseEntityAliases.SPEAKER.name())
				|| entityAlias.name().equalsIgnoreCase(
						DatabaseEntityAliases.PEOPLE.name())) {

			this.detailTypes = new KeyValue[] { KeyValue.COMPANY, KeyValue.ADDRESS, KeyValue.PHONE, KeyValue.FAX, KeyValue.EMAIL, KeyValue.WEBSITE, KeyValue.TWITTER, KeyValue.XING, KeyValue.LINKEDIN, KeyValue.GOOGLE_PLUS, KeyValue.FACEBOOK, KeyValue.INSTAGRAM, KeyValue.YOUTUBE};

		} else if (entityAlias.name().equalsIgnoreCase(
				DatabaseEntityAliases.BOOTH.name())) {
			this.detailTypes = new KeyValue[] { KeyValue.ADDRESS, KeyValue.PHONE, KeyValue.FAX,
                    KeyValue.EMAIL, KeyValue.WEBSITE, KeyValue.TWITTER, KeyValue.XING, KeyValue.LINKEDIN,
                    KeyValue.GOOGLE_PLUS, KeyValue.FACEBOOK, KeyValue.INSTAGRAM, KeyValue.YOUTUBE};

		} else {
			this.detailTypes = new KeyValue[] { KeyValue.ADDRESS, KeyValue.PHONE, KeyValue.FAX,
                    KeyValue.EMAIL, KeyValue.WEBSITE};
		}
	}

	/**
	 * init contact details
	 * 
	 * @param c
	 *            Cursor
	 * @param entityAlias
	 *            DatabaseEntityAliases
	 */
	public void initContactDetails(final Cursor c,
			final DatabaseEntityAliases entityAlias) {

		// A null or closed cursor leaves items as they were, because the clear below is not
		// reached.
		if (c == null) {
			return;
		}

		if (c.isClosed()) {
			return;
		}

		items.clear();

		final ContactDetail contactDetails = ContactDetail
				.getContactDetailsForEntityFromCursor(c, entityAlias);

		// When no ContactDetail comes back, items stays empty after the clear above.
		if (contactDetails == null) {
			return;
		}

		// Kinds are visited in detailTypes order and a null entry is skipped; empty values are
		// dropped inside addDetail, so a kind without data adds no row.
		for (KeyValue keyValue : this.detailTypes) {
			
			if (keyValue==null){continue;}

			switch (keyValue) {
			case COMPANY:
				String value;
				List<String> stringList = new ArrayList<String>();
				String company = contactDetails.getCompany();
				String title = contactDetails.getTitle();

				// Title comes before company, joined by a newline, and the title is left out for
				// PERSON. For example, title T and company C give "T\nC"; both empty give "" and
				// no row.
				if (!TextUtils.isEmpty(title)&&!entityAlias.name().equalsIgnoreCase(
						DatabaseEntityAliases.PERSON.name())) {
					stringList.add(title);
				}

				if (!TextUtils.isEmpty(company)) {
					stringList.add(company);
				}
				value = TextUtils.join("\n", stringList);
				this.addDetail(value, KeyValue.COMPANY,null);
				break;
			case EMAIL:

				if (contactDetails.getEmail() == null) {
					break;
				}

				for (Email email : contactDetails.getEmail()) {
					// The e-mail's type is passed as the phone type, so e-mail rows go through the
					// same phone_type_ label lookup as phones.
					this.addDetail(email.getAddress(), KeyValue.EMAIL, email.getType());
				}

				break;
			case WEBSITE:
				if (contactDetails.getWebSites() == null) {
					break;
				}

				for (String website : contactDetails.getWebSites()) {
					this.addDetail(website, KeyValue.WEBSITE,null);
				}

				break;
			case ADDRESS:
				String address = formatAddress(contactDetails);

				if (TextUtils.isEmpty(address)) {
					break;
				}

				this.addDetail(address, KeyValue.ADDRESS,null);

				break;
			case PHONE:

				if (contactDetails.getPhones() == null) {
					break;
				}

				// The "fax" match is case-sensitive, and a phone with no type always counts as a
				// phone number.
				for (Phone phone : contactDetails.getPhones()) {
					// fax numbers are listed separately
                    if (phone.getType()!=null && phone.getType().contains("fax")){continue;}
					this.addDetail(phone.getNumber(), KeyValue.PHONE,phone.getType());
				}

				break;

			case FAX:
				if (contactDetails.getPhones() == null) {
					break;
				}

				for (Phone phone : contactDetails.getPhones()) {
                    // Mirror of the PHONE filter: a number lands in PHONE or FAX, never both, and
                    // lists without FAX (MORE_TAB, ATTENDEES) show no fax numbers at all.
                    if (phone.getType()==null || !phone.getType().contains("fax")){continue;}
					this.addDetail(phone.getNumber(), KeyValue.FAX,phone.getType());
				}
				break;
			case TWITTER:
				String twitter = contactDetails.getTwitter();

				if (TextUtils.isEmpty(twitter)) {
					break;
				}

				this.addDetail(twitter, KeyValue.TWITTER,null);

				break;
			case XING:
				String xing = contactDetails.getXing();

				if (TextUtils.isEmpty(xing)) {
					break;
				}

				this.addDetail(xing, KeyValue.XING,null);

				break;
			case LINKEDIN:

				String linkedIn = contactDetails.getLinkedIn();

				if (TextUtils.isEmpty(linkedIn)) {
					break;
				}

				this.addDetail(linkedIn, KeyValue.LINKEDIN,null);
				break;

			case INSTAGRAM:
				String instagram = contactDetails.getInstagram();

				if (TextUtils.isEmpty(instagram)) {
					break;
				}

				this.addDetail(instagram, KeyValue.INSTAGRAM,null);

				break;

			case YOUTUBE:
				String youtube = contactDetails.getYoutube();

				if (TextUtils.isEmpty(youtube)) {
					break;
				}

				this.addDetail(youtube, KeyValue.YOUTUBE,null);

				break;

			case FACEBOOK:

				String facebook = contactDetails.getFacebook();

				if (TextUtils.isEmpty(facebook)) {
					break;
				}

				this.addDetail(facebook, KeyValue.FACEBOOK,null);

				break;
			case GOOGLE_PLUS:
				String google = contactDetails.getGooglePlus();

				if (TextUtils.isEmpty(google)) {
					break;
				}

				// Builds the row inline the same way addDetail does, only without a phone type.
				ContactDetailItem googleDetail = new ContactDetailItem();
				googleDetail.value = google;
				googleDetail.entity = (meglink != null) ? meglink.getEntity()
						: DatabaseEntityHelper.DatabaseEntityAliases.NONE;
				googleDetail.uuid = (meglink != null) ? meglink.getUuid()
						: null;
				googleDetail.type = KeyValue.GOOGLE_PLUS;
				if (!TextUtils.isEmpty(googleDetail.value)) {
					addItem(googleDetail);
				}

				break;

			}
		}

	}

	/**
	 * add detail to view
	 * 
	 * @param value
	 * @param type
	 * @param phoneType
	 */
	private void addDetail(String value, KeyValue type, String phoneType) {
		ContactDetailItem detail = new ContactDetailItem();
		detail.value = value;
		// Entity and uuid come from the inherited meglink when it is set, otherwise NONE and null;
		// rows added while meglink is unchanged share the same target.
		detail.entity = (this.meglink != null) ? this.meglink.getEntity() : DatabaseEntityHelper.DatabaseEntityAliases.NONE;
		detail.uuid = (this.meglink != null) ? this.meglink.getUuid() : null;
		detail.type = type;
        if (phoneType!=null) {
            detail.phoneType = phoneType;
        }

		// A null or empty value adds no row.
		if (!TextUtils.isEmpty(detail.value)) {
			addItem(detail);
		}
	}

	/**
	 * add to list
	 * 
	 * @param item
	 *            ContactDetailItem
	 */
	private void addItem(ContactDetailItem item) {
		items.add(item);
		// Adapters are notified after each single addition, so a build producing n rows triggers n
		// notifications.
		MainUtils.notifyAdapters(this.context, Collections.singletonList(this));
	}

    /**
     * Bind the description / type
     * of the phone and fax
     *
     * @param v
     * @param item
     */
    private void bindPhoneType(View v, ContactDetailItem item) {

        if (item==null){return;}
        TextView valueTextView = (TextView)v.findViewById(R.id.phone_type);
        if ((valueTextView==null)){return;}
        if (item.phoneType==null){return;}
        if (item.type == null) {return;}
        // The raw type becomes a string key, for example "work fax" becomes "phone_type_work_fax".
        // If LocalizationManager returns the key itself (ignoring case), that is read as no
        // translation and the label keeps its inflated state; otherwise it is shown with the
        // translated text.
        String phoneTypeText_a = "phone_type_"+item.phoneType.replace(" ","_");
        String phoneTypeText_b = LocalizationManager.getString(phoneTypeText_a);


        if (phoneTypeText_b.equalsIgnoreCase(phoneTypeText_a)){return;}
        valueTextView.setVisibility(View.VISIBLE);
        valueTextView.setText(phoneTypeText_b);
    }
	/**
	 * 
	 * @param v
	 *            View
	 * @param item
	 *            ContactDetailItem
	 */
	private void bindIcon(View v, ContactDetailItem item) {

		int iconId = getIconResource(item);
		ImageView iconImageView = (ImageView) v.findViewById(R.id.icon);

		if (iconImageView == null){
			return;
		}

		// no icon for type found
		if (iconId == -1) {
			iconImageView.setVisibility(View.GONE);
			if (v.findViewById(R.id.divider) != null) {
				v.findViewById(R.id.divider).setVisibility(View.GONE);
			}

		} else {
			iconImageView.setImageResource(iconId);
			// FAX gets a fixed gray tint, each social kind its own color resource, and every other
			// kind the current event's primary color.
			if (item.type == KeyValue.FAX){
				iconImageView.setColorFilter(Color.parseColor("#AAAAAA"));
			}else if (item.type == KeyValue.XING){
				iconImageView.setColorFilter(this.context.getResources().getColor(R.color.xing_color));
			}else if (item.type == KeyValue.LINKEDIN){
				iconImageView.setColorFilter(this.context.getResources().getColor(R.color.linkedin_color));
			}else if (item.type == KeyValue.YOUTUBE){
				iconImageView.setColorFilter(this.context.getResources().getColor(R.color.youtube_color));
			}else if (item.type == KeyValue.INSTAGRAM){
				iconImageView.setColorFilter(this.context.getResources().getColor(R.color.instagram_color));
			}else if (item.type == KeyValue.TWITTER){
				iconImageView.setColorFilter(this.context.getResources().getColor(R.color.twitter_color));
			}else if (item.type == KeyValue.FACEBOOK){
				iconImageView.setColorFilter(this.context.getResources().getColor(R.color.facebook_color));
			}else if (item.type == KeyValue.GOOGLE_PLUS){
				iconImageView.setColorFilter(this.context.getResources().getColor(R.color.google_plus_color));
			}else {
				iconImageView.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
			}
		}
	}

	/**
	 * 
	 * @param v
	 *            View
	 * @param item
	 *            ContactDetailItem
	 */
	private void bindValue(View v, ContactDetailItem item) {

		TextView valueTextView = (TextView) v.findViewById(R.id.value);

		if ((valueTextView == null)) {
			return;
		}

		// Social values are shortened for display only; item.value keeps the full link for click
		// handling.
		if (socialTypes.contains(item.type)){
			valueTextView.setText(this.shortenUrl(item.value));
		}else {
			valueTextView.setText(item.value);
		}

		// setTextSize with a plain number uses scaled pixels, so this is 14sp.
		valueTextView.setTextSize(14);

		if (item.type == null) {
			return;
		}

		// Company and address can span several lines (title plus company, or street, city and
		// country), so they get unlimited lines; every other kind is capped to one line.
		if (item.type.equals(KeyValue.COMPANY) || item.type.equals(KeyValue.ADDRESS)) {
			valueTextView.setSingleLine(false);
			valueTextView.setMaxLines(Integer.MAX_VALUE);
		} else {
			valueTextView.setMaxLines(1);
		}
	}

	/**
	 * get icon for KeyValue
	 * 
	 * @param item
	 *            ContactDetailItem
	 * @return 0 if no icon found, or icon resource id
	 */
	private int getIconResource(ContactDetailItem item) {

		int iconId=0;

		// Kinds without a case here, such as NONE, leave iconId at 0.
		switch (item.type) {
			case COMPANY:
				iconId = R.drawable.list_icon_company;
				break;
			case FAX:
				iconId = R.drawable.contact_fax;
				break;
			case PHONE:
				iconId = R.drawable.contact_phone;
				break;
			case EMAIL:
				iconId = R.drawable.menu_icons_inbox_normal;
				break;
			case WEBSITE:
				iconId = R.drawable.action_website;
				break;
			case ADDRESS:
				iconId = R.drawable.action_address;
				break;
			case XING:
				iconId = R.drawable.menu_icons_xing_normal;
				break;
			case TWITTER:
				iconId = R.drawable.menu_icons_twitter_normal;
				break;
			case LINKEDIN:
				iconId = R.drawable.menu_icons_linkedin_normal;
				break;
			case INSTAGRAM:
				iconId = R.drawable.menu_icons_instagram_normal;
				break;
			case YOUTUBE:
				iconId = R.drawable.menu_icons_youtube_normal;
				break;
			case FACEBOOK:
				iconId = R.drawable.menu_icons_facebook_normal;
				break;
			case GOOGLE_PLUS:
				iconId = R.drawable.menu_icons_google_plus_normal;
				break;
		}

		return iconId;
	}

	/**
	 * shorten domain or url
	 * 
	 * @param url
	 *            String
	 * @return String
	 */
	private String shortenUrl(String url) {

		if (url == null) {
			return null;
		}

		if (url.contains("://")) {
			int startIndex = url.indexOf("://")+3;
			url = url.substring(startIndex, url.length());
		}

		if (url.startsWith("www.")) {
			url = url.substring(4, url.length());
		}

		return url;
	}

	/**
	 * Joins street, city, zip and country, each part on a new line except that zip follows city as
	 * "city, zip". For example, street S, city C, zip Z and country K give "S\nC, Z\nK"; without
	 * the city they give "S\nZ\nK".
	 */
	private static String formatAddress(ContactDetail contactDetail) {

		StringBuilder stringBuilder = new StringBuilder();

		if (!TextUtils.isEmpty(contactDetail.getAddress())) {
			stringBuilder.append(contactDetail.getAddress());
		}

		if (!TextUtils.isEmpty(contactDetail.getCity())) {

			if (!TextUtils.isEmpty(stringBuilder)){
				stringBuilder.append("\n");
			}

			stringBuilder.append(contactDetail.getCity());
		}

		if (!TextUtils.isEmpty(contactDetail.getZip())) {

			// With a city the zip goes after ", " on the same line; without a city it starts a new
			// line, and as the first part it gets no separator.
			if (!TextUtils.isEmpty(stringBuilder)
					&& !TextUtils.isEmpty(contactDetail.getCity())) {
				stringBuilder.append(", ");
			} else if (!TextUtils.isEmpty(stringBuilder)
					&& TextUtils.isEmpty(contactDetail.getCity())) {
				stringBuilder.append("\n");
			}


			stringBuilder.append(contactDetail.getZip());
		}

		if (!TextUtils.isEmpty(contactDetail.getCountry())) {

			if (!TextUtils.isEmpty(stringBuilder)) {
				stringBuilder.append("\n");
			}

			stringBuilder.append(contactDetail.getCountry());
		}

		// trim removes whitespace that the parts themselves carry at the start or end.
		return stringBuilder.toString().trim();

	}

	/**
	 * List rows are never enabled for selection; taps reach onClick through each row's own click
	 * listener instead.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}


}
