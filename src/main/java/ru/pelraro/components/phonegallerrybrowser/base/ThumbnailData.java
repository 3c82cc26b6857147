package ru.pelraro.components.phonegallerrybrowser.base;

import android.graphics.Bitmap;

/**
 * A decoded thumbnail and the media id it belongs to.
 */
public class ThumbnailData {

    /**
     * The id lets a decoded bitmap be matched to the item it was made for.
     */
    public final long id;
    public final Bitmap bitmap;

    public ThumbnailData(long id, Bitmap bitmap) {
        this.id = id;
        this.bitmap = bitmap;
    }
}
