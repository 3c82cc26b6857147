/*
 * Replaces message content storage with an empty table. The ORM-mapped tables for
 * MailMessageContent and Attach are dropped, mail_message_content is recreated by raw SQL with id
 * as its primary key, and the attachment table is emptied. Existing content rows are discarded
 * rather than copied.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;

public class From42To43 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db, ConnectionSource connectionSource, OrmLiteSqliteOpenHelper helper) throws SQLException {
        // The true flag makes dropTable ignore errors, such as a missing table, instead of
        // throwing.
        TableUtils.dropTable(connectionSource, MailMessageContent.class, true);
        TableUtils.dropTable(connectionSource, Attach.class, true);

        // Uses the same column list as the rebuild in the 41-to-43 step. IF NOT EXISTS leaves the
        // table alone if one with this name still exists after the drops.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS `mail_message_content` (" +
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

        db.execSQL("DELETE FROM 'mais_attachments';");
    }
}
