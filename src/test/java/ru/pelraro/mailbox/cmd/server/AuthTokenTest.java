/*
 * Exercises the token refresh request and the TORNADO_MPOP authorization strategy against the
 * device's AccountManager store. Each test first shapes the account state by invalidating, nulling
 * or overwriting the base auth token, or by resetting the password. It then executes a request and
 * checks both its status and which token types AccountManager holds afterwards. The Account key is
 * rebuilt from the profile login each time, so every peek and set in a test addresses the same
 * account the request uses.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Tests token refresh and MPOP authorization against AccountManager state.
 */
public class AuthTokenTest extends ServerCommandTestBase {

    public void testRefreshOk() {
        AccountManager accountManager = AccountManager.get(getInstrumentation().getContext());
        // The current token is read first because invalidateAuthToken matches by token value, not
        // by token type.
        final String authToken = accountManager.peekAuthToken(new Account(getProfile().getLogin(), "com.my.mail"), "ru.pelraro");
        // Invalidating the cached token forces the refresh to fetch a new one from the
        // authenticator.
        accountManager.invalidateAuthToken("com.my.mail", authToken);

        // The refresh starts with the base token already invalidated, so an OK status here means a
        // fresh token was obtained.
        RefreshTokenRequest refreshTokenRequest = runRefresh(getProfile());
        assertEquals(ServerRequest.Status.OK, refreshTokenRequest.getStatus());
        // One refresh of "ru.pelraro" is expected to fill the security token types too.
        assertFalse(TextUtils.isEmpty(accountManager.peekAuthToken(new Account(getProfile().getLogin(), "com.my.mail"), "ru.pelraro")));
        assertFalse(TextUtils.isEmpty(accountManager.peekAuthToken(new Account(getProfile().getLogin(), "com.my.mail"), "ru.pelraro.security.bounce")));
        assertFalse(TextUtils.isEmpty(accountManager.peekAuthToken(new Account(getProfile().getLogin(), "com.my.mail"), "ru.pelraro.security.sent")));
        assertFalse(TextUtils.isEmpty(accountManager.peekAuthToken(new Account(getProfile().getLogin(), "com.my.mail"), "ru.pelraro.security.move")));
    }

    public void testRefreshInvalidLogin() {
        // The profile handed to resetAccount carries a wrong password, and the refresh is expected
        // to report ERROR_INVALID_LOGIN rather than OK.
        resetAccount(new MailboxProfile(getLogin(), "fakepassword"));
        RefreshTokenRequest refreshTokenRequest = runRefresh(getProfile());
        assertEquals(ServerRequest.Status.ERROR_INVALID_LOGIN, refreshTokenRequest.getStatus());
    }

    /**
     * Tests read getStatus right after execute returns, so the request must have finished by then;
     * the request is returned for that check.
     */
    private RefreshTokenRequest runRefresh(MailboxProfile profile) {
        RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest("ru.pelraro", getInstrumentation().getTargetContext(), profile);
        refreshTokenRequest.execute();
        return refreshTokenRequest;
    }

    public void testAuthWithEmptyToken() throws Exception {
        // With no stored token, the MPOP strategy still has to log in and store an mpop token.
        AccountManager.get(getInstrumentation().getTargetContext()).setAuthToken(new Account(getProfile().getLogin(), "com.my.mail"), "ru.pelraro", null);
        // The strategy hands back a ServerRequest, and the cast to Command is what allows running
        // it, so these tests rely on the strategy's request also being a Command.
        ServerRequest request = Authorization.Api.TORNADO_MPOP.getStrategy().createRequest(getInstrumentation().getTargetContext(), getProfile());
        ((Command) request).execute();

        assertEquals(ServerRequest.Status.OK, request.getStatus());
        assertNotNull(AccountManager.get(getInstrumentation().getTargetContext()).peekAuthToken(new Account(getProfile().getLogin(), "com.my.mail"), "ru.pelraro.mpop.token"));
    }

    public void testAuthWithBadPassword() throws Exception {
        final AccountManager accountManager = AccountManager.get(getInstrumentation().getTargetContext());
        Account account = new Account(getProfile().getLogin(), "com.my.mail");
        // Clearing the base token first keeps a cached valid token from covering for the wrong
        // password set next.
        accountManager.setAuthToken(account, "ru.pelraro", null);
        // A wrong password with no token must fail and leave no mpop token behind.
        accountManager.setPassword(account, "ff");
        ServerRequest request = Authorization.Api.TORNADO_MPOP.getStrategy().createRequest(getInstrumentation().getTargetContext(), getProfile());
        ((Command) request).execute();

        assertEquals(ServerRequest.Status.ERROR_INVALID_LOGIN, request.getStatus());
        assertNull(AccountManager.get(getInstrumentation().getTargetContext()).peekAuthToken(new Account(getProfile().getLogin(), "com.my.mail"), "ru.pelraro.mpop.token"));
    }

    public void testAuthWithSetToken() throws Exception {
        // A made-up token is expected to be recovered from, still ending with an mpop token.
        AccountManager.get(getInstrumentation().getTargetContext()).setAuthToken(new Account(getProfile().getLogin(), "com.my.mail"), "ru.pelraro", "asdfasdf");
        ServerRequest request = Authorization.Api.TORNADO_MPOP.getStrategy().createRequest(getInstrumentation().getTargetContext(), getProfile());
        ((Command) request).execute();

        // OK alone is not enough here; the check below confirms that the recovery also stored an
        // mpop token.
        assertEquals(ServerRequest.Status.OK, request.getStatus());
        assertNotNull(AccountManager.get(getInstrumentation().getTargetContext()).peekAuthToken(new Account(getProfile().getLogin(), "com.my.mail"), "ru.pelraro.mpop.token"));
    }

}
