/*
 * Feeds a ListView with FavoriteEntity rows, each showing a name, a count label and an icon tinted
 * in the current event's primary color. updateItems replaces the backing list, sorts it by
 * FavoriteEntity's natural order and hands this adapter to MainUtils.notifyAdapters; the
 * constructor goes through the same path.
 */
package com.sollezo.favorites;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.R;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.utils.MainUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FavoritesListViewAdapter extends BaseAdapter {

    private List<FavoriteEntity> items;
    private Context context;
    private LayoutInflater inflater;

    FavoritesListViewAdapter(Context context, List<FavoriteEntity> items) {
        this.context = context;
        // Runs before the inflater is assigned, which is fine because updateItems does not use it.
        updateItems(items);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FavoriteEntity getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FavoriteEntity entity = getItem(position);
        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            // Inflates only when no recycled row is offered; a recycled row still holds the
            // previous entity's values, so every field below is set again.
            rowView = inflater.inflate(R.layout.favorite_entity_list_item, parent, false);
        }

        TextView favoriteEntityTitle = (TextView)rowView.findViewById(R.id.entityTitle);
        favoriteEntityTitle.setText(entity.getName());

        TextView countLabelType = (TextView)rowView.findViewById(R.id.favoriteEntityCount);
        countLabelType.setText(entity.getCountLabel());

        ImageView imageIcon = (ImageView) rowView.findViewById(R.id.favoriteListIcon);
        // SRC_IN keeps the icon's shape from its alpha and paints it in the event color; the
        // filter stays on the view when the image resource changes next.
        imageIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
        imageIcon.setImageResource(entity.getIconId());

        return rowView;
    }

    void updateItems(List<FavoriteEntity> items) {
       this.items = items;
       // Sorts the caller's list in place, so the list passed in is reordered too and must allow
       // its elements to be replaced.
       Collections.sort(this.items);

       MainUtils.notifyAdapters(context, Arrays.<Object>asList(this));
    }
}
