/*
 * Renders a single news header row from the first row of the adapter's cursor: an optional image,
 * the title, a formatted publication date and a content block. getView stores the row in
 * currentView before the bind methods run, because bindTitle, bindDate and bindContent read their
 * views from that field. When an entry has both a summary and a description, the expanded flag
 * picks which one is shown. Clicking the read-more button flips that flag and asks MainUtils to
 * notify this adapter, so getView runs again and redraws the other text.
 */
package com.sollezo.detailview.sections;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.news.NewsRSSUtils;
import com.sollezo.utils.HtmlUtils;
import com.sollezo.utils.ImageUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.widget.ReadMoreButton;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class NewsHeaderSectionAdapter extends MegCursorAdapter implements View.OnClickListener {

	/**
	 * Kept for inflating the row, loading images and resolving resources and display dates.
	 */
	private Context context;
	private String description;
	private String summary;
	/**
	 * Set at the start of each getView, so it always points at the row being bound; the bind
	 * methods depend on it.
	 */
	private View currentView;

	/**
	 * False shows the description as plain text and true shows the summary as HTML; it only
	 * matters when both texts are present.
	 */
	private boolean expanded = false;
	private boolean readMoreEnabled = true;
	
	private boolean withRoundedImage = false;

	/**
	 * The superclass gets no layout, no cursor and empty column mappings because getView inflates
	 * and binds the row itself. A cursor must be supplied before getView runs, since getView calls
	 * moveToFirst on it with no null check.
	 */
	public NewsHeaderSectionAdapter(Context context, boolean readMoreEnabled) {
		super(context, 0, null, new String[] {}, new int[] {}, 0);
		this.context = context;
		this.readMoreEnabled = readMoreEnabled;
	}

	@Override
	public int getCount() {
		// Always one row, however many rows the cursor holds; only its first row is read.
		return 1;
	}

	@Override
	public View getView(int position, View item, ViewGroup parent) {
		// A recycled row is reused as is, so each bind step resets any visibility or text a
		// previous binding may have set.
		if (item == null) {
			item = View.inflate(context, R.layout.km_detail_view_feed_entry_section, null);
		}
		getCursor().moveToFirst();
		currentView = item;
		bindImage(item);
		bindTitle();
		bindDate();
		bindContent();

		return item;
	}

	@Override
	public void onClick(View v) {
		// Toggling and then notifying makes getView run bindContent again, which switches between
		// the collapsed and expanded text.
		expanded = !expanded;
		MainUtils.notifyAdapters(context, Arrays.asList(new Object[] { this }));
	}

	private void bindImage(View item) {

		ImageView image = (ImageView) item.findViewById(R.id.image);

		// A layout without an image view skips image binding entirely.
		if (image == null) {
			return;
		}
		image.setVisibility(View.VISIBLE);

		View image_layout = item.findViewById(R.id.image_layout);

		if (image_layout != null)
			image_layout.setVisibility(View.GONE);

		ImageView header_image = (ImageView) item.findViewById(R.id.header_image);
		if (header_image != null)
			header_image.setVisibility(View.GONE);

		ImageView header_image_edit = (ImageView) item.findViewById(R.id.header_image_edit);
		if (header_image_edit != null)
			header_image_edit.setVisibility(View.GONE);

		// Stays null when the cursor has no image URL column, which leaves the image layout
		// hidden.
		String imgUrl = null;

		if (getCursor() != null && getCursor().getColumnIndex(EntityColumns.IMAGE_URL) != -1)
			imgUrl = getCursor().getString(getCursor().getColumnIndex(EntityColumns.IMAGE_URL));

		// Both an empty value and the literal text "null" count as no image, so the layout stays
		// hidden for either.
		if (!TextUtils.isEmpty(imgUrl) && !imgUrl.equalsIgnoreCase("null")) {

			if (image_layout != null)
				image_layout.setVisibility(View.VISIBLE);
			
			View roundImageLayout = item.findViewById(R.id.round_image_layout);
			if (roundImageLayout != null) {
				// The border drawable is set or cleared on every bind so a reused row does not
				// keep the previous style.
				if(!isWithRoundedImage()){
					roundImageLayout.setBackground(null);
				} else {
					roundImageLayout.setBackground(context.getResources().getDrawable(R.drawable.round_border_style));
				}
			}
			ImageUtils.loadImage(context, imgUrl, null, image, isWithRoundedImage());
		}
	}

	private void bindTitle() {

		String title = getCursor().getString(getCursor().getColumnIndex(EntityColumns.TITLE));

		TextView titleView = (TextView) currentView.findViewById(R.id.feed_title);
		titleView.setText(title);
	}

	private void bindDate() {
		String date = getCursor().getString(getCursor().getColumnIndex(EntityColumns.EVENT_NEWS.PUB_DATE));
		String displayDate = NewsRSSUtils.getRssNewsDisplayDate(context, date);

		TextView dateView = (TextView) currentView.findViewById(R.id.feed_date);
		dateView.setText(displayDate);
	}

	private void bindContent() {
		
		TextView contentView = (TextView) currentView.findViewById(R.id.feed_content);
		ReadMoreButton readMoreButton = (ReadMoreButton) currentView.findViewById(R.id.read_more);

		summary = getCursor().getString(getCursor().getColumnIndex(EntityColumns.EVENT_NEWS.SUMMARY));
		description = getCursor().getString(getCursor().getColumnIndex(EntityColumns.DESCRIPTION));

		// Surrounding whitespace is stripped first, so a text made only of whitespace counts as
		// empty in the checks below.
		summary = StringUtils.strip(summary);
		description = StringUtils.strip(description);

		boolean hasSummary = !StringUtils.isEmpty(summary);
		boolean hasDescription = !StringUtils.isEmpty(description);

		// Clearing the text and hiding both views first leaves nothing shown when both summary and
		// description are empty, and undoes any state from a reused row.
		contentView.setText("");
		contentView.setVisibility(View.GONE);
		readMoreButton.setVisibility(View.GONE);

		if (hasSummary && !hasDescription) {
			contentView.setVisibility(View.VISIBLE);
			contentView.setText(summary);
		} else if (!hasSummary && hasDescription) {
			contentView.setVisibility(View.VISIBLE);
			contentView.setText(description);
		} else if (hasSummary && hasDescription) {

			if (!readMoreEnabled) {
				readMoreButton.setVisibility(View.VISIBLE);
				readMoreButton.setOnClickListener(this);
			}

			contentView.setVisibility(View.VISIBLE);

			// Collapsed shows the description as plain text. Expanded renders the summary as HTML,
			// then makes web URLs clickable through LinkMovementMethod and Linkify.
			if (!expanded) {
				contentView.setText(description);
				readMoreButton.setContentCollapsed();
			} else {
				contentView.setMovementMethod(LinkMovementMethod.getInstance());
				contentView.setLinksClickable(true);
				HtmlUtils.bindHtmlToTextView(context, summary, contentView);
				Linkify.addLinks(contentView, Linkify.WEB_URLS);
				readMoreButton.setContentExpanded();
			}
		}
	}

	/**
	 * @return the withRoundedImage
	 */
	public boolean isWithRoundedImage() {
		return withRoundedImage;
	}

	/**
	 * @param withRoundedImage the withRoundedImage to set
	 */
	public void setWithRoundedImage(boolean withRoundedImage) {
		this.withRoundedImage = withRoundedImage;
	}
}
