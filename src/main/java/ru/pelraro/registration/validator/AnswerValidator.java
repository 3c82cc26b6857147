/*
 * Checks a security-question answer after trimming surrounding whitespace, mapping empty and
 * over-64-character input to distinct string resources and anything else to OkResult.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import com.my.mail.R;

/**
 * Валидатор для поля с ответом на контрольный вопрос.
 *
 */
public class AnswerValidator extends UserDataValidator {

	public AnswerValidator(Context context) {
		super(context);
	}

	@Override
	public Result getValidationResult(String input) {
		// Trimming first makes whitespace-only input count as empty; input must be non-null for
		// trim.
		input = input.trim();
		if (TextUtils.isEmpty(input)) {
			return new ResStrResult(R.string.aQ);
		} else if (input.length() < 1) {
			return new ResStrResult(R.string.aS);
		} else if (input.length() > 64) {
			return new ResStrResult(R.string.aR);
		} else {
			return new OkResult();
		}
	}
}
