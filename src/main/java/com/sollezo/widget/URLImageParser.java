package com.sollezo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sollezo.utils.DocumentUtils;

/**
 * Image getter for Html.fromHtml that loads the img sources with Glide. Each image starts as an
 * empty drawable of size 0; once its bitmap has arrived it takes the bitmap's size (scaled down to
 * the text view's width) and the text view lays its text out again.
 */
public class URLImageParser implements Html.ImageGetter {

    private final Context context;
    private final TextView textView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public URLImageParser(Context context, TextView textView) {
        // The application context, so a load that ends after the screen is gone holds no
        // activity and Glide does not refuse a destroyed one.
        this.context = context.getApplicationContext();
        this.textView = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        final URLDrawable urlDrawable = new URLDrawable();
        if (TextUtils.isEmpty(source)) {
            return urlDrawable;
        }

        // Protocol-relative sources ("//host/image.png") are loaded over https.
        final String imageSource = source.startsWith("//") ? "https:" + source : source;

        // Glide starts loads into a target only on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadImage(imageSource, urlDrawable);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadImage(imageSource, urlDrawable);
                }
            });
        }
        return urlDrawable;
    }

    /**
     * Web sources go with the asset service's headers, like the app's other images; files and
     * content uris are loaded as they are. A failed load leaves the image empty.
     */
    private void loadImage(String source, final URLDrawable urlDrawable) {
        Object model = source;
        if (source.startsWith("http://") || source.startsWith("https://")) {
            try {
                model = DocumentUtils.getUrlWithHeaders(context, source);
            } catch (Exception e) {
                model = source;
            }
        }

        Glide.with(context)
                .asBitmap()
                .load(model)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                        showImage(urlDrawable, bitmap);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        // The bitmap is owned by Glide again; the drawable must not draw it any
                        // more.
                        urlDrawable.setDrawable(null, 0, 0);
                    }
                });
    }

    private void showImage(URLDrawable urlDrawable, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int maxWidth = 0;
        if (textView != null) {
            maxWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        }
        if (maxWidth <= 0) {
            maxWidth = context.getResources().getDisplayMetrics().widthPixels;
        }
        // A 1600x900 image in a 800px wide text view is shown at 800x450.
        if (width > maxWidth) {
            height = Math.round(height * (maxWidth / (float) width));
            width = maxWidth;
        }

        urlDrawable.setDrawable(new BitmapDrawable(context.getResources(), bitmap), width, height);
        refreshTextView(urlDrawable);
    }

    /**
     * An ImageSpan keeps the size its drawable had when the text was laid out, so the text is set
     * again to measure the new size. That happens only while the text view still shows a text
     * holding this image: a recycled list row may show another text by now, and callers that keep
     * only the plain string have no image to show.
     */
    private void refreshTextView(URLDrawable urlDrawable) {
        if (textView == null) {
            return;
        }

        CharSequence text = textView.getText();
        if (text instanceof Spanned) {
            ImageSpan[] imageSpans = ((Spanned) text).getSpans(0, text.length(), ImageSpan.class);
            for (ImageSpan imageSpan : imageSpans) {
                if (imageSpan.getDrawable() == urlDrawable) {
                    textView.setText(text, text instanceof Spannable ? TextView.BufferType.SPANNABLE : TextView.BufferType.NORMAL);
                    return;
                }
            }
        }
        textView.invalidate();
    }

    /**
     * Stands in for an image until it has loaded, then draws it.
     */
    private static class URLDrawable extends Drawable {

        private Drawable drawable;

        void setDrawable(Drawable drawable, int width, int height) {
            this.drawable = drawable;
            if (drawable != null) {
                drawable.setBounds(0, 0, width, height);
            }
            setBounds(0, 0, width, height);
            invalidateSelf();
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            if (drawable != null) {
                drawable.setAlpha(alpha);
            }
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            if (drawable != null) {
                drawable.setColorFilter(colorFilter);
            }
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
