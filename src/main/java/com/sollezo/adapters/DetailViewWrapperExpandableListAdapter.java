/*
 * Wraps another ExpandableListAdapter and forwards data, ids and most views to it, while keeping
 * its own record of which groups are expanded. Group views are passed through after any visibility
 * change marked on the recycled view is undone. Child views are built by the wrapped adapter, with
 * an empty View used when it is absent or throws. Observers are registered on both this adapter
 * and the wrapped one, so change notifications from either side reach the list.
 */
package com.sollezo.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;

import com.sollezo.R;

public class DetailViewWrapperExpandableListAdapter
        extends BaseExpandableListAdapter
{
	Context context;
	/**
	 * Expanded state per group position. It is written by onGroupExpanded, onGroupCollapsed and
	 * every getGroupView call, and read by isGroupExpanded.
	 */
	private final SparseBooleanArray expandedGroups = new SparseBooleanArray();
	private final ExpandableListAdapter wrappedAdapter;

	public DetailViewWrapperExpandableListAdapter(Context context,
			ExpandableListAdapter wrappedAdapter)
	{
		this.wrappedAdapter = wrappedAdapter;
		this.context = context;
	}

	/**
	 * The observer is added to both adapters so that notifyDataSetChanged on the wrapped adapter
	 * also reaches the list; unregisterDataSetObserver mirrors this on both sides.
	 */
	public void registerDataSetObserver(DataSetObserver observer)
	{
		super.registerDataSetObserver(observer);
		if (wrappedAdapter != null)
			wrappedAdapter.registerDataSetObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		super.unregisterDataSetObserver(observer);
		if (wrappedAdapter != null)
			wrappedAdapter.unregisterDataSetObserver(observer);
	}

	public boolean areAllItemsEnabled()
	{
		return wrappedAdapter.areAllItemsEnabled();
	}

	public int getChildTypeCount()
	{
		return 1;
	}

	public int getGroupType(int groupPosition)
	{
		return 1;
	}

	/**
	 * The local record is updated before forwarding, so isGroupExpanded already matches once the
	 * wrapped adapter reacts.
	 */
	public void onGroupCollapsed(int groupPosition)
	{
		expandedGroups.put(groupPosition, false);
		wrappedAdapter.onGroupCollapsed(groupPosition);
	}

	public void onGroupExpanded(int groupPosition)
	{
		expandedGroups.put(groupPosition, true);
		wrappedAdapter.onGroupExpanded(groupPosition);
	}

	public long getCombinedChildId(long groupId, long childId)
	{
		return wrappedAdapter.getCombinedChildId(groupId, childId);
	}

	public long getCombinedGroupId(long groupId)
	{
		return wrappedAdapter.getCombinedGroupId(groupId);
	}

	@Override
	public boolean isEmpty()
	{
		return wrappedAdapter.isEmpty();
	}

	public int getGroupCount()
	{
		return wrappedAdapter.getGroupCount();
	}

	public int getChildrenCount(int groupPosition)
	{
		return wrappedAdapter.getChildrenCount(groupPosition);
	}

	public Object getGroup(int groupPosition)
	{
		return wrappedAdapter.getGroup(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition)
	{
		return wrappedAdapter.getChild(groupPosition, childPosition);
	}

	public long getGroupId(int groupPosition)
	{
		return wrappedAdapter.getGroupId(groupPosition);
	}

	public long getChildId(int groupPosition, int childPosition)
	{
		return wrappedAdapter.getChildId(groupPosition, childPosition);
	}

	public boolean hasStableIds()
	{
		return wrappedAdapter.hasStableIds();
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent)
	{

		// A recycled group view may carry a Boolean true tag saying its visibility was changed. It
		// is made visible again and the tag is cleared before reuse, so a row hidden at one
		// position does not stay hidden at another.
		if (convertView != null)
		{
			Object tag = convertView
					.getTag(R.id.detail_view_expandable_group_tag_changed_visibility);
			if (tag instanceof Boolean && ((Boolean) tag == true))
			{
				convertView.setVisibility(View.VISIBLE);
			}
			convertView.setTag(
					R.id.detail_view_expandable_group_tag_changed_visibility,
					null);
		}

		// Refreshed from the list's own isExpanded on every bind, which keeps the record in step
		// even without expand or collapse callbacks.
		expandedGroups.put(groupPosition, isExpanded);
		return wrappedAdapter.getGroupView(groupPosition, isExpanded,
				convertView, parent);
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent)
	{
		if (wrappedAdapter != null)
		{
			// A failure in the wrapped adapter is logged and replaced by an empty View, so the
			// list always receives a non-null child view.
			try
			{
				return wrappedAdapter.getChildView(groupPosition,
						childPosition, isLastChild, convertView, parent);
			} catch (Exception e)
			{
				Log.e(DetailViewWrapperExpandableListAdapter.class.getSimpleName(),
						"Wrapped adapter failed to build child view", e);
			} 
			return new View(context);
		}
		return new View(context);
	}

	public int getChildType(int groupPosition, int childPosition)
	{
		return -1;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return wrappedAdapter.isChildSelectable(groupPosition, childPosition);
	}

	public boolean isGroupExpanded(int groupPosition)
	{
		// SparseBooleanArray returns false for keys it never stored, so groups that were never
		// bound or toggled count as collapsed.
		return this.expandedGroups.get(groupPosition);
	}

}
