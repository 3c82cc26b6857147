/*
 * Carries out mailbox operations by checking access, building command objects and passing them to
 * the inherited submitRequest. Most operations either work on the current mailbox context with the
 * shared access checker, or build a fresh BaseMailboxContext for a named account and check it with
 * a new MailboxAccessChecker. Completion callbacks are mostly subclasses of
 * OnAuthorizedCommandCompleted. Many of them return early for cancelled commands and otherwise
 * call notifyResourceChanged with a content URI so observers reload. Multi-step edits are grouped
 * in a TypedDependentCommand, often ending with a CheckNewEmailsCommand. Two virtual folders live
 * only in memory, and the running send command is held in a field until it completes.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.my.mail.R;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.AsyncTaskCommand;
import ru.pelraro.mailbox.cmd.AttachCommand;
import ru.pelraro.mailbox.cmd.AuthorizedCommand;
import ru.pelraro.mailbox.cmd.AvatarChangeCommand;
import ru.pelraro.mailbox.cmd.CheckNewEmailsCommand;
import ru.pelraro.mailbox.cmd.ClearAvatarCacheCommand;
import ru.pelraro.mailbox.cmd.FilterCommand;
import ru.pelraro.mailbox.cmd.FilterMatchCommand;
import ru.pelraro.mailbox.cmd.FilterSyncCommand;
import ru.pelraro.mailbox.cmd.FolderSyncCommand;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.LoadFoldersCommand;
import ru.pelraro.mailbox.cmd.LargeFolderMassCmd;
import ru.pelraro.mailbox.cmd.DefaultFolderMassCmd;
import ru.pelraro.mailbox.cmd.MailHeadersLoadCommand;
import ru.pelraro.mailbox.cmd.MarkMailsAndUpdateLocalCmd;
import ru.pelraro.mailbox.cmd.RemoveAccountDataCommand;
import ru.pelraro.mailbox.cmd.RemoveFolderMessagesCommand;
import ru.pelraro.mailbox.cmd.StatusCommand;
import ru.pelraro.mailbox.cmd.TypedDependentCommand;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.ClearPasswordRequest;
import ru.pelraro.mailbox.cmd.server.CreateFolderRequest;
import ru.pelraro.mailbox.cmd.server.DeleteFileCommand;
import ru.pelraro.mailbox.cmd.server.DeleteFolderRequest;
import ru.pelraro.mailbox.cmd.server.EditUserNameCommand;
import ru.pelraro.mailbox.cmd.server.FolderRequest;
import ru.pelraro.mailbox.cmd.server.GetProfileCommand;
import ru.pelraro.mailbox.cmd.server.MoveToFolderRequest;
import ru.pelraro.mailbox.cmd.server.PagedMailSearchCommand;
import ru.pelraro.mailbox.cmd.server.RemoveFiltersRequest;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.cmd.server.SessionUpdateCommand;
import ru.pelraro.mailbox.cmd.server.TerminateSessionRequest;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.OnAuthorizedCommandCompleted;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.net.RequestArbitor;
import ru.pelraro.mailbox.net.RequestArbitor.CompletionListener;
import ru.pelraro.util.gcm.GcmUtil;
import ru.pelraro.util.gcm.ShowNotificationTask;

/**
 * Extends CommonDataManager with server-backed operations. Two pieces of state are kept here: a
 * map of virtual folders filled once at construction, and the send command that is currently
 * running. Everything else is read from the inherited cache, context and account lookups on each
 * call.
 */
@Log.LogConfig(tag = "DefaultDataManagerImpl", level = Log.Level.D)
public class DefaultDataManagerImpl extends CommonDataManager {

    private static final Log LOG = Log.forClass(DefaultDataManagerImpl.class);

    /**
     * Folders that are looked up here before the folders cache, keyed by their id. getFolder
     * returns them without queuing a sync, and getAllFolders appends them after the real ones. The
     * constructor fills the map with ids -2 and -3.
     */
    private Map<Long, MailBoxFolder> virtualFolders = new HashMap<Long, MailBoxFolder>();

    /**
     * Set by startSendMessage and set back to null in that send's completion callback.
     * cancelMessageSending therefore only has a target while a send is running. Because there is a
     * single field, a second send started before the first completes replaces the reference, and
     * only the newer send can then be cancelled.
     */
    private ServerCommand mSendMessageCommand;

    /**
     * The super constructor runs first and may throw SQLException. The virtual folders are added
     * only after it returns, because their names are read from the application context's string
     * resources.
     */
    public DefaultDataManagerImpl(Application mailApplication, String action) throws SQLException {
        super(mailApplication, action);
        initVirtualFolders();
    }

    /**
     * Each id is used twice, as the map key and as the folder's own id, so getFolder(-2) returns a
     * folder whose id is also -2.
     */
    private void initVirtualFolders() {
        virtualFolders.put(-2L, new MailBoxFolder(getApplicationContext().getString(R.string.mailbox_all_unread), -2L));
        virtualFolders.put(-3L, new MailBoxFolder(getApplicationContext().getString(R.string.mailbox_all_flagged), -3L));
    }

    @Override
    public void getMailMessage(AccessCallBackHolder holder, String id, boolean body, final CompletionListener completionListener) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, getMailboxContext().getFolderId()));
        // Only the login is taken from this context, to tell the callback which account the result
        // belongs to.
        final MailboxContext context = getMailboxContext();
        submitRequest(new GetMailMessageCommand(getApplicationContext(), getMailboxContext(), id, body), 0, new OnAuthCommandCompletedWithListener(holder, context.getProfile().getLogin(), this, completionListener) {
            @Override
            public void onCommandComplete(Command command) {
                // Calling super first runs the base handling and then the caller's
                // completionListener, unless the command was cancelled. As a result, the listener
                // sees the command before onEmailBodyLoaded stores the content.
                super.onCommandComplete(command);
                // A cancelled command stops here, so its content never reaches onEmailBodyLoaded.
                if (command.isCancelled()) {
                    return;
                }
                onEmailBodyLoaded(((GetMailMessageCommand) command).getContent());
            }
        });
    }

    @Override
    public void getMailMessage(AccessCallBackHolder holder, MailViewFragment.HeaderInfo<?> headerInfo, boolean fullBody, final CompletionListener completionListener) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, getMailboxContext().getFolderId()));
        final MailboxContext context = getMailboxContext();
        submitRequest(new GetMailMessageCommand(getApplicationContext(), getMailboxContext(), headerInfo, fullBody), 0, new OnAuthCommandCompletedWithListener(holder, context.getProfile().getLogin(), this, completionListener) {
            @Override
            public void onCommandComplete(Command command) {
                super.onCommandComplete(command);
                if (command.isCancelled()) {
                    return;
                }
                onEmailBodyLoaded(((GetMailMessageCommand) command).getContent());
            }
        });
    }

    @Override
    public void getSearchSuggestion(AccessCallBackHolder holder, CompletionListener listener) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess();
        final MailboxContext context = getMailboxContext();
        submitRequest(new LoadFoldersCommand(getApplicationContext(), context), 0,
                new OnAuthCommandCompletedWithListener(holder, context.getProfile().getLogin(), this, listener));
    }

    @Override
    public List<MailBoxFolder> getAllFolders(AccessCallBackHolder holder) throws AccessibilityException {
        List<MailBoxFolder> folders = getRealFolders(holder);
        folders.addAll(virtualFolders.values());
        return folders;
    }

    @Override
    public List<MailBoxFolder> getRealFolders(AccessCallBackHolder holder) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess();
        List<MailBoxFolder> folders = getCache().getFoldersCache().getAll();
        final MailboxContext context = getMailboxContext();
        // The sync is queued only when the cache is empty. A partially filled cache is returned as
        // it is.
        if (folders.size() == 0) {
            submitRequest(new FolderSyncCommand(getApplicationContext(), getMailboxContext()), 0,
                    new OnAuthorizedCommandCompleted(holder, context.getProfile().getLogin(), this));
        }
        return folders;
    }


    @Override
    public MailBoxFolder getFolder(AccessCallBackHolder holder, long folderId) {
        final MailBoxFolder folder;
        if (virtualFolders.containsKey(folderId)) {
            folder = virtualFolders.get(folderId);
        } else {
            folder = getCache().getFoldersCache().get(folderId);
            final MailboxContext context = getMailboxContext();
            if (folder == null) {
                submitRequest(new FolderSyncCommand(getApplicationContext(), getMailboxContext()), 1,
                        new OnAuthorizedCommandCompleted(holder, context.getProfile().getLogin(), this));
            }
        }
        return folder;
    }

    @Override
    public List<MailMessage> getMailHeaders(AccessCallBackHolder holder, long folder) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, folder));
        return getCache().getMailHeadersCache().getAll();
    }

    @Override
    public MailMessage getMailHeader(AccessCallBackHolder holder, long folder, int position, DataManager.CacheEmptyObserver observer, final CompletionListener onEmptyCacheLoadComplete) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, folder));
        final MailboxContext context = getMailboxContext();
        final boolean needLoadMore = needLoadMore(folder, position);
        if (needLoadMore) {
            submitRequest(new MailHeadersLoadCommand(getApplicationContext(), getMailboxContext(), observer, position, 60),
                    1, new OnAuthCommandCompletedWithListener(holder, context.getProfile().getLogin(), this, onEmptyCacheLoadComplete) {
                @Override
                public void onCommandComplete(Command command) {
                    super.onCommandComplete(command);
                    if (command.isCancelled()) {
                        return;
                    }
                    // Reads getMailboxContext() again at completion time. If the current account
                    // changed during the load, the notification goes to the new login instead of
                    // the one the load was submitted for.
                    notifyResourceChanged(MailMessage.getContentUri(getMailboxContext().getProfile().getLogin()));
                }
            });
        }
        return null;
    }

    @Override
    public List<Filter> getFilters(final String accountName) {
        FiltersCache cache = (FiltersCache) getCache().getFiltersCache();
        cache.setAccountName(accountName);
        List<Filter> filters = cache.getAll();
        return filters;
    }

    @Override
    public void refreshFilters(AccessCallBackHolder holder,final String accountName) throws AccessibilityException {
        MailboxProfile profile = getAccount(accountName);
        final MailboxContext context = new BaseMailboxContext(profile);
        new MailboxAccessChecker(getApplicationContext(), context).checkAuthorizedAccess();

        submitRequest(new FilterSyncCommand(getApplicationContext(), context), 1,
                new OnAuthorizedCommandCompleted(holder, context.getProfile().getLogin(), this){
                    @Override
                    public void onCommandComplete(Command command) {
                        super.onCommandComplete(command);
                        if (command.isCancelled()) {
                            return;
                        }
                        notifyResourceChanged(Filter.getContentUri(context.getProfile().getLogin()));
                    }
                });
    }

    @Override
    public void deleteFilter(AccessCallBackHolder holder, CompletionListener listener, String accountName, String... filterIds) throws AccessibilityException {
        MailboxProfile profile = getAccount(accountName);
        final MailboxContext context = new BaseMailboxContext(profile);
        new MailboxAccessChecker(getApplicationContext(), context).checkAuthorizedAccess();

        // The empty braces create an anonymous subclass, which records RemoveFiltersRequest as the
        // superclass type argument at runtime. The same pattern is used for every
        // TypedDependentCommand in this class.
        TypedDependentCommand<RemoveFiltersRequest> typedDependentCommand = new TypedDependentCommand<RemoveFiltersRequest>(getApplicationContext(), context) {
        };

        typedDependentCommand.addCommand(new RemoveFiltersRequest(getApplicationContext(), context, filterIds));
        typedDependentCommand.addCommand(new FilterSyncCommand(getApplicationContext(), context));

        submitRequest(typedDependentCommand, 1,
                new OnAuthCommandCompletedWithListener(holder, context.getProfile().getLogin(), this, listener));
    }

    /**
     * Returns true when position is not cached yet, and either it lies below the folder's message
     * count, or both it and the count are 0. Example: with 40 headers cached and a count of 100,
     * position 40 loads, 39 does not and 100 does not. When the folder is missing from the cache,
     * which includes virtual ids, the count is 0, so only position 0 starts a load.
     */
    private boolean needLoadMore(long folder, int position) {
        int headersInCache = getCache().getMailHeadersCache().sizeInFolder(folder);
        MailBoxFolder mailBoxFolder = getCache().getFoldersCache().get(folder);
        int folderSize = mailBoxFolder == null ? 0 : mailBoxFolder.getMessagesCount();
        return position >= headersInCache && (position < folderSize
                || (position == 0 && folderSize == 0));
    }

    @Override
    public void refreshMailHeaders(AccessCallBackHolder holder, long folder) throws AccessibilityException {
        refreshMailHeaders(holder, folder, null);
    }

    @Override
    public void cleanFolder(AccessCallBackHolder holder, long folder, final CompletionListener completionListener) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, folder));
        final MailboxContext context = getMailboxContext();
        submitRequest(new RemoveFolderMessagesCommand(getApplicationContext(), getMailboxContext(), folder), 1,
                new OnAuthCommandCompletedWithListener(holder, context.getProfile().getLogin(), this, completionListener));
    }

    @Override
    public void updateFolder(AccessCallBackHolder holder, final MailBoxFolder folder, CompletionListener completionListener) throws AccessibilityException {
        MailboxProfile profile = getAccount(folder.getAccountName());
        final MailboxContext context = new BaseMailboxContext(profile);
        MailboxAccessChecker checker = new MailboxAccessChecker(getApplicationContext(), context);
        checker.checkAuthorizedAccess().checkFolderAccess(folder);
        TypedDependentCommand<FolderRequest> typedDependentCommand = new TypedDependentCommand<FolderRequest>(getApplicationContext(), context) {};
        typedDependentCommand.addCommand(new FolderRequest(getApplicationContext(), context, folder.getId(), folder.getName()));
        typedDependentCommand.addCommand(new CheckNewEmailsCommand(getApplicationContext(), context, 0, 0, 0));
        submitRequest(typedDependentCommand,1, new OnAuthCommandCompletedWithListener(holder, context.getProfile().getLogin(), this, completionListener));
    }

    @Override
    public void deleteFolder(AccessCallBackHolder holder, final MailBoxFolder folder, CompletionListener completionListener) throws AccessibilityException {
        MailboxProfile profile = getAccount(folder.getAccountName());
        final MailboxContext context = new BaseMailboxContext(profile);
        ((BaseMailboxContext) context).setFolder(folder.getId());
        MailboxAccessChecker checker = new MailboxAccessChecker(getApplicationContext(), context);
        checker.checkAuthorizedAccess().checkFolderAccess(folder);
        TypedDependentCommand<DeleteFolderRequest> typedDependentCommand = new TypedDependentCommand<DeleteFolderRequest>(getApplicationContext(), context) {};
        typedDependentCommand.addCommand(new DeleteFolderRequest(getApplicationContext(), context, folder.getId()));
        typedDependentCommand.addCommand(new CheckNewEmailsCommand(getApplicationContext(), context, 0, 0, 0));
        submitRequest(typedDependentCommand,1, new OnAuthCommandCompletedWithListener(holder, context.getProfile().getLogin(), this, completionListener));
    }

    @Override
    public void markMail(AccessCallBackHolder holder, int mark, String... ids) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, getCurrentFolderId()));
        final MailboxContext context = getMailboxContext();
        submitRequest(new MarkMailsAndUpdateLocalCmd(getApplicationContext(), getMailboxContext(), mark, ids), 1,
                new OnAuthorizedCommandCompleted(holder, context.getProfile().getLogin(), this) {
            @Override
            public void onCommandComplete(Command command) {
                super.onCommandComplete(command);
                if (command.isCancelled()) {
                    return;
                }
                notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
            }
        });
    }

    @Override
    public void markMail(AccessCallBackHolder holder, CompletionListener listener, int mark, String... ids) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, getCurrentFolderId()));
        final MailboxContext context = getMailboxContext();
        submitRequest(new MarkMailsAndUpdateLocalCmd(getApplicationContext(), getMailboxContext(), mark, ids), 1,
                new OnAuthCommandCompletedWithListener(holder, context.getProfile().getLogin(), this, listener) {
            @Override
            public void onCommandComplete(Command command) {
                super.onCommandComplete(command);
                if (command.isCancelled()) {
                    return;
                }
                notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
            }
        });
    }

    @Override
    public void moveMail(AccessCallBackHolder holder, long folderId, CompletionListener listener, String... ids) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, getCurrentFolderId()), getFolder(holder, folderId));
        final MailboxContext context = getMailboxContext();
        submitRequest(new MoveToFolderRequest(getApplicationContext(), context, folderId, ids), 1,
                new OnAuthCommandCompletedWithListener(holder, context.getProfile().getLogin(), this, listener) {
                    @Override
                    public void onCommandComplete(Command command) {
                        super.onCommandComplete(command);
                        if (command.isCancelled()) {
                            return;
                        }
                        notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
                    }
                });
    }

    @Override
    public void refreshMailHeaders(AccessCallBackHolder holder, final long folder, CompletionListener onHeadersLoadComplete) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, folder));
        final MailboxContext context = getMailboxContext();
        submitRequest(new CheckNewEmailsCommand(getApplicationContext(), getMailboxContext(), folder, 0, 60),
                1, new OnAuthCommandCompletedWithListener(holder, context.getProfile().getLogin(), this, onHeadersLoadComplete) {
            @Override
            public void onCommandComplete(Command command) {
                super.onCommandComplete(command);
                if (command.isCancelled()) {
                    return;
                }
                onCheckNewMailsCompeted(folder);
                notifyResourceChanged(MailMessage.getContentUri(getMailboxContext().getProfile().getLogin()));
            }
        });
    }

    @Override
    public void markAsSpam(AccessCallBackHolder holder, CompletionListener listener, String... mailIds) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, getCurrentFolderId()), getFolder(holder, 950L));
        final MailboxContext context = getMailboxContext();
        submitRequest(ServerCommand.createRequest(getApplicationContext(), context,
                new LargeFolderMassCmd(getApplicationContext(), context, mailIds)), 1,
                new OnAuthCommandCompletedWithListener(holder, context.getProfile().getLogin(), this, listener) {
                    @Override
                    public void onCommandComplete(Command command) {
                        super.onCommandComplete(command);
                        if (command.isCancelled()) {
                            return;
                        }
                        notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
                    }
                });
    }

    @Override
    public void cancelMessageSending() {
        if (mSendMessageCommand != null) {
            mSendMessageCommand.cancel();
        }
    }

    @Override
    public void searchMailMessages(AccessCallBackHolder holder, MailboxSearch mailboxSearch, int offset, int limit, CompletionListener listener) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess();
        final MailboxContext context = getMailboxContext();
        submitRequest(new PagedMailSearchCommand(getApplicationContext(), context, offset, limit, mailboxSearch),
                1, new OnAuthCommandCompletedWithListener(holder, context.getProfile().getLogin(), this, listener));
    }

    @Override
    public void markNoSpam(AccessCallBackHolder holder, CompletionListener listener, String... mailIds) throws AccessibilityException {
        // Mirrors markAsSpam, with folder 0 as the target and a DefaultFolderMassCmd as the mass
        // command.
        getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, getCurrentFolderId()), getFolder(holder, 0));
        final MailboxContext context = getMailboxContext();
        submitRequest(ServerCommand.createRequest(getApplicationContext(), context,
                new DefaultFolderMassCmd(getApplicationContext(), context, mailIds)), 1,
                new OnAuthCommandCompletedWithListener(holder, context.getProfile().getLogin(), this, listener) {
                    @Override
                    public void onCommandComplete(Command command) {
                        super.onCommandComplete(command);
                        if (command.isCancelled()) {
                            return;
                        }
                        notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
                    }
                });
    }

    @Override
    public void refreshAllUsersData(AccessCallBackHolder holder, CompletionListener listener) throws AccessibilityException {
        ServerCommand command = ServerCommand.createRequest(getApplicationContext(), getMailboxContext());
        List<MailboxProfile> profiles = getAccounts();
        for (MailboxProfile profile : profiles) {
            MailboxContext context = new BaseMailboxContext(profile);
            MailboxAccessChecker checker = new MailboxAccessChecker(getApplicationContext(), context);
            checker.checkAuthorizedAccess();
            command.addCommand(new GetProfileCommand(getApplicationContext(), context));
        }
        // The completion wrapper is tied to the current account's login, even though the request
        // covers every account.
        submitRequest(command, 1, new OnAuthCommandCompletedWithListener(holder, getMailboxContext().getProfile().getLogin(), this, listener));
    }

    @Override
    public void refreshUserDataWithoutAuth() {
        final MailboxContext context = getMailboxContext();
        submitRequest(ServerCommand.createRequest(getApplicationContext(), context, new GetProfileCommand(getApplicationContext(), context)), 1);
    }

    @Override
    public void refreshUserData(final MailboxContext context, final CompletionListener completeListener) {
        ServerCommand serverCommand = ServerCommand.createRequest(getApplicationContext(), getMailboxContext());
        serverCommand.addCommand(new GetProfileCommand(getApplicationContext(), context));
        submitRequest(serverCommand, 1, new CompletionListener() {
            @Override
            public void onCommandComplete(Command command) {
                if (((ServerRequest) command).getStatus().equals(ServerRequest.Status.NO_AUTH)
                        || ((ServerRequest) command).getStatus().equals(ServerRequest.Status.BAD_SESSION)) {
                    setUnauthorizedData(new Account(context.getProfile().getLogin(), "com.my.mail"), getApplicationContext());
                }
                completeListener.onCommandComplete(command);
            }

            // Writes the same user-data flag pair that terminateSession writes after a successful
            // logout of a session.
            private void setUnauthorizedData(Account account, Context context) {
                AccountManager accountManager = AccountManager.get(context);
                accountManager.setPassword(account, null);
                accountManager.setUserData(account, "key_unauthorized", "value_unauthorized");
            }
        });
    }

    @Override
    public void changeName(String fromAccount, AccessCallBackHolder holder, String firstName, String lastName, CompletionListener listener) throws AccessibilityException {
        MailboxProfile profile = getAccount(fromAccount);
        final MailboxContext context = new BaseMailboxContext(profile);
        MailboxAccessChecker checker = new MailboxAccessChecker(getApplicationContext(), context);
        checker.checkAuthorizedAccess();
        TypedDependentCommand<EditUserNameCommand> typedDependentCommand = new TypedDependentCommand<EditUserNameCommand>(getApplicationContext(), context) {
        };
        typedDependentCommand.addCommand(new EditUserNameCommand(getApplicationContext(), context, firstName, lastName));
        typedDependentCommand.addDependentCommand((new ClearAvatarCacheCommand(getApplicationContext(), context.getProfile().getLogin())));
        submitRequest(typedDependentCommand, 1, new OnAuthCommandCompletedWithListenerUnchecked(holder, context.getProfile().getLogin(), this, listener));
    }

    @Override
    public ServerCommand startSendingAvatarImage(String fromAccount, AccessCallBackHolder holder, final ChangeAvatarCommand.AvatarCommandParams imageParams, Handler handler, CompletionListener listener) throws AccessibilityException {
        MailboxProfile profile = getAccount(fromAccount);
        final MailboxContext context = new BaseMailboxContext(profile);
        MailboxAccessChecker checker = new MailboxAccessChecker(getApplicationContext(), context);
        checker.checkAuthorizedAccess();
        AvatarChangeCommand command = new AvatarChangeCommand(getApplicationContext(), context, imageParams, handler);
        submitRequest(command, 1, new OnAuthCommandCompletedWithListener(holder, context.getProfile().getLogin(), this, listener));
        return command;
    }

    @Override
    public ServerCommand addAvatar(MailboxContext context, ChangeAvatarCommand.AvatarCommandParams imageParams, String fileName, Handler handler, CompletionListener listener) {
        final TypedDependentCommand<ChangeAvatarCommand> command = new TypedDependentCommand<ChangeAvatarCommand>(getApplicationContext(), context) {
        };
        command.addCommand(new ChangeAvatarCommand(getApplicationContext(), context, imageParams, handler));
        command.addCommand(new DeleteFileCommand(fileName));
        submitRequest(command, 1, listener);
        return command;
    }

    @Override
    public void requestLogout(final DataManager.LogoutLastAccountListener logoutListener) {
        ShowNotificationTask.cancelNotification(getApplicationContext());
        ((MailApplication) getApplicationContext()).getImageLoader().clearCache();
        // Captured before setAccount switches the context, because later steps and the async
        // cleanup need the profile being removed.
        final MailboxProfile deleted = getMailboxContextOrigin().getProfile();
        removeAccountFromCache(deleted);
        // Must run before setAccount: it finds the profile to skip by reading the context that is
        // still current.
        MailboxProfile nextMailboxProfile = getNextMailboxProfile();
        setAccount(nextMailboxProfile);
        RequestArbitor.getInstance().cancel();
        // Only the last account's logout reaches this block. With other accounts left, the app
        // keeps its widget, push and registrations.
        if(nextMailboxProfile == null) {
            if (logoutListener != null) {
                logoutListener.onLogout(deleted);
            }
            AppWidgetHelper.hideUnreadCount(getApplicationContext());
            GcmUtil.unregister(getApplicationContext());
            unregisterAll();
        }
        // Runs for every logout, using the captured login, after the account switch.
        BaseSettingsActivity.removeAccountSettings(getApplicationContext(),deleted.getLogin());
        deleteSavedProfile();
        // The removal of account data and the session update are grouped in one command and run
        // through AsyncTaskCommand.
        new AsyncTaskCommand(new CommandGroup() {
            {
                addCommand(new RemoveAccountDataCommand(getApplicationContext(), deleted));
                addCommand(new SessionUpdateCommand(getApplicationContext(), deleted));
            }
        }) {
            @Override
            protected void onAsyncCommandCompleted() {
                // Re-reads the account count when the cleanup completes, rather than reusing
                // nextMailboxProfile. The arbitrator is suspended only if no account exists at
                // that point.
                if(getAccounts().size() == 0) {
                    RequestArbitor.getInstance().setSuspended(true);
                }
            }
        }.execute();
    }

    @Override
    public void terminateSession(final String login, final CompletionListener completionListener) {
        RequestArbitor.getInstance().cancel();
        MailboxProfile profile = getAccount(login);
        final MailboxContext context = new BaseMailboxContext(profile);
        final Context appContext = getApplicationContext();
        TypedDependentCommand<TerminateSessionRequest> typedDependentCommand = new TypedDependentCommand<TerminateSessionRequest>(appContext
                , context, new TerminateSessionRequest(appContext, context)) {};
        typedDependentCommand.addDependentCommand(new ClearPasswordRequest(appContext,context.getProfile()));
        submitRequest(typedDependentCommand, 1, new CompletionListener() {
            @Override
            public void onCommandComplete(Command command) {
                if(((ServerRequest) command).getStatus() == ServerRequest.Status.OK){
                    clearSessionInAccountManager();
                }
                completionListener.onCommandComplete(command);
            }

            private void clearSessionInAccountManager() {
                AccountManager accountManager = AccountManager.get(appContext);
                Account account = new Account(login, "com.my.mail");
                // Each token type in this array is set to null for the account. A token stored
                // under any other type is left in place.
                String[] authTokens = {"ru.pelraro", "security_tokens_extra", "ru.pelraro.mpop.token", "ru.pelraro.oauth2.access",
                        "ru.pelraro.oauth2.refresh"};
                for (String authToken: authTokens) {
                    accountManager.setAuthToken(account, authToken, null);
                }
                accountManager.setPassword(account,null);
                accountManager.setUserData(account, "key_unauthorized", "value_unauthorized");
            }
        });
    }

    /**
     * Flags the account as deleted in its AccountManager user data and removes its profile, keyed
     * by login, from the original cache. The account itself is not removed from AccountManager
     * here.
     */
    private void removeAccountFromCache(MailboxProfile deleted) {
        android.accounts.Account account = new android.accounts.Account(deleted.getLogin(), "com.my.mail");
        AccountManager am = AccountManager.get(getApplicationContext());
        am.setUserData(account, "account_key_deleted", "account_value_deleted");
        getOriginalCache().remove(MailboxProfile.class, deleted.getLogin());
    }

    /**
     * Returns the first account, in getAccounts order, that does not equal the current profile, or
     * null if there is none. Example: with accounts A and B and A current, it returns B; with only
     * A, it returns null.
     */
    public MailboxProfile getNextMailboxProfile() {
        MailboxProfile deleted = getMailboxContextOrigin().getProfile();
        for (MailboxProfile profile : getAccounts()) {
            if(!profile.equals(deleted)){
                return profile;
            }
        }
        return null;
    }

    /**
     * commit writes synchronously, so the saved login is gone before requestLogout moves on.
     */
    private void deleteSavedProfile() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("cur_account_login");
        editor.commit();
    }

    @Override
    public void startSendingMailMessage(AccessCallBackHolder holder, SendMailParameters.Builder builder) throws AccessibilityException {
        final MailboxContext context = getMailboxContext();
        getAccessChecker().checkAuthorizedAccess();
        startSendMessage(holder, context, builder);
    }

    @Override
    public void startSendingMailMessage(String fromAccount, AccessCallBackHolder holder, SendMailParameters.Builder builder) throws AccessibilityException {
        MailboxProfile profile = getAccount(fromAccount);
        final MailboxContext context = new BaseMailboxContext(profile);
        MailboxAccessChecker checker = new MailboxAccessChecker(getApplicationContext(), context);
        checker.checkAuthorizedAccess();
        startSendMessage(holder, context, builder);
    }

    /**
     * Builds the send command from the builder and stores it so it can be cancelled. It is
     * submitted with 0 as the second argument, like the message loads.
     */
    private void startSendMessage(AccessCallBackHolder holder, MailboxContext context, SendMailParameters.Builder builder) throws AccessibilityException{
        mSendMessageCommand = builder.build(getApplicationContext(), context).getCommand();
        // The callback skips the notification and the mail check for a cancelled send, but it
        // always reaches the field reset below.
        submitRequest(mSendMessageCommand, 0, new OnAuthorizedCommandCompleted(holder, context.getProfile().getLogin(), this) {
            @Override
            public void onCommandComplete(Command command) {
                super.onCommandComplete(command);
                if (!command.isCancelled()) {
                    notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
                    // A sent mail or a saved draft changes the folders: a mail check refreshes them,
                    // as after the other folder changes.
                    submitRequest(new CheckNewEmailsCommand(getApplicationContext(), context, 0, 0, 0), 1);
                }
                // Cleared whether or not the send was cancelled, so a finished send can no longer
                // be cancelled through cancelMessageSending.
                mSendMessageCommand = null;
            }
        });
    }


    @Override
    public AttachCommand loadAttach(AccessCallBackHolder holder, Handler handler, Attach attach, String subFolder, String accountName, String mailId, final CompletionListener listener) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess();
        final MailboxContext context = getMailboxContext();
        AttachCommand command = new AttachCommand(getApplicationContext(), context, handler,  attach, subFolder, accountName, mailId);
        submitRequest(command, 1,listener);
        return command;
    }

    @Override
    public void createFolder(AccessCallBackHolder holder, MailBoxFolder folder, CompletionListener completionListener) throws AccessibilityException {
        MailboxProfile profile = getAccount(folder.getAccountName());
        final MailboxContext context = new BaseMailboxContext(profile);
        MailboxAccessChecker checker = new MailboxAccessChecker(getApplicationContext(), context);
        checker.checkAuthorizedAccess();
        TypedDependentCommand<CreateFolderRequest> typedDependentCommand = new TypedDependentCommand<CreateFolderRequest>(getApplicationContext(), context) {};
        typedDependentCommand.addCommand(new CreateFolderRequest(getApplicationContext(), context, folder.getName()));
        typedDependentCommand.addCommand(new CheckNewEmailsCommand(getApplicationContext(), context, 0, 0, 0));
        submitRequest(typedDependentCommand,1, new OnAuthCommandCompletedWithListener(holder, context.getProfile().getLogin(), this, completionListener));
    }

    @Override
    public Command shareApp(AccessCallBackHolder holder,StatusCommand command, CompletionListener listener) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess();
        ServerCommand serverCommand = ServerCommand.createRequest(getApplicationContext(), getMailboxContext(), command);
        submitRequest(serverCommand, 1, new OnAuthCommandCompletedWithListenerUnchecked(holder, getMailboxContext().getProfile().getLogin(), this, listener));
        return serverCommand;
    }

    @Override
    public void createFilter(String accountName, AccessCallBackHolder holder, FilterParameters parameters, CompletionListener listener) throws AccessibilityException {
        MailboxProfile profile = getAccount(accountName);
        final MailboxContext context = new BaseMailboxContext(profile);
        MailboxAccessChecker checker = new MailboxAccessChecker(getApplicationContext(), context);
        checker.checkAuthorizedAccess();

        submitRequest(new FilterMatchCommand(getApplicationContext(), context, parameters), 1,
                new OnAuthCommandCompletedWithListener(holder, context.getProfile().getLogin(), this, listener));
    }

    @Override
    public void updateFilter(String accountName, AccessCallBackHolder holder, FilterParameters parameters, String filterId, CompletionListener listener) throws AccessibilityException {
        MailboxProfile profile = getAccount(accountName);
        final MailboxContext context = new BaseMailboxContext(profile);
        MailboxAccessChecker checker = new MailboxAccessChecker(getApplicationContext(), context);
        checker.checkAuthorizedAccess();

        submitRequest(new FilterCommand(getApplicationContext(), context, parameters, filterId), 1,
                new OnAuthCommandCompletedWithListener(holder, context.getProfile().getLogin(), this, listener));

    }

    /**
     * A listener wrapper that keeps cancelled commands away from the caller's listener. The base
     * completion handling still runs for them.
     */
    public static class OnAuthCommandCompletedWithListener extends OnAuthCommandCompletedWithListenerUnchecked {
        public OnAuthCommandCompletedWithListener(AccessCallBackHolder holder, String resultReceiverAccount, CommonDataManager commonDataManager, CompletionListener listener) {
            super(holder, resultReceiverAccount, commonDataManager, listener);
        }

        @Override
        protected boolean isAllowed(Command command) {
            return !command.isCancelled();
        }
    }


    /**
     * Runs the base OnAuthorizedCommandCompleted handling first, then calls the caller's listener
     * when isAllowed agrees and a listener was given. By default every command is allowed,
     * cancelled ones included.
     */
    public static class OnAuthCommandCompletedWithListenerUnchecked extends OnAuthorizedCommandCompleted {

        private CompletionListener listener;

        public OnAuthCommandCompletedWithListenerUnchecked(AccessCallBackHolder holder, String resultReceiverAccount, CommonDataManager commonDataManager, CompletionListener listener) {
            super(holder, resultReceiverAccount, commonDataManager);
            this.listener = listener;
        }

        @Override
        public void onCommandComplete(Command command) {
            super.onCommandComplete(command);
            if (isAllowed(command) && listener != null) {
                listener.onCommandComplete(command);
            }
        }

        /**
         * A hook for subclasses. Returning false stops the listener from running, but not the base
         * handling.
         */
        protected boolean isAllowed(Command command) {
            return true;
        }
    }

    /**
     * Unlike the other wrappers, onCommandComplete here does not call super, so the base
     * OnAuthorizedCommandCompleted handling is skipped. The listener, when given, runs for every
     * command.
     */
    public static class OnAuthCommandCompletedWithoutUpdateCredentials extends OnAuthorizedCommandCompleted{

        private CompletionListener listener;

        public OnAuthCommandCompletedWithoutUpdateCredentials(AccessCallBackHolder holder, String resultReceiverAccount, CommonDataManager commonDataManager, CompletionListener listener) {
            super(holder, resultReceiverAccount, commonDataManager);
            this.listener = listener;
        }

        @Override
        public void onCommandComplete(Command command) {
            if(((AuthorizedCommand)command).getStatus()== ServerRequest.Status.NO_AUTH){
            }
            if (listener != null) {
                listener.onCommandComplete(command);
            }
        }
    }
}
