/*
 * Stand-in for the device camera's preview frames, which can't be had here. The scanner screen
 * uses the served dm7 ZXingScannerView (scan/CustomZXingScannerView), which under Robolectric
 * opens Robolectric's camera; that camera never delivers a picture. A try or a test hands the
 * scanner an image instead, as the camera would: the image is laid into a preview frame (NV21, the
 * camera's preview size) where the scanner looks, and given to the scanner view's preview
 * callback, where ZXing decodes it. showCode makes that image from a text, as a printed QR code.
 * Robolectric has a camera only when the host declares one (ShadowCamera.addCameraInfo), as a
 * device with a back camera would.
 */
package stubs.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;

public final class CameraFrames {

    private static final Map<View, Boolean> STARTED_PREVIEWS = Collections.synchronizedMap(new WeakHashMap<View, Boolean>());

    private CameraFrames() {
    }

    /**
     * Shows the text as a QR code to the scanner of the activity on screen. False when the activity
     * has no scanner with an open camera.
     */
    public static boolean showCode(Activity activity, String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap code = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return showImage(activity, code);
    }

    /**
     * Shows the image to the scanner of the activity on screen, inside the part of the frame the
     * scanner reads (its framing rect). False when the activity has no scanner with an open camera.
     */
    public static boolean showImage(Activity activity, Bitmap image) throws Exception {
        BarcodeScannerView scannerView = findScanner(activity.getWindow().getDecorView());
        Camera camera = scannerView != null ? getCamera(scannerView) : null;
        if (camera == null) {
            return false;
        }

        startPreview(scannerView);

        Camera.Size size = camera.getParameters().getPreviewSize();
        scannerView.onPreviewFrame(toPreviewFrame(scannerView, image, size.width, size.height), camera);
        return true;
    }

    /**
     * On a device the preview's surface is created and then changed to its laid-out size, and the
     * scanner restarts the preview at the size it chooses for it (CameraPreview.surfaceChanged).
     * Robolectric creates the surface before the layout and never changes it, so that restart is
     * done here, once per preview, before its first frame.
     */
    private static void startPreview(BarcodeScannerView scannerView) {
        for (int i = 0; i < scannerView.getChildCount(); i++) {
            View child = scannerView.getChildAt(i);
            if (child instanceof CameraPreview && STARTED_PREVIEWS.put(child, Boolean.TRUE) == null) {
                CameraPreview preview = (CameraPreview) child;
                preview.stopCameraPreview();
                preview.showCameraPreview();
            }
        }
    }

    /**
     * An NV21 frame of the camera's preview size, white, with the image's brightness where the
     * scanner will look for it. The scanner turns a portrait frame a quarter clockwise once or
     * three times before it reads it (getRotationCount); the frame is made turned back by as much.
     */
    static byte[] toPreviewFrame(BarcodeScannerView scannerView, Bitmap image, int width, int height) {
        int rotations = scannerView.getRotationCount();
        boolean turned = rotations == 1 || rotations == 3;
        int readWidth = turned ? height : width;
        int readHeight = turned ? width : height;

        // A copy: the scanner keeps the rect it computed first, also when the preview size changes
        // later, so it is clipped to this frame.
        Rect framingRect = scannerView.getFramingRectInPreview(readWidth, readHeight);
        Rect rect = framingRect != null ? new Rect(framingRect) : new Rect();
        if (!rect.intersect(0, 0, readWidth, readHeight)) {
            rect = new Rect(0, 0, readWidth, readHeight);
        }

        byte[] luminance = new byte[readWidth * readHeight];
        Arrays.fill(luminance, (byte) 255);
        int side = Math.min(rect.width(), rect.height()) * 4 / 5;
        Bitmap scaled = Bitmap.createScaledBitmap(image, side, side, false);
        int left = rect.centerX() - side / 2;
        int top = rect.centerY() - side / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int pixel = scaled.getPixel(x, y);
                luminance[(top + y) * readWidth + left + x] =
                        (byte) ((Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000);
            }
        }

        if (turned) {
            int currentWidth = readWidth;
            int currentHeight = readHeight;
            for (int i = 0; i < rotations; i++) {
                luminance = turnBackQuarter(luminance, currentWidth, currentHeight);
                int swap = currentWidth;
                currentWidth = currentHeight;
                currentHeight = swap;
            }
        }

        byte[] frame = new byte[width * height * 3 / 2];
        System.arraycopy(luminance, 0, frame, 0, width * height);
        // No colour: the chroma planes stay neutral.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }

    /**
     * The picture that a quarter turn clockwise makes into the given one (width x height); it is
     * height wide and width high.
     */
    private static byte[] turnBackQuarter(byte[] picture, int width, int height) {
        int turnedWidth = height;
        int turnedHeight = width;
        byte[] turned = new byte[picture.length];
        for (int y = 0; y < turnedHeight; y++) {
            for (int x = 0; x < turnedWidth; x++) {
                turned[y * turnedWidth + x] = picture[x * turnedHeight + turnedHeight - 1 - y];
            }
        }
        return turned;
    }

    private static BarcodeScannerView findScanner(View view) {
        if (view instanceof BarcodeScannerView) {
            return (BarcodeScannerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                BarcodeScannerView found = findScanner(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The camera the scanner view opened (its private CameraWrapper), or null while it has none.
     */
    private static Camera getCamera(BarcodeScannerView scannerView) throws Exception {
        Field wrapperField = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
        wrapperField.setAccessible(true);
        CameraWrapper wrapper = (CameraWrapper) wrapperField.get(scannerView);
        return wrapper != null ? wrapper.mCamera : null;
    }
}
