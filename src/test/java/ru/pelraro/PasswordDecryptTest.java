/*
 * Builds strings encrypted from zero to N+1 times with MiscUtils.desEncrypt, then peels each one
 * with desDecrypt while it still matches a Base64 pattern, printing every step.
 */
package ru.pelraro;

import android.test.AndroidTestCase;

import java.util.regex.Pattern;

import ru.pelraro.util.MiscUtils;

public class PasswordDecryptTest extends AndroidTestCase
{

	/**
	 * A mutable step budget shared across entries: it is decremented per decryption and reset to
	 * 20 after each entry, so an entry encrypted 21 times stops after 20 steps.
	 */
	private int N = 20;

	public void testDecryptPasswords() throws Exception
	{
		final String[] passwords = {
				"as#df4^",
				"asd=",
				encryptRepeatedly("as#df4^", 1),
				encryptRepeatedly("asd=", 1),
				encryptRepeatedly("as#df4^", 2),
				encryptRepeatedly("asd=", 2),
				encryptRepeatedly("as#df4^", 3),
				encryptRepeatedly("asd=", 3),
				encryptRepeatedly("as#df4^", N),
				encryptRepeatedly("as#df4^", N + 1),
				encryptRepeatedly("asd=", N),
				encryptRepeatedly("asd=", N),
		};

		for(int i = 0; i < passwords.length; i++)
		{
			final String passwd = passwords[i];
			System.out.println("password in DB: " + passwd);
			String password = passwd;
			// A plain value that happens to match the pattern is still decrypted: "asd=" fits the
			// three-characters-plus-= form, while "as#df4^" fails on '#' and is printed unchanged.
			while(password != null && isBase64(password) && N > 0)
			{
				String decrypted = MiscUtils.desDecrypt(password, "password");
				System.out.println(N + " decrypt: " + password + "; decrypted: " + decrypted);
				N--;
				password = decrypted;
			}
			N = 20;
			System.out.println("\n\npassword: " + password);
		}
	}

	private boolean isBase64(String password)
	{
		Pattern p = Pattern.compile("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{4})$");
		return p.matcher(password).matches();
	}

	private String encryptRepeatedly(String password, int N)
	{
		// The parameter N shadows the field, so the field's budget is untouched here.
		for(int i = 0; i < N; i++)
		{
			password = MiscUtils.desEncrypt(password, "password");
		}
		return password;
	}
}
