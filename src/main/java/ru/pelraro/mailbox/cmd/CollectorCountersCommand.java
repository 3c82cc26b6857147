/*
 * Totals message and unread counts per collector by summing the counts of every folder whose
 * collector id equals that collector's folder id, then writes both totals onto the collector.
 * Folders are only matched through the collector id that CollectorFolderLinkCommand sets.
 */
package ru.pelraro.mailbox.cmd;

import java.util.List;

import ru.pelraro.mailbox.content.Collector;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class CollectorCountersCommand extends Command {

    private final List<MailBoxFolder> folders;
    private final List<Collector> collectors;

    public CollectorCountersCommand(final List<MailBoxFolder> folders,
            final List<Collector> activeCollectors) {
        this.collectors = activeCollectors;
        this.folders = folders;
    }

    @Override
    protected void onExecute() {
        // With either list null or empty the command does nothing, so collectors keep their
        // earlier counts.
        if (folders == null || collectors == null ||
                folders.size() <= 0 || collectors.size() <= 0) {
            return;
        }

        updateAllCollectors();
    }

    private void updateAllCollectors() {
        for (final Collector collector : collectors) {
            updateCollectorCounters(collector);
        }
    }

    /**
     * A collector with no matching folder gets zero for both counts; e.g. two folders for
     * collector 5 holding 10 (2 unread) and 3 (1 unread) give 13 and 3.
     */
    private void updateCollectorCounters(final Collector collector) {
        int messagesCount = 0;
        int unreadMessagesCount = 0;
        for (MailBoxFolder folder : folders) {
            if (collector.getCollectorFolderId().equals(folder.getCollectorId())) {
                unreadMessagesCount += folder.getUnreadMessagesCount();
                messagesCount += folder.getMessagesCount();
            }
        }
        collector.setMessagesCount(messagesCount);
        collector.setUnreadMessagesCount(unreadMessagesCount);
    }
}
