/*
 * Runs a list of schema migrations as one: migrate passes the same database, connection source and
 * helper to each child, in the order addChild added them.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class MigrationComposite implements Migration {
    private final Collection<Migration> childs = new ArrayList<Migration>();

    @Override
    public void migrate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, OrmLiteSqliteOpenHelper ormLiteSqliteOpenHelper) throws SQLException {
        // An SQLException from a child ends the loop, so the children after it do not run.
        for (Migration child : childs) {
            child.migrate(sqLiteDatabase, connectionSource, ormLiteSqliteOpenHelper);
        }
    }

    public void addChild(Migration migration) {
        childs.add(migration);
    }
}
