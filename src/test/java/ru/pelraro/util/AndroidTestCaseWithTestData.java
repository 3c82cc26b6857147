/*
 * Gives each AndroidTestCase subclass instance a TestDataLoader, turning any failure to build it
 * into an IllegalStateException.
 */
package ru.pelraro.util;

import android.test.AndroidTestCase;

public abstract class AndroidTestCaseWithTestData extends AndroidTestCase {

	protected final TestDataLoader testData;

	public AndroidTestCaseWithTestData() {
		try {
			testData = new TestDataLoader();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
