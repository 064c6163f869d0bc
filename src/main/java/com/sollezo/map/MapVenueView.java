/*
 * A transparent overlay view that draws one marker icon at each normalized point, scaled to the
 * view's current size. The marker is rasterized once in the constructor by tinting a drawable with
 * the event's primary color. setupVenueToursInMapFromCursor replaces the point list from a cursor
 * and invalidates, and onDraw then positions each marker using the size cached in onSizeChanged.
 */
package com.sollezo.map;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;

import com.sollezo.R;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MapVenueView extends View {

    /**
     * Cached by onSizeChanged and used to scale normalized points. They stay 0 until the first
     * layout.
     */
    private int width;

    private int height;

    private List<PointF> points;
    private List<PointF> pendingPoints;

    private Paint bitmapPaint;
    /**
     * LightingColorFilter with add 0xffffffff saturates each color channel to 255, so this paint
     * draws the marker as a white copy. onDraw puts the white copy beneath the tinted one.
     */
    Paint lightingPaint;
    private Bitmap markerBitmap;
    private float markerCenterX;
    private float markerCenterY;
    private final int offsetPx;

    public MapVenueView(Context context) {
        super(context);
        // The markers are drawn 5 dp above their point and are 22 dp square.
        offsetPx = Utils.dpToPx(5, context);
        int sizeMarkerPx = Utils.dpToPx(22, context);
        points = new ArrayList<PointF>();
        pendingPoints = new ArrayList<PointF>();
        bitmapPaint = new Paint();
        bitmapPaint.setAlpha(255);

        lightingPaint = new Paint();
        lightingPaint.setAlpha(255);
        lightingPaint.setColorFilter(new LightingColorFilter(0xffffffff,0xffffffff));

        // The drawable is mutated so its color filter doesn't change other users of the same
        // resource. SRC_IN keeps the icon's alpha shape and fills it with the primary color.
        markerBitmap = Bitmap.createBitmap(sizeMarkerPx, sizeMarkerPx, Bitmap.Config.ARGB_8888);
        BitmapDrawable myPlanDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.action_myplan_on).mutate();
        myPlanDrawable.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
        myPlanDrawable.setBounds(0, 0, sizeMarkerPx, sizeMarkerPx);
        myPlanDrawable.draw(new Canvas(markerBitmap));
        // Half the bitmap size, used to center each marker on its point.
        markerCenterX = markerBitmap.getWidth() / 2.0f;
        markerCenterY = markerBitmap.getHeight() / 2.0f;

        setBackground(MapUtils.getLayoutBackgroundColor(context.getResources().getColor(android.R.color.transparent)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (PointF point: points) {
            // Example: a 44 px marker with a 10 px offset, point (0.5, 0.25) in a 400×800 view.
            // The left edge is 200−22=178 and the top is 200−22−10=168.
            canvas.drawBitmap(markerBitmap, point.x * width - markerCenterX, point.y * height - markerCenterY - offsetPx, lightingPaint);
            canvas.drawBitmap(markerBitmap, point.x * width - markerCenterX, point.y * height - markerCenterY - offsetPx, bitmapPaint);
        }
    }

    /**
     * Reads column 0 of each row as a normalized centroid string and parses it through
     * AnnotationWrapper. A null or empty cursor clears all markers. The new list is built before
     * the live list is swapped. The cursor is moved but not closed here.
     */
    public void setupVenueToursInMapFromCursor(Cursor venueToursForFloorCursor) {
        List<PointF> newPoints = new ArrayList<PointF>();
        if (venueToursForFloorCursor != null && venueToursForFloorCursor.getCount() > 0) {
            venueToursForFloorCursor.moveToFirst();
            do {
                String localizedCentroidNormalizedString = venueToursForFloorCursor.getString(0);
                PointF localizedCentroidNormalizedPoint = AnnotationWrapper.getCentroidNormalizedPoint(localizedCentroidNormalizedString);
                newPoints.add(localizedCentroidNormalizedPoint);
                Log.d("Map", "X: " + localizedCentroidNormalizedPoint.x + ", Y: " + localizedCentroidNormalizedPoint.y);
            } while (venueToursForFloorCursor.moveToNext());
        }
        points.clear();
        points.addAll(newPoints);
        invalidate();
    }

}
