/*
 * Wraps another adapter and appends one loading row while more data may exist; binding that row
 * starts a background load of the next page. One AtomicBoolean serves as both the "more" flag and
 * isLoading, so the extra row disappears when loadNextPage returns false or an error is not
 * retryable. Subclasses supply the page loader, the completion callback and the loading view.
 */
package ru.pelraro.fragments.adapter;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.I, tag = "EndlessAdapter")
public abstract class EndlessAdapter extends ListAdapterWrapper {

    private static final Log LOG = Log.forClass(EndlessAdapter.class);
    public EndlessAdapter(BaseAdapter wrapped) {
        super(wrapped);
    }

    private View loadingView = null;
    /**
     * Initialized after the wrapper's constructor runs, so it holds the wrapped type count, one
     * past the last wrapped type id, and serves as the loading row's type.
     */
    public final int viewType = super.getViewTypeCount();
    /**
     * Starts true, so the first display shows the loading row and triggers the first load;
     * setLoading and isLoading write and read this same flag.
     */
    private AtomicBoolean hasMore = new AtomicBoolean(true);
    protected abstract boolean loadNextPage();

    protected void setLoading(boolean loading) {
        hasMore.set(loading);
    }
    
    protected boolean isLoading() {
        return hasMore.get();
    }

    protected abstract void onLoadComplete();

    protected abstract View createLoadingView(ViewGroup parent);

    public View getLoadingView() {
        return loadingView;
    }
    
    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
    }

    class LoadTask extends AsyncTask<Void, Void, Exception> {

        @Override
        protected Exception doInBackground(Void... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Exception exception) {
            onLoaded(exception);
        }

        protected Exception loadInBackground(Void... params) {
            Exception result = null;
            try {
                // Runs on a background thread; the returned boolean decides whether another
                // loading row follows, and an exception leaves the flag unchanged until onLoaded.
                hasMore.set(loadNextPage());
            } catch (Exception e) {
                result = e;
            }
            return result;
        }

        protected void onLoaded(Exception result) {
            // onPostExecute runs on the main thread; on error, the result of onLoadError decides
            // whether the loading row stays for a retry, and the default returns false.
            if (result == null) {
                onLoadComplete();
            } else {
                // result is error and hasMore indicates if can retry
                hasMore.set(onLoadError(loadingView, result));
            }
            // Clearing loadingView lets the next getView of the loading row create a new view and
            // start the next load.
            loadingView = null;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // For example, 20 wrapped rows with more pending gives 21, the last being the loading row.
        return hasMore.get() ? super.getCount() + 1 : super.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // The loading row's position equals the wrapped count, so with 20 wrapped rows position 20
        // gets viewType.
        return position == getWrappedAdapter().getCount() ? viewType : super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (position == super.getCount() && hasMore.get()) {
            // A non-null loadingView means a load is already running, so repeated binds of that
            // row return the same view without starting another task; convertView is ignored for
            // this row.
            if (loadingView == null) {
                loadingView = createLoadingView(parent);
                new LoadTask().execute();
            }
            v = loadingView;
        } else {
            v = super.getView(position, convertView, parent);
        }
        return v;
    }

    protected boolean onLoadError(View loadingView2, Exception result) {
        return false;
    }

    // true when the wrapped mail adapter has checked messages
    public boolean isMoreAvailable() {
        return getWrappedAdapter() instanceof BaseMailMessagesAdapter && 
                ((BaseMailMessagesAdapter) getWrappedAdapter()).getCheckedSet().size() > 0;
    }
}
