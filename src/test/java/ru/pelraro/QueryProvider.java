package ru.pelraro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/** A test's stand-in for a phone's provider that the app only queries: every other call does nothing. */
public abstract class QueryProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Reports the provider as loaded.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type: the app only queries this provider.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
