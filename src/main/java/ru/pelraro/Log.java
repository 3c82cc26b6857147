/*
 * Wraps android.util.Log per class, filtering messages by a minimum level and a tag read from a
 * runtime LogConfig annotation. forClass fixes both when the instance is made. Each verbose,
 * debug, info, warn and error method then compares that level with its own Level value before
 * forwarding to the matching platform call.
 */
package ru.pelraro;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Log {

    private static final String DEFAULT_TAG = "MailApplication";

    private final String tag;

    private final int level;

    private Log(String tag, int level) {
        this.tag = tag;
        this.level = level;
    }

    public void verbose(String message) {
        // Passes when the configured minimum is ALL (0) or V (1); a class set to D (2) drops
        // verbose output since 2 > 1.
        if (level <= Level.V.value) {
            android.util.Log.v(tag, message);
        }
    }

    public void verbose(String message, Throwable throwable) {
        if (level <= Level.V.value) {
            android.util.Log.v(tag, message, throwable);
        }
    }

    public void info(String message) {
        if (level <= Level.I.value) {
            android.util.Log.i(tag, message);
        }
    }

    public void info(String message, Throwable throwable) {
        if (level <= Level.I.value) {
            android.util.Log.i(tag, message, throwable);
        }
    }

    public void debug(String message) {
        if (level <= Level.D.value) {
            android.util.Log.d(tag, message);
        }
    }

    public void debug(String message, Throwable throwable) {
        if (level <= Level.D.value) {
            android.util.Log.d(tag, message, throwable);
        }
    }

    public void warn(String message) {
        if (level <= Level.W.value) {
            android.util.Log.w(tag, message);
        }
    }

    public void warn(String message, Throwable throwable) {
        if (level <= Level.W.value) {
            android.util.Log.w(tag, message, throwable);
        }
    }

    public void error(String message) {
        if (level <= Level.E.value) {
            android.util.Log.e(tag, message);
        }
    }

    public void error(String message, Throwable throwable) {
        if (level <= Level.E.value) {
            android.util.Log.e(tag, message, throwable);
        }
    }

    public static final Log forClass(Class<?> clazz) {
        final LogConfig cfg = clazz.getAnnotation(LogConfig.class);
        // Without the annotation everything is logged under DEFAULT_TAG; with it, omitted
        // attributes take the annotation defaults.
        final int logLevel = cfg != null ? cfg.level().value : Level.ALL.value;
        final String logTag = cfg != null ? cfg.tag() : DEFAULT_TAG;
        return new Log(logTag, logLevel);
    }

    public static final boolean ENABLED = true;

    /**
     * RUNTIME retention is needed for getAnnotation in forClass to see it.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface LogConfig {
        Level level() default Level.ALL;
        String tag() default DEFAULT_TAG;
    }

    public enum Level {
        /**
         * A message is written when its level's value is at least the configured one; OFF (6) is
         * above every message level, so it silences the logger.
         */
        ALL(0), V(1), D(2), I(3), W(4), E(5), OFF(6);
        private final int value;
        Level(int value) {
            this.value = value;
        }
    }
}
