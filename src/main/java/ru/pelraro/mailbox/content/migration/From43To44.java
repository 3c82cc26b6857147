/*
 * Creates the filter table and its condition table when they are absent, each with an
 * autoincrementing integer id.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class From43To44 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db, ConnectionSource connectionSource, OrmLiteSqliteOpenHelper helper) throws SQLException {
        // No foreign key is declared, so SQLite does not check that a condition's filter_id names
        // an existing filter. IF NOT EXISTS means a rerun leaves existing tables and rows as they
        // are.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS `filters_table` (" +
                        "`_id` VARCHAR , " +
                        "`dest_folder` BIGINT , " +
                        "`dest_folder_name` VARCHAR , " +
                        "`account` VARCHAR , " +
                        "`from` VARCHAR , " +
                        "`is_enabled` SMALLINT , " +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT , " +
                        "`mark_read` SMALLINT , " +
                        "UNIQUE (`id`, `account`) " +
                        ") "
        );

        db.execSQL("CREATE TABLE IF NOT EXISTS `filter_conditions_table` (" +
                "`value` VARCHAR , " +
                "`filter_id` VARCHAR , " +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT , " +
                "`name` VARCHAR " +
                ") "
        );
    }
}
