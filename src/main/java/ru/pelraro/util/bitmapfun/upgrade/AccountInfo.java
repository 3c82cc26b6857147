/*
 * Describes one cached avatar image (its URL, owner account, size and cached file) and stores that
 * description as a row in a content provider's image_parameters table. A cache key derived from
 * the URL and account becomes both the row _id and the path segment of the item URI. save checks
 * for that row with isStored, then updates or inserts the values from toContentValues. fromCursor
 * reads a row back into a persistable instance, rebuilding the URL from email, name and size.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

public class AccountInfo {

    private static final String CONTENT_TYPE_PREFIX =
            "vnd.com.my.mailapp.images.cache.";

    public static final String TABLE_NAME = "image_parameters";
    public static final String TABLE_NAME_ALT = "image_parameters";

    /**
     * MIME types for a set of rows and for a single row, built from the same prefix and table
     * name.
     */
    public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/" +
            CONTENT_TYPE_PREFIX + TABLE_NAME;
    public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/" +
            CONTENT_TYPE_PREFIX + TABLE_NAME;

    public static final String COLUMN_ID = "_id"; // BaseColumns._ID
    public static final String COLUMN_ACCOUNT = "account";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_DATA = "_data";
    public static final String COLUMN_AVATAR_EMAIL = "avatar_email";
    public static final String COLUMN_AVATAR_NAME = "avatar_name";
    public static final String COLUMN_EXPIRED_DATE = "expired_date";
    public static final String COLUMN_IS_LOCAL_AVATAR = "is_local_avatar";

    /**
     * Single-row URIs are made by appending the cache key to this URI, as isStored and upsert do.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" +
            "com.my.mailapp.images.cache/" + TABLE_NAME);
    private final String email;
    private final String name;
    private final String account;
    private final String url;
    private final int size;
    private String filePath;
    private String cacheKey;
    /**
     * Only persistable instances are written by save; the URL-only constructor leaves this false.
     */
    private boolean persistable = false;
    private Date expiredDate;
    private boolean isLocal;

    private AccountInfo(String url, String mEmail, String mName, int mSize,
            String mAccount, boolean persistable) {
        this.url = url;
        this.email = mEmail;
        this.name = mName;
        this.size = mSize;
        this.account = mAccount;
        // This must run after url and account are assigned, because hashCode reads them. With both
        // null the key is 31 * (31 * 1 + 0) + 0 = 961, so "961". Reassigning either field later
        // would not change the stored key.
        this.cacheKey = String.valueOf(this.hashCode());
        this.persistable = persistable;
    }

    /**
     * Creates a non-persistable entry, so save on it does nothing.
     */
    public AccountInfo(String url) {
        this(url, null, null, 0, null, false);

    }

    public AccountInfo(String url, String email, String name, int size,
            String account) {
        this(url, email, name, size, account, true);
    }

    public void setFilePath(String filepath) {
        filePath = filepath;
    }

    public boolean isLocalAvatar() {
        return isLocal;
    }

    public String getEmail() {
        return email;
    }

    public String getAccount() {
        return account;
    }

    public void setExpiredDate(Date expiredDate) {
        this.expiredDate = expiredDate;
    }

    public String toDebugString() {
        return "url=" + url + " email=" + email + " name = " + name + "account= "
                + account + " file =" + filePath;
    }

    @Override
    public String toString() {
        return url;
    }

    /**
     * Uses only url and account, matching equals; email, name and size do not affect the value or
     * the cache key.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        result = prime * result + ((account == null) ? 0 : account.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof AccountInfo))
            return false;
        AccountInfo other = (AccountInfo) obj;
        if (url == null) {
            if (other.url != null)
                return false;
        } else if (!url.equals(other.url))
            return false;
        if (account == null) {
            if (other.account != null)
                return false;
        } else if (!account.equals(other.account))
            return false;
        return true;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    boolean isPersistable() {
        return persistable;
    }

    /**
     * Maps fields to columns, with the cache key as _id. It expects setExpiredDate to have been
     * called first, because the date is stored through getTime() as epoch milliseconds.
     */
    ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, getCacheKey());
        values.put(COLUMN_ACCOUNT, account);
        values.put(COLUMN_AVATAR_NAME, name);
        values.put(COLUMN_AVATAR_EMAIL, email);
        values.put(COLUMN_SIZE, size);
        values.put(COLUMN_DATA, filePath);
        values.put(COLUMN_EXPIRED_DATE, expiredDate.getTime());
        values.put(COLUMN_IS_LOCAL_AVATAR, isLocal);
        return values;
    }

    /**
     * Queries the single-row URI for the _id column only. Any returned row counts as stored. A
     * null cursor counts as not stored.
     */
    private static boolean isStored(AccountInfo paramInfo, Context context) {
        Uri uriItem =
                CONTENT_URI.buildUpon().appendPath(paramInfo.getCacheKey())
                        .build();
        Cursor cursor = null;
        try {
            // The finally block closes the cursor on every return path.
            cursor = context.getContentResolver().query(uriItem,
                    new String[] {
                        COLUMN_ID
                    }, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public void save(Context context) {
        if (isPersistable()) {
            upsert(this, context);
        }
    }

    /**
     * Updates the row at the item URI when it already exists; otherwise inserts into the table
     * URI, where _id comes from the values.
     */
    private static void upsert(AccountInfo info, Context context) {
        if (isStored(info, context)) {
            Uri uriItem =
                    CONTENT_URI.buildUpon().appendPath(info.getCacheKey()).build();
            context.getContentResolver().update(uriItem, info.toContentValues(), null,
                    null);
        } else {
            context.getContentResolver().insert(CONTENT_URI, info.toContentValues());
        }
    }

    public Date getExpiredDate() {
        return expiredDate;
    }

    public boolean isExpired() {
        return isDateExpired(expiredDate);
    }

    /**
     * A null date never expires. Otherwise the date is expired once the current time is strictly
     * after it.
     */
    public static boolean isDateExpired(final Date target) {
        return (target == null) ? false : new Date().after(target);
    }

    public int getSize() {
        return size;
    }

    public void setLocalAvatar(boolean isLocal) {
        this.isLocal = isLocal;
    }

    /**
     * The cursor must already be positioned on a row. Only email, name, size and account are read;
     * the file path, expiry date and local flag stay at their defaults.
     */
    public static AccountInfo fromCursor(Cursor cursor, Context context) {

        String email = cursor.getString(cursor.getColumnIndex(COLUMN_AVATAR_EMAIL));
        String name = cursor.getString(cursor.getColumnIndex(COLUMN_AVATAR_NAME));
        int size = cursor.getInt(cursor.getColumnIndex(COLUMN_SIZE));
        String account = cursor.getString(cursor.getColumnIndex(COLUMN_ACCOUNT));

        // The URL is rebuilt rather than read from the row. The cache key therefore matches the
        // stored _id only if this produces the same URL as before.
        String url = AvatarUrlCreator.createAvatarUrl(context, email, name, size);
        return new AccountInfo(url, email, name, size, account);
    }

}
