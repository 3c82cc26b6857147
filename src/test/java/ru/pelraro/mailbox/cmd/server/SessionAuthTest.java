/*
 * Checks how a filter command behaves under different stored credentials for a separate mutable
 * account. authorize is overridden to run the request built by one authorization strategy. Tests
 * then overwrite the stored password or token entries with setAuthToken and expect NO_AUTH or
 * BAD_SESSION. The success case deletes the filter it created, so repeated runs start from the
 * same state.
 */
package ru.pelraro.mailbox.cmd.server;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class SessionAuthTest extends ServerCommandTestBase {

    /**
     * Builds the strategy's request for the current profile and executes it in place of the base
     * class's authorization.
     */
    @Override
    protected void authorize() {
        ((Command) Authorization.Api.TORNADO_MPOP.getStrategy()
                .createRequest(getInstrumentation().getTargetContext(), getProfile()))
                .execute();
    }

    /**
     * Login and password come from the mutable account, so the credentials these tests set belong
     * to that account.
     */
    @Override
    protected String getLogin() {
        return testAccounts.getMutableAccount().getUserName();
    }

    @Override
    protected String getPassword() {
        return testAccounts.getMutableAccount().getPassword();
    }

    public void testAuthTokenLoads() {
        authorize();
        FilterCommandBase mf = new FilterCommandBase(getInstrumentation()
                .getTargetContext(), getMailboxContext(),
                buildFilterParameters());
        mf.execute();

        assertEquals(ServerRequest.Status.OK, mf.getStatus());
        assertFalse(TextUtils.isEmpty(mf.buildFilterValue()));

        // The non-empty filter value checked above is the id passed on for deletion.
        removeFilter(mf.buildFilterValue());
    }

    public void testWrongPassword() {
        authorize();

        // After a valid login, overwrites the entry under this key with a different value, so the
        // next request is expected to be rejected as NO_AUTH.
        setAuthToken(getLogin(), "ru.pelraro", "asdfasdf");

        FilterCommandBase mf = new FilterCommandBase(getInstrumentation()
                .getTargetContext(), getMailboxContext(),
                buildFilterParameters());
        mf.execute();

        assertEquals(ServerRequest.Status.NO_AUTH, mf.getStatus());
    }

    public void testWrongPackage() {
        authorize();

        // Same as above, for the token key.
        setAuthToken(getLogin(), "ru.pelraro.mpop.token", "asdfasdf");

        FilterCommandBase mf = new FilterCommandBase(getInstrumentation()
                .getTargetContext(), getMailboxContext(),
                buildFilterParameters());
        mf.execute();

        assertEquals(ServerRequest.Status.NO_AUTH, mf.getStatus());
    }

    public void testNullPassword() {
        // No authorize call here: with one of the two entries null, the command is expected to
        // report BAD_SESSION rather than NO_AUTH.
        setAuthToken(getLogin(), "ru.pelraro", null);
        setAuthToken(getLogin(), "ru.pelraro.mpop.token", "asdf");

        FilterCommandBase mf = new FilterCommandBase(getInstrumentation()
                .getTargetContext(), getMailboxContext(),
                buildFilterParameters());
        mf.execute();

        assertEquals(ServerRequest.Status.BAD_SESSION, mf.getStatus());
    }

    public void testNullToken() {
        setAuthToken(getLogin(), "ru.pelraro", "daf");
        setAuthToken(getLogin(), "ru.pelraro.mpop.token", null);

        FilterCommandBase mf = new FilterCommandBase(getInstrumentation()
                .getTargetContext(), getMailboxContext(),
                buildFilterParameters());
        mf.execute();

        assertEquals(ServerRequest.Status.BAD_SESSION, mf.getStatus());
    }

    /**
     * Public and static so other tests can reuse it. It uses one email, mailbox id 0, and includes
     * read as well as unread messages.
     */
    public static FilterParameters buildFilterParameters() {
        FilterParameters.Builder parameterBuilder = new FilterParameters.Builder();
        List<String> emails = new ArrayList<String>();
        emails.add("test.user@mail.example");

        parameterBuilder.setEmails(emails).setMailboxId(0L).setUnreadOnly(false);
        return parameterBuilder.build();
    }
    /**
     * Runs only on the success path, so a failed assertion earlier leaves the filter on the
     * server.
     */
    private void removeFilter(String filterId) {
        //clean up filters created
        RemoveFiltersRequest uc = new RemoveFiltersRequest(getInstrumentation()
                .getTargetContext(), getMailboxContext(), filterId);

        uc.execute();
    }
}
