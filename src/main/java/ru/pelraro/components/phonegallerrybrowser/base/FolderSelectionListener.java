/*
 * Callback a gallery screen invokes when the user opens a folder.
 */
package ru.pelraro.components.phonegallerrybrowser.base;

public interface FolderSelectionListener<F> {

    void onFolderSelected(F folder);
}
