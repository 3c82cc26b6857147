/*
 * Token request that differs from RegTokenCmd only in sending the user/signup/mobile target.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import ru.pelraro.registration.ui.AccountData;

public class RequestCode extends RegTokenCmd {
    public RequestCode(AccountData accountData, Context context) {
        super(accountData, context, "user/signup/mobile");
    }
}
