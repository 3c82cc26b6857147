/*
 * Migration that adds a has_content column to mail_message and runs two updates on it that test
 * content. It then sets content to NULL on every row.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.V, tag = "32To33 migration")
class From32To33 implements Migration{

    private final static Log LOG = Log.forClass(From32To33.class);

    @Override
    public void migrate(SQLiteDatabase db, ConnectionSource connectionSource, OrmLiteSqliteOpenHelper sqliteOpenHelper) throws SQLException {
        try{
            db.execSQL("ALTER TABLE 'mail_message' add column has_content BOOLEAN;");
            // These updates run before content is cleared, because they read content.
            db.execSQL("UPDATE 'mail_message' SET has_content = 'TRUE' WHERE content <> NULL;");
            db.execSQL("UPDATE 'mail_message' SET has_content = 'FALSE' WHERE content = NULL;");
            db.execSQL("UPDATE 'mail_message' SET content = NULL;");
        } catch (Throwable throwable) {
            throw throwable;
        }
    }
}
