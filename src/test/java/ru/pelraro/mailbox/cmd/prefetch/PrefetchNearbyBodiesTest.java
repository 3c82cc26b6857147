/*
 * Checks that NeighborBodiesPrefetch stores the bodies of the messages on either side of an opened
 * message. setUp switches the application's shared data manager to a default-type profile built
 * from the test account's credentials, then clears the database cache. The test fetches the
 * headers of folder 0 and opens one of up to 20 stored messages at random. It confirms that no
 * content row exists for that message's next or previous id, runs the prefetch, and then expects
 * exactly the neighbour ids that are not "0" among the stored content rows. Because the pick is
 * random, each run may exercise a different message.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.CheckNewEmailsCommand;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandTestBase;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

@Log.LogConfig(level = Log.Level.V, tag = "PrefetchNearbyBodiesTest")
public class PrefetchNearbyBodiesTest extends ServerCommandTestBase {

	private Dao<MailMessage, Integer> mailsDao;
	private CommonDataManager dataManager;
	private static final Log log = Log
			.forClass(PrefetchNearbyBodiesTest.class);
	/**
	 * Built in the constructor from the account's user name and password; its type is set in
	 * setUp, before it is passed to the data manager.
	 */
	private MailboxProfile profile2;

	public PrefetchNearbyBodiesTest() {
		super();
		profile2 = new MailboxProfile(
				testAccounts.getCurrentAccount().getUserName(),
				testAccounts.getCurrentAccount().getPassword());
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		dataManager = ((MailApplication) getInstrumentation()
				.getTargetContext().getApplicationContext()).getDataManager();
		profile2.setType(Authenticator.Type.DEFAULT);
		// The account must be set before getMailboxContext is used by the commands below, so that
		// they act for profile2.
		dataManager.setAccount(profile2);
		mailsDao = MailContentProvider.getMailsDao(getInstrumentation()
				.getTargetContext());
		clearDbCache();
	}

	private void clearDbCache() {
		((SqliteHelper) MailContentProvider.getDataBaseHelper(getInstrumentation()
				.getTargetContext(), "com.my.mailbox.content"))
				.clearCache();
	}

	public void testNearbyBodiesPrefetch() throws AccessibilityException {
		// Folder 0 headers are loaded first so there are messages to pick from.
		prefetchFolderHeaders(0);
		MailMessageContent mailMessageContent = loadRandomBody(queryFolderMessages(0));
		// Before the prefetch no neighbour content may be stored; the cache cleared in setUp makes
		// sure of this.
		assertTrue(queryNeighbors(mailMessageContent).size() == 0);
		prefetchBodies(mailMessageContent);
		List<MailMessageContent> neighbors = queryNeighbors(mailMessageContent);
		Set<String> expected = collectNeighborIds(mailMessageContent);
		// Both neighbours must be stored, and nothing else that matches either id.
		assertTrue(expected.size() == neighbors.size());
		for (MailMessageContent nextPrev : neighbors) {
			// Together with the size check this proves the stored rows and the expected ids are
			// the same set.
			assertTrue(expected.contains(nextPrev.getId()));
		}
	}

	private Set<String> collectNeighborIds(MailMessageContent mailMessageContent) {
		Set<String> expected = new HashSet<String>();
		// Throws when the content lacks neighbour ids, because null is not checked here.
		if (!mailMessageContent.getNextMessageId().equals("0")) {
			expected.add(mailMessageContent.getNextMessageId());
		}
		if (!mailMessageContent.getPrevMessageId().equals("0")) {
			expected.add(mailMessageContent.getPrevMessageId());
		}
		return expected;
	}

	private void prefetchFolderHeaders(final long folderId) {
		// The anonymous subclass only calls super.onDone, so it behaves exactly like the base
		// command.
		CheckNewEmailsCommand checkEmail = new CheckNewEmailsCommand(
				getInstrumentation().getTargetContext(),
				dataManager.getMailboxContext(), true, folderId,
				0, 60) {
			@Override
			protected void onDone() {
				super.onDone();
			}
		};
		checkEmail.execute();
	}

	private MailMessageContent loadRandomBody(
			List<MailMessage> prefetchedMessages) {
		Random generator = new Random();
		// Throws if the folder query returned no messages.
		MailMessage random = prefetchedMessages.get(generator
				.nextInt(prefetchedMessages.size()));
		GetMailMessageCommand mailCommand = new GetMailMessageCommand(
				dataManager, dataManager.getMailboxContext(), random.getId(), false);
		mailCommand.execute();
		// The returned content supplies the next and previous ids that every later check in the
		// test depends on.
		return mailCommand.getContent();
	}

	private List<MailMessage> queryFolderMessages(long folderId) {
		List<MailMessage> messages = new ArrayList<MailMessage>();
		QueryBuilder<MailMessage, Integer> messagesBuilder = mailsDao
				.queryBuilder();
		try {
			// Filters on both the folder and the account login, so rows stored for other accounts
			// in the same folder are not picked.
			messagesBuilder
					.where()
					.eq("mFolder", folderId)
					.and()
					.eq("account",
							profile2.getLogin());
			messagesBuilder
					.limit(Long.valueOf(20L));
			// If the query fails, the list stays empty and loadRandomBody then throws when picking
			// an index.
			messages.addAll(messagesBuilder.query());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return messages;

	}

	private void prefetchBodies(MailMessageContent mailMessageContent) {
		// The prefetch is keyed only by the opened message's id; it finds the neighbours itself.
		new NeighborBodiesPrefetch(dataManager, dataManager.getMailboxContext(),
				mailMessageContent.getId()).execute();
	}

	private List<MailMessageContent> queryNeighbors(
			MailMessageContent mailMessageContent) {
		List<MailMessageContent> result = new ArrayList<MailMessageContent>();
		Dao<MailMessageContent, Integer> mailMessageContentDao = MailContentProvider
				.getMailsContentDao(getInstrumentation().getTargetContext());
		QueryBuilder<MailMessageContent, Integer> mailContentBuilder = mailMessageContentDao
				.queryBuilder();
		try {
			// The OR matches rows for either neighbour id, so one query returns both neighbours if
			// they are stored.
			mailContentBuilder
					.where()
					.eq("_id",
							mailMessageContent.getNextMessageId())
					.or()
					.eq("_id",
							mailMessageContent.getPrevMessageId());
			result.addAll(mailContentBuilder.query());

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

}
