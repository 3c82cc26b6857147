/*
 * Empties the `image_parameters` table, adds an integer `is_local_avatar` column to it, and then
 * resets the image loader's cache so the loader no longer holds entries for the deleted rows.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;

@Log.LogConfig(tag = "SqlMigrationFrom2To3", level = Log.Level.D)
public class SqlMigrationFrom2To3 implements ImageCacheMigrations.Migration2 {

    private final static Log log = Log.forClass(SqlMigrationFrom1To2.class);

    @Override
    public void migrate(SQLiteDatabase db, Context context) {
        // The rows are deleted before the column is added, so no old row is left without an
        // `is_local_avatar` value.
        final String clearTableSQL = "DELETE FROM 'image_parameters';";
        db.execSQL(clearTableSQL);

        final String addColumnSQL = "ALTER TABLE 'image_parameters' add column `is_local_avatar` INTEGER;";
        db.execSQL(addColumnSQL);

        ((MailApplication) context.getApplicationContext()).getImageLoader().resetCache();
    }

}
