/*
 * Requests a URL supplied by the server, with the device id appended. Optionally it first moves
 * the URL onto the configured server's scheme and host. Both signup and secret visitors can
 * dispatch it.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;
import ru.pelraro.auth.request.AbstractAuthRequest;
import ru.pelraro.deviceinfo.DeviceIdGenerator;
import ru.pelraro.UriParamsProvider;

public class CookieRequest extends AbstractAuthRequest implements SecretCommandExecution,
        SignupExecution {

    private final Context mConrext;
    private final String url;
    /**
     * Read once from a boolean resource; decides whether createUrl rewrites scheme and authority.
     */
    private final boolean mIsUrlUgly;

    protected CookieRequest(Context context, UriParamsProvider uriParamsProvider, String url) {
        super(context, uriParamsProvider);
        mIsUrlUgly = context.getResources().getBoolean(R.bool.is_url_ugly);
        mConrext = context;
        this.url = url;
    }

    @Override
    protected Uri createUrl(UriParamsProvider uriParamsProvider) {
        Uri parse = Uri.parse(url);
        // take scheme and authority from the configured server instead of the given url
        if (mIsUrlUgly) {
            Uri build = uriParamsProvider.getUriBuilder().build();
            parse = parse.buildUpon().scheme(build.getScheme())
                         .authority(build.getAuthority()).build();
        }
        // The path and existing query of url are kept. For example, a url ending in ?x=1 becomes
        // ?x=1&DeviceID=<generated id>, with a new generator used on each call.
        return parse.buildUpon()
                    .appendQueryParameter("DeviceID", new DeviceIdGenerator().generateId(mConrext)).build();

    }

    @Override
    protected String getLogTag() {
        return null;
    }

    /**
     * Two overloads let one instance be accepted by both a SignupVisitor and a SecretVisitor. Each
     * calls the visit overload for CookieRequest.
     */
    @Override
    public void onExecuteCommand(SignupVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void onExecuteCommand(SecretVisitor visitor) {
        visitor.visit(this);
    }
}
