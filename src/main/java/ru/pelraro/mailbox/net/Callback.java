/*
 * Declares a single no-argument callback method, call().
 */
package ru.pelraro.mailbox.net;

public interface Callback {
	void call();
}
