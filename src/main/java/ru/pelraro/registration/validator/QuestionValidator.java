/*
 * Checks a security-question field after trimming, returning resource bL for empty or
 * whitespace-only text, resource bN for text longer than 64 characters, and OkResult otherwise.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import com.my.mail.R;

/**
 * Валидатор для поля с контрольным вопросом.
 * 
 * 
 */
public class QuestionValidator extends UserDataValidator {

	public QuestionValidator(Context context) {
		super(context);
	}

	@Override
	public Result getValidationResult(String input) {
		// trim requires non-null input.
		input = input.trim();
		if (TextUtils.isEmpty(input)) {
			return new ResStrResult(R.string.bL);

		} else if (input.length() < 1) {
			return new ResStrResult(R.string.bN);

		} else if (input.length() > 64) {
			return new ResStrResult(R.string.bN);

		} else {
			return new OkResult();
		}
	}
}
