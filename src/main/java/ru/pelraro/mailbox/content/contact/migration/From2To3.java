/*
 * Rebuilds the contact table for version 3. It creates contact_new with a lastname column, an
 * autoincrementing _id primary key and a UNIQUE (account, email) constraint, copies every row into
 * it, drops the old table, and renames the new one to contact.
 */
package ru.pelraro.mailbox.content.contact.migration;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.migration.Migration;

@Log.LogConfig(level = Log.Level.D, tag = "From1To2 Contacts DB")
class From2To3 implements Migration {

	private static final Log LOG = Log.forClass(From1To2.class);

	@Override
	public void migrate(SQLiteDatabase database, ConnectionSource connectionSource, OrmLiteSqliteOpenHelper helper) throws SQLException {
		updateContactTable(database);
	}

	private void updateContactTable(SQLiteDatabase database) {
		try {
			// The statements run in this order for a reason. lastname is added to the old table
			// first so the INSERT…SELECT can name that column, which means copied rows get a null
			// lastname. If two old rows share the same account and email, the INSERT fails on the
			// unique constraint and execSQL throws before the old table is dropped.
			for (String statement : new String[]{
					"CREATE TABLE IF NOT EXISTS `contact_new` (`account` VARCHAR , `_data` VARCHAR , `email` VARCHAR , `email_words` VARCHAR , `display_name` VARCHAR , `lastname` VARCHAR , `name` VARCHAR , `name_words` VARCHAR , `_id` INTEGER PRIMARY KEY AUTOINCREMENT , `priority` INTEGER , UNIQUE (`account`,`email`) );",
					"ALTER TABLE 'contact' add column `lastname` VARCHAR;",
					"INSERT INTO contact_new (_id, account, _data, email, email_words, display_name, lastname, name, name_words, priority) SELECT _id, account, _data, email, email_words, display_name, lastname, name, name_words, priority FROM contact;",
					"DROP TABLE contact;",
					"ALTER TABLE contact_new RENAME TO contact;",
					}
				) {
				database.execSQL(statement);
			}
		} finally {
		}
	}
}
