/*
 * The fragment hands loading to a MailListController it builds in setupAdapter, choosing the
 * virtual or ordinary kind from the folder id, and reads its adapter through that controller.
 * Controller actions run through the accessor in runAccessible, and the RequestCallback given to
 * the controller passes results to onMailsLoaded, which updates the list, title and empty state.
 * Listeners registered in onViewCreated are removed in onDestroyView, which also releases the
 * controller, so each view lifetime has its own registrations.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import org.holoeverywhere.LayoutInflater;

import ru.pelraro.Log;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.SearchMailMessagesAdapter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.PagedMailSearchCommand;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.folders.MailListController;
import ru.pelraro.mailbox.content.folders.OrdinaryFolderController;
import ru.pelraro.mailbox.content.folders.VirtualFolderController;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

/**
 * The current folder's message list (first page of the slide stack). Ordinary folders show the
 * stored headers; the virtual folders (all unread -2, all flagged -3) are a paged mail search.
 * A new controller is built whenever the account or folder changes.
 */
@Log.LogConfig(level = Log.Level.D, tag = "MailboxListFragment")
public class MailboxListFragment extends MailsAbstractFragment {

    /**
     * Page size handed only to the virtual folder controller, whose search loads in pages.
     */
    private static final int PAGE_SIZE = 60;

    /**
     * Null before setupAdapter and after releaseController; getAdapter, loadData and
     * refreshAdapter check for null.
     */
    private MailListController controller;

    private final DataManager.ContextChangedListener contextListener = new DataManager.ContextChangedListener() {
        @Override
        public void onContextChanged(MailboxContext newContext) {
            // Drops any selection made in the previous context before pull-to-refresh and the
            // title are set up again for the new one.
            if (hasSelection()) {
                getAdapter().deselectAll();
            }
            setupPullToRefresh();
            updateTitle();
        }
    };

    /** The title shows the folder's name and unread count, which the folder list sync brings. */
    private final ResourceObserver folderObserver = new ResourceObserver(MailBoxFolder.CONTENT_TYPE) {
        @Override
        public void onChanged() {
            updateTitle();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        emptyStateView = inflater.inflate(R.layout.mail_app_search_results_nothing_found, null);
        showDefaultActions();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDataManager().addContextChangedListener(contextListener);
        getDataManager().registerObserver(folderObserver);
        setupPullToRefresh();
        updateTitle();
    }

    @Override
    public void onDestroyView() {
        getDataManager().removeContextChangedListener(contextListener);
        getDataManager().unregisterObserver(folderObserver);
        // Releasing the controller frees its adapter and detaches its listener before the base
        // class tears down the view.
        releaseController();
        super.onDestroyView();
    }

    /**
     * Shows the ad mark on the menu button while the folder page holds promo sections.
     */
    public void updateActionBarEditMode(boolean editMode) {
        // Skipped while no action bar is set.
        if (actionBar != null) {
            actionBar.setCounterActive(editMode);
        }
    }

    private void releaseController() {
        // Does nothing when no controller exists, so setupAdapter and onDestroyView can both call
        // it; the field is cleared so getAdapter returns null afterwards.
        if (controller != null) {
            controller.releaseAdapter();
            controller.detachedListener();
            controller = null;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.mailbox_list_fragment;
    }

    @Override
    protected BaseMailMessagesAdapter getAdapter() {
        return controller == null ? null : controller.getMailsAdapter();
    }

    @Override
    protected void setupAdapter() {
        // The previous controller lets go of its adapter and listener before a new one is bound to
        // mailListView.
        releaseController();
        final long folderId = getCurrentFolderId();
        // Each controller gets its own callback object pointing at this fragment.
        final RequestCallback callback = new RequestCallback(this);
        // Example: folder id -2 (all unread) is virtual and gets a search controller paged by 60;
        // a stored folder id gets the ordinary one.
        controller = MailBoxFolder.isVirtual(folderId)
                ? new VirtualFolderController(getActivity(), callback, folderId, mailListView, getDataManager(), accessor, this, PAGE_SIZE)
                : new OrdinaryFolderController(getActivity(), callback, folderId, mailListView, getDataManager(), accessor, this);
        controller.setUpListView();
        showEmptyState();
    }

    @Override
    protected void loadData(int troubleType) {
        if (controller != null) {
            // The controller's refresh action runs only once the accessor grants access.
            runAccessible(controller.requestRefreshAction());
        }
    }

    @Override
    protected void refreshAdapter() {
        if (controller != null) {
            runAccessible(controller.requestUpdateAction());
        }
        // The adapter is redrawn right away with what it already holds, without waiting for the
        // update action.
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    private void runAccessible(final AccessibilityAction action) {
        // On cancel or denial the pull-to-refresh spinner is stopped so the list does not stay in
        // a refreshing state; onCancelled returns false.
        accessor.access(action, new AccessCallBack() {
            @Override
            public boolean onCancelled() {
                mailListView.onRefreshComplete();
                return false;
            }

            @Override
            public void onAccessed() {
                accessor.access(action, this);
            }

            @Override
            public void onAccessDenied() {
                mailListView.onRefreshComplete();
            }
        });
    }

    /**
     * Search pages (virtual folders) land in the adapter here; ordinary folders' adapters follow
     * the stored headers themselves.
     */
    void onMailsLoaded(Command command, boolean replace) {
        // The spinner stops on every result, whatever command produced it.
        mailListView.onRefreshComplete();
        // Both checks are needed: only a search command carries a message page, and only the
        // search adapter can take one; other pairs just update title and empty state.
        if (command instanceof PagedMailSearchCommand && getAdapter() instanceof SearchMailMessagesAdapter) {
            final SearchMailMessagesAdapter adapter = (SearchMailMessagesAdapter) getAdapter();
            // replace comes from onMailsRefreshed (true, the page replaces the list) or
            // onMailsLoaded (false, the page is appended).
            if (replace) {
                adapter.replaceMessages(((PagedMailSearchCommand) command).getMessages());
            } else {
                adapter.addMessages(((PagedMailSearchCommand) command).getMessages());
            }
        }
        updateTitle();
        showEmptyStateIfNeeded();
    }

    @Override
    public String formatTitle(int numMail, int numMailSelected) {
        // Uses the controller directly, so it expects setupAdapter to have run.
        return controller.buildEditModeTitle(numMail, numMailSelected);
    }

    @Override
    protected void onSelectionUpdated() {
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.mapp_search_list_nothing_finded);
    }

    @Override
    protected String getErrorText() {
        return getString(R.string.no_connection);
    }

    /**
     * Carries a controller's results to the fragment; after detach they are dropped, so a
     * replaced controller's late answers never reach the list.
     */
    public static class RequestCallback {

        /**
         * Set to null by detach; every delivery checks it first.
         */
        private MailboxListFragment fragment;

        RequestCallback(MailboxListFragment fragment) {
            this.fragment = fragment;
        }

        public void onMailsLoaded(Command command) {
            if (fragment != null) {
                fragment.onMailsLoaded(command, false);
            }
        }

        public void onMailsRefreshed(Command command) {
            if (fragment != null) {
                fragment.onMailsLoaded(command, true);
            }
        }

        /**
         * Generic results are treated as an appended page.
         */
        public void dispatchResult(Command command) {
            onMailsLoaded(command);
        }

        public void detach() {
            fragment = null;
        }
    }
}
