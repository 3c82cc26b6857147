/*
 * Uploads a new avatar from a fixed SD card path and expects an OK status. setUp logs in through
 * the TORNADO_MPOP strategy, which this class uses in place of the base authorize, before each
 * test.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.resize.ImageResizeParams;

public class ChangeAvatarCommandTest extends ServerCommandTestBase
{
	/**
	 * An image must already exist at this path on the device; the test does not create it.
	 */
	public static final String PHOTO_PATH = "/mnt/sdcard/photo.png";

	@Override
	public void setUp() throws Exception
	{
		super.setUp();
		authorize();
	}

	@Override
	protected void authorize()
	{
		// The strategy's request is cast to Command and executed without a status check, so a
		// failed login shows up later as a non-OK avatar status.
		Command authCommand = (Command) Authorization.Api.TORNADO_MPOP.getStrategy().createRequest(getInstrumentation().getTargetContext(), getProfile());
		authCommand.execute();
	}

	public void testChangeAvatar()
	{
		Context context = getInstrumentation().getTargetContext();
		ImageResizeParams params = new ImageResizeParams(PHOTO_PATH);
		ChangeAvatarCommand.AvatarCommandParams avatarParams = new ChangeAvatarCommand.AvatarCommandParams(params);
		ChangeAvatarCommand command = new ChangeAvatarCommand(context, getMailboxContext(), avatarParams, null);
		command.execute();

		assertEquals(ServerRequest.Status.OK, command.getStatus());
	}
}
