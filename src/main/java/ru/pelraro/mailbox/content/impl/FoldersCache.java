/*
 * Stores mailbox folders by integer id and, after each change, returns the folder content Uri to
 * notify. Every lookup goes through getElements with a selector that keeps only folders whose
 * account name equals the current profile login, ignoring case. Folders of other accounts
 * therefore stay in the cache but are hidden. List results are sorted by the folders' natural
 * order before they are returned.
 */
package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

class FoldersCache extends SimpleCacheImpl<MailBoxFolder, Integer> {

    private final MailboxContext mContext;

    public FoldersCache(MailboxContext context) {
        mContext = context;
    }

    public Uri put(Integer id, MailBoxFolder value) {
        super.put(id, value);
        return UriMapper.getFolderContentUri(mContext.getProfile().getLogin());
    }

    public Uri remove(Integer id) {
        super.remove(id);
        return UriMapper.getFolderContentUri(mContext.getProfile().getLogin());
    }

    public Uri clear() {
        super.clear();
        // Clearing drops the folders of all accounts, so the Uri is the general one without a
        // login.
        return UriMapper.getFolderContentUri();
    }

    List<MailBoxFolder> getAll() {
        List<MailBoxFolder> res = getElements(new FolderSelector(mContext));
        Collections.sort(res);
        return res;
    }

    MailBoxFolder get(long folderId) {
        List<MailBoxFolder> values = getElements(new FolderByIdSelector(mContext, folderId));
        // Returns the first match or null; if ids are duplicated, whichever folder getElements
        // yields first wins.
        return values.size() > 0 ? values.get(0) : null;
    }

    public List<MailBoxFolder> getAllForCollector(long collectorId) {
        List<MailBoxFolder> res = getElements(new FolderByCollectorSelector(mContext, collectorId));
        Collections.sort(res);
        return res;
    }

    private static final class FolderByCollectorSelector implements SelectCondition<MailBoxFolder> {

        final MailboxContext mContext;
        final long id;

        public FolderByCollectorSelector(MailboxContext context, long id) {
            mContext = context;
            this.id = id;
        }

        @Override
        public boolean suits(MailBoxFolder value) {
            // With no profile set nothing matches, and the short-circuit && keeps getLogin from
            // being called on null.
            return mContext.getProfile() != null &&
                    value.getCollectorId() == id &&
                    value.getAccountName().equalsIgnoreCase(mContext.getProfile().getLogin());
        }
    }

    private static final class FolderByIdSelector implements SelectCondition<MailBoxFolder> {

        final MailboxContext mContext;
        final long id;

        public FolderByIdSelector(MailboxContext context, long id) {
            mContext = context;
            this.id = id;
        }

        @Override
        public boolean suits(MailBoxFolder value) {
            // Same guard as above: the null check must come first so the login comparison never
            // runs without a profile.
            return mContext.getProfile() != null &&
                    value.getAccountName().equalsIgnoreCase(mContext.getProfile().getLogin()) &&
                    value.getId().equals(id);
        }
    }

    private static final class FolderSelector implements SelectCondition<MailBoxFolder> {

        final MailboxContext mContext;

        public FolderSelector(MailboxContext context) {
            mContext = context;
        }

        @Override
        public boolean suits(MailBoxFolder value) {
            return mContext.getProfile() != null &&
                    value.getAccountName().equalsIgnoreCase(mContext.getProfile().getLogin());
        }
    }
}
