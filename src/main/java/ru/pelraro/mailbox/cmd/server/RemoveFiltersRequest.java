/*
 * Deletes mail filters by id through the api/v1/filters/remove endpoint of the server that
 * ServerUrlBuilder resolves from the new_mail_api key and its default scheme and host resources.
 * The ids go into the form body as one JSON array. The reply is accepted only if it echoes exactly
 * those ids in the same order.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;

@Authorization(api = Authorization.Api.TORNADO_MPOP)
public class RemoveFiltersRequest extends FormPostCommand {

    private final String[] filterIds;

    public RemoveFiltersRequest(Context context, MailboxContext mailboxContext, String... filterIds) {
        super(
                context,
                mailboxContext,
                new ServerUrlBuilder(
                        context,
                        "new_mail_api",
                        R.string.new_mail_api_defualt_scheme,
                        R.string.new_mail_api_default_host));
        // handleBadSession serialises this varargs array as given, and handleResult compares the
        // reply against it position by position.
        this.filterIds = filterIds;
    }

    @Override
    public UrlEncodedFormEntity handleBadSession() throws UnsupportedEncodingException, BadSessionException {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // The form has one ids field that holds a JSON array string, so ids a and b become
        // ids=["a","b"] before URL encoding.
        pairs.add(new BasicNameValuePair("ids", executeWithRetries()));
        return new UrlEncodedFormEntity(pairs, "UTF-8");
    }

    /**
     * Builds the JSON array text from filterIds in their given order without making any request
     * itself; no ids gives [].
     */
    private String executeWithRetries() {
        JSONArray filters = new JSONArray();
        for (int i = 0; i < filterIds.length; i ++){
            filters.put(filterIds[i]);
        }
        return filters.toString();
    }

    @Override
    protected void handleResult(Response response) {
        try {
            String body = response.getText();
            JSONObject jsonObject = new JSONObject(body);
            JSONArray removedFiltersId = jsonObject.getJSONArray("body");

            // The reply's body array must match in length and entry by entry. Sending ["1","2"]
            // and getting back ["2","1"] gives ERROR, as does getting back only ["1"]. With no ids
            // sent and an empty body returned, the loop does nothing and the status is OK.
            if (filterIds.length == removedFiltersId.length()) {
                for (int i = 0; i < removedFiltersId.length(); i++) {
                    String deletedFilter = removedFiltersId.getString(i);
                    if (!deletedFilter.equals(filterIds[i])) {
                        setStatus(ServerRequest.Status.ERROR);
                        return;
                    }
                }
                setStatus(ServerRequest.Status.OK);
            } else {
                setStatus(ServerRequest.Status.ERROR);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            setStatus(ServerRequest.Status.ERROR);
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder uriBuilder) throws BadSessionException {
        uriBuilder.appendPath("api")
                .appendPath("v1")
                .appendPath("filters")
                .appendPath("remove")
                .appendQueryParameter("email", getMailboxContext().getProfile().getLogin())
                .appendQueryParameter("htmlencoded", String.valueOf(false));
        return uriBuilder.build();
    }
}
