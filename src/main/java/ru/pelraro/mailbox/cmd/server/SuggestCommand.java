/*
 * Fetches search suggestions for a query from cgi-bin/gosearch_ajax and collects them as
 * SearchSuggestion entries with a word and a rank. The constructor URL-encodes the query and
 * buildUri wraps it in a quoted array parameter. handleResult then fills the list, which callers
 * read through handleBadSession after execution.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.mailbox.content.MailboxContext;

public class SuggestCommand extends GzipServerCommand
{
    private final static int MIN_QUERY_LENGTH = 2;
    private final static String RESPONSE_KEY = "response";
    private final static String WORD_KEY = "word";
    private final static String FREQ_KEY = "freq";
    private final static String FAIL_MARKER = "FAIL";
    /**
     * Stays null only if the UTF-8 encoding were unsupported, and Java requires every platform to
     * support it.
     */
    private String encodedQuery;
    private static final String ENCODING_NAME = "UTF-8";
    /**
     * Created empty in the constructor and only appended to; the same instance is returned to
     * callers.
     */
    private List<SearchSuggestion> suggestions;

    public SuggestCommand(Context context, MailboxContext mailContext, String query)
    {
        super(context, mailContext);
        try
        {
            this.encodedQuery = URLEncoder.encode(query, ENCODING_NAME);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        suggestions = new ArrayList<SearchSuggestion>();

    }

    @Override
    protected void handleResult(Response response)
    {
        // A response whose text contains FAIL anywhere yields no suggestions, leaving the list
        // empty.
        if (!response.getText().contains(FAIL_MARKER))
        {
            try
            {
                JSONArray jsonArray = new JSONArray(response.getText());
                // The top-level array's third element must hold a "response" array of objects with
                // "word" and "freq". A missing element or key raises JSONException, which is
                // printed, and entries added before it stay in the list.
                JSONArray responseArray = ((JSONObject)jsonArray.get(2)).getJSONArray(RESPONSE_KEY);
                for (int i = 0; i < responseArray.length(); i++)
                {
                    JSONObject object = responseArray.getJSONObject(i);
                    SearchSuggestion entry = new SearchSuggestion();
                    entry.setValue(object.getString(WORD_KEY));
                    entry.setRank(object.getInt(FREQ_KEY));
                    suggestions.add(entry);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException
    {
        return builder.appendPath("cgi-bin").
                       appendPath("gosearch_ajax").
                       encodedQuery("data=[%22" + encodedQuery + "%22]").
                       appendQueryParameter("ajax_call", String.valueOf(1)).
                       appendQueryParameter("func_name","ajax_suggest").
                       appendQueryParameter("x-emial", "mail").
                       build();
    }

    public List<SearchSuggestion> handleBadSession()
    {
        return suggestions;
    }
}
