/*
 * Three tables are cleared through one helper that matches the account column to the login, then
 * the profile row is deleted by its login id. All steps share one try, so an SQLException stops
 * the remaining deletes and is only printed.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * Deletes what is stored locally for a removed account: its messages, folders, filters and the
 * profile row.
 */
public class RemoveAccountDataCommand extends Command {

    private final Context context;
    private final MailboxProfile profile;

    public RemoveAccountDataCommand(Context context, MailboxProfile profile) {
        this.context = context;
        this.profile = profile;
    }

    @Override
    protected void onExecute() {
        try {
            deleteByAccount(MailContentProvider.getMailsDao(context), MailMessage.COL_NAME_ACCOUNT);
            deleteByAccount(MailContentProvider.getFoldersDao(context), MailBoxFolder.COL_NAME_ACCOUNT);
            deleteByAccount(MailContentProvider.getFilterDao(context), Filter.COL_NAME_ACCOUNT);
            // The profile table is keyed by the login itself, so no column match is needed here.
            MailContentProvider.getAccountDao(context).deleteById(profile.getLogin());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private <T, ID> void deleteByAccount(Dao<T, ID> dao, String column) throws SQLException {
        DeleteBuilder<T, ID> builder = dao.deleteBuilder();
        // SelectArg binds the login as a query parameter instead of putting it into the SQL text.
        builder.where().eq(column, new SelectArg(profile.getLogin()));
        builder.delete();
    }
}
