/*
 * Checks the captcha request command: after authorize() it should end with status OK, and without
 * authorizing it should end with BAD_SESSION; both tests build and run the command through
 * runCaptchaRequest.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.ServerRequest;

public class CaptchaRequestCommandTest extends ServerCommandTestBase
{
	public void testGetCaptchaOk()
	{
		authorize();
		CaptchaRequestCommand captchaCommand = runCaptchaRequest();
		assertEquals(ServerRequest.Status.OK, captchaCommand.getStatus());
	}

	/**
	 * This test does not authorize first, so the session is expected to be bad.
	 */
	public void testGetCaptchaBadSession()
	{
		CaptchaRequestCommand captchaCommand = runCaptchaRequest();
		assertEquals(ServerRequest.Status.BAD_SESSION, captchaCommand.getStatus());
	}

	private CaptchaRequestCommand runCaptchaRequest()
	{
		CaptchaRequestCommand captchaCommand = new CaptchaRequestCommand(getInstrumentation().getTargetContext(),
				getMailboxContext());
		// The command is executed before it is returned, so callers only read getStatus().
		captchaCommand.execute();
		return captchaCommand;
	}
}
