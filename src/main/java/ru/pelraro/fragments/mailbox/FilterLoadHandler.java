/*
 * Loads one mail filter for an account, by its id, on a background database request, and hands it
 * to a listener. loadFilter starts a custom request tagged LOAD_FILTER_REQUEST on the filter DAO.
 * onCustomRequestComplete then receives its response, shows a toast when nothing was found, or
 * passes the filter to the listener if it is still reachable.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailContentProvider;

public class FilterLoadHandler extends AsyncDbHandler {

    /**
     * Token that ties the request started in loadFilter to its branch in onCustomRequestComplete.
     */
    public static final int LOAD_FILTER_REQUEST = 100;
    private final Context context;
    /**
     * Held weakly so the handler does not keep the listener alive; once it has been collected, a
     * loaded filter is silently dropped.
     */
    private final WeakReference<FilterLoadListener> listenerRef;

    public FilterLoadHandler(Context context, FilterLoadListener listener) {
        this.context = context;
        listenerRef = new WeakReference<FilterLoadListener>(listener);
    }

    public void loadFilter(final String filterId, final String accountName) {
        // Matches rows where account equals accountName and _id equals filterId, and returns a
        // null response on no match or on an SQLException.
        startCustomRequest(MailContentProvider.getFilterDao(context), new CustomRequest<Filter, Integer>() {
            @Override
            public CommonResponse<Filter, Integer> request(Dao<Filter, Integer> dao) {
                try {
                    QueryBuilder<Filter, Integer> queryBuilder = dao.queryBuilder();
                    Where<Filter,Integer> where = queryBuilder.where();
                    where.eq("account", accountName).and()
                            .eq("_id", filterId);
                    List<Filter> filter = queryBuilder.query();
                    if (filter != null && filter.size() > 0) {
                        // Only the first matching row is used if the query returns several.
                        return new CommonResponse<Filter, Integer>(filter.get(0));
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }, LOAD_FILTER_REQUEST, null);
    }

    @Override
    protected void onCustomRequestComplete(int token, Object cookie, CommonResponse<?, ?> response) {
        switch (token) {
            case LOAD_FILTER_REQUEST:
                // The request above returns a null response when no filter is found.
                Filter filter = response == null ? null : (Filter) response.getObj();
                if (filter == null) {
                    // A missing filter and a failed query lead to the same message.
                    Toast.makeText(context, context.getString(R.string.unable_to_load_filter), Toast.LENGTH_LONG).show();
                } else {
                    if (listenerRef.get() != null) {
                        listenerRef.get().onFilterLoaded(filter);
                    }
                }
        }
    }

    /**
     * Implemented by the caller to receive a successfully loaded filter.
     */
    public interface FilterLoadListener {
        void onFilterLoaded(Filter filter);
    }
}
