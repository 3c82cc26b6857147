/*
 * Tests EditUserNameCommand against the server, using a TORNADO_MPOP login in place of the base
 * authorize. One case skips login and expects BAD_SESSION. Another sets a name, reads it back
 * through GetProfileCommand and then writes the old values back. The last sends an empty name,
 * expects ERROR and checks that the profile is unchanged.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class EditUserNameCommandTest extends ServerCommandTestBase {

	@Override
	protected void authorize()
	{
		Command authCommand = (Command) Authorization.Api.TORNADO_MPOP.getStrategy().createRequest(getInstrumentation().getTargetContext(), getProfile());
		authCommand.execute();
	}

	public void testEditNameBadSession()
	{
		// No authorize call comes first, so the command runs without a session.
		EditUserNameCommand editCommand = new EditUserNameCommand(getInstrumentation().getTargetContext(), getMailboxContext(), "1", "2");
		editCommand.execute();

		assertEquals(ServerRequest.Status.BAD_SESSION, editCommand.getStatus());
	}

	public void testEditName()
	{
		authorize();

		// The old values are read from the account's domain and server fields and written back at
		// the end; the status of that final write is not asserted.
		String firstName = testAccounts.getCurrentAccount().getDomain();
		String secondName = testAccounts.getCurrentAccount().getServer();

		EditUserNameCommand editCommand = runEditName("abc123", "lastAbc123");
		assertEquals(ServerRequest.Status.OK, editCommand.getStatus());

		GetProfileCommand profileCommand = runProfileRequest();

		assertEquals("abc123", profileCommand.getFirstName());
		assertEquals("lastAbc123", profileCommand.getLastName());

		//back old name
		runEditName(firstName, secondName);
	}

	public void testEditEmptyName()
	{
		authorize();

		String oldFirstName = testAccounts.getCurrentAccount().getDomain();
		String oldSecondName = testAccounts.getCurrentAccount().getServer();

		// With ("", null) the command sends an empty name object and an empty sign string, and
		// ERROR is expected.
		EditUserNameCommand firstEditCommand = runEditName("", null);
		assertEquals(ServerRequest.Status.ERROR, firstEditCommand.getStatus());

		GetProfileCommand profileCommand = runProfileRequest();

		assertEquals(oldFirstName, profileCommand.getFirstName());
		assertEquals(oldSecondName, profileCommand.getLastName());
	}

	private EditUserNameCommand runEditName(String firstName, String lastName) {
		EditUserNameCommand editCommand = new EditUserNameCommand(getInstrumentation().getTargetContext(), getMailboxContext(), firstName, lastName);
		editCommand.execute();
		return editCommand;
	}

	/**
	 * Fails the calling test unless the profile load reports OK.
	 */
	private GetProfileCommand runProfileRequest() {
		GetProfileCommand profileCommand = new GetProfileCommand(getInstrumentation().getTargetContext(), getMailboxContext());
		profileCommand.execute();
		assertEquals(ServerRequest.Status.OK, profileCommand.getStatus());
		return profileCommand;
	}
}
