/*
 * Handles denied auth sessions and folders, receiving the callback that awaits the outcome.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public interface AccessibilityErrorDelegate {
	void onAuthAccessDenied(String authViewSessionId, AccessCallBack callBack);
	void onFolderAccessDenied(MailBoxFolder folder, AccessCallBack callBack);
}
