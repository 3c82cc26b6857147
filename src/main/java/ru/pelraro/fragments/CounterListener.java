/*
 * Single-method callback that receives an active or inactive state change.
 */
package ru.pelraro.fragments;

public interface CounterListener {

    void onActiveChanged(boolean active);
}
