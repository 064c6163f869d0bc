/*
 * Shows one button that opens a survey, voting, question or rating link taken from the first
 * cursor row. setEntityColumn picks which link column the button stands for; it becomes the
 * button's tag and its localized label. getView copies the first row into values, and onClick
 * reads the tagged column from that copy, logs the navigation and hands a Meglink to
 * FragmentLauncher. setEntityColumn must be called before getView, because the label lookup calls
 * a method on that value.
 */
package com.sollezo.detailview.sections;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.widget.MegTextView;

public class SurveySectionAdapter extends MegCursorAdapter implements View.OnClickListener {

    Context context;
    int layoutResId;

    private boolean showAsSubFragment;
    private String entityColumn;
    /**
     * Snapshot of the first cursor row, replaced on each getView; onClick reads only from this
     * copy.
     */
    private ContentValues values;
    /**
     * Zero means no icon.
     */
    private int imageId;

    public SurveySectionAdapter(Context context, int layoutResId, Cursor c, String[] from, int[] to, int flags) {
        super(context, layoutResId, c, from, to, flags);
        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public int getCount() {

        Cursor cursor = getCursor();

        // One row when the cursor has data, otherwise none.
        if (cursor != null && cursor.getCount() > 0) {
            return 1;
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        View view = View.inflate(context, layoutResId, null);

        Cursor cursor = getCursor();

        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {

            if (cursor.moveToFirst()) {

                // The copy lets onClick work from the row's values without depending on the
                // cursor's current state.
                values = new ContentValues();

                DatabaseUtils.copyCursorToContentValues(cursor, values);

                bindButton(view);
            }
        }

        return view;

    }

    @Override
    public void onClick(View v) {

        String dialogButtonTag = (String) v.getTag();

        // Nothing happens for an untagged view or before any row has been copied.
        if (dialogButtonTag == null) {
            return;
        }
        if (values == null) {
            return;
        }

        String label = null;
        String link = null;

        // The tag is matched against the four link columns ignoring case; each match sets the log
        // label and reads that column's link.
        if (dialogButtonTag.equalsIgnoreCase(EntityColumns.SURVEY_LINK)) {
            label = "open_survey_link";
            link = values.getAsString(EntityColumns.SURVEY_LINK);
        } else if (dialogButtonTag.equalsIgnoreCase(EntityColumns.VOTING_LINK)) {
            label = "open_voting_link";
            link = values.getAsString(EntityColumns.VOTING_LINK);
        } else if (dialogButtonTag.equalsIgnoreCase(EntityColumns.QUESTION_LINK)) {
            label = "open_question_link";
            link = values.getAsString(EntityColumns.QUESTION_LINK);
        } else if (dialogButtonTag.equalsIgnoreCase(EntityColumns.RATING_LINK)) {
            label = "open_rating_link";
            link = values.getAsString(EntityColumns.RATING_LINK);
        }

        // log url
        LoggingUtils.logEvent(context, null, "navigation", label, link);

        Meglink meglink = new Meglink(link);
        // The link opens full screen unless the adapter is set to show it as a sub-fragment.
        meglink.setShowAsFullScreen(!showAsSubFragment);

        // The context must be an Activity for this cast.
        FragmentLauncher.handleMeglink((Activity) context, meglink);
    }

    public void setEntityColumn(String dialogButtonTag) {
        this.entityColumn = dialogButtonTag;
    }

    public void setImageID(int id) {
        this.imageId = id;
    }

    private String localizeLabel(String buttonLabel) {

        // QUESTION_LINK uses the "ask_a_question" string; every other column name is used directly
        // as the localization key.
        if (buttonLabel.equalsIgnoreCase(EntityColumns.QUESTION_LINK)) {
            return LocalizationManager.getString("ask_a_question");
        }

        return LocalizationManager.getString(buttonLabel);
    }

    private void bindButton(View itemView) {

        int color = CurrentEventConfigurationProvider.getEventPrimaryColor();

        View buttonItem = itemView.findViewById(R.id.button_layout);

        // The tag is how onClick knows which link column this button stands for.
        buttonItem.setTag(entityColumn);

        buttonItem.setOnClickListener(this);

        buttonItem.setVisibility(View.VISIBLE);

        ImageView image = (ImageView) itemView.findViewById(R.id.button_icon);
        image.setVisibility(View.GONE);

        // The icon stays hidden for imageId 0. Otherwise it shows the resource tinted with the
        // event's primary color, the same color as the label text.
        if (imageId != 0) {
            image.setVisibility(View.VISIBLE);
            image.setImageResource(imageId);
            image.setColorFilter(color);
        }

        MegTextView textView = (MegTextView) buttonItem.findViewById(R.id.button_text);
        String buttonText1 = localizeLabel(entityColumn);

        textView.setText(buttonText1);
        textView.setTextColor(color);
    }

    /**
     * @return the showAsSubFragment
     */
    public boolean isShowAsSubFragment() {
        return showAsSubFragment;
    }

    /**
     * @param showAsSubFragment
     *            the showAsSubFragment to set
     */
    public void setShowAsSubFragment(boolean showAsSubFragment) {
        this.showAsSubFragment = showAsSubFragment;
    }

}
