package ru.pelraro.cloud.filemanager.browsers;

import java.util.ArrayList;

/**
 * The activity around a FileBrowserFragment: it moves between folders and holds the picked items.
 */
public interface FileBrowserHost<T> {

    /**
     * The host, not the fragment, decides how an opened folder is shown.
     */
    void navigateTo(T folder);

    /**
     * The host holds the picked items, so they outlive a single folder's fragment.
     */
    ArrayList<T> getSelectedItems();

    /** Whether a folder, not files, is being picked. */
    boolean isFolderOnly();
}
