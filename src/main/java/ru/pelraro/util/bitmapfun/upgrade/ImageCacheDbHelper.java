/*
 * Creates and upgrades the SQLite file behind the image cache table. A fresh database gets the
 * image_parameters table, and the application's image loader cache is then reset. An upgrade runs
 * the chained migration steps, and if any step throws, the table is dropped and created again,
 * which also resets the loader cache.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.SQLException;

import ru.pelraro.MailApplication;

public class ImageCacheDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "images_cache.db";

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade, which needs a migration step for
     * every version crossed.
     */
    private static int DATABASE_VERSION = 3;
    private static final String CREATE_TABLE_SQL =
            "CREATE TABLE image_parameters (_id TEXT PRIMARY KEY,account TEXT,size INTEGER,_data TEXT,avatar_email TEXT,avatar_name TEXT,expired_date INTEGER,is_local_avatar INTEGER);";

    private static final String TAG = "DiskCacheContentProviderSqliteHelper";

    private final Context context;

    public ImageCacheDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.d(TAG, " DiskCacheContentProviderSqliteHelper");
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
        MailApplication app = (MailApplication) context.getApplicationContext();
        app.getImageLoader().resetCache();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade");
        try {
            // Steps run in version order, so going from 1 to 3 runs the 1→2 step and then the 2→3
            // step. A missing step throws IllegalArgumentException, which lands in the fallback
            // below.
            ImageCacheMigrations.buildMigrations(oldVersion, newVersion).migrate(db, context);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // fallback
                recreateDatabase(db);
            } catch (SQLException sqlError) {
                sqlError.printStackTrace();
            }
        }
    }

    private void recreateDatabase(SQLiteDatabase db) throws SQLException {
        Log.d(TAG, "Upgrading database from version which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS image_parameters");
        onCreate(db);
    }
}
