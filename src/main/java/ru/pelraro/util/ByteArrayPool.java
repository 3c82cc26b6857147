package ru.pelraro.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Reuses byte arrays: obtain hands out a recycled array at least as long as asked for, or a new one.
 */
public final class ByteArrayPool {

    private static final int MAX_POOLED = 8;
    private static final List<byte[]> pool = new ArrayList<byte[]>();

    private ByteArrayPool() {
    }

    public static synchronized byte[] obtain(int size) {
        for (int i = 0; i < pool.size(); i++) {
            // First fit, so the array may be longer than size. Callers must rely on size, not on
            // the array's length.
            if (pool.get(i).length >= size) {
                return pool.remove(i);
            }
        }
        return new byte[size];
    }

    public static synchronized void recycle(byte[] array) {
        // At most MAX_POOLED arrays are kept; the rest are left to the garbage collector.
        if (array != null && pool.size() < MAX_POOLED) {
            pool.add(array);
        }
    }
}
