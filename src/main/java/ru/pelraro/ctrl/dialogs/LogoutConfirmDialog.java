/*
 * Confirms logging out of the current account. On confirmation it asks the data manager to log out
 * and then restarts at the splash screen. onAttach caches the application's data manager, which
 * getMessageText uses to put the current login into the confirmation text. The dialog is always
 * shown and cannot be suppressed, since shouldShowDialog returns true and isShowAgainAllowed
 * returns false.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.Intent;

import com.my.mail.R;

import org.holoeverywhere.app.Activity;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

@Log.LogConfig(tag = "ExitDialog", level = Log.Level.D)
public class LogoutConfirmDialog extends BaseSwitchableDialog {
    public static final String ACTION_LOGOUT = "ru.pelraro.mailapp.ACTION_LOGOUT";

    private static final Log LOG = Log.forClass(LogoutConfirmDialog.class);

    /**
     * Set in onAttach. Both the message text and the logout request depend on it being set.
     */
    private CommonDataManager dataManager2;

    public static LogoutConfirmDialog newInstance() {
        LogoutConfirmDialog dialog = new LogoutConfirmDialog();
        dialog.setArguments(createArguments("", 0L, R.string.mapp_exit, R.string.mapp_exit_confirm));
        return dialog;
    }

    @Override
    protected String getMessageText() {
        // The message resource saved under "message" is formatted with the login of the current
        // mailbox profile.
        return getString(getArguments().getInt("message"), dataManager2.getMailboxContext().getProfile().getLogin());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        MailApplication app = (MailApplication) activity.getApplicationContext();
        dataManager2 = app.getDataManager();
    }

    @Override
    protected void onConfirmed() {
        runFlurryEvent();
    }

    @Override
    public boolean isShowAgainAllowed() {
        return false;
    }

    @Override
    boolean shouldShowDialog() {
        return true;
    }

    private void runFlurryEvent() {
        // Sends the logout request. The listener runs once the data manager reports which profile
        // was logged out.
        dataManager2.requestLogout(new DataManager.LogoutLastAccountListener() {
            @Override
            public void onLogout(MailboxProfile logoutProfile) {
                startSplashWithLogout(logoutProfile);
                // The hosting activity is finished after the splash screen is started.
                getActivity().finish();
            }
        });
    }

    private void startSplashWithLogout(MailboxProfile logoutProfile) {
        Intent intent = new Intent(getActivity(), SplashScreenActivity.class);
        // The splash activity receives the logged-out login and ACTION_LOGOUT.
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing splash instance in the
        // task.
        intent.putExtra("account_login", logoutProfile.getLogin());
        intent.setAction(ACTION_LOGOUT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
