/*
 * Logs out the session for a cookie, passing no mailbox context. Only when the logout was not
 * cancelled and ended with OK does it delete the matching Session row from the local database.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.Session;

public class SessionDeleteCommand extends LogoutRequestCommand
{
    private final Dao<Session, String> sessionDao;

    public SessionDeleteCommand(Context context, String cookie)
    {
        super(context, null, cookie);
        sessionDao = MailContentProvider.getSessionDao(context);
    }

    @Override
    protected void onDone()
    {
        if (!isCancelled() && getStatus() == ServerRequest.Status.OK)
        {
            // The delete is issued with a Session that carries only the cookie value.
            Session session = new Session();
            session.setCookieValue(cookie);
            try
            {
                sessionDao.delete(session);
            }
            catch (SQLException e)
            {
                // SQL failures are printed and swallowed, so the command status stays OK even if
                // the row remains.
                e.printStackTrace();
            }
        }
    }
}
