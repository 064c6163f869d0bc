/*
 * Shows search results as an expandable list in which each group is one CustomSimpleCursorAdapter
 * and its rows are the children. groups holds only the adapters currently shown, kept in the same
 * order they have in adapters; addGroup and removeGroup change it and notify. Group headers are
 * inflated fresh on every call and titled with the adapter's localized section title plus its row
 * count, and child rows are built by the group's adapter without reuse.
 */
package com.sollezo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.utils.MainUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class SearchAdapter extends BaseExpandableListAdapter{
	/**
	 * The shown groups, a subset of adapters in the same relative order.
	 */
	private Vector<CustomSimpleCursorAdapter> groups;
	private ArrayList<CustomSimpleCursorAdapter> adapters;
    private Context context;

    public SearchAdapter(Context context, ArrayList<CustomSimpleCursorAdapter> adapters) {
        this.context = context;
        this.groups = new Vector<CustomSimpleCursorAdapter>();
        this.adapters = adapters;
    }

    public CustomSimpleCursorAdapter getGroupAdapter(int groupPosition) {
        return (CustomSimpleCursorAdapter) getGroup(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getItem(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Joins the decimal digits of both positions, e.g. group 1 and child 23 give "123" and an
        // id of 123.
        return Integer.parseInt("" + groupPosition + childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A new header is inflated on every call; the passed convertView is never reused.
        convertView = View.inflate(parent.getContext(), R.layout.list_category_expandable, null);
        convertView.findViewById(R.id.list_category_item).setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());

        convertView.setVisibility(View.VISIBLE);

        CustomSimpleCursorAdapter adapter = (CustomSimpleCursorAdapter) getGroup(groupPosition);
        String sectionText = LocalizationManager.getString(adapter.getDetailSectionTitle());
        String formattedTitle = sectionText;
        ((TextView) convertView.findViewById(R.id.group_title)).setVisibility(View.VISIBLE);
        // A title of "Speakers" for a group of 4 rows shows "Speakers (4)".
        formattedTitle += " (" + groups.get(groupPosition).getCount() + ")";
        ((TextView) convertView.findViewById(R.id.group_title)).setText(formattedTitle);
        ((TextView) convertView.findViewById(R.id.group_title)).setTextColor(parent.getContext().getResources().getColor(android.R.color.white));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Passing null for convertView and parent makes the group's adapter build a new row view
        // each time.
        convertView = groups.get(groupPosition).getView(childPosition, null, null);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * An adapter is inserted before the first group that comes after it in adapters, and appended
     * otherwise. With adapters A, B, C, adding C, then A, then B gives A, B,
     * C. The adapter must be in adapters, because indexOf gives -1 and it is then placed first.
     * Adding a group that is already present only notifies and returns its index.
     */
    public int addGroup(CustomSimpleCursorAdapter adapter) {
        if (!groups.contains(adapter)) {
            int index = adapters.indexOf(adapter);
            int position = 0;
            while (position < groups.size() && adapters.indexOf(groups.get(position)) < index) {
                position++;
            }
            if (position >= groups.size()) {
                groups.add(adapter);
            } else {
                groups.insertElementAt(adapter, position);
            }
        }
        MainUtils.notifyAdapters(context, Arrays.asList((Object)adapter, (Object)this));
        // Returns the group's position after any insertion.
        return groups.indexOf(adapter);
    }

    public void removeGroup(CustomSimpleCursorAdapter adapter) {
        // Removing an adapter that is not shown changes nothing but still notifies.
        groups.remove(adapter);
        MainUtils.notifyAdapters(context, Arrays.asList((Object) this));
    }

}
