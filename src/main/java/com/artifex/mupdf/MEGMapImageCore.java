package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A map floor shown from an image file (PNG or JPEG) instead of a PDF: one page, the size of the
 * image. The image is decoded once; pages and patches are drawn from it scaled.
 */
public class MEGMapImageCore implements MEGMapsCoreInterface {

    /**
     * Larger images are decoded at a power-of-two fraction of their size so neither side passes
     * this, which keeps one floor within memory.
     */
    private static final int MAX_IMAGE_SIDE = 4096;

    private Bitmap image;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    public MEGMapImageCore(String path) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not an image: " + path);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / options.inSampleSize > MAX_IMAGE_SIDE || bounds.outHeight / options.inSampleSize > MAX_IMAGE_SIDE) {
            options.inSampleSize *= 2;
        }
        image = decode(path, options);
        if (image == null) {
            throw new IOException("Image can't be decoded: " + path);
        }
    }

    /**
     * Reads the file through a stream this class opens and closes itself, rather than through
     * BitmapFactory.decodeFile, whose own closing fails under the Robolectric host.
     */
    private static Bitmap decode(String path, BitmapFactory.Options options) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    @Override
    public int countPages() {
        return 1;
    }

    @Override
    public synchronized PointF getPageSize(int page) {
        if (image == null) {
            return new PointF(1, 1);
        }
        return new PointF(image.getWidth(), image.getHeight());
    }

    @Override
    public synchronized void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // A core destroyed while a page still asks for a patch leaves the patch blank.
        if (image == null) {
            return;
        }
        // The whole image is placed where the page lies relative to the patch; the canvas keeps
        // only the patch.
        Rect pageRect = new Rect(-patchX, -patchY, pageW - patchX, pageH - patchY);
        canvas.drawBitmap(image, null, pageRect, paint);
    }

    @Override
    public void stopAlerts() {
    }

    @Override
    public synchronized void onDestroy() {
        if (image != null) {
            image.recycle();
            image = null;
        }
    }
}
