/*
 * Serves folder and mail_message rows from a SQLite database through content URIs whose first path
 * segment names the account. A static UriMatcher maps each path to a code. Query, insert, delete
 * and update switch on that code, pick the table and put the account condition (plus a folder or
 * message id condition) ahead of any caller selection, with the matching arguments first via
 * connectSelectionArgs. onCreate must run before any of them, because it creates the SqliteHelper
 * they all use. Writes that change rows call notifyChange on the request URI, and query registers
 * its cursor on that URI so observers refresh.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.List;

public class MailboxContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.my.mailbox.content";

    /**
     * Paths matched to MAIL_BODY_ID, MAIL_ATTACHES or MAIL_ATTACHE_ID fall to the default branch
     * of every switch in this provider and throw IllegalArgumentException.
     */
    private static final int FOLDERS = 1;
    private static final int MAILS_ALL = 2;
    private static final int MAILS = 3;
    private static final int MAIL_ID = 4;
    private static final int MAIL_BODY_ID = 5;
    private static final int MAIL_ATTACHES = 6;
    private static final int MAIL_ATTACHE_ID = 7;

    private static UriMatcher sUriMatcher;
    private SqliteHelper mDbHelper;

    static {
        sUriMatcher = new UriMatcher(0);
        sUriMatcher.addURI(AUTHORITY, "/*/folder", FOLDERS);
        sUriMatcher.addURI(AUTHORITY, "/*/folder/#", MAILS);
        sUriMatcher.addURI(AUTHORITY, "/*/mail", MAILS_ALL);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/#", MAIL_ID);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/#/body", MAIL_BODY_ID);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/#/attachments", MAIL_ATTACHES);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/#/attachment/#", MAIL_ATTACHE_ID);
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new SqliteHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String accountName = getAccountName(uri);
        String whereClause = "account=?";
        String[] whereArgs = new String[] { accountName };

        switch (sUriMatcher.match(uri)) {
            case MAILS_ALL:
                queryBuilder.setTables("mail_message");
                break;
            case MAILS:
                queryBuilder.setTables("mail_message");
                whereClause += " AND mFolder=?";
                // Folder id comes from the last path segment, so "/acc/folder/5" filters on
                // mFolder=5.
                whereArgs = new String[] { accountName, "" + getFolderId(uri) };
                break;
            case FOLDERS:
                queryBuilder.setTables("folder");
                if (sortOrder == null || sortOrder.length() == 0) sortOrder = "order_n";
                break;
            case MAIL_ID:
                queryBuilder.setTables("mail_message");
                whereClause += " AND _id=?";
                // Message id is the third path segment, kept as text.
                whereArgs = new String[] { accountName, getMessageId(uri) };
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }

        queryBuilder.appendWhere(whereClause);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection,
                connectSelectionArgs(selectionArgs, whereArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (sUriMatcher.match(uri)) {
            case FOLDERS:
                type = "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder";
                break;
            case MAILS_ALL:
            case MAILS:
                type = "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message";
                break;
            case MAIL_ID:
                type = "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message";
                break;
            default:
                throw new IllegalArgumentException("Unkniwn uri " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Works on a copy so the caller's ContentValues is left untouched. The account column
        // always comes from the URI and replaces any account value the caller put in.
        ContentValues insertValues = values == null ? new ContentValues() : new ContentValues(values);
        insertValues.put("account", getAccountName(uri));

        // _id is required because the mail insert builds its returned URI from it, not from the
        // SQLite row id.
        if (!insertValues.containsKey("_id")) {
            throw new IllegalArgumentException("values should contain BaseColumns._ID field for uri " + uri);
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case FOLDERS:
                // SQLiteDatabase.insert returns -1 on failure, which falls through to the
                // SQLiteException at the end.
                long folderId = db.insert("folder", "", insertValues);
                if (folderId >= 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    // Appends the SQLite row id, so the result has the MAILS shape
                    // /acc/folder/<row id>.
                    return ContentUris.withAppendedId(uri, folderId);
                }
                break;
            case MAILS_ALL:
                long mailId = db.insert("mail_message", "", insertValues);
                if (mailId >= 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    // The returned URI ends in the supplied _id string; /acc/mail plus "42" gives
                    // /acc/mail/42, which matches MAIL_ID.
                    return Uri.withAppendedPath(uri, insertValues.getAsString("_id"));
                }
                break;
            default:
                throw new IllegalArgumentException("You can't insert data by the uri = " + uri);
        }
        throw new SQLiteException("inserion failed for uri " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int deleted = 0;
        switch (sUriMatcher.match(uri)) {
            case MAILS_ALL:
                deleted = db.delete("mail_message",
                        connectSelection("account=?", selection),
                        connectSelectionArgs(selectionArgs, getAccountName(uri)));
                break;
            case MAILS:
                deleted = db.delete("mail_message",
                        connectSelection("account=?", "mFolder=?", selection),
                        connectSelectionArgs(selectionArgs, getAccountName(uri), "" + getFolderId(uri)));
                break;
            case FOLDERS:
                deleted = db.delete("folder",
                        connectSelection("account=?", selection),
                        connectSelectionArgs(selectionArgs, getAccountName(uri)));
                break;
            case MAIL_ID:
                deleted = db.delete("mail_message",
                        connectSelection("account=?", "_id=?", selection),
                        connectSelectionArgs(selectionArgs, getAccountName(uri), getMessageId(uri)));
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        if (deleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // values must be non-null, since containsKey is called on it directly, and it may not
        // touch _id. The cases build their selections the same way delete does.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (values.containsKey("_id")) {
            throw new IllegalArgumentException("Can't change BaseColumns._ID column value");
        }
        int updated = 0;
        switch (sUriMatcher.match(uri)) {
            case MAILS_ALL:
                updated = db.update("mail_message", values, connectSelection("account"
                        + "=?", selection), connectSelectionArgs(selectionArgs, getAccountName(uri)));
                break;
            case MAILS:
                updated = db.update("mail_message", values, connectSelection("account"
                        + "=?", "mFolder" + "=?", selection), connectSelectionArgs(
                                selectionArgs, new String[] { getAccountName(uri), "" + getFolderId(uri) }));
                break;
            case FOLDERS:
                updated = db.update("folder", values, connectSelection("account" + "=?",
                        selection), connectSelectionArgs(selectionArgs, getAccountName(uri)));
                break;
            case MAIL_ID:
                updated = db.update("mail_message", values, connectSelection("account"
                        + "=?", "_id" + "=?", selection), connectSelectionArgs(selectionArgs,
                                new String[] { getAccountName(uri), getMessageId(uri) }));
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        if (updated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return updated;
    }

    /**
     * The first fragment is always kept. Any later fragment that is null or empty is skipped, so a
     * missing caller selection adds nothing. For example, ("account=?", "mFolder=?", null) gives
     * "account=? AND (mFolder=?)".
     */
    private String connectSelection(String... selection) {
        if (selection.length > 0) {
            StringBuilder selectionBuilder = new StringBuilder(selection[0]);
            for (int i = 1; i < selection.length; i++) {
                String sel = selection[i];
                selectionBuilder.append(sel == null || sel.length() == 0 ? "" : (" AND (" + sel + ")"));
            }
            return selectionBuilder.toString();
        }

        // Reached only with no fragments at all; every call in this class passes at least one.
        return "";
    }

    /**
     * Puts defaultValues first and caller arguments after them, matching the order of placeholders
     * from connectSelection. For example, selectionArgs {"x"} with defaults ("acc", "5") gives
     * {"acc", "5", "x"}; null selectionArgs counts as empty.
     */
    private String[] connectSelectionArgs(String[] selectionArgs, String... defaultValues) {
        int selectionArgsLength = selectionArgs == null ? 0 : selectionArgs.length;
        String[] allSelectionArgs = new String[selectionArgsLength + defaultValues.length];
        for (int i = 0; i < defaultValues.length; i++) {
            allSelectionArgs[i] = defaultValues[i];
        }
        for (int i = 0; i < selectionArgsLength; i++) {
            allSelectionArgs[i + defaultValues.length] = selectionArgs[i];
        }
        return allSelectionArgs;
    }

    /**
     * The first path segment is the account, so /acc/mail/42 gives "acc".
     */
    private String getAccountName(Uri uri) {
        List<String> uriSegments = uri.getPathSegments();
        if (uriSegments.size() <= 0) throw new IllegalArgumentException("uri " + uri + " has no path segments");
        return uriSegments.get(0);
    }

    /**
     * Parses the last segment as an int, so /acc/folder/5 gives 5; a non-numeric segment throws
     * NumberFormatException.
     */
    private int getFolderId(Uri uri) {
        List<String> uriSegments = uri.getPathSegments();
        if (uriSegments.size() < 3) throw new IllegalArgumentException("Uri " + uri
                + " has illegal format for requesting folder id");
        return Integer.parseInt(uriSegments.get(uriSegments.size() - 1));
    }

    /**
     * Returns the third segment whatever the path length, so /acc/mail/42 gives "42".
     */
    private String getMessageId(Uri uri) {
        List<String> uriSegments = uri.getPathSegments();
        if (uriSegments.size() < 3) throw new IllegalArgumentException("Uri " + uri
                + " has illegal format for requesting folder id");
        return uriSegments.get(2);
    }

}
