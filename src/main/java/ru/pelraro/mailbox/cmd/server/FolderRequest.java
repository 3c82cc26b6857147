/*
 * The URL is api/v1/folders/<action> with the login as the email parameter; buildUri(builder,
 * action) lets subclasses pick another action, and buildParams supplies the folder object sent as
 * the form body. handleResult reads nothing from the reply, so success is known only from the
 * status. setFolderId lets subclasses change the id before the body is built.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.io.UnsupportedEncodingException;
import java.util.Collections;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Saves a folder (renames it) through the JSON API; the folder goes in the "folders" form field
 * as a one-element JSON array.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
public class FolderRequest extends FormPostCommand {

    private long folderId;
    private final String name;

    public FolderRequest(Context context, MailboxContext mailboxContext, long folderId, String name) {
        super(context, mailboxContext, new ServerUrlBuilder(context, "new_mail_api",
                R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host));
        this.folderId = folderId;
        this.name = name;
    }

    public long getFolderId() {
        return folderId;
    }

    protected void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    protected JSONObject buildParams() throws JSONException {
        // The id is sent as a decimal string, so 42 becomes "42"; a null name leaves "name" out.
        return new JSONObject().put("id", String.valueOf(folderId)).put("name", name);
    }

    @Override
    public UrlEncodedFormEntity handleBadSession() throws UnsupportedEncodingException {
        try {
            String folders = new JSONArray().put(buildParams()).toString();
            return new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("folders", folders)), "UTF-8");
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON failure is printed and yields no form body.
            return null;
        }
    }

    @Override
    protected void handleResult(Response response) {
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        return buildUri(builder, "edit");
    }

    /**
     * Shared by the edit and remove requests; only the last path segment differs.
     */
    Uri buildUri(Uri.Builder builder, String action) {
        return builder.appendPath("api").appendPath("v1").appendPath("folders").appendPath(action)
                .appendQueryParameter("email", getMailboxContext().getProfile().getLogin()).build();
    }
}
