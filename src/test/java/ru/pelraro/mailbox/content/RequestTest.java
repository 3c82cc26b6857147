/*
 * An AndroidTestCase subclass that declares no test methods of its own.
 */
package ru.pelraro.mailbox.content;

import android.test.AndroidTestCase;

public class RequestTest extends AndroidTestCase {
}
