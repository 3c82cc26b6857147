/*
 * Requests an image from the server at the path cgi-bin/get_save_image, which is appended to the
 * base builder. It answers false from shouldHandleResult, and its handleResult only tries to
 * decode the response body as a bitmap.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.D, tag = "CaptchaRequestCommand")
public class CaptchaRequestCommand extends GzipServerCommand
{
	private static final Log LOG = Log.forClass(CaptchaRequestCommand.class);

	public CaptchaRequestCommand(Context context, MailboxContext mailboxContext)
	{
		super(context, mailboxContext);
	}

	@Override
	protected boolean shouldHandleResult()
	{
		return false;
	}

	@Override
	protected void handleResult(Response response)
	{
		try
		{
			// Any Exception raised while decoding is swallowed, so a malformed body raises nothing
			// from here.
			BitmapFactory.decodeByteArray(response.getBody(), 0, response.getBody().length);
		}
		catch(Exception e)
		{
			// a body that cannot be decoded is ignored
		}
	}

	@Override
	protected Uri buildUri(Uri.Builder builder) throws BadSessionException
	{
        return builder.appendPath("cgi-bin").appendPath("get_save_image").build();
	}
}
