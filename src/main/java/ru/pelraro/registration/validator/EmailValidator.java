/*
 * Validates an email-field value in stages, returning at the first failure: empty, shorter than a
 * minimum read from integer resource a, longer than 31 characters, first character not an ASCII
 * letter, last character not an ASCII letter or digit, then any character outside letters, digits,
 * plus, dot, underscore and hyphen.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import com.my.mail.R;

/**
 * Валидатор для поля email.
 *
 */
public class EmailValidator extends UserDataValidator {
	
	private static final int MAX_EMAIL_LENGTH = 31;

	/**
	 * The '@' character is not in the allowed set, so it is reported as invalid.
	 */
	private static final String EMAIL_PATTERN = "[^a-zA-Z0-9\\+\\.\\_\\-]+";

    private final int MIN_EMAIL_LENGTH;

    public EmailValidator(Context context) {
		super(context);

        MIN_EMAIL_LENGTH = context.getResources().getInteger(R.integer.a);
	}
	

	@Override
	public Result getValidationResult(String input) {
		// 1. проверяем на пустоту
		if (TextUtils.isEmpty(input)) {
			return new ResStrResult(R.string.be);
		} 
		// 2. проверяем на длину
		else if (input.length() < MIN_EMAIL_LENGTH) {
			return new ResStrResult(R.string.bd);
		}
		// 3. проверяем на длину
		else if (input.length() > MAX_EMAIL_LENGTH) {
			return new ResStrResult(R.string.bb);
		} 
		// если и тут все ок - еще проверяем на корректность символов
		else {
			// Length is at least one here, since empty input returned above.
			char first = input.charAt(0);
			char last = input.charAt(input.length() - 1);
			if (!isLetter(first)) {
				return new ResStrResult(R.string.aZ);
			} else if (!(isDigit(last) || isLetter(last))) {
				return new ResStrResult(R.string.ba);
			} else {
				List<String> invalidChars = getInvalidChars(EMAIL_PATTERN, input);
				if(!invalidChars.isEmpty()) {
					return new InvalidCharsResult(R.string.bc, invalidChars);
				}
			}
		}
		return new OkResult();
	}
	
	private boolean isLetter(char charAt) {
		return (charAt >= 'a' && charAt <= 'z') || (charAt >= 'A' && charAt <= 'Z');
	}

	private boolean isDigit(char charAt) {
		return charAt >= '0' && charAt <= '9';
	}
}
