/*
 * Base adapter storing the ContentValues and options given to initFrom and taking its title from
 * the stored TITLE value. The title stays null until initFrom runs with non-null values.
 */
package com.sollezo.adapters;

import android.content.ContentValues;
import android.widget.BaseAdapter;

import com.sollezo.database.generated.EntityColumns;

import java.util.Hashtable;

public abstract class MEGBaseAdapter extends BaseAdapter implements MEGAdapter
{
	private ContentValues contentValues;
	private Hashtable<String, Object> options;

	@Override
	public void initFrom(ContentValues contentValues,
			Hashtable<String, Object> options)
	{
		this.contentValues = contentValues;
		this.options = options;

	}

	@Override
	public String getTitle()
	{
		return contentValues != null ? contentValues
				.getAsString(EntityColumns.TITLE) : null;
	}

}
