/*
 * Shows a booth's portrait text and image from the first cursor row, with a read more button that
 * switches between the summary and the full text. The portrait view is inflated once and rebound
 * on every getView call. A click toggles showingFullText and notifies this adapter and the owning
 * DetailViewAdapter so the row is rebuilt. When the text collapses, the click also scrolls the
 * detail list back to the group set through setGroupPosition.
 */
package com.sollezo.detailview.sections;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.adapters.DetailViewAdapter;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.database.generated.EntityColumns.BOOTH;
import com.sollezo.detailview.DetailViewFloatingGroupExpandableListView;
import com.sollezo.utils.HtmlUtils;
import com.sollezo.utils.ImageUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.widget.ReadMoreButton;

import java.util.Arrays;

public class CompanyPortraitSectionAdapter extends MegCursorAdapter implements View.OnClickListener {

    View portraitView;
    /**
     * Read by getView to choose between summary and full text, and by bindReadMoreButton to set
     * the button's state.
     */
    private boolean showingFullText = false;
    private int groupPosition;
    private Context context;
    private DetailViewAdapter detailViewAdapter;

    public CompanyPortraitSectionAdapter(Context context, DetailViewAdapter detailViewAdapter) {
        super(context, 0, null, new String[0], new int[0], 0);
        this.context = context;
        this.detailViewAdapter = detailViewAdapter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, and the single view kept in portraitView is reused for every
        // call.
        if (portraitView == null) {
            portraitView = View.inflate(context, R.layout.km_detail_view_section_portrait, null);
        }

        Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && cursor.moveToFirst()) {
            String portraitText = cursor.getString(cursor.getColumnIndex(BOOTH.PORTRAIT_TEXT));
            String portraitSummary = cursor.getString(cursor.getColumnIndex(BOOTH.PORTRAIT_SUMMARY));
            String textToShow = portraitText;
            // When both values are present, the summary shows while collapsed and the full text
            // while expanded. When only the text is present, it shows without a button. When only
            // the summary is present, or neither value is, an empty string is shown; for example,
            // empty text with summary "S" shows nothing.
            if (!TextUtils.isEmpty(portraitText) && !TextUtils.isEmpty(portraitSummary)) {
                if (!showingFullText) {
                    textToShow = portraitSummary;
                }
                bindReadMoreButton();
            } else if (!TextUtils.isEmpty(portraitSummary) || TextUtils.isEmpty(portraitText)) {
                textToShow = "";
            }
            showPortraitText(textToShow);

            loadPortraitImage();
        }
        return portraitView;
    }

    @Override
    public void onClick(View v) {
        showingFullText = !showingFullText;
        MainUtils.notifyAdapters(context,
                Arrays.asList(new Object[]{this, detailViewAdapter}));

        // The context must be an Activity whose layout contains detail_view_list.
        DetailViewFloatingGroupExpandableListView listView = (DetailViewFloatingGroupExpandableListView) ((Activity) context).findViewById(R.id.detail_view_list);
        if (!showingFullText) {
            // Collapsing shrinks the row, so the list scrolls back to this section's group.
            // groupPosition is 0 unless setGroupPosition was called.
            listView.setSelectedGroup(groupPosition);
        }
    }

    public void setGroupPosition(int groupPosition) {
        this.groupPosition = groupPosition;
    }

    private void showPortraitText(String portraitText) {
        TextView textView = (TextView) this.portraitView.findViewById(R.id.portrait_text);
        textView.setVisibility(View.VISIBLE);
        textView.setLinksClickable(true);
        HtmlUtils.bindHtmlToTextView(context, portraitText, textView);
    }

    private void loadPortraitImage() {
        final View portraitView = this.portraitView;
        if (portraitView == null) {
            return;
        }
        ImageView imageView = (ImageView) portraitView.findViewById(R.id.portrait_image);
        // The image is hidden first so that a row without a URL shows no image. The cursor is read
        // at its current position, which getView has already moved to the first row.
        imageView.setVisibility(View.GONE);
        String imageUrl = getCursor().getString(getCursor().getColumnIndex(BOOTH.PORTRAIT_IMAGE_FULL_URL));
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        ImageUtils.loadImage(context, imageUrl, null, imageView);
        imageView.requestLayout();
    }

    private void bindReadMoreButton() {
        ReadMoreButton readMore = (ReadMoreButton) portraitView.findViewById(R.id.read_more);
        readMore.setOnClickListener(this);
        readMore.setVisibility(View.VISIBLE);
        // Matches the button's expanded or collapsed look to the text being shown.
        if (showingFullText) {
            readMore.setContentExpanded();
        } else {
            readMore.setContentCollapsed();
        }
    }
}
