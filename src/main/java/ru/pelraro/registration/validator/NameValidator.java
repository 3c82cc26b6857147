/*
 * Validates a name field: null or whitespace-only input, input over 40 characters, and input with
 * any character in PATTERN_INVALID_CHARSET each map to a resource id from an overridable getter,
 * so subclasses reuse the checks with their own messages.
 */
package ru.pelraro.registration.validator;

import android.content.Context;

import java.util.List;

import com.my.mail.R;

/**
 * Валидатор для полей имени.
 *
 */
public class NameValidator extends UserDataValidator {
	private static final int MAX_NAME_LENGTH = 40;
	
	protected static final String PATTERN_INVALID_CHARSET = "[\\x00-\\x1F\\x22\\x3C\\x3E\\x26\\x3A]";

	public NameValidator(Context context) {
		super(context);
	}
	@Override
	public Result getValidationResult(String input) {
		if (input == null || input.trim().length() == 0) {
			return new ResStrResult(getSmallNameRes());
		} else if (input.length() > MAX_NAME_LENGTH) {
			return new ResStrResult(getLongNameRes());
		} else {
			List<String> invalidChars = getInvalidChars(PATTERN_INVALID_CHARSET, input);
			if (!invalidChars.isEmpty()) {
				return new InvalidCharsResult(getWrongCharsetRes(), invalidChars);
			}
		}
		return new OkResult();
	}
	
	protected int getSmallNameRes() {
		return R.string.bh;
	}

	protected int getLongNameRes() {
		return R.string.bg;
	}

	protected int getWrongCharsetRes() {
		return R.string.bf;
	}
}
