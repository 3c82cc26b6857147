/*
 * An EditText preference whose text is read from the default SharedPreferences under its key. When
 * nothing is stored, it falls back to a per-account default subscript. That default is a plain
 * string resource, or, when ChooseAccountActivity reports a pending SMS login for the account, a
 * formatted string built from the account's first name, last name and login in AccountManager user
 * data. The summary shows "not set" while the text equals that default.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.my.mail.R;

import org.holoeverywhere.preference.EditTextPreference;

import ru.pelraro.mailapp.ChooseAccountActivity;

public class AccountSubscriptPreference extends EditTextPreference
{

	/**
	 * Prepended to a given string by prefixedKey to form a preference key.
	 */
	public static final String PREFIX = "subscript-prefix-";
	/**
	 * Only the two-argument constructor sets this field; the XML constructors leave it null, and
	 * that null is then passed as the account to getDefaultSubscript.
	 */
	private String accountName;

	public AccountSubscriptPreference(Context context, String accountName)
	{
		super(context);
		this.accountName = accountName;
	}

	public AccountSubscriptPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AccountSubscriptPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public CharSequence getSummary()
	{
		// When the stored text matches the computed default, the summary shows the not_set string
		// instead of the text.
		return getText().equals(getDefaultSubscript(getContext(), accountName)) ?
				getContext().getResources().getString(R.string.not_set) : getText();
	}

	@Override
	public String getText()
	{
		// This reads the default shared preferences directly under getKey(). When no value is
		// stored, the result is the default subscript, so it is never null unless that default is.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sp.getString(getKey(), getDefaultSubscript(getContext(), accountName));
	}

	public static String getDefaultSubscript(Context context, String account)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The default string is chosen by whether an SMS login is pending for this account in
		// AccountManager.
		boolean mycom = ChooseAccountActivity.isLoginSmsPending(AccountManager.get(context), account);

		if (!mycom)
		{
			return context.getResources().getString(R.string.default_subscript);
		}
		else
		{
			// The arguments are first name, last name and login. A missing user-data value is null
			// and is formatted as "null".
			return context.getResources().getString(R.string.mycom_default_subscript, getFirstName(context, account), getLastName(context, account), account);
		}
	}

	private static String getLastName(Context context, String login)
	{
		// The account is looked up by login with the fixed account type string, and the last name
		// is read from its user data.
		final Account account = new Account(login, "com.my.mail");
		final AccountManager manager = AccountManager.get(context);
		return manager.getUserData(account, "account_key_last_name");
	}

	private static String getFirstName(Context context, String login)
	{
		final Account account = new Account(login, "com.my.mail");
		final AccountManager manager = AccountManager.get(context);
		// Same lookup as getLastName, but it reads the first-name user-data key.
		return manager.getUserData(account, "account_key_first_name");
	}

	@Override
	public void setText(String text)
	{
		super.setText(text);
		// notifyChanged makes the preference screen redraw, so getSummary reflects the new text.
		notifyChanged();
	}

	public static String prefixedKey(String equality)
	{
		// For example, prefixedKey("x") returns "subscript-prefix-x".
		return PREFIX + equality;
	}

}
