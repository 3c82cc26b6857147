/*
 * Caches mail messages by integer id and answers queries by account and folder, taking the current
 * folder and login from the shared MailboxContext. Each change returns the message content Uri for
 * observers. purge trims oversized folders. getOldElements collects the messages beyond the first
 * 20 in any folder holding more than 30, covering the current folder and every other folder met
 * during the scan, and purge removes them by their generated id.
 */
package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Класс реализует кеш для писем с сервера
 * 
 */
public class MailMessageCacheMap extends SimpleCacheImpl<MailMessage, Integer> {

    private final MailboxContext mContext;

    public MailMessageCacheMap(MailboxContext context) {
        mContext = context;
    }

    public Uri put(Integer id, MailMessage value) {
        super.put(id, value);
        // Builds the Uri from the stored message itself; remove below builds it from the current
        // login and the key instead, since only the key is known there.
        return MailMessage.getContentUri(value.getAccountName(), value.getId());
    }

    public Uri remove(Integer id) {
        super.remove(id);
        return MailMessage.getContentUri(mContext.getProfile().getLogin(), id.intValue());
    }

    public Uri clear() {
        super.clear();
        return MailMessage.getContentUri();
    }

    int sizeInCurrentFolder() {
        return sizeInFolder(mContext.getFolderId());
    }

    List<MailMessage> getAll() {
        return getAllInFolder(mContext.getFolderId());
    }

    private List<MailMessage> getAllInFolder(long folderId) {
        // Without a profile the result is an empty list, and no lookup is done.
        return mContext.getProfile() == null ? new ArrayList<MailMessage>() : getElements(new FolderSelectCondition(mContext.getProfile().getLogin(), folderId));
    }

    int sizeInFolder(long folder) {
        return getAllInFolder(folder).size();
    }

    Collection<MailMessage> purge() {
        List<MailMessage> toRemove = getOldElements();
        for (MailMessage m : toRemove) {
            // Removes by getGeneratedId, so that value must be the key the message was stored
            // under.
            remove(m.getGeneratedId());
        }
        return toRemove;
    }
    
    List<MailMessage> getOldElements() {
        List<MailMessage> toRemove = new ArrayList<MailMessage>();
        final Set<Long> folderSet = new HashSet<Long>();
        // The anonymous selector records each folder id it is shown before delegating to the
        // folder check. One pass over the cache thus yields both the current folder's messages and
        // the set of folders present. It needs a profile, because getLogin is called directly.
        final List<MailMessage> all = getElements(new FolderSelectCondition(mContext.getProfile().getLogin(), mContext.getFolderId()) {
            @Override
            public boolean suits(MailMessage value) {
                final long folderId = value.getFolder();
                folderSet.add(folderId);
                return super.suits(value);
            }
        });

        // Example: 35 messages gives indices 20 to 34, so 15 are marked for removal and 20 stay;
        // 30 or fewer marks none. subList is a view, and addAll copies it out.
        toRemove.addAll(all.size() > 30 ? all.subList(20, all.size()) : new ArrayList<MailMessage>());
        // The current folder was already trimmed above, so it is dropped from the set to keep its
        // messages from being listed twice.
        folderSet.remove(mContext.getFolderId());
        for (Long folderId : folderSet) {
            toRemove.addAll(getOldInFolder(folderId));
        }
        return toRemove;
    }

    List<MailMessage> getOldInFolder(long folderId) {
        final List<MailMessage> all = getElements(new FolderSelectCondition(mContext.getProfile().getLogin(), folderId));
        return all.size() > 30 ? all.subList(20, all.size()) : new ArrayList<MailMessage>();
    }
    
    MailMessage get(String id) {
        List<MailMessage> values = getElements(new MailByIdSelection(mContext, id));
        return values.size() > 0 ? values.get(0) : null;
    }

    private static final class MailByIdSelection implements SelectCondition<MailMessage> {

        private final MailboxContext mContext;
        private final String mId;

        public MailByIdSelection(MailboxContext context, String id) {
            mContext = context;
            mId = id;
        }

        @Override
        public boolean suits(MailMessage value) {
            return mContext.getProfile() != null &&
                    value.getAccountName().equalsIgnoreCase(mContext.getProfile().getLogin()) &&
                    value.getId().equals(mId);
        }
    }

    private class FolderSelectCondition implements SelectCondition<MailMessage> {

        private final String account;
        private final long folderId;

        public FolderSelectCondition(String account, long folderId) {
            this.account = account;
            this.folderId = folderId;
        }

        @Override
        public boolean suits(MailMessage value) {
            // Compares the account name case-sensitively with equals, while the id selector above
            // ignores case.
            return value.getAccountName().equals(account) && value.getFolder() == folderId;
        }
    }

    static class FolderCounter {
        final long folder;
        int count = 0;

        public FolderCounter(long folder) {
            this.folder = folder;
        }
    }
}
