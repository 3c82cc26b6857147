/*
 * Sends a logout using the cached auth token for the profile's account. In onDone, it rewrites
 * that profile's Session row unless the response status looks successful and the network is
 * available. peekAuthToken returns null when no token is cached, and that null becomes the cookie.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.util.MiscUtils;

public class SessionUpdateCommand extends LogoutRequestCommand
{
    /**
     * Both status constants are compared with the leading digit of the HTTP status, so any 3xx or
     * 2xx code matches.
     */
    private static final String SESSION_STATUS_REDIRECT = "3";
    private static final String SESSION_STATUS_OK = "2";
    private static final Log LOG = Log.forClass(SessionUpdateCommand.class);
    private final Dao<Session, String> sessionDao;
    private final MailboxProfile profile;

    public SessionUpdateCommand(Context context, MailboxProfile profile)
    {
        super(context, null, AccountManager.get(context).peekAuthToken(
                new Account(profile.getLogin(), "com.my.mail"), "ru.pelraro"));
        sessionDao = MailContentProvider.getSessionDao(context);
        this.profile = profile;
    }

    @Override
    protected void onDone()
    {
        // When no response was stored, the session row is always updated.
        if(handleBadSession() == null)
        {
            executeWithRetries();
        }
        else
        {
            final String statusCode = String.valueOf(handleBadSession().getStatusCode());
            // For example, 200 with the network up skips the update, while 500, or 302 while
            // offline, triggers it.
            if(!(statusCode.startsWith(SESSION_STATUS_REDIRECT) || statusCode.startsWith(SESSION_STATUS_OK)) || !MiscUtils.isNetworkAvailable(getContext()))
            {
                executeWithRetries();
            }
        }
    }

    /**
     * Writes a Session built from the profile and cookie; SQL errors are printed and swallowed.
     */
    private void executeWithRetries()
    {
        Session session = new Session(profile, cookie);
        try
        {
            sessionDao.update(session);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

}
