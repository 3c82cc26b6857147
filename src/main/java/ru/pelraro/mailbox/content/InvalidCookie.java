/*
 * ORMLite table invalid_cookies whose rows hold only a foreign reference to a MailboxProfile,
 * stored in column account_id.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = InvalidCookie.TABLE_NAME)
public class InvalidCookie {

    public static final String TABLE_NAME = "invalid_cookies";
    public static final String COL_NAME_ACCOUNT_ID = "account_id";

    @DatabaseField(columnName = COL_NAME_ACCOUNT_ID, foreign = true)
    private MailboxProfile account;
}
