/*
 * Shows availability as an expandable list whose groups are section adapters kept in key order.
 * Group 0 is a header-only group, and each later group is a titled section whose children come
 * from that section adapter. setSection stores a section under an integer key, rebuilds the
 * ordered group list from the keyed store and notifies both adapters, so sections must be
 * registered through it before the list can show them. Group views are inflated again on every
 * call instead of being recycled.
 */
package com.sollezo.nativenetworking.availability;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.MainUtils;

import java.util.Arrays;
import java.util.Vector;

public class MeetingsAvailabilityAdapter extends BaseExpandableListAdapter {

    /**
     * Keyed store of sections. SparseArray keeps its keys in ascending order, so its values give
     * the group order, and putting a section under a repeated key replaces the earlier one.
     */
    private SparseArray<MeetingsAvailabilityGridViewSectionAdapter> sectionAdapters = new SparseArray<>();
    private Context context;
    /**
     * Positional copy of the values in sectionAdapters, rebuilt by setSection; every group-level
     * lookup indexes into this list.
     */
    private Vector<MeetingsAvailabilityGridViewSectionAdapter> sections;

    MeetingsAvailabilityAdapter(Context context){
        this.context = context;
        sections = new Vector<>();
    }


    @Override
    public int getGroupCount() {
        return sections.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return sections.get(groupPosition).getCount();
    }

    @Override
    public MeetingsAvailabilityGridViewSectionAdapter getGroup(int groupPosition) {
        return sections.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return sections.get(groupPosition).getItem(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Builds the id by joining the decimal digits of both positions: group 2, child 5 gives
        // the string "25" and so the id 25.
        return Integer.parseInt(groupPosition + "" + childPosition);
    }

    @Override
    public boolean hasStableIds() {
        // The ids are derived from positions, so they are declared unstable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // A new group view is inflated on each call and convertView is ignored, so every header
        // reflects the current visibility and shading settings.
        View groupView = View.inflate(parent.getContext(), R.layout.detail_view_group_expandable, null);
        RelativeLayout layoutGroupContainer = (RelativeLayout) groupView.findViewById(R.id.layoutGroup);
        TextView groupTitle = (TextView) groupView.findViewById(R.id.txt_vw_group_title);
        ImageView groupSeparator = (ImageView) groupView.findViewById(R.id.img_vw_group_separator);

        // Group 0 gets a view with its container, title and separator all hidden, so the header
        // group shows no visible group row.
        if (!isDataGroup(groupPosition)) {
            layoutGroupContainer.setVisibility(View.GONE);
            groupTitle.setVisibility(View.GONE);
            groupSeparator.setVisibility(View.GONE);
        } else {

            // The background is fully opaque unless section shading is on. With shading, the alpha
            // comes from ColorUtils for this group position, and the separator line is hidden
            // instead of shown.
            int groupTextBackgroundAlpha = 255;

            if (CurrentEventConfigurationProvider.isSectionHeaderShadingEnabled()) {
                groupTextBackgroundAlpha = ColorUtils.getGroupBackgroundAlpha(groupPosition, 1);
                groupSeparator.setVisibility(View.GONE);
            } else {
                groupSeparator.setVisibility(View.VISIBLE);
            }

            layoutGroupContainer.setBackground(ColorUtils.getGroupBackground(groupTextBackgroundAlpha));
            groupTitle.setText(sections.get(groupPosition).getTitle());
            groupTitle.setTextColor(parent.getContext().getResources().getColor(android.R.color.white));
        }

        return groupView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {


        // The child of group 0 is the fixed two-line header with localized texts. Other groups
        // delegate to their section adapter and pass no convertView, so no recycled view is
        // offered to it.
        if (groupPosition == 0) {

            View mainView = View.inflate(context, R.layout.nn_meetings_availability_header_layout, null);
            TextView textView = (TextView) mainView.findViewById(R.id.txtAvailabilityTop);
            textView.setText(LocalizationManager.getString("availability_header_row_top"));
            textView = (TextView) mainView.findViewById(R.id.txtAvailabilityBottom);
            textView.setText(LocalizationManager.getString("availability_header_row_bottom"));
            return mainView;

        } else {
            return sections.get(groupPosition).getView(childPosition, null, null);
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Registers or replaces the section under key, then refills sections from the keyed store in
     * ascending key order. For example, registering key 1 and then key 0 still yields groups in
     * the order [0, 1]. Afterwards, both the new section adapter and this adapter are passed to
     * MainUtils.notifyAdapters.
     */
    void setSection(int key,
                    MeetingsAvailabilityGridViewSectionAdapter adapter) {
        sectionAdapters.put(key, adapter);
        sections.clear();

        for (int i = 0; i < sectionAdapters.size(); i++) {
            sections.add(sectionAdapters.valueAt(i));
        }

        MainUtils.notifyAdapters(context, Arrays.asList(adapter, this));
    }

    private boolean isDataGroup(int groupPosition) {
        // Item with index 0 is just header layout padding
        return groupPosition != 0;
    }
}
