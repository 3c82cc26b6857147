/*
 * Removes the stored password of one mailbox profile by setting it to null on the profile object
 * and writing that object back through the account DAO.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.StatusCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;

public class ClearPasswordRequest extends StatusCommand {

    private static final Log LOG = Log.forClass(ClearPasswordRequest.class);

    private final Context context;
    private final MailboxProfile profile;

    public ClearPasswordRequest(Context context, MailboxProfile profile) {
        this.context = context;
        this.profile = profile;
    }

    @Override
    protected void onExecute() {
        clearPasswordAndUpdate();
        setStatus(ServerRequest.Status.OK);
    }

    private void clearPasswordAndUpdate() {
        profile.setPassword(null);
        final Dao<MailboxProfile, String> accountDao = MailContentProvider.getAccountDao(context);
        try {
            accountDao.update(profile);
        } catch (SQLException ignored) {
            ignored.printStackTrace();
        }
    }
}
