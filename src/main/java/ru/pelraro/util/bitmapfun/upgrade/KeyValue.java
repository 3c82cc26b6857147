/*
 * Immutable pairing of a string key with a value of any type, both fixed at construction.
 */
package ru.pelraro.util.bitmapfun.upgrade;

public class KeyValue<T> {

    private final String key;
    private final T value;

    public KeyValue(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }
}
