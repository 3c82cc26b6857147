/*
 * A RegistrationCmd whose factory methods supply RequestCode for the token step and Signup for the
 * code step.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import ru.pelraro.registration.ui.AccountData;

public class MobileSignUp extends RegistrationCmd {

    public MobileSignUp(AccountData data, Context context) {
        super(data, context);
    }

    @Override
    RegCodeCmd createRegCodeCmd(AccountData data, Context context) {
        return new Signup(data, context);
    }

    @Override
    RegTokenCmd createRegTokenCmd(AccountData data, Context context) {
        return new RequestCode(data, context);
    }
}
