package com.sollezo.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.Locale;

/**
 * A filled circle with a short text centred on it, such as the initials of a person without a
 * picture. Built with
 * {@code TextDrawable.builder().beginConfig().textColor(..)...endConfig().buildRound(text, color)}.
 * It has no intrinsic size and fills the bounds it is given, the circle taking the smaller side.
 */
public class TextDrawable extends Drawable {

    private final Paint shapePaint;
    private final Paint textPaint;
    private final String text;
    /**
     * Text size in pixels; 0 or less sizes the text to half the circle's diameter.
     */
    private final int fontSize;

    private TextDrawable(Builder builder) {
        this.fontSize = builder.fontSize;

        String builderText = builder.text != null ? builder.text : "";
        this.text = builder.toUpperCase ? builderText.toUpperCase(Locale.getDefault()) : builderText;

        shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(builder.color);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(builder.textColor);
        textPaint.setFakeBoldText(builder.isBold);
        textPaint.setTypeface(builder.font);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }

        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, shapePaint);

        if (text.length() == 0) {
            return;
        }

        float size = fontSize > 0 ? fontSize : Math.min(bounds.width(), bounds.height()) / 2f;
        textPaint.setTextSize(size);
        // The baseline goes half the text's ascent plus descent below the centre, which puts the
        // glyphs' middle on the centre line.
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        shapePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        shapePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Configuration first, between beginConfig and endConfig, then one build call with the text
     * and the circle's colour.
     */
    public static class Builder {

        private String text;
        private int color = Color.GRAY;
        private int textColor = Color.WHITE;
        private Typeface font = Typeface.DEFAULT;
        private int fontSize = -1;
        private boolean isBold;
        private boolean toUpperCase;

        private Builder() {
        }

        public Builder beginConfig() {
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        /**
         * In pixels.
         */
        public Builder fontSize(int fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public Builder bold() {
            this.isBold = true;
            return this;
        }

        public Builder toUpperCase() {
            this.toUpperCase = true;
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            this.text = text;
            this.color = color;
            return new TextDrawable(this);
        }
    }
}
