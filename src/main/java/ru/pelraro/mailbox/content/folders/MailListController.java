/*
 * Abstract base for a controller that loads, refreshes and updates the message list of one folder
 * shown in a pull-to-refresh list view. The constructor stores its collaborators, and subclasses
 * reach them through the getters. Subclasses supply the fetch logic (getMails, refreshMails,
 * updateMails) and the adapter lifecycle. The request…Action methods wrap those calls in
 * AccessibilityAction objects, so nothing runs until a caller invokes access(holder), and the
 * holder is only received at that point.
 */
package ru.pelraro.mailbox.content.folders;

import android.content.Context;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.MailboxListFragment;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.IntPairListener;
import ru.pelraro.pulltorefresh.PullToRefreshListView;

public abstract class MailListController {
	private final Context mContext;
	/**
	 * The only non-final field, and protected so that subclasses can reassign it. detachedListener
	 * dereferences it, so it must be non-null by then.
	 */
	protected MailboxListFragment.RequestCallback mCompleteListener;
	private final CommonDataManager mDataManager;
	private final PullToRefreshListView mListView;
	private final SimpleAccessor mAccessor;
	private final IntPairListener mListener;
	private final long mFolderId;


	/**
	 * Package-private, so only subclasses declared in this package can call it.
	 */
	MailListController(long folderId,
					   PullToRefreshListView listView,
					   MailboxListFragment.RequestCallback requestCallBack,
					   CommonDataManager dataManager,
					   Context context,
					   SimpleAccessor accessor,
					   IntPairListener listener) {
		mListView = listView;
		mFolderId = folderId;
		mCompleteListener = requestCallBack;
		mDataManager = dataManager;
		mContext = context;
		mAccessor = accessor;
		mListener = listener;
	}

	protected abstract void getMails(AccessCallBackHolder holder) throws AccessibilityException;

	protected abstract void getMails(AccessCallBackHolder holder1, MailboxListFragment.RequestCallback requestCallback) throws AccessibilityException;

	/**
	 * Each call returns a new action object. getMails runs on every access call, and its
	 * AccessibilityException passes straight through access.
	 */
	public AccessibilityAction requestGetMailsAction() {
		return new AccessibilityAction() {
			@Override
			public void access(AccessCallBackHolder holder) throws AccessibilityException {
				getMails(holder);
			}
		};
	}

	protected abstract void refreshMails(AccessCallBackHolder holder) throws AccessibilityException;

	protected abstract void refreshMails(AccessCallBackHolder holder, MailboxListFragment.RequestCallback listener) throws AccessibilityException;

	public AccessibilityAction requestRefreshAction() {
		return new AccessibilityAction() {
			@Override
			public void access(AccessCallBackHolder holder) throws AccessibilityException {
				refreshMails(holder);
			}
		};
	}

	/**
	 * The final listener is captured by the anonymous action and handed to refreshMails on each
	 * access call, instead of mCompleteListener being used.
	 */
	public AccessibilityAction requestRefreshAction(final MailboxListFragment.RequestCallback listener) {
		return new AccessibilityAction() {
			@Override
			public void access(AccessCallBackHolder holder) throws AccessibilityException {
				refreshMails(holder, listener);
			}
		};
	}

	protected abstract void updateMails(AccessCallBackHolder holder) throws AccessibilityException;

	public AccessibilityAction requestUpdateAction() {
		return new AccessibilityAction() {
			@Override
			public void access(AccessCallBackHolder holder) throws AccessibilityException {
				updateMails(holder);
			}
		};
	}

	public long getFolderId() {
		return mFolderId;
	}

	public PullToRefreshListView getListView() {
		return mListView;
	}

	public MailboxListFragment.RequestCallback getCompleteListener() {
		return mCompleteListener;
	}

	public CommonDataManager getDataManager() {
		return mDataManager;
	}

	public Context getContext() {
		return mContext;
	}

	public SimpleAccessor getAccessor() {
		return mAccessor;
	}

	public IntPairListener getListener() {
		return mListener;
	}

	/**
	 * Throws NullPointerException if the controller was built with a null request callback.
	 */
	public void detachedListener() {
		mCompleteListener.detach();
	}

	public abstract void setUpListView();

	public abstract BaseMailMessagesAdapter getMailsAdapter();

	public abstract String buildEditModeTitle(int checkedItemsCount, int itemsCount);

	public abstract void registerAdapter();

	public abstract void releaseAdapter();

}
