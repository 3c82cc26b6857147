/*
 * Tests MessagePrefetchCommand with a filter on has_attach. Every prefetched message must report
 * attachments, and the prefetched set must lie within the newest messages of the folders the
 * command reports. setUp points the application's data manager at the test account before each
 * test, and loadFolderMessages rebuilds the expected set directly from the DAO.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.AndroidTestCaseWithTestData;

public class MessagesHaveAttachesTest extends AndroidTestCaseWithTestData {

    private Dao<MailMessage, Integer> mailsDao;
    /**
     * Built from the test data's current account when the instance is constructed, before setUp
     * runs; its login also filters the folder queries.
     */
    private MailboxProfile account = new MailboxProfile(testData.getCurrentAccount().getUserName(), testData.getCurrentAccount().getPassword());
    private CommonDataManager manager;

    @Override
    protected void setUp() throws Exception {
        manager = ((MailApplication) getContext().getApplicationContext()).getDataManager();
        manager.setAccount(account);
        mailsDao = MailContentProvider.getMailsDao(getContext());
    }

    public void testMessagesHaveAttaches() {
        MessagePrefetchCommand cmd = buildQuery();
        cmd.execute();
        // Passes trivially when the prefetch returns no messages.
        List<MailMessage> messages = cmd.messages;
        for(MailMessage message: messages){
            assertTrue(message.hasAttaches());
        }
    }

    @SuppressWarnings("unchecked")
    public void testFolderMessagesAreLoaded() {
        MessagePrefetchCommand cmd = buildQuery();
        cmd.execute();
        // The sets compare through MailMessage's equals and hashCode, and any duplicates in the
        // prefetch list collapse.
        Set<MailMessage> uniqueMessages = new HashSet<MailMessage>(cmd.messages);
        Set<MailMessage> messages = loadFolderMessages(cmd.getFolders());
        assertTrue(messages.containsAll(uniqueMessages));
    }

    private MessagePrefetchCommand buildQuery(){
        return new MessagePrefetchCommand(getContext(), manager.getMailboxContext()) {
            @Override
            protected void applyFilter(Where<MailMessage, Integer> where) {
                try {
                    where.eq("has_attach", Boolean.TRUE);
                } catch (java.sql.SQLException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Set<MailMessage> loadFolderMessages(List<MailBoxFolder> folders) {
        Set<MailMessage> allMessages = new HashSet<MailMessage>();
        for (MailBoxFolder folder: folders){
            QueryBuilder<MailMessage, Integer> builder = mailsDao.queryBuilder();
            try {
                // For each folder, selects this account's rows in descending _id order (false
                // means descending in ORMLite), capped at 20.
                builder.selectColumns("id").limit(20l).orderBy("_id", false).where()
                        .eq("mFolder", folder.getId()).and().eq("account", account.getLogin());
                List<MailMessage> messages = builder.query();
                allMessages.addAll(messages);
                // Checked against the running union, so the test passes only if all folders
                // together hold at most 20 distinct messages.
                assertTrue(allMessages.size() <= 20);
            } catch (SQLException e) {
                // A failing query is printed and that folder adds nothing, which can make the
                // containment check fail.
                e.printStackTrace();
            }
        }
        return allMessages;
    }
}
