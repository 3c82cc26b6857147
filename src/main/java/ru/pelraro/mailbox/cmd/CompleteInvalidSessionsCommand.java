package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.SessionDeleteCommand;
import ru.pelraro.mailbox.content.Session;

/**
 * Logs out every stored session whose earlier logout did not go through; each session row is
 * deleted once the server confirms.
 */
public class CompleteInvalidSessionsCommand extends CommandGroup {

    private final Context context;
    private final Dao<Session, String> sessionDao;

    public CompleteInvalidSessionsCommand(Context context, Dao<Session, String> sessionDao) {
        this.context = context;
        this.sessionDao = sessionDao;
    }

    @Override
    protected void onExecute() {
        try {
            // One logout is queued per stored row before super.onExecute runs the queue. A failed
            // query is printed, queues nothing from it, and the group still runs.
            for (Session session : sessionDao.queryForAll()) {
                addCommand(new SessionDeleteCommand(context, session.getCookieValue()));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        super.onExecute();
    }
}
