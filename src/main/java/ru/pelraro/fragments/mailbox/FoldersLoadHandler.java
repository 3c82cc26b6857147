/*
 * Loads all folders of one account, sorted ascending by their index column, and passes them to a
 * listener. loadFolders builds the query on the calling thread and hands it to a separate
 * FoldersQuery handler. That handler's completion callback checks the token and forwards the
 * result list to the weakly held listener, or drops it if the listener is gone.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class FoldersLoadHandler extends AsyncDbHandler {

    /**
     * Token passed with the query and checked in FoldersQuery.onQueryComplete.
     */
    private static final int QUERY_FOLDERS_REQUEST = 101;
    private final Context context;
    /**
     * A weak reference, so a pending query does not keep the listener alive.
     */
    private final WeakReference<FoldersLoadListener> listenerRef;

    public FoldersLoadHandler(Context context, FoldersLoadListener listener) {
        this.context = context;
        listenerRef = new WeakReference<FoldersLoadListener>(listener);
    }

    public void loadFolders(String accountName) {
        Dao foldersDao = MailContentProvider.getFoldersDao(context);
        QueryBuilder queryBuilder = foldersDao.queryBuilder();
        FoldersQuery query = new FoldersQuery();
        Where where = queryBuilder.where();
        try {
            where.eq("account", accountName);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Ascending order by the index column decides the order in which the listener receives
        // folders.
        queryBuilder.orderBy("index", true);
        query.startQuery(foldersDao, queryBuilder, QUERY_FOLDERS_REQUEST, null);
    }

    /**
     * Being an inner class, it reads the outer listenerRef when the query completes.
     */
    private class FoldersQuery extends AsyncDbHandler {
        @Override
        protected void onQueryComplete(int token, Object cookie, List<?> result) {
            switch (token) {
                case QUERY_FOLDERS_REQUEST:
                    if (listenerRef.get() != null) {
                        // The cast relies on the folders DAO returning MailBoxFolder rows.
                        listenerRef.get().onFoldersLoaded((List<MailBoxFolder>) result);
                    }
            }
        }
    }

    public interface FoldersLoadListener {
        void onFoldersLoaded(List<MailBoxFolder> folders);
    }
}
