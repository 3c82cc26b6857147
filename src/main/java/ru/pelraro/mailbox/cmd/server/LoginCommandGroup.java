/*
 * Bundles two commands into one group, added in a fixed order. The first is built from the profile
 * and the profile DAO, the second from the context and the session DAO.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.CompleteInvalidSessionsCommand;
import ru.pelraro.mailbox.cmd.UpdateSessionWithProfileCommand;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;

public class LoginCommandGroup extends CommandGroup {

    public LoginCommandGroup(Context context, MailboxProfile profile, Dao<Session, String> daoSession, Dao<MailboxProfile, String> dao) {
        addCommand(new UpdateSessionWithProfileCommand(profile, dao));
        addCommand(new CompleteInvalidSessionsCommand(context, daoSession));
    }

}
