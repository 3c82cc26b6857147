/*
 * Checks that the current mailbox profile may be used, throwing AuthAccessException when the
 * profile is missing, reports itself invalid, or its login's system account is flagged as
 * unauthorized in AccountManager user data.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AuthAccess extends ContextualAccess {

	private AccountManager mAccountManager;

	public AuthAccess(Context context, MailboxContext mailbox) {
		super(mailbox);
		// The mailbox context goes to the superclass, where checkAccess reads the profile; the
		// AccountManager comes from the given context.
		mAccountManager = AccountManager.get(context);
	}

	@Override
	public void checkAccess() throws AuthAccessException {
		MailboxProfile profile = getMailboxContext().getProfile();
		if (profile == null) {
			throw new AuthAccessException("profile is null");
		} else if (!profile.isValid()) {
			throw new AuthAccessException("profile invalid: login " + profile.getLogin());
		} else {
			Account account = new Account(profile.getLogin(), "com.my.mail");
            // getUserData gives null when the flag is absent, so only an exact match with the
            // marker value fails the check.
            String unauthorized = mAccountManager.getUserData(account, "key_unauthorized");
            if (("value_unauthorized".equals(unauthorized))) {
                throw new AuthAccessException("profile " + profile.getLogin() + " is unauthorized");
            }
		}
	}

	public static class AuthAccessException extends AccessibilityException {
		private static final long serialVersionUID = 5862038210848064675L;

		public AuthAccessException() {
		}

		public AuthAccessException(String message, Throwable cause) {
			super(message, cause);
		}

		public AuthAccessException(String message) {
			super(message);
		}

		public AuthAccessException(Throwable cause) {
			super(cause);
		}

	}

}
