/*
 * Data manager for mocks. It starts with a fixed sample profile and uses a MockPrefetcher placed
 * in the headers prefetch state. Because submitPrefetchRequest is overridden with an empty body,
 * no prefetch requests are sent.
 */
package ru.pelraro.mailbox.content.impl;

import android.app.Application;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.prefetch.ordinary.HeadersPrefetchState;
import ru.pelraro.mailbox.net.RequestArbitor;

public class MockDataManager extends DefaultDataManagerImpl {

    private Prefetcher mPrefetcher;

    MockDataManager(Application context, String userId) throws SQLException {
        super(context, userId);
        final MailboxProfile account = EntityFactory.createProfile("aaa@pelraro.ru", "aaa");
        setAccount(account);
        // Must be assigned before the next line, which reaches the prefetcher only through
        // getPrefetcher returning this field.
        mPrefetcher = new MockPrefetcher(this);
        getPrefetcher().setState(new HeadersPrefetchState(getPrefetcher(), getMailboxContext()), false);
    }

    Prefetcher getPrefetcher() {
        return mPrefetcher;
    }

    // Prefetch requests are not sent in the mock
    @Override
    protected void submitPrefetchRequest(ServerCommand renewCommand, RequestArbitor.CompletionListener listener) {

    }
}
