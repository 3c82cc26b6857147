/*
 * Sends the user's first and last name to the api/v1/user/edit endpoint, authorized through
 * TORNADO_MPOP, entirely as query parameters. buildUri puts the non-empty name parts into a name
 * JSON object. It also joins them into one display string, which serves as both the sign and the
 * name of a single active signature entry, and it adds the profile login as email. handleResult
 * does nothing, so the outcome shows only in the command status.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

@Authorization(api = Authorization.Api.TORNADO_MPOP)
public class EditUserNameCommand extends GzipServerCommand {

	private String firstName;

	private String lastName;

	public EditUserNameCommand(Context context, MailboxContext mailboxContext, String firstName, String lastName) {
		super(context, mailboxContext);
		this.firstName = firstName;
		this.lastName = lastName;
	}

	@Override
	protected void handleResult(Response response)
	{

	}

	@Override
	protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
		JSONObject nameObj = new JSONObject();
		JSONArray signJsonArray = new JSONArray();
		JSONObject signJsonObj = new JSONObject();

		try{

			// Empty or null parts are left out, so ("", null) yields {} for the name and an empty
			// display string.
			if (!TextUtils.isEmpty(firstName)) {
				nameObj.put("first", firstName);
			}
			if (!TextUtils.isEmpty(lastName)) {
				nameObj.put("last", lastName);
			}

			// Example: first "Ann" with last null gives "Ann"; with both set it gives "Ann Lee".
			String bathSession = buildFullName();

			signJsonObj.put("sign", bathSession);
			signJsonObj.put("name", bathSession);
			signJsonObj.put("active", true);

			signJsonArray.put(signJsonObj);

		}catch (JSONException e){
			// A JSONException is only printed; the URI is still built from whatever was put before
			// the failure.
			e.printStackTrace();
		}
		builder.appendPath("api").appendPath("v1").appendPath("user").appendPath("edit");
		// getProfile() is dereferenced directly, so the mailbox context must hold a profile.
		builder.appendQueryParameter("email", getMailboxContext().getProfile().getLogin());
		builder.appendQueryParameter("name", nameObj.toString());
		builder.appendQueryParameter("signs", signJsonArray.toString());
		return builder.build();
	}

	/**
	 * Joins the non-empty parts with a single space, first name before last name.
	 */
	private String buildFullName() {
		List<String> nameList = new ArrayList<String>();
		if (!TextUtils.isEmpty(firstName)) {
			nameList.add(firstName);
		}
		if (!TextUtils.isEmpty(lastName)) {
			nameList.add(lastName);
		}

		return TextUtils.join(" ", nameList);
	}
}
