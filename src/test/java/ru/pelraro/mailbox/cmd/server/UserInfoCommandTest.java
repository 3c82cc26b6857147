/*
 * Instrumentation tests for GetProfileCommand, with authorize overridden to run the request
 * created by the TORNADO_MPOP authorization strategy for the test profile. Without authorizing,
 * the command should end in BAD_SESSION. After authorizing, it should end in OK, with the first
 * and last names matched against the account's domain and server fields.
 */
package ru.pelraro.mailbox.cmd.server;

import junit.framework.Assert;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class UserInfoCommandTest extends ServerCommandTestBase
{
    @Override
    protected void authorize()
    {
        // The strategy's request is cast to Command so it can be executed directly.
        Command authorizeCommand = (Command) Authorization.Api.TORNADO_MPOP.getStrategy().createRequest(getInstrumentation().getTargetContext(), getProfile());
        authorizeCommand.execute();
    }

    public void testBadSession()
    {
        GetProfileCommand cmd = new GetProfileCommand(getInstrumentation().getTargetContext(), getMailboxContext());
        cmd.execute();
        Assert.assertEquals(ServerRequest.Status.BAD_SESSION, cmd.getStatus());
    }

    public void testUserInfo()
    {
        authorize();
        GetProfileCommand cmd = new GetProfileCommand(getInstrumentation().getTargetContext(), getMailboxContext());
        cmd.execute();
        Assert.assertEquals(ServerRequest.Status.OK, cmd.getStatus());
        // The test account data is expected to hold the first name in its domain field and the
        // last name in its server field.
        Assert.assertEquals(testAccounts.getCurrentAccount().getDomain(), cmd.getFirstName());
        Assert.assertEquals(testAccounts.getCurrentAccount().getServer(), cmd.getLastName());
    }

}
