/*
 * Keeps mail filters keyed by integer id on top of SimpleCacheImpl, and for each change returns
 * the content Uri that observers should hear about. Put and remove return the filter Uri for the
 * current profile's login, while clear returns the general filter Uri. getAll filters by an
 * optional account name set beforehand with setAccountName.
 */
package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

import java.util.List;

import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailboxContext;

public class FiltersCache extends SimpleCacheImpl<Filter, Integer> {

    private final MailboxContext mContext;
    private String mAccountName;

    public FiltersCache(MailboxContext context) {
        mContext = context;
    }

    public void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    @Override
    public Uri put(Integer id, Filter value) {
        super.put(id, value);
        // Needs a profile in the context, because getLogin is called on it to build the
        // account-specific Uri.
        return UriMapper.getFilterContentUri(mContext.getProfile().getLogin());
    }

    @Override
    public Uri remove(Integer id) {
        super.remove(id);
        return UriMapper.getFilterContentUri(mContext.getProfile().getLogin());
    }

    @Override
    public Uri clear() {
        super.clear();
        return UriMapper.getFilterContentUri();
    }

    List<Filter> getAll() {
        return getElements(new FilterSelector(mContext, mAccountName));
    }

    private static final class FilterSelector implements SelectCondition<Filter> {

        final MailboxContext mContext;
        private final String mAccountName;

        public FilterSelector(MailboxContext context, String accountName) {
            mContext = context;
            mAccountName = accountName;
        }

        @Override
        public boolean suits(Filter value) {
            // Rejects every filter while no profile is set. With mAccountName null every filter
            // passes; otherwise account names are compared ignoring case.
            return mContext.getProfile() != null && (mAccountName == null || value.getAccountName().equalsIgnoreCase(mAccountName));
        }
    }
}
