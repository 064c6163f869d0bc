package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Point;

/**
 * The page view the adapter makes. The reader's owner registers a reporter to be told when the
 * page's content is changed by a tap (a form field filled in), so it can update every page. Both
 * cores here only read their documents, so no tap changes a page and the reporter is only kept.
 */
public class MuPDFPageView extends PageView {

    private Runnable mChangeReporter;

    public MuPDFPageView(Context context, MEGMapsCoreInterface core, Point parentSize) {
        super(context, core, parentSize);
    }

    public void setChangeReporter(Runnable reporter) {
        mChangeReporter = reporter;
    }

    /**
     * Renders the page again from the core.
     */
    public void update() {
        redraw();
    }
}
