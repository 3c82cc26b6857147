/*
 * Waits for an account-manager result inside the constructor and turns it into one of three
 * callbacks that subclasses implement. A bundle carrying both an account name and an account type
 * yields onAccountReceived with the name. A missing bundle, a missing key or an authenticator
 * failure yields onError. Cancellation or an I/O failure yields onCanceled.
 */
package ru.pelraro.syncadapter;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import java.io.IOException;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.D, tag = "AccountManagerCallbackHandler")
public abstract class AccountManagerCallbackHandler
{
	private static final Log log = Log.forClass(AccountManagerCallbackHandler.class);

	/**
	 * The callbacks run from this constructor, before any subclass constructor body, so subclass
	 * fields set there are not yet assigned when a callback fires.
	 */
	public AccountManagerCallbackHandler(final AccountManagerFuture<Bundle> future)
	{
		try
		{
			// AccountManagerFuture.getResult blocks until the account operation completes.
			final Bundle bundle = future.getResult();

			if (bundle == null)
			{
				onError();
				return;
			}

			String authAccount = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
			String accountType = bundle.getString(AccountManager.KEY_ACCOUNT_TYPE);

			if (authAccount == null || accountType == null)
			{
				onError();
				return;
			}

			onAccountReceived(authAccount);
		}
		catch (OperationCanceledException e)
		{
			onCanceled();
		}
		catch (AuthenticatorException e)
		{
			onError();
		}
		catch (IOException e)
		{
			onCanceled();
		}
	}

	public abstract void onAccountReceived(String newAccountName);

	public abstract void onCanceled();

	public abstract void onError();
}
