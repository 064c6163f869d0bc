/*
 * Feeds an expandable list with one group per card adapter, each wrapping a cursor adapter that
 * describes one detail section. Callers register cursor adapters under numeric positions. A
 * position map holds them, and a Vector mirrors that map in ascending position order; every group
 * and child lookup indexes into the Vector. Group headers are built by DetailViewSectionManager
 * from the wrapped adapter's section and title, while the children are the card adapter's items.
 */
package com.sollezo.scan.detail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.sollezo.adapters.MegCardViewAdapter;
import com.sollezo.adapters.MegCursorAdapter;
import com.sollezo.detailview.DetailViewActionListenerManager;
import com.sollezo.detailview.DetailViewSectionManager;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.utils.MainUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class ScanDetailViewAdapter extends BaseExpandableListAdapter {

	private Context context;
	private Vector<MegCardViewAdapter> cardAdapters;
	/**
	 * The source of truth for ordering: at most one card adapter per caller-chosen position, so
	 * positions need not be contiguous.
	 */
	private HashMap<Integer, MegCardViewAdapter> cardAdaptersByPosition;
	private DetailViewActionListenerManager actionListenerManager;

	ScanDetailViewAdapter(Context context) {
		super();
		this.context = context;
		this.cardAdapters = new Vector<MegCardViewAdapter>();
		this.cardAdaptersByPosition = new HashMap<Integer, MegCardViewAdapter>();
	}

	@Override
	public int getGroupCount() {
		return cardAdapters.size();
	}

	public int getChildrenCount(int groupPosition) {
		return cardAdapters.get(groupPosition).getCount();
	}

	@Override
	public MegCursorAdapter getGroup(int groupPosition) {
		return cardAdapters.get(groupPosition).getMegCursorAdapter();
	}

	public Object getChild(int groupPosition, int childPosition) {
		return cardAdapters.get(groupPosition).getItem(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// XXX can this cause collisions?
		return Integer.parseInt("" + groupPosition + childPosition);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A fresh header is inflated on every call, and convertView is not reused.
		View groupView = View.inflate(parent.getContext(), DetailViewSectionManager.getGroupLayout(), null);
		String sectionTitle = getSectionTitle(groupPosition);
		String section = getSection(groupPosition);
		return DetailViewSectionManager.getGroupView(context, groupView, section, sectionTitle, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Passing null as convertView makes the card adapter build a new child view each time.
		return cardAdapters.get(groupPosition).getView(childPosition, null, null);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return DetailViewSectionManager.isChildSelectable(this.cardAdapters.get(groupPosition).getMegCursorAdapter().getDetailSection());
	}



	/**
	 * The listener manager is handed over at this point, so setActionListenerManager must be
	 * called first. Adapters added earlier keep whatever manager was current when they were added.
	 */
	void putAdapter(int position, MegCursorAdapter adapter) {
		adapter.setOnClickListenersManager(this.actionListenerManager);
		MegCardViewAdapter cardAdapter = new MegCardViewAdapter(this.context, adapter);
		cardAdapter.setOnClickListenersManager(this.actionListenerManager);
		// Putting to an existing position replaces its card adapter, and the rebuild below then
		// drops the old one from the list.
		this.cardAdaptersByPosition.put(position, cardAdapter);
		// rebuild the list ordered by position
		TreeMap<Integer, MegCardViewAdapter> orderedAdapters = new TreeMap<Integer, MegCardViewAdapter>(cardAdaptersByPosition);
		this.cardAdapters.clear();
		for (Map.Entry<Integer, MegCardViewAdapter> entry : orderedAdapters.entrySet()) {
			this.cardAdapters.add(entry.getValue());
		}
		// Both the new cursor adapter and this adapter are notified, so the list redraws with the
		// new group.
		MainUtils.notifyAdapters(this.context, Arrays.asList(new Object[]{adapter, this}));
	}

	/**
	 * The card at this position leaves both the position map and the displayed list.
	 */
	void removeAdapter(int position) {
		MegCardViewAdapter removed = this.cardAdaptersByPosition.remove(position);
		if (removed != null) {
			// The Vector entry is found by identity, because the group index generally differs
			// from the position key.
			this.cardAdapters.remove(removed);
			MainUtils.notifyAdapters(this.context, Arrays.asList(new Object[]{this}));
		}
	}

	public void setScan(String scanId) {
		if (scanId == null) {
			return;
		}
		ScansQueries scansQueries = ScansQueries.getInstance(context);
		// The fetched scan only acts as an existence check. An unknown id, like a null one,
		// returns without notifying.
		if (scansQueries.retrieveScanWithDetails(scanId) == null) {
			return;
		}
		MainUtils.notifyAdapters(context, Arrays.asList(new Object[]{this}));
	}

	void clearAdapters() {
		cardAdaptersByPosition.clear();
	}

	private String getSectionTitle(int groupPosition) {
		MegCursorAdapter megCursorAdapter = this.cardAdapters.get(groupPosition).getMegCursorAdapter();
		return megCursorAdapter.getDetailSectionTitle();
	}

	private String getSection(int groupPosition) {
		MegCursorAdapter megCursorAdapter = this.cardAdapters.get(groupPosition).getMegCursorAdapter();
		return megCursorAdapter.getDetailSection();
	}

	void setActionListenerManager(DetailViewActionListenerManager actionListenerManager) {
		// Affects only adapters passed to putAdapter after this call.
		this.actionListenerManager = actionListenerManager;
	}
}
