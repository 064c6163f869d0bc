package com.artifex.mupdf;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sollezo.map.HotSpot;
import com.sollezo.map.MapViewFragment;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.StorageUtils;

import java.io.File;
import java.util.Vector;

/**
 * Not an activity despite its name: the document viewer that the map screen and the full screen
 * PDF screen put in their own layouts. It opens a file (a PDF through MuPDFCore, anything else as
 * an image through MEGMapImageCore), gives the reader view to show, and, for a map, tells which
 * hotspots a tap hits. Once a document is open it counts as loaded and the "pdf_loaded" broadcast
 * goes out.
 */
public class MuPDFActivity {

    private static final String PDF_LOADED_ACTION = "pdf_loaded";

    private final Context context;
    private final MapViewFragment.OnReaderViewOnTouchFinished touchFinished;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MEGMapsCoreInterface core;
    private String filePath;
    private ReaderView readerView;
    private MuPDFPageAdapter adapter;

    private boolean map = true;
    private boolean pdfLoaded;
    private OnClickHotspots hotspotClickListener;
    private final Vector<HotSpot> hotSpots = new Vector<>();

    public MuPDFActivity(Context context, MapViewFragment.OnReaderViewOnTouchFinished touchFinished) {
        this.context = context;
        this.touchFinished = touchFinished;
    }

    /**
     * The reader for the file at path. A download URL stands for its local copy in the event's
     * assets. The same file gives the same reader again. Null when the file is missing or can't be
     * opened, so the caller can fetch it.
     */
    public ViewGroup getView(String path) {
        String localPath = getLocalPath(path);
        if (localPath == null) {
            return null;
        }

        if (localPath.equals(filePath) && core != null && readerView != null) {
            return readerView;
        }

        MEGMapsCoreInterface newCore = openDocument(localPath);
        if (newCore == null) {
            return null;
        }

        releaseCore(core);
        core = newCore;
        filePath = localPath;

        readerView = createReaderView();
        adapter = new MuPDFPageAdapter(context, core);
        readerView.setAdapter(adapter);

        // Both cores open the whole document when they are made, so it is ready now; the
        // broadcast goes out once the caller has had the view.
        pdfLoaded = true;
        handler.post(this::sendPdfLoaded);
        return readerView;
    }

    public ReaderView getPdfReaderView() {
        return readerView;
    }

    public ReaderView getReaderView() {
        return readerView;
    }

    public MuPDFPageAdapter getAdapter() {
        return adapter;
    }

    /**
     * A map answers taps with its hotspots; a document doesn't.
     */
    public void setMap(boolean map) {
        this.map = map;
    }

    public void setHotspotClickListener(OnClickHotspots listener) {
        this.hotspotClickListener = listener;
    }

    public void clearAllHotSpots() {
        hotSpots.clear();
    }

    public void addHotSpot(HotSpot hotSpot) {
        if (hotSpot != null) {
            hotSpots.add(hotSpot);
        }
    }

    public boolean isPDFLoaded() {
        return pdfLoaded;
    }

    public void setPDFLoaded(boolean loaded) {
        pdfLoaded = loaded;
    }

    /**
     * Zooms the map onto the normalised rect and centres it there.
     */
    public void setCenterAndScale(RectF rect) {
        if (readerView != null) {
            readerView.setCenterAndFocusRect(rect);
        }
    }

    /**
     * The reader is let go at once; the document is closed half a second later, once its views
     * are off the screen.
     */
    public void onDestroyPdfViewer() {
        final MEGMapsCoreInterface oldCore = core;
        core = null;
        filePath = null;
        readerView = null;
        adapter = null;
        pdfLoaded = false;
        hotSpots.clear();
        if (oldCore != null) {
            handler.postDelayed(() -> releaseCore(oldCore), 500);
        }
    }

    private String getLocalPath(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(StorageUtils.getInstance().getEventAssetsStoragePath() + "/" + DocumentUtils.getFinalFilePath(path));
        }
        return file.exists() && file.length() > 0 ? file.getAbsolutePath() : null;
    }

    /**
     * The extension picks the core, as in MuPDFFragment: "pdf" opens MuPDFCore, anything else is
     * read as an image.
     */
    private MEGMapsCoreInterface openDocument(String path) {
        try {
            OutlineActivityData.set(null);
            String name = new File(path).getName();
            String extension = name.substring(name.lastIndexOf('.') + 1);
            if ("pdf".equalsIgnoreCase(extension)) {
                return new MuPDFCore(path);
            }
            return new MEGMapImageCore(path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void releaseCore(MEGMapsCoreInterface oldCore) {
        if (oldCore != null) {
            oldCore.stopAlerts();
            oldCore.onDestroy();
        }
    }

    private ReaderView createReaderView() {
        return new ReaderView(context, touchFinished) {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (map && hotspotClickListener != null) {
                    hotspotClickListener.onClickHotSpots(getHotSpotsAt(this, e));
                    return true;
                }
                return super.onSingleTapUp(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (map && hotspotClickListener != null) {
                    hotspotClickListener.onLongPressHotSpots(getHotSpotsAt(this, e));
                    return;
                }
                super.onLongPress(e);
            }

            @Override
            protected void onSettle(View v) {
                ((PageView) v).addHq(false);
            }

            @Override
            protected void onUnsettle(View v) {
                ((PageView) v).removeHq();
            }

            @Override
            protected void onNotInUse(View v) {
                ((PageView) v).releaseResources();
            }
        };
    }

    private void sendPdfLoaded() {
        Intent intent = new Intent(PDF_LOADED_ACTION);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * The hotspots whose area holds the tapped point, taken normalised to the current page.
     */
    private Vector<HotSpot> getHotSpotsAt(ReaderView reader, MotionEvent e) {
        Vector<HotSpot> hits = new Vector<>();
        View page = reader.getSelectedView();
        if (page == null || page.getWidth() == 0 || page.getHeight() == 0) {
            return hits;
        }
        float x = (e.getX() - page.getLeft()) / page.getWidth();
        float y = (e.getY() - page.getTop()) / page.getHeight();
        for (HotSpot hotSpot : hotSpots) {
            if (hotSpot.contains(x, y)) {
                hits.add(hotSpot);
            }
        }
        return hits;
    }
}
