/*
 * Asks the cgi-bin/abjs endpoint for contact suggestions for the given id and turns each returned
 * string into a NamedItem. handleResult parses the JSON array response, while the custom response
 * handler reports "OK" for any raw text.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.fragments.mailbox.NamedItem;
import ru.pelraro.mailbox.content.MailboxContext;

public class ContactSuggestCommand extends ServerCommandBase {

    private final String query;
    private List<NamedItem> contacts;

    public ContactSuggestCommand(Context context, MailboxContext mailboxContext, String query) {
        super(context, mailboxContext);
        this.query = query;
        contacts = new ArrayList<>();
    }

    @Override
    protected void handleResult(Response response) {
        try {
            JSONArray array = new JSONArray(response.getText());
            for (int i = 0; i < array.length(); i ++){
                String item = array.get(i).toString();
                NamedItem namedItem = new NamedItem();
                if (item.contains("<") || item.contains(">")) {
                    namedItem.setValue(item.substring(0, item.indexOf("<")).trim());
                    namedItem.setTitle(item.substring(item.indexOf("<") + 1, item.length() - 1).trim());
                } else {
                    namedItem.setTitle(item);
                    namedItem.setValue("");
                }
                // A display name that arrives as the text "null" becomes empty.
                if (namedItem.getValue().equals("null"))
                    namedItem.setValue("");
                contacts.add(namedItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        // The constructor's query string is sent as the id parameter, together with nojs=1 and
        // show_version=0.
        builder.appendPath("cgi-bin")
                .appendPath("abjs")
                .appendQueryParameter("nojs", String.valueOf(1))
                .appendQueryParameter("show_version", String.valueOf(0))
                .appendQueryParameter("id", query);
        return builder.build();
    }

    public List<NamedItem> getContacts(){
        return contacts;
    }

    @Override
    protected ResponseHandler createResponseHandler(){
        return new JsonArrayHandler(){

            @Override
            public String parseResponse(String rawResponse) {
                return "OK";
            }
        };
    }
}
