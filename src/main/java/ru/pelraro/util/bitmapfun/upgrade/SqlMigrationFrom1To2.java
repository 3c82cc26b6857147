/*
 * Rewrites each `image_parameters` row id to a cache key and then hands the same id mapping to the
 * application's image loader. Rows with a non-null `avatar_email` and `size` are read first and
 * turned into (old `_id`, new key) pairs through `AccountInfo`. Only after the cursor is closed
 * are the table rows updated, and then the loader is filled, given the context and cleared, in
 * that order.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;

@Log.LogConfig(tag = "SqlMigrationFrom1To2", level = Log.Level.D)
public class SqlMigrationFrom1To2 implements ImageCacheMigrations.Migration2 {

    private final static Log log = Log.forClass(SqlMigrationFrom1To2.class);

    @Override
    public void migrate(SQLiteDatabase db, Context context) {
        Cursor cursor = null;
        // Each pair holds the old `_id` as key and the computed cache key as value; collecting
        // them first lets the cursor be closed before any row is rewritten.
        List<KeyValue<String>> newValues = new ArrayList<KeyValue<String>>();

        try {
            cursor = db.query("image_parameters", null, "avatar_email NOT NULL AND size NOT NULL", null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    AccountInfo info = AccountInfo.fromCursor(cursor, context);
                    newValues.add(new KeyValue<String>(cursor.getString(cursor.getColumnIndex("_id")), info.getCacheKey()));
                } while (cursor.moveToNext());
            }
        } finally {
            // The query can throw before the cursor is assigned, so it may still be null here.
            if (cursor != null) {
                cursor.close();
            }
        }

        // The table is updated before the loader is touched, so both end up with the same id
        // mapping.
        updateImageIds(newValues, db);
        refreshImageLoader(newValues, context);
        ((MailApplication) context.getApplicationContext()).getImageLoader().setContext(context);
        ((MailApplication) context.getApplicationContext()).getImageLoader().clearCache();
    }

    private void refreshImageLoader(List<KeyValue<String>> values, Context context) {
        ((MailApplication) context.getApplicationContext()).getImageLoader().addToCache(values);
    }

    private void updateImageIds(List<KeyValue<String>> values, SQLiteDatabase db) {
        for (KeyValue value : values) {
            String updateSQL = "UPDATE 'image_parameters' " +
                    "SET _id = ? " +
                    "WHERE _id = ?;";
            // The value fills the first placeholder and the key the second, giving "SET _id = new
            // key WHERE _id = old id".
            db.execSQL(updateSQL, new Object[]{value.getValue(), value.getKey()});
        }
    }

}
