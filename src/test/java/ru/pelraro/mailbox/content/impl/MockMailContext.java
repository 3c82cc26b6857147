/*
 * Test mailbox context that holds the given profile, with its current folder set to folderId.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.MailboxProfile;

public class MockMailContext extends BaseMailboxContext {

    public MockMailContext(MailboxProfile account, long folderId) {
        super(account);
        setFolder(folderId);
    }
}
