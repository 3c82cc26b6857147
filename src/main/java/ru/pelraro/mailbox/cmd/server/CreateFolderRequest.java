/*
 * Creates a new folder through the api/v1/folders/add endpoint and records the id the server
 * assigns to it. The folder name and base params come from FolderRequest. This class adds parent
 * and only_web, puts the auth token in the URL and reads the new id from the reply.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;

public class CreateFolderRequest extends FolderRequest {

    public CreateFolderRequest(Context context, MailboxContext mailboxContext, String folderName) {
        // The folder id starts at -1 and stays -1 unless handleResult reads an id;
        // CreateFolderAuthTest checks that it changed.
        super(context, mailboxContext, -1L, folderName);
    }

    @Override
    protected void handleResult(Response response) {
        try {
            String body = response.getText();
            JSONObject jsonObject = new JSONObject(body);
            JSONArray newFolderIdArray = jsonObject.getJSONArray("body");
            // A reply of {"body":["42"]} makes the first entry parse as a long, so the folder id
            // becomes 42. An empty body array leaves it at -1.
            if (newFolderIdArray.length() > 0) {
                String newFileIdString = newFolderIdArray.getString(0);
                setFolderId(Long.parseLong(newFileIdString));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            setStatus(ServerRequest.Status.ERROR);
        }
    }

    @Override
    protected JSONObject buildParams() throws JSONException {
        JSONObject jsonObject = super.buildParams();
        jsonObject.put("parent", "-1");
        jsonObject.put("only_web", false);
        return jsonObject;
    }

    @Override
    protected Uri buildUri(Uri.Builder uriBuilder) throws BadSessionException {
        // A null or empty token throws BadSessionException while the URL is built, before any
        // request is sent.
        String authToken = fetchAuthToken();
        if (TextUtils.isEmpty(authToken)) {
            throw new BadSessionException("auth token empty");
        }
        return uriBuilder.appendPath("api")
                .appendPath("v1")
                .appendPath("folders")
                .appendPath("add")
                .appendQueryParameter("token", authToken)
                .build();
    }
}
