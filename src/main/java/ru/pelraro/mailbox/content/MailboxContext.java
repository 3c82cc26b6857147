/*
 * Declares what a mailbox context supplies: its profile, the current folder id, and per-folder
 * logins with passwords that can be added, read, listed and cleared.
 */
package ru.pelraro.mailbox.content;

import java.util.Collection;

import ru.pelraro.mailbox.FolderLogin;

public interface MailboxContext {
    MailboxProfile getProfile();
    long getFolderId();
    FolderLogin getFolderLogin(long folderId);
    void addFolderLogin(long folderId, String password);
    Collection<FolderLogin> getFolderLogins();
    void clearFolderLogins();
    void clearFolderLogin(long id);
    boolean wasFolderLogin();
}
