/*
 * Sets up EditFilterCommand tests on the mutable test account, signing in through the TORNADO_MPOP
 * strategy instead of the base class's LEGACY one. hasAccount signs in and builds parameters from
 * the account's stored filter entry. It then edits the filter with the given id and expects an OK
 * status and a filter value equal to the stored filter id.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.util.FilterEntry;

public class EditFilterCommandTest extends ServerCommandTestBase {

    @Override
    protected void authorize() {
        final Context context = getInstrumentation().getTargetContext();
        ((ru.pelraro.mailbox.cmd.Command) Authorization.Api.TORNADO_MPOP.getStrategy().createRequest(context, getProfile())).execute();
    }

    @Override
    protected String getLogin() {
        return testAccounts.getMutableAccount().getUserName();
    }

    @Override
    protected String getPassword() {
        return testAccounts.getMutableAccount().getPassword();
    }

    /**
     * Builds parameters with the given sender emails and target folder; the boolean argument is
     * passed to setUnreadOnly.
     */
    public static FilterParameters buildFilter(List<String> emails, long folderId, boolean isDeleteSourceMessage) {
        final FilterParameters.Builder builder = new FilterParameters.Builder();
        builder.setEmails(emails).setMailboxId(folderId).setUnreadOnly(isDeleteSourceMessage);
        return builder.build();
    }

    private void hasAccount(String id) {
        // Signs in first, so the edit request runs with a session.
        authorize();
        FilterEntry filter = testAccounts.getMutableAccount().getSettings();
        List<String> emails = new ArrayList<String>();
        emails.add(filter.getFrom());
        EditFilterCommand command =
                new EditFilterCommand(getInstrumentation().getTargetContext(), getMailboxContext(), buildFilter(emails, filter.getFolderId(), filter.isMarkedAsRead()), id);
        command.execute();
        assertEquals(ServerRequest.Status.OK, command.getStatus());
        assertEquals(filter.getFilterId(), command.buildFilterValue());
    }
}
