/*
 * A SimpleCacheImpl of sessions keyed by cookie value; its put, remove and clear return the
 * session content Uri for the changed key, or for all sessions, under a fixed account segment.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;

import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;

public class SessionCache extends SimpleCacheImpl<Session, String> {

    private final MailboxContext mContext;

    public SessionCache(final MailboxContext context) {
        mContext = context;
    }

    @Override
    public Uri put(final String key, final Session data) {
        super.put(key, data);
        return Session.getContentUri("iii", key);
    }

    @Override
    public Uri remove(final String key) {
        super.remove(key);
        return Session.getContentUri("iii", key);
    }

    @Override
    public Uri clear() {
        super.clear();
        return Session.getContentUri("iii");
    }
}
