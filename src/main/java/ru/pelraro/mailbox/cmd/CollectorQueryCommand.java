/*
 * Queries the collectors whose account_id column equals a given account name through an ORMLite
 * DAO, reporting failure through the inherited status; read getCollectors after onExecute runs.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.Collector;
import ru.pelraro.mailbox.content.MailContentProvider;

public class CollectorQueryCommand extends StatusCommand {
	private final Dao<Collector, Integer> collectorDao;
	private String accountName;
	private List<Collector> collectors;

	public CollectorQueryCommand(Context context, String accountName) {
		collectorDao = MailContentProvider.getCollectorDao(context);
		this.accountName = accountName;
	}

	@Override
	protected void onExecute() {
		try {
			// On SQLException the field keeps its previous value and the status becomes ERROR.
			collectors = collectorDao.queryBuilder().where().eq("account_id", accountName).query();
		} catch (SQLException e) {
			e.printStackTrace();
			setStatus(Status.ERROR);
		}
	}

	/**
	 * Returns null before a successful query.
	 */
	public List<Collector> getCollectors() {
		return collectors;
	}
}
