/*
 * Registration code command whose only change from RegCodeCmd is the endpoint: it appends
 * api/v1/user/signup/mobile to the provider's base URI builder.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.UriParamsProvider;
import ru.pelraro.registration.ui.AccountData;

public class Signup extends RegCodeCmd {

    public Signup(AccountData data, Context context) {
        super(data, context);
    }

    @Override
    protected Uri createUrl(UriParamsProvider uriProvider) {
        Uri.Builder builder = uriProvider.getUriBuilder();

        builder.appendPath("api").appendPath("v1").appendPath("user").appendPath("signup")
                .appendPath("mobile");

        return builder.build();
    }

}
