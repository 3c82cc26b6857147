package ru.pelraro.adman.database;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads the cursor of createCursor() in the background, keeps the last one delivered and closes
 * the ones it replaces. onContentChanged() loads again while started.
 */
public abstract class DatabaseLoader extends AsyncTaskLoader<Cursor> {

    private Cursor cursor;

    public DatabaseLoader(Context context) {
        super(context);
    }

    protected abstract Cursor createCursor();

    @Override
    public Cursor loadInBackground() {
        Cursor result = createCursor();
        if (result != null) {
            // Fills the cursor window here rather than on the main thread.
            result.getCount();
        }
        return result;
    }

    @Override
    public void deliverResult(Cursor data) {
        // After reset no one takes the result, so a cursor that arrives late is closed here rather
        // than leaked.
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The old cursor is closed only after the new one is delivered, so the receiver never
        // holds a closed cursor. When onStartLoading redelivers the same cursor, it stays open.
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // A change flagged while stopped, or having no cursor yet, starts a fresh load.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * A cancelled load's cursor is never delivered, so only this method can close it.
     */
    @Override
    public void onCanceled(Cursor data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
