/*
 * Loads a Cursor in the background and keeps the latest one, closing each replaced, cancelled or
 * post-reset cursor. Subclasses supply the query through loadCursor and decide where the
 * force-load observer is registered. Registration is posted from the constructor, and onReset
 * unregisters it.
 */
package com.sollezo.database;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

public abstract class MEGCursorLoader extends AsyncTaskLoader<Cursor> {

    Cursor cursor;
    /**
     * When the watched content changes, this forces a reload if the loader is started, or else
     * flags the change for takeContentChanged.
     */
    final Loader<Cursor>.ForceLoadContentObserver forceLoadObserver = new ForceLoadContentObserver();
    private void registerForceLoadObserver() {
        registerObserver(forceLoadObserver);
    }

    protected abstract void registerObserver(ContentObserver observer);

    protected abstract void unregisterObserver(ContentObserver observer);

    public MEGCursorLoader(Context context) {
        super(context);
        // The Handler binds to the constructing thread's Looper, so the loader must be built on a
        // thread that has one.
        new Handler().post(this::registerForceLoadObserver);
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }

            return;
        }

        Cursor oldCursor = this.cursor;
        this.cursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The old cursor is closed only after the new one has been handed over, and never when the
        // same instance is delivered again.
        if (oldCursor != null && oldCursor != cursor
                && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }

        // Reloads if a change arrived while stopped, or if nothing has loaded yet.
        if (takeContentChanged() || cursor == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
        unregisterObserver(forceLoadObserver);
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public abstract Cursor loadCursor();

    @Override
    public final Cursor loadInBackground() {
        Cursor cursor = null;
        try {
            cursor = loadCursor();
            if (cursor != null) {
                // Calling getCount makes the query run here instead of on the thread that first
                // reads the cursor.
                cursor.getCount(); // prewarm the cursor
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }
}
