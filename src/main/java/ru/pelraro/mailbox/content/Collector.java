/*
 * Maps one mail collector row to the "collector" table through ORMLite annotations and builds the
 * content URIs that address collectors under an account. Each row links to its owning
 * MailboxProfile through a foreign key, and the pair of profile and collector email must be
 * unique. The row also stores a folder id and the total and unread message counts. Two keys exist
 * side by side: the Identifier id is the collector email, while the database key is a generated
 * int reached through getGeneratedId and setGeneratedId.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity class for mail collector rows.
 */
@DatabaseTable(tableName = "collector")
public class Collector implements BaseColumns, Comparable<Collector>, Identifier<String> {

    /**
     * MIME type for a single collector row; CONTENT_TYPE below is the matching type for a list of
     * rows.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.my.mailbox.content.collector";

    public static final String TABLE_NAME = "collector";

    /**
     * Foreign-key column pointing at the owning profile; it is also half of the unique combination
     * with the collector email.
     */
    public static final String ACCOUNT_ID = "account_id";

    public static final String CONTENT_URI_PATH = TABLE_NAME;

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.my.mailbox.content.collector";

    /**
     * Base URI that every collector URI starts from; the account and collector parts are appended
     * by getContentUri.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");

    /**
     * Uri.withAppendedPath appends the string as an already-encoded path, so each '/' becomes a
     * segment separator: account "a" yields base/a/collector.
     */
    public static Uri getContentUri(String accountName) {
        return Uri.withAppendedPath(CONTENT_URI, accountName + '/' + CONTENT_URI_PATH);
    }

    /**
     * Adds the collector email as one more segment after the list path, giving base/a/collector/b
     * for account "a" and email "b".
     */
    public static Uri getContentUri(String accountName, String collectorEmail) {
        return Uri.withAppendedPath(CONTENT_URI, accountName + '/' + CONTENT_URI_PATH + '/' + collectorEmail);
    }

    public static final String COL_NAME_COLLECTOR_FOLDER = "collector_folder";

    public static final String COL_NAME_COLLECTOR_EMAIL = "collector_email";

    public static final String COL_NAME_MSG_COUNT = "msg_count";

    public static final String COL_NAME_UNREAD_COUNT = "unread_count";


    /**
     * Generated int primary key, separate from getId, which returns the email; ORMLite fills it in
     * when the row is created.
     */
    @DatabaseField(generatedId = true, columnName ="id")
    int _id;

    /**
     * ORMLite needs a no-argument constructor to build objects from query rows.
     */
    @SuppressWarnings("unused")
    public Collector() {
    }

    @SuppressWarnings("unused")
    public MailboxProfile getMailboxProfile() {
        return mProfile;
    }

    /**
     * foreignAutoRefresh makes ORMLite load the whole profile when a collector is read, not just
     * its id.
     */
    @DatabaseField(foreign = true, columnName = ACCOUNT_ID, uniqueCombo = true, foreignAutoRefresh = true)
    private MailboxProfile mProfile;

    @DatabaseField(columnName = COL_NAME_COLLECTOR_EMAIL, uniqueCombo = true)
    private String mCollectorEmail;

    @DatabaseField(columnName = COL_NAME_COLLECTOR_FOLDER)
    private long mFolderId;

    @DatabaseField(columnName =  COL_NAME_MSG_COUNT)
    private int mMessagesCount;

    @DatabaseField(columnName = COL_NAME_UNREAD_COUNT)
    private int mUnreadMessagesCount;

    /**
     * Both counts start at 0, and the int folder id is widened into the long field.
     */
    public Collector(String collectorEmail, int folderId, MailboxProfile mailboxProfile) {
        mCollectorEmail = collectorEmail;
        mFolderId = folderId;
        mProfile = mailboxProfile;
    }

    public void setUnreadMessagesCount(int unreadMessagesCount) {
        mUnreadMessagesCount = unreadMessagesCount;
    }

    public int getUnreadMessagesCount() {
        return mUnreadMessagesCount;
    }

    public void setMessagesCount(int messagesCount) {
        mMessagesCount = messagesCount;
    }

    public String getCollectorEmail() {
        return mCollectorEmail;
    }

    public Long getCollectorFolderId() {
        return mFolderId;
    }

    /**
     * Hash built from the email, the folder id cut to int and both counts; the profile is left
     * out, but objects that are equal still share a hash because equals compares all of these
     * fields.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mCollectorEmail == null) ? 0 : mCollectorEmail.hashCode());
        result = prime * result + (int) mFolderId;
        result = prime * result + mMessagesCount;
        result = prime * result + mUnreadMessagesCount;
        return result;
    }

    /**
     * Compares the email, folder, profile and both counts but not _id, so a fresh object can equal
     * its stored copy; a null email or profile on this side makes the result false unless obj is
     * this same object.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (!(obj instanceof Collector)) { return false; }
        Collector other = (Collector) obj;
        if (mCollectorEmail == null) { return false; }
        else if (!mCollectorEmail.equals(other.mCollectorEmail)) { return false; }
        if (mFolderId != other.mFolderId) { return false; }
        if (mProfile == null) { return false; }
        else if (!mProfile.equals(other.mProfile)) { return false; }
        if (mMessagesCount != other.mMessagesCount) { return false; }
        if (mUnreadMessagesCount != other.mUnreadMessagesCount) { return false; }
        return true;
    }

    @Override
    public String toString(){
        return "collector email =" + mCollectorEmail + " mFolderId = " + mFolderId + " mUnreadMessagesCount" +
                mUnreadMessagesCount + " mMessagesCount=" + mMessagesCount;
    }

    /**
     * Orders by collector email alone, in String natural order; a null email here throws
     * NullPointerException.
     */
    @Override
    public int compareTo(Collector another) {
        return mCollectorEmail.compareTo(another.mCollectorEmail);
    }

    @Override
    public String getId() {
        return mCollectorEmail;
    }

    /**
     * Does nothing; the identifier stays the collector email.
     */
    @Override
    public void setId(String id) {

    }

    public int getGeneratedId() {
        return _id;
    }

    public void setGeneratedId(int id) {
        _id = id;
    }
}
