/*
 * Reports one or more messages as spam through the cgi-bin/spamabuse form endpoint. The URI
 * carries three fixed ajax flags set to 1. handleBadSession supplies the URL-encoded POST body:
 * fixed confirmation fields plus one "id" field per message. handleResult ignores the response, so
 * success is judged only by the command status.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.I, tag = "SpamAbuse")
public class SpamAbuseCommand extends FormPostCommand {

    private final static Log log = Log.forClass(SpamAbuseCommand.class);

    /**
     * Message ids to report. Each one becomes its own form field, so order and duplicates are
     * kept.
     */
    private final String[] ids;

    public SpamAbuseCommand(Context context, MailboxContext mailboxContext, String... ids) {
        super(context, mailboxContext);
        this.ids = ids;
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        return builder.appendPath("cgi-bin").appendPath("spamabuse")
                .appendQueryParameter("ajax_call", String.valueOf(1))
                .appendQueryParameter("ajaxmode", String.valueOf(1))
                .appendQueryParameter("noredir", String.valueOf(1)).build();
    }

    /**
     * For ids "a" and "b" the body is
     * confirm=on&spam=1&spamabuse=1&delorig=N&toblacklist=&folder=500002&id=a&id=b. With no ids,
     * only the fixed fields are sent.
     */
    @Override
    public UrlEncodedFormEntity handleBadSession() throws UnsupportedEncodingException {
        List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        parameters.add(new BasicNameValuePair("confirm", "on"));
        parameters.add(new BasicNameValuePair("spam", "1"));
        parameters.add(new BasicNameValuePair("spamabuse", "1"));
        parameters.add(new BasicNameValuePair("delorig", "N"));
        parameters.add(new BasicNameValuePair("toblacklist", ""));
        parameters.add(new BasicNameValuePair("folder", String.valueOf(500002)));
        for(String id : ids){
            parameters.add(new BasicNameValuePair("id", id));
        }
        return new UrlEncodedFormEntity(parameters, "UTF-8");
    }

    @Override
    protected void handleResult(Response response) {
    }
}
