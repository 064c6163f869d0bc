/*
 * Adapter contract adding a title, setup from ContentValues plus options, and mapping an item
 * index to an inner index and its owning adapter.
 */
package com.sollezo.adapters;

import android.content.ContentValues;
import android.widget.Adapter;

import java.util.Hashtable;

public interface MEGAdapter extends Adapter
{
	public String getTitle();
	public void initFrom(ContentValues contentValues, Hashtable<String, Object> options);
	public int decodeAdapterIndex(int index);
	public MEGAdapter getAdapterWithItemIndex(int index);
	public boolean isEnabled(int position);

}
