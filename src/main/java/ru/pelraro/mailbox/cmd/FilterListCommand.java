/*
 * Works out which sender addresses in the given filter parameters are already covered by the
 * account's saved filters. The constructor queues a local match command. That command loads every
 * Filter row whose account equals the profile login. It then collects each email that some
 * filter's sender condition equals exactly. When a filter id is given, that filter is skipped. The
 * match command's onDone copies the result onto this command for getMatchedSenders.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxContext;

public class FilterListCommand extends ServerCommand {

    /**
     * Null until the match step has run. It also stays null if that step's query threw, because
     * the list is created only after the query returns.
     */
    private List<String> matchedSenders;

    protected FilterListCommand(Context context, MailboxContext mailboxContext, FilterParameters parameters) {
        // A null filter id means no saved filter is skipped.
        this(context, mailboxContext, parameters, null);
    }

    protected FilterListCommand(Context context, MailboxContext mailboxContext, FilterParameters parameters, String filterID) {
        super(context, mailboxContext);
        addCommand(new FilterMatchCommand(context, mailboxContext.getProfile().getLogin(), parameters, filterID) {
            @Override
            protected void onDone() {
                // Replaces onDone without calling super, and only copies the match result outward.
                FilterListCommand.this.matchedSenders = getMatchedSenders();
            }
        });
    }

    public List<String> getMatchedSenders() {
        return matchedSenders;
    }

    private static class FilterMatchCommand extends Command {

        private final Context context;
        private final FilterParameters parameters;
        private final String account;
        private final String filterId;
        private List<String> matchedSenders;

        public FilterMatchCommand(Context context, String account, FilterParameters parameters, String filterId) {
            this.context = context;
            this.parameters = parameters;
            this.account = account;
            this.filterId = filterId;
        }

        List<String> getMatchedSenders() {
            return matchedSenders;
        }

        @Override
        protected void onExecute() {
            try {
                AsyncDbHandler handler = new AsyncDbHandler();
                Dao<Filter, Integer> filterDao = MailContentProvider.getFilterDao(context);
                QueryBuilder<Filter, Integer> queryBuilder = filterDao.queryBuilder();
                queryBuilder.where().eq("account", account);
                List<Filter> filters = handler.queryBlocking(filterDao, queryBuilder);
                // Created after the query succeeds. An SQL or interrupt failure leaves it null,
                // and the exception is only printed.
                matchedSenders = new ArrayList<String>();
                for (String email: parameters.getEmails()) {
                    inner: for (Filter filter : filters) {
                        if (matchesFilter(email, filter)) {
                            matchedSenders.add(email);
                            // Leaves the filter loop after the first match, so each email is added
                            // once however many filters cover it. An address repeated in getEmails
                            // is still added once per occurrence.
                            break inner;
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        private boolean matchesFilter(String email, Filter filter) {
            for (FilterCondition from : filter.getFrom()) {
                // A condition matches only if it is a sender condition whose value equals the
                // email with case-sensitive equals. It must also belong to a filter other than
                // filterId. For example, with filterId "7", an email matched only by filter "7" is
                // not reported.
                if (from.isFromSender() && email.equals(from.getValue()) && (filterId == null || !filterId.equals(filter.getId()))) {
                    return true;
                }
            }
            return false;
        }
    }
}
