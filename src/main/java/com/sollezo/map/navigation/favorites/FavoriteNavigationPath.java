/*
 * One leg of a route through an ordered list of booth locations, running from the entry at
 * currentIndex to the following entry. The node getters map each end to its graph vertex through
 * NavigationUtils.
 */
package com.sollezo.map.navigation.favorites;

import android.content.Context;

import com.sollezo.map.navigation.NavigationUtils;

import java.util.ArrayList;

public class FavoriteNavigationPath {

    Context context;
    ArrayList<String> boothLocationUuids;
    private int currentIndex;


    public FavoriteNavigationPath(Context context, ArrayList<String> boothLocationUuids, int currentIndex) {
        this.context = context;
        this.boothLocationUuids = boothLocationUuids;
        this.currentIndex = currentIndex;
    }

    public String getStartBoothLocationUuid() {
        return boothLocationUuids.get(currentIndex);
    }

    public String getEndBoothLocationUuid() {
        // currentIndex must be below the list size minus one, or this getter and getEndNodeUuid
        // throw IndexOutOfBoundsException.
        return boothLocationUuids.get(currentIndex + 1);
    }

    public String getStartNodeUuid() {
        return NavigationUtils.getVertexFromBoothLocationUuid(context, getStartBoothLocationUuid()).getUuid();
    }

    public String getEndNodeUuid() {
        return NavigationUtils.getVertexFromBoothLocationUuid(context, getEndBoothLocationUuid()).getUuid();
    }
}
