package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

import com.my.mail.R;

/**
 * Валидатор для поля с паролем.
 * 
 * 
 */
public class PasswordValidator extends UserDataValidator {

	private static final int MAX_PASSWORD_LENGTH = 40;
	private static final int MIN_PASSWORD_LENGTH = 6;

	private String login;

	public PasswordValidator(Context context) {
		super(context);
	}

	/**
	 * Length limits are inclusive, from 6 to 40 characters, and the login is compared only if
	 * setLogin was called.
	 */
	@Override
	public Result getValidationResult(String input) {
		if (TextUtils.isEmpty(input)) {
			return new ResStrResult(R.string.aX);
		} else if (input.length() < MIN_PASSWORD_LENGTH) {
			return new ResStrResult(R.string.bH);
		} else if (input.length() > MAX_PASSWORD_LENGTH) {
			return new ResStrResult(R.string.bC);
		} else if (input.equals(login)) {
			return new ResStrResult(R.string.bB);
		}
		// Если пароль состоит только из цифр или из цифр и точек
		else if (Pattern.compile("[0-9]+").matcher(input).matches()) {
			return new ResStrResult(R.string.bD);
		} else if (Pattern.compile("[0-9\\.]+").matcher(input).matches()) {
			return new ResStrResult(R.string.bF);
		} else if (isSimplePassword(input)) {
			for (int i = 0; i < BAD_PASSWORDS.length; i++) {
				if (input.equals(BAD_PASSWORDS[i])) {
					return new ResStrResult(R.string.bF);
				}
			}
		} else {
			return new ResStrResult(R.string.bF);
		}
		// проверяем пароль на наличие некорректных символов
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < input.length(); i++) {
			char j = input.charAt(i);
			// A space is shown by the localized word from the space field, so the error text stays
			// readable.
			String str = j == ' ' ? space : String.valueOf(j);
			// Only printable ASCII from '!' to '~' is allowed, and each bad character is reported
			// once.
			if (((j < '!'/* 33 */) || (j > '~'/* 126 */)) && !list.contains(str)) {
				list.add(str);
			}
		}
		if (list.size() > 0) {
			return new InvalidCharsResult(R.string.bE, list);
		} else {
			return new OkResult();
		}
	}

	/**
	 * Проверяем пароль на простоту.
	 * 
	 * 
	 * @return boolean false - если пароль простой, иначе - true
	 */
	public boolean isSimplePassword(String passwd) {
		char first = passwd.charAt(0);
		char second = passwd.charAt(1);
		char three = passwd.charAt(2);
		/** первые три символа */
		char[] firstSymbols = { first, second, three };
		/** проверяем строку passwd с 3-го до length -1 символа */
		String passwordWithout = passwd.substring(3, passwd.length() - 1);
		/** переменные для подсчета количества одинаковых символов */
		int count = passwordWithout.length();
		/** подсчитываем кол-во одинаковых символов */
		for (int i = 0; i < firstSymbols.length; i++) {
			char ch = firstSymbols[i];
			int num = getNumCh(passwordWithout, ch);
			// An empty tail would give count 0 and match any character, but passwords of length 6
			// or more always have a non-empty tail here.
			if (num == count) {
				return false;
			}
		}
		/** проверяем строку passwd с 4-го до length -1 символа */
		passwordWithout = passwd.substring(4, passwd.length());
		/** переменные для подсчета количества одинаковых символов */
		count = passwordWithout.length();
		/** подсчитываем кол-во одинаковых символов */
		for (int i = 0; i < firstSymbols.length; i++) {
			char ch = firstSymbols[i];
			int num = getNumCh(passwordWithout, ch);
			if (num == count) {
				return false;
			}
		}
		/** проверяем строку passwd с 3-го до length -1 символа */
		passwordWithout = passwd.substring(3, passwd.length());
		/**
		 * переборрасматриваем слово символ-за-символом, начиная с 3-го
		 * символа(Нумерация начинается с 1)
		 */
		OUTER1: for (int i = 0; i < passwordWithout.length(); i++) {
			char ch = passwordWithout.charAt(i);
			/** переменные для подсчета, того, что не найден НИ ОДИН из симв */
			boolean founded = false;
			for (int j = 0; j < firstSymbols.length; j++) {
				char ch2 = firstSymbols[j];
				if (ch2 == ch) {
					founded = true;
				}
			}
			/** если не нашли ни одного выходим из цикла */
			if (!founded) {
				break OUTER1;
			}
			/** если все символы из нашли в новом массиве, пароль простой */
			if (i == passwordWithout.length() - 1) {
				return false;
			}
		}

		// если ничего не подошло считаем пароль сложным
		return true;
	}

	/** возвращает кол. вхождений символа в строку */
	public int getNumCh(String passwordWithout, char ch) {
		int result = 0;
		for (int i = 0; i < passwordWithout.length(); i++) {
			if (passwordWithout.charAt(i) == ch) {
				result++;
			}
		}
		return result;
	}

	private static final String[] BAD_PASSWORDS = { "qwerty", "1q2w3e", "1q2w3e4r", "q1w2e3", "q1w2e3r4", "123qwe",
			"qazwsx", "qazwsxedc", "qweasd", "qweasdzxc", "asdfgh", "asdfghjkl", "zxcvbn", "gfhjkm", "qwerty123",
			"password" };

	/**
	 * Must be called before validation for the login-equals-password check to take effect.
	 */
	public void setLogin(String login) {
		this.login = login;
	}
}
