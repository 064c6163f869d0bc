package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sollezo.map.MapBoothTitlesLayer;
import com.sollezo.map.MapFavoriteView;
import com.sollezo.map.MapMarkerLayer;
import com.sollezo.map.MapVenueView;
import com.sollezo.map.logos.MapBoothLogosLayer;
import com.sollezo.map.navigation.MapNavigationRouteView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the page views of a document for the reader. A map has one page, and the map layers
 * given here are laid over it, so they pan and zoom with the map.
 */
public class MuPDFPageAdapter extends BaseAdapter {

    /**
     * Positions of the map layers, bottom to top: the booth pins and bubbles stay above the route,
     * and the route above the booth labels.
     */
    private static final int LOGOS = 0, TITLES = 1, FAVORITES = 2, VENUE = 3, NAVIGATION = 4, MARKERS = 5;
    private static final int MAP_PAGE = 0;

    private final Context mContext;
    private final MEGMapsCoreInterface mCore;
    private final SparseArray<PointF> mPageSizes = new SparseArray<>();

    private final View[] mOverlays = new View[6];
    private WeakReference<PageView> mMapPageView = new WeakReference<>(null);

    public MuPDFPageAdapter(Context context, MEGMapsCoreInterface core) {
        mContext = context;
        mCore = core;
    }

    @Override
    public int getCount() {
        return mCore.countPages();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MuPDFPageView pageView = convertView instanceof MuPDFPageView ? (MuPDFPageView) convertView
                : new MuPDFPageView(mContext, mCore, new Point(parent.getWidth(), parent.getHeight()));

        PointF size = mPageSizes.get(position);
        if (size == null) {
            size = mCore.getPageSize(position);
            mPageSizes.put(position, size);
        }
        pageView.setPage(position, size);

        if (position == MAP_PAGE) {
            mMapPageView = new WeakReference<PageView>(pageView);
            attachOverlays();
        }
        return pageView;
    }

    public void setNavigationView(MapNavigationRouteView navigationView) {
        setOverlay(NAVIGATION, navigationView);
    }

    public void addBoothLogosToGroupView(MapBoothLogosLayer logosLayer) {
        setOverlay(LOGOS, logosLayer);
    }

    public void addBoothTitlesToGroupView(MapBoothTitlesLayer titlesLayer) {
        setOverlay(TITLES, titlesLayer);
    }

    public void addFavoriteBoothsToGroupView(MapFavoriteView favoriteView) {
        setOverlay(FAVORITES, favoriteView);
    }

    public void addVenueBoothsToGroupView(MapVenueView venueView) {
        setOverlay(VENUE, venueView);
    }

    public void addMarkerLayerToGroupView(MapMarkerLayer markerLayer) {
        setOverlay(MARKERS, markerLayer);
    }

    /**
     * Kept for the map page; if the reader already shows it, the layer goes on at once.
     */
    private void setOverlay(int position, View overlay) {
        mOverlays[position] = overlay;
        attachOverlays();
    }

    private void attachOverlays() {
        PageView pageView = mMapPageView.get();
        if (pageView == null) {
            return;
        }
        List<View> overlays = new ArrayList<>();
        for (View overlay : mOverlays) {
            if (overlay != null) {
                overlays.add(overlay);
            }
        }
        pageView.setOverlays(overlays);
    }
}
