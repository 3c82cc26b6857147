/*
 * Posts push notification settings as a UTF-8 form body to the set_settings path on the host built
 * from the "push" settings, with no session authorization. onExecute refuses to send unless the
 * settings are all valid. Otherwise configureConnection sets the POST headers and writes the body,
 * and runRequest turns the HTTP code and the JSON error code into OK, NO_AUTH or ERROR, logging
 * each outcome to Flurry.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.gcm.PushAccounts;

@Log.LogConfig(level = Log.Level.V, tag = "SendPushSettingsCommand")
public class SendPushSettingsCommand extends ServerCommandBase {

    private final static Log LOG = Log.forClass(SendPushSettingsCommand.class);

    private final MailboxProfile profile;
    private final PushAccounts settings;

    public SendPushSettingsCommand(
            Context context,
            MailboxProfile profile,
            PushAccounts settings) {
        // No MailboxContext is passed, and the profile is kept in its own field instead.
        super(context, null, new ServerUrlBuilder(context, "push",
                R.string.push_default_scheme,
                R.string.push_default_host));
        this.profile = profile;
        this.settings = settings;
    }

    @Override
    public void onExecute() {
        // Invalid settings set ERROR without making any network request.
        if (settings.isAllValid()) {
            super.onExecute();
        } else {
            setStatus(ServerRequest.Status.ERROR);
        }
    }

    @Override
    protected void authorizeConnection(URLConnection connection) { }

    @Override
    protected void configureConnection(HttpURLConnection connection) {
         try {
             // Connect timeout of 4000 ms. No read timeout is set here.
             connection.setConnectTimeout(4000);
             connection.setDoOutput(true);
             connection.setUseCaches(false);
             connection.setRequestMethod("POST");

             authorizeConnection(connection);
             // The body is built before the headers so Content-Length can use its byte count. For
             // example, a 120-byte UTF-8 body gives Content-Length 120.
             final byte[] body = getRequestBody();

             connection.setRequestProperty("User-Agent", "mobmail android " + getContext().getString(R.string.app_version));
             connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
             connection.setRequestProperty("Content-Length", Integer.toString(body.length));
             // Writing has to come last, because getOutputStream connects and request properties
             // cannot be set once the connection is made.
             writeBody(connection, body);
         } catch (ProtocolException e) {
             e.printStackTrace();
         } catch (UnsupportedEncodingException e) {
             e.printStackTrace();
         }
     }

    /**
     * Write and close failures are only printed. The status is decided later by runRequest.
     */
    private void writeBody(HttpURLConnection connection, byte[] body){
        OutputStream os = null;
        try {
            os = connection.getOutputStream();
            os.write(body);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(os!=null) {
            try {
            os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }}
        }
    }

    private byte[] getRequestBody() throws UnsupportedEncodingException {
        // The form text is the settings' toString output, encoded as UTF-8.
        return settings.toString().getBytes("UTF-8");
    }

    @Override
    protected void handleResult(Response response) {}

    @Override
    protected void runRequest(Response response) {
        // Decoded before any branch because the 200 branch reads the JSON text.
        response.decodeBody();

        if (response.getStatusCode() == 200) {
            try {
                final JSONObject json = new JSONObject(response.getText());
                // Only error.code 0 counts as success. Any other code, or a body without
                // error.code, gives ERROR.
                final int errorCode = json.getJSONObject("error").getInt("code");
                switch (errorCode) {
                    case 0: {
                        Flurry.logSettingsSendOk();
                        setStatus(ServerRequest.Status.OK);
                        break;
                    }
                    default: {
                        Flurry.logSettingsSendFail();
                        setStatus(ServerRequest.Status.ERROR);
                    }
                }
            } catch (JSONException e) {
                Flurry.logSettingsSendFail();
                setStatus(ServerRequest.Status.ERROR);
                e.printStackTrace();
            }
        } else if (response.getStatusCode() == 401) {
            Flurry.logSettingsSendFail();
            setStatus(ServerRequest.Status.NO_AUTH);
        } else {
            Flurry.logSettingsSendFail();
            setStatus(ServerRequest.Status.ERROR);
        }
        // Runs after the status has been set in every branch. It is empty in this class.
        handleResult(response);
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        return builder
                .appendPath("set_settings")
                .build();
    }

    @Override
    protected boolean shouldAddAuthParams() {
        return false;
    }
}
