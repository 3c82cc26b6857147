/*
 * Describes a mail filter row that ORMLite stores in filters_table: the owning account, a string
 * filter id, the destination folder id and name, mark-read and enabled flags, a user order index
 * and an eagerly loaded collection of FilterCondition rows. Filters sort naturally by their string
 * id, while UserComparator sorts them by order index. getContentUri builds the per-account URI
 * under this provider's authority.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

import ru.pelraro.mailbox.FilterCondition;

@DatabaseTable(tableName = Filter.TABLE_NAME)
public class Filter implements BaseColumns, Comparable<Filter>, Identifier<String>, RawId<Integer> {

    public static final String TABLE_NAME = "filters_table";

    public static final String COL_NAME_ACCOUNT = "account";
    private static final String COL_NAME_FROM_LIST = "from";
    private static final String COL_NAME_MARK_READ = "mark_read";
    private static final String COL_NAME_IS_ENABLED = "is_enabled";
    private static final String COL_NAME_DEST_FOLDER = "dest_folder";
    private static final String COL_NAME_DEST_FOLDER_NAME = "dest_folder_name";
    private static final String COL_NAME_ORDER_INDEX = "order_index";

    public static final String CONTENT_URI_PATH = "filters";
    /**
     * Built from the Android cursor base types, so CONTENT_TYPE is
     * "vnd.android.cursor.dir/vnd.com.my.mailbox.content.filters_table" and the item type differs
     * only in "item".
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + MailContentProvider.AUTHORITY + "." + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + MailContentProvider.AUTHORITY + "." + TABLE_NAME;
    public static final Uri CONTENT_URI = Uri.parse("content://" + MailContentProvider.AUTHORITY + "/" + COL_NAME_ACCOUNT);

    /**
     * Database-generated integer key in column "id" (COL_ID), exposed through RawId as
     * getGeneratedId.
     */
    @DatabaseField(columnName = COL_ID, generatedId = true)
    private int _id;

    /**
     * Forms a unique combination with the filter id column, so one filter id may occur once per
     * account.
     */
    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
    private String mAccountName;

    @DatabaseField(columnName = COL_NAME_ORDER_INDEX)
    private int orderIndex;

    /**
     * The string filter id lives in the BaseColumns "_id" column, separate from the generated "id"
     * column.
     */
    @DatabaseField(columnName = _ID, uniqueCombo = true)
    private String mFilterId;

    @DatabaseField(columnName = COL_NAME_DEST_FOLDER)
    private Long mDestFolder;

    @DatabaseField(columnName = COL_NAME_MARK_READ)
    private boolean mMarkRead;

    @DatabaseField(columnName = COL_NAME_IS_ENABLED)
    private boolean mEnabled;

    @DatabaseField(columnName = COL_NAME_DEST_FOLDER_NAME)
    private String mDestFolderName;

    /**
     * Eager loading fills the conditions when the filter is queried; a new Filter starts with an
     * empty list until setConditions replaces it.
     */
    @ForeignCollectionField(eager = true, columnName = COL_NAME_FROM_LIST)
    private Collection<FilterCondition> mConditions = new ArrayList<FilterCondition>();

    public Filter() {
    }

    /**
     * Leaves orderIndex at 0 and the conditions empty until their setters are called.
     */
    public Filter(String accountName, String id, Long dest, String destFolderName, boolean read, boolean enabled) {
        mAccountName = accountName;
        mFilterId = id;
        mDestFolder = dest;
        mMarkRead = read;
        mEnabled = enabled;
        mDestFolderName = destFolderName;
    }

    public Collection<FilterCondition> getFrom() {
        return mConditions;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public String getDestFolderName() {
        return mDestFolderName;
    }

    @Override
    public String getId() {
        return mFilterId;
    }

    @Override
    public void setId(String id) {
        mFilterId = id;
    }

    @Override
    public Integer getGeneratedId() {
        return _id;
    }

    @Override
    public void setGeneratedId(Integer id) {
        _id = id;
    }

    public static Uri getContentUri(String accountName) {
        return Uri.withAppendedPath(CONTENT_URI, accountName + "/" + CONTENT_URI_PATH);
    }

    @Override
    public int compareTo(Filter filter) {
        // Plain string ordering, so id "10" sorts before "9".
        return getId().compareTo(filter.getId());
    }

    public long getDestFolder() {
        return mDestFolder;
    }

    public boolean isRead() {
        return mMarkRead;
    }

    public void setConditions(ArrayList<FilterCondition> conditions) {
        mConditions = conditions;
    }

    public void setOrderIndex(int index) {
        orderIndex = index;
    }

    /**
     * Boxed so UserComparator can call compareTo on it.
     */
    public Integer getOrderIndex() {
        return orderIndex;
    }

    public static class UserComparator implements Comparator<Filter> {
        @Override
        public int compare(Filter filter, Filter filter2) {
            // Ascending by order index: a filter with index 0 comes before one with index 2.
            return filter.getOrderIndex().compareTo(filter2.getOrderIndex());
        }
    }
}
