/*
 * Joins several child adapters into one list, one after another: a list position is mapped to a
 * child by subtracting the counts of the children before it, and item, view, enabled-state and
 * nested-adapter lookups are passed on with that local position. Each built view is tagged with
 * its child's index so a recycled view is only reused by the child that built it. After a row is
 * built, a banner image may be shown in it at a configured or measured interval, and clicking the
 * banner opens the configured link. Edit mode and selection calls go only to children that are
 * CustomSimpleCursorAdapter.
 */
package com.sollezo.adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.sollezo.R;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.MainUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

public class MultiAdapter extends MEGBaseAdapter implements View.OnClickListener{
	private ArrayList<MEGAdapter> adapters;
	private Context context;
	private boolean adViewEnabled = false;
	private boolean editStateEnabled = false;
	private AdapterView<?> listView;
	/**
	 * Distinct row counts measured by computeAdFrequency, sorted after each addition so the
	 * largest is always the last element.
	 */
	private ArrayList<Integer> visiblePositions;
	
	public MultiAdapter(Context context){
		adapters = new ArrayList<MEGAdapter>();
		this.context = context;
		
		visiblePositions = new ArrayList<Integer>();
	}
	
	public void addAdapter(MEGAdapter adapter){
		adapters.add(adapter);
		// Notifies after adding so the list redraws with the new total count.
		MainUtils.notifyAdapters(context, Arrays.asList((Object)this));
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public MEGAdapter getAdapter(int index){
		return adapters.get(index);
	}
	
	public ArrayList<MEGAdapter> getAdapters(){
		// Returns the live list, so adapters added through it skip the notification that
		// addAdapter sends.
		return adapters;
	}
	
	@Override
	public int getCount() {
		// Total rows is the sum of the children's counts, e.g. children with 3 and 5 rows give 8.
		int count = 0;
		for (Adapter adapter : adapters) {
			count += adapter.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int offset = 0;
		for (Adapter adapter : adapters) {
			// With children of 3 and 5 rows, position 4 fails the first check (4 < 3), the offset
			// becomes 3, and it matches the second child (4 < 8) as its item 1. A position at or
			// past the total returns null.
			if(position < adapter.getCount() + offset){
				return adapter.getItem(position - offset);
			}
			offset += adapter.getCount();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = null;
		int offset = 0;
		int i = 0;
		for (Adapter adapter : adapters) {
			if(position < adapter.getCount() + offset){
				if(convertView != null){
					// The R.id.value tag holds the index of the child that built the view; if it
					// is missing or belongs to another child, the view is dropped so this child
					// builds a fresh one instead of reusing a layout it did not create.
					Object oAdapterIndex = convertView.getTag(R.id.value);
					if(oAdapterIndex == null || ((Integer)oAdapterIndex).intValue() != i){
						convertView = null;
					}
				}
				
				int internalPos =  position - offset;
				result = adapter.getView(internalPos, convertView, parent);
				// Tagged on every build so the recycling check above can compare the next time
				// this view comes back.
				result.setTag(R.id.value, i);

				// Banner errors are caught so the row is still returned.
				try {
					updateAdView(result, internalPos);
				} catch (Exception e) {
					e.printStackTrace();	
				}
				return result;
			}
			offset += adapter.getCount();
			i++;
		}
		// Reached only when the position is past the total count, so the result is null.
		return result;
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		
		if(adapters == null){
			return;
		}
		
		// The observer is registered on every child so a change in any child reaches the list
		// directly; the base class keeps it for notifications raised by this adapter itself.
		for(MEGAdapter adapter : adapters){
			adapter.registerDataSetObserver(observer);
		}
		super.registerDataSetObserver(observer);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if(adapters == null){
			return;
		}
		
		for(MEGAdapter adapter : adapters){
			adapter.unregisterDataSetObserver(observer);
		}
		super.unregisterDataSetObserver(observer);
	}
	
	@Override
	public boolean isEnabled(int position) {
		int offset = 0;
		for (MEGAdapter adapter : adapters) {
			if(position < adapter.getCount() + offset){
				return adapter.isEnabled(position - offset);
			}
			offset += adapter.getCount();
		}
		// Out-of-range positions fall back to the base class answer.
		return super.isEnabled(position);
	}
	
	@Override
	public void initFrom(ContentValues data, Hashtable<String, Object> params) {
		super.initFrom(data, params);
		for(MEGAdapter adapter : adapters){
			adapter.initFrom(data, params);
		}
	}
	
	@Override
	public MEGAdapter getAdapterWithItemIndex(int index) {
		int offset = 0;
		for(MEGAdapter adapter : adapters){
			if(index < offset + adapter.getCount()){
				// Passes the local index to the child, so a child that itself combines adapters
				// can resolve it further.
				return adapter.getAdapterWithItemIndex(index - offset);
			}
			offset += adapter.getCount();
		}
		return null;
	}
	
	@Override
	public int decodeAdapterIndex(int index) {
		int offset = 0;
		for(MEGAdapter adapter : adapters){
			if(index < offset + adapter.getCount()){
				return adapter.decodeAdapterIndex(index - offset);
			}
			offset += adapter.getCount();
		}
		// An out-of-range index is returned unchanged.
		return index;
	}
	
	@Override
	public void onClick(View v) {
		
		// With no link configured, a click on the banner does nothing.
		if(TextUtils.isEmpty(CurrentEventConfigurationProvider.getTableBannerAdsLink()))
			return;
		
		LoggingUtils.logEvent(context, null, "ads", "open_table_banner_link", CurrentEventConfigurationProvider.getTableBannerAdsLink());
		
		Meglink link = new Meglink(CurrentEventConfigurationProvider.getTableBannerAdsLink());
		// The context must be an Activity here, or the cast fails.
		FragmentLauncher.handleMeglink((Activity) context, link);
	}
	
	public void setAdViewEnabled(boolean adViewEnabled) {
		this.adViewEnabled = adViewEnabled;
	}
	
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	private void updateAdView(View convertView, int currentFetchedItemPosition){
		
		// Rows whose layout has no divider have no banner slot and are left as they are.
		View line = convertView.findViewById(R.id.adViewDivider);
		if(line == null)
			return;
		
		// Hidden first because a recycled view may still show the banner from the row it last
		// held.
		line.setVisibility(View.GONE);
		ImageView adView = (ImageView) convertView.findViewById(R.id.adView);
		adView.setVisibility(View.GONE);
		
		if(!this.adViewEnabled){
			return;
		}
		
		if(listView == null)
			return;
		
		int visibleItems = listView.getChildCount();
		// No banner before the list has laid out children, and never at local position 0.
		if(visibleItems <= 0 || currentFetchedItemPosition <= 0)
			return;
		
		int frequency = CurrentEventConfigurationProvider.getTableBannerAdsFrequency();
		// A configured value of -1 means no fixed interval, so one is measured from the visible
		// rows.
		if(frequency == -1) 
			frequency = computeAdFrequency();
		if(frequency == -1)
			return;
		
		// The banner appears only when the list has more rows than fit on screen.
		if(visibleItems < listView.getCount()){
			// The position is local to the child; with a frequency of 7, rows 6, 13 and 20 of each
			// child show the banner.
			if( (currentFetchedItemPosition + 1) % frequency == 0){
				line.setVisibility(View.VISIBLE);
				adView.setVisibility(View.VISIBLE);
				adView.setImageBitmap(CurrentEventConfigurationProvider.getTableBannerAdsImage());
				adView.setOnClickListener(this);
			}
		}
	}
	
	/*
	 * Compute how many items are displayed on a page and then the ads is displayed. 
	 */
	private int computeAdFrequency(){
		if(listView == null){
			return -1;
		}
		
		if(visiblePositions == null){
			visiblePositions = new ArrayList<Integer>();
		}
		
		int countItems = listView.getCount();
		if(countItems == 0)
			return -1;
		
		int currentLastVisibleItem = listView.getLastVisiblePosition();
		if(currentLastVisibleItem == -1){
			return -1;
		}
		// One less than the number of visible rows, e.g. first visible 10 and last 19 give 10 rows
		// and a value of 9.
		int value = currentLastVisibleItem - listView.getFirstVisiblePosition() + 1;
		value--;
		
		if(!visiblePositions.contains(value))
			visiblePositions.add(value);
		Collections.sort(visiblePositions);
		if(visiblePositions.size() < 1){
			return -1;
		}
		
		int lastValue = visiblePositions.get(visiblePositions.size() - 1);
		// The result is never below 7: a largest measurement of 5 gives 7, one of 12 gives 12.
		// Measurements are only added, so the result never shrinks.
		if(lastValue <= 7){
			return 7;
		}else{
			return lastValue;
		}
	}
	
	public boolean isEditStateEnabled() {
		return editStateEnabled;
	}
	
	public void setEditStateEnabled(boolean editStateEnabled) {
		this.editStateEnabled = editStateEnabled;
		
		if(adapters == null){
			return;
		}
		
		for (Adapter adapter : adapters) {
			// Only CustomSimpleCursorAdapter children have an edit mode; other children are
			// skipped.
			if(adapter instanceof CustomSimpleCursorAdapter){
				((CustomSimpleCursorAdapter) adapter).setEditMode(editStateEnabled);
			}
		}
	}
	
	public boolean toggleSelectedItem(String key){
		
		if(adapters == null){
			return false;
		}
		
		boolean returnValue = false;
		for (Adapter adapter : adapters) {
			if(adapter instanceof CustomSimpleCursorAdapter){
				// Each matching child overwrites the result, so the value returned is the last
				// such child's answer.
				returnValue = ((CustomSimpleCursorAdapter) adapter).toggleSelectedItem(key);
			}
		}
		
		// Notifies so the changed selection is redrawn.
		MainUtils.notifyAdapters(context, Arrays.asList((Object)this));
		
		return returnValue;
	}
	
	/**
	 * Clears only the selection marks in the children and sends no notification.
	 */
	public void removeSelectedItems(){
		
		if(adapters == null){
			return;
		}
		
		for (Adapter adapter : adapters) {
			if(adapter instanceof CustomSimpleCursorAdapter){
				((CustomSimpleCursorAdapter) adapter).clearSelectedItems();
			}
		}
	}
	
	public ArrayList<String> getSelectedUuidItems(){
		
		ArrayList<String> returnValue = new ArrayList<String>();
		if(adapters == null){
			return returnValue;
		}
		
		for (Adapter adapter : adapters) {
			if(adapter instanceof CustomSimpleCursorAdapter){
				for(String value : ((CustomSimpleCursorAdapter)adapter).getSelectedItems()){
					// A key selected in several children is added once, in the order the children
					// appear.
					if(returnValue.contains(value))
						continue;
					returnValue.add(value);
				}
			}
		}
		
		return returnValue;
	}

}
