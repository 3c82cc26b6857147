/*
 * Hooks the registration steps of ConfirmationCodeFragment. Each local validator failure, server
 * error and final failure is logged as a Flurry event. A successful registration sets the
 * registration preference flag, raises the registration count and hands the new account's
 * credentials to the host activity for sign-in. Concrete subclasses choose only the authenticator
 * type stored in that login bundle.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import ru.pelraro.AppPreferences;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.BaseAuthActivity;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ConfirmationCodeFragment;
import ru.pelraro.util.Flurry;

public abstract class RegistrationConfirmationFragment extends ConfirmationCodeFragment {

    @Override
    protected void onSendPhoneCode() {
        super.onSendPhoneCode();
        Flurry.logRegistrationRequestCode();
    }

    @Override
    protected void onPhoneNumberValidatorFailed() {
        Flurry.logRegistrationError("phone_number_local_validator_failed");
    }

    @Override
    protected void onPhoneCodeValidatorFailed() {
        Flurry.logRegistrationError("phone_code_local_validator_failed");
    }

    @Override
    protected void onCaptchaValidatorFailed() {
        Flurry.logRegistrationError("captcha_local_validator_failed");
    }

    @Override
    protected void onPhoneCodeServerError() {
        Flurry.logRegistrationError("phone_number_server_error");
    }

    @Override
    protected void onPhoneNumberServerError() {
        Flurry.logRegistrationError("phone_code_server_error");
    }

    @Override
    protected void onCaptchaServerError() {
        Flurry.logRegistrationError("captcha_server_error");
    }

    @Override
    protected void onRegistrationFailed() {
        Flurry.logRegistrationFail();
    }

    @Override
    protected void onAccountRegistered(String email, AccountData accountData) {
        // The flag and count are recorded before sign-in starts, so they are kept even if the
        // later authentication fails.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        AppPreferences.setRegistrationFlag(prefs, true);
        Flurry.logRegistrationSuccess();
        EmailSuggestRegistrationFragment.incrementRegistrationCount(getActivity());

        Bundle loginData = new Bundle();
        // The account name and password in the bundle come from accountData, while
        // authenticateWithBundle receives the separate email argument as its login name.
        loginData.putString(AccountManager.KEY_ACCOUNT_NAME, accountData.getEmail());
        loginData.putString(AccountManager.KEY_PASSWORD, accountData.getPassword());
        loginData.putString("mailru_accountType", getAuthenticatorType().toString());
        loginData.putString("account_key_first_name", accountData.getUserName());
        loginData.putString("account_key_last_name", accountData.getSurName());

        ((BaseAuthActivity) getActivity()).authenticateWithBundle(email, null, loginData);
    }

    protected abstract Authenticator.Type getAuthenticatorType();
}
