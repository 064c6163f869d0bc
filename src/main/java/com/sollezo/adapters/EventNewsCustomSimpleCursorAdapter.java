/*
 * Decorates rows of a news cursor list after the base adapter has built them. Read items get a
 * different title color, the date line is shown only when section headers are off, and a
 * description with line breaks removed is shown in up to two ellipsized lines. Missing views or a
 * null or closed cursor return the row as the base built it. Any exception is printed and the row
 * is still returned. Section values are turned into display dates through NewsRSSUtils.
 */
package com.sollezo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.news.NewsRSSUtils;
import com.sollezo.widget.MegTextView;

public class EventNewsCustomSimpleCursorAdapter extends
		CustomSimpleCursorAdapter
{
	Context context;

	EventNewsCustomSimpleCursorAdapter(Context aContext, int layout,
			Cursor c, String[] from, int[] to)
	{
		super(aContext, layout, c, from, to);
		this.context = aContext;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = super.getView(position, convertView, parent);

		// Rows without a cell holder, such as section rows, are returned undecorated.
		if (row.findViewById(R.id.cell_holder) == null)
		{
			return row;
		}

		try
		{

			Cursor cursor = (Cursor) getItem(position);

			if (cursor == null)
			{
				return row;
			}

			if (cursor.isClosed())
			{
				return row;
			}

			// An item counts as read only when the READ column holds exactly 1.
			boolean read = cursor.getInt(cursor
					.getColumnIndex(EntityColumns.EVENT_NEWS.READ)) == 1 ? true
					: false;

			String rssDate = cursor.getString(cursor
					.getColumnIndex(EntityColumns.EVENT_NEWS.PUB_DATE));
			String rssDateAndTime = NewsRSSUtils.getRssNewsDisplayDateAndTime(
					this.context, rssDate);
			String rssDescription = cursor.getString(cursor
					.getColumnIndex(EntityColumns.EVENT_NEWS.DESCRIPTION));
			if (rssDescription != null)
			{
				String lineSeparator = System.getProperty("line.separator");
				String replacementString = "";
				// Line separators are removed, so a description split across lines reads as one
				// run of text before the two-line limit applies.
				rssDescription = rssDescription.replaceAll(lineSeparator,
						replacementString);
				rssDescription = rssDescription.trim();
			}

			TextView rowTitle = (TextView) row.findViewById(R.id.rowTitle);
			if (rowTitle == null)
			{
				return row;
			}
			rowTitle.setTextColor(this.context.getResources().getColor(
					read ? R.color.list_row_bottom_font_color
							: R.color.list_row_top_font_color));

			TextView rowTop = (TextView) row.findViewById(R.id.rowTop);
			if (rowTop == null)
			{
				return row;
			}
			rowTop.setVisibility(View.GONE);
			// When sections are enabled, the date is not repeated on each row; convertSectionValue
			// supplies it as the section value instead.
			if (!TextUtils.isEmpty(rssDateAndTime)
					&& !this.isDisplaySectionEnabled())
			{
				rowTop.setVisibility(View.VISIBLE);
				rowTop.setText(rssDateAndTime);
			}

			TextView rowBottom = (TextView) row.findViewById(R.id.rowBottom);
			if (rowBottom == null)
			{
				return row;
			}
			rowBottom.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(rssDescription))
			{
				rowBottom.setVisibility(View.VISIBLE);
				rowBottom.setText(rssDescription);
				rowBottom.setSingleLine(false);
				rowBottom.setMaxLines(2);
				rowBottom.setEllipsize(TextUtils.TruncateAt.END);

				if (rowBottom instanceof MegTextView)
				{
					MegTextView bottomTextView = (MegTextView) rowBottom;
					bottomTextView.setupItalicsTextStyle();
				}
			}

			// This runs only when all three text views were found, because each missing view
			// returns earlier.
			setSelectedBackground(row, position);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return row;
	}

	/**
	 * Section values are converted with the date-only formatter, unlike the rows, which use date
	 * and time.
	 */
	@Override
	public String convertSectionValue(String sectionValue)
	{
		return NewsRSSUtils.getRssNewsDisplayDate(this.context, sectionValue);
	}
}
