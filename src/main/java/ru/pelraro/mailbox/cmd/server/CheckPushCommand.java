/*
 * Asks the push service whether the device's GCM registration token is known to the server. The
 * URL comes from the "push" server settings, with default scheme and host resources, and the token
 * is sent as a query parameter under ss/check_push_token. Both the auth parameters and connection
 * authorization are turned off. runRequest parses the JSON reply into tokenExists, which callers
 * read through isTokenExists after execution.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.google.android.gcm.GCMRegistrar;
import com.my.mail.R;

import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.ServerRequest;

@Log.LogConfig(tag = "CheckPushCommand", level = Log.Level.D)
public class CheckPushCommand extends ServerCommandBase
{
	private static final Log LOG = Log.forClass(CheckPushCommand.class);

	/**
	 * Starts false and becomes true only when a reply with token_exists equal to 1 is parsed; any
	 * other integer sets it false.
	 */
	private boolean tokenExists;

	public CheckPushCommand(Context context)
	{
		super(context, null, new ServerUrlBuilder(context, "push", R.string.push_default_scheme, R.string.push_default_host));
	}

	@Override
	protected void handleResult(Response response)
	{
	}

	@Override
	protected void runRequest(Response response)
	{
		try
		{
			response.decodeBody();
			final String responseString = response.getText();
			final JSONObject responseObject = new JSONObject(responseString);
			// Example: {"token_exists":1} gives true and {"token_exists":0} gives false; a missing
			// key throws JSONException.
			tokenExists = responseObject.getInt("token_exists") == 1;
		}
		catch(JSONException e)
		{
			// Malformed or incomplete JSON marks the command ERROR instead of throwing, and
			// tokenExists keeps its earlier value.
			setStatus(ServerRequest.Status.ERROR);
			e.printStackTrace();
		}
	}

	@Override
	protected boolean shouldAddAuthParams()
	{
		return false;
	}

	@Override
	protected void authorizeConnection(URLConnection connection) throws BadSessionException
	{
	}

	public boolean isTokenExists()
	{
		return tokenExists;
	}

	@Override
	protected Uri buildUri(Uri.Builder builder) throws BadSessionException
	{
		// GCMRegistrar.getRegistrationId returns an empty string when the device is not
		// registered, so the query then carries an empty token.
		builder.appendPath("ss").appendPath("check_push_token").appendQueryParameter("token", GCMRegistrar.getRegistrationId(getContext()));
		return builder.build();
	}
}
