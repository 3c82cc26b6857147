/*
 * Loads messages from a live account into a freshly cleared database, runs a body prefetch over
 * them and counts the stored message bodies. Each test's setUp empties the tables, loads the
 * message list and builds a new prefetch command sharing the same mock mailbox context. The tests
 * cover a full run, a run that switches folder after every subcommand, and a run cancelled midway.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.util.Log;

import java.sql.SQLException;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.CheckNewEmailsCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandTestBase;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.EntityFactory;
import ru.pelraro.mailbox.content.impl.MockMailContext;

public class BodiesPrefetchTest extends ServerCommandTestBase {
    /**
     * The count is the message total of the test account, read once for every test.
     */
    private static final int expectedCount = testAccounts.getCurrentAccount().getMaxConnections();
    private BodiesPrefetch prefetchCommand;
    /**
     * Mock context built from the test account's credentials; the load request and every prefetch
     * command use this same instance, so both act on one mailbox.
     */
    private BaseMailboxContext mailboxContext = new MockMailContext(EntityFactory.createProfile(testAccounts.getCurrentAccount().getUserName(), testAccounts.getCurrentAccount().getPassword()), 0L);

    @Override
    public void setUp() throws Exception {
        super.setUp();
        ((SqliteHelper)MailContentProvider.getDataBaseHelper(getInstrumentation().getTargetContext(), "com.my.mailbox.content")).clearTables();
        // Both tables must start empty so that any content row counted later comes from this
        // test's prefetch alone.
        assertEquals(0, MailContentProvider.getMailsDao(getInstrumentation().getTargetContext()).queryForAll().size());
        assertEquals(0, MailContentProvider.getMailsContentDao(getInstrumentation().getTargetContext()).queryForAll().size());
        prepareMessages();
        // Built only after messages are loaded, so the command runs against the freshly loaded
        // message rows.
        prefetchCommand = new BodiesPrefetch(((MailApplication)getInstrumentation().getTargetContext().getApplicationContext()).getDataManager(), mailboxContext);
    }

    private void prepareMessages() {
        authorize();
        // Loads up to 100 messages so the prefetch has rows with no content.
        ServerCommand.createRequest(getInstrumentation().getTargetContext(), mailboxContext, new CheckNewEmailsCommand(getInstrumentation().getTargetContext(), mailboxContext, true, 0L, 0, 100)).execute();
    }

    public void testPrefetchesAllBodies() throws SQLException {
        prefetchCommand.execute();
        // Each prefetched body is one content row, so the row count equals the number of bodies
        // fetched.
        assertEquals(expectedCount, MailContentProvider.getMailsContentDao(getInstrumentation().getTargetContext()).queryForAll().size());
    }

    public void testPrefetchWithFolderSwitch() throws SQLException {
        prefetchCommand = new BodiesPrefetch(((MailApplication)getInstrumentation().getTargetContext().getApplicationContext()).getDataManager(), mailboxContext) {
            @Override
            protected void onExecuteCommand(Command command) {
                super.onExecuteCommand(command);
                // Switches folder after every subcommand so re-sorting while fetching is
                // exercised.
                setFolderId(3L);
            }
        };
        prefetchCommand.execute();
        assertEquals(expectedCount, MailContentProvider.getMailsContentDao(getInstrumentation().getTargetContext()).queryForAll().size());
    }


    public void testCancelStopsPrefetch() throws SQLException {
        prefetchCommand = new BodiesPrefetch(((MailApplication)getInstrumentation().getTargetContext().getApplicationContext()).getDataManager(), mailboxContext) {
            private int count = 0;

            @Override
            void onBodyPrefetched() {
                Log.d("test", "cancel");
                count++;
                // Cancels after the second body, so exactly two bodies are expected to be stored.
                if(count == 2) {
                    // Reaches the command through the outer field, which at this point refers to
                    // this same anonymous instance, because the field is assigned before execute
                    // runs.
                    BodiesPrefetchTest.this.prefetchCommand.cancel();
                }
                // Calling super after cancel means the cancelled flag is already set when the base
                // class handles this second body.
                super.onBodyPrefetched();
            }
        };
        prefetchCommand.execute();
        assertTrue(prefetchCommand.isCancelled());
        assertEquals(2, MailContentProvider.getMailsContentDao(getInstrumentation().getTargetContext()).queryForAll().size());
    }


    @Override
    public void tearDown() throws Exception {
        // Clears the tables again after the base teardown so no rows carry over into the next
        // test.
        super.tearDown();
        ((SqliteHelper) MailContentProvider.getDataBaseHelper(getInstrumentation().getTargetContext(), "com.my.mailbox.content")).clearTables();
    }
}
