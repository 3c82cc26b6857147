/*
 * Reuses every NameValidator check and limit, overriding only the three getters so surname errors
 * use their own string resources.
 */
package ru.pelraro.registration.validator;

import android.content.Context;

import com.my.mail.R;

public class SurnameValidator extends NameValidator {

	public SurnameValidator(Context context) {
		super(context);
	}
	
	@Override
	protected int getSmallNameRes() {
		return R.string.bk;
	}
	
	@Override
	protected int getLongNameRes() {
		return R.string.bj;
	}

	@Override
	protected int getWrongCharsetRes() {
		return R.string.bi;
	}
}
