package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.Log;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.AppConstants;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;

/**
 * Stored as the "accounts" table keyed by login; ordering comes from mOrderNumber via compareTo,
 * while equality uses login and password, so sorting and equality disagree.
 */
@DatabaseTable(tableName = MailboxProfile.TABLE_NAME)
@Log.LogConfig(level = Log.Level.OFF, tag = "MailboxProfile")
public class MailboxProfile implements BaseColumns, Serializable, Comparable<MailboxProfile> {

    private static final long serialVersionUID = -1047220546219729049L;
    private static final Log LOG = Log.forClass(MailboxProfile.class);

    public final static String COL_NAME_PASSWORD = "password";
    public final static String COL_NAME_ACTIVE_COOKIE = "active_session";
    public static final String COL_NAME_ACCOUNT_TYPE = "type";
    public static final String COL_NAME_ORDER_NUMBER = "order_number";
    public static final String COL_NAME_UNREAD_COUNT = "unread_count";
    public final static String TABLE_NAME = "accounts";
    public final static String KEY = "password";
    public static final String ACCOUNT_KEY_DELETED = "account_key_deleted";
    public static final String ACCOUNT_VALUE_DELETED = "account_value_deleted";
    public static final String ACCOUNT_KEY_FIRST_NAME = "account_key_first_name";
    public static final String ACCOUNT_KEY_LAST_NAME = "account_key_last_name";

    /**
     * A fixed placeholder password value; any comparison against a real password treats it as an
     * ordinary string.
     */
    public static final String PASSWORD_FAKE = "SUPER_PUPER_PASSWORD";

    private static final String CONTENT_URI_PATH = "account";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.content.accounts";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts";

    private static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content");

    /**
     * The login is the primary key, so two profiles with the same login map to one row.
     */
    @DatabaseField(id = true, columnName = MailboxProfile._ID)
    private String mLogin;

    @DatabaseField(columnName = KEY)
    private String mPassword;

    @DatabaseField(columnName = COL_NAME_ORDER_NUMBER)
    private int mOrderNumber;

    @DatabaseField(columnName = COL_NAME_UNREAD_COUNT)
    private int mUnreadCount;

    @DatabaseField(columnName = COL_NAME_ACCOUNT_TYPE, dataType = DataType.ENUM_STRING)
    private Authenticator.Type mType;

    /**
     * Eagerly loaded with the profile; stays null on profiles built with the constructors until
     * setInvalidSessions is called or the DAO fills it.
     */
    @ForeignCollectionField(eager = true)
    transient ForeignCollection<Session> mInvalidSessions;

    /**
     * Not a database column, so a profile read back from the table starts unrefreshed until
     * RefreshAccounts marks it.
     */
    private boolean mRefreshed = false;

    public static Uri getContentUri() {
        return Uri.withAppendedPath(CONTENT_URI, CONTENT_URI_PATH);
    }

    public static Uri getContentUri(final String login) {
        // The login is appended unescaped, so a login containing "/" adds extra path segments.
        return Uri.withAppendedPath(CONTENT_URI, CONTENT_URI_PATH + "/" + login);
    }

    public MailboxProfile() {

    }

    public MailboxProfile(final String login, final String password) {
        mLogin = login;
        mPassword = password;
    }

    public String getLogin() {
        return mLogin;
    }

    public void setPassword(final String password) {
        mPassword = password;
    }

    /**
     * Requires mType to be set first; a profile without a type throws NullPointerException here
     * and in isValid.
     */
    public boolean isEmptyPassword() {
        return mType.getValidator().isBlank(mPassword);
    }

    public String getPassword() {
        return mPassword;
    }

    /**
     * Synchronized on the profile, but setUpSessionInBrowser itself does not lock, so calls
     * through that method are not serialized with this one.
     */
    public synchronized void setActiveSessionGlobally(Context context) {
        setUpSessionInBrowser(context, mLogin);
    }

    /**
     * The contains check keeps the collection free of duplicates; Session equality is by cookie
     * value only, so two sessions with the same cookie count as one.
     */
    public void storeInvalidSession(Session session) {
        if (!mInvalidSessions.contains(session)) {
            mInvalidSessions.add(session);
        }
    }

    public void setInvalidSessions(final ForeignCollection<Session> sessions) {
        this.mInvalidSessions = sessions;
    }

    public ForeignCollection<Session> getInvalidSessions() {
        return mInvalidSessions;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }

    public void setUnreadCount(final int unreadCount) {
        mUnreadCount = unreadCount;
    }

    /**
     * Must stay consistent with equals: both use login and password, so changing the password
     * changes the hash of a profile already in a hash set.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mLogin == null) ? 0 : mLogin.hashCode());
        result = prime * result + ((mPassword == null) ? 0 : mPassword.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof MailboxProfile))
            return false;
        MailboxProfile other = (MailboxProfile) obj;
        if (mLogin == null) {
            if (other.mLogin != null)
                return false;
        } else if (!mLogin.equals(other.mLogin))
            return false;
        if (mPassword == null) {
            if (other.mPassword != null)
                return false;
        } else if (!mPassword.equals(other.mPassword))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "MailboxProfile [mLogin=" + mLogin + "]";
    }

    public void setUpSessionInBrowser(final Context context) {
        setUpSessionInBrowser(context, mLogin);
    }

    /**
     * Empty or null account names do nothing. Otherwise every WebView cookie is cleared before the
     * Mpop cookie is set, so switching accounts drops all other browser cookies. If no token is
     * cached, the cookie value becomes the text "null".
     */
    public static void setUpSessionInBrowser(final Context context, final String accountName) {
        if (!TextUtils.isEmpty(accountName)) {
            final AccountManager mgr = AccountManager.get(context);
            final Account acct = new Account(accountName, "com.my.mail");
            final String scookieValue = mgr.peekAuthToken(acct, "ru.pelraro");
            final String cookieDomain = AppConstants.DEFAULT_ACCOUNT_TYPE;
            CookieSyncManager.createInstance(context);
            CookieManager.getInstance().removeAllCookie();
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setCookie(cookieDomain, "Mpop=" + scookieValue);
            // Set on both the bare domain and the dot-prefixed domain so the cookie reaches the
            // host and its subdomains.
            CookieManager.getInstance().setCookie("." + cookieDomain, "Mpop=" + scookieValue);
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * An empty name counts as not deleted; otherwise only the exact marker value in the account's
     * user data means deleted.
     */
    public static boolean isAccountDeleted(final AccountManager manager, final String accountName) {
        if (TextUtils.isEmpty(accountName)) {
            return false;
        }
        final Account acct = new Account(accountName, "com.my.mail");
        final String isAccountDeleted = manager.getUserData(acct, ACCOUNT_KEY_DELETED);
        return ACCOUNT_VALUE_DELETED.equals(isAccountDeleted);
    }

    /**
     * Boxing to Integer avoids the overflow a plain subtraction would have, e.g. MIN_VALUE minus
     * 1.
     */
    @Override
    public int compareTo(final MailboxProfile another) {
        final Integer thisOrderNumber = mOrderNumber;
        final Integer anotherOrderNumber = another.mOrderNumber;
        return thisOrderNumber.compareTo(anotherOrderNumber);
    }

    public String getAvatarUrl(final Context context, final int size) {
        String url = AvatarUrlCreator.createAvatarUrl(context, mLogin, null, size);
        return url;
    }

    /**
     * A null password matches any password; mLogin must be non-null or this throws.
     */
    public boolean equals(final String login, final String password) {
        return mLogin.equals(login) && (password == null || password.equals(mPassword));
    }

    public int getOrderNumber() {
        return mOrderNumber;
    }

    public void setOrderNumber(final int orderNumber) {
        mOrderNumber = orderNumber;
    }

    public synchronized boolean isRefreshed() {
        return mRefreshed;
    }

    public Authenticator.Type getType() {
        return mType;
    }

    public void setType(final Authenticator.Type type) {
        mType = type;
    }

    public synchronized void setRefreshed() {
        mRefreshed = true;
    }

    /**
     * Valid needs a non-empty login and a password the type's validator accepts as non-empty.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(mLogin) && !isEmptyPassword();
    }
}
