/*
 * Serves the contacts authority from an in-memory SQLite database holding raw_contacts, data and
 * settings tables. Queries, inserts, updates and deletes take the table from the first path
 * segment, and a second segment narrows the statement to that _id. Data queries go through a view
 * that adds each row's account_type, and contacts/filter/<text> does a prefix search. Tests seed
 * it with add and read it back with rows.
 */
package ru.pelraro.syncadapter;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** The phone's contacts provider for tests (Robolectric has none): its raw_contacts, data and settings tables in memory. */
public class PhoneContacts extends ContentProvider {

    /**
     * In memory, so each registered instance starts empty.
     */
    private SQLiteDatabase db;

    public static PhoneContacts register() {
        // Attached under ContactsContract.AUTHORITY, so resolver calls for the system contacts
        // reach this instance.
        return Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY).get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name, account_type, sourceid, sync1, contact_id)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype, data1, data2, data3)");
        // Deleting a raw contact also removes its data rows.
        db.execSQL("CREATE TRIGGER gone AFTER DELETE ON raw_contacts BEGIN DELETE FROM data WHERE raw_contact_id = old._id; END");
        // Gives data queries the account_type of their raw contact.
        db.execSQL("CREATE VIEW data_view AS SELECT data.*, account_type FROM data JOIN raw_contacts r ON r._id = raw_contact_id");
        db.execSQL("CREATE TABLE settings (account_name, account_type, ungrouped_visible)");
        return true;
    }

    /** The selection, narrowed to the row of a uri ending in an id. */
    private static String where(Uri uri, String selection) {
        // For example, raw_contacts/7 with selection sourceid=? gives _id = 7 AND (sourceid=?),
        // while raw_contacts alone keeps the selection as passed.
        return uri.getPathSegments().size() < 2 ? selection
                : "_id = " + uri.getLastPathSegment() + (selection == null ? "" : " AND (" + selection + ")");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String table = uri.getPathSegments().get(0);
        if (table.equals("contacts")) { // contacts/filter/<text>: one contact per raw contact, by the start of a name or email
            // contacts/filter/bro matches Brown in a family-name column. Projection, selection and
            // order are ignored on this path.
            return db.rawQuery("SELECT DISTINCT raw_contact_id AS _id FROM data WHERE data1 LIKE ?1 OR data2 LIKE ?1 OR data3 LIKE ?1",
                    new String[] {uri.getLastPathSegment() + "%"});
        }
        return db.query(table.equals("data") ? "data_view" : table, projection, where(uri, selection), args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new uri ends with the row id; a failed insert gives -1 from SQLiteDatabase.insert.
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(uri.getPathSegments().get(0), values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(uri.getPathSegments().get(0), where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Adds a contact of another account on the phone: a raw contact with name and email rows. */
    public void add(String accountType, String first, String last, String email) {
        db.execSQL("INSERT INTO raw_contacts (account_name, account_type) VALUES ('phone', ?)", new Object[] {accountType});
        // Sets contact_id on every row. An UPDATE does not change last_insert_rowid, so the next
        // insert still sees the new raw contact's _id.
        db.execSQL("UPDATE raw_contacts SET contact_id = _id");
        db.execSQL("INSERT INTO data (raw_contact_id, mimetype, data2, data3) VALUES (last_insert_rowid(), ?, ?, ?)",
                new Object[] {"vnd.android.cursor.item/name", first, last});
        // last_insert_rowid now refers to the name row, so the raw contact id is copied from that
        // row rather than used directly.
        db.execSQL("INSERT INTO data (raw_contact_id, mimetype, data1) SELECT raw_contact_id, ?, ? FROM data WHERE _id = last_insert_rowid()",
                new Object[] {"vnd.android.cursor.item/email_v2", email});
    }

    /** Each row of the query, its columns joined by spaces. */
    public List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // A null column is appended as the text null.
                    row.append(i == 0 ? "" : " ").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
