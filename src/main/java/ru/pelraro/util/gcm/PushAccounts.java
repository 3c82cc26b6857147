/*
 * Builds one RegistrationRequest per mailbox profile. Each request carries the enabled flag, the
 * profile login, the auth token cached in AccountManager for that login, and the shared
 * registration id.
 */
package ru.pelraro.util.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.content.MailboxProfile;

public class PushAccounts {

	private final RegistrationRequest[] entries;
	private final boolean allValid;

	public PushAccounts(Context ctx, boolean enabled, String regId, List<MailboxProfile> accounts) {
		entries = new RegistrationRequest[accounts.size()];
		AccountManager am = AccountManager.get(ctx);
		boolean allValid = true;
		for (int i = 0; i < accounts.size(); i++) {
			Account account = new Account(accounts.get(i).getLogin(), "com.my.mail");
			// peekAuthToken only reads a cached token and returns null instead of prompting when
			// none is stored.
			String xMraPolicy = am.peekAuthToken(account, "ru.pelraro");
			entries[i] = new RegistrationRequest(ctx, enabled, accounts.get(i).getLogin(), xMraPolicy, regId);
			// regId is the same on every pass, so allValid ends false exactly when regId is empty
			// and there is at least one profile.
			if (TextUtils.isEmpty(regId)) {
				allValid = false;
			}
		}
		this.allValid = allValid;
	}

	@Override
	public String toString() {
		return Arrays.toString(entries);
	}

	public boolean isAllValid() {
		return allValid;
	}
}
