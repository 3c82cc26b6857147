/*
 * Declares the contract of the mail data layer: account and context handling, folders, mail
 * headers and messages, filters, sending, attachments, avatars and spam marks. Most data
 * operations take an AccessCallBackHolder and may throw AccessibilityException, and many report
 * their end through a CompletionListener. setAccount picks the account for methods that take no
 * login, while several overloads take an explicit login string instead. The interface only
 * declares operations and nested callback types; it holds no state of its own.
 */
package ru.pelraro.mailbox.content;

import android.os.Handler;

import java.util.List;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.cmd.AttachCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.StatusCommand;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand.AvatarCommandParams;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.net.RequestArbitor.CompletionListener;

public interface DataManager {

    /**
     * Checked exception that carries the id of the folder it concerns, so a handler can tell which
     * folder failed.
     */
    class FolderAuthException extends Exception {
        /**
         * A fixed serialVersionUID keeps the serialized form of this exception stable when the
         * class is recompiled.
         */
        private static final long serialVersionUID = -8668578176118596940L;
        private final long folderId;

        public FolderAuthException(long folderId) {
            this.folderId = folderId;
        }

        public long getFolderId() {
            return folderId;
        }
    }

    /**
     * Callback handed the new MailboxContext whenever the context changes; it is registered and
     * removed through the two methods below.
     */
    public static interface ContextChangedListener {
        abstract public void onContextChanged(MailboxContext newContext);
    }

    /**
     * Single-method callback; getMailHeader accepts one as cacheCallback and allows it to be null.
     */
    public static interface CacheEmptyObserver {
        void onCacheBecameEmpty();
    }
    void addContextChangedListener(ContextChangedListener contextChangedListener);

    void removeContextChangedListener(ContextChangedListener contextChangedListener);

    /**
     * Set account that will be used by all methods without account reference
     * @param account new account
     */
    void setAccount(MailboxProfile account);

    /**
     * Returns the context that goes with the account chosen by setAccount.
     */
    MailboxContext getMailboxContext();

    List<MailboxProfile> getAccounts();

    /**
     * The listener is given a MailboxProfile when a logout happens.
     */
    void requestLogout(LogoutLastAccountListener logoutListener);

    public static interface LogoutLastAccountListener {
        public void onLogout(MailboxProfile profile);
    }


    void terminateSession(String login, CompletionListener completionListener);

    void refreshUserData(MailboxContext context, CompletionListener actionHandler);

    /**
     * Paired with getCurrentFolderId, which reads back the folder id set here.
     */
    void setFolderId(long currentFolderId);

    List<MailBoxFolder> getAllFolders(AccessCallBackHolder holder) throws AccessibilityException;

    void refreshFilters(AccessCallBackHolder holder, String login) throws AccessibilityException;

    /**
     * Two overloads load a message, by message id string or by header info; forceReload is passed
     * as a flag and completion goes to the listener.
     */
    void getMailMessage(final AccessCallBackHolder destination, final String messageId, boolean forceReload,
            final CompletionListener completionListener) throws AccessibilityException;

    void getMailMessage(final AccessCallBackHolder destination, final MailViewFragment.HeaderInfo<?> headerInfo, boolean forceReload,
            final CompletionListener completionListener) throws AccessibilityException;

    MailBoxFolder getFolder(AccessCallBackHolder holder, long id);

    long getCurrentFolderId();

    void getSearchSuggestion(AccessCallBackHolder holder, CompletionListener completionListener) throws AccessibilityException;

    void refreshMailHeaders(AccessCallBackHolder holder, long folderId) throws AccessibilityException;

    List<MailMessage> getMailHeaders(AccessCallBackHolder holder, long folderId) throws AccessibilityException;

    /**
     * Paired with isInitialized; the Runnable is handed in as the initialization listener.
     */
    void setInitializedListener(Runnable onInitializeListener);

    /**
     * Sending takes a builder rather than finished parameters; one overload uses the current
     * account, the other takes a login.
     */
    void startSendingMailMessage(AccessCallBackHolder destination,
            SendMailParameters.Builder builder) throws AccessibilityException;

    void startSendingMailMessage(String login, AccessCallBackHolder destination,
            SendMailParameters.Builder builder) throws AccessibilityException;

    boolean isInitialized();

    void cancelMessageSending();

    /**
     * Returns an AttachCommand, and progress is posted to the given Handler.
     */
    AttachCommand loadAttach(AccessCallBackHolder holder, Handler loadingProgressHandler, Attach attach,
            String login, String email, String string, CompletionListener completionListener) throws AccessibilityException;

    void refreshAllUsersData(AccessCallBackHolder holder, CompletionListener completionListener)
            throws AccessibilityException;

    /**
     * Returns the mail header at the given position of the folder.
     * @param cacheCallback may be null
     * @param completionListener may be null
     */
    MailMessage getMailHeader(AccessCallBackHolder destination, long folderId, int position,
            CacheEmptyObserver cacheCallback, CompletionListener completionListener) throws AccessibilityException;

    List<Filter> getFilters(String login);

    void changeName(String login, AccessCallBackHolder accessCallbackHolder, String newFirstName, String newLastName,
            CompletionListener completionListener) throws AccessibilityException;


    void cleanFolder(AccessCallBackHolder holder, long folderId, CompletionListener completionListener)
            throws AccessibilityException;

    /**
     * Takes a MailboxContext instead of an access holder, returns a ServerCommand and declares no
     * checked exception.
     */
    ServerCommand addAvatar(MailboxContext context, AvatarCommandParams params,
            String filePath, Handler progressHandler, CompletionListener listener);

    List<MailBoxFolder> getRealFolders(AccessCallBackHolder holder) throws AccessibilityException;

    Command shareApp(AccessCallBackHolder holder, StatusCommand command,
            CompletionListener completionListener) throws AccessibilityException;

    /**
     * Filter ids are varargs, so one call can name several filters, or none.
     */
    void deleteFilter(AccessCallBackHolder holder, CompletionListener completionListener,
            String login, String... filterIds) throws AccessibilityException;

    void createFilter(String login, AccessCallBackHolder holder, FilterParameters filterParameters,
            CompletionListener completionListener) throws AccessibilityException;

    /**
     * The varargs mail ids let one call move several messages into the folder given by folderId.
     */
    void moveMail(AccessCallBackHolder holder, long folderId, CompletionListener completionListener,
            String... mailIds)
            throws AccessibilityException;

    /**
     * Two overloads mark mails with an int flag, with or without a completion listener.
     */
    void markMail(AccessCallBackHolder holder, int flagId, String... mailIds) throws AccessibilityException;
    void markMail(AccessCallBackHolder holder, CompletionListener completionListener, int flagId, String... mailIds) throws AccessibilityException;
    ServerCommand startSendingAvatarImage(String login, AccessCallBackHolder holder,
            AvatarCommandParams avatarCommandParams, Handler progressHandler,
            CompletionListener completionListener) throws AccessibilityException;

    void refreshUserDataWithoutAuth();

    /**
     * Folder create, delete and update each take a MailBoxFolder object rather than a folder id.
     */
    void createFolder(AccessCallBackHolder holder, MailBoxFolder folder,
                      CompletionListener completionListener) throws AccessibilityException;

    void markAsSpam(AccessCallBackHolder holder, CompletionListener completionListener,
                      String... mailIds) throws AccessibilityException;
    void markNoSpam(AccessCallBackHolder holder, CompletionListener completionListener, String... mailIds) throws AccessibilityException;

    void updateFilter(String login, AccessCallBackHolder holder, FilterParameters filterParameters, String filterId,
            CompletionListener completionListener) throws AccessibilityException;

    /**
     * Search results are requested with an explicit fetch size and offset.
     */
    void searchMailMessages(AccessCallBackHolder destination,
            MailboxSearch mailboxSearch,
            int fetchSize,
            int fetchOffset,
            CompletionListener completionListener) throws AccessibilityException;

    void deleteFolder(AccessCallBackHolder holder, MailBoxFolder folder,
                      CompletionListener completionListener) throws AccessibilityException;

    void updateFolder(AccessCallBackHolder holder, MailBoxFolder folder,
                      CompletionListener completionListener) throws AccessibilityException;

}
