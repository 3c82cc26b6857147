/*
 * Maps provider Uris to MIME-style content type strings through a static UriMatcher, and builds a
 * few base Uris. Collection paths map to the dir prefix plus a table name, and single-item paths
 * map to the item prefix plus the same name. getGeneralContentType folds an item type into its
 * collection type so notifications can be grouped per table. Any Uri outside the registered
 * patterns makes getContentType throw.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.UriMatcher;
import android.net.Uri;

import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class UriMapper {

    public final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.content.";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.content.";

    /**
     * match returns one of the codes below for a registered path, and NO_MATCH for any other path,
     * which lands in the default branch.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int FOLDERS = 1;
	private static final int MAILS_ALL = 2;
	private static final int MAILS = 3;
	private static final int MAIL_ID = 4;
	private static final int MAIL_BODY_ID = 5;
	private static final int MAIL_ATTACHES = 6;
    private static final int MAIL_ATTACHE_ID = 7;
    private static final int ACCOUNTS = 8;
    private static final int ACCOUNT_ID = 9;
    private static final int SESSIONS = 10;
    private static final int SESSION_ID = 11;
    private static final int COLLECTORS = 12;
    private static final int COLLECTOR_ID = 13;
    private static final int FILTERS = 14;

	private static final String HEADER_TABLE_NAME = "mail_message";
	private static final String MESSAGE_TABLE_NAME = "mail_message_content";
	private static final String FOLDER_TABLE_NAME = "folder";
    private static final String ACCOUNT_TABLE_NAME = "accounts";
    private static final String SESSION_TABLE_NAME = "sessions";
    private static final String COLLECTOR_TABLE_NAME = "collector";
    private static final String FILTERS_TABLE_NAME = "filters_table";

    static {
		// All patterns use one authority. A '*' matches any single segment, such as a login, while
		// '#' matches only a number, so account/a/mail/7/body matches MAIL_BODY_ID and
		// account/a/mail/x matches nothing.
		sUriMatcher.addURI("com.my.mailbox.content", "account", ACCOUNTS);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*", ACCOUNT_ID);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/session", SESSIONS);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/session/*", SESSION_ID);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/" + FOLDER_TABLE_NAME, FOLDERS);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/" + FOLDER_TABLE_NAME + "/#", MAILS);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/mail", MAILS_ALL);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/mail/#", MAIL_ID);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/mail/#" + "/body", MAIL_BODY_ID);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/mail/#" + "/attachments", MAIL_ATTACHES);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/mail/#" + "/attachment/#", MAIL_ATTACHE_ID);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/" + COLLECTOR_TABLE_NAME, COLLECTORS);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/" + COLLECTOR_TABLE_NAME + "/*", COLLECTOR_ID);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/filters/", FILTERS);
    }

    /**
     * Example: account/a/folder/3 gives MAILS, so the result is the dir prefix plus mail_message.
     */
    String getContentType(final Uri uri) {

	    final String contentType;
	    int code = sUriMatcher.match(uri);
	    switch (code) {
	        case FOLDERS:
                contentType = CONTENT_TYPE + FOLDER_TABLE_NAME;
                break;
	        case SESSIONS:
                contentType = CONTENT_TYPE + SESSION_TABLE_NAME;
                break;
	        case COLLECTORS:
                contentType = CONTENT_TYPE + COLLECTOR_TABLE_NAME;
                break;
	        case FILTERS:
	            contentType = CONTENT_TYPE + FILTERS_TABLE_NAME;
	            break;
	        // A folder's mail list and the account-wide mail list share the header table type, so
	        // observers of one also hear the other.
	        case MAILS:
                contentType = CONTENT_TYPE + HEADER_TABLE_NAME;
                break;
	        case MAILS_ALL:
                contentType = CONTENT_TYPE + HEADER_TABLE_NAME;
                break;
	        case ACCOUNTS:
                contentType = CONTENT_TYPE + ACCOUNT_TABLE_NAME;
	            break;
	        case ACCOUNT_ID:
                contentType = CONTENT_ITEM_TYPE + ACCOUNT_TABLE_NAME;
	            break;
	        case SESSION_ID:
                contentType = CONTENT_ITEM_TYPE + SESSION_TABLE_NAME;
                break;
	        case MAIL_ID:
	            contentType = CONTENT_ITEM_TYPE + HEADER_TABLE_NAME;
	            break;
	        // Attachment codes get the bare prefix with no table name. Once folded by
	        // getGeneralContentType, an attachment item becomes the bare dir prefix, the same type
	        // the attachment list gets.
	        case MAIL_ATTACHE_ID:
	            contentType = CONTENT_ITEM_TYPE;
	            break;
	        case MAIL_BODY_ID:
	            contentType = CONTENT_ITEM_TYPE + MESSAGE_TABLE_NAME;
	            break;
	        case MAIL_ATTACHES:
	            contentType = CONTENT_TYPE;
	            break;
	        case COLLECTOR_ID:
                contentType = CONTENT_ITEM_TYPE + COLLECTOR_TABLE_NAME;
                break;
	        default:
	            throw new IllegalArgumentException("Unsupported uri " + uri + ", matched value = " + code);
	    }
        return contentType;
	}

    /**
     * A type counts as a collection when it contains the dir prefix. The item prefix differs in
     * its first segment, so item types fail this test.
     */
    boolean isCollection(String type) {
        return type.contains(CONTENT_TYPE);
    }

    /**
     * Example: account/a/mail/5 maps to the item prefix plus mail_message, and the replace turns
     * it into the dir prefix plus mail_message. account/a/mail/5/body becomes the dir prefix plus
     * mail_message_content, a type that no registered collection path produces.
     */
    public String getGeneralContentType(Uri uri) {
        String type = getContentType(uri);
        return isCollection(type)
                ? type
                : type.replace(CONTENT_ITEM_TYPE, CONTENT_TYPE);
    }

    /**
     * The login and the folder table name are appended as two path segments after the folder base
     * Uri.
     */
    public static Uri getFolderContentUri(String login) {
        return Uri.withAppendedPath(MailBoxFolder.CONTENT_URI, login + "/" + FOLDER_TABLE_NAME);
    }

    public static Uri getFilterContentUri(String login) {
        return Uri.withAppendedPath(Filter.CONTENT_URI, login + "/filters");
    }

    /**
     * Without a login, the filters segment is appended directly to the base Uri.
     */
    public static Uri getFilterContentUri() {
        return Uri.withAppendedPath(Filter.CONTENT_URI, "filters");
    }

    /**
     * Uses the fixed text any as the login segment.
     */
    public static Uri getFolderContentUri() {
        return getFolderContentUri("any");
    }

}
