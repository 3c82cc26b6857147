/*
 * Shows a regular folder's mail list. It builds a paged adapter around a message adapter, attaches
 * it to the pull-to-refresh list, and requests the folder's headers from the data manager. Fetches
 * started here run inside actions passed to the shared accessor. Results go to the base class's
 * complete listener or to a callback the caller supplies. When the message adapter reports
 * completion, another header fetch starts.
 */
package ru.pelraro.mailbox.content.folders;

import android.content.Context;

import com.my.mail.R;

import org.holoeverywhere.widget.ListView;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.fragments.adapter.EndlessRegularAdapter;
import ru.pelraro.fragments.adapter.RegularMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.MailboxListFragment;
import ru.pelraro.mailbox.IntPairListener;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.net.RequestArbitor;
import ru.pelraro.pulltorefresh.PullToRefreshListView;

public class OrdinaryFolderController extends MailListController {

    /**
     * Wraps mMailListAdapter and is the adapter actually set on the list view; initMailsAdapter
     * creates both together.
     */
    private EndlessRegularAdapter mEndlessRegularAdapter;
    private RegularMailMessagesAdapter mMailListAdapter;

    /**
     * Called by the message adapter on completion; it starts a fresh header fetch through the
     * access wrapper, so if access is denied the list is cleared instead.
     */
    private RegularMailMessagesAdapter.OnCompleteListener requestCompletedListener = new RegularMailMessagesAdapter.OnCompleteListener() {
        @Override
        public void onComplete() {
            access(new AccessibilityAction() {
                @Override
                public void access(AccessCallBackHolder holder) throws AccessibilityException {
                    getMails(holder);
                }
            });
        }
    };

    public OrdinaryFolderController(Context context, MailboxListFragment.RequestCallback requestCallback,
            long folderId, PullToRefreshListView listView, CommonDataManager dataManager,
            SimpleAccessor accessor, IntPairListener listener) {
        super(folderId, listView, requestCallback, dataManager, context, accessor, listener);
    }

    /**
     * Order matters: the message adapter must exist before the endless adapter wraps it and before
     * registerAdapter inflates its item layout. A repeat call replaces both adapters and the
     * list's adapter.
     */
    private EndlessAdapter initMailsAdapter(AccessCallBackHolder holder) throws AccessibilityException {
        mMailListAdapter = new RegularMailMessagesAdapter(getContext(), getListener(), getAccessor(), holder, requestCompletedListener);
        mEndlessRegularAdapter = new EndlessRegularAdapter(getContext(), mMailListAdapter, getDataManager(), getAccessor());
        registerAdapter();
        ((ListView) getListView().getRefreshableView()).setAdapter(mEndlessRegularAdapter);
        return mEndlessRegularAdapter;
    }

    @Override
    public BaseMailMessagesAdapter getMailsAdapter() {
        return mMailListAdapter;
    }

    @Override
    public void setUpListView() {
        access(new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                initMailsAdapter(holder);
                // With an empty adapter, this method starts no fetch.
                if (mMailListAdapter.getCount() > 0) {
                    getMails(holder);
                }
            }
        });
    }

    /**
     * Runs the action through the accessor. The callback never reports cancellation, retries the
     * same action when access is granted later, and clears the shown messages on denial if the
     * adapter exists. It passes itself on retry, so every later grant gets the same handling.
     */
    private void access(final AccessibilityAction action) {
        getAccessor().access(action, new AccessCallBack() {
            @Override
            public boolean onCancelled() {
                return false;
            }

            @Override
            public void onAccessed() {
                getAccessor().access(action, this);
            }

            @Override
            public void onAccessDenied() {
                if (mMailListAdapter != null) {
                    mMailListAdapter.clearMessages();
                }
            }
        });
    }

    @Override
    protected void getMails(AccessCallBackHolder holder) throws AccessibilityException {
        // Asks for fresh headers for this folder; the finished command is reported to the base
        // class's complete listener as a load.
        getDataManager().refreshMailHeaders(holder, getFolderId(), new RequestArbitor.CompletionListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                getCompleteListener().onMailsLoaded(cmd);
            }
        });
    }

    @Override
    protected void getMails(AccessCallBackHolder holder, final MailboxListFragment.RequestCallback listener) throws AccessibilityException {
        getDataManager().refreshMailHeaders(holder, getFolderId(), new RequestArbitor.CompletionListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                // A null callback drops the result, unlike the one-argument overload.
                if (listener != null) {
                    listener.onMailsLoaded(cmd);
                }
            }
        });
    }

    @Override
    protected void refreshMails(AccessCallBackHolder holder) throws AccessibilityException {
        // A refresh is the same header request as a load, so it also completes through
        // onMailsLoaded.
        getMails(holder);
    }

    @Override
    protected void refreshMails(AccessCallBackHolder holder, MailboxListFragment.RequestCallback requestCallback) throws AccessibilityException {
        getMails(holder, requestCallback);
    }

    @Override
    protected void updateMails(AccessCallBackHolder holder) throws AccessibilityException {}

    @Override
    public AccessibilityAction requestRefreshAction() {
        return requestGetMailsAction();
    }

    @Override
    public void registerAdapter() {
        // Needs mMailListAdapter to be set already; initMailsAdapter assigns it before calling
        // this.
        mMailListAdapter.inflateItemLayout();
    }

    @Override
    public void releaseAdapter() {
        if (mMailListAdapter != null) {
            mMailListAdapter.unregister();
        }
    }

    @Override
    public String buildEditModeTitle(int allMessagesCount, int checkedMessagesCount) {
        // The checked count fills the format first and the total second; 3 checked out of 40
        // passes 3, then 40.
        return getContext().getString(R.string.select_messages_from_amount, checkedMessagesCount, allMessagesCount);
    }

}
