/*
 * Content provider over the app's ORMLite SQLite database; its AUTHORITY is also used by other
 * content classes to build their URIs. A static UriMatcher maps account-scoped paths for folders,
 * mails, mail bodies, attachments and collectors to integer codes, and getType turns some of those
 * codes into MIME types. initHelper supplies the SqliteHelper the base provider works with. Static
 * getters hand out a typed DAO for each stored entity, each fetched from the helper registered for
 * this authority.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

@Log.LogConfig(tag = "MailContentProvider", level = Log.Level.I)
public class MailContentProvider extends OrmContentProvider {

    private static final Log LOG = Log.forClass(MailContentProvider.class);
    public static final String AUTHORITY = "com.my.mailbox.content";
    /**
     * The constructor argument 0 is the no-match code, and the codes below start at 1, so a match
     * is never mistaken for a miss.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(0);

    private static final int FOLDERS = 1;
    private static final int MAILS_ALL = 2;
    private static final int MAILS = 3;
    private static final int MAIL_ID = 4;
    private static final int MAIL_BODY_ID = 5;
    private static final int MAIL_ATTACHES = 6;
    private static final int MAIL_ATTACHE_ID = 7;
    private static final int COLLECTORS = 8;

    static {

        sUriMatcher.addURI(AUTHORITY, "/*/folder", FOLDERS);
        sUriMatcher.addURI(AUTHORITY, "/*/folder/#", MAILS);

        sUriMatcher.addURI(AUTHORITY, "/*/mail", MAILS_ALL);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*", MAIL_ID);
        // UriMatcher compares segment by segment, so this four-segment path gets its own code
        // instead of falling into MAIL_ID.
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*/body", MAIL_BODY_ID);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*/attachments", MAIL_ATTACHES);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*/attachment/#", MAIL_ATTACHE_ID);
        sUriMatcher.addURI(AUTHORITY, "/*/collector", COLLECTORS);
    }

    @Override
    public boolean onCreate() {

        return super.onCreate();
    }

    @Override
    protected OrmLiteSqliteOpenHelper initHelper() {
        // A new helper bound to this provider's context, for the base class to use.
        return new SqliteHelper(getContext());
    }

    @Override
    public String getType(Uri uri) {
        String type;
        // Attachment and collector codes have no case here. Like the no-match code 0, they reach
        // the default branch and throw IllegalArgumentException.
        switch (sUriMatcher.match(uri)) {
            case MAILS_ALL:
            case MAILS:
                // The all-mails list and the per-folder list share one type,
                // "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message".
                type = "vnd.android.cursor.dir/vnd." + AUTHORITY + ".mail_message";
                break;
            case MAIL_ID:
                type = "vnd.android.cursor.item/vnd." + AUTHORITY + ".mail_message";
                break;
            case MAIL_BODY_ID:
                type = "vnd.android.cursor.item/vnd." + AUTHORITY + ".mail_message_content";
                break;
            case FOLDERS:
                type = "vnd.android.cursor.dir/vnd." + AUTHORITY + ".folder";
                break;
            default:
                throw new IllegalArgumentException("Unkniwn uri " + uri);
        }
        return type;
    }

    /**
     * Every DAO getter follows this pattern: it asks the helper for this authority for the
     * entity's DAO. On SQLException it prints the stack trace and returns null, so callers must
     * check for null.
     */
    public static Dao<MailBoxFolder, Integer> getFoldersDao(Context context) {
        Dao<MailBoxFolder, Integer> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(MailBoxFolder.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    public static Dao<MailMessage, Integer> getMailsDao(Context context) {
        Dao<MailMessage, Integer> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(MailMessage.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    public static Dao<MailMessageContent, Integer> getMailsContentDao(Context context) {
        Dao<MailMessageContent, Integer> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(MailMessageContent.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    /**
     * Keyed by String, like the account and session DAOs; the other DAOs are keyed by Integer.
     */
    public static Dao<Attach, String> getAttachDao(Context context) {
        Dao<Attach, String> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(Attach.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    public static Dao<MailboxProfile, String> getAccountDao(Context context) {
        Dao<MailboxProfile, String> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(MailboxProfile.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    public static Dao<Session, String> getSessionDao(Context context) {
        Dao<Session, String> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(Session.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    public static Dao<Collector, Integer> getCollectorDao(Context context) {
        Dao<Collector, Integer> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(Collector.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    public static Dao<Filter, Integer> getFilterDao(Context context) {
        Dao<Filter, Integer> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(Filter.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    public static Dao<FilterCondition, Integer> getFilterConditionsDao(Context context) {
        Dao<FilterCondition, Integer> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(FilterCondition.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }
}
