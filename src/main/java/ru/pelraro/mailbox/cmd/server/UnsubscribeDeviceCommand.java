/*
 * Asks the push server to unsubscribe this device for one account by POSTing a form with the login
 * and a generated device id to ss/unsubscribe_by_device_id. The usual connection authorization and
 * auth parameters are skipped, and the request body is written while the connection is being
 * configured. The status comes only from the HTTP code: 401 gives NO_AUTH, 200 gives OK, and any
 * other code goes to handleErrorCode. The response body is decoded but not otherwise used.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.Log;
import ru.pelraro.deviceinfo.DeviceIdGenerator;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxProfile;

public class UnsubscribeDeviceCommand extends ServerCommandBase {

    private static final Log log = Log.forClass(SendPushSettingsCommand.class);

    private final MailboxProfile profile;

    public UnsubscribeDeviceCommand(Context context, MailboxProfile profile) {
        // No mailbox context is passed; the login comes from the profile stored here.
        super(context, null, new ServerUrlBuilder(context, "push", R.string.push_default_scheme, R.string.push_default_host));
        this.profile = profile;
    }

    @Override
    protected void authorizeConnection(URLConnection connection) {}

    @Override
    protected void handleResult(Response response) {}

    @Override
    protected void configureConnection(HttpURLConnection conn) {
        try {
            // Method, output and cache settings must precede writeBody, because opening the output
            // stream fixes them. Exceptions are only printed, and the request goes ahead.
            conn.setConnectTimeout(4000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            writeBody(conn);
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the form entity to the connection. The stream is flushed and closed in finally even
     * if the write fails, and an I/O failure is printed rather than rethrown.
     */
    private void writeBody(HttpURLConnection conn) throws UnsupportedEncodingException {
        UrlEncodedFormEntity entity = buildRequestEntity();
        if (entity != null) {
            OutputStream out = null;
            try {
                out = conn.getOutputStream();
                entity.writeTo(out);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void runRequest(Response response) {
        response.decodeBody();
        // Every non-401 code other than 200 is handled as an error, including other 2xx codes.
        if (response.getStatusCode() == 401) {
            setStatus(ServerRequest.Status.NO_AUTH);
        } else if (response.getStatusCode() != 200) {
            handleErrorCode(response.getStatusCode());
        } else {
            setStatus(ServerRequest.Status.OK);
        }
        handleResult(response);
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        builder.appendPath("ss")
                .appendPath("unsubscribe_by_device_id");
        return builder.build();
    }

    @Override
    protected boolean shouldAddAuthParams() {
        return false;
    }

    /**
     * Builds a UTF-8 form body with account set to the login and device_id set to a freshly
     * generated id.
     */
    public UrlEncodedFormEntity buildRequestEntity() throws UnsupportedEncodingException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", profile.getLogin()));
        params.add(new BasicNameValuePair("device_id", new DeviceIdGenerator().generateId(getContext())));
        return new UrlEncodedFormEntity(params, "UTF-8");
    }

}
