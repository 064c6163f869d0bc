/*
 * ArrayAdapter that meets the MEGAdapter contract trivially: initFrom does nothing, getTitle
 * returns null, each index maps to itself and this adapter owns every item. It also keeps a
 * selected position that only its setter and getter touch.
 */
package com.sollezo.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Hashtable;

public class MEGArrayAdapter<T> extends ArrayAdapter<T> implements MEGAdapter
{
	/**
	 * Starts at 0, so the first item counts as selected until setSelectedPosition is called.
	 */
	int selectedPosition = 0;
	public MEGArrayAdapter(Context context, int resource,
			int textViewResourceId, ArrayList<T> objects)
	{
		super(context, resource, textViewResourceId, objects);
	}

	public MEGArrayAdapter(Context context, int resource,
			int textViewResourceId, T[] objects)
	{
		super(context, resource, textViewResourceId, objects);
	}

	@Override
	public void initFrom(ContentValues contentValues,
			Hashtable<String, Object> options)
	{

	}
	
	public void setSelectedPosition(int position)
	{
		selectedPosition = position;
	}
	
	public int getSelectedPosition()
	{
		return selectedPosition;
	}

	public int decodeAdapterIndex(int index)
	{
		return index;
	}

	public MEGAdapter getAdapterWithItemIndex(int index)
	{
		return this;
	}

	@Override
	public String getTitle()
	{
		return null;
	}
}
