/*
 * Asks the server to send an SMS of the given message type to a list of contacts. The contacts'
 * connect data goes as a JSON string array in the "phones" query parameter. The login, device
 * country, locale and message type go with it. The reply is ignored, so only the command status
 * tells the result.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.json.JSONArray;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.contact.Contact;

@Authorization(api = Authorization.Api.TORNADO_MPOP)
public class SendSmsCommand extends GzipServerCommand {

    private List<Contact> contacts;
    private String messageType;

    public SendSmsCommand(Context context, MailboxContext mailboxContext, List<Contact> contacts, String messageType) {
        super(context, mailboxContext);
        this.contacts = contacts;
        this.messageType = messageType;
    }

    @Override
    protected void handleResult(Response text) {
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        builder.appendPath("api").appendPath("v1").appendPath("sms").appendPath("send");
        builder.appendQueryParameter("email", getMailboxContext().getProfile().getLogin());
        builder.appendQueryParameter("phones", handleBadSession());
        // getDisplayCountry returns a country name localised for the default locale, not an ISO
        // code, and an empty string when the locale has no country.
        builder.appendQueryParameter("country", getContext().getResources().getConfiguration().locale.getDisplayCountry());
        builder.appendQueryParameter("lang", String.valueOf(getContext().getResources().getConfiguration().locale));
        builder.appendQueryParameter("msg_type", messageType);
        return builder.build();
    }

    /**
     * Adds each contact's connect data unchanged, in list order; an empty contact list gives "[]".
     */
    private String handleBadSession() {
        JSONArray jsonArray = new JSONArray();
        for (Contact contact : contacts) {
            jsonArray.put(contact.getConnectData());
        }
        return jsonArray.toString();
    }
}
