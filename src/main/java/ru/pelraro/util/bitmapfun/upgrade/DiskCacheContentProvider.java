/*
 * Exposes the image_parameters table as a content provider under one authority. It offers a
 * directory URI for the whole table and an item URI whose last path segment is the _id. Every
 * operation switches on the code the static UriMatcher gives and rejects any other URI with
 * IllegalArgumentException. The database helper is created in onCreate(), which must run before
 * any query or change, and openFile() relies on query() to find the file path in the _data column.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;

public class DiskCacheContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.my.mailapp.images.cache";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final String MIME_TYPE_JPEG = "image/jpeg";

    private static final String TAG = "DiskCacheContentProvider";

    private static final int PARAMETERS_CODE = 1;
    private static final int PARAMETER_ID_CODE = 2;

    /**
     * Codes 1 and 2 are the only ones registered; any other URI reaches a default branch that
     * throws.
     */
    private static UriMatcher uriMatcher = new UriMatcher(0);
    static {
        // UriMatcher accepts a leading slash in the path only on SDK levels above 17, so older
        // levels register the same two paths without it.
        if (Build.VERSION.SDK_INT > 17) { // Jelly Bean
            uriMatcher.addURI(AUTHORITY, "/image_parameters/*", PARAMETER_ID_CODE);
            uriMatcher.addURI(AUTHORITY, "/image_parameters", PARAMETERS_CODE);
        } else {
            uriMatcher.addURI(AUTHORITY, "image_parameters/*", PARAMETER_ID_CODE);
            uriMatcher.addURI(AUTHORITY, "image_parameters", PARAMETERS_CODE);
        }
    }

    private ImageCacheDbHelper dbHelper;

    public DiskCacheContentProvider() {
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // openFileHelper queries this URI for the _data column, requires exactly one row, and
        // opens the file at that path in the given mode, otherwise throwing FileNotFoundException.
        // In practice this means an item URI.
        return openFileHelper(uri, mode);
    }

    @Override
    public boolean onCreate() {
        // The database itself is opened lazily by the get*Database calls inside each operation,
        // not here.
        dbHelper = new ImageCacheDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("image_parameters");
        switch (uriMatcher.match(uri)) {
            case PARAMETERS_CODE:
                // Без дополнительных действий
                break;
            case PARAMETER_ID_CODE:
                // Добавить ID записи в запрос
                queryBuilder.appendWhere("_id=");
                // The id is quoted as an SQL string literal to match the TEXT _id, and the builder
                // ANDs it with any caller selection. For example, .../image_parameters/abc gives
                // _id='abc'.
                queryBuilder.appendWhereEscapeString(getIdFromUri(uri));
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Lets observers of the returned cursor hear about later notifyChange calls for this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri resultUri = null;
        switch (uriMatcher.match(uri)) {
            // Only the directory URI accepts inserts; an item URI throws.
            case PARAMETERS_CODE:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert("image_parameters", null, contentValues);
        Log.d(TAG, "insert row id =" + rowId);
        // db.insert returns the SQLite rowid, or -1 on failure, so a failed insert returns null
        // and notifies nobody. The returned URI is built on AccountInfo.CONTENT_URI with that
        // rowid, which is SQLite's row number, not the TEXT _id column.
        if (rowId > 0) {
            resultUri = ContentUris.withAppendedId(AccountInfo.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(resultUri, null);
        }
        return resultUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case PARAMETERS_CODE:
                count = db.delete("image_parameters",
                        selection,
                        selectionArgs);
                break;
            case PARAMETER_ID_CODE:
                // The escaped id and the caller's selection are joined with AND, with the
                // selection in parentheses so an OR inside it cannot reach rows outside the id
                // match. For example, id 42 with selection size>0 gives _id='42' AND (size>0), and
                // an empty selection leaves just _id='42'.
                String id = getIdFromUri(uri);
                count = db.delete("image_parameters",
                        "_id=" + DatabaseUtils.sqlEscapeString(id)
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Observers are notified, with the URI exactly as passed in, only when at least one row
        // was removed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection,
                      String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case PARAMETERS_CODE:
                count = db.update("image_parameters",
                        contentValues,
                        selection,
                        selectionArgs);
                break;
            case PARAMETER_ID_CODE:
                // Builds the same id-plus-selection clause as delete().
                String id = getIdFromUri(uri);
                count = db.update("image_parameters",
                        contentValues,
                        "_id=" + DatabaseUtils.sqlEscapeString(id)
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case PARAMETERS_CODE:
                return "vnd.android.cursor.dir/vnd.com.my.mailapp.images.cache.image_parameters";
            case PARAMETER_ID_CODE:
                return "vnd.android.cursor.item/vnd.com.my.mailapp.images.cache.image_parameters";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    String getIdFromUri(Uri uri) {
        return (uri.getLastPathSegment());
    }
}
