/*
 * Asks the server to send an invitation letter to a list of contacts. The contacts become a JSON
 * array in the "addresses" query parameter. The account login, the device locale and the fixed
 * "invite" template go with it. handleResult ignores the reply, so the outcome shows only through
 * the command status.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.contact.Contact;

@Authorization(api = Authorization.Api.TORNADO_MPOP)
public class InviteLetterCommand extends GzipServerCommand {

    /**
     * Values for the "template" query parameter; buildUri sends only INVITE_TEMPLATE.
     */
    public static final String INVITE_TEMPLATE = "invite";
    public static final String SHARE_MY_ADDRESS_TEMPLATE = "share_my_address";
    public static final String SHARE_NEW_ADDRESS_TEMPLATE = "share_new_address";

    private List<Contact> contacts;

    public InviteLetterCommand(Context context, MailboxContext mailboxContext, List<Contact> contacts) {
        super(context, mailboxContext);
        this.contacts = contacts;
    }

    @Override
    protected void handleResult(Response text) {
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        builder.appendPath("api").appendPath("v1").appendPath("invites").appendPath("letter");
        builder.appendQueryParameter("email", getMailboxContext().getProfile().getLogin());
        builder.appendQueryParameter("addresses", handleBadSession());
        // Locale.toString form, for example "ru_RU", or just "en" when the locale has no country.
        builder.appendQueryParameter("lang", String.valueOf(getContext().getResources().getConfiguration().locale));
        builder.appendQueryParameter("template", INVITE_TEMPLATE);
        return builder.build();
    }

    /**
     * Builds one JSON object per contact, in list order, with its connect data as "email". When
     * that data is non-empty, its first two space-separated words also go in as "first" and
     * "last". For "ann lee" this gives {"email":"ann lee","first":"ann","last":"lee"}. For
     * "ann@x", "first" is "ann@x" and "last" is empty. Words after the second are dropped, and an
     * empty list yields "[]".
     */
    private String handleBadSession() {
        JSONArray jsonArray = new JSONArray();
        for (Contact contact : contacts) {
            JSONObject json = new JSONObject();
            try {
                json.put("email", contact.getConnectData());
                if(!TextUtils.isEmpty(contact.getConnectData())) {
                    String[] split = contact.getConnectData().split(" ");
                    json.put("first", split.length > 0 ? split[0] : "");
                    json.put("last", split.length > 1 ? split[1] : "");
                }
            } catch (JSONException e) {
                // A failed put is only logged; the possibly partial object is still added to the
                // array.
                e.printStackTrace();
            }
            jsonArray.put(json);
        }
        return jsonArray.toString();
    }
}
