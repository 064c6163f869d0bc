package com.sollezo.map.logos;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.artifex.mupdf.ReaderView;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.map.AnnotationWrapper;
import com.sollezo.map.MapUtils;
import com.sollezo.utils.ImageUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the exhibitors' logos on their booths once the map is zoomed in far enough. Each logo is
 * fitted into its booth's bounding box. Like the booth titles layer, the layer's width over
 * unitWidth stands for the zoom level, here compared with the event's exhibitor_logo_zoom_level.
 * Logos outside the part of the map on screen are left out, and a logo's image is only loaded the
 * first time it is shown.
 */
public class MapBoothLogosLayer extends ViewGroup {

    private static final int unitWidth = 300;
    /**
     * Share of the booth box left free around the logo on each side.
     */
    private static final float boxInset = 0.1f;
    /**
     * Size of the logo, as a share of the map, for a booth that has a centroid but no box.
     */
    private static final float defaultLogoSize = 0.02f;

    private ReaderView readerView;
    private boolean logosShown = true;

    private final List<BoothLogo> boothLogos = new ArrayList<>();

    private static class BoothLogo {
        RectF box;
        String imageUrl;
        ImageView view;
        boolean imageLoaded;
    }

    public MapBoothLogosLayer(Context context) {
        super(context);
        setBackground(MapUtils.getLayoutBackgroundColor(context.getResources().getColor(android.R.color.transparent)));
    }

    /**
     * The reader tells which part of the map is on screen.
     */
    public void setReaderView(ReaderView readerView) {
        this.readerView = readerView;
    }

    /**
     * Hidden logos stay loaded; the map hides them while it navigates.
     */
    public void showMapBoothLogos(boolean show) {
        logosShown = show;
        requestLayout();
    }

    /**
     * Columns, as DBQueriesProvider.getBoothsWithLogosInMapQuery selects them: annotation uuid,
     * map location, label, centroid, svg path, bounding box, booth uuid, booth logo URL. Rows come
     * ordered by annotation, and a booth shared by several exhibitors shows the first one's logo.
     * The cursor is not closed here.
     */
    public void setupBoothLogosFromCursor(Cursor cursor) {
        removeAllViews();
        boothLogos.clear();

        if (cursor != null && cursor.moveToFirst()) {
            String lastAnnotationUuid = null;
            do {
                String annotationUuid = cursor.getString(0);
                String imageUrl = cursor.getString(7);
                if (TextUtils.isEmpty(imageUrl) || (annotationUuid != null && annotationUuid.equals(lastAnnotationUuid))) {
                    continue;
                }
                lastAnnotationUuid = annotationUuid;

                RectF box = getLogoBox(cursor.getString(5), cursor.getString(3));
                if (box == null) {
                    continue;
                }

                BoothLogo boothLogo = new BoothLogo();
                boothLogo.box = box;
                boothLogo.imageUrl = imageUrl;
                boothLogo.view = new ImageView(getContext());
                boothLogo.view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                boothLogo.view.setVisibility(View.INVISIBLE);
                boothLogos.add(boothLogo);
                addView(boothLogo.view);
            } while (cursor.moveToNext());
        }
        requestLayout();
    }

    /**
     * The booth's bounding box (JSON x, y, w, h), made smaller by the inset; without a box, a
     * small square around the centroid. Null when the booth has neither.
     */
    private static RectF getLogoBox(String boundingBox, String centroid) {
        try {
            if (!TextUtils.isEmpty(boundingBox)) {
                JSONObject box = new JSONObject(boundingBox);
                float x = (float) box.getDouble("x");
                float y = (float) box.getDouble("y");
                float w = (float) box.getDouble("w");
                float h = (float) box.getDouble("h");
                return new RectF(x + w * boxInset, y + h * boxInset, x + w * (1 - boxInset), y + h * (1 - boxInset));
            }
            if (!TextUtils.isEmpty(centroid)) {
                PointF point = AnnotationWrapper.getCentroidNormalizedPoint(centroid);
                float half = defaultLogoSize / 2;
                return new RectF(point.x - half, point.y - half, point.x + half, point.y + half);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean isZoomedInEnough() {
        return getWidth() / unitWidth >= CurrentEventConfigurationProvider.getMapExhibitorLogoZoomLevel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        for (BoothLogo boothLogo : boothLogos) {
            int logoWidth = Math.max(1, Math.round(boothLogo.box.width() * width));
            int logoHeight = Math.max(1, Math.round(boothLogo.box.height() * height));
            boothLogo.view.measure(MeasureSpec.makeMeasureSpec(logoWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(logoHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        boolean show = logosShown && isZoomedInEnough();
        RectF visibleRect = readerView != null ? readerView.getCurrentFocusingRect() : null;

        for (BoothLogo boothLogo : boothLogos) {
            boolean visible = show && (visibleRect == null || RectF.intersects(visibleRect, boothLogo.box));
            if (!visible) {
                boothLogo.view.setVisibility(View.INVISIBLE);
                continue;
            }

            boothLogo.view.setVisibility(View.VISIBLE);
            int left = Math.round(boothLogo.box.left * width);
            int top = Math.round(boothLogo.box.top * height);
            boothLogo.view.layout(left, top, left + boothLogo.view.getMeasuredWidth(), top + boothLogo.view.getMeasuredHeight());
            // Loaded once the view has its size, which the image loader then takes at once
            // instead of waiting for the next frame.
            if (!boothLogo.imageLoaded) {
                boothLogo.imageLoaded = true;
                ImageUtils.loadImage(getContext(), boothLogo.imageUrl, null, boothLogo.view);
            }
        }
    }
}
