/*
 * Stores a mailbox profile in the profiles table keyed by login. An existing row keeps its stored
 * order number and is overwritten with the new profile's data. A new profile gets an order number
 * one above that of the last profile in the sorted table and an empty invalid-session collection
 * before it is created. SQL errors are printed and the status is left unchanged.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.EagerForeignCollection;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.MailboxProfile;

@Log.LogConfig(level = Log.Level.D, tag = "UpdateSessionWithProfileCmd")
public class UpdateSessionWithProfileCommand extends StatusCommand {

	private final static Log LOG = Log.forClass(UpdateSessionWithProfileCommand.class);
	private final Dao<MailboxProfile, String> profilesDao;
	private MailboxProfile profile;

	public UpdateSessionWithProfileCommand(MailboxProfile profile,
			Dao<MailboxProfile, String> profilesDao) {
		this.profile = profile;
		this.profilesDao = profilesDao;
	}

	@Override
	protected void onExecute() {
		try {
			List<MailboxProfile> allProfiles = profilesDao.queryForAll();

			// Sorts by MailboxProfile's natural order; the last element after sorting supplies the
			// number used for a new profile.
			Collections.sort(allProfiles);

			MailboxProfile pr = profilesDao.queryForId(profile.getLogin());
			if (pr != null) {// обновляем данные в базе:
				// Keeping the stored order number means an update never moves the profile in the
				// ordering.
				profile.setOrderNumber(pr.getOrderNumber());
				profilesDao.update(profile);
				// From here on the field refers to the row that was read before the update.
				profile = pr;
			} else {
				// With an empty table the new profile keeps whatever order number it already had;
				// e.g. if the last sorted profile has order number 4, the new one gets 5.
				if (allProfiles.size() > 0) {
					// сетим на номер больше чем был макимальным в списке
					int number = allProfiles.get(allProfiles.size() - 1).getOrderNumber();
					profile.setOrderNumber(number + 1);
				}

				// new profile starts with an empty collection of invalid sessions
                profile.setInvalidSessions(new EagerForeignCollection<>(
                        null, null, null, null, null, true));
				// create is used only when no row with this login exists.
				profilesDao.create(profile);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
}
