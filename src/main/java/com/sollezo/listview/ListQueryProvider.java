/*
 * Mutable set of query settings for one list: selection, sort, projection, section column, join,
 * group-by, layout and the columns used for text filtering. Fragments fill its public fields
 * directly after getting it from an adapter, and it can be copied or sent through a Parcel.
 */
package com.sollezo.listview;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.main.OmniSearchUtils;

public class ListQueryProvider implements Parcelable{

    public String query, sortOrder, sectionColumnName, join;
	public DatabaseEntityAliases entity;
	public String[] projection;
	public String entityTitle, groupBy;
	public int listItemLayout;

	public boolean disableSearch;
	// CHECKSTYLE:OFF
    private boolean sectionsEnabled;
	private int displayMode;
	// CHECKSTYLE:ON

	public ListQueryProvider() {
		// Field initialisers run before this body, so the default filterColumns is replaced at
		// once by the columns OmniSearchUtils returns for a null entity.
		updateFilterColumns();
	}

    /**
     * Copies field references, so the projection array is shared, then recomputes filterColumns
     * from the copied entity; filterColumn keeps its default. A null source leaves every field at
     * its default.
     */
    public ListQueryProvider(ListQueryProvider provider) {
        if(provider != null) {
            this.query = provider.query;
            this.entity = provider.entity;
            this.sortOrder = provider.sortOrder;
            this.projection = provider.projection;
            this.sectionsEnabled = provider.sectionsEnabled;
            this.sectionColumnName = provider.sectionColumnName;
            this.listItemLayout = provider.listItemLayout;
            this.displayMode = provider.displayMode;
			this.entityTitle = provider.entityTitle;
			this.disableSearch = provider.disableSearch;
			this.groupBy = provider.groupBy;
			this.join = provider.join;

			updateFilterColumns();
        }
    }

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
	 * every later field. filterColumns is restored as written, not recomputed.
	 */
	protected ListQueryProvider(Parcel in) {
		this.query = in.readString();
		int tmpEntity = in.readInt();
		// The enum travels as its ordinal, with -1 meaning null, so writer and reader must agree
		// on the constant order.
		this.entity = tmpEntity == -1 ? null : DatabaseEntityAliases.values()[tmpEntity];
		this.sortOrder = in.readString();
		this.projection = in.createStringArray();
		this.sectionsEnabled = in.readByte() != 0;
		this.sectionColumnName = in.readString();
		this.listItemLayout = in.readInt();
		this.displayMode = in.readInt();
		this.disableSearch = in.readByte() != 0;
		this.groupBy = in.readString();
		this.entityTitle = in.readString();
		this.join = in.readString();
		this.filterColumn = in.readString();
		this.filterColumns = in.createStringArray();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(query);
		dest.writeInt(entity == null ? -1 : entity.ordinal());
		dest.writeString(sortOrder);
		dest.writeStringArray(projection);
		dest.writeByte(sectionsEnabled ? (byte) 1 : (byte) 0);
		dest.writeString(sectionColumnName);
		dest.writeInt(listItemLayout);
		dest.writeInt(displayMode);
		dest.writeByte(disableSearch ? (byte) 1 : (byte) 0);
		dest.writeString(groupBy);
		dest.writeString(entityTitle);
		dest.writeString(join);
		dest.writeString(filterColumn);
		dest.writeStringArray(filterColumns);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ListQueryProvider> CREATOR = new Creator<ListQueryProvider>() {
		@Override
		public ListQueryProvider createFromParcel(Parcel in) {
			return new ListQueryProvider(in);
		}

		@Override
		public ListQueryProvider[] newArray(int size) {
			return new ListQueryProvider[size];
		}
	};

	private void updateFilterColumns() {
        filterColumns = OmniSearchUtils.getFilterColumnsForEntity(entity);
    }

    public String[] filterColumns = {EntityColumns.TITLE};
    public String filterColumn = EntityColumns.TITLE;

    public String getQuery() {

        return query;
    }
}
