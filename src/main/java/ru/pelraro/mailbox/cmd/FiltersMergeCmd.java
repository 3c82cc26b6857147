/*
 * Merges a list of Filter records into the stored filters of one account, using a DbMergerDelegate
 * built here that scopes every query and delete by the account column and orders rows by _id. New
 * filters are written with createOrUpdate. Then each FilterCondition from the filter's getFrom()
 * is saved through the separate addressDao. Both end trims are enabled, so removeTop and
 * removeBottom can drop stored filters whose _id lies before or after a given filter.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.Identifier;

@Log.LogConfig(level = Log.Level.I, tag = "MergeFilters")
public class FiltersMergeCmd extends MergeCmd<Filter, Integer> {

    private final Dao<FilterCondition, Integer> addressDao;

    private static final Log log = Log.forClass(FiltersMergeCmd.class);

    private final String accountId;

    /**
     * The delegate is created inside the super constructor before accountId and addressDao are
     * assigned; it reads both only when it runs queries, after construction.
     */
    public FiltersMergeCmd(AsyncDbHandler handler, Dao<Filter, Integer> dao, List<Filter> items, String accountId, Dao<FilterCondition, Integer> from) {
        super(handler, dao, items, true, true);
        this.accountId = accountId;
        addressDao = from;
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<Filter, Integer> createMergerDelegate() {
        return new DbMergerDelegate(getDao()) {
            @Override
            public boolean hasElement(Identifier element) {
                return containsFilter((Filter) element);
            }

            @Override
            public void onElementAdded(Identifier element, int position) {
                addFilter((Filter) element, position);
            }

            @Override
            public void onElementChanged(Identifier oldElement, Identifier newElement, int position) {
                updateFilter((Filter) oldElement, (Filter) newElement, position);
            }

            @Override
            protected PreparedQuery prepareQuery(QueryBuilder builder, Identifier topElm, Identifier bottomElm) throws SQLException {
                return buildQuery(builder, (Filter) topElm, (Filter) bottomElm);
            }

            @Override
            public int removeBottom(Identifier elm) {
                return deleteOlder((Filter) elm);
            }

            @Override
            public int removeTop(Identifier elm) {
                return deleteNewer((Filter) elm);
            }

            // Both bounds are ignored; the query returns all filters of the account in ascending
            // _id order.
            protected PreparedQuery<Filter> buildQuery(QueryBuilder<Filter,
                    Integer> queryBuilder, Filter topElement,
                                                       Filter bottomElement) throws SQLException {
                return queryBuilder
                        .orderBy("_id", true)
                        .where()
                        .eq("account", accountId)
                        .prepare();
            }

            // Deletes the account's filters with _id strictly below newest's id. For newest id 5
            // and stored ids 3, 5, 8, only 3 is removed. A null newest clears the account.
            // Failures are printed and count as 0, and the count is added to mRemoved.
            public int deleteNewer(Filter newest) {
                int result = 0;
                try {
                    result = newest == null ? deleteAll() : getDao().delete(getDao().queryBuilder()
                        .orderBy("_id", true)
                        .where()
                        .eq("account", accountId)
                        .and()
                        .le("_id", newest.getId())
                        .and()
                        .ne("_id", newest.getId())
                        .query());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                mRemoved += result;
                return result;
            }

            // Deletes every filter whose account column equals accountId and returns the row
            // count, or 0 on SQLException.
            private int deleteAll() {
                int result = 0;
                try {
                    result = getDao().delete(getDao().queryForEq("account", accountId));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return result;
            }

            // Removes filters with _id strictly above oldest's id; with stored ids 3, 5, 8 and
            // oldest 5, only 8 goes. A null oldest clears the account.
            public int deleteOlder(Filter oldest) {
                int result = 0;
                try {
                    result = oldest == null ? deleteAll() : getDao().delete(getDao().queryBuilder()
                        .orderBy("_id", true)
                        .where()
                        .eq("account", accountId)
                        .and()
                        .gt("_id", oldest.getId())
                        .and()
                        .ne("_id", oldest.getId())
                        .query());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                mRemoved += result;
                return result;
            }

            // Returns true for every input, so hasElement reports each incoming filter as already
            // stored.
            public boolean containsFilter(Filter element) {
                boolean result = true;
                return result;
            }

            // Copies the new filter's generated id onto the old one before the base change
            // handling.
            public void updateFilter(Filter oldElement, Filter newElement, int position) {
                oldElement.setGeneratedId(newElement.getGeneratedId());
                super.onElementChanged(oldElement, newElement, position);
            }

            // Stores the filter, then its conditions, and counts it in mAdded. Unlike the delete
            // and lookup helpers, a SQLException here is rethrown as IllegalStateException, which
            // ends the merge. mAdded is not incremented if either save fails.
            public void addFilter(Filter element, int position) {
                try {
                    getDao().createOrUpdate(element);
                    saveAddresses(element);
                    mAdded++;
                } catch (SQLException e) {
                    throw new IllegalStateException("Can't update element", e);
                }
            }


        };
    }

    /**
     * Saves each condition from getFrom() with createOrUpdate, so a condition whose id already
     * exists is updated instead of inserted again; the first failure stops the loop and propagates
     * to addFilter.
     */
    private void saveAddresses(Filter filter) throws SQLException {
        for (FilterCondition condition : filter.getFrom()) {
            addressDao.createOrUpdate(condition);
        }
    }

}
