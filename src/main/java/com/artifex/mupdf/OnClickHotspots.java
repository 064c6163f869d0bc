package com.artifex.mupdf;

import com.sollezo.map.HotSpot;

import java.util.Vector;

/**
 * Taps on the map page, with the hotspots whose area holds the tapped point. The vector is empty
 * for a tap beside every hotspot.
 */
public interface OnClickHotspots {

    void onClickHotSpots(Vector<HotSpot> hotSpots);

    void onLongPressHotSpots(Vector<HotSpot> hotSpots);
}
