/*
 * Keyed cache contract in which put, remove and clear each hand back a Uri.
 */
package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

public interface Cache<T, ID> {
    T get(ID key);

    Uri put(ID key, T value);

    Uri remove(ID key);

    int size();

    Uri clear();
}
