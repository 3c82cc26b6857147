/*
 * Downloads the signed-in profile's address book from the host built from the "new_mail_api"
 * settings and turns it into Contact objects. runRequest first checks the HTTP code, then the
 * "status" field inside the JSON body. Only when that status is "200" does it call handleResult,
 * which appends one Contact to the shared contacts list for each entry that has an email.
 * getContacts exposes that list once the command has run.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.StringUnescaper;

@Log.LogConfig(level = Log.Level.D, tag="AddressBookFetchV2")
@Authorization(api = Authorization.Api.TORNADO_MPOP)
public class AddressBookFetchCommand extends GzipServerCommand {

    private final Log LOG = Log.forClass(AddressBookFetchCommand.class);
    /**
     * Filled only by handleResult and never cleared, so entries accumulate across calls on the
     * same instance.
     */
    private final List<Contact> contacts = new ArrayList<Contact>();


    protected AddressBookFetchCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext, new ServerUrlBuilder(context, "new_mail_api",
                R.string.new_mail_api_defualt_scheme,
                R.string.new_mail_api_default_host));
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    /**
     * Returns null when the body is not a JSON object or has no "status" key, and runRequest
     * treats that null as ERROR.
     */
    static String parseStatus(String body) {
        String status = null;
        try {
            final JSONObject responseObject = new JSONObject(body);
            status = responseObject.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    @Override
    protected void runRequest(Response response) {
        // A non-200 HTTP code goes to the base handler. The body is decoded and inspected only
        // when the code is 200.
        if (response.getStatusCode() != 200) {
            handleErrorCode(response.getStatusCode());
        } else {
            // Must run before getText is read, because parseStatus and handleResult both parse
            // response.getText().
            response.decodeBody();
            final String status = parseStatus(response.getText());
            // The JSON status decides the outcome: null gives ERROR, "200" gives OK and fills
            // contacts, "403" gives NO_AUTH, and any other value leaves the status as it was.
            if (status == null) {
                setStatus(ServerRequest.Status.ERROR);
            } else if (status.equals("200")) {
                setStatus(ServerRequest.Status.OK);
                handleResult(response);
            } else if (status.equals("403")) {
                setStatus(ServerRequest.Status.NO_AUTH);
            }
        }
    }

    /**
     * Maps the literal text "null" to a real null, so a name part sent as "null" is stored as
     * absent.
     */
    private static String nullIfNullString(String s){
        return "null".equals(s) ? null : s;
    }

    @Override
    protected void handleResult(Response response) {
        try {
            final JSONObject responseObject = new JSONObject(response.getText());
            final JSONObject bodyObject = responseObject.getJSONObject("body");
            final JSONArray contactsArray = bodyObject.getJSONArray("contacts");
            final int length = contactsArray.length();
            for (int i = 0; i < length; ++i) {
                final JSONObject object = contactsArray.getJSONObject(i);
                // priority is required. An entry without it throws JSONException, which ends the
                // whole loop and keeps only the contacts added before that entry.
                final int priority = object.getInt("priority");

                String firstname = null;
                String lastname = null;
                String nick = null;
                String email = null;

                // The name object is optional, but when it is present both "first" and "last" must
                // exist, or the loop stops early in the same way.
                final JSONObject name = object.optJSONObject("name");
                if (name != null) {
                    firstname = StringUnescaper.unescapeHtml(name.getString("first"));
                    lastname = StringUnescaper.unescapeHtml(name.getString("last"));
                }
                // optString gives an empty string, not null, when nick is missing, and that value
                // is then unescaped.
                nick = StringUnescaper.unescapeHtml(object.optString("nick"));
                final JSONArray emails = object.optJSONArray("emails");
                // Only the first address in emails is kept. Entries with a missing or empty emails
                // array are skipped below.
                if (emails != null && emails.length() > 0) {
                    email = emails.getString(0);
                }

                if (email != null) {
                    // Each contact is tagged with the profile login, so it is tied to this
                    // account.
                    contacts.add(new Contact(email,
                            nullIfNullString(firstname),
                            nullIfNullString(lastname),
                            nullIfNullString(nick),
                            priority,
                            getMailboxContext().getProfile().getLogin()));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        final MailboxProfile profile = getMailboxContext().getProfile();
        // Produces <base>/api/v1/ab?email=<login>.
        builder.appendPath("api")
               .appendPath("v1")
               .appendPath("ab")
               .appendQueryParameter("email", profile.getLogin());
        return builder.build();
    }

}
