/*
 * Wraps a RegularMailMessagesAdapter and adds one footer row at the index equal to the wrapped
 * count, drawn as a loading or retry footer. Each getView call passes through checkLoadMore. It
 * records the furthest drawn position in loadedPosition and asks the wrapped adapter to load more
 * messages when that position is one page before the end or a load is forced. requestFolderCheck
 * runs an action through the SimpleAccessor that compares the current folder's message count with
 * the loaded count and sets the loading state from the result. It runs once at construction and
 * again on every data change the observer sees; an invalidation resets loadedPosition to -1 so the
 * next check forces a load.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.my.mail.R;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.MiscUtils;

@Log.LogConfig(level = Log.Level.V, tag = "EndlessRegularAdapter")
public class EndlessRegularAdapter extends EndlessAdapter {

    private static final Log LOG = Log.forClass(EndlessRegularAdapter.class);

    private final Context context;
    private final CommonDataManager dataManager;
    private final SimpleAccessor accessor;
    /**
     * Used as a distance from the end: a load fires when the furthest drawn position is exactly
     * this many rows before the wrapped count.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Highest row position checked so far; -1 means none yet, which forces the next load.
     */
    int loadedPosition = -1;

    public EndlessRegularAdapter(Context context, BaseAdapter adapter, CommonDataManager dataManager, SimpleAccessor accessor) {
        super(adapter);
        this.context = context;
        this.dataManager = dataManager;
        this.accessor = accessor;
        // Sets the initial loading state before any row is drawn.
        requestFolderCheck();
    }

    @Override
    protected boolean loadNextPage() {
        return true;
    }

    @Override
    protected void onLoadComplete() {

    }

    @Override
    public Object getItem(int position) {
        // The footer sits at the wrapped count, so no message backs it and null is returned.
        return position == getMailboxAdapter().getCount() ? null : super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Runs before the footer branch, so drawing the footer itself can start a load.
        checkLoadMore(position);
        View v;
        if (position == getMailboxAdapter().getCount()) {
            setLoadingView(createLoadingView(parent));
            // The analytics event is logged only when the footer follows at least one message, not
            // for an empty list.
            if (position > 0) {
                Flurry.logMessageListGetMore();
            }
            return getLoadingView();
        } else {
            v = getMailboxAdapter().getView(position, convertView, parent);
        }
        return v;
    }

    @Override
    protected View createLoadingView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footer = inflater.inflate(R.layout.additional_loading_layout, parent, false);
        // The visibility flag is passed as mHandleEmpty; the retry listener turns loading on and
        // re-runs the check for the last row index.
        return LoadingFooterBinder.bindFooter(footer, context, getMailboxAdapter().isVisible(), new View.OnClickListener() {
            public void onClick(View v) {
                EndlessRegularAdapter.this.notifyDataSetChanged();
                EndlessRegularAdapter.this.setLoading(true);
                checkLoadMore(getCount() - 1);
            }
        }, false, false);
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return getMailboxAdapter();
    }

    public RegularMailMessagesAdapter getMailboxAdapter() {
        return (RegularMailMessagesAdapter) super.getWrappedAdapter();
    }

    private void checkLoadMore(int position) {
        // Nothing happens when the wrapped adapter is not visible and there is no network.
        if (getMailboxAdapter().isVisible() || MiscUtils.isNetworkAvailable(context)) {
            boolean forceLoad = false;
            // A hidden adapter forces a load; decrementing loadedPosition lets the comparison
            // below pass even when the same position is checked again.
            if (!getMailboxAdapter().isVisible()) {
                getMailboxAdapter().setSelectionMode(true);
                forceLoad = true;
                --loadedPosition;
            }
            if (loadedPosition < 0) {
                forceLoad = true;
            }
            if (loadedPosition < position) {
                loadedPosition = position;
                // With a wrapped count of 30, drawing position 20 gives 20 + 10 == 30 and loads,
                // while position 21 does not; no load starts while loading is off.
                if (isLoading() && (loadedPosition + PAGE_SIZE == getMailboxAdapter().getCount() || forceLoad)) {
                    getMailboxAdapter().loadMessages(position);
                }
            }
        }
    }

    @Override
    protected DataSetObserver createObserver() {
        return new WrapperDataObserver() {
            @Override
            public void onInvalidated() {
                // Back to -1 so the next checkLoadMore forces a load from scratch.
                loadedPosition = -1;
                super.onInvalidated();
            }

            @Override
            public void onChanged() {
                // Re-evaluates the loading state before listeners are told of the change.
                requestFolderCheck();
                super.onChanged();
            }
        };
    }

    void requestFolderCheck() {
        final AccessibilityAction action = new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
                final MailBoxFolder currentFolder = dataManager.getFolder(callBackHolder, dataManager.getCurrentFolderId());
                int folderCount = currentFolder != null ? currentFolder.getMessagesCount() : 0;
                final int loadedCount = getMailboxAdapter().getCount();
                // A missing folder keeps loading on; e.g. 50 messages in the folder with 30 loaded
                // gives true, and 30 of 30 gives false.
                setLoading(folderCount > loadedCount || currentFolder == null);
            }
        };
        // onAccessed re-runs the same action with this callback; cancellation and denial both
        // clear the wrapped adapter's messages.
        AccessCallBack callBack = new AccessCallBack() {
            @Override
            public boolean onCancelled() {
                getMailboxAdapter().clearMessages();
                return false;
            }

            @Override
            public void onAccessed() {
                accessor.access(action, this);
            }

            @Override
            public void onAccessDenied() {
                getMailboxAdapter().clearMessages();
            }
        };
        accessor.access(action, callBack);
    }
}
