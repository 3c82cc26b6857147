package ru.pelraro.util.bitmapfun.upgrade;

/**
 * Flags to control debugging aspects of the application.
 */
public class DebugFlags {

    /**
     * Compile-time constant; code guarded by it is left out when it is false.
     */
    public static final boolean DEBUG = false;
}
