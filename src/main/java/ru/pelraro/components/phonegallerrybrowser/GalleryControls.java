/*
 * Declares two numeric queries and a select-all toggle for a gallery screen.
 */
package ru.pelraro.components.phonegallerrybrowser;

public interface GalleryControls {
    int getColumnCount();

    long getBucketId();

    void toggleSelectAll();
}
