/*
 * Runs mailbox access checks in a fluent chain. Each method throws AccessibilityException on the
 * first failed check and otherwise returns this, so calls such as
 * checkAuthorizedAccess().checkFolderAccess(f) read left to right.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AuthAccess;
import ru.pelraro.mailbox.content.FolderAccess;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class MailboxAccessChecker {

    private final Context mContext;
    private final MailboxContext mMailboxContext;

    public MailboxAccessChecker(Context context, MailboxContext mailboxContext) {
        mContext = context;
        mMailboxContext = mailboxContext;
    }

    public MailboxAccessChecker checkAuthorizedAccess() throws AccessibilityException {
        new AuthAccess(mContext, mMailboxContext).checkAccess();
        return this;
    }

    public MailboxAccessChecker checkFolderAccess(MailBoxFolder ... folders) throws AccessibilityException {
        for (MailBoxFolder folder : folders) {
            // Skips null folders; an empty argument list checks nothing.
            if (folder != null) {
                new FolderAccess(mMailboxContext, folder).checkAccess();
            }
        }
        return this;
    }
}
