/*
 * Does the same subscript copy as the 41-to-42 step, then shrinks stored mail before reshaping
 * tables. For every account in the accounts table and every folder of that account, all messages
 * except the 60 with the highest _id are deleted. Content and attachment rows whose message id no
 * longer appears in mail_message are then removed. Finally, a snippet column is added to
 * mail_message and mail_message_content is rebuilt with id as its primary key. Header truncation
 * must come before the content cleanup, because the surviving message ids decide which content
 * stays.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.my.mail.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.AccountSubscriptPreference;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;

public class From41To43 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db, ConnectionSource connectionSource, OrmLiteSqliteOpenHelper helper) throws SQLException {
        Context context = ((SqliteHelper)helper).getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String subscript = preferences.getString("subscript", context.getString(R.string.default_subscript));
        // Skipped when the stored value equals the default resource string, which includes the
        // case where the preference is absent.
        if(!subscript.equals(context.getString(R.string.default_subscript))) {
            setSubscriptForAllAccounts(subscript, context);
        }

        List<String> allAccounts = getAllAccounts(db);

        truncateMessagesHeaders(allAccounts, db);

        truncateMessagesContent(db);

        db.execSQL("ALTER TABLE 'mail_message' ADD COLUMN snippet VARCHAR;");
        alterTableMessageContent(db);
    }

    /**
     * SQLite's ALTER TABLE cannot add a primary key, so a new table is built, filled, and renamed
     * to the original name after the old one is dropped.
     */
    private void alterTableMessageContent(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS `mail_message_content_new` (" +
                        "`to_list` VARCHAR , " +
                        "`copy` VARCHAR , " +
                        "`to` VARCHAR , " +
                        "`from` VARCHAR , " +
                        "`from_full` VARCHAR , " +
                        "`subject_re` VARCHAR , " +
                        "`subject_fwd` VARCHAR , " +
                        "`subject` VARCHAR , " +
                        "`let_body_html` VARCHAR , " +
                        "`let_body_plain` VARCHAR , " +
                        "`_id` VARCHAR , " +
                        "`reply_to` VARCHAR , " +
                        "`next_id` VARCHAR , " +
                        "`prev_id` VARCHAR , " +
                        "`quote_string` VARCHAR , " +
                        "`resent_comment` VARCHAR , " +
                        "`resent_date` VARCHAR , " +
                        "`resent_from` VARCHAR , " +
                        "`resent_to` VARCHAR , " +
                        "`reply_all_cc` VARCHAR , " +
                        "`reply_all_to` VARCHAR , " +
                        "`date_full` BIGINT , " +
                        "`is_replied` SMALLINT , " +
                        "`is_forwarded` SMALLINT , " +
                        "`is_flagged` SMALLINT , " +
                        "`is_unreaded` SMALLINT , " +
                        "`id` INTEGER , " +
                        "`hasHtml` INTEGER , " +
                        "PRIMARY KEY (`id`) " +
                        ") "
        );

        // SELECT * maps columns by position, so the old table must supply the same number of
        // columns, matched in order to the 28 declared above. A duplicate non-null id violates the
        // primary key and fails the insert.
        db.execSQL("INSERT INTO mail_message_content_new SELECT * FROM mail_message_content;");
        db.execSQL("DROP TABLE mail_message_content;");
        db.execSQL("ALTER TABLE mail_message_content_new RENAME TO mail_message_content;");
    }

    /**
     * Joins the ids into a literal list, for example ids 5, 9 and 12 give "5,9,12". If no messages
     * remain, the list is empty and nothing is deleted, so content and attachments are kept.
     */
    private void truncateMessagesContent(SQLiteDatabase db) {
        StringBuilder whereId = new StringBuilder();
        List<String> ids = getAllMessageIds(db);
        if (ids.size() > 0) {
            whereId.append(ids.get(0));
            for (int i = 1; i < ids.size(); i++) {
                whereId.append(",").append(ids.get(i));
            }
            db.execSQL("DELETE FROM mail_message_content WHERE id NOT IN ( " + whereId.toString() +");");
            // Attachments are matched by mMessageContent_id against the message id list, not
            // against the surviving content rows.
            db.execSQL("DELETE FROM mais_attachments WHERE mMessageContent_id NOT IN ( " + whereId.toString() + ");");

        }
    }

    private List<String> getAllMessageIds(SQLiteDatabase db) {
        List<String> ids = new ArrayList<String>();
        Cursor cursor = null;
        try{
            // Reads every column but keeps only id, as strings that are pasted unquoted into the
            // IN list.
            cursor =db.query("mail_message", null, null, null, null, null, "id");
            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getString(cursor.getColumnIndex("id")));
                } while(cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Loops over each account and then each of its folders, issuing one DELETE per folder. For
     * example, a folder holding 75 messages loses the 15 with the lowest _id.
     */
    private void truncateMessagesHeaders(List<String> allAccounts, SQLiteDatabase db) {
        for (String account : allAccounts) {
            List<Long> folders = getAllFolders(account, db);
            for (long folderId : folders) {
                truncateFolder(account, folderId, db);
            }
        }
    }

    // keeps only the 60 newest messages of the folder
    private void truncateFolder(String accountId, long folderID, SQLiteDatabase db){
        // The account id is bound to both placeholders, while the folder id is concatenated as a
        // number. "Newest" here means highest _id, not latest date.
        db.execSQL("DELETE FROM mail_message WHERE account = ? AND mFolder = " + folderID +
                " AND _id NOT IN ( SELECT _id FROM mail_message" +
                " WHERE account = ? AND mFolder = " + folderID +
                " ORDER BY _id DESC LIMIT 60 );", new Object[]{accountId, accountId});
    }

    /**
     * Returns the folder _id values for one login in ascending order. An account with no folders
     * yields an empty list, so nothing of it is truncated.
     */
    private List<Long> getAllFolders(String login, SQLiteDatabase db) {
        List<Long> folders = new ArrayList<Long>();
        Cursor cursor = null;
        try{
            cursor = db.query("folder", new String[]{"_id"}, "account = ?", new String[]{login}, null, null, "_id");
            if (cursor.moveToFirst()) {
                do {
                    folders.add(cursor.getLong(cursor.getColumnIndex("_id")));
                } while(cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return folders;
    }

    /**
     * Collects each account row's _id, which is the value matched against the account column of
     * folder and mail_message.
     */
    private List<String> getAllAccounts(SQLiteDatabase db) {
        List<String> accounts = new ArrayList<String>();
        Cursor cursor = null;
        try{
            cursor =db.query("accounts", null, null, null, null, null, "_id");
            if (cursor.moveToFirst()) {
                do {
                    accounts.add(cursor.getString(cursor.getColumnIndex("_id")));
                } while(cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accounts;
    }

    /**
     * Performs the same per-account copy as the 41-to-42 step; the context must be a
     * MailApplication.
     */
    private void setSubscriptForAllAccounts(String subscript, Context context) {
        MailApplication app = (MailApplication) context;
        List<MailboxProfile> accounts = app.getDataManager().getAccounts();
        for(MailboxProfile profile : accounts) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString(AccountSubscriptPreference.prefixedKey(profile.getLogin()), subscript)
                    .commit();
        }
    }
}
