/*
 * Builds the chain of schema steps that moves the cache database from one version to another.
 * buildMigrations asks getMigrationStep for each single-version hop and collects the steps in a
 * CompositeMigration, which runs them in the order added.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

public class ImageCacheMigrations {

    public static Migration2 buildMigrations(int oldVersion, int newVersion) {
        CompositeMigration migrations = new CompositeMigration();
        // Adds one step per hop, so going from 1 to 3 yields the 1→2 and 2→3 steps. If oldVersion
        // is not below newVersion, the loop never runs and the result migrates nothing.
        for (int i = oldVersion; i < newVersion; i++) {
            Migration2 migration = getMigrationStep(i, i + 1);
            if (migration == null) {
                throw new IllegalArgumentException("not find migration from " + oldVersion + " to " + newVersion);
            }
            migrations.addMigration(migration);
        }
        return migrations;
    }

    private static Migration2 getMigrationStep(int oldVersion, int newVersion) {
        if (newVersion != oldVersion + 1) {
            throw new IllegalArgumentException("newVersion must be equals oldVersion+1");
        }
        switch (newVersion) {
            case 2:
                return new SqlMigrationFrom1To2();
            case 3:
                return new SqlMigrationFrom2To3();
            default:
                // Only targets 2 and 3 are known; any other target returns null, which
                // buildMigrations turns into an exception.
                return null;
        }
    }

    public interface Migration2 {
        void migrate(SQLiteDatabase database, Context context);
    }

    public static class CompositeMigration implements Migration2 {
        private final List<Migration2> migrations = new LinkedList<Migration2>();

        public void addMigration(Migration2 migration) {
            migrations.add(migration);
        }

        @Override
        public void migrate(SQLiteDatabase database, Context context) {
            for (Migration2 vo : migrations) {
                vo.migrate(database, context);
            }
        }
    }
}
