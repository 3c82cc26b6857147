/*
 * Fetches push settings for social networks and services from a push server set up through
 * ServerUrlBuilder. It stores the returned JSON object in the default shared preferences under
 * "push_social_networks_and_services_id". The connection gets no authorization. The response
 * handler answers "OK" for every body, so the body's content never decides the status.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.net.URLConnection;

import org.holoeverywhere.preference.PreferenceManager;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

public class PushSocialServicesCommand extends GzipServerCommand {

    public PushSocialServicesCommand(Context cntx, MailboxContext mailboxContext) {
        super(cntx, mailboxContext, new ServerUrlBuilder(cntx, "push", R.string.push_default_scheme, R.string.push_default_host));

    }

    @Override
    protected void authorizeConnection(URLConnection connection) throws BadSessionException {
    }

    @Override
    protected void handleResult(Response text) {
        try {
            JSONObject result = new JSONObject(text.getText());
            // commit() writes synchronously. If the body is not a JSON object, the error is only
            // logged and the previously stored value stays.
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putJSONObject("push_social_networks_and_services_id", result).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected ResponseHandler createResponseHandler() {
        return new JsonArrayHandler() {

            @Override
            public String parseResponse(String body) {
                // Any body, even an empty one, is reported as "OK".
                return "OK";
            }
        };
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        return builder.appendPath("mail_filter").build();
    }

}
