/*
 * Holds two private boolean constants, true and false, visible only within this class.
 */
package ru.pelraro.cloud.utils;

public class FlagConstants {
	private static final boolean FLAG_ENABLED = true;
	private static final boolean FLAG_DISABLED = false;
}
