/*
 * Asks the server for the mailbox owner's name and copies it into the account manager's user data.
 * buildUri addresses api/v1/user with the profile's login as the email parameter. handleResult
 * reads body.name from the reply, keeps first and last for the getters and writes both under the
 * login's account. A reply that is not the expected JSON sets the ERROR status and leaves the
 * fields and the account data as they were.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Reads the user's profile (first and last name) and keeps the names as the account's user data.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
public class GetProfileCommand extends GzipServerCommand {

    private String firstName;
    private String lastName;

    public GetProfileCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        return builder.appendPath("api").appendPath("v1").appendPath("user")
                .appendQueryParameter("email", getMailboxContext().getProfile().getLogin()).build();
    }

    @Override
    protected void handleResult(Response response) {
        try {
            // The chain throws JSONException when the text is not JSON or body or name is absent;
            // optString on the next lines does not throw for a missing key.
            JSONObject name = new JSONObject(response.getText()).getJSONObject("body").getJSONObject("name");
            firstName = name.optString("first");
            lastName = name.optString("last");
            AccountManager accountManager = AccountManager.get(getContext());
            // The account is addressed by the login and the app's account type, so user data lands
            // on the account whose name equals the profile login.
            Account account = new Account(getMailboxContext().getProfile().getLogin(), "com.my.mail");
            accountManager.setUserData(account, MailboxProfile.ACCOUNT_KEY_FIRST_NAME, firstName);
            accountManager.setUserData(account, MailboxProfile.ACCOUNT_KEY_LAST_NAME, lastName);
        } catch (JSONException e) {
            e.printStackTrace();
            setStatus(ServerRequest.Status.ERROR);
        }
    }

    /**
     * Both getters return null until handleResult has parsed a reply.
     */
    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
