/*
 * Backs ContentMerger with an ORMLite Dao. It reads the stored range through a query that
 * subclasses build in prepareQuery, counts the whole table, and writes each merge callback to the
 * database while tallying removed, added and changed counts. A SQLException while reading yields
 * an empty list or a count of 0. During writes it becomes an IllegalStateException, which leaves
 * merge after onMergeCompleted has run in its finally block.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.Log;

@Log.LogConfig(tag = "DbMergerDelegate", level = Log.Level.D)
public abstract class DbMergerDelegate<T extends Identifier<?>, ID> extends ContentMerger.ContentMergerDelegate<T, ID>{

    private static final Log LOG = Log.forClass(DbMergerDelegate.class);

    private final Dao<T, ID> mDao;

    /**
     * Each counter grows once per callback, not once per row, so deleting three rows in one
     * callback adds 1 to mRemoved; nothing here resets them.
     */
    protected int mRemoved;
    protected int mAdded;
    protected int mChanged;

    public DbMergerDelegate(Dao<T, ID> dao) {
        mDao = dao;
    }

    public DbMergerDelegate(Dao<T, ID> dao, Comparator<T> comparator) {
        super(comparator);
        mDao = dao;
    }

    @Override
    public List<T> getCorrespondingRange(T top, T bottom) {
        List<T> corresponding = null;
        try {
            corresponding = mDao.query(prepareQuery(mDao.queryBuilder(), top, bottom));
        } catch (SQLException e) {
            e.printStackTrace();
            corresponding = new ArrayList<T>();
        }
        return corresponding;
    }

    @Override
    public long getWholeDatasetSize() {
        long result = 0;
        try {
            // Counts every row in the table; a failure returns 0, which feeds the merger's final
            // size comparison.
            result = mDao.countOf(mDao.queryBuilder().setCountOf(true).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Must select the rows between top and bottom, in the order the merger's comparator uses,
     * since the merger matches stored and incoming elements by position.
     */
    protected abstract PreparedQuery<T> prepareQuery(QueryBuilder<T, ID> builder, T top, T bottom) throws SQLException;

    @Override
    public void onMergeStarted() {
        super.onMergeStarted();
    }

    @Override
    public void onMergeCompleted() {
        super.onMergeCompleted();
    }

    @Override
    public void onElementsDeleted(List<T> deleted, int index) {
        super.onElementsDeleted(deleted, index);
        try {
            // All rows of one deleted run are removed in a single Dao call.
            mDao.delete(deleted);
            mRemoved++;
        } catch (SQLException e) {
            throw new IllegalStateException("Can't delete elements", e);
        }
    }

    @Override
    public void onElementChanged(T oldElement, T newElement, int index) {
        super.onElementChanged(oldElement, newElement, index);

        try {
            // In ContentMerger's call, oldElement is the incoming element and newElement the
            // stored one, so the fetched values are written over the row.
            mDao.update(oldElement);
            mChanged++;
        } catch (SQLException e) {
            throw new IllegalStateException("Can't update element", e);
        }
    }

    @Override
    public void onElementAdded(T added, int index) {
        super.onElementAdded(added, index);
        try {
            // createOrUpdate inserts the row, or updates it if a row with the same id already
            // exists.
            mDao.createOrUpdate(added);
            mAdded++;
        } catch (SQLException e) {
            throw new IllegalStateException("Can't add element ", e);
        }
    }

    @Override
    public void onElementNotChanged(T inserted, int index) {
        super.onElementNotChanged(inserted, index);
    }

    public Dao<T, ID> getDao() {
        return mDao;
    }
}
