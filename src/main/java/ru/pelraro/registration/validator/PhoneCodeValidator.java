/*
 * Accepts an SMS-code field only when it is a non-empty string of ASCII digits, returning one
 * resource message for empty input and another for any other character.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.my.mail.R;

/**
 * Валидатор для поля с кодом, пришедшим по смс.
 * 
 *
 */
public class PhoneCodeValidator extends UserDataValidator {

	private static final String PATTERN = "[0-9]+";

	public PhoneCodeValidator(Context context) {
		super(context);
	}

	@Override
	public Result getValidationResult(String input) {
		if (TextUtils.isEmpty(input)) {
			return new ResStrResult(R.string.aV);
		} else {
			// matches requires the whole input to be digits, not just a substring.
			Pattern pattern = Pattern.compile(PATTERN);
			Matcher matcher = pattern.matcher(input);
			if (matcher.matches()) {
				return new OkResult();
			} else {
				return new ResStrResult(R.string.aU);
			}
		}
	}

}
