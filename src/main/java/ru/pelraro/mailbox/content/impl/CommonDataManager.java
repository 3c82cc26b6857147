/*
 * Coordinates the mail data layer: the current account and folder context, a two-level object
 * cache, server request submission and context-change listeners. The constructor points the DAOs
 * at a DoubledObjectCache whose messages update a MailCache through ContextualCacheHandler, picks
 * a starting profile from the system AccountManager, and starts an async account refresh that sets
 * isInitialized. Server commands and model operations bracket their work with lockObservation and
 * unlockObservation at a priority, unlocking in a completion listener or a finally block. Account
 * and folder changes update the shared context, then notify observers and listeners and prune the
 * cache.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.flurry.android.g;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ObjectCache;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.Log;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.AsyncTaskCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.DeleteDeletedAccountsCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.mailbox.content.VirtualAccount;
import ru.pelraro.mailbox.content.VirtualAccountMailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.net.RequestArbitor;

@Log.LogConfig(level = Log.Level.D, tag = "CommonDataManager")
public abstract class CommonDataManager extends ResourceObservable implements DataManager {
    private final static Log LOG = Log.forClass(CommonDataManager.class);

    private final Application mApplication;

    private final BaseMailboxContext mContext;

    private final MailboxAccessChecker mAccessChecker;

    /**
     * Set only when the async account refresh completes; until then isInitialized returns false
     * and isAllAccountsInAccountManager returns false.
     */
    private boolean mInitialized = false;
    private boolean mAllAccountsInAccountManager;
    /**
     * Held weakly, so this manager does not keep the callback alive; if it is collected before the
     * refresh completes, nothing runs.
     */
    private WeakReference<Runnable> mInitializedRef;

    /**
     * Always holds the prefetcher listener added in the constructor; being a HashSet, a listener
     * is held once and notification order is unspecified.
     */
    private final Set<ContextChangedListener> mContextChangedListenerSet;
    private final AsyncDbHandler mDbHandler;

    private final RequestArbitor mRequestArbitor;
    private final PrefetcherStateListener mPrefetcherStateListener;
    private final MailCache mCache;
    private final DoubledObjectCache mOriginalCache;

    /**
     * Lock priorities passed to lockObservation and unlockObservation; each lock is released with
     * the same value it was taken with.
     */
    protected final static int LOCK_PRIOR_HIGHT = 0;
    protected final static int LOCK_PRIOR_MEDIUM = 1;
    protected final static int LOCK_PRIOR_LOW = 2;


    CommonDataManager(Application app, String myAccount)
            throws SQLException {
        mApplication = app;

        // The context starts with no profile; the profile is set at the end of the constructor,
        // once the caches it relies on exist.
        mContext = new BaseMailboxContext(null);
        mAccessChecker = new MailboxAccessChecker(getApplicationContext(), mContext);

        mDbHandler = new AsyncDbHandler();

        mRequestArbitor = RequestArbitor.getInstance();
        setUriMapper(new UriMapper());

        mPrefetcherStateListener = new PrefetcherStateListener(this);
        mRequestArbitor.setListener(mPrefetcherStateListener);

        // mCache must exist before mOriginalCache, because the handler wrapped by mOriginalCache
        // forwards every change into mCache.
        mCache = new MailCache(mContext, this);
        mOriginalCache = new DoubledObjectCache(new ContextualCacheHandler(mCache));

        mContextChangedListenerSet = new HashSet<ContextChangedListener>();
        mContextChangedListenerSet.add(mPrefetcherStateListener);

        // The five entity DAOs are pointed at the original cache before any profile lookup, so
        // their objects are cached there from then on.
        setUpObjectCacheClasses();


        // getLastActiveProfile fills mCache's account cache, which refreshProfiles then reads, so
        // these two calls must stay in this order.
        mContext.setProfile(getLastActiveProfile(myAccount));
        refreshProfiles();
    }

    private void refreshProfiles() {
        // Runs RefreshAccounts asynchronously over the accounts cached so far; completion records
        // whether all accounts are in the AccountManager and marks the manager initialized.
        new AsyncTaskCommand(new RefreshAccounts(mApplication, mCache.getAccountsCache().getAll())) {
            @Override
            protected void onAsyncCommandCompleted() {
                RefreshAccounts refreshAccounts = (RefreshAccounts) getmCommand();
                mAllAccountsInAccountManager = refreshAccounts.getAllAccountsInAccountManager();
                mInitialized = true;
                if (mInitializedRef != null) {
                    Runnable runnable = mInitializedRef.get();
                    // The callback runs at most once, since the reference is cleared right after;
                    // a listener set after completion is not invoked here, so callers can check
                    // isInitialized first.
                    if (runnable != null) {
                        runnable.run();
                        mInitializedRef.clear();
                    }
                }
            }
        }.execute();
    }

    private MailboxProfile getLastActiveProfile(String myAccount) {
        AccountManager am = (AccountManager) mApplication.getSystemService(Context.ACCOUNT_SERVICE);
        List<MailboxProfile> profiles = new ArrayList<MailboxProfile>();
        MailboxProfile lastProfile = null;
        // Each system account becomes a profile cached in mCache under its name; the one for which
        // equals(myAccount, null) holds is chosen, and if several match the last one wins.
        for (Account account : am.getAccountsByType("com.my.mail")) {
            MailboxProfile p = extractProfile(am, account);
            mCache.put(MailboxProfile.class, account.name, p);
            profiles.add(p);
            if (p.equals(myAccount, null)) {
                lastProfile = p;
            }
        }
        // Example: accounts [a, b] with myAccount c yields a, the first in AccountManager order;
        // with no accounts and an empty myAccount the result is null.
        if (lastProfile == null && !profiles.isEmpty()) {
            lastProfile = profiles.get(0);
        }
        // no account found in the account manager: fall back to a placeholder profile
        if (lastProfile == null && !TextUtils.isEmpty(myAccount)) {
            g.f("Error! No accounts in account manager");
            lastProfile = new MailboxProfile(myAccount, "SUPER_PUPER_PASSWORD");
            lastProfile.setType(Authenticator.getTypeForAccount(myAccount, (Bundle) null));
            // Stored in the original cache, which also sends a put message so the placeholder
            // reaches mCache too.
            mOriginalCache.put(MailboxProfile.class, myAccount, lastProfile);
        }
        return lastProfile;
    }


    private MailboxProfile extractProfile(AccountManager am, Account account) {
        MailboxProfile profile = new MailboxProfile(account.name, am.getPassword(account));
        String orderNumber = am.getUserData(account, "order_number");
        int orderNumberInt = 0;
        // A missing order number becomes 0 and a missing type DEFAULT; a non-numeric order number
        // throws NumberFormatException and an unknown type name IllegalArgumentException from
        // valueOf.
        if (orderNumber != null) {
            orderNumberInt = Integer.parseInt(orderNumber);
        }
        String type = am.getUserData(account, "type");
        Authenticator.Type typeFromStr = type == null ? Authenticator.Type.DEFAULT : Authenticator.Type.valueOf(type);
        profile.setOrderNumber(orderNumberInt);
        profile.setType(typeFromStr);
        return profile;
    }

    private void setUpObjectCacheClasses() throws SQLException {
        getDao(MailBoxFolder.class).setObjectCache(mOriginalCache);
        getDao(MailMessage.class).setObjectCache(mOriginalCache);
        getDao(MailboxProfile.class).setObjectCache(mOriginalCache);
        getDao(Session.class).setObjectCache(mOriginalCache);
        getDao(Filter.class).setObjectCache(mOriginalCache);
    }

    @Override
    public MailboxContext getMailboxContext() {
        // Callers get a copy and cannot change the shared context; code in this package uses
        // getMailboxContextOrigin for the live one.
        return mContext.getCopy();
    }

    BaseMailboxContext getMailboxContextOrigin() {
        return mContext;
    }

    private boolean isLastProfileLogout(MailboxProfile currentProfile, MailboxProfile newProfile) {
        return newProfile == null && currentProfile != null;
    }

    private boolean isProfileChanged(MailboxProfile currentProfile, MailboxProfile newProfile) {
        return currentProfile == null && newProfile != null || currentProfile != null && !currentProfile.getLogin().equals(newProfile.getLogin());
    }

    @Override
    public void setAccount(MailboxProfile profile) {
        MailboxProfile currentProfile = mContext.getProfile();
        // The logout check must come first: with a non-null current profile and a null new one,
        // isProfileChanged would call getLogin on null.
        if (isLastProfileLogout(currentProfile, profile)) {
            mContext.setProfile(profile);
            mPrefetcherStateListener.cancel();
        } else if (isProfileChanged(currentProfile, profile)) {
            // A login switch runs under the high-priority lock; example: current null and new x
            // lands here, as does current a and new b.
            ModelOperation modelOperation = new ModelOperation(LOCK_PRIOR_HIGHT, new ChangeAccountOperation(profile));
            modelOperation.doAction();
        } else if (currentProfile != null && !currentProfile.equals(profile)) {
            mContext.setProfile(profile);
            notifyAllContextChangedListener();
        }
        // The current profile may have been null already, so it is checked before getLogin().
        // Queued UI cache messages are dropped so stale puts and removes do not land after
        // the logout.
        if (mContext.getProfile() == null) {
            unregisterAll();
            if (currentProfile != null) {
                notifyResourceInvalidated(MailboxProfile.getContentUri(currentProfile.getLogin()));
            }
            mOriginalCache.clearAllUiMessages();
        } else {
            // With a profile set, whichever branch ran, its session is set up in the browser.
            mContext.getProfile().setUpSessionInBrowser(mApplication);
        }
    }

    private void changeAccountInternal(MailboxProfile profile) {
        // Prefetching for the old account is cancelled before the context switches to the new one.
        mPrefetcherStateListener.cancel();
        mContext.setProfile(profile);
        notifyResourceChanged(MailboxProfile.getContentUri(profile.getLogin()));
        notifyAllContextChangedListener();
        saveCurLogin(profile.getLogin());
    }

    private void saveCurLogin(String login) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplication);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("cur_account_login", login);
        // commit writes synchronously, so the login is persisted before this returns.
        prefEditor.commit();
    }

    <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) {
        // A SQLException from the database helper surfaces as an unchecked IllegalStateException,
        // so callers need no throws clause.
        try {
            return MailContentProvider.getDataBaseHelper(mApplication,
                    "com.my.mailbox.content")
                    .getDao(clazz);
        } catch (SQLException e) {
            throw new IllegalStateException("Invalid application context reference", e);
        }
    }

    AsyncDbHandler getDbHandler() {
        return mDbHandler;
    }

    MailCache getCache() {
        return mCache;
    }

    DoubledObjectCache getOriginalCache() {
        return mOriginalCache;
    }

    <T> List<T> getAll(List<? extends Resource<T>> resourceList) {
        // Unwraps each Resource in list order; an empty list gives an empty result.
        List<T> result = new ArrayList<T>();
        for (Resource<T> resource : resourceList) {
            result.add(resource.getResource());
        }
        return result;
    }

    public Context getApplicationContext() {
        return mApplication;
    }

    @Override
    public void setFolderId(long folderId) {
        long old = mContext.getFolderId();
        mContext.setFolder(folderId);
        // The folder is stored even without a valid profile, but listeners are notified and the
        // cache purged only with a valid profile and a real change; setting 5 when 5 is current
        // does nothing more.
        if (mContext.isCurrentProfileValid() && old != folderId) {
            notifyAllContextChangedListener();
            purgeObjectCache();
        }
    }

    @Override
    public long getCurrentFolderId() {
        return mContext != null ? mContext.getFolderId() : 0;
    }


    private void purgeObjectCache() {
        ModelOperation modelOperation = new ModelOperation(LOCK_PRIOR_HIGHT, new Runnable() {

            @Override
            public void run() {
                // Entries purged from the UI-side mail header cache are then removed from the
                // original cache, so both levels hold the same messages; that removal sends no
                // further message to mCache.
                Collection<MailMessage> purged =
                        mCache.getMailHeadersCache().purge();
                mOriginalCache.remove(MailMessage.class, purged);
            }
        });
        modelOperation.doAction();
    }


    protected void submitRequest(ServerCommand command, int lockPriority) {
        submitRequest(command, lockPriority, null);
    }

    public void submitRequest(ServerCommand command, int lockPriority, final RequestArbitor.CompletionListener c) {
        // Each request locks observation at lockPriority and NotificationUnlocker releases the
        // same priority when the command completes; the caller's listener runs before that unlock.
        mRequestArbitor.executeWithCallback(command, new NotificationUnlocker(lockPriority) {
            @Override
            public void onCommandComplete(Command cmd) {
                if (c != null) {
                    c.onCommandComplete(cmd);
                }
                super.onCommandComplete(cmd);
            }
        });
        lockObservation(lockPriority);
    }

    protected void submitPrefetchRequest(ServerCommand command, final RequestArbitor.CompletionListener c) {
        // Here the lock is taken by the Runnable handed to executeAsync rather than right away,
        // and on completion the lock is released before the caller's listener runs.
        mRequestArbitor.executeAsync(command, new NotificationUnlocker(LOCK_PRIOR_LOW) {
            @Override
            public void onCommandComplete(Command cmd) {
                super.onCommandComplete(cmd);
                if (c != null) {
                    c.onCommandComplete(cmd);
                }
            }
        }, new Runnable() {

            @Override
            public void run() {
                lockObservation(LOCK_PRIOR_LOW);
            }
        });
    }

    protected void onEmailBodyLoaded(MailMessageContent body) {
        // A null body is ignored.
        if (body != null) {
            mPrefetcherStateListener.onEmailBodyLoaded(body);
        }
    }

    @Override
    public void registerObserver(ResourceObserver o) {
        try {
            // An IllegalStateException from the base class is printed and swallowed, so this call
            // never throws it.
            super.registerObserver(o);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unregisterObserver(ResourceObserver o) {
        try {
            super.unregisterObserver(o);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void clearCache() {
        // Clears the UI cache directly and then the original one, whose clearAll also sends
        // MSG_CLEAR_ALL toward mCache.
        mCache.clearAll();
        mOriginalCache.clearAll();
        mPrefetcherStateListener.cancel();
    }

    protected void onCheckNewMailsCompeted(long folderId) {
        mPrefetcherStateListener.onCheckNew(mContext, folderId);
    }

    @Override
    public List<MailboxProfile> getAccounts() {
        List<MailboxProfile> result = mCache.getAccountsCache().getAll();
        // Falls back from the UI cache to the original cache; if both are empty a
        // DeleteDeletedAccountsCommand is submitted at high priority and the empty list is
        // returned.
        if (result.size() == 0) {
            result.addAll(mOriginalCache.getAll(MailboxProfile.class));
        }
        if (result.size() == 0) {
            submitRequest(ServerCommand.createRequest(mApplication, mContext, new DeleteDeletedAccountsCommand(mApplication)), LOCK_PRIOR_HIGHT);
        }
        return result;
    }

    public MailboxProfile getAccount(String accountKey) {
        MailboxProfile result = mCache.getAccountsCache().get(accountKey);
        // Same lookup chain as getAccounts for one key; a null after both caches also submits
        // DeleteDeletedAccountsCommand.
        if (result == null) {
            result = mOriginalCache.get(MailboxProfile.class, accountKey);
        }
        if (result == null) {
            submitRequest(ServerCommand.createRequest(mApplication, mContext, new DeleteDeletedAccountsCommand(mApplication)), LOCK_PRIOR_HIGHT);
        }
        return result;
    }

    public int getAccountsUnreadCount() {
        int result = 0;
        // Sums over getAccounts, so with no accounts the result is 0 and the same server request
        // may be submitted.
        for (MailboxProfile p : getAccounts()) {
            result += p.getUnreadCount();
        }
        return result;
    }

    public List<VirtualAccount<?>> getVirtualAccounts() {
        List<VirtualAccount<?>> result = new ArrayList<VirtualAccount<?>>();
        for (MailboxProfile p : getAccounts()) {
            result.add(new VirtualAccountMailboxProfile(p));
        }
        return result;
    }

    @Override
    public void addContextChangedListener(ContextChangedListener l) {
        mContextChangedListenerSet.add(l);
    }

    @Override
    public void removeContextChangedListener(ContextChangedListener l) {
        mContextChangedListenerSet.remove(l);
    }

    private void notifyAllContextChangedListener() {
        // The set is iterated directly, so a listener must not add or remove listeners from inside
        // onContextChanged; null entries are skipped.
        for (ContextChangedListener l : mContextChangedListenerSet) {
            if (l != null) {
                l.onContextChanged(mContext);
            }
        }
    }

    public boolean checkFolderAccess(long folderId) {
        // Any AccessibilityException from the auth or folder check yields false; other exceptions
        // still propagate.
        boolean result = true;
        try {
            mAccessChecker.checkAuthorizedAccess()
                    .checkFolderAccess(getFolder(null, folderId));
        } catch (AccessibilityException e) {
            result = false;
        }
        return result;
    }

    public boolean checkAuthAccess() {
        boolean result = false;
        try {
            mAccessChecker.checkAuthorizedAccess();
            result = true;
        } catch (AccessibilityException e) {
        }
        return result;
    }

    public void checkFolderAccessOrThrow(long folderId) throws AccessibilityException {
        mAccessChecker.checkAuthorizedAccess().checkFolderAccess(getFolder(null, folderId));
    }

    public void checkAuthAccessOrThrow() throws AccessibilityException {
        mAccessChecker.checkAuthorizedAccess();
    }

    protected MailboxAccessChecker getAccessChecker() {
        return mAccessChecker;
    }

    @Override
    public void setInitializedListener(Runnable initialized) {
        // Replaces any earlier listener; only the latest one can run when initialization
        // completes.
        mInitializedRef = new WeakReference<Runnable>(initialized);
    }

    @Override
    public boolean isInitialized() {
        return mInitialized;
    }

    public boolean isAllAccountsInAccountManager() {
        return mAllAccountsInAccountManager;
    }

    public abstract void refreshMailHeaders(AccessCallBackHolder holder, long folderId, RequestArbitor.CompletionListener listener) throws AccessibilityException;

    /**
     * Runs changeAccountInternal for the new profile; used inside a ModelOperation so the switch
     * happens under the observation lock.
     */
    private final class ChangeAccountOperation implements Runnable {
        private final MailboxProfile mNewProfile;

        public ChangeAccountOperation(MailboxProfile newLogin) {
            mNewProfile = newLogin;
        }

        @Override
        public void run() {
            changeAccountInternal(mNewProfile);
        }
    }


    /**
     * Runs one action between lockObservation and unlockObservation at one priority; the unlock is
     * in finally, so an exception from the action still releases the lock.
     */
    class ModelOperation {

        private final int mLockPriority;
        private final Runnable mAction;

        public ModelOperation(int lockPriority, Runnable action) {
            mLockPriority = lockPriority;
            mAction = action;
        }

        public void doAction() {
            try {
                lockObservation(mLockPriority);
                mAction.run();
            } finally {
                unlockObservation(mLockPriority);
            }
        }
    }

    /**
     * Completion listener that releases the observation lock at its priority; overrides call super
     * to keep that release.
     */
    private class NotificationUnlocker extends OnCmdCompleted {
        public NotificationUnlocker(int lockPriority) {
            super(lockPriority);
        }

        @Override
        public void onCommandComplete(Command cmd) {
            unlockObservation(lockPriority);
        }
    }

    private final class ContextualCacheHandler extends CacheHandler {
        private ContextualCacheHandler(ObjectCache uiCache) {
            super(uiCache);
        }

        // while no valid profile is set, only account-level operations reach the UI cache
        @Override
        public void handleMessage(Message msg) {
            // MSG_CLEAR_ALL, whose clazz is null, and account or session operations pass whatever
            // the profile state.
            CacheOperationInfo<?, ?> info = (CacheOperationInfo<?, ?>) msg.obj;
            if (msg.what == MSG_CLEAR_ALL
                    || info.getClazz() == MailboxProfile.class || info.getClazz() == Session.class
                    || mContext.isCurrentProfileValid()) {
                super.handleMessage(msg);
            } else {
                // Instead of applying the operation, the whole original cache is emptied; that
                // clearAll sends MSG_CLEAR_ALL, which the check above always lets through.
                mOriginalCache.clearAll();
            }
        }

    }

    /**
     * Carries the lock priority that a completion listener must release.
     */
    public static abstract class OnCmdCompleted implements RequestArbitor.CompletionListener {
        final int lockPriority;

        public OnCmdCompleted(int lockPriority) {
            this.lockPriority = lockPriority;
        }
    }
}
