/*
 * Fetches one page of mail search results from cgi-bin/gosearch and turns them into MailMessage
 * objects tagged with the account login. buildUri sends the search terms plus page, count and
 * snippet-limit parameters. handleResult reads the message list out of the nested JSON array
 * response.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.Log;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.I, tag="SearchMailsRequestCommand")
public class SearchMailsRequestCommand extends GzipServerCommand {

    private final static Log LOG = Log.forClass(SearchMailsRequestCommand.class);

    /**
     * Starts empty and is only ever replaced by a new list, so getMessages never returns null,
     * even when parsing fails.
     */
    private List<MailMessage> messages = new ArrayList<MailMessage>();

    private final int page;

    protected MailboxSearch search;

    private final String login;

    private final int count;

    public SearchMailsRequestCommand(Context context, MailboxContext mailboxContext, int page, int count, MailboxSearch search) {
        super(context, mailboxContext);
        this.search = search;
        this.page = page;
        // The login is captured at construction and stamped on every parsed message.
        login = mailboxContext.getProfile().getLogin();
        this.count = count;
    }

    @Override
    protected void handleResult(Response response) {
        try {
            JSONArray responseArray = new JSONArray(response.getText());
            // The messages are the array at index 2 inside the element at index 2 of the top-level
            // array.
            JSONArray messagesArray = responseArray.getJSONArray(2).getJSONArray(2);
            final int size = messagesArray.length();
            // Replaced just before the loop. A parse error inside the loop keeps the messages read
            // so far, while an error before this line keeps the initial empty list.
            messages = new ArrayList<MailMessage>(size);
            for(int i = 0 ; i< size ; i++){
                JSONArray messageArray = messagesArray.getJSONArray(i);
                MailMessage msg = new MailMessage(messageArray);
                msg.setAccountName(login);
                messages.add(msg);
            }
        } catch (JSONException ignored) {}
    }

    @Override
    protected Uri buildUri(Uri.Builder res) throws BadSessionException {
        return res.appendPath("cgi-bin")
                .appendPath("gosearch")
                .encodedQuery(search.toQueryString())
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("count", String.valueOf(count))
                .appendQueryParameter("mobile", String.valueOf(1))
                .appendQueryParameter("json", "Y")
                .appendQueryParameter("snippet_limit", String.valueOf(BaseSettingsActivity.getSnippetLimit(context)))
                .build();

    }

    public List<MailMessage> getMessages() {
        return messages;
    }
}
