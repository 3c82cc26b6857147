package ru.pelraro.mailbox.content;

import java.lang.ref.WeakReference;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * Holds the error listener (the screen) weakly, so it is not kept alive by this holder. The callback
 * is held until the request reports, as nothing else keeps it.
 */
public class AccessCallBackHolder {
	private WeakReference<AccessibilityErrorDelegate> mErrorListener;
	private AccessCallBack mAccessCallBack;

	public AccessCallBackHolder(AccessibilityErrorDelegate errorListener, AccessCallBack callBack) {
		mErrorListener = new WeakReference<AccessibilityErrorDelegate>(errorListener);
		mAccessCallBack = callBack;
	}

	/**
	 * Does nothing once the error listener has been collected; the callback passed on is null only
	 * when none was given.
	 */
	public void onAuthAccessDenied(String authViewSessionId) {
		if (mErrorListener.get() != null) {
			mErrorListener.get().onAuthAccessDenied(authViewSessionId, mAccessCallBack);
		}
	}

	/**
	 * A null folder is ignored as well as a collected listener.
	 */
	public void onFolderAccessDenied(MailBoxFolder folder) {
		if (mErrorListener.get() != null && folder != null) {
			mErrorListener.get().onFolderAccessDenied(folder, mAccessCallBack);
		}
	}
}
