/*
 * Common base for the mail activities. It gets the shared CommonDataManager from MailApplication,
 * reports resume, pause and stop to the application's lifecycle handler, and acts as the
 * AccessibilityErrorDelegate that recovers from denied account or folder access. An auth denial
 * either adds an account or updates the stored account's credentials through AccountManager, and
 * the stored AccessCallBack then gets onAccessed or onCancelled. A folder denial shows one
 * FolderPasswordDialog at a time and keeps its callback for that dialog. The class also holds
 * fragment helpers and opens messages through either the draft action or ReadActivity.
 */
package ru.pelraro.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.my.mail.R;

import java.sql.SQLException;

import org.holoeverywhere.app.DialogFragment;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.cmd.SyncStatusCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.syncadapter.AccountManagerCallbackHandler;
import ru.pelraro.util.gcm.ShowNotificationTask;

@Log.LogConfig(level = Log.Level.D, tag = "BaseMailAppActivity")
public abstract class BaseMailActivity extends AnalyticActivity implements AccessibilityErrorDelegate,
        FolderPasswordListener {
    private static final Log log = Log.forClass(BaseMailActivity.class);
    /**
     * Tags the add-account screen so that onActivityResult can recognise its result; results with
     * any other request code are ignored there.
     */
    private static final int accountRequestCode = 533;
    /**
     * Fragment tag under which the folder password dialog is shown; onStop looks the dialog up by
     * this tag to dismiss it.
     */
    public static String folderPasswordTag = "FolderPassword";
    /**
     * Set when a credentials update starts, so that repeated auth denials don't start another one;
     * refresh and openEditMode clear it.
     */
    private boolean credentialsRequested = false;
    /**
     * Callback from the latest auth denial that carried one; it gets onAccessed or onCancelled
     * when the sign-in flow ends.
     */
    AccessCallBack accessCallBack;
    /**
     * True while a folder password dialog is up; it stops onFolderAccessDenied from opening a
     * second dialog.
     */
    private boolean folderDialogShown = false;
    /**
     * Callback of the folder denial whose dialog is showing. It is handed out by getAccessCallBack
     * and cleared by onPasswordDialogDismissed.
     */
    private AccessCallBack pendingCallBack;
    /**
     * False from onStop until the next onResume; folder password dialogs open only while this is
     * true.
     */
    private boolean active = true;
    private SimpleAccessor accessor;

    private CommonDataManager dataManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        dataManager = ((MailApplication) getApplicationContext()).getDataManager();
        accessor = new SimpleAccessor(this, dataManager);
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        // Opened from a push notification, so the notification's message count is reset.
        if (isPushMessageIntent(getIntent())) {
            ShowNotificationTask.resetTotalMessages(this);
        }
    }


    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public SimpleAccessor getAccessor() {
        return accessor;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A folder access still waiting on the password dialog gets onCancelled once state is
        // being saved.
        if (pendingCallBack != null) {
            pendingCallBack.onCancelled();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected CommonDataManager getDataManager() {
        return dataManager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActive(true);
        // Reapplied on every resume, so that a rotation setting changed on another screen takes
        // effect here.
        applyOrientationSetting();
        ((MailApplication) getApplication()).getLifecycleHandler().activityResumed(this);
    }

    protected void handlePushIntent(Intent intent) {
        if (isPushMessageIntent(intent)) {
            ShowNotificationTask.cancelNotification(this);
            // A push intent must carry this header info; its account and folder become the data
            // manager's current account and folder.
            MailViewFragment.HeaderInfo info = (MailViewFragment.HeaderInfo) intent.getSerializableExtra("extra_mail_header_info");
            MailboxProfile profile = getDataManager().getAccount(info.getAccountName());
            getDataManager().setAccount(profile);
            getDataManager().setFolderId(info.getFolderId());
        }
    }

    protected boolean isPushMessageIntent(Intent intent) {
        // Matches either push action. A null intent or a null action gives false, because equals
        // is called on the resource string.
        return intent != null && (getString(R.string.action_show_push_message_in_folder).equals(intent.getAction())
                || getString(R.string.action_show_push_message).equals(intent.getAction()));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Folder logins are dropped on restart only when the lifecycle handler reports isBalanced;
        // see resetFolderLogin.
        if (((MailApplication) getApplication()).getLifecycleHandler().isBalanced()) {
            resetFolderLogin();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MailApplication) getApplication()).getLifecycleHandler().activityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((MailApplication) getApplication()).getLifecycleHandler().activityStopped();
        // A visible password dialog is dismissed while allowing state loss, because state may
        // already be saved by now. The flag is cleared even if no fragment is found under the tag.
        if (folderDialogShown) {
            DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(folderPasswordTag);
            if (dialogFragment != null) {
                dialogFragment.dismissAllowingStateLoss();
            }
            folderDialogShown = false;
        }
        setActive(false);
        // Only a finishing activity resets folder logins here; an activity that is only being
        // hidden keeps them.
        if (((MailApplication) getApplication()).getLifecycleHandler().isBalanced() && isFinishing()) {
            resetFolderLogin();
        }
    }

    @Override
    public void onPasswordDialogDismissed() {
        folderDialogShown = false;
        pendingCallBack = null;
    }

    private void resetFolderLogin() {
        MailboxContext mailboxContext = getDataManager().getMailboxContext();
        // Does nothing unless some folder was logged into. If one was, all folder logins are
        // cleared and a SyncStatusCommand is queued as a server request with no completion
        // listener.
        if (mailboxContext.wasFolderLogin()) {

            getDataManager().getMailboxContext().clearFolderLogins();
            getDataManager().submitRequest(ServerCommand.createRequest(getApplicationContext(), mailboxContext,
                    new SyncStatusCommand(getApplicationContext(), mailboxContext)), 1, null);
        }
    }

    @Override
    public void finish() {
        // Closing while a dialog is up clears the dialog flag and the pending callback first.
        if (folderDialogShown) {
            onPasswordDialogDismissed();
        }
        super.finish();
        // Zero for both resources turns off the closing transition animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Adds the fragment without a back stack entry, so back does not undo it; commit only
     * schedules the transaction.
     */
    protected void addFragment(int containerId, Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(containerId, fragment);
        transaction.commit();
    }

    /**
     * Replaces whatever the container holds and records the change on the back stack, so back
     * restores the previous fragment.
     */
    protected void replaceFragment(int containerId, Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(containerId, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Hides oldFragment instead of removing it, so it keeps its state; back reverses both the hide
     * and the add.
     */
    protected void switchFragment(int containerId, Fragment oldFragment, Fragment newFragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.hide(oldFragment);
        transaction.add(containerId, newFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Sign-in failed or was cancelled, so the waiting callback gets onCancelled and the activity
     * closes.
     */
    private void sendFeedback() {
        if (accessCallBack != null) {
            accessCallBack.onCancelled();
        }
        finish();
    }

    /**
     * Credentials were updated: a later denial may start a new request, and the waiting operation
     * resumes through onAccessed.
     */
    private void refresh() {
        credentialsRequested = false;
        if (accessCallBack != null) {
            accessCallBack.onAccessed();
        }
    }

    /**
     * Runs only when no request is pending. It clears the stored password first, then asks
     * AccountManager to update the credentials of this account, passing the current profile's type
     * in the options bundle; accountCallback handles the outcome.
     */
    private void requestCredentials(String accountEmail) {
        if (!credentialsRequested) {
            credentialsRequested = true;
            clearStoredPassword(accountEmail);
            final Account account = new Account(accountEmail, "com.my.mail");
            AccountManager mgr = AccountManager.get(this);
            final Bundle options = new Bundle();
            options.putString("mailru_accountType", getDataManager().getMailboxContext().getProfile().getType().toString());
            // Passing this activity lets AccountManager start the update screen itself; with a
            // null handler the callback runs on the main thread.
            mgr.updateCredentials(account, "ru.pelraro", options, this, accountCallback, null);
        }
    }

    /**
     * A null email does nothing. Otherwise the in-memory profile's password is set to null, and an
     * asynchronous update sets the password column to null in the account row whose _id equals the
     * email; an SQLException is only printed.
     */
    private void clearStoredPassword(String accountEmail) {
        if (accountEmail != null) {
            if (getDataManager().getMailboxContext().getProfile() != null) {
                getDataManager().getMailboxContext().getProfile().setPassword(null);
            }

            AsyncDbHandler handler = new AsyncDbHandler();
            Dao accountDao = MailContentProvider.getAccountDao(this);
            try {

                UpdateBuilder updateBuilder = accountDao.updateBuilder();
                updateBuilder.updateColumnValue("password", null);
                updateBuilder.where().eq("_id", accountEmail);
                handler.startUpdate(accountDao, updateBuilder, 0, null);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A non-OK result from the add-account screen cancels access and closes the activity;
        // RESULT_OK resumes the waiting operation.
        if (requestCode == accountRequestCode) {
            if (resultCode != RESULT_OK) {
                cancelAccessAndFinish();
            } else {
                openEditMode();
            }
        }
    }

    /**
     * Same steps as refresh, taken after the add-account screen returns RESULT_OK.
     */
    private void openEditMode() {
        credentialsRequested = false;
        if (accessCallBack != null) {
            accessCallBack.onAccessed();
        }
    }

    private void cancelAccessAndFinish() {
        if (accessCallBack != null) {
            accessCallBack.onCancelled();
        }
        finish();
    }

    /**
     * Handles the result of the credentials update request.
     */
    final AccountManagerCallback<Bundle> accountCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            // A received account resumes the waiting callback, while both an error and a
            // cancellation cancel it and close the activity.
            new AccountManagerCallbackHandler(future) {

                @Override
                public void onAccountReceived(String accountName) {
                    refresh();
                }

                @Override
                public void onError() {
                    sendFeedback();
                }

                @Override
                public void onCanceled() {
                    sendFeedback();
                }
            };
        }
    };


    @Override
    public void onAuthAccessDenied(final String accountName, final AccessCallBack accessCallBack) {
        // A denial that brings no retry keeps the one already waiting for the new sign-in.
        if (accessCallBack != null) {
            this.accessCallBack = accessCallBack;
        }
        // With an empty or null name there is no account to update, so AccountManager adds one,
        // and its result supplies the sign-in intent that is started for accountRequestCode.
        if (TextUtils.isEmpty(accountName)) {
            AccountManager manager = AccountManager.get(this);
            // The callback runs on a main-looper handler; any exception while reading the result
            // or starting the screen cancels access and closes the activity.
            manager.addAccount("com.my.mail", "ru.pelraro", null, null, null,
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                final Bundle result = future.getResult();
                                final Intent intent = (Intent) result.get(AccountManager.KEY_INTENT);
                                startActivityForResult(intent, accountRequestCode);
                            } catch (Exception e) {
                                e.printStackTrace();
                                cancelAccessAndFinish();
                            }
                        }
                    }, new Handler(Looper.getMainLooper()));

        } else {
            // A known account goes through requestCredentials, which does nothing while a request
            // is already pending.
            requestCredentials(accountName);
        }
    }

    @Override
    public void onFolderAccessDenied(final MailBoxFolder folder, AccessCallBack callback) {
        // Ignored while finishing. Otherwise the callback gets onAccessDenied at once, even when
        // no dialog follows.
        if (!isFinishing()) {
            if (callback != null) {
                callback.onAccessDenied();
            }
            // A dialog needs a folder, no dialog already up and an active activity; if any of
            // these is missing, the callback is not kept in pendingCallBack.
            if (folder != null && !folderDialogShown && isActive()) {
                folderDialogShown = true;
                pendingCallBack = callback;
                FolderPasswordDialog dialog = FolderPasswordDialog.newInstance(folder);
                dialog.showAllowingStateLoss(getSupportFragmentManager(), folderPasswordTag);
            }
        }
    }

    @Override
    public AccessCallBack getAccessCallBack() {
        return pendingCallBack;
    }

    public void openMessage(MailMessage message) {
        final Intent intent;
        // A message in folder 500001 is opened through the draft action, with its id in
        // NewMailParameters; a message in any other folder gets the read intent.
        if (message.getFolder() == 500001L) {
            intent = new Intent(getString(R.string.action_draft)).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("extra_new_mail_params",
                            new NewMailParameters.Builder().setMessageId(message.getId()).build());
        } else {
            intent = createReadIntent(message);
        }
        startActivity(intent);
    }

    protected Intent createReadIntent(MailMessage message) {
        // Subclasses may add extras to this intent, as SearchActivity does; the header info here
        // is the same extra that handlePushIntent reads.
        return new Intent(this, ReadActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra("extra_mail_header_info", new MailViewFragment.MailMessageHeaderInfo(message));
    }

}
