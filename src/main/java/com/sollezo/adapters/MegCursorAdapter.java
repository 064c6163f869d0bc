/*
 * Holds the cursor of one detail section plus the context around it. That context includes the
 * section key and title, the entity alias, UUID, meglink, attendee, scan, query provider and
 * listener manager. Callers set these values and MegCardViewAdapter reads them. Row views come
 * straight from SimpleCursorAdapter. Both setMeglink overloads set entity and uuid from the
 * meglink in one step. setDetailSectionEntity and setUuidFromMeglink each overwrite just one of
 * them.
 */
package com.sollezo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.detailview.DetailViewActionListenerManager;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.scan.database.Scan;

public class MegCursorAdapter extends SimpleCursorAdapter {
    
    /**
     * The "from" column names, kept so hasDataToDisplay can check them.
     */
    private String[] columnNames;
    
    protected DatabaseEntityHelper.DatabaseEntityAliases entity;
    protected String uuid;
    String detailSectionTitle;
    String detailSection;
    ListQueryProvider queryProvider;
    DetailViewActionListenerManager listenerManager;
    Meglink meglink;
    Attendee attendee;
    Scan scan;
    
    public MegCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
        columnNames = from;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }
    
    // detail section title
    
    public String getDetailSectionTitle() {
        return detailSectionTitle;
    }
    
    public void setDetailSectionTitle(String _detailSectionTitle) {
        detailSectionTitle = _detailSectionTitle;
    }
    
    // Section
    
    public String getDetailSection() {
        return detailSection;
    }
    
    public void setDetailSection(String _detailSection) {
        detailSection = _detailSection;
    }

    // Attendee of the detail view
    public void setDetailViewAttende(Attendee attendee) {
        this.attendee = attendee;
    }

    /**
     * These package-private getters let MegCardViewAdapter drop the header footer for the
     * logged-in attendee or a scan.
     */
    Attendee getAttendee() {
        return attendee;
    }

    // Scan of the detail view
    public void setDetailViewScan(Scan scan) {
        this.scan = scan;
    }

    Scan getScan() {
        return scan;
    }

    // Entity
    
    public DatabaseEntityHelper.DatabaseEntityAliases getDetailSectionEntity() {
        return entity;
    }
    
    public void setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases _entity) {
        entity = _entity;
    }
    
    // query provider
    
    public ListQueryProvider getQueryProvider() {
        return queryProvider;
    }
    
    public void setQueryProvider(ListQueryProvider _queryProvider) {
        queryProvider = _queryProvider;
    }
    
    /**
     * Returns true only if the cursor exists, is open, has rows, and its first row holds a
     * non-empty value in at least one "from" column. Columns the cursor lacks are skipped. For
     * example, with from {"title","subtitle"}, a first row of "" and "Hall B" gives true. As a
     * side effect, the cursor is left on its first row.
     */
    protected boolean hasDataToDisplay() {
        Cursor cursor = getCursor();
        boolean hasData = false;
        if (cursor == null || cursor.isClosed() || cursor.getCount() <= 0 || columnNames == null) {
            return false;
        }
        if (cursor.moveToFirst()) {
            for (String columnName : columnNames) {
                int columnIndex = cursor.getColumnIndex(columnName);
                if (columnIndex >= 0 && !TextUtils.isEmpty(cursor.getString(columnIndex))) {
                    hasData = true;
                    break;
                }
            }
        }
        if (hasData) return true;
        return false;
    }
    
    DetailViewActionListenerManager getListenerManager() {
        return listenerManager;
    }
    
    public void setOnClickListenersManager(DetailViewActionListenerManager _listenerManager) {
        listenerManager = _listenerManager;
    }
    
    public Meglink getMeglink() {
        return meglink;
    }

    /**
     * Parses the string with the Meglink constructor, then takes entity and UUID from the result.
     */
    public void setMeglink(String megilnk) {
        this.meglink = new Meglink(megilnk);
        this.entity = this.meglink.getEntity();
        this.uuid = this.meglink.getUuid();
    }

    public void setMeglink(Meglink meglink) {
        this.meglink = meglink;
        this.entity = this.meglink.getEntity();
        this.uuid = this.meglink.getUuid();
    }

    /**
     * Replaces only uuid. The meglink and entity stay as they were, so getMeglink().getUuid() can
     * differ from this field afterwards.
     */
    public void setUuidFromMeglink(String uuid) {
        this.uuid = uuid;
    }

}
