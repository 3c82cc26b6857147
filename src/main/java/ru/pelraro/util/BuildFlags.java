/*
 * Fixed boolean build switches; as compile-time constants they are inlined wherever they are read.
 */
package ru.pelraro.util;

public class BuildFlags {
	public final static boolean debugBuild = true;
	public final static boolean verbose = false;
	public final static boolean testMode = false;
	public final static boolean strictMode = false;
}
