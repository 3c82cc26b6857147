package ru.pelraro.components.phonegallerrybrowser.cache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

/**
 * Thumbnails by media id, bounded by their size in bytes. A drawable without a bitmap marks an
 * item that has no thumbnail.
 */
public class BitmapCache extends LruCache<Long, BitmapDrawable> {

    /**
     * maxBytes is the budget that sizeOf's byte counts are measured against.
     */
    public BitmapCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(Long id, BitmapDrawable drawable) {
        final Bitmap bitmap = drawable.getBitmap();
        // Pixel bytes, e.g. 96 rows of 384 bytes is 36864; a marker without a bitmap counts as 1,
        // so it still takes space and can be evicted.
        return bitmap == null ? 1 : bitmap.getRowBytes() * bitmap.getHeight();
    }
}
