/*
 * Posts to the signup confirm endpoint of the registration server without a body. Any response
 * given to processResponse counts as success.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;
import android.net.Uri.Builder;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

import com.my.mail.R;
import ru.pelraro.auth.request.FormPostRequest;
import ru.pelraro.auth.request.HttpResponse2;
import ru.pelraro.UriParamsProvider;
import ru.pelraro.PreferenceUriBuilder;

public class RegCapchaCmd extends FormPostRequest {

    public RegCapchaCmd(Context context) {
        super(new PreferenceUriBuilder(context, "registration", R.string.registration_scheme, R.string.registration_host));
    }

    @Override
    protected StringEntity createBody() throws UnsupportedEncodingException {
        // Supplies no form body.
        return null;
    }

    @Override
    protected Uri createUrl(UriParamsProvider uriParamsProvider) {
        Uri uri;
        Builder uriBuilder = uriParamsProvider.getUriBuilder();

        uriBuilder.appendPath("api").appendPath("v1").appendPath("user").appendPath("signup").appendPath("confirm");
        uri = uriBuilder.build();
        return uri;
    }

    /**
     * The reply's content is never read; status becomes OK whatever the response says.
     */
    @Override
    protected void processResponse(HttpResponse2 resp) {

        setStatus(ResponseStatus.OK);
    }

    @Override
    protected String getLogTag() {
        return null;
    }
}
