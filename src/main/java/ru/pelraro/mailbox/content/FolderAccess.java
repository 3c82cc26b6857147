/*
 * Guards one mail folder. checkAccess passes when the folder is not access-restricted or the
 * mailbox context holds a login for the folder's id. Otherwise it throws a FolderAccessException
 * carrying the refused folder, which a catcher reads with getInaccessibleFolder.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class FolderAccess extends ContextualAccess {

    private final MailBoxFolder mFolder;

    public FolderAccess(MailboxContext mailboxContext, MailBoxFolder folder) {
        super(mailboxContext);
        mFolder = folder;
    }

    @Override
    public void checkAccess() throws FolderAccessException {
        if(!mFolder.isAccessRestricted() || getMailboxContext().getFolderLogin(mFolder.getId()) != null) {
            return;
        } else {
            // The folder's string form goes into the message text.
            FolderAccessException exception = new FolderAccessException("Access to the folder " + mFolder + " denied");
            // Attached separately because none of the constructors take a folder.
            exception.setInaccessibleFolder(mFolder);
            throw exception;
        }
    }

    public static class FolderAccessException extends AccessibilityException {

        private static final long serialVersionUID = 8352191107502925307L;

        /**
         * Stays null unless setInaccessibleFolder is called.
         */
        private MailBoxFolder mFolder;

        public FolderAccessException() {
            super();
        }

        public FolderAccessException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public FolderAccessException(String detailMessage) {
            super(detailMessage);
        }

        public FolderAccessException(Throwable throwable) {
            super(throwable);
        }

        public void setInaccessibleFolder(MailBoxFolder folder) {
            mFolder = folder;
        }

        public MailBoxFolder getInaccessibleFolder() {
            return mFolder;
        }
    }
}
