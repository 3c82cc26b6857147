/*
 * Callback notified when the user opens a mail folder.
 */
package ru.pelraro.ui;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public interface FolderSelectionListener {
    void onFolderOpened(MailBoxFolder folder);
}
