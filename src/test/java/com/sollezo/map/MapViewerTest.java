/*
 * Robolectric tests, drawn with native graphics, that put a MuPDFActivity viewer into a bare
 * Activity's FrameLayout and check its page view, its focusing rectangle and what it reports.
 * setUp builds the activity and counts "pdf_loaded" broadcasts; show() then wraps a file path in a
 * viewer, adds its view at full size and runs the main looper so layout and loading finish before
 * any assertion. Positions are fractions of the page, 0 to 1 on each axis, both for taps and for
 * focusing rectangles.
 */
package com.sollezo.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.artifex.mupdf.MuPDFActivity;
import com.artifex.mupdf.OnClickHotspots;
import com.artifex.mupdf.ReaderView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The map viewer as the map screen uses it: a floor image shown fitted, the "pdf_loaded"
 * broadcast, taps on hotspots, zooming onto a booth, and the layers laid over the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewerTest {

    private Activity activity;
    private FrameLayout root;
    /**
     * Counts broadcasts since this test's setUp, because setUp makes a new receiver for each test.
     */
    private int loadedBroadcasts;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        // Registered before any viewer exists, so the broadcast sent while show() runs is counted;
        // the fitting test expects exactly one.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadedBroadcasts++;
            }
        }, new IntentFilter("pdf_loaded"));
    }

    private File floorImage() throws Exception {
        // 400 by 300 pixels gives the 0.75 height-to-width ratio that the fitted page is checked
        // against.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 220, 240));
        File file = new File(activity.getCacheDir(), "floor.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private MuPDFActivity show(String path) {
        MuPDFActivity viewer = new MuPDFActivity(activity, () -> { });
        ViewGroup view = viewer.getView(path);
        assertNotNull(view);
        root.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs the main looper's queued work, so the page has its size and the load broadcast has
        // gone out before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    @Test
    public void aFloorImageIsShownFittedAndReportedLoaded() throws Exception {
        MuPDFActivity viewer = show(floorImage().getAbsolutePath());

        ReaderView reader = viewer.getReaderView();
        View page = reader.getSelectedView();
        assertTrue(viewer.isPDFLoaded());
        assertEquals(1, loadedBroadcasts);
        // The page fills the reader's width and keeps the image's ratio, so it is shorter than the
        // reader here; that leaves the focusing rectangle's top below 0 and its bottom above 1.
        assertEquals(reader.getWidth(), page.getWidth());
        assertEquals(0.75f, page.getHeight() / (float) page.getWidth(), 0.01f);

        // The whole page is on screen, with room above and below it.
        RectF visible = reader.getCurrentFocusingRect();
        assertEquals(0f, visible.left, 0.01f);
        assertEquals(1f, visible.right, 0.01f);
        assertTrue(visible.top < 0f && visible.bottom > 1f);
    }

    @Test
    public void aMissingFileShowsNothing() {
        MuPDFActivity viewer = new MuPDFActivity(activity, () -> { });
        // getView returns null, and nothing is added, when the path names no file.
        assertNull(viewer.getView(new File(activity.getCacheDir(), "none.png").getAbsolutePath()));
    }

    @Test
    public void aTapReportsTheHotspotsUnderIt() throws Exception {
        MuPDFActivity viewer = show(floorImage().getAbsolutePath());
        // Its path and box both span 0.1 to 0.3 on each axis, so the tap at 0.2 lands inside the
        // booth and the tap at 0.6 falls outside it.
        HotSpot booth = new HotSpot(new AnnotationWrapper("ann-a101", "floor-gf", "A-101", "{\"x\":0.2,\"y\":0.2}", "M 0.1 0.1 L 0.3 0.1 L 0.3 0.3 L 0.1 0.3 Z", "{\"x\":0.1,\"y\":0.1,\"w\":0.2,\"h\":0.2}"));
        viewer.addHotSpot(booth);
        List<Vector<HotSpot>> taps = new ArrayList<>();
        viewer.setHotspotClickListener(new OnClickHotspots() {
            @Override
            public void onClickHotSpots(Vector<HotSpot> hotSpots) {
                taps.add(hotSpots);
            }

            @Override
            public void onLongPressHotSpots(Vector<HotSpot> hotSpots) {
            }
        });

        ReaderView reader = viewer.getReaderView();
        View page = reader.getSelectedView();
        // Calls onSingleTapUp directly, with no gesture detection; the point is the page's own
        // left and top plus a fraction of its size, in the reader's coordinates.
        reader.onSingleTapUp(tap(page.getLeft() + 0.2f * page.getWidth(), page.getTop() + 0.2f * page.getHeight()));
        reader.onSingleTapUp(tap(page.getLeft() + 0.6f * page.getWidth(), page.getTop() + 0.6f * page.getHeight()));

        assertEquals(2, taps.size());
        assertEquals(1, taps.get(0).size());
        assertEquals("ann-a101", taps.get(0).get(0).getAnnotation().getUuid());
        // A tap that hits no hotspot is still reported, with an empty vector.
        assertTrue(taps.get(1).isEmpty());
    }

    private static MotionEvent tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same; only the event's position and action matter to
        // the reader.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
    }

    @Test
    public void focusingABoothZoomsOntoIt() throws Exception {
        MuPDFActivity viewer = show(floorImage().getAbsolutePath());

        viewer.setCenterAndScale(new RectF(0.4f, 0.4f, 0.6f, 0.6f));
        shadowOf(Looper.getMainLooper()).idle();

        RectF visible = viewer.getReaderView().getCurrentFocusingRect();
        // Rectangle 0.4 to 0.6 has centre 0.5 and width 0.2, so the page ends up five times the
        // reader's width.
        assertEquals(0.5f, visible.centerX(), 0.01f);
        assertEquals(0.5f, visible.centerY(), 0.01f);
        assertEquals(0.2f, visible.width(), 0.01f);
    }

    @Test
    public void theMapLayersLieOverThePageAtItsSize() throws Exception {
        MuPDFActivity viewer = show(floorImage().getAbsolutePath());
        MapMarkerLayer markers = new MapMarkerLayer(activity);

        // Added through the adapter, the layer is checked after the zoom to become a child of the
        // page view with the page's size, so it scales along with the page.
        viewer.getAdapter().addMarkerLayerToGroupView(markers);
        viewer.setCenterAndScale(new RectF(0.25f, 0.25f, 0.75f, 0.75f));
        shadowOf(Looper.getMainLooper()).idle();

        View page = viewer.getReaderView().getSelectedView();
        assertEquals(page, markers.getParent());
        assertEquals(page.getWidth(), markers.getWidth());
        assertEquals(page.getHeight(), markers.getHeight());
    }
}
