/*
 * Accepts captcha input unless it holds a character other than an ASCII letter or digit, in which
 * case it returns an ErrorResult whose message is null; empty input passes.
 */
package ru.pelraro.registration.validator;

import android.content.Context;

import java.util.List;

/**
 * Валидатор для поля с кодом капчи.
 *
 */
public class CaptchaValidator extends UserDataValidator {
	private static final String PATTERN = "[^a-zA-Z0-9]+";

	public CaptchaValidator(Context context) {
		super(context);
	}

	@Override
	public Result getValidationResult(String input) {
		List<String> invalid = getInvalidChars(PATTERN, input);
		if (invalid.isEmpty()) {
			return new OkResult();
		} else {
			return new ErrorResult();
		}
	}
}
