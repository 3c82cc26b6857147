/*
 * Serializable holder that pairs an ErrorStatus with a string key; the constructor sets both, and
 * each can be read or replaced later.
 */
package ru.pelraro.registration.ui;

import java.io.Serializable;

public class ErrorValues implements Serializable {

	private ErrorStatus mErr;
	private String mKey;

	public ErrorValues(ErrorStatus err, String key) {
		mErr = err;
		mKey = key;
	}

	public ErrorStatus getErr() {
		return this.mErr;
	}

	public void setErr(ErrorStatus err) {
		this.mErr = err;
	}

	public String getKey() {
		return this.mKey;
	}

	public void setKey(String key) {
		this.mKey = key;
	}
}
