/*
 * Shows the outside service's sign-in page in a WebView and turns the code it hands back into an
 * account result. onCreate stores the redirect uri, builds the authorization URL and loads it. The
 * page client catches the first URL that starts with that redirect uri. ExchangeTask then trades
 * the code for tokens off the main thread and looks up the e-mail with the access token.
 * onPostExecute reports the result and closes the activity. The redirect uri is sent as the
 * redirect_uri query value and is also the prefix the client watches for, so the two always agree.
 */
package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.my.mail.R;

import ru.pelraro.Log;
import ru.pelraro.PreferenceUriBuilder;
import ru.pelraro.auth.request.GoogleAuthCodeExchangeRequest;
import ru.pelraro.auth.request.GoogleEmailRequest;
import ru.pelraro.auth.request.OutlookEmailRequest;
import ru.pelraro.auth.request.Request;

/**
 * The outside service's sign-in page (ADD_GOOGLE_ACCOUNT / ADD_OUTLOOK_ACCOUNT): its code, once the page
 * sends the user to the redirect uri, is exchanged for tokens; the result holds the account's e-mail and
 * its refresh token as the password. The oauth2_* extras, where given, replace the defaults.
 */
@Log.LogConfig(level = Log.Level.D, tag = "OAuthActivity")
public class OAuthActivity extends Activity {

    private static final Log LOG = Log.forClass(OAuthActivity.class);

    /**
     * Set in onCreate before the page client can run; the prefix test in shouldOverrideUrlLoading
     * depends on it.
     */
    private String redirectUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extra and a package named "a.b", this gives "a.b:/oauth2redirect".
        redirectUri = extra("oauth2_redirect_uri", getPackageName() + ":/oauth2redirect");
        String authUrl = getIntent().getStringExtra("oauth2_auth_url");
        // Without an oauth2_auth_url extra, the base is built from the "google_accounts"
        // preference and the path o/oauth2/auth is added.
        Uri.Builder url = authUrl != null ? Uri.parse(authUrl).buildUpon()
                : new PreferenceUriBuilder(this, "google_accounts", R.string.auth_default_scheme, R.string.google_accounts_host).getUriBuilder().path("o/oauth2/auth");
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every other page of the sign-in flow
                // itself.
                if (!url.startsWith(redirectUri)) {
                    return false;
                }
                String code = Uri.parse(url).getQueryParameter("code");
                // A redirect without a code closes the activity without setting a result, so the
                // caller gets the default canceled result.
                if (code == null) {
                    finish();
                } else {
                    // The token exchange and the e-mail lookup go over the network, so they run on
                    // the task's background thread.
                    new ExchangeTask().execute(code);
                }
                // Returning true stops the WebView from trying to load the redirect uri itself.
                return true;
            }
        });
        setContentView(web);
        // A missing client id or scope extra is sent as an empty value; response_type=code asks
        // the page for a one-time code rather than a token.
        web.loadUrl(url.appendQueryParameter("client_id", extra("oauth2_client_id", "")).appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("scope", extra("oauth2_scope", "")).appendQueryParameter("response_type", "code").build().toString());
    }

    private String extra(String name, String byDefault) {
        String value = getIntent().getStringExtra(name);
        return value != null ? value : byDefault;
    }

    private class ExchangeTask extends AsyncTask<String, Void, Intent> {
        @Override
        protected Intent doInBackground(String... code) {
            // The client id must match the one sent on the page; the secret comes from the
            // oauth2_secret_id extra.
            GoogleAuthCodeExchangeRequest exchange = new GoogleAuthCodeExchangeRequest(OAuthActivity.this, code[0],
                    extra("oauth2_client_id", ""), extra("oauth2_secret_id", ""));
            exchange.executeRequest();
            if (exchange.getStatus() != Request.ResponseStatus.OK) {
                LOG.warn("code exchange failed: " + exchange.getStatus());
                return null;
            }
            String email;
            // Only the Outlook action uses the Outlook e-mail request; every other action,
            // including the Google one, uses the Google request.
            if (LoginFragment.ACTION_ADD_OUTLOOK_ACCOUNT.equals(getIntent().getAction())) {
                OutlookEmailRequest request = new OutlookEmailRequest(OAuthActivity.this, exchange.getAccessToken());
                request.executeRequest();
                email = request.getEmail();
            } else {
                GoogleEmailRequest request = new GoogleEmailRequest(OAuthActivity.this, exchange.getAccessToken());
                request.executeRequest();
                email = request.getEmail();
            }
            // A missing e-mail gives no result; otherwise the refresh token is stored as the
            // account password.
            return email == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email)
                    .putExtra(AccountManager.KEY_PASSWORD, exchange.getRefreshToken());
        }

        @Override
        protected void onPostExecute(Intent result) {
            // Failure leaves the result unset, but the activity finishes in both cases.
            if (result != null) {
                setResult(RESULT_OK, result);
            }
            finish();
        }
    }
}
