/*
 * Base for field validators: each subclass maps input to a Result whose isError and getErrorStr
 * callers read. Shared helpers collect invalid characters from regex matches, and the space label
 * is read from the context once at construction.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.my.mail.R;

/**
 * Абстрактный валидатор полей.
 *
 */
public abstract class UserDataValidator implements Serializable {

	/**
	 * Resolved once in the constructor so later formatting needs no Context; listed instead of a
	 * raw space.
	 */
	protected final String space;

	protected UserDataValidator(Context context) {
		space = context.getString(R.string.ci);
	}

	protected List<String> getInvalidChars(String regex, String input) {
		return getInvalidChars(Pattern.compile(regex), input);
	}

	/**
	 * A match can be a run of several characters, so each is added separately, keeping first-seen
	 * order and dropping duplicates; for pattern [^0-9]+ and input "a1bb a", the list is a, b,
	 * space label.
	 */
	protected List<String> getInvalidChars(Pattern pattern, String input) {
		Matcher matcher = pattern.matcher(input);
		List<String> invalidChars = new ArrayList<String>();
		while (matcher.find()) {
			char[] charArray = matcher.group(0).toCharArray();
			for (char c : charArray) {
				String str;
				if (c == ' ') {
					str = space;
				} else {
					str = String.valueOf(c);
				}
				if (!invalidChars.contains(str)) {
					invalidChars.add(str);
				}
			}
		}
		return invalidChars;
	}

	public abstract Result getValidationResult(String input);

	public abstract class Result {
		public abstract boolean isError();

		public abstract String getErrorStr(Context context);
	}

	class OkResult extends Result {
		@Override
		public boolean isError() {
			return false;
		}

		@Override
		public String getErrorStr(Context context) {
			return null;
		}
	}

	class ErrorResult extends Result {
		@Override
		public boolean isError() {
			return true;
		}

		@Override
		public String getErrorStr(Context context) {
			return null;
		}
	}

	class ResStrResult extends Result {
		private int strRes;

		ResStrResult(int strRes) {
			this.strRes = strRes;
		}

		@Override
		public boolean isError() {
			return true;
		}

		@Override
		public String getErrorStr(Context context) {
			return context.getString(strRes);
		}
	}

	class InvalidCharsResult extends ResStrResult {

		List<String> charsList;

		InvalidCharsResult(int strRes, List<String> charsList) {
			super(strRes);
			this.charsList = charsList;
		}

		@Override
		public String getErrorStr(Context context) {
			// последний символ присоединяется через союз, остальные через запятую
			String last = null;
			// With charsList a, b, c the result is the base message, a space, then "a, b", the
			// resource d string and "c"; a single entry is appended alone.
			if (charsList.size() > 1) {
				last = charsList.remove(charsList.size() - 1);
			}

			String value = TextUtils.join(", ", charsList);
			if (last != null) {
				value = value + " " + context.getString(R.string.d) + " " + last;
			}
			
			return super.getErrorStr(context) + " " + value;
		}
	}
}
