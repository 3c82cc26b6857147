/*
 * Opens and versions the SQLite database that holds the contact table. Creation builds the table
 * from Contact's ORMLite mapping. An upgrade runs the migration that ContactsMigrationFactory
 * picks for the version pair. If anything there throws, it falls back to migrate, which drops the
 * table and recreates it empty.
 */
package ru.pelraro.mailbox.content.contact;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.contact.migration.ContactsMigrationFactory;
import ru.pelraro.mailbox.content.migration.Migration;

public class ContactsHelper extends OrmLiteSqliteOpenHelper implements Migration{
	private static final String DB_NAME = "mail_contacts";
	/**
	 * Raising this makes onUpgrade run on existing installs with the old and new numbers.
	 */
	private static final int DB_VERSION = 3;

	public ContactsHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			// A SQLException is printed and not rethrown.
			TableUtils.createTableIfNotExists(connectionSource, Contact.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db,
			final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {
		try {
			ContactsMigrationFactory.createMigration(oldVersion, newVersion).migrate(db, connectionSource, this);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				migrate(db, connectionSource, this);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	public void migrate(final SQLiteDatabase db,
			final ConnectionSource connectionSource, final OrmLiteSqliteOpenHelper helper) throws SQLException{
		// The true flag ignores errors, so a missing table does not stop the re-creation that
		// follows. All stored contacts are lost.
		TableUtils.dropTable(connectionSource, Contact.class, true);
		onCreate(db, connectionSource);
	}
}
