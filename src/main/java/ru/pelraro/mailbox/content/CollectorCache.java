/*
 * Keeps Collector objects in memory under int keys, tied to one MailboxContext. Each put, remove
 * or clear returns a content URI under the context's current profile login that names the affected
 * row or the whole collection. getForAccount selects the cached collectors whose profile login
 * matches a given account.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;

import java.util.List;

import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;

public class CollectorCache extends SimpleCacheImpl<Collector, Integer> {

    private final MailboxContext mContext;

    public CollectorCache(MailboxContext context) {
        mContext = context;
    }

    @Override
    public Uri put(Integer id, Collector element) {
        super.put(id, element);
        // The last URI segment is the int key, not an email: key 7 under login "a" gives
        // base/a/collector/7.
        return Collector.getContentUri(mContext.getProfile().getLogin(), id.toString());
    }

    @Override
    public Uri remove(Integer id) {
        super.remove(id);
        return Collector.getContentUri(mContext.getProfile().getLogin(), id.toString());
    }

    @Override
    public Uri clear() {
        super.clear();
        // Returns the list URI for the context's current login.
        return Collector.getContentUri(mContext.getProfile().getLogin());
    }

    public List<Collector> getForAccount(String accountName) {
        return getElements(new AccountSelector(mContext, accountName));
    }

    /**
     * Matches collectors whose profile login equals the account, ignoring case; a collector with
     * no profile never matches.
     */
    private static final class AccountSelector implements SimpleCacheImpl.SelectCondition<Collector> {

        final MailboxContext mContext;

        String mAccount;

        public AccountSelector(MailboxContext context, String account) {
            mContext = context;
            mAccount = account;
        }

        @Override
        public boolean suits(Collector element) {
            if (element.getMailboxProfile() == null) {
                return false;
            }
            return element.getMailboxProfile().getLogin().equalsIgnoreCase(mAccount);
        }
    }
}
