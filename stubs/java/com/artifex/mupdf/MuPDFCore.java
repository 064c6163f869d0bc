/*
 * Stand-in for MuPDF's MuPDFCore, the native PDF renderer (JNI over libmupdf.so, which
 * ApplicationManager loads with ReLinker). MuPDF is not served by any registry here, and
 * android.graphics.pdf.PdfRenderer does not run under Robolectric 4.18.1: it has no shadow, and
 * its native PdfProcessor fails on the file descriptor when the renderer is made. So this reads
 * from the PDF file what plain text gives away, the page objects and their MediaBox sizes, and
 * draws each page blank with its number in the middle. Compressed object streams hide the page
 * objects; such a file falls back to the page count of its page tree, or to one A4 page.
 */
package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore implements MEGMapsCoreInterface {

    private static final PointF A4 = new PointF(595f, 842f);
    private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern PAGES = Pattern.compile("/Type\\s*/Pages");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
    private static final String NUMBER = "(-?[0-9.]+)";
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*" + NUMBER + "\\s+" + NUMBER + "\\s+" + NUMBER + "\\s+" + NUMBER + "\\s*\\]");

    private final List<PointF> pageSizes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MuPDFCore(String path) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            throw new IOException("Not a PDF file: " + path);
        }

        PointF treeSize = A4;
        int treeCount = 0;
        Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            String body = object.group(1);
            if (PAGES.matcher(body).find()) {
                // The page tree's MediaBox is inherited by pages without their own.
                treeSize = mediaBox(body, treeSize);
                Matcher count = COUNT.matcher(body);
                if (count.find()) {
                    treeCount = Math.max(treeCount, Integer.parseInt(count.group(1)));
                }
            } else if (PAGE.matcher(body).find()) {
                pageSizes.add(mediaBox(body, null));
            }
        }

        for (int i = 0; i < pageSizes.size(); i++) {
            if (pageSizes.get(i) == null) {
                pageSizes.set(i, treeSize);
            }
        }
        if (pageSizes.isEmpty()) {
            for (int i = 0; i < Math.max(1, treeCount); i++) {
                pageSizes.add(treeSize);
            }
        }

        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private static PointF mediaBox(String body, PointF fallback) {
        Matcher box = MEDIA_BOX.matcher(body);
        if (!box.find()) {
            return fallback;
        }
        float width = Math.abs(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
        float height = Math.abs(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
        return width > 0 && height > 0 ? new PointF(width, height) : fallback;
    }

    @Override
    public int countPages() {
        return pageSizes.size();
    }

    @Override
    public PointF getPageSize(int page) {
        return new PointF(pageSizes.get(page).x, pageSizes.get(page).y);
    }

    @Override
    public synchronized void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        paint.setTextSize(Math.max(12f, pageW / 6f));
        // The number sits in the middle of the page, wherever the patch cuts it.
        float x = pageW / 2f - patchX;
        float y = pageH / 2f - patchY - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(String.valueOf(page + 1), x, y, paint);
    }

    @Override
    public void stopAlerts() {
    }

    @Override
    public void onDestroy() {
        pageSizes.clear();
    }
}
