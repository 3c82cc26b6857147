/*
 * A base ContentProvider that only hosts an ORMLite database helper: subclasses supply it through
 * initHelper, which onCreate calls once, and every Uri-based CRUD method throws
 * UnsupportedOperationException so data goes through Dao objects instead. Static helpers fetch the
 * in-process provider for an authority and hand out its helper.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.I, tag = "OrmContentProvider")
public abstract class OrmContentProvider extends ContentProvider {

    private final static Log LOG = Log.forClass(OrmContentProvider.class);

    /**
     * Null until onCreate has run.
     */
    private OrmLiteSqliteOpenHelper mDataBaseHelper;

    @Override
    public boolean onCreate() {
        mDataBaseHelper = initHelper();
        return true;
    }

    protected abstract OrmLiteSqliteOpenHelper initHelper();

    public OrmLiteSqliteOpenHelper getDataBaseHelper() {
        return mDataBaseHelper;
    }

    @Override
    @Deprecated
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("use Dao class instead");
    }

    @Override
    @Deprecated
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException("use Dao class instead");
    }

    @Override
    @Deprecated
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
            final String sortOrder) {
        throw new UnsupportedOperationException("use Dao class instead");
    }

    @Override
    @Deprecated
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("use Dao class instead");
    }

    /**
     * Returns null when the provider can't be acquired, isn't running in this process
     * (getLocalContentProvider then gives null) or isn't an OrmContentProvider; every exception is
     * swallowed, so callers must check for null.
     */
    public static OrmContentProvider getFromContext(final Context context, final String authority) {
        ContentProviderClient contentProviderClient;
        OrmContentProvider result = null;
        try {
            contentProviderClient = context.getContentResolver().acquireContentProviderClient(authority);
            result = (OrmContentProvider) contentProviderClient.getLocalContentProvider();
        } catch (ClassCastException e) {
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Yields null whenever getFromContext does, and also yields null if the provider's onCreate
     * has not yet set the helper.
     */
    public static OrmLiteSqliteOpenHelper getDataBaseHelper(final Context context, final String authority) {
        final OrmContentProvider contentProvider = getFromContext(context, authority);
        return contentProvider != null ? contentProvider.getDataBaseHelper() : null;
    }
}
