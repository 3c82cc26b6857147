/*
 * Lists mail headers for the current folder, filled from the application's CommonDataManager. The
 * constructor loads headers at once. inflateItemLayout registers a resource observer that reloads
 * through the SimpleAccessor whenever folder or message content changes, and it arms a runnable
 * that turns off selection mode when the cache becomes empty. unregister undoes both and drops any
 * pending run, pairing with inflateItemLayout. loadMessages asks the data manager for more headers
 * and reports the first qualifying completion to OnCompleteListener.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.IntPairListener;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.MailHeadersLoadCommand;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.mailbox.net.RequestArbitor;

@Log.LogConfig(level = Log.Level.V, tag = "RegularMailMessagesAdapter")
public class RegularMailMessagesAdapter extends BaseMailMessagesAdapter implements DataManager.CacheEmptyObserver {
	private static final Log LOG = Log.forClass(RegularMailMessagesAdapter.class);
    private static final boolean LOG_ENABLED = true;

    private final CommonDataManager dataManager;
    private final ResourceObserver resourceObserver;

    private final Handler handler = new Handler();
    private boolean visible = true;

    private final SimpleAccessor accessor;
    private final RefreshRunnable refreshTask = new RefreshRunnable();
    private boolean firstLoad = true;
    private OnCompleteListener completeListener;

    public RegularMailMessagesAdapter(Context context, IntPairListener requestCompleteListener,
                                      SimpleAccessor accessor, AccessCallBackHolder accessCallBackHolder, OnCompleteListener completeListener)
            throws AccessibilityException {
        super(context, requestCompleteListener);
        // Built before the accessor field is set; its callbacks read
        // RegularMailMessagesAdapter.this.accessor when they fire, not at construction.
        resourceObserver = new ResourceObserver("vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder",
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message",
                "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message") {
            @Override
            public void onChanged() {
                super.onChanged();
                final AccessibilityAction updateAction = new AccessibilityAction() {
                    @Override
                    public void access(AccessCallBackHolder cb) throws AccessibilityException {
                        updateDataSet(cb);
                        notifyDataSetChanged();
                    }
                };
                RegularMailMessagesAdapter.this.accessor.access(updateAction, new AccessCallBack() {
                    @Override
                    public void onAccessed() {
                        // When the accessor reports onAccessed, the same action is submitted again
                        // with this same callback.
                        RegularMailMessagesAdapter.this.accessor.access(updateAction, this);
                    }

                    @Override
                    public boolean onCancelled() {
                        return false;
                    }

                    @Override
                    public void onAccessDenied() {
                        // If access is refused, the list is emptied instead of being left with old
                        // headers.
                        clearMessages();
                    }
                });
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                // Invalidation also reloads through onChanged before telling views that the data
                // set is invalid.
                onChanged();
                notifyDataSetInvalidated();
            }
        };
        this.accessor = accessor;
        this.completeListener = completeListener;
        dataManager = ((MailApplication) context.getApplicationContext()).getDataManager();
        if (LOG_ENABLED) {
            LOG.debug("RegularMailMessagesAdapter constructor->updateDataSet()...");
        }

        // Loads synchronously, so an AccessibilityException here aborts construction.
        updateDataSet(accessCallBackHolder);
    }

    public void inflateItemLayout() {
        dataManager.registerObserver(resourceObserver);
        refreshTask.adapter = this;
    }

    public void unregister() {
        dataManager.unregisterObserver(resourceObserver);
        refreshTask.adapter = null;
        // Removing queued callbacks and nulling adapter means that a refresh posted just before
        // unregister does nothing.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, messages.get(position));
    }

    /* default */ void setSelectionMode(boolean isSelectionMode) {
        visible = isSelectionMode;

        // Only entering selection mode redraws; leaving it just flips the flag, so rows pick up
        // the change on the next redraw.
        if (isSelectionMode) {
            notifyDataSetChanged();
        }
    }

    /* default */ boolean isVisible() {
        return visible;
    }

    /**
     * Static, with a settable adapter reference, so the handler queue reaches the adapter only
     * while it is registered.
     */
    private static final class RefreshRunnable implements Runnable {
        private RegularMailMessagesAdapter adapter;

        @Override
        public void run() {
            if (adapter != null) {
                adapter.setSelectionMode(false);
            }
        }
    }

    @Override
    public void onCacheBecameEmpty() {
        // Posted to the Handler created with the adapter, so the mode change runs on that thread's
        // looper even if the cache callback arrives from elsewhere.
        handler.post(refreshTask);
    }

    /* default */ void loadMessages(final int offset) {
        final AccessibilityAction loadAction = new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder callBack) throws AccessibilityException {
                // Requests headers for the current folder, passing getCount(), the number of
                // messages held now, with this adapter as the cache-empty observer.
                dataManager.getMailHeader(callBack, dataManager.getCurrentFolderId(), getCount(), RegularMailMessagesAdapter.this, new RequestArbitor.CompletionListener() {
                    @Override
                    public void onCommandComplete(Command cmd) {
                        // Only the first completion can fire completeListener, and only if it is a
                        // MailHeadersLoadCommand whose loadPageSizeSetting() is true; firstLoad is
                        // cleared after any completion.
                        if(firstLoad && completeListener != null && cmd instanceof MailHeadersLoadCommand && ((MailHeadersLoadCommand) cmd).loadPageSizeSetting()) {
                            completeListener.onComplete();
                        }
                        firstLoad = false;

                    }
                });
            }
        };

        accessor.access(loadAction, new AccessCallBack() {
            @Override
            public void onAccessed() {
                accessor.access(loadAction, this);
            }

            @Override
            public void onAccessDenied() {
                clearMessages();
            }

            @Override
            public boolean onCancelled() {
                return false;
            }
        });
    }

    public void updateDataSet(final AccessCallBackHolder callBack) throws AccessibilityException {
        messages = dataManager.getMailHeaders(callBack, dataManager.getCurrentFolderId());
        // Runs after messages is replaced, so it works on the new list.
        pruneCheckedIds();
    }

    public interface OnCompleteListener {
        void onComplete();
    }

}
