/*
 * Callback asking the host to open edit mode.
 */
package ru.pelraro.ui;

public interface EditModeListener {
    void openEditMode();
}
