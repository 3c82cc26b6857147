/*
 * Asks the server to empty one mail folder by posting a form to cgi-bin/clearfolder, then turns
 * the JSON array reply into an OK or ERROR status. The folder id given to the constructor is the
 * only per-request state and feeds the form body built in handleBadSession. buildUri,
 * configureConnection and createResponseHandler set the address, the Referer header and the reply
 * parser for the base command.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.I, tag = "CleanFolder")
@Authorization(api = Authorization.Api.LEGACY_MPOP)
public class ClearFolderRequest extends FormPostCommand {
    private static final Log LOG = Log.forClass(ClearFolderRequest.class);

    private final long folderId;

    public ClearFolderRequest(Context context, MailboxContext mailboxContext, long folderId) {
        super(context, mailboxContext);
        this.folderId = folderId;
    }

    @Override
    public UrlEncodedFormEntity handleBadSession() throws UnsupportedEncodingException {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();

        pairs.add(new BasicNameValuePair("ajax_call", "1"));
        pairs.add(new BasicNameValuePair("func_name", "clear_folder"));
        pairs.add(new BasicNameValuePair("folder", String.valueOf(folderId)));

        return new UrlEncodedFormEntity(pairs, "UTF-8");
    }

    @Override
    protected Uri buildUri(Uri.Builder uriBuilder) throws BadSessionException {
        return uriBuilder.appendPath("cgi-bin")
                .appendPath("clearfolder")
                .appendQueryParameter("ajax_call", String.valueOf(1)).build();
    }

    @Override
    protected ResponseHandler createResponseHandler() {
        return new JsonArrayHandler();
    }

    @Override
    protected void configureConnection(HttpURLConnection connection) throws BadSessionException {
        // The Referer value comes from a string resource and is added before the base class
        // configures the connection.
        connection.addRequestProperty("Referer", getContext().getString(R.string.request_header_referer_url));
        super.configureConnection(connection);
    }

    @Override
    protected void handleResult(ru.pelraro.mailbox.cmd.server.ServerCommandBase.Response response) {
        try {
            // The reply is read as a JSON array whose third element (index 2) is an object. A
            // non-null Error key there gives ERROR, and an object without Error gives OK. If the
            // text does not have this shape, the JSONException is caught and the status is left
            // unchanged.
            JSONArray jsonArray = new JSONArray(response.getText());
            String err = null;
            JSONObject error = jsonArray.getJSONObject(2);
            if (!error.isNull("Error")) {
                err = error.getString("Error");
            }
            setStatus(err == null ? ServerRequest.Status.OK : ru.pelraro.mailbox.cmd.ServerRequest.Status.ERROR);
        } catch (JSONException e) {
        }
    }
}
