/*
 * A persisted login session keyed by its cookie value and linked to one MailboxProfile, which also
 * holds three sign/token pairs for sending, moving and bouncing messages. handleSignsAndTokens
 * feeds a response body to SessionTokensParser, which reports the pairs back through the
 * TokensPairListener setters. Pair fields are read and written under the object's lock, so getCopy
 * can take a consistent snapshot; equality and hashing rely only on the cookie value.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.Log;
import ru.pelraro.auth.CookieHelper;
import ru.pelraro.auth.SessionTokensParser;
import ru.pelraro.mailapp.AppConstants;

@DatabaseTable(tableName = Session.TABLE_NAME)
@Log.LogConfig(level = Log.Level.W, tag = "Cookie")
public class Session implements Serializable, Comparable<Session>, SessionTokensParser.TokensPairListener {

    public static final Log LOG = Log.forClass(Session.class);

    public final static String TABLE_NAME = "sessions";

    public static final String COOKIE_DOMAIN = "." + AppConstants.DEFAULT_ACCOUNT_TYPE;

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.content.sessions";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.content.sessions";
    private static final String CONTENT_URI_PATH = "session";

    public static final String ACCOUNT_ID = "account_id";

    /**
     * Base for getContentUri; the account name and the path segments are appended below it.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");

    /**
     * The cookie value is the row's primary key in the _id column, so two sessions with the same
     * cookie share one row.
     */
    @DatabaseField(id = true, columnName = BaseColumns._ID)
    private String cookieValue;

    /**
     * Stored as the profile's id in account_id; foreignAutoRefresh makes ORMLite load the full
     * profile when a session is read.
     */
    @DatabaseField(columnName = ACCOUNT_ID, foreign = true, foreignAutoRefresh = true)
    private MailboxProfile profile;

    @DatabaseField
    private String signSentMsg;

    @DatabaseField
    private String tokenSentMsg;

    @DatabaseField
    private String signMoveMsg;

    @DatabaseField
    private String tokenMoveMsg;

    @DatabaseField
    private String signBounceMsg;

    @DatabaseField
    private String tokenBounceMsg;

    /**
     * For account "a" the result is CONTENT_URI followed by /a/session; the two-argument form adds
     * /<cookie> after that.
     */
    public static Uri getContentUri(final String accountName) {
        return Uri.withAppendedPath(CONTENT_URI, accountName + "/" + CONTENT_URI_PATH);
    }

    public static Uri getContentUri(final String accountName, final String cookieValue) {
        return Uri.withAppendedPath(CONTENT_URI, accountName + "/" + CONTENT_URI_PATH + "/" + cookieValue);
    }

    public void setProfile(final MailboxProfile profile) {
        this.profile = profile;
    }

    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    public Session() {
    }

    public Session(final MailboxProfile profile, final String cookieValue) {
        this.profile = profile;
        this.cookieValue = cookieValue;
    }

    /**
     * The copy carries the cookie and all six sign/token fields but no profile; cookieValue is
     * read outside the lock, while the six pair fields are read inside it.
     */
    public Session getCopy() {
        Session result = new Session();
        result.cookieValue = cookieValue;
        synchronized (this) {
            result.signSentMsg = signSentMsg;
            result.signBounceMsg = signBounceMsg;
            result.signMoveMsg = signMoveMsg;
            result.tokenSentMsg = tokenSentMsg;
            result.tokenBounceMsg = tokenBounceMsg;
            result.tokenMoveMsg = tokenMoveMsg;
            return result;
        }
    }

    public String getCookieValue() {
        return cookieValue;
    }

    public void setCookieValue(final String cookieValue) {
        this.cookieValue = cookieValue;
    }

    public synchronized String getSignSentMsg() {
        return signSentMsg;
    }

    public synchronized String getTokenSentMsg() {
        return tokenSentMsg;
    }

    public synchronized String getSignMoveMsg() {
        return signMoveMsg;
    }

    public synchronized String getTokenMoveMsg() {
        return tokenMoveMsg;
    }

    public synchronized String getSignBounceMsg() {
        return signBounceMsg;
    }

    public synchronized String getTokenBounceMsg() {
        return tokenBounceMsg;
    }

    /**
     * Each setter writes both halves of its pair under the lock, so getCopy never sees a sign from
     * one pair and a token from another; separate calls to two getters can still span an update.
     */
    @Override
    public synchronized void setSendTokensPair(final String signSentMsg, final String tokenSentMsg) {
        this.signSentMsg = signSentMsg;
        this.tokenSentMsg = tokenSentMsg;
    }

    @Override
    public synchronized void setMoveTokensPair(final String signMoveMsg, final String tokenMoveMsg) {
        this.signMoveMsg = signMoveMsg;
        this.tokenMoveMsg = tokenMoveMsg;
    }

    @Override
    public synchronized void setBounceTokensPair(final String signBounceMsg, final String tokenBounceMsg) {
        this.signBounceMsg = signBounceMsg;
        this.tokenBounceMsg = tokenBounceMsg;
    }

    public String getCookieHeader() {
        return CookieHelper.createCookieHeader(cookieValue, AppConstants.DEFAULT_ACCOUNT_TYPE);
    }

    /**
     * The parser is given this session as its listener, so the set*TokensPair methods run during
     * parseForm and replace the stored pairs.
     */
    public void handleSignsAndTokens(final String responseBody) {
        new SessionTokensParser(this).parseForm(responseBody);
    }

    @Override
    public String toString() {
        return "Session [cookieValue=" + cookieValue + ", signSentMsg=" + signSentMsg + ", tokenSentMsg=" + tokenSentMsg
                + ", signMoveMsg=" + signMoveMsg + ", tokenMoveMsg="
                + tokenMoveMsg + ", signBounceMsg=" + signBounceMsg + ", tokenBounceMsg=" + tokenBounceMsg + "]";
    }

    /**
     * Every pair of sessions compares as equal, so a stable sort keeps the input order.
     */
    @Override
    public int compareTo(final Session another) {

        return 0;
    }

    /**
     * Uses only cookieValue, matching equals; a null cookie hashes to 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cookieValue == null) ? 0 : cookieValue.hashCode());
        return result;
    }

    /**
     * Two sessions are equal when their cookie values are equal or both null; instanceof lets
     * subclasses compare equal too.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Session)) {
            return false;
        }
        Session other = (Session) obj;
        if (cookieValue == null) {
            if (other.cookieValue != null) {
                return false;
            }
        } else if (!cookieValue.equals(other.cookieValue)) {
            return false;
        }
        return true;
    }

}
