/*
 * Shows a virtual folder's mail list, filled by a search over the folder id instead of a header
 * refresh. A paged search adapter wraps a search message adapter and is attached to the
 * pull-to-refresh list once the shared accessor grants access. Loads pass the constructor's count
 * where refreshes and updates pass 0. Results go to the base class's complete listener, to a
 * caller callback, or straight into the message adapter.
 */
package ru.pelraro.mailbox.content.folders;

import android.content.Context;

import com.my.mail.R;

import org.holoeverywhere.widget.ListView;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.fragments.adapter.EndlessSearchAdapter;
import ru.pelraro.fragments.adapter.SearchMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.MailboxListFragment;
import ru.pelraro.mailbox.IntPairListener;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.PagedMailSearchCommand;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.net.RequestArbitor;
import ru.pelraro.pulltorefresh.PullToRefreshListView;

public class VirtualFolderController extends MailListController {

    /**
     * Set at construction; it goes to the paged adapter and is the third search argument of both
     * getMails overloads.
     */
    private final int mCount;
    private SearchMailMessagesAdapter mMailListAdapter;
    private EndlessSearchAdapter mEndlessSearchAdapter;

    public VirtualFolderController(Context context, MailboxListFragment.RequestCallback requestCallback,
            long folderId, PullToRefreshListView listView, CommonDataManager dataManager,
            SimpleAccessor accessor, IntPairListener listener, int count) {
        super(folderId, listView, requestCallback, dataManager, context, accessor, listener);
        mCount = count;
    }

    public EndlessAdapter initMailsAdapter() {
        // The holder is built from the context, which must implement AccessibilityErrorDelegate or
        // the cast throws ClassCastException. The holder given to the surrounding access action is
        // not used.
        AccessCallBackHolder holder = new AccessCallBackHolder((AccessibilityErrorDelegate) getContext(), null);
        mMailListAdapter = new SearchMailMessagesAdapter(getListener(), getContext(), holder);
        // The paged adapter gets the same kind of search, the accessor, true, 0 and mCount, and
        // reports to the base class's mCompleteListener.
        mEndlessSearchAdapter = new EndlessSearchAdapter(getContext(), mMailListAdapter,
                new MailboxSearch(getFolderId()), getAccessor(), true, 0, mCount, mCompleteListener);
        ((ListView) getListView().getRefreshableView()).setAdapter(mEndlessSearchAdapter);
        return mEndlessSearchAdapter;
    }

    @Override
    public BaseMailMessagesAdapter getMailsAdapter() {
        return mMailListAdapter;
    }

    @Override
    public void setUpListView() {
        // Setup here only builds and attaches the adapters; it starts no search.
        final AccessibilityAction action = new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                initMailsAdapter();
            }
        };
        // The same action and callback are retried whenever access is granted later; a denial
        // clears the shown messages if the adapter already exists.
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
        getDataManager().searchMailMessages(holder, new MailboxSearch(getFolderId()), mCount,
                60, new RequestArbitor.CompletionListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                getCompleteListener().onMailsLoaded(cmd);
            }
        });
    }

    @Override
    protected void getMails(AccessCallBackHolder holder, final MailboxListFragment.RequestCallback listener) throws AccessibilityException {
        getDataManager().searchMailMessages(holder, new MailboxSearch(getFolderId()), mCount,
                60, new RequestArbitor.CompletionListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                if (listener != null) {
                    listener.onMailsLoaded(cmd);
                }
            }
        });
    }

    @Override
    protected void refreshMails(AccessCallBackHolder holder) throws AccessibilityException {
        // Passes 0 where loads pass mCount and reports through onMailsRefreshed, so the listener
        // can tell a refresh from a load.
        getDataManager().searchMailMessages(holder, new MailboxSearch(getFolderId()), 0,
                60, new RequestArbitor.CompletionListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                getCompleteListener().onMailsRefreshed(cmd);
            }
        });
    }

    @Override
    protected void refreshMails(AccessCallBackHolder holder, final MailboxListFragment.RequestCallback listener) throws AccessibilityException {
        getDataManager().searchMailMessages(holder, new MailboxSearch(getFolderId()), 0,
                60, new RequestArbitor.CompletionListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                // With a callback the result is reported as loaded. Without one, the search
                // results replace the adapter's messages directly, and the cast expects the
                // finished command to be a PagedMailSearchCommand.
                if (listener != null) {
                    listener.onMailsLoaded(cmd);
                } else {
                    mMailListAdapter.replaceMessages(((PagedMailSearchCommand) cmd).getMessages());
                }
            }
        });
    }

    @Override
    protected void updateMails(AccessCallBackHolder holder) throws AccessibilityException {
        // The adapter's current size takes the place of 60: with 85 messages shown, it passes 0
        // and 85. It reads the adapter without a null check, so initMailsAdapter must have run
        // first.
        getDataManager().searchMailMessages(holder, new MailboxSearch(getFolderId()), 0, mMailListAdapter.getCount(),
                new RequestArbitor.CompletionListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                getCompleteListener().onMailsRefreshed(cmd);
            }
        });
    }

    @Override
    public String buildEditModeTitle(int allMessagesCount, int checkedMessagesCount) {
        // Only the checked count is shown; the total is ignored.
        return getContext().getString(R.string.selected, checkedMessagesCount);
    }

    @Override
    public void registerAdapter() {

    }

    @Override
    public void releaseAdapter() {

    }
}
