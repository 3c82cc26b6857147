/*
 * Empty interface declaring no methods.
 */
package ru.pelraro.ui;

public interface Marker {
}
