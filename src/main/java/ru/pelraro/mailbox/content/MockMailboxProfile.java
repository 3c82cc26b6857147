/*
 * A test MailboxProfile with a default login and password, the DEFAULT auth type, and an
 * isEmptyPassword that always returns false.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.auth.Authenticator;

public class MockMailboxProfile extends MailboxProfile {

    public MockMailboxProfile() {
        this("test@mail.example", "testPassword");
    }

    public MockMailboxProfile(final String login, final String password) {
        super(login, password);
        setType(Authenticator.Type.DEFAULT);
    }

    @Override
    public boolean isEmptyPassword() {
        return false;
    }
}
