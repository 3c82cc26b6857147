package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.io.UnsupportedEncodingException;
import java.util.Collections;

import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Adds a filter that moves mail from the given senders to a folder (optionally marking it read);
 * the filter goes in the "filters" form field as a one-element JSON array, in the form
 * FiltersCommand reads back.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
public class FilterCommandBase extends FormPostCommand {

    private final FilterParameters filterParameters;
    private String filterId;
    /**
     * True only after a refused reply whose parsed code is "400".
     */
    private boolean filterMatched;

    public FilterCommandBase(Context context, MailboxContext mailboxContext, FilterParameters filterParameters) {
        super(context, mailboxContext, new ServerUrlBuilder(context, "new_mail_api",
                R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host));
        this.filterParameters = filterParameters;
    }

    protected JSONObject buildParams() {
        JSONObject params = new JSONObject();
        try {
            JSONArray conditions = new JSONArray();
            for (String email : filterParameters.getEmails()) {
                // One "from" condition per sender; two emails give two conditions, with "not"
                // false on each.
                conditions.put(new JSONObject().put("name", "from").put("value", email).put("not", false));
            }
            // "move" takes the mailbox id and "read" takes isUnreadOnly; every other action stays
            // off or empty.
            JSONObject actions = new JSONObject().put("move", filterParameters.getMailboxId())
                    .put("read", filterParameters.isUnreadOnly()).put("remove", false).put("forward", new JSONArray())
                    .put("flag", false).put("reply", JSONObject.NULL).put("reject", false).put("notify", new JSONArray());
            params.put("conditions", conditions).put("actions", actions).put("applyToSpam", false).put("enabled", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    @Override
    public UrlEncodedFormEntity handleBadSession() throws UnsupportedEncodingException {
        String filters = new JSONArray().put(buildParams()).toString();
        return new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("filters", filters)), "UTF-8");
    }

    /**
     * The server answers 400 when it will not add the filter (the filter limit is reached).
     */
    @Override
    ServerCommandStage createProcessor(Response request, Authorization.AuthStrategy authStrategy, ResponseHandler handler) {
        return new TornadoResponseProcessor(request, handler) {
            @Override
            void run() {
                super.run();
                // The flag is set only when there is reply text, the status is not OK, and the
                // handler parses the text to "400"; any other refusal leaves it false.
                filterMatched = getRequest().getText() != null && getStatus() != ServerRequest.Status.OK
                        && String.valueOf(HttpStatus.SC_BAD_REQUEST).equals(getHandler().parseResponse(getRequest().getText()));
            }
        };
    }

    @Override
    protected void handleResult(Response response) {
        try {
            // The new filter's id is the reply's "body" string; a reply without it is printed and
            // marked ERROR.
            filterId = new JSONObject(response.getText()).getString("body");
        } catch (JSONException e) {
            e.printStackTrace();
            setStatus(ServerRequest.Status.ERROR);
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        return builder.appendPath("api").appendPath("v1").appendPath("filters").appendPath("add")
                .appendQueryParameter("email", getMailboxContext().getProfile().getLogin()).build();
    }

    /**
     * Returns the id read by handleResult, or null before a successful reply.
     */
    public String buildFilterValue() {
        return filterId;
    }

    public boolean isFilterMatched() {
        return filterMatched;
    }
}
