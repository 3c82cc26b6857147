package ru.pelraro.cloud.filemanager.browsers;

/**
 * Selection of a file browser, and the folder it shows.
 */
public interface BrowserSelectionState<T> {

    boolean isSelected(T item);

    void setSelected(T item, boolean selected);

    /**
     * Called with the folder now shown.
     */
    void setAttachFolder(String folder);
}
