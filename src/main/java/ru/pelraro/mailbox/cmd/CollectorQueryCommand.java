package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.Collector;
import ru.pelraro.mailbox.content.MailContentProvider;

public class CollectorQueryCommand extends StatusCommand {
	private final Dao<Collector, Integer> collectorDao;
	private String accountName;

	public CollectorQueryCommand(Context context, String accountName) {
		collectorDao = MailContentProvider.getCollectorDao(context);
		this.accountName = accountName;
	}

	@Override
	protected void onExecute() {
		try {
			// Matches collectors whose account_id column equals the account name. A SQLException
			// is only printed here and does not end this method abnormally.
			collectorDao.queryBuilder().where().eq("account_id", accountName).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
