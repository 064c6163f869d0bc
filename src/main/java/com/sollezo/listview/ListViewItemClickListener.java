package com.sollezo.listview;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

/**
 * Decides what a tap on a list row opens.
 */
public interface ListViewItemClickListener {

    /**
     * @param searchQueryForList the words the list is filtered by, or null
     * @param isOnFullScreen     true when the list is nested in another screen (the home screen)
     */
    void onItemClick(Activity activity, AdapterView<?> parent, View view, int position,
                     String[] searchQueryForList, boolean isOnFullScreen);
}
