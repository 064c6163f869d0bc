/*
 * Lays out a detail screen as an expandable list whose groups are card adapters, each wrapping one
 * MegCursorAdapter and stored under a map id. addGroup stores the card and rebuilds the ordered
 * groups list from the SparseArray, so after each add the groups follow ascending id order rather
 * than insertion order. Group views come from DetailViewSectionManager using the inner adapter's
 * section tag and title, while child views and counts come from the card. The listener manager
 * must be set before groups are added, because addGroup hands it to each adapter only at that
 * moment.
 */
package com.sollezo.adapters;

import android.app.Fragment;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.sollezo.detailview.DetailViewActionListenerManager;
import com.sollezo.detailview.DetailViewSectionManager;

import java.util.Vector;

public class DetailViewAdapter extends BaseExpandableListAdapter {

	/**
	 * the adapters
	 */
	private SparseArray<MegCardViewAdapter> cardAdapters;

    /**
     * adapter groups (all data we need for the group layout)
     */
    private Vector<MegCardViewAdapter> groups;

	/**
	 * the listeners manager
	 */
	private DetailViewActionListenerManager listenerManager;

	/**
	 * context
	 */
	Context context;

	/**
	 * Default Constructor
	 *
	 * @param context
	 */
	public DetailViewAdapter(Context context) {
        cardAdapters = new SparseArray<>();
        this.context = context;
        this.groups = new Vector<>();
	}

	@Override
	public int getGroupCount() {
        if (this.groups==null){
            return 0;
        }
        return this.groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
        if (this.groups==null){
            return 0;
        }else
        if (this.groups.size()<=groupPosition){
            return 0;
        }else
        if (this.groups.get(groupPosition)==null){
            return 0;
        }else{
            return this.groups.get(groupPosition).getCount();
        }
	}

	@Override
	public MegCursorAdapter getGroup(int groupPosition) {
        if (this.groups==null){
            return null;
        }
        if (this.groups.size()<=groupPosition){
            return null;
        }
        if (this.groups.get(groupPosition)==null){
            return null;
        }
        // Returns the card's inner MegCursorAdapter, not the card itself, and null when any link
        // along the way is missing.
        if (this.groups.get(groupPosition).getMegCursorAdapter()==null){
            return null;
        }
        return this.groups.get(groupPosition).getMegCursorAdapter();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {

        if (this.groups==null){
            return null;
        }
        if (this.groups.size()<=groupPosition){
            return null;
        }
        if (this.groups.get(groupPosition)==null){
            return null;
        }
        return this.groups.get(groupPosition).getItem(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Joins the two positions as decimal digits, for example group 2, child 5 gives 25.
		return Integer.parseInt("" + groupPosition + "" + childPosition);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		// inflate Layout
		View v = View.inflate(parent.getContext(), DetailViewSectionManager.getGroupLayout(), null);

        // get name and detail tag of every Section
        String sectionTitle=this.getGroupTitle(groupPosition);
        String detailTag=this.getGroupSection(groupPosition);

		// build the group view for its section
        v = DetailViewSectionManager.getGroupView(context, v, detailTag, sectionTitle, parent);
        return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		// An out-of-range or null group gets an empty placeholder View; otherwise the card builds
		// a fresh child with no convertView or parent.
		if (this.groups==null){
            return new View(context);
        }
        if (this.groups.size()<=groupPosition){
            return new View(context);
        }
        if (this.groups.get(groupPosition)==null){
            return new View(context);
        }
        return this.groups.get(groupPosition).getView(childPosition,null,null);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		// Selectability is decided per section tag, and a group without a tag has no selectable
		// children.
		String detailTag = getGroupSection(groupPosition);

		if (detailTag==null){
            return false;
        }

		boolean isSelectable = DetailViewSectionManager.isChildSelectable(detailTag);

		return isSelectable;
	}

	public int addGroup(int mapId, MegCursorAdapter adapter, Fragment fragment) {
        // The manager current at this call is copied into both adapters; setting a new manager
        // later does not reach cards already added.
        adapter.setOnClickListenersManager(listenerManager);

        MegCardViewAdapter cardAdapter = new MegCardViewAdapter(context, adapter);
        cardAdapter.setOnClickListenersManager(this.listenerManager);
        cardAdapter.setFragment(fragment);
        // SparseArray.append falls back to a replacing put when the id already exists, so
        // re-adding an id swaps its card.
        cardAdapters.append(mapId, cardAdapter);

        if (groups==null){
            groups = new Vector<>();
        }
        // groups is rebuilt in ascending key order and the new card's index returned. For example,
        // with ids 3 and 7 present, adding 5 gives the order 3, 5, 7 and returns 1.
        groups.clear();

        int positionInList=0;
        for (int cc=0;cc<cardAdapters.size();cc++){
            int currentKey=cardAdapters.keyAt(cc);
            groups.add( cardAdapters.get(currentKey));
            if(mapId==currentKey){
                positionInList=groups.size()-1;
            }
        }

        return positionInList;
	}

    /**
     * removes an element from the list of adapters
     *
     * @param mapId
     */
    public void removeGroup(int mapId) {
        // Changes cardAdapters and drops the same card from groups.
        MegCardViewAdapter removed = this.cardAdapters.get(mapId);
        this.cardAdapters.remove(mapId);
        // An unknown id leaves both collections unchanged.
        if (removed != null && this.groups != null) {
            this.groups.remove(removed);
        }
    }

    public void clearAllChildAdapters(){
        // Only the map is cleared; groups keeps its cards until the next addGroup rebuilds it from
        // the map.
        this.cardAdapters.clear();
    }

	/**
	 * add listenerManager instance
	 *
	 * @param listenerManager
	 *            the listener manager
	 */
	public void setOnClickListenersManager(DetailViewActionListenerManager listenerManager) {

		this.listenerManager = listenerManager;
	}

    /**
     * Same bounds checks as getGroup; returns null when the position or inner adapter is missing.
     */
    private String getGroupTitle(int groupPosition){

        if (this.groups==null){
            return null;
        }
        if (this.groups.size()<=groupPosition){
            return null;
        }
        if (this.groups.get(groupPosition)==null){
            return null;
        }
        if (this.groups.get(groupPosition).getMegCursorAdapter()==null){
            return null;
        }
        return this.groups.get(groupPosition).getMegCursorAdapter().getDetailSectionTitle();

    }

    /**
     * Supplies the section tag that drives both getGroupView and isChildSelectable.
     */
    private String getGroupSection(int groupPosition){
        if (this.groups==null){
            return null;
        }
        if (this.groups.size()<=groupPosition){
            return null;
        }
        if (this.groups.get(groupPosition)==null){
            return null;
        }
        if (this.groups.get(groupPosition).getMegCursorAdapter()==null){
            return null;
        }
        return this.groups.get(groupPosition).getMegCursorAdapter().getDetailSection();
    }
}
