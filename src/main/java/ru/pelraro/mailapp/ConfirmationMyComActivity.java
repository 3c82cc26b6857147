/*
 * Registration confirmation for a phone-based signup that can also upload an avatar. onCreate
 * shows the phone registration fragment and sets the email service type that saveAccount stores
 * for a new account. Once the account is saved, finishAuth uploads the image from the
 * "avatar_path" extra, but only if there is a path, a stored auth token and a connection. Every
 * branch, including a cancelled or failed upload, ends in goToShare. AvatarHandler relays upload
 * progress to the dialog and AvatarCommandListener handles completion. Both hold the activity only
 * through weak references.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.my.mail.R;

import java.lang.ref.WeakReference;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.PhoneRegistrationFragment;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.resize.ImageResizeParams;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.net.RequestArbitor;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.Util;

public class ConfirmationMyComActivity extends BaseConfirmationActivity {

    /**
     * Kept so onStop can cut its link to this activity.
     */
    protected AvatarHandler avatarHandler;
    private final ActionBar.Action backAction = new ActionBar.Action(R.drawable.ic_top_bar_back) {
        @Override protected void onAction() {
            ConfirmationMyComActivity.this.finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_switcher);
        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);

        actionBar.setLeftAction(backAction);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment codeFragment = new PhoneRegistrationFragment();

        ft.replace(R.id.fragment_container, codeFragment);

        ft.commit();

        // Must be set before saveAccount runs, because only new accounts receive it.
        setEmailServiceType("LOGIN_TO_MYCOM_DOMAIN");
    }

    @Override
    public void finishAuth() {
        // The email from the "data" extra names the account whose stored token the upload would
        // use.
        String email = getAccountData().getEmail();
        Account account = new Account(email, "com.my.mail");
        String authCookie = AccountManager.get(this).peekAuthToken(account, "ru.pelraro");
        String avatarPath = getAvatarPath();
        // With no avatar path, it goes straight to share. With no token or no connection, it shows
        // a toast and then goes to share.
        if(TextUtils.isEmpty(avatarPath))
            goToShare();
        else if(TextUtils.isEmpty(authCookie)){
            Toast.makeText(this, R.string.registration_error_avatar, Toast.LENGTH_SHORT).show();
            goToShare();
        }
        else {
            if(!Util.hasInternetConnection(this)){
                Toast.makeText(this, R.string.registration_error_avatar_no_connection, Toast.LENGTH_SHORT).show();
                goToShare();
            }
            else
                uploadAvatar(avatarPath);
        }
    }

    private AccountData getAccountData() {
        return (AccountData)getIntent().getSerializableExtra("data");
    }

    /**
     * The dialog's single button is labelled cancel. Pressing it cancels the upload command and
     * moves on to share.
     */
    private void showAvatarDialog(ServerCommand command) {
        final ServerCommand cmd = command;
        showConfirmDialog(
                getString(R.string.registration_title),
                getString(R.string.mailbox_sending_avatar),
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cmd.cancel();
                        goToShare();
                    }
                });
    }

    @Override
    protected void onStop() {
        // super.onStop has already dismissed the dialog. Clearing the handler's reference stops
        // later progress messages from reaching this activity.
        super.onStop();
        if (avatarHandler != null) {
            avatarHandler.clearActivity();
        }
    }

    private void uploadAvatar(String avatarPath) {
        CommonDataManager dataManager = ((MailApplication) getApplicationContext()).getDataManager();
        // The context is built for the account matching the registration email, and the resize
        // parameters use the same avatar path.
        BaseMailboxContext context = new BaseMailboxContext(dataManager.getAccount(getAccountData().getEmail()));
        ChangeAvatarCommand.AvatarCommandParams params = new ChangeAvatarCommand.AvatarCommandParams(
                new ImageResizeParams(avatarPath));
        avatarHandler = new AvatarHandler(this);
        // The command returned by addAvatar is kept by the dialog so its button can cancel it.
        showAvatarDialog(dataManager.addAvatar(context, params, getAvatarPath(), avatarHandler, new AvatarCommandListener(this)));
    }

    private String getAvatarPath(){
        return getIntent().getStringExtra("avatar_path");
    }

    private static class AvatarCommandListener implements RequestArbitor.CompletionListener {

        private final WeakReference<ConfirmationMyComActivity> activityRef;

        public AvatarCommandListener(ConfirmationMyComActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onCommandComplete(Command command) {
            ConfirmationMyComActivity activity = activityRef.get();
            // If the activity has already been collected, the completion is dropped.
            if(activity != null){
                ServerCommand cmd = (ServerCommand)command;
                activity.dismissProgress();
                // A non-OK status only adds a toast. The flow still continues to share.
                if(!cmd.getStatus().equals(ServerRequest.Status.OK)){
                    Toast.makeText(activity, R.string.registration_error_avatar, Toast.LENGTH_SHORT).show();
                }
                activity.goToShare();
            }
        }
    }

    protected static class AvatarHandler extends Handler {

        private WeakReference<ConfirmationMyComActivity> activityRef;

        protected void clearActivity() {
            activityRef.clear();
        }

        public AvatarHandler(ConfirmationMyComActivity activity) {
            activityRef = new WeakReference<ConfirmationMyComActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // clearActivity or garbage collection makes this null, and then messages are ignored.
            ConfirmationMyComActivity activity = activityRef.get();
            if(activity != null){
                switch (msg.what) {
                    // Only messages with what == 1 are handled, and they must carry an
                    // AvatarResult in obj. Other codes do nothing.
                    case 1:
                        ChangeAvatarCommand.AvatarResult result = (ChangeAvatarCommand.AvatarResult)msg.obj;
                        activity.updateProgress(result.getProgress(), result.getMax());
                        break;
                }
            }
        }
    }
}
