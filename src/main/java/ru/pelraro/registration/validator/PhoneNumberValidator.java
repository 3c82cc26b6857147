/*
 * Accepts a phone number that is non-empty and made only of digits, hyphens, plus signs and
 * spaces; otherwise it reports the distinct offending characters with resource bI.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import com.my.mail.R;

public class PhoneNumberValidator extends UserDataValidator {

	/**
	 * Negated class: each match is a run of disallowed characters.
	 */
	private static final String PHONE_PATTERN = "[^0-9\\-+ ]+";

	public PhoneNumberValidator(Context context) {
		super(context);
	}

	@Override
	public Result getValidationResult(String input) {
		if (TextUtils.isEmpty(input)) {
			return new ResStrResult(R.string.bJ);
		} else {
			List<String> invalidChars = getInvalidChars(PHONE_PATTERN, input);
			if(invalidChars.isEmpty()) {
				return new OkResult();
			} else {
				return new InvalidCharsResult(R.string.bI, invalidChars);
			}
		}

	}
}
