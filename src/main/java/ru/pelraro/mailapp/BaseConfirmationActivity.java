/*
 * Base for registration confirmation screens. It finishes authentication itself and shares one
 * dialog for progress and confirmation. Because it implements LoginListener, the base class adds
 * the login fragment without a view. Its own login callbacks do nothing. After authentication it
 * dismisses the dialog, sets RESULT_OK and closes. goToShare instead opens the share screen, and
 * when that screen returns, whatever its result, this activity closes with RESULT_OK.
 */
package ru.pelraro.mailapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.auth.LoginFragment;
import ru.pelraro.auth.request.MailServerParametersRequest;
import ru.pelraro.ctrl.FileSendingProgressDialog;
import ru.pelraro.registration.ui.ProgressActivityInterface;

public class BaseConfirmationActivity extends BaseAuthActivity implements LoginFragment.LoginListener, ProgressActivityInterface {

    /**
     * Request code that onActivityResult uses to recognise the return from the share screen.
     */
    private static final int REQUEST_SHARE = 17;
    private FileSendingProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single dialog created here backs showProgress, showConfirmDialog and updateProgress.
        progressDialog = new FileSendingProgressDialog(this, this.getString(R.string.registration_title), "");
    }

    @Override
    public void rememberEmailDomain(String message) {}

    @Override
    public void onAuthStarted() {}

    @Override
    public void onAuthDone() {}

    @Override
    public void onLoginCancelled() {}

    @Override
    public void onAuthPending() {}

    @Override
    public void onLoadingChanged(boolean showProgress) {}

    @Override
    public void onAuthFailed() {}

    @Override
    public void onFieldsInvalid(int errorCode, String message, List<MailServerParametersRequest.ENUM_INVALID_FIELD> invalidFields) {}

    @Override
    protected void onStop() {
        // Closes the dialog whenever the activity stops. It is not shown again on restart.
        dismissProgress();
        super.onStop();
    }

    @Override
    public void showProgress(String text) {
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Reuses the progress dialog with a new title and message, switches it to determinate mode and
     * adds one button that calls listener.
     */
    public void showConfirmDialog(String title, String message, String postiveButtonText, final DialogInterface.OnClickListener listener) {
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        progressDialog.setButton(postiveButtonText, listener);
        progressDialog.show();
    }

    public void updateProgress(long progress, long total) {
        // Both values are narrowed to int, so totals above Integer.MAX_VALUE wrap around.
        progressDialog.setMax((int) total);
        progressDialog.setProgress((int) progress);
    }

    @Override
    public void dismissProgress() {
        // Safe to call when the dialog is already hidden, which happens on each stop and after
        // each share launch.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void goToShare() {
        Intent intent = new Intent(this, RegShareActivity.class);
        startActivityForResult(intent, REQUEST_SHARE);
        dismissProgress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the share screen, including cancel, ends this screen with RESULT_OK.
        if (requestCode == REQUEST_SHARE) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void authenticateWithBundle(String authCookie, String formServerResponse, final Bundle extras) {
        // The dialog stays up during the background login and is dismissed in finishAuth or
        // goToShare.
        showProgress(getString(R.string.progress_auth));
        super.authenticateWithBundle(authCookie, formServerResponse, extras);
    }

    @Override
    protected void finishAuth() {
        dismissProgress();
        setResult(RESULT_OK);
        finish();
    }
}
