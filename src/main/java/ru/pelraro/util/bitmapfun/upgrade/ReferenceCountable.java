/*
 * Contract for counting display and cache references on a drawable.
 */
package ru.pelraro.util.bitmapfun.upgrade;

public interface ReferenceCountable
{
    void markDisplayed(boolean isInDisplay);

    void markCached(boolean isInCache);
}
