/*
 * Shows one section whose single row is a grid of meeting availability cells, tall enough that
 * every grid row is visible without scrolling. getView inflates or reuses the row layout and binds
 * a new MeetingsAvailabilityGridViewAdapter over the availabilities and meetings. It then calls
 * updateGridHeight, which asks computeColumnCount how many cells fit across the screen and turns
 * the inner adapter's item count into a pixel height. The gridView field is shared state, so
 * getView must set it before updateGridHeight reads it. The context has to be an Activity because
 * computeColumnCount casts it to read the window width.
 */
package com.sollezo.nativenetworking.availability;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.sollezo.R;
import com.sollezo.utils.OrientationUtils;

import java.util.ArrayList;

import unnamed.MeetingAvailability;

public class MeetingsAvailabilityGridViewSectionAdapter extends BaseAdapter {

    private final ArrayList<MeetingAvailability> availabilities;
    private Context context;
    private ArrayList<MeetingAvailability> meetings;
    private GridView gridView;
    private String title;

    MeetingsAvailabilityGridViewSectionAdapter(Context c, ArrayList<MeetingAvailability> availabilities, ArrayList<MeetingAvailability> meetings) {
        this.context = c;
        this.availabilities = availabilities;
        // A null meetings list becomes an empty one, so the inner grid adapter always receives a
        // list.
        this.meetings = (meetings == null) ? new ArrayList<>() : meetings;
    }

    @Override
    public int getCount() {
        return 1; //there is only one section
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        View result;
        if (view == null) {
            result = View.inflate(context, R.layout.nn_meetings_availability_gridview_layout, null);
        } else {
            result = view;
        }

        // This is assigned on every call, including for reused views, because updateGridHeight
        // reads the field right after.
        gridView = result.findViewById(R.id.gridView);
        MeetingsAvailabilityGridViewAdapter adapter = new MeetingsAvailabilityGridViewAdapter(context, this.availabilities, meetings);
        gridView.setAdapter(adapter);

        updateGridHeight();
        return result;
    }

    String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    private void updateGridHeight() {
        /* Updates the grid's height so that all of its rows
           can be shown without scrolling
         */

        int columns = computeColumnCount();

        float columnWidth_DP = 48.0f * context.getResources().getDisplayMetrics().density;
        float columnSpacing_DP = 20.0f * context.getResources().getDisplayMetrics().density;
        float gridPadding = 20.0f * context.getResources().getDisplayMetrics().density;
        int rows;

        rows = gridView.getAdapter().getCount();
        // Turns an item count into a row count by rounding up: 7 items over 3 columns gives ceil(7
        // / 3) = 3 rows.
        if(columns != 0)
            rows = (int)Math.ceil((double)rows / (double)columns);

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // Edits the existing layout params in place. At density 2 a cell is 96 px and the padding
        // and spacing are 40 px each, so 3 rows give 3*96 + 2*40 + 5*2*40 = 768 px.
        params.height = Math.round(rows*columnWidth_DP + 2 * gridPadding + (rows+2) * 2 * columnSpacing_DP);
    }

    private int computeColumnCount() {
        /* Helper function
           Returns the amount of columns in the grid
         */

        //Takes into account that the view has a maximum width of half of the screen if orientation is tablet & portrait
        float columnWidth_DP = 100.0f * context.getResources().getDisplayMetrics().density;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        int columns;
        // On a portrait tablet only half the screen width is counted: a 1536 px wide screen at
        // density 2 gives 768 / 200 = 3 columns.
        if(OrientationUtils.INSTANCE.isTablet(context) && !OrientationUtils.INSTANCE.isInLandscapeMode(context))
            width = displaymetrics.widthPixels/2;

        columns = (int) ((width) / (columnWidth_DP));
        // A narrow screen is raised to two columns, for example 360 px at density 2, where 360 /
        // 200 = 1.
        if(columns == 0 || columns == 1)
            columns = 2; //at least two columns

        return columns;
    }
}
