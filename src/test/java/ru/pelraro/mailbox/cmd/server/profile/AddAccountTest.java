/*
 * Checks that UpdateSessionWithProfileCommand writes a profile through the account DAO, then that
 * a second profile is stored under its order number.
 */
package ru.pelraro.mailbox.cmd.server.profile;

import java.util.List;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import ru.pelraro.mailbox.cmd.UpdateSessionWithProfileCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandTestBase;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;

public class AddAccountTest extends ServerCommandTestBase {
	public void testAddProfile() throws Exception {
		authorize();
		MailboxProfile profile = getProfile();
		Dao<MailboxProfile, String> accountDao = MailContentProvider.getAccountDao(getInstrumentation().getTargetContext());
		MailContentProvider.getSessionDao(getInstrumentation().getTargetContext());
		UpdateSessionWithProfileCommand command = new UpdateSessionWithProfileCommand(profile, accountDao);
		command.execute();
		List<MailboxProfile> items = accountDao.queryForAll();
		// contains compares with MailboxProfile.equals, so the stored row must equal the in-memory
		// profile.
		if (!items.contains(profile)) {
			fail("Profile not in DB");
		}
		
		MailboxProfile profile2 = getProfile();
		command = new UpdateSessionWithProfileCommand(profile2, accountDao);
		command.execute();
		QueryBuilder<MailboxProfile, String> builder = accountDao.queryBuilder();
		// Looks the second profile up by the order_number column rather than by its key.
		builder.where().eq("order_number", profile2.getOrderNumber());
		items = accountDao.query(builder.prepare());
		// An empty result throws here, erroring the test; otherwise only the first match is
		// compared.
		assertEquals(items.get(0), profile2);
	}
}
