/*
 * Holds one mail message as an ORMLite row, filled either from a server JSON array by index or by
 * the ORM from the mail_message table. The raw sender and recipient strings (from_full, to_full)
 * are parsed lazily through AddressParser into names, single addresses, address lists and short
 * display strings, and each result is cached in a transient field. setMFromFull and setMToFull
 * clear the matching caches. For folders 500000 and 500001 the display accessors use the recipient
 * side instead of the sender side. Static helpers build the content URIs under which messages of
 * an account are addressed.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

import ru.pelraro.mailbox.content.impl.UriMapper;
import ru.pelraro.util.MiscUtils;
import ru.pelraro.util.address.AddressParser;
import ru.pelraro.util.address.MailAddress;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.DateFormatHelper;
import ru.pelraro.util.StringUnescaper;

/**
 * Rows are keyed twice: the ORM-generated integer _id in column "id", and the server id in
 * BaseColumns._ID, which together with account forms a unique combination.
 */
@DatabaseTable(tableName = MailMessage.TABLE_NAME)
public class MailMessage implements BaseColumns, Serializable, Comparable<MailMessage>, Identifier<String>, RawId<Integer> {
    static final String CONTENT_URI_PATH = "mail";

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message";

	public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_AUTHOR = "author";
    public static final String COL_NAME_DATE = "letter_date";
    public static final String COL_NAME_DATE_SERV = "date";
    public static final String COL_NAME_FROM_FULL = "from_full";
    public static final String COL_NAME_THEME = "theme";
    public static final String COL_NAME_FOLDER_ID = "mFolder";
    public static final String COL_NAME_FOLDER_ID_RAW = "mFolderId_id";
    public static final String COL_NAME_IS_NEW = "is_new";
    public static final String COL_NAME_IS_CHECKED = "is_checked";
    public static final String COL_NAME_IS_FLAGGED = "is_flagged";
    public static final String COL_NAME_IS_FORWARDED = "is_forwarded";
    public static final String COL_NAME_IS_REPLIED = "is_replied";
    public static final String COL_NAME_HAS_ATTACH = "has_attach";
    public static final String COL_NAME_TO_FULL = "to_full";
    public static final String COL_NAME_PRIORITY = "priority";
    public static final String COL_NAME_HAS_CONTENT = "has_content";
    private static final String COL_NAME_SNIPPET = "snippet";
    
    @Deprecated
    public static final String COL_NAME_CONTENT = "content";

    private static final long serialVersionUID = -5452403382760463214L;

    public static final String TABLE_NAME = "mail_message";

    private static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");
    /**
     * Subjects longer than this are cut to this many characters plus "...", so a stored subject is
     * at most 1003 characters.
     */
    public static final int MAX_SUBJECT_LENGTH = 1000;

    /**
     * With useGetSet, ORMLite reads and writes this column through getMFromFull and setMFromFull,
     * so loading a row from the database also clears the parsed-sender caches.
     */
    @DatabaseField(columnName = COL_NAME_FROM_FULL, useGetSet = true)
    public String mFromFull;
    /**
     * Caches derived from mFromFull on first use; the setter for mFromFull sets them back to null.
     */
    private String mFromName;
    private String mFromConcise;
    private String mFromAddress;
    private List<String> mFromEmails;

    @DatabaseField(columnName = COL_NAME_TO_FULL, useGetSet = true)
    private String mToFull;
    /**
     * Caches derived from mToFull in the same way as the sender caches above.
     */
    private String mToName;
    private String mToConcise;
    private String mToAddress;
    private List<String> mToEmails;

    @DatabaseField(columnName = COL_NAME_SNIPPET)
    private String mSnippet;

    /**
     * дата письма, используется для вывода на экран
     */
    @DatabaseField(columnName = COL_NAME_DATE_SERV, dataType = DataType.DATE)
    private Date mDate;

    @DatabaseField(columnName = COL_NAME_THEME)
    private String mSubject;

    @DatabaseField(columnName = COL_NAME_IS_FLAGGED)
    private boolean mIsFlagged;

    /**
     * Part of the unique combination with the server id, so the same server id may be stored once
     * per account.
     */
    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
    private String accountName;

    @DatabaseField(columnName = COL_NAME_HAS_ATTACH)
    private boolean mHasAttaches;

    /**
     * This field is deprecated.
     */
    @DatabaseField(columnName = COL_NAME_AUTHOR)
    @Deprecated
    private String mAuthor;

    @DatabaseField(columnName = COL_NAME_DATE)
    private String mLetterDate;

    @DatabaseField(columnName = BaseColumns._ID, dataType = DataType.STRING, uniqueCombo = true)
    /**
     * Уникальный идентификатор письма, назначаемый сервером
     */
    private String mId;

    /**
     * This parameter defines whether the letter is unread
     */
    @DatabaseField(columnName = COL_NAME_IS_NEW)
    private boolean mIsNew;

    @DatabaseField(columnName = COL_NAME_PRIORITY)
    private int mPriority = 0;

    /**
     * This parameter defines that reply for this messages is sent
     */
    @DatabaseField(columnName = COL_NAME_IS_REPLIED)
    private boolean mIsReplied;

    /**
     * This parameter defines that this message is forwarded
     */
    @DatabaseField(columnName = COL_NAME_IS_FORWARDED)
    private boolean mIsForwarded;

    @DatabaseField(columnName = COL_NAME_HAS_CONTENT)
    private boolean mHasContent;

    /**
     * Not a database column: the checked state lives only in memory and is not part of equals or
     * hashCode.
     */
    private boolean mIsChecked;

    /**
     * Cached display form of mDate, built by getFormattedStr and cleared by setmDate.
     */
    private String mFormattedStr;

    public MailMessage() {
    }

    /**
     * Fills every field it sets from fixed positions of the array, with defaults for absent slots.
     */
    public MailMessage(JSONArray item) {
        /* Сырые данные */
        initJsonItem(item);
    }

    /**
     * Positions read: 0 id, 1 unread, 2 priority, 3 replied, 4 forwarded, 6 attachments, 7 author,
     * 8 snippet, 9 subject, 10 date in seconds, 15 flag, 16 folder, 19 or 21 author fallback, 20
     * sender, 22 recipients. The caches need no reset here because they are still null on a
     * freshly built object.
     */
    private void initJsonItem(JSONArray item) {

        /* Уникальный id письма */
        mId = MiscUtils.optString(item, 0, null);

        /* Признак непрочитанности. 1 - непрочитанное, 0 - прочитанное. */
        mIsNew = MiscUtils.optInt(item, 1, 0) == 1;

        /* Приоритет */
        mPriority = MiscUtils.optInt(item, 2, 0);

        /* 1 – ответил */
        mIsReplied = MiscUtils.optInt(item, 3, 0) != 0;

        /* 1 – переслано */
        mIsForwarded = MiscUtils.optInt(item, 4, 0) != 0;

        /* 1 если есть вложения, 0 если отсутствуют */
        mHasAttaches = MiscUtils.optInt(item, 6, 0) == 1;

        /* Читаемое имя отправителя. */
        mAuthor = MiscUtils.optString(item, 7, null);

        /* from fullText */
        mFromFull = MiscUtils.optString(item, 20, mAuthor);

        /* папка, в которой находится письмо */
        mFolder = MiscUtils.optInt(item, 16, 0);

        // Strings are unescaped after reading; mFromFull falls back to the raw, still escaped
        // author value and is unescaped in the next step.
        if (mAuthor != null) {
            mAuthor = StringUnescaper.unescapeText(mAuthor);
        }
        if (mFromFull != null) {
            mFromFull = StringUnescaper.unescapeText(mFromFull);
        }

        /* to fullText */
        mToFull = MiscUtils.optString(item, 22, "");
        if (mToFull != null) {
            mToFull = StringUnescaper.unescapeText(mToFull);
        }
        /* Тема */
        mSubject = MiscUtils.optString(item, 9, null);
        // Truncation runs after unescaping, so the 1000-character limit applies to the decoded
        // text.
        if (mSubject != null) {
            mSubject = StringUnescaper.unescapeText(mSubject);
            checkSubjectMaxLength();
        }
        /* The start of the letter's text, cut by the server at the snippet limit */
        mSnippet = MiscUtils.optString(item, 8, null);
        if (mSnippet != null) {
            mSnippet = StringUnescaper.unescapeText(mSnippet);
        }
        /* Дата в секундах */
        mMillis = MiscUtils.optLong(item, 10, System.currentTimeMillis() / 1000) * 1000;
        setmDate(new Date(mMillis));

        /* Флаг. 1 - флаг установлен */
        mIsFlagged = (MiscUtils.optInt(item, 15, 0) == 1);

        /* fill in author by folder if it is empty */
        if (mAuthor == null || mAuthor.length() == 0) {
            // The folder is read again as a long from slot 16; in folders 500000 and 500001 the
            // author comes from slot 21, otherwise from slot 19.
            long folder = MiscUtils.optLong(item, 16, 0);
            if (folder == 500000L || folder == 500001L) {
                mAuthor = MiscUtils.optString(item, 21, null); //full to
            } else {
                mAuthor = MiscUtils.optString(item, 19, null); //full_from
            }

            // Unescaping only runs for a non-empty value, so a missing slot leaves mAuthor null.
            if (mAuthor != null && mAuthor.length() > 0) {
                mAuthor = StringUnescaper.unescapeText(mAuthor);
            }
        }
    }

    public void setHasContent(boolean hasContent) {
    	this.mHasContent = hasContent;
    }
    
    public boolean hasContent() {
    	return this.mHasContent;
    }
    
    @Override
    public Integer getGeneratedId() {
    	return _id;
    }
    
    @Override
    public void setGeneratedId(final Integer generatedId) {
    	this._id = generatedId;
    }
    
    /**
     * Auto-incremented local key, exposed through the RawId getter and setter above; it is
     * independent of the server id in mId.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    int _id;

    /**
     * Example: a 1200-character subject becomes its first 1000 characters followed by "...";
     * subjects of 1000 or fewer characters and null are left untouched.
     */
    private void checkSubjectMaxLength() {
        if (mSubject != null && mSubject.length() > MAX_SUBJECT_LENGTH) {
            mSubject = mSubject.substring(0, MAX_SUBJECT_LENGTH) + "...";
        }
    }

    public boolean hasAttaches() {
        return mHasAttaches;
    }

    public void setHasAttaches(boolean hasAttaches) {
        this.mHasAttaches = hasAttaches;
    }

    @Deprecated
    public String getAuthor() {
        return mAuthor;
    }

    @Deprecated
    public void setAuthor(String author) {
        this.mAuthor = author;
    }

    public Date getmDate() {
        return mDate;
    }

    /**
     * Clearing mFormattedStr forces getFormattedStr to reformat the new date. mMillis is not
     * updated here; only initJsonItem sets it.
     */
    public void setmDate(Date mDate) {
        this.mDate = mDate;
        mFormattedStr = null;
    }

    /**
     * Returns the JSON date in milliseconds, or -1 when the message was not built from JSON.
     */
    public long getMillis() {
        return mMillis;
    }

    /** timestamp in millisecond */
    public long mMillis = -1;

    @Override
    public String getId() {
        return mId;
    }

    /**
     * Truncation is applied again here because setSubject and database loading store the subject
     * without limiting its length.
     */
    public String getSubject() {
        checkSubjectMaxLength();
        return mSubject;
    }

    public void setSubject(String subject) {
        this.mSubject = subject;
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    public boolean isFlagged() {
        return mIsFlagged;
    }

    public boolean isForwarded() {
        return mIsForwarded;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public boolean isReplied() {
        return mIsReplied;
    }

    public void setChecked(boolean isChecked) {
        this.mIsChecked = isChecked;
    }

    /**
     * Uses the same fields as equals, with the subject taken after truncation and the long folder
     * folded to an int by XOR of its halves; snippet, recipients, mMillis, mIsChecked and _id are
     * left out.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((accountName == null) ? 0 : accountName.hashCode());
        result = prime * result + ((mAuthor == null) ? 0 : mAuthor.hashCode());
        result = prime * result + ((mDate == null) ? 0 : mDate.hashCode());
        result = prime * result + (mHasAttaches ? 1231 : 1237);
        result = prime * result + ((mFromFull == null) ? 0 : mFromFull.hashCode());
        result = prime * result + ((mId == null) ? 0 : mId.hashCode());
        result = prime * result + (mIsFlagged ? 1231 : 1237);
        result = prime * result + (mIsForwarded ? 1231 : 1237);
        result = prime * result + (mIsNew ? 1231 : 1237);
        result = prime * result + (mIsReplied ? 1231 : 1237);
        result = prime * result + ((mLetterDate == null) ? 0 : mLetterDate.hashCode());
        result = prime * result + (int) (mFolder ^ (mFolder >>> 32));
        result = prime * result + mPriority;
        result = prime * result + (getSubject() != null ? getSubject().hashCode() : 0);
        return result;
    }

    /**
     * Two messages are equal only when account, author, date, attachments, folder, sender, server
     * id, all four status flags, letter date, priority and truncated subject all match, with null
     * matching only null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof MailMessage))
            return false;
        MailMessage other = (MailMessage) obj;
        if (accountName == null) {
            if (other.accountName != null)
                return false;
        } else if (!accountName.equals(other.accountName))
            return false;
        if (mAuthor == null) {
            if (other.mAuthor != null)
                return false;
        } else if (!mAuthor.equals(other.mAuthor))
            return false;
        if (mDate == null) {
            if (other.mDate != null)
                return false;
        } else if (!mDate.equals(other.mDate))
            return false;
        if (mHasAttaches != other.mHasAttaches)
            return false;
        if (mFolder != other.mFolder)
            return false;
        if (mFromFull == null) {
            if (other.mFromFull != null)
                return false;
        } else if (!mFromFull.equals(other.mFromFull))
            return false;
        if (mId == null) {
            if (other.mId != null)
                return false;
        } else if (!mId.equals(other.mId))
            return false;
        if (mIsFlagged != other.mIsFlagged)
            return false;
        if (mIsForwarded != other.mIsForwarded)
            return false;
        if (mIsNew != other.mIsNew)
            return false;
        if (mIsReplied != other.mIsReplied)
            return false;
        if (mLetterDate == null) {
            if (other.mLetterDate != null)
                return false;
        } else if (!mLetterDate.equals(other.mLetterDate))
            return false;
        if (mPriority != other.mPriority)
            return false;
        // The comparison goes through getSubject, so two subjects that differ only past the limit
        // compare equal once truncated.
        if (mSubject == null) {
            if (other.getSubject() != null)
                return false;
        } else if (!getSubject().equals(other.getSubject()))
            return false;
        return true;
    }

    public void setFlagged(boolean isFlagged) {
        this.mIsFlagged = isFlagged;
    }

    public void setIsNew(boolean isNew) {
        this.mIsNew = isNew;
    }

    public void setForwarded(boolean isForwarded) {
        this.mIsForwarded = isForwarded;
    }

    public void setReplied(boolean isReplied) {
        this.mIsReplied = isReplied;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accName) {
        this.accountName = accName;
    }

    public static Uri getContentUri() {
        return getContentUri("any");
    }

    /**
     * For an account "a" this gives CONTENT_URI/a/mail; the no-argument overload uses the account
     * "any".
     */
    public static Uri getContentUri(String acc) {
        return Uri.withAppendedPath(CONTENT_URI, acc + "/" + CONTENT_URI_PATH);
    }

    /**
     * Builds on the folder URI from UriMapper and appends the folder id as a numeric segment.
     */
    public static Uri getContentUri(String acc, long folderid) {
        return ContentUris.withAppendedId(
                UriMapper.getFolderContentUri(acc), folderid);
    }

    /**
     * For account "a" and path "p" this gives CONTENT_URI/a/mail/p.
     */
    public static Uri getContentUri(String acc, String appendPath) {
        return Uri.withAppendedPath(getContentUri(acc), appendPath);
    }

    @Override
    public void setId(String id) {
        mId = id;
    }

    @Override
    public String toString() {
        return "MailMessage [mId=" + mId + ", mAcc=" + accountName + "]";
    }

    /**
     * Compares server ids as strings with the operands reversed, so sorting gives descending
     * lexicographic order, where "9" sorts before "10". Both ids must be non-null.
     */
    @Override
    public int compareTo(MailMessage another) {
        return another.getId().compareTo(getId());
    }

    /* in folders 500000 and 500001 the recipient is shown instead of the sender */
    public String getEmail() {
        return mFolder == 500000L || mFolder == 500001L ?
                getToAddress() : getFromAddress();
    }

    /**
     * The cache test is isEmpty, so a null or empty result is computed again on every call.
     */
    public String getToAddress() {
        if (TextUtils.isEmpty(mToAddress)) {
            mToAddress = getAddress(mToFull);
        }
        return mToAddress;
    }

    public String getFromAddress() {
        if (TextUtils.isEmpty(mFromAddress)) {
            mFromAddress = getAddress(mFromFull);
        }
        return mFromAddress;
    }

    /**
     * Returns the first parsed address, or the raw string itself when parsing yields nothing; null
     * input returns null.
     */
    private String getAddress(String from) {
        String email = from;
        if (from != null) {
            MailAddress[] mailAddresses = AddressParser.parse(from);
            if (mailAddresses.length > 0) {
                email = mailAddresses[0].getAddress();
            }
        }
        return email;
    }

    /**
     * Unlike the single-value getters, these caches test for null, so an empty list is computed
     * once and then kept.
     */
    public List<String> getEmails() {
        if (mFolder == 500000L || mFolder == 500001L) {
            if (mToEmails == null) {
                mToEmails = getEmails(mToFull);
            }
            return mToEmails;
        }
        if (mFromEmails == null) {
            mFromEmails = getEmails(mFromFull);
        }
        return mFromEmails;
    }

    /**
     * Collects the address of every parsed entry in parser order; null input gives an empty list,
     * never null.
     */
    private List<String> getEmails(String from) {
        List<String> emails = new ArrayList<String>();
        if (from != null) {
            MailAddress[] mailAddresses = AddressParser.parse(from);
            for (MailAddress address : mailAddresses) {
                emails.add(address.getAddress());
            }
        }
        return emails;
    }

    public String getName() {
        return mFolder == 500000L || mFolder == 500001L ?
                getToName() : getFromName();
    }

    public String getToName() {
        if (TextUtils.isEmpty(mToName)) {
            mToName = getName(mToFull);
        }
        return mToName;
    }

    public String getFromName() {
        if (TextUtils.isEmpty(mFromName)) {
            mFromName = getName(mFromFull);
        }
        return mFromName;
    }

    /**
     * Returns the name of the first parsed entry, or "" when the input is null or yields no
     * entries. A "" result is not kept by the isEmpty-based caches.
     */
    private String getName(String from) {
        if (from != null) {
            MailAddress[] mailAddresses = AddressParser.parse(from);
            if (mailAddresses.length > 0) {
                return mailAddresses[0].getName();
            }
        }
        return "";
    }

    private String mAvatarUrl;

    /**
     * The first non-empty URL is cached together with the size it was built for; later calls
     * return it whatever size they pass, and changing the sender does not clear it.
     */
    public String getAvatarUrl(Context context, int size) {
        if (TextUtils.isEmpty(mAvatarUrl)) {
            mAvatarUrl = AvatarUrlCreator.createAvatarUrl(context, getEmail(), getName(), size);
        }
        return mAvatarUrl;
    }

    /**
     * The folder decides whether getEmail, getEmails and getName use the recipient or the sender
     * side.
     */
    public long getFolder() {
        return mFolder;
    }

    /**
     * Папка, в которой находится письмо
     */
    @DatabaseField(columnName = COL_NAME_FOLDER_ID)
    private long mFolder;

    public void setmFolder(long mFolder) {
        this.mFolder = mFolder;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        this.mSnippet = snippet;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        this.mPriority = priority;
    }

    public String getMFromFull() {
        return mFromFull;
    }

    /**
     * Clearing the four derived values makes the next getFromName, getFromAddress, getEmails or
     * getFromConcise parse the new string.
     */
    public void setMFromFull(String fromFull) {
        this.mFromFull = fromFull;
        mFromName = null; mFromConcise = null; mFromAddress = null; mFromEmails = null;
    }

    public String getMToFull() {
        return mToFull;
    }

    /**
     * Same reset as the sender setter, for the recipient caches.
     */
    public void setMToFull(String toFull) {
        this.mToFull = toFull;
        mToName = null; mToConcise = null; mToAddress = null; mToEmails = null;
    }

    public String getToConcise(Context context) {
        if (TextUtils.isEmpty(mToConcise)) {
            mToConcise = getAddressesConcise(context, mToFull);
        }
        return mToConcise;
    }

    public String getFromConcise(Context context) {
        if (TextUtils.isEmpty(mFromConcise)) {
            mFromConcise = getAddressesConcise(context, mFromFull);
        }
        return mFromConcise;
    }

    /**
     * An empty or null input returns the localized "from is empty" text. Otherwise each entry with
     * a non-null address contributes its name, or its address when the name is empty, joined by ",
     * ". For example, entries (Ann, a@x) and (no name, b@y) give "Ann, b@y".
     */
    private String getAddressesConcise(Context context, String addresses) {
        if (TextUtils.isEmpty(addresses)) {
            return context.getString(R.string.from_is_empty_in_list);
        }

        final List<String> concise = new ArrayList<String>();
        for (MailAddress address : AddressParser.parse(addresses)) {
            String result = address.getAddress();
            // Entries without an address are dropped even if they carry a name.
            if (result != null) {
                String name = address.getName();
                concise.add(!TextUtils.isEmpty(name) ? name : address.getAddress());
            }
        }
        return TextUtils.join(", ", concise);
    }

    /**
     * Requires mDate to be non-null; the result is cached until setmDate replaces the date.
     */
    public String getFormattedStr(Context context) {
        if (TextUtils.isEmpty(mFormattedStr)) {
            mFormattedStr = DateFormatHelper.getInstance().formatSmart(getmDate().getTime(), context);
        }
        return mFormattedStr;
    }
}
