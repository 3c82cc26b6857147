/*
 * Ties each active collector to the folder whose id equals the collector's folder id, giving that
 * folder a fixed name and the collector's id. Collectors with no such folder are removed from the
 * caller's list, so later commands working on the same list only see linked collectors.
 */
package ru.pelraro.mailbox.cmd;

import java.util.Iterator;
import java.util.List;

import ru.pelraro.mailbox.content.Collector;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class CollectorFolderLinkCommand extends Command {

	private final List<MailBoxFolder> folders;
	private final List<Collector> collectors;

	public CollectorFolderLinkCommand(final List<MailBoxFolder> folders, final List<Collector> activeCollectors) {
		this.collectors = activeCollectors;
		this.folders = folders;
	}

	@Override
	protected void onExecute() {
		// Null or empty lists leave both lists untouched.
		if (folders == null || collectors == null || folders.size() <= 0 || collectors.size() <= 0) {
			return;
		}

		// foreach collector search folder where to go
		linkCollectorsToFolders();
	}

	private void linkCollectorsToFolders() {
		// An explicit iterator is used so unmatched collectors can be removed during the loop
		// without a ConcurrentModificationException.
		for (final Iterator<Collector> iterator = collectors.iterator(); iterator.hasNext();) {
			final Collector collector = iterator.next();
			final int foldersIndex = findFolderIndex(collector.getCollectorFolderId());
			if (foldersIndex != -1) {
				// link collector to folder
				MailBoxFolder folder = folders.get(foldersIndex);
				// The fixed name overrides whatever name the folder had before.
				folder.setName("\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0435");
				folder.setCollectorId(collector.getCollectorFolderId());
			} else {
				// hide collectors with nowhere to go
				iterator.remove();
			}
		}
	}

	/**
	 * Linear scan returning the first folder whose id equals cfId, or -1 when none does.
	 */
	private int findFolderIndex(final Long cfId) {
		int i = 0;
		for (i = 0; i < folders.size(); i++) {
			final MailBoxFolder folder = folders.get(i);
			if (folder.getId().equals(cfId)) {
				return i;
			}
		}

		return -1;
	}
}
