/*
 * Tests SendPushSettingsCommand with a one-profile settings list. A registration id with a valid
 * profile should give OK, and an empty id should give ERROR.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.gcm.PushAccounts;

public class SendPushSettingsCommandTest extends ServerCommandTestBase {

    public void testSuccess() {
        final SendPushSettingsCommand command = runCommand("fakeregid", getProfile());
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    public void testWrongPassword() {
        // The account is removed, and the settings carry a profile with a fake password and an
        // empty registration id, while the command itself still receives getProfile().
        removeAccount(getProfile());
        final SendPushSettingsCommand command = runCommand("", new MailboxProfile(getLogin(), "fakepassword"));
        assertEquals(ServerRequest.Status.ERROR, command.getStatus());
    }

    public void testEmptyRegId() {
        final SendPushSettingsCommand command = runCommand("", getProfile());
        assertEquals(ServerRequest.Status.ERROR, command.getStatus());
    }

    private SendPushSettingsCommand runCommand(String regid, MailboxProfile profile) {
        final List<MailboxProfile> profiles = new ArrayList<MailboxProfile>();
        profiles.add(profile);
        // Notifications are always marked as enabled here.
        final PushAccounts settings = new PushAccounts(getInstrumentation().getTargetContext(), true, regid, profiles);
        // The command always receives getProfile(), whichever profile is in the settings list.
        final SendPushSettingsCommand command = new SendPushSettingsCommand(getInstrumentation().getTargetContext(), getProfile(), settings);
        command.execute();
        return command;
    }
}
