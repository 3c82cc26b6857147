/*
 * Asks AccountManager for a fresh auth token for the profile's login and maps the outcome to a
 * ServerRequest status. onExecute builds an options bundle and blocks on the future's result. On
 * success it marks the profile's session active globally. onDone calls ServerCommand.pullServer
 * only when the status is ERROR_INVALID_LOGIN.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;

import java.io.IOException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxProfile;

@Log.LogConfig(level = Log.Level.V, tag = "RefreshExternalToken")
public class RefreshTokenRequest extends Command implements ServerRequest {

    private final static Log log = Log.forClass(RefreshTokenRequest.class);

    /**
     * Stays INVALID until onExecute sets a result.
     */
    private Status status = Status.INVALID;
    private final String authTokenType;
    private final MailboxProfile profile;
    private final AccountManager accountManager;
    private final Context context;

    public RefreshTokenRequest(String authTokenType, Context context, MailboxProfile profile) {
        this.authTokenType = authTokenType;
        this.context = context;

        this.profile = profile;
        accountManager = AccountManager.get(context);
    }

    @Override
    protected void onExecute() {

        // The options carry the profile type as a string plus the value returned by AppsFlyerLib.b
        // for this context.
        final Bundle options = new Bundle();
        options.putString("mailru_accountType", profile.getType().toString());
        options.putString("extenid", AppsFlyerLib.b(context));

        try {
            // No activity, callback or handler is passed. getResult therefore blocks the calling
            // thread, which AccountManager forbids on the main thread.
            AccountManagerFuture<Bundle> authTokenFuture = accountManager.getAuthToken(new Account(profile.getLogin(), "com.my.mail"),
                    authTokenType, options, null, null, null);

            Bundle authTokenBundle = authTokenFuture.getResult();
            // Checks run in order: a token means OK; error code 22 or a returned intent means
            // ERROR_INVALID_LOGIN; anything else means ERROR.
            if (authTokenBundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                profile.setActiveSessionGlobally(context);
                setStatus(Status.OK);
            } else if (authTokenBundle.containsKey(AccountManager.KEY_ERROR_CODE) &&
                    authTokenBundle.getInt(AccountManager.KEY_ERROR_CODE) == 22) {
                setStatus(Status.ERROR_INVALID_LOGIN);
            } else if (authTokenBundle.containsKey(AccountManager.KEY_INTENT)) {
                setStatus(Status.ERROR_INVALID_LOGIN);
            } else {
                setStatus(Status.ERROR);
            }

        } catch (OperationCanceledException e) {
            e.printStackTrace();
            setStatus(Status.NO_AUTH);
        } catch (AuthenticatorException e) {
            e.printStackTrace();
            setStatus(Status.ERROR_INVALID_LOGIN);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(Status.ERROR_CONNECTION_TIMEOUT);
        }
    }

    @Override
    protected void onDone() {
        super.onDone();
        // Only invalid-login results reach pullServer. An IOException, for example, leaves
        // ERROR_CONNECTION_TIMEOUT and makes no call.
        if (getStatus() == Status.ERROR_INVALID_LOGIN) {
            ServerCommand.pullServer(context, getStatus(), profile);
        }
    }

    @Override
    public void setStatus(Status status) {
        this.status=status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
