package ru.pelraro.registration.validator;

import android.content.Context;

import ru.pelraro.a.a;

/**
 * Reuses the NameValidator checks and changes only the error strings.
 */
public class SurnameValidator extends NameValidator {

	public SurnameValidator(Context context) {
		super(context);
	}
	
	@Override
	protected int getSmallNameRes() {
		return a.i.bk;
	}
	
	@Override
	protected int getLongNameRes() {
		return a.i.bj;
	}

	@Override
	protected int getWrongCharsetRes() {
		return a.i.bi;
	}
}
