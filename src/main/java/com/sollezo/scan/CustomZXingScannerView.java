/*
 * Subclass of the barcode-library scanner view that builds its own viewfinder and styles it with
 * the app's primary color as a 10-wide border, a mask color read from resources and a red laser.
 * It also keeps the last border color, laser color and laser-enabled flag in fields. Each of the
 * three overridden setters passes its value to the superclass first and then stores it.
 */
package com.sollezo.scan;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.sollezo.R;
import com.sollezo.utils.ColorUtils;

import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class CustomZXingScannerView extends ZXingScannerView {
    IViewFinder viewFinder = null;
    int borderColor = 0;
    int borderStrokeWidth = 0;
    int maskColor = 0;
    int laserColor = 0;
    /**
     * Starts as true, and createViewFinderView passes its current value to each new viewfinder, so
     * a value set earlier through setLaserEnabled carries over.
     */
    boolean laserEnabled = true;

    public CustomZXingScannerView(Context context) {
        super(context);
    }

    public CustomZXingScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public IViewFinder createViewFinderView(Context context) {
        // Each call creates a fresh viewfinder and overwrites the stored border color, stroke
        // width, mask color and laser color with these defaults, discarding any earlier setter
        // values; only laserEnabled is reused as it stands.
        viewFinder = new ViewFinderView(context);

        borderColor = ColorUtils.getPrimaryColor();
        borderStrokeWidth = 10;
        maskColor = context.getResources().getColor(R.color.scan_mask_background_color);
        laserColor = Color.RED;
        viewFinder.setBorderColor(borderColor);
        viewFinder.setBorderStrokeWidth(borderStrokeWidth);
        viewFinder.setMaskColor(maskColor);
        viewFinder.setLaserColor(laserColor);
        viewFinder.setLaserEnabled(laserEnabled);

        return viewFinder;
    }

    @Override
    public void setupCameraPreview(CameraWrapper cameraWrapper) {
        // Delegates unchanged to the superclass.
        super.setupCameraPreview(cameraWrapper);
    }

    /**
     * Sets the border's color
     *
     * @param borderColor color of the border.
     */
    @Override
    public void setBorderColor(int borderColor) {
        // The superclass applies the color to the view before the field records it.
        super.setBorderColor(borderColor);
        this.borderColor = borderColor;
    }

    /**
     * Sets the laser's color
     *
     * @param laserColor color of the laser.
     */
    @Override
    public void setLaserColor(int laserColor) {
        super.setLaserColor(laserColor);
        this.laserColor = laserColor;
    }

    /**
     * Show / hide laser
     *
     * @param laserEnabled true to show, false to hide.
     */
    @Override
    public void setLaserEnabled(boolean laserEnabled) {
        super.setLaserEnabled(laserEnabled);
        this.laserEnabled = laserEnabled;
    }
}
