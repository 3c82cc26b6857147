/*
 * Holds one mail message's headers, flags, plain and HTML bodies and attachments. It is filled
 * either from a server JSON object by the JSON constructor or by ORMLite from the
 * mail_message_content table through the annotated fields. The JSON constructor reads each key
 * through MiscUtils with a default, HTML-unescapes most address and subject fields, converts the
 * date from seconds to milliseconds, trims the plain body and hands the attachment array to
 * AttachmentFiles. Getters then return the stored values, and the subject is capped at 1000
 * characters again on each read. Folder id, message style and attachment HTML carry no
 * DatabaseField, so ORMLite neither stores nor restores them.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentResolver;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

import ru.pelraro.Log;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachmentFiles;
import ru.pelraro.util.MiscUtils;
import ru.pelraro.util.StringUnescaper;

@DatabaseTable(tableName = MailMessageContent.TABLE_NAME)
@Log.LogConfig(level = Log.Level.I, tag = "MailMessageContent")
public class MailMessageContent implements BaseColumns, Serializable, Identifier<String>, RawId<Integer> {
    static final String CONTENT_URI_PATH = "body";
    private static final long serialVersionUID = -3517098419334547274L;

    public static final String TABLE_NAME = "mail_message_content";

    private static final String COL_NAME_NEXT_ID = "next_id";
    private static final String COL_NAME_PREV_ID = "prev_id";
    private static final String COL_NAME_IS_UNREADED = "is_unreaded";
    private static final String COL_NAME_IS_FORWARDED = "is_forwarded";
    private static final String COL_NAME_IS_FLAGGED = "is_flagged";
    private static final String COL_NAME_IS_REPLIED = "is_replied";
    private static final String COL_NAME_DATE_FULL = "date_full";
    private static final String COL_NAME_TO = "to";
    private static final String COL_NAME_FROM = "from";
    private static final String COL_NAME_COPY = "copy";
    private static final String COL_NAME_TO_LIST = "to_list";
    private static final String COL_NAME_FROM_FULL = "from_full";
    private static final String COL_NAME_SUBJECT = "subject";
    private static final String COL_NAME_RESENT_TO = "resent_to";
    private static final String COL_NAME_RESENT_FROM = "resent_from";
    private static final String COL_NAME_RESENT_DATE = "resent_date";
    private static final String COL_NAME_RESENT_COMMENT = "resent_comment";
    private static final String COL_NAME_REPLY_TO = "reply_to";
    private static final String COL_NAME_SUBJECT_RE = "subject_re";
    private static final String COL_NAME_SUBJECT_FWD = "subject_fwd";
    private static final String COL_NAME_ATTACHMENTS_LIST = "attachments";
    private static final String COL_NAME_HAS_HTML = "hasHtml";
    private static final String COL_NAME_LET_BODY_HTML = "let_body_html";
    private static final String COL_NAME_LET_BODY_PLAIN = "let_body_plain";
    private static final String COL_NAME_QUOTE_STRING = "quote_string";
    private static final String COL_NAME_REPLAY_ALL_TO = "reply_all_to";
    private static final String COL_NAME_REPLAY_ALL_CC = "reply_all_cc";

    /**
     * MIME types for a list and for a single row, built on the Android cursor base types, so they
     * read "vnd.android.cursor.dir/..." and "vnd.android.cursor.item/..." with the table name at
     * the end.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.my.mailbox.content." + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.my.mailbox.content." + TABLE_NAME;

    private static final Log LOG = Log.forClass(MailMessageContent.class);

    @DatabaseField(columnName = COL_NAME_NEXT_ID)
    public String mNextMessageId;

    @DatabaseField(columnName = COL_NAME_PREV_ID)
    public String mPrevMessageId;

    /**
     * Server message id, kept as text in the "_id" column; getId and setId use it, while the
     * numeric ORMLite key is the separate _id int field.
     */
    @DatabaseField(columnName = BaseColumns._ID, dataType = DataType.STRING)
    private String mMailId;

    /**
     * These start as empty strings, so canReplyAll sees no recipients on an object that was
     * neither parsed nor loaded; the JSON constructor overwrites both with the unescaped server
     * values.
     */
    @DatabaseField(columnName = COL_NAME_REPLAY_ALL_TO)
    public String mReplyAllTo = "";

    @DatabaseField(columnName = COL_NAME_REPLAY_ALL_CC)
    public String mReplyAllCC = "";

    /**
     * Not annotated, so only the JSON constructor sets it; after an ORMLite load it stays 0.
     */
    private long mFolderId;

    @DatabaseField(columnName = COL_NAME_IS_UNREADED)
    public boolean mIsUnreaded;

    @DatabaseField(columnName = COL_NAME_IS_FLAGGED)
    private boolean mIsFlagged;

    @DatabaseField(columnName = COL_NAME_IS_REPLIED)
    private boolean mIsReplied;

    @DatabaseField(columnName = COL_NAME_IS_FORWARDED)
    private boolean mIsForwarded;

    /**
     * Message time in milliseconds; the JSON source gives seconds.
     */
    @DatabaseField(columnName = COL_NAME_DATE_FULL)
    public long mMillis;

    @DatabaseField(columnName = COL_NAME_TO)
    private String mTo;

    @DatabaseField(columnName = COL_NAME_FROM)
    private String mFrom;

    @DatabaseField(columnName = COL_NAME_COPY)
    public String mCC;

    @DatabaseField(columnName = COL_NAME_TO_LIST)
    private String mToList;

    @DatabaseField(columnName = COL_NAME_FROM_FULL)
    private String mFromFull;

    @DatabaseField(columnName = COL_NAME_SUBJECT)
    private String mSubject;

    @DatabaseField(columnName = COL_NAME_RESENT_TO)
    private String mReSentTo;

    @DatabaseField(columnName = COL_NAME_RESENT_FROM)
    private String mReSentFrom;

    @DatabaseField(columnName = COL_NAME_RESENT_DATE)
    private String mReSentDate;

    @DatabaseField(columnName = COL_NAME_RESENT_COMMENT)
    private String mReSendComment;

    @DatabaseField(columnName = COL_NAME_REPLY_TO)
    private String mReplyTo;

    @DatabaseField(columnName = COL_NAME_SUBJECT_RE)
    private String mSubjectRe;

    @DatabaseField(columnName = COL_NAME_SUBJECT_FWD)
    private String mSubjectFwd;

    /**
     * Eager, so ORMLite loads the attachment rows together with the message; the JSON constructor
     * replaces this empty list with the parsed one.
     */
    @ForeignCollectionField(columnName = COL_NAME_ATTACHMENTS_LIST, eager = true)
    private Collection<Attach> mAttachments = new ArrayList<Attach>();


    //string to add on start of every inner quoted line ">"
    @DatabaseField(columnName = COL_NAME_QUOTE_STRING)
    private String mQuoteString;

    @DatabaseField(columnName = COL_NAME_LET_BODY_HTML)
    private String mLetBodyHtml;

    @DatabaseField(columnName = MailMessageContent.COL_NAME_LET_BODY_PLAIN)
    private String mLetBodyPlain;

    /**
     * Defaults to 1 for objects made by the no-argument constructor, but the JSON constructor
     * falls back to 0 when "has_html_part" is missing.
     */
    @DatabaseField(columnName = COL_NAME_HAS_HTML)
    public int m_HasHtmlPart = 1;

    /**
     * This field and mAttachmentHtml have no DatabaseField, so they hold values only on objects
     * built from JSON.
     */
    private String mStyleForMessage;

    private String mAttachmentHtml;

    /**
     * Used by ORMLite, which fills the annotated fields after construction.
     */
    public MailMessageContent() {

    }

    /**
     * Every key is optional: strings fall back to null, numbers to 0 and the quote prefix to "> ".
     * Order matters where a step reads an earlier result: the subject cap runs after mSubject is
     * set, and the plain body is trimmed right after it is read.
     */
    public MailMessageContent(JSONObject jMessageInfo) {

        mReplyAllTo = StringUnescaper.unescapeHtml(MiscUtils.optString(jMessageInfo, "ReplyAllTo", null));
        mReplyAllCC = StringUnescaper.unescapeHtml(MiscUtils.optString(jMessageInfo, "ReplyAllCC", null));
        mMailId = MiscUtils.optString(jMessageInfo, "Id", null);
        mFolderId = MiscUtils.optLong(jMessageInfo, "FolderId", 0);
        mNextMessageId = MiscUtils.optString(jMessageInfo, "NextId", null);
        mPrevMessageId = MiscUtils.optString(jMessageInfo, "PrevId", null);
        // A flag is true only when the value is exactly 1; a missing key or any other value, such
        // as 2, gives false.
        mIsUnreaded = (MiscUtils.optInt(jMessageInfo, "Unread", 0) == 1 ? true : false);
        mIsFlagged = (MiscUtils.optInt(jMessageInfo, "Flagged", 0) == 1 ? true : false);
        mIsReplied = (MiscUtils.optInt(jMessageInfo, "Reply", 0) == 1 ? true : false);
        mIsForwarded = (MiscUtils.optInt(jMessageInfo, "Forward", 0) == 1 ? true : false);
        // The int is widened to long before multiplying by 1000L, so the product is computed in
        // long; 1700000000 seconds becomes 1700000000000 ms.
        mMillis = MiscUtils.optInt(jMessageInfo, "DateFull", 0);
        mMillis *= 1000L;
        mTo = StringUnescaper.unescapeHtml(MiscUtils.optString(jMessageInfo, "To", null));
        mFrom = StringUnescaper.unescapeHtml(MiscUtils.optString(jMessageInfo, "From", null));
        mCC = StringUnescaper.unescapeHtml(MiscUtils.optString(jMessageInfo, "Cc", null));
        mToList = StringUnescaper.unescapeHtml(MiscUtils.optString(jMessageInfo, "ToList", null));
        mFromFull = StringUnescaper.unescapeHtml(MiscUtils.optString(jMessageInfo, "FromFull", null));
        mSubject = StringUnescaper.unescapeHtml(MiscUtils.optString(jMessageInfo, "Subject", null));
        checkSubjectMaxLength();

        // The resent fields are stored as received, without HTML unescaping.
        mReSentTo = MiscUtils.optString(jMessageInfo, "ReSentTo", null);
        mReSentFrom = MiscUtils.optString(jMessageInfo, "ReSentFrom", null);
        mReSentDate = MiscUtils.optString(jMessageInfo, "ReSentDate", null);
        mReSendComment = MiscUtils.optString(jMessageInfo, "ReSendComment", null);
        mReplyTo = StringUnescaper.unescapeHtml(MiscUtils.optString(jMessageInfo, "ReplyTo", null));

        if (mReplyTo != null)
            mReplyTo = mReplyTo.replace("&lt;", "<").replace("&gt;", ">");

        mSubjectRe = StringUnescaper.unescapeHtml(MiscUtils.optString(jMessageInfo, "SubjectRe", null));
        mSubjectFwd = StringUnescaper.unescapeHtml(MiscUtils.optString(jMessageInfo, "SubjectFwd", null));

        mLetBodyHtml = MiscUtils.optString(jMessageInfo, "let_body", null);
        mLetBodyPlain = MiscUtils.optString(jMessageInfo, "let_body_converted", null);


        // Null bodies skip this step, since deleteOffsetsIfNeedIt reads mLetBodyPlain directly.
        if (mLetBodyPlain != null)
            mLetBodyPlain = deleteOffsetsIfNeedIt();

        mQuoteString = MiscUtils.optString(jMessageInfo, "quote_string", "> ");

        // Second pass removes leading newlines and spaces that the tab and newline trim left
        // behind. Example: "\n\t  Hi\n" becomes "  Hi" after deleteOffsetsIfNeedIt and then "Hi"
        // here.
        if (mLetBodyPlain != null && mLetBodyPlain.length() > 0) {

            if (mLetBodyPlain.charAt(0) == '\n' || mLetBodyPlain.charAt(0) == ' ') {
                int i = 0;
                int iMax = mLetBodyPlain.length();

                while (i < iMax && (mLetBodyPlain.charAt(i) == '\n' || mLetBodyPlain.charAt(i) == ' '))
                    i++;

                // When the body is nothing but newlines and spaces, i reaches iMax and the body is
                // kept unchanged rather than emptied.
                if (i < iMax)
                    mLetBodyPlain = mLetBodyPlain.substring(i);
            }
        }

        mStyleForMessage = MiscUtils.optString(jMessageInfo, "style_for_message", null);
        mAttachmentHtml = MiscUtils.optString(jMessageInfo, "Attachment_html", null);
        m_HasHtmlPart = MiscUtils.optInt(jMessageInfo, "has_html_part", 0);

        // Replaces the default empty list; this instance is passed along with the attachment array
        // and host.
        mAttachments = AttachmentFiles.parseAttachments(MiscUtils.optJSONArray(jMessageInfo, "Attachments"),
                MiscUtils.optString(jMessageInfo, "AttachmentHost", null), this);
    }

    public String getNextMessageId() {
        return mNextMessageId;
    }

    public String getPrevMessageId() {
        return mPrevMessageId;
    }

    public String getReplyTo() {
        return mReplyTo;
    }

    /**
     * Strips leading and trailing '\n' and '\t' (not spaces) from mLetBodyPlain and returns the
     * result without assigning it; the caller stores it. Requires mLetBodyPlain to be non-null.
     * Any throwable leaves the body as it was.
     */
    private String deleteOffsetsIfNeedIt() {
        String answer = mLetBodyPlain;

        try {
            int iBegin = 0;
            while (iBegin < mLetBodyPlain.length() && (mLetBodyPlain.charAt(iBegin) == '\n' || mLetBodyPlain.charAt(iBegin) == '\t'))
                iBegin++;

            String trimmed = mLetBodyPlain.substring(iBegin);

            // a body made only of line breaks and tabs is returned unchanged
            if (!trimmed.equals("")) {
                int iEnd = trimmed.length() - 1;

                while (iEnd >= 0 && (trimmed.charAt(iEnd) == '\n' || trimmed.charAt(iEnd) == '\t'))
                    iEnd--;

                // iEnd pointed at the last kept character, so one past it is the exclusive end for
                // substring; for "Hi\n\t" iEnd stops at 1 and becomes 2, giving "Hi".
                iEnd++;

                answer = trimmed.substring(0, iEnd);
            }
        } catch (Throwable e) {
        }

        return answer;
    }

    /**
     * Applies the 1000-character cap again, so a subject loaded by ORMLite is also cut on read.
     */
    public String getSubject() {
        checkSubjectMaxLength();
        return mSubject;
    }

    public String getSubjectFwd() {
        return mSubjectFwd;
    }

    public String getSubjectRe() {
        return mSubjectRe;
    }

    public String getQuoteString() {
        return mQuoteString;
    }

    public String getFromFull() {
        return mFromFull;
    }

    public String getFrom() {
        return mFrom;
    }

    /**
     * Returns only the reply-all To list; mReplyAllCC has no getter here and is read by
     * canReplyAll.
     */
    public String getReplyAll() {
        return mReplyAllTo;
    }

    public String getTo() {
        return mTo;
    }

    public String getCC() {
        return mCC;
    }

    public boolean getFlagged() {
        return mIsFlagged;
    }

    public String getBodyHTML() {
        return mLetBodyHtml;
    }

    public String getBodyPlain() {
        return mLetBodyPlain;
    }

    public String getMailMessageId() {
        return mMailId;
    }

    public long getMailMessageFolderId() {
        return mFolderId;
    }

    /**
     * Throws NullPointerException if setAttachments was given null.
     */
    public int getAttachCount() {
        return mAttachments.size();
    }

    public Collection<Attach> getAttachList() {
        return mAttachments;
    }

    public void setAttachments(Collection<Attach> attaches) {
        mAttachments = attaches;
    }

    public boolean canReplyAll() {
        if ((mReplyAllCC != null && mReplyAllCC.length() > 0) ||
                (mReplyAllTo != null && mReplyAllTo.length() != 0 && mReplyAllTo.indexOf('@') < mReplyAllTo.indexOf(',')))
            return true;
        return false;
    }

    @Override
    public String getId() {
        return mMailId;
    }

    @Override
    public void setId(String key) {
        mMailId = key;
    }

    @Override
    public String toString() {
        return "[ id = " + mMailId + ", folder = " + mFolderId + " ]";
    }

    /**
     * Separate from getId, which returns the string message id.
     */
    @Override
    public Integer getGeneratedId() {
        return _id;
    }

    @Override
    public void setGeneratedId(Integer id) {
        _id = id;
    }

    // numeric row id, stored in the "id" column
    @DatabaseField(columnName = "id", id = true)
    int _id;

    /**
     * Cuts a subject longer than 1000 characters to its first 1000 plus "...", giving 1003
     * characters. Calling it again yields the same string, because the first 1000 characters do
     * not change.
     */
    private void checkSubjectMaxLength() {
        final int MAX_LENGTH = 1000;

        if (mSubject != null && mSubject.length() > MAX_LENGTH)
            mSubject = mSubject.substring(0, MAX_LENGTH) + "...";
    }

    /**
     * In milliseconds, as scaled by the JSON constructor; 0 when "DateFull" was missing or the
     * object came from ORMLite without that column set.
     */
    public long getFullDate() {
        return mMillis;
    }
}
