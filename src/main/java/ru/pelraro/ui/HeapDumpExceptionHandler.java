/*
 * Uncaught-exception handler that writes a heap dump to a fixed path on external storage. It then
 * passes the exception to the handler that was in place before it.
 */
package ru.pelraro.ui;

import android.os.Debug;

public final class HeapDumpExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;

    private HeapDumpExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any failure while dumping is printed and swallowed, so the previous handler still
        // receives the original exception.
        try {
            Debug.dumpHprofData("/sdcard/mailRu.hprof");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        defaultHandler.uncaughtException(thread, ex);
    }

    public static HeapDumpExceptionHandler install(Thread thread) {
        Thread.UncaughtExceptionHandler current = thread.getUncaughtExceptionHandler();
        if(current instanceof HeapDumpExceptionHandler){
            return (HeapDumpExceptionHandler) current;
        }
        return new HeapDumpExceptionHandler(current);
    }
}
