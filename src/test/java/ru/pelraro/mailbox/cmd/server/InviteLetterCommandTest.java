/*
 * Checks how InviteLetterCommand reports failures against the live server, signing in through
 * TORNADO_MPOP. Without a sign-in, a one-contact invite must end in BAD_SESSION. After signing in,
 * an empty contact list must end in ERROR.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.contact.Contact;

public class InviteLetterCommandTest extends ServerCommandTestBase {

    @Override
    protected void authorize() {
        final Context context = getInstrumentation().getTargetContext();
        ((ru.pelraro.mailbox.cmd.Command) Authorization.Api.TORNADO_MPOP.getStrategy().createRequest(context, getProfile())).execute();
    }
    public void testBadSession() {
        List<Contact> contacts = buildContacts();
        InviteLetterCommand command = sendInvite(contacts);
        assertEquals(ServerRequest.Status.BAD_SESSION, command.getStatus());
    }

    public void testError() {
        authorize();
        InviteLetterCommand command = sendInvite(new ArrayList<Contact>());
        assertEquals(ServerRequest.Status.ERROR, command.getStatus());
    }

    /**
     * One contact addressed to the secondary profile's login. The display name never reaches the
     * request, because the command reads only connect data.
     */
    private List<Contact> buildContacts() {
        return new ArrayList<Contact>() {{
            Contact contact = new Contact();
            contact.setConnectData(getSecondaryProfile().getLogin());
            contact.setDisplayName("Ivan Ivanov");
            add(contact);
        }};
    }

    private InviteLetterCommand sendInvite(List<Contact> contacts) {
        InviteLetterCommand inviteLetterCommand =
                new InviteLetterCommand(getInstrumentation().getTargetContext(), getMailboxContext(), contacts);
        inviteLetterCommand.execute();
        return inviteLetterCommand;
    }
}
