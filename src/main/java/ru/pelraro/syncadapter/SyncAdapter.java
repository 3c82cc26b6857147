/*
 * Runs the mail account contact sync when the system requests it. For the account, it builds a
 * mailbox profile whose type comes from account user data, then issues an address book fetch to
 * the server. When the fetch succeeds with contacts, they are merged into the app's own contact
 * rows. If the merge setting is on, they are also pushed into the system address book.
 */
package ru.pelraro.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;

import ru.pelraro.Log;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.AddressBookFetchCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

@Log.LogConfig(level = Log.Level.D, tag = "SyncAdapter")
public class SyncAdapter extends AbstractThreadedSyncAdapter
{
	private final static Log log = Log.forClass(SyncAdapter.class);

	private final Context context;

	public SyncAdapter(final Context context, final boolean autoInitialize)
	{
		super(context, autoInitialize);
		this.context = context;
	}

	@Override
	public void onPerformSync(final Account account, final Bundle extras, final String authority,
			final ContentProviderClient provider, final SyncResult syncResult)
	{
		// Only the account is used; extras, authority, provider and syncResult are not read or
		// updated.
		performSync(account);
	}

	private void performSync(final Account account)
	{
		MailboxProfile profile = new MailboxProfile(account.name, null);
		AccountManager accountManager = AccountManager.get(context);
		final String type = accountManager.getUserData(account, "type");
		// A missing or empty "type" falls back to the default; any other value must name an
		// Authenticator.Type constant or valueOf throws IllegalArgumentException.
		profile.setType(TextUtils.isEmpty(type)
				? Authenticator.Type.getDefault() : Authenticator.Type.valueOf(type));
		BaseMailboxContext baseMailboxContext = new BaseMailboxContext(profile);
		ServerCommand.createRequest(context, baseMailboxContext, new AddressBookFetchCommand(context, baseMailboxContext) {
			@Override
			protected void onDone() {
				super.onDone();
				// Both merges run only for an OK status with a non-null contact list; any other
				// outcome leaves local and system contacts untouched.
				if (getStatus() == ServerRequest.Status.OK && getContacts() != null) {
					// MergeContactsLocal copies the list into its own set, so its clearing after
					// sync leaves getContacts intact for the second merge.
					MergeContactsLocal merge = new MergeContactsLocal(context, account.name, getContacts());
					merge.sync();
					if (BaseSettingsActivity.isMergeLocalContactsEnabled(context)) {
						MergeContactsWithAccounts merge2 = new MergeContactsWithAccounts(context, account, getContacts());
						merge2.mergeContacts();
					}
				}
			}
		}).execute();

	}

}
