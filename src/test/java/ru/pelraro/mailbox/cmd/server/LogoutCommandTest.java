/*
 * Instrumentation tests showing that LogoutRequestCommand reports OK for a real cached token, an
 * empty cookie and a made-up cookie. These cases are checked both after authorizing and with no
 * session at all. Each case runs through the hasAccount helper with the test mailbox context.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;

import ru.pelraro.mailbox.cmd.ServerRequest;

public class LogoutCommandTest extends ServerCommandTestBase
{
    public void testLogoutWithToken() 
    {
        authorize();
        // Reads the token that authorize cached for the test account and sends it as the cookie.
        String cookie = AccountManager.get(getInstrumentation().getContext()).peekAuthToken(new Account(getProfile().getLogin(), "com.my.mail"), "ru.pelraro");
        LogoutRequestCommand cmd = hasAccount(cookie);
        assertEquals(ServerRequest.Status.OK, cmd.getStatus());
    }

    public void testLogoutEmptyCookie()
    {
        authorize();
        LogoutRequestCommand cmd = hasAccount("");
        assertEquals(ServerRequest.Status.OK, cmd.getStatus());
    }
    
    public void testLogoutFakeCookie()
    {
        authorize();
        LogoutRequestCommand cmd = hasAccount("fakecookie");
        assertEquals(ServerRequest.Status.OK, cmd.getStatus());
    }
    
    public void testLogoutNoSession()
    {
        // No authorize call is made here, yet OK means the server still answered 200, since
        // runRequest sets OK only for that code.
        LogoutRequestCommand cmd = hasAccount("");
        assertEquals(ServerRequest.Status.OK, cmd.getStatus());
    }
    
    public void testLogoutFakeNoSession()
    {
        LogoutRequestCommand cmd = hasAccount("fakecookie");
        assertEquals(ServerRequest.Status.OK, cmd.getStatus());
    }
    
    private LogoutRequestCommand hasAccount(String cookie)
    {
        LogoutRequestCommand command = new LogoutRequestCommand(getInstrumentation().getTargetContext(), getMailboxContext(), cookie);
        command.execute();
        return command;
    }
}
