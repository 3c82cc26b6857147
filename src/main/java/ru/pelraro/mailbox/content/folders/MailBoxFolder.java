/*
 * A mail folder stored by ORMLite in the folder table. It can be built from a server JSON object,
 * from a positional JSON array, or from a name and id, and it can be written to and read from a
 * DataOutput/DataInput stream. Static predicates classify folders by reserved ids, and
 * getName(Context) uses them to replace the stored name with a localized resource string. Sorting
 * relies only on the index field, while equals and hashCode compare nearly every field.
 */
package ru.pelraro.mailbox.content.folders;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.my.mail.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.util.MiscUtils;
import ru.pelraro.util.StringUnescaper;

@DatabaseTable(tableName = MailBoxFolder.TABLE_NAME)
public class MailBoxFolder implements BaseColumns, Serializable, Comparable<MailBoxFolder>, Identifier<Long> {

	public static final String TABLE_NAME = "folder";
	private static final long serialVersionUID = -5688875723383147126L;
	public static final String COL_NAME_NAME = "name";
	public static final String COL_NAME_PARENT_ID = "parent_id";
	public static final String COL_NAME_UNREAD_COUNT = "unread_count";
	public static final String COL_NAME_MSG_COUNT = "msg_count";
	public static final String COL_NAME_ACCOUNT = "account";
	public static final String COL_NAME_HAS_SUB_FOLDERS = "has_sub_folders";
	public static final String COL_NAME_IS_ROOT = "is_root";
	public static final String COL_NAME_ORDER = "order_n";
	public static final String COL_NAME_ACCESS_TYPE = "access_type";

	/**
	 * Sort key used by compareTo and also checked by equals. No constructor sets it, so it stays 0
	 * until setIndex is called.
	 */
	@DatabaseField(columnName = COL_NAME_INDEX)
	private int index;
	public static final String COL_NAME_INDEX = "index";

	/**
	 * Server-side folder id. Paired with mAccountName as a uniqueCombo, so the same id may appear
	 * once per account.
	 */
	@DatabaseField(columnName = BaseColumns._ID, uniqueCombo = true)
	private long mId;

	@DatabaseField(columnName = COL_NAME_NAME)
	private String mName;

	@DatabaseField(columnName = COL_NAME_PARENT_ID)
	private long mParentId;

	@DatabaseField(columnName = COL_NAME_UNREAD_COUNT)
	private int mUnreadMessagesCount;

	@DatabaseField(columnName = COL_NAME_MSG_COUNT)
	private int mMessagesCount;

	/**
	 * Any value other than ACCESS_TYPE_ORDINARY (0) counts as restricted in isAccessRestricted and
	 * isPasswordFolder.
	 */
	@DatabaseField(columnName = COL_NAME_ACCESS_TYPE)
	public int mAccessType;

	/**
	 * Stored in the has_sub_folders column. The JSON constructors set it true only when the source
	 * value equals SUBFOLDERS_HAS (1).
	 */
	@DatabaseField(columnName = COL_NAME_HAS_SUB_FOLDERS)
	private boolean mIsSubfolder;

	@DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
	private String mAccountName;

	@DatabaseField(columnName = "is_root")
	private boolean mIsRoot;

	/**
	 * Not a database field, so ORMLite does not persist it, and serialize does not write it
	 * either. equals and hashCode still include it.
	 */
	private long mCollector;

	/**
	 * Row id generated by ORMLite in the "id" column. It is separate from mId, which lives in the
	 * "_id" column.
	 */
	@DatabaseField(generatedId = true, columnName = "id")
	int _id;

	@DatabaseField(columnName = COL_NAME_ORDER)
	private int mOrderNumber;

	public static final int SUBFOLDERS_DOES_NOT_HAVE = 0;
	public static final int SUBFOLDERS_HAS = 1;
	public static final int ROOT_TYPE_NOT_ROOT = 0;
	public static final int ROOT_TYPE_ROOT = 1;

	public static final int ACCESS_TYPE_ORDINARY = 0;
	public static final int ACCESS_TYPE_LOCK = 1;


	public static final String FOLDER_NAME_INCOMING = "Входящие";
	public static final int FOLDER_NULL = -1;
	public static final int FOLDER_ID_INCOMING = 0;
	public static final int FOLDER_ID_SPAM = 950;
	public static final int FOLDER_ID_SENT = 500000;
	public static final int FOLDER_ID_DRAFTS = 500001;
	public static final int FOLDER_ID_TRASH = 500002;

	/**
	 * Negative ids mark virtual folders. They cannot collide with the reserved non-negative ids
	 * above.
	 */
	public static final long FOLDER_ID_ALL_UNREAD = -2;
	public static final long FOLDER_ID_ALL_FLAGGED = -3;

	public static final String CONTENT_URI_PATH = "folder";

	public static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.content.folder";

	/**
	 * The unread count starts at Integer.MAX_VALUE instead of 0. A database load or setUnreadCount
	 * replaces it.
	 */
	public MailBoxFolder() {
		mUnreadMessagesCount = Integer.MAX_VALUE;
	}

	public MailBoxFolder(String folderName, long folderId) {
		mId = folderId;
		mName = folderName;
		mUnreadMessagesCount = 0;
		mMessagesCount = 0;
		mAccessType = ACCESS_TYPE_ORDINARY;
		mParentId = 0;
		mIsSubfolder = false;
		mCollector = 0;
	}

	/**
	 * Keys that are absent fall back to defaults: Id 0, which equals FOLDER_ID_INCOMING, Name
	 * "unknown", and 0 for the counts and parent. The account, root flag and index are left at
	 * their Java defaults.
	 */
	public MailBoxFolder(JSONObject json) {
		mId = MiscUtils.optInt(json, "Id", 0);
		mName = MiscUtils.optString(json, "Name", "unknown");
		mUnreadMessagesCount = MiscUtils.optInt(json, "Unread", 0);
		mMessagesCount = MiscUtils.optInt(json, "Messages", 0);
		mAccessType = MiscUtils.optInt(json, "Secure", ACCESS_TYPE_ORDINARY);
		mParentId = MiscUtils.optInt(json, "ParentId", 0);
		mIsSubfolder = MiscUtils.optInt(json, "IsSubfolder", SUBFOLDERS_DOES_NOT_HAVE) == SUBFOLDERS_HAS;
	}

	/**
	 * Reads by position: 0 is the id, 1 the name, 2 the unread count, 3 the total count, 4 the
	 * access type, 6 the subfolder flag and 7 the parent id. Position 5 is not read. The name is
	 * unescaped only when it is non-null.
	 */
	public MailBoxFolder(JSONArray json) {
		mId = MiscUtils.optInt(json, 0, 0);
		mName = MiscUtils.optString(json, 1, "unknown");

		if (mName != null) {
			mName = StringUnescaper.unescapeText(mName);
		}

		mUnreadMessagesCount = MiscUtils.optInt(json, 2, 0);
		mMessagesCount = MiscUtils.optInt(json, 3, 0);
		mAccessType = MiscUtils.optInt(json, 4, ACCESS_TYPE_ORDINARY);
		mParentId = MiscUtils.optInt(json, 7, 0);
		mIsSubfolder = MiscUtils.optInt(json, 6, SUBFOLDERS_DOES_NOT_HAVE) == SUBFOLDERS_HAS;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public Long getId() {
		return mId;
	}

	/**
	 * Checks run in this order: inbox, spam, sent, drafts, trash, all-unread, all-flagged. The
	 * first match returns its localized string, and a folder matching none returns mName. Example:
	 * id 500001 fails the first three checks and returns R.string.drafts_folder.
	 */
	public String getName(Context context) {
		return isIncoming(this) ? context.getString(R.string.inbox_folder) : (isSpam(this) ? context.getString
				(R.string.spam_folder) : (isSent(this) ? context.getString(R.string.sent_folder) : (isDraft(this) ? context.getString(R.string.drafts_folder) : (isTrash(this) ? context.getString(R.string.trash_folder) :
																																													   (isVirtualUnread(this) ?
																																													context.getString(R
																																															.string.mailbox_all_unread)
																																													: (isVirtualFlagged(
																																															this) ? context.getString(R.string.mailbox_all_flagged) : mName))))));

	}

	public String getName() {
		return mName;
	}

	public String getAccountName() {
		return mAccountName;
	}

	public void setAccountName(String accountName) {
		mAccountName = accountName;
	}

	public int getUnreadMessagesCount() {
		return mUnreadMessagesCount;
	}

	public int getMessagesCount() {
		return mMessagesCount;
	}

	public void setMessagesCount(int messagesCount) {
		mMessagesCount = messagesCount;
	}

	public int getAccessType() {
		return mAccessType;
	}

	public void setAccessType(int accessType) {
		mAccessType = accessType;
	}

	public long getParentId() {
		return mParentId;
	}

	public void setParentId(long parentId) {
		mParentId = parentId;
	}

	public void setUnreadCount(int unreadCount) {
		mUnreadMessagesCount = unreadCount;
	}

	public void setCollectorId(long collector) {
		mCollector = collector;
	}


	public void setName(String name) {
		mName = name;
	}


	/**
	 * deserialize must read the fields in exactly this order. A null name is written as "", so a
	 * round trip yields "" rather than null. The account, collector, index and order number are
	 * not written.
	 */
	public void serialize(DataOutputStream os) throws IOException {
		os.writeLong(mId);
		os.writeUTF(mName != null ? mName : "");
		os.writeInt(mUnreadMessagesCount);
		os.writeInt(mMessagesCount);
		os.writeInt(mAccessType);
		os.writeBoolean(mIsRoot);
		os.writeBoolean(mIsSubfolder);
		os.writeLong(mParentId);
	}

	public void deserialize(DataInputStream is) throws IOException {
		mId = is.readLong();
		mName = is.readUTF();
		mUnreadMessagesCount = is.readInt();
		mMessagesCount = is.readInt();
		mAccessType = is.readInt();
		mIsRoot = is.readBoolean();
		mIsSubfolder = is.readBoolean();
		mParentId = is.readLong();
	}

	/**
	 * Every field that equals compares feeds the hash except index, so folders that are equal
	 * always hash alike. Booleans contribute 1231 or 1237, the same values Boolean.hashCode uses.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mAccessType;
		result = prime * result + ((mAccountName == null) ? 0 : mAccountName.hashCode());
		result = prime * result + (mIsSubfolder ? 1231 : 1237);
		result = prime * result + (int) (mId ^ (mId >>> 32));
		result = prime * result + (!mIsRoot ? 1237 : 1231);
		result = prime * result + mMessagesCount;
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		result = prime * result + (int) (mParentId ^ (mParentId >>> 32));
		result = prime * result + mUnreadMessagesCount;
		result = prime * result + mUnreadMessagesCount;
		result = prime * result + (int) (mCollector ^ (mCollector >>> 32));
		return result;
	}

	/**
	 * Compares field by field, so two folders with the same id but different counts, names or
	 * accounts are not equal. The generated _id and mOrderNumber are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof MailBoxFolder)) {
			return false;
		}
		MailBoxFolder other = (MailBoxFolder) obj;
		if (mAccessType != other.mAccessType) {
			return false;
		}
		if (mAccountName == null) {
			if (other.mAccountName != null) {
				return false;
			}
		} else if (!mAccountName.equals(other.mAccountName)) {
			return false;
		}
		if (mIsSubfolder != other.mIsSubfolder) {
			return false;
		}
		if (mId != other.mId) {
			return false;
		}
		if (mCollector != other.mCollector) {
			return false;
		}
		if (mIsRoot != other.mIsRoot) {
			return false;
		}
		if (mMessagesCount != other.mMessagesCount) {
			return false;
		}
		if (mName == null) {
			if (other.mName != null) {
				return false;
			}
		} else if (!mName.equals(other.mName)) {
			return false;
		}
		if (mParentId != other.mParentId) {
			return false;
		}
		if (mUnreadMessagesCount != other.mUnreadMessagesCount) {
			return false;
		}
		if (index != other.index) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "folder [ name = " + mName + ", id = " + mId + ", index " + index + ", account = " + mAccountName
				 + " collector =" + mCollector + "]";
	}

	@Override
	public void setId(Long id) {
		mId = id;
	}

	/**
	 * Orders by ascending index. Folders with equal index return 0 no matter how their other
	 * fields differ.
	 */
	@Override
	public int compareTo(MailBoxFolder another) {
		return index > another.index ? 1 : another.index > index ? -1 : 0;
	}

	public int getGeneratedId() {
		return _id;
	}

	public void setGeneratedId(int _id) {
		this._id = _id;
	}

	public long getCollectorId() {
		return mCollector;
	}

	public boolean isAccessRestricted() {
		return mAccessType != ACCESS_TYPE_ORDINARY;
	}

	/**
	 * getId() returns a Long, which is unboxed here, so this is a numeric comparison with 0.
	 */
	public static boolean isIncoming(MailBoxFolder folder) {
		return folder.getId() == MailBoxFolder.FOLDER_ID_INCOMING;
	}

	public static boolean isVirtual(MailBoxFolder folder) {
		return isVirtual(folder.getId());
	}

	/**
	 * True only for the two virtual ids, -3 and -2.
	 */
	public static boolean isVirtual(long id) {
		return id == MailBoxFolder.FOLDER_ID_ALL_FLAGGED || id == MailBoxFolder.FOLDER_ID_ALL_UNREAD;
	}

	public static boolean isVirtualUnread(MailBoxFolder folder) {
		return folder.getId().longValue() == MailBoxFolder.FOLDER_ID_ALL_UNREAD;
	}

	public static boolean isVirtualFlagged(MailBoxFolder folder) {
		return folder.getId().longValue() == MailBoxFolder.FOLDER_ID_ALL_FLAGGED;
	}

	public static boolean isDraft(MailBoxFolder folder) {
		return isDraft(folder.getId());
	}

	public static boolean isDraft(long id) {
		return id == MailBoxFolder.FOLDER_ID_DRAFTS;
	}

	public static boolean isSent(MailBoxFolder folder) {
		return isSent(folder.getId());
	}

	public static boolean isSent(long id) {
		return id == MailBoxFolder.FOLDER_ID_SENT;
	}

	public static boolean isSpam(MailBoxFolder folder) {
		return folder.getId() == MailBoxFolder.FOLDER_ID_SPAM;
	}

	public static boolean isTrash(MailBoxFolder folder) {
		return folder.getId() == MailBoxFolder.FOLDER_ID_TRASH;
	}

	public boolean isSubFolder() {
		return mIsSubfolder;
	}

	public void setSubFolder(boolean isSubFolder) {
		mIsSubfolder = isSubFolder;
	}

	/**
	 * Uses the same test as isAccessRestricted: any non-zero access type, not only
	 * ACCESS_TYPE_LOCK.
	 */
	public boolean isPasswordFolder() {
		return mAccessType != ACCESS_TYPE_ORDINARY;
	}
}
