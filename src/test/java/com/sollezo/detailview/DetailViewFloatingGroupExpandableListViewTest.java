/*
 * Builds a 320 by 400 list of three expanded sections of ten 40-pixel rows inside a bare activity,
 * then scrolls it and taps near the top to see whether the tap reaches a floating section header.
 * setUp attaches the adapter and expands every group before the first layout. Every scroll and
 * every tap is followed by layout(), which drains the main looper and measures and lays out the
 * list at its fixed size, so the rows exist where the tap lands.
 */
package com.sollezo.detailview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sollezo.adapters.DetailViewWrapperExpandableListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The detail list's floating group header: while a group's children scroll under the top, its
 * header stays there; a tap on it collapses the group; switched off, nothing floats.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DetailViewFloatingGroupExpandableListViewTest {

    /**
     * With 40-pixel rows the 400-pixel list shows ten rows, and a header with its ten children
     * takes 440.
     */
    private static final int ROW_HEIGHT = 40;

    private DetailViewFloatingGroupExpandableListView listView;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        listView = new DetailViewFloatingGroupExpandableListView(activity);
        listView.setContext(activity);
        // The plain sections adapter is wrapped by DetailViewWrapperExpandableListAdapter before
        // the list gets it.
        listView.setAdapter(new DetailViewWrapperExpandableListAdapter(activity, new SectionsAdapter()));
        listView.setGroupIndicator(null);
        FrameLayout root = new FrameLayout(activity);
        // The list gets a fixed 320 by 400 size, the same numbers layout() measures with.
        root.addView(listView, new FrameLayout.LayoutParams(320, 400));
        activity.setContentView(root);
        // Every section starts expanded, so a collapsed one after a tap can only come from that
        // tap.
        for (int i = 0; i < 3; i++) {
            listView.expandGroup(i);
        }
        layout();
    }

    @Test
    public void theHeaderOfAGroupScrolledUnderTheTopFloatsAndATapCollapsesIt() {
        // The fifth row of the first section at the top: a tap there lands on the section's
        // floating header.
        listView.setSelectionFromTop(listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 4)), 0);
        layout();

        // The point 10,10 lies in the first 40 pixels, where the floating header is drawn.
        tap(10, 10);
        // Section 0 collapsed while section 1 stays open shows the tap reached only the header of
        // the group at the top.
        assertFalse(listView.isGroupExpanded(0));
        assertTrue(listView.isGroupExpanded(1));
    }

    @Test
    public void switchedOffNothingFloats() {
        // With floating off, the fourth row of section 1 is at the top, and a tap on a child row
        // leaves every group expanded.
        listView.setFloatingGroupEnabled(false);
        listView.setSelectionFromTop(listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 3)), 0);
        layout();

        // The tap lands on the row shown at the top, not on a header.
        tap(10, 10);
        assertTrue(listView.isGroupExpanded(1));
    }

    /**
     * A down and an up 50 ms later at one point, dispatched straight to the list, make a tap;
     * layout() then runs any work the up posted.
     */
    private void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        listView.dispatchTouchEvent(down);
        listView.dispatchTouchEvent(up);
        layout();
    }

    private void layout() {
        // Idles before measuring so posted work, such as an expansion or a new selection, has run.
        shadowOf(Looper.getMainLooper()).idle();
        listView.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 320, 400);
        // Idles again for work the layout itself posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Three sections of ten rows. */
    private static class SectionsAdapter extends BaseExpandableListAdapter {
        @Override
        public int getGroupCount() {
            return 3;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 10;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return "Section " + groupPosition;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return "Row " + groupPosition + "." + childPosition;
        }

        /**
         * Group ids are group positions and child ids child positions, so child ids repeat across
         * groups; hasStableIds reports them as stable.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            return row(convertView, parent, (String) getGroup(groupPosition));
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return row(convertView, parent, (String) getChild(groupPosition, childPosition));
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * A recycled TextView is reused when one is given, and fixed-height layout params are set
         * each time, so every group and child row is ROW_HEIGHT tall.
         */
        private static View row(View convertView, ViewGroup parent, String text) {
            TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
            row.setText(text);
            return row;
        }
    }
}
