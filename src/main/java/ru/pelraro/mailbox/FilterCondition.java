/*
 * Persistent name/value condition that belongs to a filter, stored by ORMLite in its own table
 * with a foreign key column pointing at the filter. The plain and generated id accessors from both
 * interfaces all read and write the same int field, casting the Object argument to Integer.
 */
package ru.pelraro.mailbox;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.RawId;

@DatabaseTable(tableName = FilterCondition.TABLE_NAME)
public class FilterCondition implements Identifier, RawId {

    public static final String TABLE_NAME = "filter_conditions_table";
    public static final String CONTENT_TYPE_DIR  = "vnd.android.cursor.dir/vnd.com.my.mailbox.content.filter_conditions_table";
    public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.com.my.mailbox.content.filter_conditions_table";

    public static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");

    public static final String PATH_FILTERS = "filters";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_VALUE = "value";
    private static final String COLUMN_FILTER_ID = "filter_id";

    /**
     * The database assigns this value on insert, so it stays 0 until the row has been created.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int rowId;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "value")
    private String value;

    /**
     * With foreign = true, only the filter's id is stored in filter_id, and a row read back holds
     * a filter carrying just that id unless it is refreshed.
     */
    @DatabaseField(columnName = COLUMN_FILTER_ID, foreign = true)
    private Filter filter;

    /**
     * No-argument constructor lets ORMLite build instances when it reads rows.
     */
    public FilterCondition() {

    }

    public FilterCondition(String name, String value, Filter filter) {
        super();
        this.name = name;
        this.value = value;
        this.filter = filter;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Boxes the int field, so the result is never null.
     */
    public Integer getRowId() {
        return rowId;
    }

    public void setRowId(Integer id) {
        this.rowId = id;
    }

    public Integer getGeneratedRowId() {
        return rowId;
    }

    public void setGeneratedRowId(Integer id) {
        rowId = id;
    }

    /**
     * Sender conditions are recognised by the exact name "from", and the name must be non-null
     * here.
     */
    public boolean isFromSender() {
        final String name = getName();
        return name.equals("from");
    }

    @Override
    public Object getGeneratedId() {
        return getGeneratedRowId();
    }

    @Override
    public Object getId() {
        return getRowId();
    }

    @Override
    public void setGeneratedId(Object id) {
        // A non-Integer argument throws ClassCastException, and null fails when it is unboxed into
        // the int field.
        setGeneratedRowId((Integer) id);
    }

    @Override
    public void setId(Object id) {
        setRowId((Integer) id);
    }

}
