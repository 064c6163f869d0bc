/*
 * Draws a marker icon at each favorite annotation's normalized centroid, scaled to the view's
 * current size. The constructor renders the marker drawable once into a bitmap tinted with the
 * event's highlight color, onSizeChanged keeps the pixel size, and setupFavoritesInMapFromCursor
 * replaces the point list and triggers a redraw.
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

public class MapFavoriteView extends View {
    private int mapWidth;
    private int mapHeight;
    /**
     * Vertical lift of 5dp applied to every marker.
     */
    private final int iconOffsetPx;

    private List<PointF> favoritePoints;
    private Paint plainPaint;
    /**
     * The lighting filter multiplies by white and adds white, so every color channel saturates to
     * 255 and the icon is drawn as a white shape that keeps its alpha.
     */
    Paint tintPaint;
    private Bitmap iconBitmap;
    private float halfIconWidth;
    private float halfIconHeight;

    /**
     * Draws the locations as markers tinted with the event's favorite highlight color.
     */
    public MapFavoriteView(Context context) {
        super(context);
        //offset to position the markers in the correct (x,y)
        iconOffsetPx = Utils.dpToPx(5,context);

        //icon size
        int iconSize = Utils.dpToPx(22,context);
        favoritePoints = new ArrayList();
        plainPaint = new Paint();
        plainPaint.setAlpha(255);
        tintPaint = new Paint();
        tintPaint.setAlpha(255);
        tintPaint.setColorFilter(new LightingColorFilter(0xffffffff, 0xffffffff));

        // The icon is a square of 22dp converted to pixels; SRC_IN keeps the drawable's shape and
        // replaces its colors with the highlight color.
        iconBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        // Get the drawable and set its color to the desired color.
        BitmapDrawable markerDrawable = (BitmapDrawable) (context.getResources().getDrawable(R.drawable.action_myplan_on).mutate());
        markerDrawable.setColorFilter(CurrentEventConfigurationProvider.getFavoriteHighlightColor(), PorterDuff.Mode.SRC_IN);
        markerDrawable.setBounds(0, 0, iconSize, iconSize);
        // Create a canvas with the specified bitmap to draw into
        Canvas c = new Canvas(iconBitmap);
        markerDrawable.draw(c);

        halfIconWidth = iconBitmap.getWidth()/2f;
        halfIconHeight = iconBitmap.getHeight()/2f;
        setBackground(MapUtils.getLayoutBackgroundColor(context.getResources().getColor(android.R.color.transparent)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Stays 0 until the first size change, so markers drawn earlier all sit at the origin
        // minus the half-icon offset.
        this.mapWidth = w;
        this.mapHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Example: point (0.5, 0.5) in a 400x600 view with a 44px icon and 10px offset draws at
        // (178, 268). The white copy goes first and the tinted icon is drawn over it at the same
        // spot.
        for (PointF favPoint : favoritePoints) {
            canvas.drawBitmap(iconBitmap,
                    (favPoint.x * mapWidth) - halfIconWidth,
                    (favPoint.y * mapHeight) - halfIconHeight - iconOffsetPx,
                    tintPaint);
            canvas.drawBitmap(iconBitmap,
                    (favPoint.x * mapWidth) - halfIconWidth,
                    (favPoint.y * mapHeight) - halfIconHeight - iconOffsetPx,
                    plainPaint);
        }
    }

    /**
     * Reads the centroid string from column 0 of every row. A null or empty cursor clears all
     * markers, and the list is only replaced after all rows are parsed.
     */
    public void setupFavoritesInMapFromCursor(Cursor annotations) {

        List<PointF> favPoints = new ArrayList<>();

        PointF favPoint;

        if (annotations != null && annotations.getCount() > 0) {
            annotations.moveToFirst();
            do {
                favPoint = AnnotationWrapper.getCentroidNormalizedPoint(annotations.getString(0));
                favPoints.add(favPoint);
                Log.d("Map", "X: " + String.valueOf(favPoint.x) + ", Y: " + String.valueOf(favPoint.y));
            } while (annotations.moveToNext());
        }

        favoritePoints.clear();
        favoritePoints.addAll(favPoints);


        invalidate();
    }

}
