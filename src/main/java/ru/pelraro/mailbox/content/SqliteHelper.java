/*
 * Opens the ORMLite-backed SQLite database and manages the tables for a fixed, ordered set of
 * entity classes. Creating, dropping and clearing all go through one helper that runs an operation
 * over each listed class. An upgrade first tries a version-specific migration and, if that throws,
 * falls back to this class's own migrate. That fallback drops every table and recreates it empty.
 * SQL errors are printed per class and the loop goes on, so one failing table does not stop the
 * rest.
 */
package ru.pelraro.mailbox.content;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.mailbox.content.migration.MigrationFactory;

@Log.LogConfig(level = Log.Level.D, tag = "SqliteHelper")
public class SqliteHelper extends OrmLiteSqliteOpenHelper implements Migration {

    private static final Log LOG = Log.forClass(SqliteHelper.class);
    static final String DB_NAME = "mailbox_db";
    /**
     * Raising this value makes the open helper call onUpgrade with the old and new numbers on the
     * next open.
     */
    static final int DB_VERSION = 45;
    /**
     * A LinkedHashSet keeps insertion order, so tables are created and dropped in the order added
     * below.
     */
    private static final Set<Class<?>> sEntities = new LinkedHashSet<Class<?>>();
    private final MailApplication mContext;

    static {
        sEntities.add(MailBoxFolder.class);
        sEntities.add(Attach.class);
        sEntities.add(MailMessageContent.class);
        sEntities.add(MailMessage.class);
        sEntities.add(MailboxProfile.class);
        sEntities.add(Session.class);
        sEntities.add(Filter.class);
        sEntities.add(FilterCondition.class);
    }

    public SqliteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // The application context must be a MailApplication, or this cast throws
        // ClassCastException.
        mContext = (MailApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase database, final ConnectionSource connectionSource) {
        applyToAllEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> clazz) {
                try {
                    // The if-not-exists form lets this run again after migrate without failing on
                    // tables that survived the drop.
                    TableUtils.createTableIfNotExists(connectionSource, clazz);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Any exception, including one from the factory for an unknown version pair, goes to
            // the catch and triggers the full rebuild.
            MigrationFactory.createMigration(oldVersion, newVersion).migrate(database, connectionSource, this);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // The fallback drops all tables, so stored data is lost when the specific
                // migration fails.
                migrate(database, connectionSource, this);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Empties every entity table, clearing each DAO's object cache first so cached rows are not
     * returned after the delete.
     */
    public void clearTables() {
        applyToAllEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> clazz) {
                try {
                    ObjectCache objectCache = getDao(clazz).getObjectCache();
                    if(objectCache != null) {
                        objectCache.clearAll();
                    }
                    // Uses the helper's own connection source, not a parameter.
                    TableUtils.clearTable(connectionSource, clazz);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears only the attachment, message content and message tables, leaving folders, profiles,
     * sessions and filters intact.
     */
    public void clearCache() {
        Set<Class<?>> filter = new HashSet<Class<?>>();
        filter.add(Attach.class);
        filter.add(MailMessageContent.class);
        filter.add(MailMessage.class);
        applyToEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> clazz) {
                try {
                    ObjectCache objectCache = getDao(clazz).getObjectCache();
                    if(objectCache != null) {
                        // Drops only this class's cached objects from the cache, unlike
                        // clearTables, which empties the whole cache.
                        objectCache.clear(clazz);
                    }
                    TableUtils.clearTable(connectionSource, clazz);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }, filter);
    }

    @Override
    public void migrate(SQLiteDatabase database, final ConnectionSource connectionSource, OrmLiteSqliteOpenHelper helper) throws SQLException {
        applyToAllEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> clazz) {
                try {
                    // The true flag ignores errors, so a table that does not exist yet does not
                    // stop the drop loop.
                    TableUtils.dropTable(connectionSource, clazz, true);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
        // Recreates all tables after the drop, leaving the schema current and empty.
        onCreate(database, connectionSource);
    }

    private void applyToAllEntities(ClassSpecificOperation operation) {
        applyToEntities(operation, sEntities);
    }

    /**
     * Runs the operation on each class in the order the collection iterates; a HashSet filter
     * gives no fixed order.
     */
    private void applyToEntities(ClassSpecificOperation operation, Collection<Class<?>> filter) {
        for (Class<?> clazz : filter) {
            operation.performOperationOverClass(clazz);
        }
    }

    public Application getApplicationContext() {
        return mContext;
    }

    private static interface ClassSpecificOperation {
        void performOperationOverClass(Class<?> clazz);
    }
}
