/*
 * Host callbacks the folder password dialog uses for cancellation, dismissal and access callback.
 */
package ru.pelraro.ui;

import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

interface FolderPasswordListener{
    void onFolderAccessCancelled(MailBoxFolder folder);
    void onPasswordDialogDismissed();
    AccessCallBack getAccessCallBack();
}
