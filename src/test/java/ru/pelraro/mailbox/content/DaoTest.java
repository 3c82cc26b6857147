/*
 * Checks the ORMLite mapping between a profile and its sessions against the provider's database
 * helper. setUp empties the tables and then stores one profile and one session tied to it. The
 * test stores a second session for the same profile, reloads the profile, and expects its
 * invalid-session collection to hold one element.
 */
package ru.pelraro.mailbox.content;

import android.test.AndroidTestCase;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;

import java.util.ArrayList;
import java.util.List;

public class DaoTest extends AndroidTestCase {

    Dao<MailboxProfile, String> mProfileDao;
    Dao<Session, String> mSessionDao;

    @Override
    protected void setUp() throws Exception {
        SqliteHelper databaseHelper =
        (SqliteHelper) MailContentProvider.getDataBaseHelper(getContext(), "com.my.mailbox.content");
        // Emptying every table first lets each test start from the same two rows.
        databaseHelper.clearTables();

        mProfileDao = databaseHelper.getDao(MailboxProfile.class);
        mSessionDao = databaseHelper.getDao(Session.class);

        MailboxProfile mailboxProfile = new MailboxProfile("tester@demo.example", "qwerty");
        Session session = new Session(mailboxProfile, "12124124124124124125");
        // The profile is stored before the session, because the session row refers to it.
        mProfileDao.createOrUpdate(mailboxProfile);
        mSessionDao.createOrUpdate(session);
    }

    public void testStoreInvalidSession() throws Exception {
        MailboxProfile profile = mProfileDao.queryForId("tester@demo.example");

        ForeignCollection<Session> sessions = profile.getInvalidSessions();
        List<Session> allSessions = mSessionDao.queryForAll();
        Log.d(getName(), "size = " + allSessions.size());

        if (sessions == null) {
            new ArrayList<Session>();
        }
        Session invalidSession2 = new Session(profile, "12124124124124124124");
        mSessionDao.createOrUpdate(invalidSession2);
        // Reloading the profile makes its foreign collection reflect the session that was just
        // created.
        profile = mProfileDao.queryForId("tester@demo.example");
        assertEquals(1, profile.getInvalidSessions().size());
    }
}
