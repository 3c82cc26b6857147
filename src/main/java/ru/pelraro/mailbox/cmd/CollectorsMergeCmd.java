/*
 * Merges a list of Collector records into the stored collector rows of one account, using a
 * MergeCmd whose merger delegate is an anonymous DbMergerDelegate defined here. Every query and
 * delete the delegate issues is limited to rows whose account_id equals accountId. Each one works
 * on the collector_email column, which holds the value of Collector.getId(). The constructor
 * enables trimming at both ends, so the merger may call removeTop and removeBottom, which delete
 * stored rows that sort before or after a given collector.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Collector;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Identifier;

@Log.LogConfig(level = Log.Level.I, tag = "MergeCollectors")
public class CollectorsMergeCmd extends MergeCmd<Collector, Integer> {

    private static final Log log = Log.forClass(CollectorsMergeCmd.class);

    /**
     * Orders collectors by comparing their getId() values with compareTo; this is the comparator
     * handed to the DbMergerDelegate below.
     */
    private static final Comparator<Collector> COLLECTOR_ID_COMPARATOR = new Comparator<Collector>() {
        @Override
        public int compare(Collector collector, Collector collector2) {
            return collector.getId().compareTo(collector2.getId());
        }
    };

    private final String accountId;

    /**
     * createMergerDelegate runs inside the super constructor before accountId is set. This works
     * because the delegate reads accountId from this object only when a query runs.
     */
    public CollectorsMergeCmd(AsyncDbHandler handler, Dao<Collector, Integer> dao, List<Collector> items, String accountId) {
        super(handler, dao, items, true, true);
        this.accountId = accountId;
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<Collector, Integer> createMergerDelegate() {
        return new DbMergerDelegate(getDao(), COLLECTOR_ID_COMPARATOR) {
            @Override
            public boolean hasElement(Identifier element) {
                return containsCollector((Collector) element);
            }

            @Override
            public void onElementChanged(Identifier oldElement, Identifier newElement, int position) {
                updateCollector((Collector) oldElement, (Collector) newElement, position);
            }

            @Override
            protected PreparedQuery prepareQuery(QueryBuilder builder, Identifier topElm, Identifier bottomElm) throws SQLException {
                return buildQuery(builder, (Collector) topElm, (Collector) bottomElm);
            }

            @Override
            public int removeBottom(Identifier elm) {
                return deleteOlder((Collector) elm);
            }

            @Override
            public int removeTop(Identifier elm) {
                return deleteNewer((Collector) elm);
            }

            // Both bounds are ignored: the prepared window is every row of the account, sorted by
            // collector_email ascending.
            protected PreparedQuery<Collector> buildQuery(QueryBuilder<Collector,
                    Integer> queryBuilder, Collector topElement,
                                                          Collector bottomElement) throws SQLException {
                return queryBuilder
                        .orderBy("collector_email", true)
                        .where()
                        .eq("account_id", accountId)
                        .prepare();
            }

            // Deletes the account's rows whose collector_email sorts strictly before newest's id
            // (le combined with ne). For example, with stored emails a, b, c and newest b, only a
            // is removed. A null newest deletes every row of the account. On SQLException the
            // error is printed and 0 is returned, and the result is added to mRemoved either way.
            public int deleteNewer(Collector newest) {
                int result = 0;
                try {
                    result = newest == null ? deleteAll() : getDao().delete(getDao().queryBuilder()
                            .orderBy("collector_email", true)
                            .where()
                            .eq("account_id", accountId)
                            .and()
                            .le("collector_email", newest.getId())
                            .and()
                            .ne("collector_email", newest.getId())
                            .query());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                mRemoved += result;
                return result;
            }

            // Removes all rows of the account and returns the count, or 0 if the delete fails;
            // mRemoved is left to the callers.
            private int deleteAll() {
                int result = 0;
                try {
                    result = getDao().delete(getDao().queryForEq("account_id", accountId));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return result;
            }

            // Mirror of deleteNewer: removes rows whose collector_email sorts strictly after
            // oldest's id, so with a, b, c and oldest b only c goes. A null oldest deletes the
            // whole account.
            public int deleteOlder(Collector oldest) {
                int result = 0;
                try {
                    result = oldest == null ? deleteAll() : getDao().delete(getDao().queryBuilder()
                            .orderBy("collector_email", true)
                            .where()
                            .eq("account_id", accountId)
                            .and()
                            .gt("collector_email", oldest.getId())
                            .and()
                            .ne("collector_email", oldest.getId())
                            .query());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                mRemoved += result;
                return result;
            }

            // Matches on both account and collector_email, so the same email stored for another
            // account does not count; a query failure reports false.
            public boolean containsCollector(Collector element) {
                boolean result = false;
                try {
                    result = getDao().queryBuilder().where().eq("account_id", accountId)
                            .and()
                            .eq("collector_email", element.getId()).query().size() != 0;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return result;
            }

            // Copies newElement's generated id onto oldElement before passing both to the base
            // DbMergerDelegate change handling.
            public void updateCollector(Collector oldElement, Collector newElement, int position) {
                oldElement.setGeneratedId(newElement.getGeneratedId());
                super.onElementChanged(oldElement, newElement, position);
            }
        };
    }

}
