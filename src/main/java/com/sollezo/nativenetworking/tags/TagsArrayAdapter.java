/*
 * List adapter for tags that keeps its own reference to the list it was built with, so getArray
 * returns the same list the adapter displays. Tag here is the class's type parameter, not the Tag
 * class of this package. The MEGAdapter methods return 0 or null, and initFrom does nothing.
 */
package com.sollezo.nativenetworking.tags;

import android.content.ContentValues;
import android.content.Context;
import android.widget.ArrayAdapter;

import com.sollezo.adapters.MEGAdapter;

import java.util.ArrayList;
import java.util.Hashtable;

public class TagsArrayAdapter<Tag> extends ArrayAdapter<Tag> implements MEGAdapter {

    ArrayList<Tag> tags;

    public TagsArrayAdapter(Context context, int resource, int textViewResourceId, ArrayList<Tag> list) {
        super(context, resource, textViewResourceId, list);
        tags = list;
    }

    public ArrayList<Tag> getArray() {
        return tags;
    }

    @Override
    public int decodeAdapterIndex(int index) {
        return 0;
    }

    @Override
    public MEGAdapter getAdapterWithItemIndex(int index) {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void initFrom(ContentValues contentValues, Hashtable<String, Object> hashtable) {

    }
}
