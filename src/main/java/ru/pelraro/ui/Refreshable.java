/*
 * Implemented by components that can reload their content on request.
 */
package ru.pelraro.ui;

public interface Refreshable {
    void refresh();
}
