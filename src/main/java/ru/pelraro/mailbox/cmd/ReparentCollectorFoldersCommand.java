/*
 * Moves every folder below each active collector's folder to the top level and tags it with that
 * collector's id. The walk starts from the collector's own folder id used as a parent id and
 * recurses depth-first into the children of each folder it moves.
 */
package ru.pelraro.mailbox.cmd;

import java.util.List;

import ru.pelraro.mailbox.content.Collector;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class ReparentCollectorFoldersCommand extends Command {

    private final List<MailBoxFolder> folders;
    private final List<Collector> collectors;

    public ReparentCollectorFoldersCommand(final List<MailBoxFolder> folders,
            final List<Collector> activeCollectors) {
        this.collectors = activeCollectors;
        this.folders = folders;
    }

    @Override
    protected void onExecute() {
        // Null or empty lists leave folders unchanged.
        if (folders == null || collectors == null ||
                folders.size() <= 0 || collectors.size() <= 0) {
            return;
        }

        reparentAll();
    }

    private void reparentAll() {
        for (final Collector collector : collectors) {
            reparentChildren(collector.getCollectorFolderId());
        }
    }

    private void reparentChildren(final long collectorId) {
        reparentChildren(collectorId, collectorId);
    }

    /**
     * e.g. collector 7 with folder 10 (parent 7) and folder 11 (parent 10): folder 10 gets
     * collector 7 and parent 0, then the recursive call with parent 10 does the same to folder 11.
     */
    private void reparentChildren(final long collectorId, final long parentId) {
        for (MailBoxFolder folder : folders) {
            if (folder.getParentId() == parentId) {
                folder.setCollectorId(collectorId);
                // The parent id is cleared before recursing; the recursion follows the child's own
                // id, so the cleared parent does not affect the walk.
                folder.setParentId(0L);
                reparentChildren(collectorId, folder.getId());
            }
        }
    }
}
