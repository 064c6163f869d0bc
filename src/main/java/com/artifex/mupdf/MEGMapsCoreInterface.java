package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * What the viewer needs from a document core: MuPDFCore for PDF files, MEGMapImageCore for maps
 * shown as images. Pages are numbered from 0.
 */
public interface MEGMapsCoreInterface {

    int countPages();

    /**
     * Size of the page in the core's own units (points for a PDF, pixels for an image). Only the
     * ratio matters to the viewer.
     */
    PointF getPageSize(int page);

    /**
     * Renders the page scaled to pageW x pageH pixels into bitmap, which receives the patch of
     * that rendering starting at (patchX, patchY) and sized patchW x patchH.
     */
    void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH);

    /**
     * Stops the document's pending alerts (PDF scripts); nothing to do for an image.
     */
    void stopAlerts();

    /**
     * Frees the document. The core must not be used afterwards.
     */
    void onDestroy();
}
