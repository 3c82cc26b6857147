/*
 * Static helpers that fetch an image's small media store thumbnail and cut it to a centred square.
 */
package ru.pelraro.components.phonegallerrybrowser.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

/**
 * Media store thumbnails of images.
 */
public class ThumbnailDecoder {

    public static Bitmap decode(ContentResolver resolver, long imageId, BitmapFactory.Options options) {
        // MINI_KIND asks the media store for its small thumbnail; the given options are handed to
        // getThumbnail unchanged.
        return MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId, MediaStore.Images.Thumbnails.MINI_KIND, options);
    }

    /**
     * Crops to the centred square the folder tiles show.
     */
    public static Bitmap resize(Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // Example: 640x480 gives side 480 and offsets x 80, y 0, so equal margins are cut from the
        // longer side.
        final int side = Math.min(width, height);
        return Bitmap.createBitmap(bitmap, (width - side) / 2, (height - side) / 2, side, side);
    }
}
