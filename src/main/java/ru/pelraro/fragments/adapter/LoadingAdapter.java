/*
 * Base list adapter that fetches pages of items off the UI thread and merges them into an
 * in-memory list. previousOffset and loadedCount bound the window to load. advance, loadMore and
 * setLoadedCount move that window and start a LoadTask, and the first getCount call on a
 * non-deferred adapter starts a refreshing load. LoadTask calls the subclass's loadItems in the
 * background, merges the page into items on the UI thread through updateItems and trims anything
 * past the loaded range. It also reports to the visibility listener (true at the start, false at
 * the end) and to the loading listener.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.fragments.CounterListener;

/**
 * Common logic of loading data in list item and showing items
 */

@Log.LogConfig(level = Log.Level.I, tag = "LoadingAdapter")
public abstract class LoadingAdapter<T> extends BaseAdapter {
	public static final int DEFAULT_OFFSET = -5;


	private static final Log LOG = Log.forClass(LoadingAdapter.class);

    private CounterListener visibilityListener;

    private boolean initialized = false;
    private boolean loading = false;

    private int previousOffset = 0;

	private LoadingListener loadingListener;
	private int loadedCount;
    private List<T> items;
    private Context context;

    public LoadingAdapter(Context context) {
        this(context, false);
    }


    public LoadingAdapter(Context context, boolean deferred) {
        this.context = context;
        items = new ArrayList<T>();

        // Deferred adapters keep loadedCount at 0 and are marked initialized, so getCount never
        // starts the automatic first load; the others start at DEFAULT_OFFSET.
        loadedCount = deferred ? loadedCount : DEFAULT_OFFSET;
        initialized = deferred;

    }

	public void setLoadedCount(int loadedCount) {
		previousOffset = this.loadedCount;
		this.loadedCount = loadedCount;
		startLoading(false);
	}

	public void loadMore(int loadCount) {
		advance(loadCount, true);
	}

	public void advance(int loadCount, boolean load) {
		// Example: with loadedCount 20, loadMore(10) gives previousOffset 20 and loadedCount 30,
		// so the task loads 10 items starting at offset 20.
		previousOffset = this.loadedCount;
		this.loadedCount += loadCount;
		if(load) {
			startLoading(false);
		}
	}

	public int getPreviousCount() {
		return previousOffset;
	}

	protected void ensureLoaded() {
		if(!isLoading()) {
			// Only this path checks the loading flag; advance and setLoadedCount start a task even
			// while another one is running.
			startLoading(true);
		}
	}

	public int getLoadedCount() {
		return loadedCount;
	}

	protected void startLoading(boolean reset) {
		LoadTask task = createLoadTask();
		task.setRefresh(reset);
		task.execute();
	}

	protected LoadTask createLoadTask() {
		return new LoadTask();
	}

	public List<T> getItems() {
        return items;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public CounterListener getVisibilityListener() {
        return visibilityListener;
    }

    public void setVisibilityListener(CounterListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

	public LoadingListener getLoadingListener() {
		return loadingListener;
	}

	public void setLoadingListener(LoadingListener loadingListener) {
		this.loadingListener = loadingListener;
	}

	public void notifyLoadingListener(boolean loaded) {
		if(loadingListener != null) {
			loadingListener.onLoadingChanged(loaded);
		}
	}

	public void notifyVisibility(boolean show) {
		if(visibilityListener != null) {
			visibilityListener.onActiveChanged(show);
		}
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public interface LoadingListener {

		public void onLoadingChanged(boolean loaded);
	}

    protected abstract List<T> loadItems(int offset, int size);

	@Override
	public int getCount() {
		if (!initialized) {
			ensureLoaded();
			initialized = true;
		}
		return items.size();
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}


    protected class LoadTask extends AsyncTask<Void, Object, Boolean> {

	    private boolean refresh = true;
	    private int offset;

	    public void setRefresh(boolean refresh) {
		    this.refresh = refresh;

	    }

	    public boolean isRefresh() {
		    return refresh;
	    }

	    protected int getOffset() {
		    return offset;
	    }

	    public void setOffset(int offset) {
		    this.offset = offset;
	    }

	    @Override
        protected void onPreExecute() {
            super.onPreExecute();
	        loading = true;
	        // A refresh, or a negative previous offset, reloads from index 0; otherwise loading
	        // resumes where the previous window ended.
	        offset = refresh || previousOffset < 0 ? 0 : previousOffset;
            notifyVisibility(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The page size is the growth of the window, loadedCount minus previousOffset, read
            // when the background work runs.
            List<T> newItems = loadItems(offset, loadedCount - previousOffset);
            // The starting offset is published before it is advanced, so onProgressUpdate merges
            // the page at the right index; afterwards offset marks the end of the loaded data.
            publishProgress(newItems, offset);
            offset += newItems.size();
            return null;
        }

        @Override
        protected void onProgressUpdate(final Object[] values) {
            super.onProgressUpdate(values);
	        notifyLoadingListener(true);

            List<T> newItems = (List<T>) values[0];

            ChangeStatus status = updateItems(newItems, (Integer)values[1]);
			onStatusChanged(status);

        }

        @Override
        protected void onPostExecute(final Boolean aBoolean) {
            super.onPostExecute(aBoolean);


	        // Items past the end of what was just loaded are stale and get removed; after a
	        // refresh that returns 10 items from 0, any item at index 10 or later is dropped.
	        if (items.size() > offset) {
		        removeFrom(offset);
		        notifyDataSetInvalidated();
	        }

            // A non-refresh load that returned nothing leaves offset equal to previousOffset.
            if(!refresh && offset == previousOffset) {
                notifyDataSetChanged();
            }

	        // A page shorter than requested leaves offset below loadedCount, so the loading
	        // listener gets false.
	        boolean completed = offset >= loadedCount;

	        notifyLoadingListener(completed);
            notifyDataSetChanged();
            notifyVisibility(false);
            loading = false;
        }
    }

	/**
	 * Merges one item at a position by equals. A differing item that does not occur from position
	 * onward is inserted there; if it occurs later, the items before it are removed. With items
	 * [A,B,C], updateItem(C,1) removes B and returns REMOVED, while updateItem(D,1) gives
	 * [A,D,B,C] and ADDED. A position at or past the end appends.
	 */
	public ChangeStatus updateItem(T item, int position) {
		ChangeStatus changed = ChangeStatus.NOT_CHANGED;

		if (items.size() > position) {
			T oldItem = items.get(position);
			if (!item.equals(oldItem)) {
				boolean willInsert = !containsFrom(item, position, items);
				if (willInsert) {
					items.add(position, item);
					onDataLoaded2(item, position);
					changed = ChangeStatus.ADDED;
				} else {
					removeUntil(item, position);
					changed = ChangeStatus.REMOVED;
				}
			} else {
				onDataNotChanged2(oldItem, position);
			}
		} else {
			// Here this always yields the list size, so a gap in positions appends instead of
			// throwing.
			position = Math.min(position, items.size());

			items.add(position, item);
			onDataLoaded2(item, position);
			changed = ChangeStatus.ADDED;
		}
		return changed;
	}

	public ChangeStatus updateItems(List<T> newItems, int position) {
		ChangeStatus changed = ChangeStatus.NOT_CHANGED;

		for (int i = position; i < newItems.size() + position; i++) {
			T newItem = newItems.get(i - position);

			ChangeStatus status = updateItem(newItem, i);
			// Keeps the strongest status by declaration order, REMOVED over ADDED over
			// NOT_CHANGED; reordering the enum changes which notification onStatusChanged sends.
			if (status.ordinal() > changed.ordinal()) {
				changed = status;
			}

		}
		return changed;
	}

	private void removeUntil(T item, int position) {
		// The loop ends only because callers first confirm with containsFrom that the item occurs
		// at or after position.
		while (!item.equals(items.get(position))) {
			T removedItem = items.remove(position);
			onDataRemoved2(removedItem, position);
		}
	}

	private void removeFrom(int position) {
		while (items.size() > position) {
			T removedItem = items.remove(position);
			onDataRemoved2(removedItem, position);
		}
	}

	/**
	 * Removes only the first equal item.
	 */
	public void removeItem(T item) {
		int index = items.indexOf(item);
		if (index >= 0) {
			items.remove(index);
			onDataRemoved2(item, index);
		}
	}

	private static <D> boolean containsFrom(D item, int position, List<D> items) {
		for (int j = position; j < items.size(); j++) {
			if (item.equals(items.get(j))) {
				return true;
			}
		}
		return false;
	}

	public void onDataRemoved2(T item, int position) {
		LOG.info("onDataRemoved(" + item + ", " + position + ")");
	}

	public void onDataNotChanged2(T oldItem, int position) {
		LOG.info("onDataNotChanged(" + oldItem + ", " + position + ")");
	}

	public void onDataLoaded2(T item, int position) {
		LOG.info("onDataLoaded(" + item + ", " + position + ")");
	}

	public void onStatusChanged(ChangeStatus status) {
		switch (status) {
			case ADDED:
				notifyDataSetChanged();
				break;
			case REMOVED:
				notifyDataSetInvalidated();
				break;
		}
	}

	public static enum ChangeStatus {
		NOT_CHANGED, ADDED, REMOVED
	}

	/**
	 * Observers are not notified here.
	 */
	public void clear() {
		items.clear();
	}

    @Override
    public Object getItem(int position) {
        return getItems().get(position);
    }

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
	}
}
