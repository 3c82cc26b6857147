package ru.pelraro.mailbox.content;

import java.lang.ref.WeakReference;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * Holds both listeners weakly, so neither is kept alive by this holder.
 */
public class AccessCallBackHolder {
	private WeakReference<AccessibilityErrorDelegate> mErrorListener;
	private WeakReference<AccessCallBack> mAccessCallBack;

	public AccessCallBackHolder(AccessibilityErrorDelegate errorListener, AccessCallBack callBack) {
		mErrorListener = new WeakReference<AccessibilityErrorDelegate>(errorListener);
		mAccessCallBack = new WeakReference<AccessCallBack>(callBack);
	}

	/**
	 * Does nothing once the error listener has been collected; the callback passed on may already
	 * be null.
	 */
	public void onAuthAccessDenied(String authViewSessionId) {
		if (mErrorListener.get() != null) {
			mErrorListener.get().onAuthAccessDenied(authViewSessionId, mAccessCallBack.get());
		}
	}

	/**
	 * A null folder is ignored as well as a collected listener.
	 */
	public void onFolderAccessDenied(MailBoxFolder folder) {
		if (mErrorListener.get() != null && folder != null) {
			mErrorListener.get().onFolderAccessDenied(folder, mAccessCallBack.get());
		}
	}
}
