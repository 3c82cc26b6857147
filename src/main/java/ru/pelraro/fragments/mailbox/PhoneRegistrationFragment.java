/*
 * Phone-number variant of the confirmation screen: it maps the phone, code and captcha views by
 * id, sends the sign-up as a MobileSignUp command, reports the SMS authenticator type and uses the
 * code entered for the phone as the account's password.
 */
package ru.pelraro.fragments.mailbox;

import android.view.View;

import com.my.mail.R;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.registration.request.MobileSignUp;
import ru.pelraro.registration.request.RegistrationCmd;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.RegViewInterface;

public class PhoneRegistrationFragment extends RegistrationConfirmationFragment {

    @Override
    protected RegistrationCmd getRegistrationCmd(AccountData accountData) {
        RegistrationCmd cmd = new MobileSignUp(accountData, getActivity());
        return cmd;
    }

    @Override
    protected RegViewInterface getPhoneRegView(View view) {
        return (RegViewInterface) view.findViewById(R.id.phone);
    }

    @Override
    protected RegViewInterface getCodeRegView(View view) {
        return (RegViewInterface) view.findViewById(R.id.code);
    }

    @Override
    protected RegViewInterface getCaptchaRegView(View view) {
        return (RegViewInterface) view.findViewById(R.id.capcha_code);
    }

    @Override
    protected Authenticator.Type getAuthenticatorType() {
        return Authenticator.Type.SMS;
    }

    @Override
    protected String getPasswordForAccount() {
        // The confirmation code doubles as the account password, in line with the SMS
        // authenticator type above.
        return getPhoneCode();
    }
}
