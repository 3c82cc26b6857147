/*
 * Stores, looks up and deletes mailbox Session rows through the ORMLite session DAO from
 * MailContentProvider. Every DAO access is synchronized on the class object, so reads, writes and
 * deletes from different threads run one at a time. SQL errors are printed and swallowed, so a
 * failed write does nothing and a failed read returns null.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;

@Log.LogConfig(level =  Log.Level.D, tag = "MpopCookieHelper")
public class MpopCookieHelper {

	private static final Log LOG = Log.forClass(MpopCookieHelper.class);

	/**
	 * Inserts the session, or updates the row that has the same string id, via createOrUpdate.
	 */
	public static void storeInvalidCookie(Context context, Session session, String cookie) {
		synchronized (MpopCookieHelper.class) {
			try {
				Dao<Session, String> sessionDao = MailContentProvider.getSessionDao(context);
				sessionDao.createOrUpdate(session);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public static Session readCurrentCookie(Context context) {
		// The profile is resolved before the lock is taken. Its login is matched against
		// account_id, and queryForFirst returns the first matching row or null when none matches.
		MailboxProfile mailboxProfile = ((MailApplication) context.getApplicationContext()).getDataManager().getMailboxContext().getProfile();
		synchronized (MpopCookieHelper.class) {
			Session session = null;
			try {
				Dao<Session, String> sessionDao = MailContentProvider.getSessionDao(context);
				QueryBuilder<Session, String> builder = sessionDao.queryBuilder();
				builder.where().eq("account_id", mailboxProfile.getLogin());
				session = builder.queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return session;
		}
	}


	/**
	 * Returns an immutable empty list for any context and login.
	 */
	public static Collection<String> getInvalidCookies(Context context, String login) {
		return Collections.emptyList();
	}

	/**
	 * Wraps the single session in a list so the deletion goes through the batch overload and its
	 * lock.
	 */
	public static void removeCookiesFromStorage(Context context, Session session) {
		List<Session> list = new ArrayList<Session>();
		list.add(session);
		removeCookiesFromStorage(context, list);
	}

	public static void removeCookiesFromStorage(Context context, List<Session> sessions) {
		synchronized (MpopCookieHelper.class) {
			try {
				Dao<Session, String> sessionDao = MailContentProvider.getSessionDao(context);
				new AsyncDbHandler();
				sessionDao.delete(sessions);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
