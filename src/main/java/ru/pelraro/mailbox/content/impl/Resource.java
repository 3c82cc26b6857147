package ru.pelraro.mailbox.content.impl;

/**
 * Something that holds a cached resource.
 */
public interface Resource<T> {
    /**
     * Returns what this holder currently caches.
     */
    T getResource();
}
