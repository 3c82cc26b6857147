/*
 * Callback told whether access was granted or denied, and asked about cancellation.
 */
package ru.pelraro.mailbox.content;

public interface AccessCallBack {
	void onAccessed();
	void onAccessDenied();
	boolean onCancelled();
}
