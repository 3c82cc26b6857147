/*
 * Checks that SendSmsCommand reports the expected server status in two failure cases. Each test
 * builds a contact list and passes it to sendSms, which runs the command and returns it so the
 * test can assert on its status.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.contact.Contact;

/**
 * testBadSession skips authorize(), and testError sends an empty phone list.
 */
public class SendSmsCommandTest extends ServerCommandTestBase {

    /**
     * Replaces the base class's LEGACY authorization with the TORNADO_MPOP strategy for the
     * primary profile; only testError calls it.
     */
    @Override
    protected void authorize() {
        final Context context = getInstrumentation().getTargetContext();
        ((ru.pelraro.mailbox.cmd.Command) Authorization.Api.TORNADO_MPOP.getStrategy().createRequest(context, getProfile())).execute();
    }

    public void testBadSession() {
        List<Contact> contacts = buildContacts();
        SendSmsCommand command = sendSms(contacts);
        assertEquals(ServerRequest.Status.BAD_SESSION, command.getStatus());
    }

    public void testError() {
        authorize();
        SendSmsCommand command = sendSms(new ArrayList<Contact>());
        assertEquals(ServerRequest.Status.ERROR, command.getStatus());
    }

    private List<Contact> buildContacts() {
        return new ArrayList<Contact>() {{
            Contact contact = new Contact();
            // A fixed dummy number; the tests expect the server to reject the request before any
            // SMS is sent.
            contact.setConnectData("1234567890");
            add(contact);
        }};
    }

    private SendSmsCommand sendSms(List<Contact> contacts) {
        // The message text is the invite command's share-my-address template, and the command is
        // executed before it is returned, so callers read the status that execute left.
        SendSmsCommand command =
                new SendSmsCommand(getInstrumentation().getTargetContext(), getMailboxContext(), contacts, InviteLetterCommand.SHARE_MY_ADDRESS_TEMPLATE);
        command.execute();
        return command;
    }
}
